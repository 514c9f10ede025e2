package com.ralrilin.cleaner.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

/**
 * Tracks an on/off state as Events, plus a separate event that fires when the state is switched
 * off.
 */
public class ToggleViewModel extends ViewModel {
    private MutableLiveData<Event<Boolean>> toggleState = new MutableLiveData<>();
    public LiveData<Event<Boolean>> toggleStateLive = toggleState;

    private MutableLiveData<Event<Boolean>> toggleEvent = new MutableLiveData<>();
    public LiveData<Event<Boolean>> toggleEventLive = toggleEvent;

    public void resetToggle() {
        toggleState.setValue(new Event<>(false));
    }

    /**
     * An unset state counts as off. Example: from unset, toggle gives true. A second toggle gives
     * false and also emits toggleEvent true. resetToggle sets false without that event.
     */
    public void toggle() {
        if (toggleState.getValue() != null) {
            if (toggleState.getValue().peekContent()) {
                toggleState.setValue(new Event<>(false));
                toggleEvent.setValue(new Event<>(true));
            } else {
                toggleState.setValue(new Event<>(true));
            }
        } else {
            toggleState.setValue(new Event<>(true));
        }
    }
}

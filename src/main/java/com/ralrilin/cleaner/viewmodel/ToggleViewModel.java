package com.ralrilin.cleaner.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.l0;
import androidx.lifecycle.y;

public class ToggleViewModel extends l0 {
    private y<Event<Boolean>> toggleState = new y<>();
    public LiveData<Event<Boolean>> toggleStateLive = toggleState;

    private y<Event<Boolean>> toggleEvent = new y<>();
    public LiveData<Event<Boolean>> toggleEventLive = toggleEvent;

    public void resetToggle() {
        toggleState.o(new Event<>(false));
    }

    /**
     * A null or false state becomes true. A true state becomes false and also posts toggleEvent,
     * so two toggles after a reset give exactly one event.
     */
    public void toggle() {
        if (toggleState.e() != null) {
            if (toggleState.e().peekContent()) {
                toggleState.o(new Event<>(false));
                toggleEvent.o(new Event<>(true));
            } else {
                toggleState.o(new Event<>(true));
            }
        } else {
            toggleState.o(new Event<>(true));
        }
    }
}

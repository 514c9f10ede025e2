/*
 * Tracks a two-step edit flow as observable flags. The first call to setCurrentClipboardEdited
 * enters edit mode, and a second call leaves it and signals that the changes should be applied.
 * discardClipboardChanges leaves edit mode without that signal.
 */
package com.ralrilin.cleaner.ViewModels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.ralrilin.cleaner.viewmodel.Event;

public class ClipboardFragmentViewModel extends ViewModel {

    private MutableLiveData<Event<Boolean>> _isCurrentClipboardEdited = new MutableLiveData<>();
    public LiveData<Event<Boolean>> isCurrentClipboardEdited = _isCurrentClipboardEdited;

    private MutableLiveData<Event<Boolean>> _applyChanges = new MutableLiveData<>();
    public LiveData<Event<Boolean>> applyChanges = _applyChanges;


    /**
     * Example: from a null or false state the flag becomes true. Calling again while true sets it
     * to false and posts true on applyChanges.
     */
    public void setCurrentClipboardEdited() {
        if (_isCurrentClipboardEdited.getValue() != null) {
            if (_isCurrentClipboardEdited.getValue().peekContent()) {
                _isCurrentClipboardEdited.setValue(new Event<>(false));
                _applyChanges.setValue(new Event<>(true));
            } else {
                _isCurrentClipboardEdited.setValue(new Event<>(true));
            }
        } else {
            _isCurrentClipboardEdited.setValue(new Event<>(true));
        }

    }

    public void discardClipboardChanges() {
        _isCurrentClipboardEdited.setValue(new Event<>(false));
    }
}

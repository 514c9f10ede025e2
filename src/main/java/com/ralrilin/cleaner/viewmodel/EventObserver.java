/*
 * Unwraps Event values from LiveData and passes each to the listener at most once, so redelivery
 * after a configuration change does not repeat the action.
 */
package com.ralrilin.cleaner.viewmodel;

import androidx.lifecycle.Observer;

public class EventObserver<T> implements Observer<Event<? extends T>> {

    public interface EventListener<T> {
        void onEvent(T t);
    }

    private EventListener<T> listener;

    public EventObserver(EventListener<T> listener) {
        this.listener = listener;
    }

    @Override
    public void onChanged(Event<? extends T> event) {
        if (event != null) {
            T content = event.getContentIfNotHandled();
            // A null content can mean the event was already handled, so it is skipped.
            if (content != null && listener != null) {
                listener.onEvent(content);
            }
        }
    }
}

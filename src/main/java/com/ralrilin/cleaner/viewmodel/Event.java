/*
 * Wraps a value so getContentIfNotHandled yields it once and null afterwards; peekContent ignores
 * that flag.
 */
package com.ralrilin.cleaner.viewmodel;

public class Event<T> {
    private T content;
    private boolean hasBeenHandled = false;

    public Event(T content) {
        this.content = content;
    }

    public T getContentIfNotHandled() {
        if (hasBeenHandled)
            return null;
        else {
            hasBeenHandled = true;
            return content;
        }
    }

    public T peekContent() {
        return content;
    }
}

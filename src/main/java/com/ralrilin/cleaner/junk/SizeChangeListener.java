/*
 * Single-method callback, usable as a lambda, taking a before size and an after size.
 */
package com.ralrilin.cleaner.junk;

/**
 * Receives an old and a new size value, with the old value first.
 */
public interface SizeChangeListener {
    void onSizeChanged(long oldValue, long newValue);
}

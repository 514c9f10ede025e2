package com.ralrilin.cleaner.completion;

/**
 * Told when a cleaning screen is attached and detached, keyed by the tag given to setListener.
 */
public interface FileActionListener {
    void onFragmentDetached(String tag, boolean isCleaningComplete);
    void onFragmentAttached(String tag);
}

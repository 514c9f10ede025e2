package com.ralrilin.cleaner.completion;

/**
 * Callback for per-file check changes and removals, keyed by file path.
 */
public interface FileActionListener {
    void onFileChecked(String path, boolean isChecked);
    void onFileRemoved(String path);
}

package com.ralrilin.cleaner.duplicatedphotos;

/**
 * Receives scan progress as photos processed out of the total.
 */
public interface ProgressListener {
    void onProgress(int processed, int total);
}

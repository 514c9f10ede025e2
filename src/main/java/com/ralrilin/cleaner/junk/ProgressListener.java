package com.ralrilin.cleaner.junk;

/**
 * Receives a total and a current value, with the total first.
 */
public interface ProgressListener {
    void onProgress(long total, long current);
}

/*
 * Callback that receives a progress value together with its maximum.
 */
package com.ralrilin.cleaner.duplicatedPhotos;

public interface IDuplicatesFinderProgressListener {
    void onFinderProgressChanged(int value, int max);
}

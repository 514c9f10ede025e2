/*
 * Receives a group's byte total before and after each change.
 */
package com.ralrilin.cleaner.groups;

interface SizeListener {
    void onSizeChanged(long prevSize, long newSize);
}

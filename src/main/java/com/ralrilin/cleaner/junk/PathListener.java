/*
 * Callback that receives one path string for each call to onPath.
 */
package com.ralrilin.cleaner.junk;

public interface PathListener {
    void onPath(String path);
}

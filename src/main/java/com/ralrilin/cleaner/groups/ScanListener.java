/*
 * Notified by CleanGroup when a clean starts and stops.
 */
package com.ralrilin.cleaner.groups;

interface ScanListener {
    void onStart();

    void onStop();
}

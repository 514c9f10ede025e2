/*
 * Receives row events from ClipboardAdapter: a tap selects an entry, and the more button cleans
 * it, passing the tapped view.
 */
package com.ralrilin.cleaner.clipboard;

import android.view.View;

import com.ralrilin.cleaner.history.HistoryEntry;

public interface ClipboardItemListener {

    void onItemSelected(HistoryEntry item);

    void onItemCleaned(View view, HistoryEntry item);
}

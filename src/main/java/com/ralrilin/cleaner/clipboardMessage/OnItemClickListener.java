/*
 * Callbacks the clipboard list adapter raises when a row or its more button is tapped.
 */
package com.ralrilin.cleaner.clipboardMessage;

import android.view.View;

import com.ralrilin.cleaner.history.HistoryEntry;

public interface OnItemClickListener {

        void onItemClick(HistoryEntry clipboardItemEntity);
        void onDeleteItemClick(View view, HistoryEntry clipboardItemEntity);
}

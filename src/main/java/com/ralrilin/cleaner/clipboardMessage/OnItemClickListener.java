package com.ralrilin.cleaner.clipboardMessage;

import android.view.View;

import com.ralrilin.cleaner.domain.ClipboardItemEntity;

/**
 * Row callbacks. Both receive the entity bound to the tapped row.
 */
public interface OnItemClickListener {

        void onItemClick(ClipboardItemEntity clipboardItemEntity);
        void onDeleteItemClick(View view, ClipboardItemEntity clipboardItemEntity);
}

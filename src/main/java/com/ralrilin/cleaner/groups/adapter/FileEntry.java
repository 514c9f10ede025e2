/*
 * Holds one file's path, size and modification time with two flags: selected, and selectable,
 * which decides whether selectIfAllowed may select the entry. Entries start selected exactly when
 * selectable. setSelected moves both flags together, so an entry the user unchecked stays out of
 * select-all; the listener hears only real changes.
 */
package com.ralrilin.cleaner.groups.adapter;

import java.util.Date;

class FileEntry {
    final String path;
    final long size;
    final Date modified;

    private boolean selected;
    private boolean selectable;

    interface SelectionListener {
        void onSelectionChanged(FileEntry entry, boolean selected);
    }

    private SelectionListener listener;

    FileEntry(String path, long size, long modified, boolean selectable) {
        this.path = path;
        this.size = size;
        this.modified = new Date(modified);
        this.selected = selectable;
        this.selectable = selectable;
    }

    /**
     * Example: a selected entry the user unchecks becomes selected=false, selectable=false;
     * selectIfAllowed(true) then asks for false, matches the current state and returns without
     * notifying.
     */
    private void updateSelection(boolean selected, boolean updateSelectability) {
        if (this.selected == selected) return;

        this.selected = selected;
        this.selectable = updateSelectability ? selected : this.selectable;

        if (listener != null) {
            listener.onSelectionChanged(this, selected);
        }
    }

    void selectIfAllowed(boolean selected) {
        updateSelection(selected && selectable, false);
    }

    boolean isSelected() {
        return selected;
    }

    void setSelected(boolean selected) {
        updateSelection(selected, true);
    }

    void setListener(SelectionListener listener) {
        this.listener = listener;
    }
}

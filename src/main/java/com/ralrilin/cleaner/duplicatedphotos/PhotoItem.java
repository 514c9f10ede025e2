/*
 * Holds one photo's path, size and date along with a selection flag and a remembered default, and
 * reports each actual change to one listener. setSelected also moves the default, while
 * applySelectionFilter leaves it alone, so turning select-all back on restores the user's last
 * choices.
 */
package com.ralrilin.cleaner.duplicatedphotos;

import java.util.Date;

class PhotoItem {
    final String path;
    final long size;
    final Date modifiedDate;
    private boolean selected;
    private boolean defaultSelected;
    private SelectionListener listener;

    PhotoItem(String path, long size, long modifiedDate, boolean selected) {
        this.path = path;
        this.size = size;
        this.modifiedDate = new Date(modifiedDate);
        this.selected = selected;
        this.defaultSelected = this.selected;
    }

    private void updateSelection(boolean selected,boolean updateDefault) {
        // The old value is read before the assignment, so only a real change notifies the listener
        // or touches the default.
        if (this.selected != (this.selected = selected)) {
            this.defaultSelected = updateDefault ? this.selected : this.defaultSelected;
            if (listener != null) {
                listener.onSelectionChanged(this, selected);
            }
        }
    }

    void applySelectionFilter(boolean groupSelected) {
        // Off always deselects; on restores the default, so a kept copy stays unselected.
        updateSelection(groupSelected && defaultSelected, false);
    }

    boolean isSelected() {
        return this.selected;
    }

    void setSelected(boolean selected) {
        this.updateSelection(selected, true);
    }

    void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }

    interface SelectionListener {
        void onSelectionChanged(PhotoItem item, boolean selected);
    }
}

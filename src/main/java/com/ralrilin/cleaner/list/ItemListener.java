/*
 * Receives adapter add, remove, click and check events, and supplies the Activity whose UI thread
 * the adapter posts to.
 */
package com.ralrilin.cleaner.list;

import android.app.Activity;

public interface ItemListener {
    void onItemAdded(ListItem item);

    void onItemClicked(ListItem item);

    void onItemRemoved(ListItem item);

    void onItemCheckChanged(ListItem item, boolean isChecked);

    Activity getActivity();
}

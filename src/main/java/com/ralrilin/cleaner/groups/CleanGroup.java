/*
 * Holds one category of files for the group screen: icon, title, scanned items, a running byte
 * total and one SizeListener that sees each total change. Items are added under a lock on the
 * list, while their sizes reach the total through the fragment's runOnUi rather than in place.
 * ScanListener callbacks bracket a clean: startScan sets the active flag, and stopScan fires
 * onStop once and clears it. Subclasses supply scan, clean and showDetails.
 */
package com.ralrilin.cleaner.groups;

import com.ralrilin.cleaner.completion.BaseCleanFragment;
import com.ralrilin.cleaner.list.ListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

abstract class CleanGroup {
    private final BaseCleanFragment fragment;
    private final int iconId;
    private final String title;
    private final ScanListener callbacks;

    private SizeListener listener = null;
    private boolean active = false;
    private final ArrayList<ListItem> items = new ArrayList<>();
    private final AtomicLong totalSize = new AtomicLong(0);

    CleanGroup(BaseCleanFragment fragment, int iconId, String title, ScanListener callbacks) {
        this.fragment = fragment;
        this.iconId = iconId;
        this.title = title;
        this.callbacks = callbacks;
    }

    /**
     * Worked example: with a total of 300 and an item of 200 bytes, the listener receives (300,
     * 500).
     */
    private void addSize(ListItem item) {
        long prevSize = totalSize.get();
        totalSize.set(prevSize + item.sizeBytes);
        if (listener != null) {
            listener.onSizeChanged(prevSize, totalSize.get());
        }
    }

    private void subtractSize(ListItem item) {
        long prevSize = totalSize.get();
        totalSize.set(prevSize - item.sizeBytes);
        if (listener != null) {
            listener.onSizeChanged(prevSize, totalSize.get());
        }
    }

    void addItem(ListItem item) {
        synchronized (items) {
            if (!items.add(item)) {
                return;
            }
            postAddSize(item);
        }
    }

    void addItems(List<ListItem> newItems) {
        for (ListItem item : newItems) {
            addItem(item);
        }
    }

    /**
     * Unlike the add and subtract paths, this resets the total and notifies (0, 0) directly on the
     * calling thread.
     */
    void clearItems() {
        items.clear();
        totalSize.set(0);
        if (listener != null) {
            listener.onSizeChanged(0, 0);
        }
    }

    /**
     * Drops the listener and the items under the list lock; the total keeps its value.
     */
    void release() {
        synchronized (items) {
            listener = null;
            items.clear();
        }
    }

    ArrayList<ListItem> getItems() {
        return items;
    }

    int getItemCount() {
        return items.size();
    }

    int getIconId() {
        return iconId;
    }

    BaseCleanFragment getFragment() {
        return fragment;
    }

    long getTotalSize() {
        return totalSize.get();
    }

    String getTitle() {
        return title;
    }

    void stopScan() {
        if (active) {
            callbacks.onStop();
            active = false;
        }
    }

    void startScan() {
        active = true;
        callbacks.onStart();
    }

    void postAddSize(ListItem item) {
        fragment.runOnUi(() -> addSize(item));
    }

    void postSubtractSize(ListItem item) {
        fragment.runOnUi(() -> subtractSize(item));
    }

    void setSizeListener(SizeListener listener) {
        this.listener = listener;
    }

    public abstract void clean();

    public abstract void showDetails();

    public abstract void scan();
}

/*
 * Abstract base for one junk category. Subclasses implement scan and clean and add the items they
 * find through addElement. The element adapter is built with this object as its callback, so add,
 * remove and check events arrive in the onElement methods. Those methods keep size as the sum of
 * added minus removed element sizes and pass old and new values to whichever listener is set.
 */
package com.ralrilin.cleaner.junkCleaner;

import com.ralrilin.cleaner.junk.SizeChangeListener;
import com.ralrilin.cleaner.optimizableElements.IOptimizableElement;
import com.ralrilin.cleaner.optimizableElements.OptimizableElement;
import com.ralrilin.cleaner.optimizableElements.OptimizableLinearElementsAdapter;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One category row of the older junk cleaner (junk.JunkGroup is its twin in the newer one). It
 * listens to its own element adapter, so its size follows adds, removals and check changes, and it
 * reports them as old and new values through the three size listeners.
 */
abstract class Junk implements IOptimizableElement {

    private final int iconId;
    private final String title;

    /**
     * The field initializer passes this to the adapter, so the adapter holds the Junk from
     * construction on. The adapter is never replaced, only emptied by destroy.
     */
    private final OptimizableLinearElementsAdapter elementsAdapter =
            new OptimizableLinearElementsAdapter(this, OptimizableLinearElementsAdapter.FLAG_HIDE_DESCRIPTION);

    private SizeChangeListener onTotalSizeChanged = null;
    private SizeChangeListener onCheckedElementsSizeChanged = null;
    private SizeChangeListener onCleanedSizeChanged = null;

    private final AtomicBoolean enabled = new AtomicBoolean(false);
    private final AtomicBoolean expandable = new AtomicBoolean(true);
    private final AtomicBoolean expanded = new AtomicBoolean(false);
    /**
     * Rows start checked, but only setChecked passes the state down to the elements; this default
     * does not.
     */
    private final AtomicBoolean checked = new AtomicBoolean(true);
    private final AtomicLong size = new AtomicLong(0L);

    Junk(int iconId, String title) {
        this.iconId = iconId;
        this.title = title;
    }

    Junk(int iconId, String title, boolean expandable) {
        this(iconId, title);
        // Runs the two-argument constructor first, then replaces the default of true.
        this.expandable.set(expandable);
    }

    public abstract void scan(List<OptimizableElement> appElements);

    public abstract void clean();

    void addElement(OptimizableElement element) {
        elementsAdapter.addItem(element);
    }

    OptimizableLinearElementsAdapter getElementsAdapter() {
        return elementsAdapter;
    }

    /**
     * The listener gets 0 as the old value and the cleaned size as the new one.
     */
    void onElementCleaned(OptimizableElement element, long cleanedSize) {
        // Listeners are optional. Each callback checks for null, so events raised before a setter
        // or after destroy are dropped.
        if (onCleanedSizeChanged != null) {
            onCleanedSizeChanged.onSizeChanged(0L, cleanedSize);
        }
    }

    void setOnTotalSizeChanged(SizeChangeListener listener) {
        this.onTotalSizeChanged = listener;
    }

    void setOnCheckedElementsSizeChanged(SizeChangeListener listener) {
        this.onCheckedElementsSizeChanged = listener;
    }

    void setOnCleanedSizeChanged(SizeChangeListener listener) {
        this.onCleanedSizeChanged = listener;
    }

    /**
     * Shows the row collapsed, as before a scan.
     */
    void show() {
        // Only the expanded flag changes; enabled, checked and the elements stay as they are.
        expanded.set(false);
    }

    void setEnabled(boolean status) {
        enabled.set(status);
    }

    void setExpandable(boolean status) {
        expandable.set(status);
    }

    void setExpanded(boolean status) {
        expanded.set(status);
    }

    /**
     * Sets the row's flag, then gives every element the same selection through the adapter.
     */
    void setChecked(boolean status) {
        checked.set(status);
        elementsAdapter.changeElementsSelection(status);
    }

    int getIconId() {
        return iconId;
    }

    String getTitle() {
        return title;
    }

    boolean isEnabled() {
        return enabled.get();
    }

    boolean isExpandable() {
        return expandable.get();
    }

    boolean isExpanded() {
        return expanded.get();
    }

    boolean isChecked() {
        return checked.get();
    }

    long getSize() {
        return size.get();
    }

    /**
     * Drops the listeners and the elements.
     */
    void destroy() {
        // Listeners are cleared first, so nothing is notified while size is reset and the adapter
        // is emptied.
        onTotalSizeChanged = null;
        onCheckedElementsSizeChanged = null;
        onCleanedSizeChanged = null;
        size.set(0L);
        elementsAdapter.clear();
    }

    /**
     * Checking a 2048-byte element sends (0, 2048) and unchecking it sends (2048, 0).
     */
    @Override
    public void onElementCheckedStateChanged(OptimizableElement element, boolean isChecked) {
        if (onCheckedElementsSizeChanged != null) {
            // With no listener set, the check change is not reported anywhere, and size itself is
            // not changed by checking.
            onCheckedElementsSizeChanged.onSizeChanged(isChecked ? 0L : element.size, isChecked ? element.size : 0L);
        }
    }

    @Override
    public void onElementAdded(OptimizableElement element) {
        // Example: with size 1000, adding a 500-byte element sets 1500 and sends (1000, 1500).
        long oldValue = size.get();
        size.set(oldValue + element.size);
        if (onTotalSizeChanged != null) {
            onTotalSizeChanged.onSizeChanged(oldValue, size.get());
        }
    }

    @Override
    public void onElementRemoved(OptimizableElement element) {
        long oldValue = size.get();
        // Example: with size 1500, removing a 500-byte element sets 1000 and sends (1500, 1000).
        size.set(oldValue - element.size);
        if (onTotalSizeChanged != null) {
            onTotalSizeChanged.onSizeChanged(oldValue, size.get());
        }
    }

    /**
     * The category ignores clicks on its elements.
     */
    @Override
    public void onElementClicked(OptimizableElement element) {
    }
}

/*
 * Base for one junk category. It holds the category's items, mirrors them into a
 * LinearElementAdapter that takes this group as its ItemListener, and keeps a running byte total.
 * Subclasses supply refresh and populate and add items through addElement. The onItemAdded and
 * onItemRemoved callbacks move the total and pass the old and new values to the size and
 * total-size listeners. The group's check state is pushed down to every item through the adapter,
 * item check changes are reported as selected-size changes, and reset returns listeners, items and
 * counters to their start so the group can be shown again.
 */
package com.ralrilin.cleaner.junk;

import com.ralrilin.cleaner.list.ItemListener;
import com.ralrilin.cleaner.list.LinearElementAdapter;
import com.ralrilin.cleaner.list.ListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

abstract class JunkGroup implements ItemListener {

    //common fields
    private final int iconResId;
    private final String title;

    private final boolean hidden = false;
    /**
     * Stays -1 until a subclass calls setItemId, and JunkAdapter returns it as the row's id.
     */
    private int itemId = -1;


    //listeners
    private SizeChangeListener sizeListener = null;
    /**
     * Each listener is optional and is skipped when null, and reset clears all of them.
     */
    private SizeChangeListener selectedSizeListener = null;
    private SizeChangeListener removableSizeListener = null;
    private SizeChangeListener totalSizeListener = null;
    private HolderListener holderListener = null;

    //RecyclerView
    private final LinearElementAdapter elementManager = new LinearElementAdapter(this, 0);

    //Realisation
    private final List<ListItem> elements = new ArrayList<>();
    /**
     * Start values: active and checked are true, and expanded and available are false. The
     * three-argument constructor overrides only active.
     */
    private AtomicBoolean active = new AtomicBoolean(true);
    private AtomicBoolean checked = new AtomicBoolean(true);
    private AtomicBoolean expanded = new AtomicBoolean(false);
    private AtomicLong size = new AtomicLong(0L);
    private AtomicBoolean available = new AtomicBoolean(false);

    JunkGroup(int iconResId, String title) {
        this.iconResId = iconResId;
        this.title = title;
    }

    JunkGroup(int iconResId, String title, boolean active) {
        this.iconResId = iconResId;
        this.title = title;
        this.active.set(active);
    }

    /**
     * The size and total-size listeners get the same old/new pair, and the selected and removable
     * listeners are not told here.
     */
    private void notifySizeChanged(long oldValue, long newValue) {
        if (sizeListener != null) {
            sizeListener.onSizeChanged(oldValue, newValue);
        }
        if (totalSizeListener != null) {
            totalSizeListener.onSizeChanged(oldValue, newValue);
        }
    }

    abstract public void refresh();

    public abstract void populate(List<ListItem> elements);

    void setSelectedSizeListener(SizeChangeListener listener) {
        this.selectedSizeListener = listener;
    }

    void setRemovableSizeListener(SizeChangeListener listener) {
        this.removableSizeListener = listener;
    }

    void setSizeListener(SizeChangeListener listener) {
        this.sizeListener = listener;
    }

    void setHolderListener(HolderListener listener) {
        this.holderListener = listener;
    }

    void addElement(ListItem element) {
        // Items reach the adapter only after the list accepts them, and both happen under the
        // elements lock shared with reset.
        synchronized (elements) {
            if (!elements.add(element)) {
                return;
            }
            elementManager.addItem(element);
        }
    }

    void reset() {
        // Active and available keep their values, while size, checked and expanded return to their
        // start values.
        synchronized (elements) {
            totalSizeListener = null;
            sizeListener = null;
            selectedSizeListener = null;
            removableSizeListener = null;
            holderListener = null;

            size.set(0L);
            checked.set(true);
            expanded.set(false);

            elements.clear();
            elementManager.clear();
        }
    }

    int getIconResId() {
        return iconResId;
    }

    String getTitle() {
        return title;
    }

    boolean isChecked() {
        return checked.get();
    }

    boolean isAvailable() {
        return available.get();
    }

    boolean isActive() {
        return active.get();
    }

    boolean isExpanded() {
        return expanded.get();
    }

    @Override
    public void onItemClicked(ListItem elem) {

    }

    /**
     * The value is reported as a change from 0 rather than from a previous value, and elem is not
     * used.
     */
    void notifyRemovableSizeChanged(ListItem elem, long selectedSize) {
        if (null != removableSizeListener) {
            removableSizeListener.onSizeChanged(0L, selectedSize);
        }

    }

    /**
     * The group flag and every item in the element adapter take the same state.
     */
    void setChecked(boolean status) {
        checked.set(status);
        elementManager.setAllChecked(status);
    }

    @Override
    public void onItemCheckChanged(ListItem elem, boolean status) {
        if (null == selectedSizeListener) {
            return;
        }
        // One item's check becomes a change in the selected total: checking a 500-byte item
        // reports 0 to 500, and unchecking it reports 500 to 0.
        long oldValue = (status ? 0L : elem.sizeBytes);
        long newValue = (status ? elem.sizeBytes : 0L);
        selectedSizeListener.onSizeChanged(oldValue, newValue);
    }

    void setAvailable(boolean status) {
        available.set(status);
    }

    void setActive(boolean status) {
        active.set(status);
    }


    LinearElementAdapter getAdapter() {
        return elementManager;
    }

    @Override
    public void onItemRemoved(ListItem elem) {

        // The old total is read before the subtraction, so a 2000-byte group losing a 300-byte
        // item reports 2000 to 1700.
        long oldValue = size.get();
        size.set(size.get() - elem.sizeBytes);
        notifySizeChanged(oldValue, size.get());
    }

    @Override
    public void onItemAdded(ListItem elem) {

        // Adding mirrors removal: 1700 plus a 300-byte item reports 1700 to 2000.
        long oldValue = size.get();
        size.set(size.get() + elem.sizeBytes);
        notifySizeChanged(oldValue, size.get());
    }

    long getSize() {
        return size.get();
    }


    public int getItemId() {
        return itemId;
    }

    protected void setItemId(int itemId) {
        this.itemId = itemId;
    }


    void setExpanded(boolean status) {
        expanded.set(status);
    }

    void setTotalSizeListener(SizeChangeListener totalSizeListener) {
        this.totalSizeListener = totalSizeListener;
    }


    void onDetached() {
    }
}

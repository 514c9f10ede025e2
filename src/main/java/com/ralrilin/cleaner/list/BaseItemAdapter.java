/*
 * A RecyclerView adapter base over a list of ListItem that keeps a running checked count and total
 * byte size beside the list. addItem, removeItem and clear update the counters on the calling
 * thread, then post the list change to the listener's Activity UI thread. Each then waits on a
 * zero-permit Semaphore until that runnable releases it. Because of that wait, none of them may be
 * called on the UI thread itself. The ItemListener receives add, remove and check-change
 * callbacks, and subclasses supply view holders and binding from items and hiddenFields.
 */
package com.ralrilin.cleaner.list;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.analytics.AppLogger;
import com.ralrilin.cleaner.analytics.LogLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * add, remove and clear post the list change with its matching notify to the UI thread and block
 * until it has run, so the list never differs from what RecyclerView was told.
 */
public abstract class BaseItemAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    volatile List<ListItem> items;
    final ItemListener listener;
    /**
     * Integer codes of the fields that subclasses hide when binding.
     */
    final List<Integer> hiddenFields;
    volatile AtomicInteger checkedCount;
    /**
     * The sum of sizeBytes of added items minus removed ones; clear resets it to 0 and
     * setAllChecked leaves it alone.
     */
    volatile AtomicLong totalSize;

    BaseItemAdapter(ItemListener listener, Collection<Integer> hiddenFields) {
        this.hiddenFields = new ArrayList<>();
        this.items = new ArrayList<>();
        this.checkedCount = new AtomicInteger(0);
        this.totalSize = new AtomicLong(0);
        this.listener = listener;

        // Copying means later changes to the caller's collection do not change which fields are
        // hidden.
        this.hiddenFields.addAll(hiddenFields);
    }

    private void addItemOnUi(final ListItem item, final Semaphore lock) {
        items.add(item);
        // If the same item is in the list twice, indexOf gives the first one.
        notifyItemInserted(items.indexOf(item));
        listener.onItemAdded(item);
        // Listeners hear of a check only for items added already checked; unchecked items raise
        // just onItemAdded.
        if (item.checked) {
            listener.onItemCheckChanged(item, item.checked);
        }
        // Releasing last lets addItem return only after the list, RecyclerView and listener have
        // all been updated.
        lock.release();
    }

    private void notifyDataSetChangedOnUi(final Semaphore lock) {
        notifyDataSetChanged();
        lock.release();
    }

    private void removeItemOnUi(final int index, final ListItem item, final Semaphore lock) {
        items.remove(index);
        notifyItemRemoved(index);
        listener.onItemRemoved(item);
        // A removed item is always reported as unchecked, whatever its checked flag says.
        listener.onItemCheckChanged(item, false);
        lock.release();
    }

    public void addItems(List<ListItem> items) {
        for (ListItem item : items) {
            addItem(item);
        }
    }

    public void addItem(final ListItem item) {
        // The counters change before the UI update is posted, so getCheckedCount can already
        // include an item the list does not hold yet.
        if (item.checked) {
            checkedCount.incrementAndGet();
        }

        // Adds the item's bytes: a total of 1000 plus an item of 250 gives 1250.
        totalSize.set(totalSize.get() + item.sizeBytes);

        // The Semaphore starts with zero permits, so acquire blocks until addItemOnUi releases one
        // after the UI change has run.
        final Semaphore lock = new Semaphore(0);
        this.listener.getActivity().runOnUiThread(() -> addItemOnUi(item, lock));

        try {
            lock.acquire();
        } catch (InterruptedException e) {
            AppLogger.getInstance().logThrowable(this, LogLevel.ERROR, e);
        } finally {
            lock.release();
        }
    }

    public void setAllChecked(boolean allChecked) {
        // Runs on the calling thread without posting, and only items whose state actually flips
        // change the count or notify the listener. With 5 items, 2 of them checked,
        // setAllChecked(true) adds 3.
        for (int i = 0; i < items.size(); i++) {
            final ListItem item = items.get(i);

            if (item.checked != allChecked) {
                item.checked = allChecked;
                checkedCount.addAndGet(allChecked ? 1 : -1);
                listener.onItemCheckChanged(item, allChecked);
            }
        }

        // A single full refresh redraws every checkbox instead of notifying each changed row.
        notifyDataSetChanged();
    }

    /**
     * The counters are reset before the UI is told. With no activity, only the data is cleared.
     */
    public void clear() {
        checkedCount.set(0);
        totalSize.set(0);

        final Semaphore lock = new Semaphore(0);
        final Activity activity = listener.getActivity();

        if (activity != null) {
            activity.runOnUiThread(() -> {
                // Emptying the list inside the runnable keeps it in step with the
                // notifyDataSetChanged that follows on the same thread.
                items.clear();
                notifyDataSetChangedOnUi(lock);
            });
        } else {
            items.clear();
            // Releasing here stops the acquire below from blocking when nothing was posted.
            lock.release();
        }

        try {
            lock.acquire();
        } catch (InterruptedException e) {
            AppLogger.getInstance().logThrowable(this, LogLevel.ERROR, e);
        } finally {
            lock.release();
        }
    }

    public int getCheckedCount() {
        return checkedCount.get();
    }

    public ListItem getItem(int position) {
        // Positions at or past the end give null instead of throwing.
        if (items.size() > position) {
            return items.get(position);
        } else {
            return null;
        }
    }

    public List<ListItem> getItems() {
        // Returns the adapter's own list object, so callers see later changes.
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<ListItem> getCheckedItems() {
        // The adapter's list is scanned on each call, and the result is a new list, so editing it
        // does not touch the adapter.
        List<ListItem> checkedElements = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            final ListItem item = items.get(i);
            if (item.checked) {
                checkedElements.add(item);
            }
        }

        return checkedElements;
    }

    /**
     * The index is taken before the UI thread removes the item, and reported as its position.
     */
    public void removeItem(final ListItem item) {
        final int index = items.indexOf(item);

        if (item.checked) {
            checkedCount.decrementAndGet();
        }

        // Subtracts the item's bytes: 1250 minus an item of 250 leaves 1000.
        totalSize.set(totalSize.get() - item.sizeBytes);

        final Semaphore lock = new Semaphore(0);
        this.listener.getActivity().runOnUiThread(() -> removeItemOnUi(index, item, lock));

        try {
            lock.acquire();
        } catch (InterruptedException e) {
            AppLogger.getInstance().logThrowable(this, LogLevel.ERROR, e);
        } finally {
            lock.release();
        }
    }
}

/*
 * Shared base for the element adapters: subclasses inflate and bind rows, while this class owns
 * the element list, the display flags and the checked-count and total-size counters. addItem,
 * removeItem and clear update the counters on the calling thread, then post the list change, its
 * notify call and the parent callbacks to the Activity and wait on a semaphore until that block
 * has run. When called on the UI thread, runOnUiThread runs the block at once, so the wait returns
 * immediately. Selection queries and changeElementsSelection read and change the same list
 * directly on the calling thread.
 */
package com.ralrilin.cleaner.optimizableElements;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.logger.LogLevel;
import com.ralrilin.cleaner.logger.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base adapter holding the element list, the number of checked elements and their total size. Each
 * add, remove or clear changes the list on the UI thread together with its notify, and blocks the
 * caller until that has run.
 */
public abstract class OptimizableElementAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    final IOptimizableElement parent;
    /**
     * A private copy of the caller's flags, read by subclasses with contains during binding.
     */
    final List<Integer> flags = new ArrayList<>();

    volatile List<OptimizableElement> elements = new ArrayList<>();
    volatile AtomicInteger checkedElementsCount = new AtomicInteger(0);
    /**
     * Sum of the sizes of all elements in the list, checked or not, e.g. adding 100- and 250-byte
     * elements gives 350.
     */
    volatile AtomicLong elementsSize = new AtomicLong(0);

    OptimizableElementAdapter(IOptimizableElement optimizableElement, Collection<Integer> flags) {
        this.parent = optimizableElement;
        this.flags.addAll(flags);
    }

    OptimizableElementAdapter(IOptimizableElement optimizableElement) {
        this(optimizableElement, Collections.emptySet());
    }

    OptimizableElementAdapter(IOptimizableElement optimizableElement, int flag) {
        this(optimizableElement, Collections.singletonList(flag));
    }

    @Override
    public int getItemCount() {
        return elements.size();
    }

    /**
     * Adds one element at a time, so each waits for its own UI-thread insert and notify.
     */
    public void addAll(List<OptimizableElement> elements) {
        for (OptimizableElement element : elements) {
            addItem(element);
        }
    }

    /**
     * Requires a parent whose getActivity is non-null, since the insert is posted there.
     */
    public void addItem(final OptimizableElement e) {
        if (e.isChecked) {
            checkedElementsCount.incrementAndGet();
        }
        elementsSize.set(elementsSize.get() + e.size);

        // Wait until the UI thread has applied the change
        final Semaphore semaphore = new Semaphore(0);
        parent.getActivity().runOnUiThread(() -> {
            elements.add(e);
            // For a duplicate element, indexOf gives the first occurrence.
            notifyItemInserted(elements.indexOf(e));
            parent.onElementAdded(e);
            // A preselected element is reported as checked right after being added, so listeners
            // see it counted.
            if (e.isChecked) {
                parent.onElementCheckedStateChanged(e, e.isChecked);
            }
            semaphore.release();
        });

        try {
            semaphore.acquire();
        }
        catch (InterruptedException ex) {
            Logger.get().writeLog(this, LogLevel.ERROR, ex);
        }
        finally {
            semaphore.release();
        }
    }

    /**
     * Returns null for an index past the end: with 3 elements, index 3 gives null. A negative
     * index still throws from get.
     */
    public OptimizableElement getElementAt(int index) {
        if (elements.size() > index) {
            return elements.get(index);
        }
        return null;
    }

    /**
     * The live list itself, not a copy; changes outside the UI thread bypass the notify calls.
     */
    public List<OptimizableElement> getElements() {
        return elements;
    }

    public List<OptimizableElement> getSelectedElements() {
        List<OptimizableElement> result = new ArrayList<>();
        for (OptimizableElement element : elements) {
            if (element.isChecked) {
                result.add(element);
            }
        }
        return result;
    }

    /**
     * Only elements whose state actually changes move the count, e.g. with 5 elements and 2
     * checked, selecting all changes 3 and adds 3. Unlike add and remove, this runs entirely on
     * the calling thread.
     */
    public void changeElementsSelection(boolean newSelection) {
        for (int i = 0; i < elements.size(); ++i) {
            OptimizableElement element = elements.get(i);
            if (element.isChecked != newSelection) {
                element.isChecked = newSelection;
                checkedElementsCount.addAndGet(newSelection ? 1 : -1);
                parent.onElementCheckedStateChanged(element, element.isChecked);
            }
        }
        notifyDataSetChanged();
    }

    public void removeItem(final OptimizableElement e) {
        // The index is found with equals, which OptimizableElement does not override, so the exact
        // instance must be in the list. It is taken before posting, so no other change may shift
        // it before the UI block runs.
        final int index = elements.indexOf(e);
        if (e.isChecked) {
            checkedElementsCount.decrementAndGet();
        }
        elementsSize.set(elementsSize.get() - e.size);

        final Semaphore semaphore = new Semaphore(0);
        parent.getActivity().runOnUiThread(() -> {
            elements.remove(index);
            notifyItemRemoved(index);
            parent.onElementRemoved(e);
            // Reports the element as unchecked even if it was never checked.
            parent.onElementCheckedStateChanged(e, false);
            semaphore.release();
        });

        try {
            semaphore.acquire();
        }
        catch (InterruptedException ex) {
            Logger.get().writeLog(this, LogLevel.ERROR, ex);
        }
        finally {
            semaphore.release();
        }
    }

    public void clear() {
        // Counters are reset before the list is emptied.
        this.checkedElementsCount.set(0);
        this.elementsSize.set(0);

        final Semaphore semaphore = new Semaphore(0);
        Activity activity = parent.getActivity();
        // Without an Activity there is no view to notify, so the list is cleared directly on the
        // calling thread.
        if (activity != null) {
            activity.runOnUiThread(() -> {
                this.elements.clear();
                this.notifyDataSetChanged();

                semaphore.release();
            });
        }
        else {
            // No UI to update, so nothing to wait for
            this.elements.clear();
            semaphore.release();
        }

        try {
            semaphore.acquire();
        }
        catch (InterruptedException ex) {
            Logger.get().writeLog(this, LogLevel.ERROR, ex);
        }
        finally {
            semaphore.release();
        }
    }

    public int getCheckedItemsCount() {
        return checkedElementsCount.get();
    }

    public long getElementsSize() {
        return elementsSize.get();
    }
}

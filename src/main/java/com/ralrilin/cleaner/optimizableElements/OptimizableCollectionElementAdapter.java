/*
 * Binds each element to the collection layout as an icon, a title and a checkbox, using the
 * element list and counters held by OptimizableElementAdapter. A checkbox toggle writes the new
 * state back into the element, moves the shared checked count by one and forwards the change to
 * the parent callback.
 */
package com.ralrilin.cleaner.optimizableElements;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.ralrilin.cleaner.R;

import java.util.Collection;
import java.util.Collections;

public class OptimizableCollectionElementAdapter extends OptimizableElementAdapter<OptimizableCollectionElementViewHolder> {


    public OptimizableCollectionElementAdapter(IOptimizableElement optimizableElement) {
        this(optimizableElement, Collections.emptySet());
    }

    public OptimizableCollectionElementAdapter(IOptimizableElement optimizableElement, int flag) {
        this(optimizableElement, Collections.singletonList(flag));
    }

    public OptimizableCollectionElementAdapter(IOptimizableElement optimizableElement, Collection<Integer> flags) {
        super(optimizableElement, flags);
    }

    @NonNull
    @Override
    public OptimizableCollectionElementViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.optimizable_collection_element_view, parent, false);
        return new OptimizableCollectionElementViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OptimizableCollectionElementViewHolder holder, int position) {
        final OptimizableElement element = elements.get(position);
        holder.iconView.setImageDrawable(element.icon);
        holder.title.setText(element.title);
        // Detaching the listener first stops setChecked from firing the previous binding's
        // listener on a recycled holder, which would flip another element's state and skew the
        // checked count.
        holder.checker.setOnCheckedChangeListener(null);
        holder.checker.setChecked(element.isChecked);
        // Each user toggle moves the count by exactly one: with three checked, one uncheck gives
        // 2. The element's size is not touched, so elementsSize keeps the total of all added
        // elements.
        holder.checker.setOnCheckedChangeListener((buttonView, isChecked) -> {
            element.isChecked = isChecked;
            if (!isChecked) {
                checkedElementsCount.decrementAndGet();
            }
            else {
                checkedElementsCount.incrementAndGet();
            }
            parent.onElementCheckedStateChanged(element, isChecked);
        });
    }
}

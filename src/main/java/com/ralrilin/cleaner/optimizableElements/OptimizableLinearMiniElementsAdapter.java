/*
 * Smallest row variant: binds only each element's icon and title to the mini layout, with no
 * checkbox, click or long-click handling, so the checked count changes only through the base class
 * methods.
 */
package com.ralrilin.cleaner.optimizableElements;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.ralrilin.cleaner.R;

import java.util.Collection;
import java.util.Collections;

public class OptimizableLinearMiniElementsAdapter extends OptimizableElementAdapter<OptimizableLinearMiniElementViewHolder> {
    public OptimizableLinearMiniElementsAdapter(IOptimizableElement optimizableElement) {
        this(optimizableElement, Collections.emptySet());
    }

    public OptimizableLinearMiniElementsAdapter(IOptimizableElement optimizableElement, int flag) {
        this(optimizableElement, Collections.singletonList(flag));
    }

    /**
     * Flags are stored in the base class list, but this adapter's binding reads none of them.
     */
    public OptimizableLinearMiniElementsAdapter(IOptimizableElement optimizableElement, Collection<Integer> flags) {
        super(optimizableElement, flags);
    }


    @Override
    public OptimizableLinearMiniElementViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.optimizable_linear_mini_element_view, parent, false);
        return new OptimizableLinearMiniElementViewHolder(view);
    }

    /**
     * Sets only icon and title; the element's checked state and size are not shown in this row.
     */
    @Override
    public void onBindViewHolder(@NonNull OptimizableLinearMiniElementViewHolder holder, int position) {
        final OptimizableElement element = elements.get(position);
        holder.iconView.setImageDrawable(element.icon);
        holder.title.setText(element.title);
    }
}

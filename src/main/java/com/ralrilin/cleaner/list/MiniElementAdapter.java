/*
 * A compact adapter that shows only each item's icon and title using
 * optimizable_linear_mini_element_view. It inherits the list, counters and UI-thread handoff from
 * BaseItemAdapter, but binds no checkbox or click handlers.
 */
package com.ralrilin.cleaner.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrilin.cleaner.R;

import java.util.Collection;
import java.util.Collections;

public class MiniElementAdapter extends BaseItemAdapter<MiniElementViewHolder> {
    public MiniElementAdapter(ItemListener listener) {
        this(listener, Collections.emptySet());
    }

    public MiniElementAdapter(ItemListener listener, Collection<Integer> hiddenFields) {
        super(listener, hiddenFields);
    }

    @Override
    public void onBindViewHolder(MiniElementViewHolder holder, int position) {
        final ListItem item = items.get(position);

        holder.icon.setImageDrawable(item.icon);
        holder.title.setText(item.title);
    }

    @Override
    public MiniElementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.optimizable_linear_mini_element_view, parent, false);

        // Uses the one-argument holder constructor, so no background resource is applied.
        return new MiniElementViewHolder(view);
    }
}

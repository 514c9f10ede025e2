/*
 * Drives a RecyclerView of junk categories in which each row is bound to one JunkGroup, and that
 * group's own LinearElementAdapter is plugged into the row's nested list. Groups arrive through
 * addGroups and leave through clear, and both redraw the whole list. Binding ties the group's
 * total-size listener to the row's size label and the row's check box to the group's check state,
 * and the expander toggles the nested list. A bind whose first payload is a Boolean updates only
 * the expanded or collapsed parts of a row.
 */
package com.ralrilin.cleaner.junk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.utils.CleanerUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class JunkAdapter extends RecyclerView.Adapter<JunkViewHolder> {

    private final Context context;
    /**
     * Rows are indexed by position in this list, and it alone answers getItemCount and getItemId.
     */
    private final List<JunkGroup> groups = new ArrayList<>();


    JunkAdapter(@NonNull Context context) {
        this.context = context;
    }

    @SuppressLint("NotifyDataSetChanged")
    void clear() {
        for (JunkGroup group : groups) {
            group.reset();
        }

        groups.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull JunkViewHolder holder, int position) {
        JunkGroup group = groups.get(position);

        // Each bind replaces the group's total-size listener, and the listener captures this
        // holder, so later size changes update only the last holder bound to the group.
        group.setTotalSizeListener((oldVal, newVal) -> {
            holder.sizeLabel.setText(CleanerUtils.formatBytes(newVal).toString());
        });

        group.setHolderListener(new HolderWrapper(holder));
        holder.icon.setImageResource(group.getIconResId());
        holder.title.setText(group.getTitle());

        holder.expander.setVisibility(group.isActive() ? View.VISIBLE : View.GONE);
        holder.expander.setImageResource(
                group.isExpanded() ? R.drawable.collapse_icon : R.drawable.expand_icon
        );
        // A recycled holder may still show another group's list, so both follow this group's
        // expanded state, as the expander icon does.
        holder.placeholder.setVisibility(group.isExpanded() ? View.GONE : View.VISIBLE);
        holder.elementsList.setVisibility(group.isExpanded() ? View.VISIBLE : View.GONE);

        // The click reads the state before flipping it. With expanded true, the placeholder is
        // shown, the list is hidden and the expand icon is set, and then expanded becomes false.
        holder.expander.setOnClickListener(v -> {
            holder.placeholder.setVisibility(
                    group.isExpanded() ? View.VISIBLE : View.GONE
            );
            holder.elementsList.setVisibility(
                    group.isExpanded() ? View.GONE : View.VISIBLE
            );
            holder.expander.setImageResource(
                    group.isExpanded() ? R.drawable.expand_icon : R.drawable.collapse_icon
            );
            group.setExpanded(!group.isExpanded());
        });

        holder.expander.setEnabled(group.isAvailable());

        holder.sizeLabel.setText(CleanerUtils.formatBytes(group.getSize()).toString());
        // Either flag gives the normal label background, and only a group that is neither
        // available nor active gets the disabled one.
        if (group.isAvailable() || group.isActive()) {
            holder.sizeLabel.setBackground(
                    ContextCompat.getDrawable(context, R.drawable.element_label_bg)
            );
        }
        else {
            holder.sizeLabel.setBackground(
                    ContextCompat.getDrawable(context, R.drawable.element_label_disable_bg)
            );
        }

        // The listener of the group this holder showed before is dropped first, so setting this
        // group's state does not check or uncheck that one.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(group.isChecked());
        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            group.setChecked(isChecked);
        });
        holder.checkBox.setEnabled(group.isAvailable());


        // A new layout manager is made on every bind, while the element adapter belongs to the
        // group and lives as long as it does.
        holder.elementsList.setLayoutManager(new LinearLayoutManager(context));
        holder.elementsList.setAdapter(group.getAdapter());
    }

    @Override
    public void onBindViewHolder(@NonNull JunkViewHolder holder, int position, @NonNull List<Object> payloads) {

        if (!payloads.isEmpty() && payloads.get(0) instanceof Boolean) {
            Log.d("QWERTY", "onBindViewHolder 2: pos = " + position + "; " + payloads.get(0));

            holder.placeholder.setVisibility(
                    (Boolean) payloads.get(0) ? View.GONE : View.VISIBLE
            );
            holder.elementsList.setVisibility(
                    (Boolean) payloads.get(0) ? View.VISIBLE : View.GONE
            );
            holder.expander.setImageResource(
                    (Boolean) payloads.get(0) ? R.drawable.collapse_icon : R.drawable.expand_icon
            );

            return;
        }

        // With no payload or any other payload, the base class falls back to the full two-argument
        // bind.
        Log.d("QWERTY", "onBindViewHolder 1: pos = " + position + "; " + payloads.toString());
        super.onBindViewHolder(holder, position, payloads);
    }

    @NonNull
    @Override
    public JunkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new JunkViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.junk_view, parent, false)
        );
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public long getItemId(int position) {
        // Positions outside the list get the base id, and the others get the group's id, which
        // stays -1 until a subclass sets it.
        if (position < 0 || position >= groups.size()) {
            return super.getItemId(position);
        }

        JunkGroup elem = groups.get(position);
        return elem.getItemId();
    }

    @SuppressLint("NotifyDataSetChanged")
    void addGroups(Collection<JunkGroup> groups) {
        this.groups.addAll(groups);
        notifyDataSetChanged();
    }

}

/*
 * Binds each Junk group to one junk_view row, copying the group's icon, title, size, checked state
 * and flags into a JunkViewHolder. It also attaches the group's own elements adapter to the row's
 * nested list. Expanded and checked state live on the Junk objects, not in the adapter, so they
 * survive row recycling and rebinding.
 */
package com.ralrilin.cleaner.junkCleaner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.junk.JunkViewHolder;
import com.ralrilin.cleaner.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Top list of the older junk cleaner with one junk_view row per Junk (junk.JunkAdapter is its twin).
 * Each row hosts that Junk's own element adapter in a nested RecyclerView. The caller notifies
 * after clear and setItems.
 */
class JunkAdapter extends RecyclerView.Adapter<JunkViewHolder> {

    private final Context context;
    private final List<Junk> junks = new ArrayList<>();

    JunkAdapter(@NonNull Context context) {
        this.context = context;
    }

    void clear() {
        junks.clear();
    }

    /**
     * Copies the given entries into the adapter's own list, so later changes to the passed list do
     * not reach it; an empty list leaves no rows.
     */
    void setItems(List<Junk> items) {
        junks.clear();
        junks.addAll(items);
    }

    @NonNull
    @Override
    public JunkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new JunkViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.junk_view, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull JunkViewHolder holder, int position) {
        Junk junk = junks.get(position);
        holder.icon.setImageResource(junk.getIconId());
        holder.title.setText(junk.getTitle());

        // The expander shows only for expandable groups. The expanded flag picks its icon and
        // swaps the placeholder for the nested list: expanded true gives collapse_icon, a hidden
        // placeholder and a visible elementsList.
        holder.expander.setVisibility(junk.isExpandable() ? View.VISIBLE : View.GONE);
        holder.expander.setImageResource(junk.isExpanded() ? R.drawable.collapse_icon : R.drawable.expand_icon);
        holder.placeholder.setVisibility(junk.isExpanded() ? View.GONE : View.VISIBLE);
        holder.elementsList.setVisibility(junk.isExpanded() ? View.VISIBLE : View.GONE);
        // Flips the flag on the Junk and rebinds only this row, which re-runs the visibility lines
        // above; the position is read at click time because the row may have moved since binding.
        holder.expander.setOnClickListener(v -> {
            junk.setExpanded(!junk.isExpanded());
            notifyItemChanged(holder.getAdapterPosition());
        });
        holder.expander.setEnabled(junk.isEnabled());

        // The size label keeps the normal background when the group is enabled or expandable, and
        // switches to the disabled one only when both are false.
        holder.sizeLabel.setText(Utils.convertHumanReadableBytes(junk.getSize()).toString());
        holder.sizeLabel.setBackground(ContextCompat.getDrawable(context,
                junk.isEnabled() || junk.isExpandable() ? R.drawable.element_label_bg : R.drawable.element_label_disable_bg));

        // The old listener is dropped first: a recycled holder still carries the previous Junk's
        // listener, and setChecked would otherwise write this row's state into that other Junk.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(junk.isChecked());
        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> junk.setChecked(isChecked));
        holder.checkBox.setEnabled(junk.isEnabled());

        holder.elementsList.setLayoutManager(new LinearLayoutManager(context));
        holder.elementsList.setAdapter(junk.getElementsAdapter());
    }

    @Override
    public int getItemCount() {
        return junks.size();
    }
}

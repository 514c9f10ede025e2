/*
 * A full-row adapter that binds each ListItem's icon, title, description, formatted size and
 * checkbox, hiding views whose integer codes are in hiddenFields. A checkbox toggle updates the
 * item and the shared checked count, then tells the listener; a row tap goes to the listener. When
 * hiddenFields holds 3, a long press switches the row between its inflated height and
 * WRAP_CONTENT.
 */
package com.ralrilin.cleaner.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.utils.CleanerUtils;

import java.util.Collection;
import java.util.Collections;

public class LinearElementAdapter extends BaseItemAdapter<ElementViewHolder> {
    /**
     * The layout height of the most recently inflated row, used as the collapsed height in
     * onItemLongClick.
     */
    private int itemHeight;

    public LinearElementAdapter(ItemListener listener) {
        this(listener, Collections.emptySet());
    }

    /**
     * Hides a single field, e.g. passing 1 hides the size label.
     */
    public LinearElementAdapter(ItemListener listener, int hiddenField) {
        this(listener, Collections.singletonList(hiddenField));
    }

    public LinearElementAdapter(ItemListener listener, Collection<Integer> hiddenFields) {
        super(listener, hiddenFields);
    }

    private void onCheckChanged(ListItem item, CompoundButton button, boolean isChecked) {
        // The flag is written back so a rebound row shows the same state, and the count moves by
        // exactly one per toggle.
        item.checked = isChecked;
        if (isChecked) {
            checkedCount.incrementAndGet();
        } else {
            checkedCount.decrementAndGet();
        }
        listener.onItemCheckChanged(item, isChecked);
    }

    private void onItemClick(ListItem item, View view) {
        listener.onItemClicked(item);
    }

    private boolean onItemLongClick(ElementViewHolder holder, View view) {
        View container = holder.itemView;
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) container.getLayoutParams();
        ViewGroup.LayoutParams params = container.getLayoutParams();

        // A row at itemHeight grows to WRAP_CONTENT, and a row at any other height returns to
        // itemHeight; requestLayout applies the new height.
        params.height = layoutParams.height == itemHeight ? ViewGroup.LayoutParams.WRAP_CONTENT : itemHeight;
        container.requestLayout();

        return true;
    }

    @Override
    public void onBindViewHolder(ElementViewHolder holder, int position) {
        final ListItem item = items.get(position);

        holder.icon.setImageDrawable(item.icon);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Code 0 hides the description, 1 the size label and 2 the checkbox.
        holder.description.setVisibility(hiddenFields.contains(0) ? View.GONE : View.VISIBLE);
        holder.sizeLabel.setText(CleanerUtils.formatBytes(item.sizeBytes).toString());
        holder.sizeLabel.setVisibility(hiddenFields.contains(1) ? View.GONE : View.VISIBLE);
        // Clearing the listener before setChecked stops a recycled row's restored state from
        // firing onCheckChanged and shifting checkedCount.
        holder.checkbox.setOnCheckedChangeListener(null);
        holder.checkbox.setChecked(item.checked);
        holder.checkbox.setVisibility(hiddenFields.contains(2) ? View.GONE : View.VISIBLE);
        holder.checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> onCheckChanged(item, buttonView, isChecked));
        holder.itemView.setOnClickListener((view) -> onItemClick(item, view));

        // Code 3 is the only code that adds behaviour instead of hiding a view.
        if (hiddenFields.contains(3)) {
            holder.itemView.setOnLongClickListener((view) -> onItemLongClick(holder, view));
        }

    }

    @Override
    public ElementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.optimizable_linear_element_view, parent, false);
        ElementViewHolder holder = new ElementViewHolder(view);

        // With inflate given the parent and false, the layout params come from the XML, so this
        // reads the row's declared height.
        itemHeight = view.getLayoutParams().height;

        return holder;
    }
}

/*
 * Shows a flat list of Items, each an icon, a title and a click action, in user_item_view rows.
 * setItems replaces the whole list and redraws it. Binding copies an Item's icon and title into
 * the holder and makes its action the row's click listener.
 */
package com.ralrilin.cleaner.main.user;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the User tab; a tap runs the row's action.
 */
public class ItemsAdapter extends RecyclerView.Adapter<ItemsAdapter.ItemViewHolder> {

    private final List<Item> items = new ArrayList<>();

    /**
     * Copies the entries, so later changes to the passed list stay out; an empty list clears every
     * row.
     */
    public void setItems(List<Item> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_item_view, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        Item item = items.get(position);
        holder.icon.setImageResource(item.iconRes);
        holder.title.setText(item.title);
        // Set on every bind, so a recycled row always carries the current Item's action; a null
        // action removes the previous one.
        holder.itemView.setOnClickListener(item.action);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Fields are final and package-private; the adapter reads them directly.
     */
    public static class Item {
        final int iconRes;
        final String title;
        final View.OnClickListener action;

        public Item(int iconRes, String title, View.OnClickListener action) {
            this.iconRes = iconRes;
            this.title = title;
            this.action = action;
        }
    }

    /**
     * Looks up the two views once per row view, so binding does not search the layout again.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;

        ItemViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.itemIcon);
            title = view.findViewById(R.id.itemTitle);
        }
    }
}

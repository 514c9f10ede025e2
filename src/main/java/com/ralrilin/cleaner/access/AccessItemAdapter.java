/*
 * Shows a list of access items in a RecyclerView, each row with a leading icon, a trailing icon
 * and a text. The inner holder looks up the three row views once. onBindViewHolder copies one
 * AllowAccessItem into them by position, and addItems fills the list that binding and getItemCount
 * both read.
 */
package com.ralrilin.cleaner.access;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.allowAccess.AllowAccessItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AccessItemAdapter extends RecyclerView.Adapter<AccessItemAdapter.AccessItemViewHolder> {
    /**
     * Caches the row's child views so binding doesn't search the layout each time a row is reused.
     */
    class AccessItemViewHolder extends RecyclerView.ViewHolder {
        private final ImageView startIcon;
        private final ImageView endIcon;
        private final TextView description;

        AccessItemViewHolder(View itemView) {
            super(itemView);

            startIcon = itemView.findViewById(R.id.toolStartIcon);
            endIcon = itemView.findViewById(R.id.toolEndIcon);
            description = itemView.findViewById(R.id.toolDescription);
        }
    }

    private List<AllowAccessItem> items = new ArrayList<>();

    @Override
    public void onBindViewHolder(AccessItemViewHolder holder, int position) {
        holder.startIcon.setImageResource(items.get(position).startIconID);
        holder.endIcon.setImageResource(items.get(position).endIconID);
        holder.description.setText(items.get(position).description);
    }

    @Override
    public AccessItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row to the list itself.
        return new AccessItemAdapter.AccessItemViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.allow_access_item_view, parent, false));
    }

    /**
     * Appends rather than replaces, so passing the same collection twice shows every item twice;
     * notifyDataSetChanged then redraws all rows.
     */
    public void addItems(Collection<AllowAccessItem> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}

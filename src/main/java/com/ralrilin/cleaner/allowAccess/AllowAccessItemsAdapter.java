/*
 * Feeds the allow-access rows into a RecyclerView: each new row inflates the item layout, and
 * binding copies the item's two icons and its description into the holder's cached views.
 */
package com.ralrilin.cleaner.allowAccess;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AllowAccessItemsAdapter extends RecyclerView.Adapter<AllowAccessItemsAdapter.AllowAccessItemViewHolder> {
    /**
     * Starts empty, so the list shows nothing until setItems is called.
     */
    private List<AllowAccessItem> accessItems = new ArrayList<>();

    @NonNull
    @Override
    public AllowAccessItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.allow_access_item_view, parent, false);
        return new AllowAccessItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AllowAccessItemViewHolder holder, int position) {
        // The position indexes accessItems directly, so it must stay below getItemCount.
        holder.startIconView.setImageResource(accessItems.get(position).startIconID);
        holder.endIconView.setImageResource(accessItems.get(position).endIconID);
        holder.description.setText(accessItems.get(position).description);
    }

    @Override
    public int getItemCount() {
        return accessItems.size();
    }

    /**
     * Appends rather than replaces, so calling it twice shows both batches, duplicates included;
     * notifyDataSetChanged then redraws the whole list.
     */
    public void setItems(Collection<AllowAccessItem> tools) {
        accessItems.addAll(tools);
        notifyDataSetChanged();
    }

    /**
     * Looks up the three child views once per inflated row, so binding avoids repeated
     * findViewById calls.
     */
    class AllowAccessItemViewHolder extends RecyclerView.ViewHolder  {
        private final ImageView startIconView;
        private final ImageView endIconView;
        private final TextView description;
        AllowAccessItemViewHolder(@NonNull View itemView) {
            super(itemView);
            startIconView = itemView.findViewById(R.id.toolStartIcon);
            endIconView = itemView.findViewById(R.id.toolEndIcon);
            description = itemView.findViewById(R.id.toolDescription);
        }
    }
}

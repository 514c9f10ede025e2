/*
 * Supplies RecyclerView rows for the favourite tools. Each row is inflated from the tool layout,
 * and its child views are looked up once in the holder. Binding copies the icon, title and
 * description of the tool at that position and attaches the tool's wrapped click listener to the
 * whole row. addTools appends to the backing list and redraws every row.
 */
package com.ralrilin.cleaner.tools;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FavouriteToolsAdapter extends RecyclerView.Adapter<FavouriteToolsAdapter.ToolViewHolder> {
    private List<FavouriteTool> tools = new ArrayList<>();

    class ToolViewHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final TextView title;
        private final TextView description;
        private final ImageButton button;

        ToolViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.toolIcon);
            title = itemView.findViewById(R.id.toolTitle);
            description = itemView.findViewById(R.id.toolDescription);
            button = itemView.findViewById(R.id.toolButton);
        }
    }

    public FavouriteToolsAdapter() {
    }

    @Override
    public void onBindViewHolder(@NonNull ToolViewHolder holder, int position) {
        holder.icon.setImageResource(tools.get(position).iconRes);
        holder.title.setText(tools.get(position).title);
        holder.description.setText(tools.get(position).description);
        // Setting the listener on every bind replaces whatever listener a recycled row carried
        // from an earlier position.
        holder.itemView.setOnClickListener(tools.get(position).clickListener);
    }

    @Override
    public int getItemCount() {
        return tools.size();
    }

    @NonNull
    @Override
    public ToolViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.favourite_tool_view, parent, false);
        return new ToolViewHolder(view);
    }

    public void addTools(Collection<FavouriteTool> tools) {
        // Appends without removing earlier entries, so calling this twice with the same tools
        // shows each of them twice.
        this.tools.addAll(tools);
        notifyDataSetChanged();
    }
}

/*
 * Shows favourite tools as rows of icon, title and description, and wires each row's click to the
 * tool's own listener.
 */
package com.ralrilin.cleaner.favouriteTools;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FavouriteToolsAdapter extends RecyclerView.Adapter<FavouriteToolsAdapter.FavouriteToolViewHolder> {
    /**
     * Filled only through setItems, which appends; nothing in this class removes entries.
     */
    private List<FavouriteTool> toolsList = new ArrayList<>();

    @Override
    public FavouriteToolViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FavouriteToolViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.favourite_tool_view, parent, false));
    }

    @Override
    public void onBindViewHolder(FavouriteToolViewHolder holder, int position) {
        holder.iconView.setImageResource(toolsList.get(position).iconID);
        holder.title.setText(toolsList.get(position).title);
        holder.description.setText(toolsList.get(position).description);
        // This is the wrapped listener from FavouriteTool, so a row click also records the tool's
        // last-use time.
        holder.itemView.setOnClickListener(toolsList.get(position).clickListener);
    }

    @Override
    public int getItemCount() {
        return toolsList.size();
    }

    /**
     * Calling this twice shows both collections one after the other; every row is then redrawn.
     */
    public void setItems(Collection<FavouriteTool> modelList) {
        toolsList.addAll(modelList);
        notifyDataSetChanged();
    }

    /**
     * Looks up the row's child views once per inflated layout so binding does not search again.
     */
    class FavouriteToolViewHolder extends RecyclerView.ViewHolder {
        private final ImageView iconView;
        private final TextView title;
        private final TextView description;
        private final ImageButton button;

        FavouriteToolViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.toolIcon);
            title = itemView.findViewById(R.id.toolTitle);
            description = itemView.findViewById(R.id.toolDescription);
            button = itemView.findViewById(R.id.toolButton);
        }
    }
}

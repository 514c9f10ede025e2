/*
 * RecyclerView adapter over a private list of label-value pairs. setData replaces the list and
 * rebinds everything. onBindViewHolder copies the pair at a position into the row's two text
 * views, and getItemCount follows the list's size.
 */
package com.ralrilin.cleaner.favouriteTools.speedtest;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the Wi-Fi connection's details, one row per label and value.
 */
public class ConnectionInfoRecyclerAdapter extends RecyclerView.Adapter<ConnectionInfoRecyclerAdapter.ViewHolder> {

    /**
     * The list starts empty, so no rows show until setData is called.
     */
    private List<ConnectionInfoData> mData = new ArrayList<>();

    /**
     * Replaces all rows at once with a copy of newData.
     */
    public void setData(List<ConnectionInfoData> newData) {
        // Because the rows are copied rather than kept by reference, later changes to the caller's
        // list reach the adapter only through another setData call.
        mData.clear();
        mData.addAll(newData);
        // Every visible row is rebound because there is no per-item change tracking.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ConnectionInfoRecyclerAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.connection_info_item, parent, false);
        return new ConnectionInfoRecyclerAdapter.ViewHolder(item);
    }

    @Override
    public void onBindViewHolder(@NonNull ConnectionInfoRecyclerAdapter.ViewHolder holder, int position) {
        ConnectionInfoData itemData = mData.get(position);
        holder.tvLabel.setText(itemData.label);
        holder.tvValue.setText(itemData.value);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Non-static inner class. Each holder finds its two text views once, so binding does not
     * search the item layout again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvLabel;
        TextView tvValue;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvLabel = itemView.findViewById(R.id.tvConnectionInfoLabel);
            tvValue = itemView.findViewById(R.id.tvConnectionInfoValue);
        }
    }

    public static class ConnectionInfoData {
        public String label;
        public String value;

        public ConnectionInfoData(String label, String value) {
            this.label = label;
            this.value = value;
        }
    }
}

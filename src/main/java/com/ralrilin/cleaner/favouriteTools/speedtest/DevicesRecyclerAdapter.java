/*
 * Shows a list of found network devices, one row per entry with device, hostname and MAC text.
 * setData replaces the whole list and redraws every row. onCreateViewHolder inflates a row and the
 * ViewHolder looks up its three text views once. onBindViewHolder then only copies the entry at
 * that position into those views.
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

public class DevicesRecyclerAdapter extends RecyclerView.Adapter<DevicesRecyclerAdapter.ViewHolder> {

    private List<DeviceInfoData> mData = new ArrayList<>();

    /**
     * Clears first and then copies the entries into the adapter's own list, so later changes to
     * the caller's list do not reach the rows. A null argument fails in addAll after the old rows
     * are already gone.
     */
    public void setData(List<DeviceInfoData> newData) {
        mData.clear();
        mData.addAll(newData);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public DevicesRecyclerAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_info_item, parent, false);
        return new DevicesRecyclerAdapter.ViewHolder(item);
    }

    @Override
    public void onBindViewHolder(@NonNull DevicesRecyclerAdapter.ViewHolder holder, int position) {
        // The position always falls within 0 to getItemCount() minus 1, because getItemCount
        // reports the size of this same list.
        DevicesRecyclerAdapter.DeviceInfoData itemData = mData.get(position);
        holder.tvDevice.setText(itemData.device);
        holder.tvHostname.setText(itemData.hostname);
        holder.tvMac.setText(itemData.mac);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvDevice;
        TextView tvHostname;
        TextView tvMac;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvDevice = itemView.findViewById(R.id.tvDeviceValue);
            tvHostname = itemView.findViewById(R.id.tvHostnameValue);
            tvMac = itemView.findViewById(R.id.tvMacValue);
        }
    }

    /**
     * Plain holder for one row; the fragment fills the device field with the scanned IP address.
     */
    public static class DeviceInfoData {
        public String device;
        public String hostname;
        public String mac;

        public DeviceInfoData(String device, String hostname, String mac) {
            this.device = device;
            this.hostname = hostname;
            this.mac = mac;
        }
    }
}

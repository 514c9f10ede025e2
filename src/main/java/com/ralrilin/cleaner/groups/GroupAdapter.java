/*
 * Shows one row per CleanGroup with its icon, title, file count and formatted total size. Each
 * bind registers a SizeListener on the group so size changes posted by the group rewrite that
 * row's labels, and the row's buttons start a clean or open the group's details. Groups are only
 * ever appended.
 */
package com.ralrilin.cleaner.groups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.utils.CleanerUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class GroupAdapter extends RecyclerView.Adapter<GroupViewHolder> {
    private final List<CleanGroup> groups = new ArrayList<>();
    private final Context context;

    GroupAdapter(Context context) {
        this.context = context;
    }

    /**
     * prevSize and newSize are not used. Labels are re-read from the group, and notifyItemChanged
     * rebinds the row.
     */
    private void updateGroupLabels(GroupViewHolder holder, CleanGroup group, int pos, long prevSize, long newSize) {
        holder.filesCountLabel.setText(context.getString(R.string.whatsAppCleanerFilesTitle, group.getItemCount()));
        String formattedSize = CleanerUtils.formatBytes(group.getTotalSize()).toString();
        holder.filesSizeLabel.setText(context.getString(R.string.whatsAppCleanerFilesSizeTitle, formattedSize));
        notifyItemChanged(pos);
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position) {
        final int pos = position;
        CleanGroup group = groups.get(pos);
        // Each bind replaces the group's single listener, so updates go to the holder most
        // recently bound for this group, and only while it still shows that group. pos is the
        // position at bind time.
        group.setSizeListener((prevSize, newSize) -> {
            if (holder.getAdapterPosition() == pos) updateGroupLabels(holder, group, pos, prevSize, newSize);
        });
        holder.logo.setImageResource(group.getIconId());
        holder.title.setText(group.getTitle());
        // Labels are first filled from the group's current state; later changes arrive through the
        // listener set above.
        holder.filesCountLabel.setText(context.getString(R.string.whatsAppCleanerFilesTitle, group.getItemCount()));
        String formattedSize = CleanerUtils.formatBytes(group.getTotalSize()).toString();
        holder.filesSizeLabel.setText(context.getString(R.string.whatsAppCleanerFilesSizeTitle, formattedSize));
        // startScan runs first so the group is active; the stopScan at the end of cleaning in
        // WhatsAppGroups can then fire onStop.
        holder.cleanButton.setOnClickListener(v -> {
            group.startScan();
            group.clean();
        });
        holder.itemView.setOnClickListener(v -> group.showDetails());
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GroupViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.whatsapp_group_view, parent, false));
    }

    /**
     * Appends at the end and redraws every row; earlier groups keep their positions.
     */
    void addGroups(Collection<CleanGroup> newGroups) {
        groups.addAll(newGroups);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }
}

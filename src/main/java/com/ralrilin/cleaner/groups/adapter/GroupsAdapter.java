/*
 * Keeps date groups of FileEntry items and builds a fresh ElementsAdapter from a group's items
 * each time its row is bound. Each Group remembers its bound holder so setAllSelected can send a
 * "selectionChanged" payload to visible thumbnails, and onViewRecycled clears that link.
 * removeItem takes an entry out of its group and drops the row once it is empty, while
 * getSelectedItems walks all groups in order to collect checked entries.
 */
package com.ralrilin.cleaner.groups.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Vertical list of date groups, each row holding a horizontal list of FileEntry thumbnails.
 * addGroups changes the list on the UI thread through runOnUiThread, so it can be called from a
 * background thread; removeItem is called on the UI thread.
 */
class GroupsAdapter extends RecyclerView.Adapter<GroupsAdapter.GroupViewHolder> {
    class GroupViewHolder extends RecyclerView.ViewHolder {
        TextView dateLabel;
        RecyclerView itemsList;

        GroupViewHolder(View view) {
            super(view);

            dateLabel = view.findViewById(R.id.elementsDate);
            itemsList = view.findViewById(R.id.elementsView);
        }
    }

    /**
     * adapter and holder are set on bind; holder is null before the first bind and after the row
     * is recycled.
     */
    static class Group {
        Date date;
        List<FileEntry> items;

        ElementsAdapter adapter;
        GroupViewHolder holder;

        Group(Date date, List<FileEntry> items) {
            this.date = date;
            this.items = items;
        }
    }

    private final List<Group> groups = new ArrayList<>();
    private final Activity activity;

    GroupsAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * The collection is added inside the posted runnable, so it is read when that runs, not when
     * addGroups is called.
     */
    void addGroups(Collection<Group> groups) {
        activity.runOnUiThread(() -> {
            this.groups.addAll(groups);
            GroupsAdapter.this.notifyDataSetChanged();
        });
    }

    /**
     * indexOf matches the entry by reference, and only the first group holding it is changed. The
     * entry is deselected without touching selectable, then removed from the group and its inner
     * adapter told the position. An emptied group is removed and its row notified as removed;
     * otherwise the row is notified as changed, which rebinds it with a new inner adapter built
     * from the shortened list. Example: removing index 2 of a three-item group 0 leaves two items
     * and posts notifyItemChanged(0).
     */
    void removeItem(final FileEntry item) {
        for (int i=0; i<groups.size(); i++) {
            int position = groups.get(i).items.indexOf(item);
            if (position == -1) continue;

            item.selectIfAllowed(false);

            Group group = groups.get(i);
            if (group != null) {
                group.items.remove(position);
                if (group.adapter != null) {
                    final int itemPosition = position;
                    activity.runOnUiThread(() -> group.adapter.notifyItemRemoved(itemPosition));
                }
            }

            if (groups.get(i).items.size() == 0) {
                groups.remove(i);

                final int groupPosition = i;
                activity.runOnUiThread(() -> GroupsAdapter.this.notifyItemRemoved(groupPosition));
            } else {
                final int groupPosition = i;
                activity.runOnUiThread(() -> GroupsAdapter.this.notifyItemChanged(groupPosition));
            }

            break;
        }
    }

    /**
     * Skips a group whose row is not bound; otherwise sends the payload for every position in the
     * inner adapter's list, which reaches ElementsAdapter's payload bind.
     */
    private void notifyGroupItemsChanged(Group group, Object payload) {
        if (group.holder == null) return;

        ElementsAdapter adapter = (ElementsAdapter) group.holder.itemsList.getAdapter();
        List<FileEntry> items = adapter.getItems();
        for (int j=0; j<items.size(); j++) {
            group.holder.itemsList.getAdapter().notifyItemChanged(j, payload);
        }
    }

    /**
     * selectIfAllowed(false) clears every entry, while true selects only entries still selectable,
     * so items the user unchecked stay unchecked.
     */
    void setAllSelected(boolean selected) {
        for (int i=0; i<groups.size(); i++) {
            Group group = groups.get(i);
            for (FileEntry item : group.items) {
                item.selectIfAllowed(selected);
            }

            GroupsAdapter.this.notifyGroupItemsChanged(group, "selectionChanged");
        }
    }

    List<FileEntry> getSelectedItems() {
        List<FileEntry> items = new ArrayList<FileEntry>();

        for (Group group : groups) {
            for (FileEntry item : group.items) {
                if (item.isSelected()) items.add(item);
            }
        }

        return items;
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public void onBindViewHolder(@NonNull GroupViewHolder holder, int position) {
        Group group = groups.get(position);

        group.adapter = new ElementsAdapter(activity);
        group.holder = holder;

        // Dates show as day/month/two-digit year; the US locale keeps the digits ASCII whatever
        // the device locale.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy", Locale.US);
        holder.dateLabel.setText(formatter.format(group.date));

        holder.itemsList.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        holder.itemsList.setItemAnimator(null);
        holder.itemsList.setAdapter(group.adapter);

        // A fixed size and a 50-view cache let recently scrolled-off thumbnails come back without
        // a rebind, and so without a new decode.
        holder.itemsList.setHasFixedSize(true);
        holder.itemsList.setItemViewCacheSize(50);
        holder.itemsList.setDrawingCacheEnabled(true);
        holder.itemsList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        group.adapter.setItems(group.items);
    }

    @NonNull
    @Override
    public GroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.whatsapp_images_group_view, parent, false);

        return new GroupViewHolder(view);
    }

    /**
     * getAdapterPosition can be -1 or past the end after removals, so the group link is cleared
     * only for a valid position.
     */
    @Override
    public void onViewRecycled(@NonNull GroupViewHolder holder) {
        int position = holder.getAdapterPosition();
        if (position < 0 || position >= groups.size()) {
            super.onViewRecycled(holder);
            return;
        }

        groups.get(position).holder = null;
        super.onViewRecycled(holder);
    }
}

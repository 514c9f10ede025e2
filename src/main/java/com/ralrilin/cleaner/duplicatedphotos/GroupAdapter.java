/*
 * Backs the outer list of duplicate groups, where each row shows the group's date and a horizontal
 * inner list of its photos, built by a new PhotoAdapter on every bind. Each GroupItem keeps the
 * holder that currently shows it, so select-all can send a selection payload to the inner list
 * instead of rebuilding it. The link is set on bind and dropped when the row is recycled. Groups
 * arrive one at a time from the scan, and the adapter also gathers the checked photos for
 * deletion.
 */
package com.ralrilin.cleaner.duplicatedphotos;

import android.app.Activity;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.GroupViewHolder> {

    /**
     * Changed only on the UI thread: addGroup posts the change together with its notification,
     * and clearGroups is called there.
     */
    private final List<GroupItem> groups = new ArrayList<>();
    /**
     * Used to post work with runOnUiThread and as the context for inner adapters and layout
     * managers.
     */
    private final Activity activity;

    GroupAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * GroupItem does not override equals, so this is an identity lookup.
     */
    private void notifyGroupInserted(GroupItem item) {
        int inserted = groups.indexOf(item);
        notifyItemInserted(inserted);
    }

    private void notifySelectionChanged(GroupItem item) {
        // This payload string must equal the one PhotoAdapter checks, so that inner rows can
        // refresh just their checkboxes.
        final String SELECTION_CHANGED = "selectionChanged";
        refreshGroupElements(item, SELECTION_CHANGED);
    }

    private void refreshGroupElements(GroupItem item,Object payload){
        // A group without a bound row has nothing on screen; its next bind reads the current
        // selection from the items.
        if(item.holder == null) return;
        List<PhotoItem> elements = ((PhotoAdapter) item.holder.elementsView.getAdapter()).getItems();
        for (int i = 0; i < elements.size(); ++i) {
            item.holder.elementsView.getAdapter().notifyItemChanged(i,payload);
        }
    }

    void addGroup(GroupItem item) {
        // The add and its insert notification run in one UI-thread step, so the index passed to
        // notifyItemInserted is the new group's place in the list.
        activity.runOnUiThread(() -> {
            groups.add(item);
            notifyGroupInserted(item);
        });
    }

    /**
     * Changes every photo's selection right away, then posts one UI refresh per group.
     */
    void setAllSelected(boolean selected) {
        for (int i = 0; i < groups.size(); ++i) {
            GroupItem item = groups.get(i);
            for (PhotoItem element : item.elements) {
                element.applySelectionFilter(selected);
            }
            activity.runOnUiThread(() -> notifySelectionChanged(item));
        }
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position) {
        GroupItem item = groups.get(position);
        // Kept so that later selection changes can reach this row's inner list.
        item.holder = holder;
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy", Locale.US);
        holder.dateText.setText(formatter.format(item.date));

        // setItems copies the references into the adapter's own list, so both lists share the same
        // PhotoItem objects and their selection state.
        PhotoAdapter adapter = new PhotoAdapter(activity);

        holder.elementsView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        // A recycled row already has its spacing.
        if (holder.elementsView.getItemDecorationCount() == 0) holder.elementsView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Leaves 4 pixels to the right of each thumbnail.
                outRect.right = 4;
            }
        });
        holder.elementsView.setItemAnimator(null);
        holder.elementsView.setAdapter(adapter);
        holder.elementsView.setHasFixedSize(true);
        holder.elementsView.setItemViewCacheSize(50);
        holder.elementsView.setDrawingCacheEnabled(true);
        holder.elementsView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        adapter.setItems(item.elements);
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new GroupViewHolder(inflater.inflate(R.layout.duplicated_photos_group_view, parent, false));
    }


    @Override
    public void onViewRecycled(GroupViewHolder holder)
    {
        // Clears the link so that a reused holder is not refreshed for the wrong group; a position
        // outside the list, such as NO_POSITION (-1), is ignored.
        int index = holder.getAdapterPosition();
        if(index >= 0 && index < groups.size())
        {
            groups.get(index).holder = null;
        }
        super.onViewRecycled(holder);
    }

    class GroupViewHolder extends RecyclerView.ViewHolder {
        TextView dateText;
        RecyclerView elementsView;

        GroupViewHolder(View view) {
            super(view);
            dateText = view.findViewById(R.id.elementsDate);
            elementsView = view.findViewById(R.id.elementsView);
        }
    }

    void clearGroups(){
        groups.clear();
        activity.runOnUiThread(() -> notifyDataSetChanged());
    }

    static class GroupItem {
        Date date;
        List<PhotoItem> elements;

        /**
         * The holder currently showing this group, or null while no row is bound to it.
         */
        GroupViewHolder holder;

        GroupItem(Date date, List<PhotoItem> elements) {
            this.date = date;
            this.elements = elements;
        }
    }

    /**
     * Returns a new list of the photos whose flag is set, in group order and then in element
     * order.
     */
    List<PhotoItem> getSelectedElements(){
        List<PhotoItem> elements = new ArrayList<>();
        for(GroupItem item: groups){
            for(PhotoItem element: item.elements)
            {
                if(element.isSelected())
                    elements.add(element);
            }
        }
        return elements;
    }
}

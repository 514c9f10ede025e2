/*
 * Binds paged clipboard history entries to rows that show the message and its relative time, and
 * forwards row taps to a ClipboardItemListener. The diff callback matches rows by entry id and
 * compares contents with equals, so PagedListAdapter updates only changed rows. getItemId returns
 * that same id for the stable ids the fragment enables.
 */
package com.ralrilin.cleaner.clipboard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import androidx.paging.PagedListAdapter;

import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.history.HistoryEntry;
import com.ralrilin.cleaner.utils.CleanerUtils;

public class ClipboardAdapter extends PagedListAdapter<HistoryEntry, ClipboardAdapter.ClipboardViewHolder> {

    private final ClipboardItemListener listener;

    /**
     * Two entries are the same row when their ids are equal. A changed message under the same id
     * is redrawn only if equals reports the difference.
     */
    private static DiffUtil.ItemCallback<HistoryEntry> diffCallback = new DiffUtil.ItemCallback<HistoryEntry>() {
        @Override
        public boolean areContentsTheSame(HistoryEntry oldItem, HistoryEntry newItem) {
            return oldItem.equals(newItem);
        }

        @Override
        public boolean areItemsTheSame(HistoryEntry oldItem, HistoryEntry newItem) {
            return oldItem.getId().equals(newItem.getId());
        }
    };

    ClipboardAdapter(ClipboardItemListener listener) {
        super(diffCallback);
        this.listener = listener;
    }

    /**
     * With no listener, taps are ignored.
     */
    private void onItemSelected(HistoryEntry item, View view) {
        if (listener != null) {
            listener.onItemSelected(item);
        }
    }

    /**
     * Passes the tapped more button on to the listener together with the entry, in the listener's
     * argument order.
     */
    private void onItemCleaned(HistoryEntry item, View view) {
        if (listener != null) {
            listener.onItemCleaned(view, item);
        }
    }

    /**
     * Returns null on an empty list instead of calling getItem.
     */
    public HistoryEntry getItemAt(int position) {
        if (getItemCount() > 0 && getItemCount() >= position) {
            return getItem(position);
        } else {
            return null;
        }
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    @Override
    public long getItemId(int position) {
        // A paged list can hold null placeholders; for these the position stands in as the id.
        HistoryEntry entry = getItem(position);
        if (entry != null) {
            return entry.getId();
        }
        return position;
    }

    @Override
    public void onBindViewHolder(ClipboardViewHolder holder, int position) {
        // Negative positions are ignored, and exceptions during binding are printed rather than
        // thrown.
        if (position <= -1) {
            return;
        }
        final HistoryEntry item = getItem(position);
        try {
            if (item != null) {
                holder.messageText.setText(item.getMessage());
                holder.timeText.setText(CleanerUtils.getRelativeTimeSpan(item.getCreationTime()));
                // Listeners are set on every bind and capture this item, so a recycled holder
                // reports the entry it now shows.
                holder.contentView.setOnClickListener(view -> onItemSelected(item, view));
                holder.moreButton.setOnClickListener(view -> onItemCleaned(item, view));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public ClipboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.clipboard_manager_item_view, parent, false);
        return new ClipboardViewHolder(itemView);
    }

    /**
     * Looks up the row's four views once per holder, so each bind reuses them.
     */
    class ClipboardViewHolder extends RecyclerView.ViewHolder {
        private TextView messageText;
        private TextView timeText;
        private View contentView;
        private ImageView moreButton;

        ClipboardViewHolder(View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.tvClipboardMsg);
            timeText = itemView.findViewById(R.id.tvClipboardMsgTime);
            contentView = itemView.findViewById(R.id.llClickableContent);
            moreButton = itemView.findViewById(R.id.ivMoreButton);
        }
    }

}

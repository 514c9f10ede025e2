/*
 * Shows clipboard history entries in a paged RecyclerView, each row giving the message and its
 * creation time as relative text. A tap on the row body goes to the listener's onItemClick, and a
 * tap on the more button goes to onDeleteItemClick. The listener is given at construction and may
 * be null, in which case taps do nothing. DiffUtil matches rows by entry id and redraws them only
 * when equals reports changed content. getItemId hands out the entry id, so stable ids keep each
 * row tied to its entry.
 */
package com.ralrilin.cleaner.clipboardMessage;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.history.HistoryEntry;
import com.ralrilin.cleaner.utils.Utils;

public class ClipboardMessageAdapter extends PagedListAdapter<HistoryEntry, ClipboardMessageAdapter.ClipboardItemHolder> {

    private final OnItemClickListener listener;

    /**
     * Rows match by entry id, so an entry saved again under the same id keeps its row, and it is
     * redrawn only when equals reports a change.
     */
    private static DiffUtil.ItemCallback<HistoryEntry> DIFF_CALLBACK =
            new DiffUtil.ItemCallback<HistoryEntry>() {
                @Override
                public boolean areItemsTheSame(@NonNull HistoryEntry oldClipboardItem, @NonNull HistoryEntry newClipboardItem) {
                    return oldClipboardItem.getId().equals(newClipboardItem.getId());
                }

                @Override
                public boolean areContentsTheSame(@NonNull HistoryEntry oldClipboardItem, @NonNull HistoryEntry newClipboardItem) {
                    return oldClipboardItem.equals(newClipboardItem);
                }
            };

    ClipboardMessageAdapter(OnItemClickListener listener) {
        super(DIFF_CALLBACK);
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    @NonNull
    @Override
    public ClipboardItemHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.clipboard_manager_item_view, viewGroup, false);
        return new ClipboardItemHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull ClipboardItemHolder clipboardEntityHolder, int position) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (position <= -1) return;
        // getItem can return null for a paged placeholder not loaded yet; such a row keeps
        // whatever it showed before.
        HistoryEntry clipboardItem = getItem(position);
        if (clipboardItem != null) {
            try {
                clipboardEntityHolder.clipboardItemMessage.setText(clipboardItem.getMessage());
                clipboardEntityHolder.clipboardItemDate.setText(Utils.getRelativeTime(clipboardItem.getCreationTime()));
                // The click handlers are set anew on each bind and capture this entry, so a
                // recycled holder reports the entry it now shows.
                clipboardEntityHolder.clickableContent.setOnClickListener(view -> {
                    if (listener != null) listener.onItemClick(clipboardItem);
                });
                clipboardEntityHolder.moreButton.setOnClickListener(view -> {
                    if (listener != null) listener.onDeleteItemClick(view, clipboardItem);
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public long getItemId(int position) {
        HistoryEntry clipboardItem = getItem(position);
        if (clipboardItem != null) {
            // The entry id serves as the stable id the fragment turns on; a row whose entry is not
            // loaded falls back to its position.
            return clipboardItem.getId().intValue();
        }
        return position;
    }

    public HistoryEntry getItemAtPosition(int position) {
        // Returns null for an empty list or a position at or past the end.
        if (getItemCount() > 0 && getItemCount() > position) {
            return getItem(position);
        }
        return null;
    }

    /**
     * Looks up the row's four views once, so each bind only sets text and listeners.
     */
    class ClipboardItemHolder extends RecyclerView.ViewHolder {
        private TextView clipboardItemMessage;
        private TextView clipboardItemDate;
        private View clickableContent;
        private ImageView moreButton;

        ClipboardItemHolder(@NonNull View view) {
            super(view);
            clipboardItemMessage = view.findViewById(R.id.tvClipboardMsg);
            clipboardItemDate = view.findViewById(R.id.tvClipboardMsgTime);
            clickableContent = view.findViewById(R.id.llClickableContent);
            moreButton = view.findViewById(R.id.ivMoreButton);
        }

    }
}

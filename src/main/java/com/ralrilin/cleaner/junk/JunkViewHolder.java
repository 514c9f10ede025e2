/*
 * Holds the views of one junk row, looked up once from the junk_view layout so JunkAdapter can
 * bind rows without searching again. root is the row itself, elementsList is the nested list of a
 * group's items, and placeholder is shown in its place while the group is collapsed.
 */
package com.ralrilin.cleaner.junk;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.R;

public class JunkViewHolder extends RecyclerView.ViewHolder {

    public final View root;

    public final ImageView icon;
    public final TextView title;
    public final ImageButton expander;
    public final TextView sizeLabel;
    public final CheckBox checkBox;
    public final RecyclerView elementsList;
    public final View placeholder;

    public JunkViewHolder(@NonNull View itemView) {
        super(itemView);
        root = itemView;

        icon = itemView.findViewById(R.id.junkIcon);
        title = itemView.findViewById(R.id.junkTitle);
        expander = itemView.findViewById(R.id.junkExpander);
        sizeLabel = itemView.findViewById(R.id.junkSizeLabel);
        checkBox = itemView.findViewById(R.id.junkCheckbox);
        elementsList = itemView.findViewById(R.id.junkElementsList);
        placeholder = itemView.findViewById(R.id.junkElementsListPlaceholder);
    }

}

/*
 * Caches the views of one group row so GroupAdapter can fill them on every bind without repeated
 * lookups.
 */
package com.ralrilin.cleaner.groups;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.R;

class GroupViewHolder extends RecyclerView.ViewHolder {
    ImageView logo;
    TextView title;
    TextView filesCountLabel;
    TextView filesSizeLabel;
    ImageButton cleanButton;

    /**
     * Each view is looked up once by id in the inflated row; an id absent from the layout leaves
     * that field null.
     */
    GroupViewHolder(View view) {
        super(view);
        logo = view.findViewById(R.id.groupLogo);
        title = view.findViewById(R.id.groupTitle);
        filesCountLabel = view.findViewById(R.id.groupFilesCountLabel);
        filesSizeLabel = view.findViewById(R.id.groupFilesSizeLabel);
        cleanButton = view.findViewById(R.id.groupCleanButton);
    }
}

/*
 * Holds the icon and title views of a compact row. A backgroundResourceId of 0, as the
 * one-argument constructor passes, keeps the layout's own background; any other id replaces it.
 */
package com.ralrilin.cleaner.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.R;

class MiniElementViewHolder extends RecyclerView.ViewHolder {
    final ImageView icon;
    final TextView title;

    MiniElementViewHolder(View itemView) {
        this(itemView, 0);
    }

    MiniElementViewHolder(View itemView, int backgroundResourceId) {
        super(itemView);

        if (backgroundResourceId != 0) {
            itemView.setBackgroundResource(backgroundResourceId);
        }

        icon = itemView.findViewById(R.id.elementIcon);
        title = itemView.findViewById(R.id.elementTitle);
    }
}

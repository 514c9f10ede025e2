/*
 * Holds the views of one linear row, looked up once by id when the holder is created, so each bind
 * only sets their contents and visibility.
 */
package com.ralrilin.cleaner.optimizableElements;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.R;

class OptimizableLinearElementViewHolder extends RecyclerView.ViewHolder {
    final ImageView iconView;
    final TextView title;
    final TextView description;
    final TextView sizeLabel;
    /**
     * Shown or hidden per adapter flag; its listener is replaced on every bind.
     */
    final CheckBox checker;

    OptimizableLinearElementViewHolder(@NonNull View itemView) {
        super(itemView);

        iconView = itemView.findViewById(R.id.elementIcon);
        title = itemView.findViewById(R.id.elementTitle);
        description = itemView.findViewById(R.id.elementDescription);
        sizeLabel = itemView.findViewById(R.id.elementSizeLabel);
        checker = itemView.findViewById(R.id.elementCheckbox);
    }
}

/*
 * Gives an adapter's bind step direct access to one element row's views, found once when the row
 * is created rather than on every bind.
 */
package com.ralrilin.cleaner.optimizableElements;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.R;

/**
 * Caches the views of optimizable_collection_element_view: icon, title and checkbox.
 */
class OptimizableCollectionElementViewHolder extends RecyclerView.ViewHolder {
    final ImageView iconView;
    final TextView title;
    final CheckBox checker;

    /**
     * The fields are final and package-private, so only classes in this package read them to fill
     * the row.
     */
    OptimizableCollectionElementViewHolder(@NonNull View itemView) {
        super(itemView);

        iconView = itemView.findViewById(R.id.elementIcon);
        title = itemView.findViewById(R.id.elementTitle);
        checker = itemView.findViewById(R.id.elementCheckbox);
    }
}

/*
 * Gives an adapter direct access to a compact element row's image and text, found once when the
 * row is created; it holds no checkbox, so no checked state is bound through it.
 */
package com.ralrilin.cleaner.optimizableElements;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.R;

/**
 * Caches the views of optimizable_linear_mini_element_view: icon and title only.
 */
class OptimizableLinearMiniElementViewHolder extends RecyclerView.ViewHolder {
    final ImageView iconView;
    final TextView title;

    OptimizableLinearMiniElementViewHolder(@NonNull View itemView) {
        super(itemView);

        // Uses the same ids as the collection row's holder.
        iconView = itemView.findViewById(R.id.elementIcon);
        title = itemView.findViewById(R.id.elementTitle);
    }
}

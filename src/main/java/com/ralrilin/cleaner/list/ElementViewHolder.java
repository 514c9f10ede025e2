/*
 * Holds the five views of one optimizable_linear_element_view row, looked up once by id.
 * LinearElementAdapter.onBindViewHolder then fills the icon, title, description, size label and
 * checkbox without searching again.
 */
package com.ralrilin.cleaner.list;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.R;

class ElementViewHolder extends RecyclerView.ViewHolder {
    final ImageView icon;
    final TextView title;
    final TextView description;
    final TextView sizeLabel;
    final CheckBox checkbox;

    ElementViewHolder(View itemView) {
        super(itemView);

        icon = itemView.findViewById(R.id.elementIcon);
        title = itemView.findViewById(R.id.elementTitle);
        description = itemView.findViewById(R.id.elementDescription);
        sizeLabel = itemView.findViewById(R.id.elementSizeLabel);
        checkbox = itemView.findViewById(R.id.elementCheckbox);
    }
}

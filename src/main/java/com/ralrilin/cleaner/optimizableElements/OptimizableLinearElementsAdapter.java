/*
 * Full-row adapter: binds icon, title, description, formatted size and a checkbox for each
 * element, hiding parts according to the flags kept by the base class. Checkbox toggles update the
 * element and the shared checked count, and a click is forwarded to the parent. With
 * FLAG_RESIZABLE, a long click switches a row between its layout height and wrap content, using
 * the height recorded when a holder is created.
 */
package com.ralrilin.cleaner.optimizableElements;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.utils.Utils;

import java.util.Collection;
import java.util.Collections;

public class OptimizableLinearElementsAdapter extends OptimizableElementAdapter<OptimizableLinearElementViewHolder> {
    /**
     * Flags are values looked up with contains in the flag list, not bits to combine; pass several
     * through the Collection constructor.
     */
    public final static int FLAG_HIDE_DESCRIPTION = 0, FLAG_HIDE_SIZE = 1, FLAG_HIDE_CHECKBOX = 2, FLAG_RESIZABLE = 3;
    /**
     * Fixed row height from the inflated layout, used as the collapsed height for resizable rows;
     * set on each holder creation.
     */
    private int defaultItemHeight = 0;

    public OptimizableLinearElementsAdapter(IOptimizableElement optimizableElement) {
        this(optimizableElement, Collections.emptySet());
    }

    public OptimizableLinearElementsAdapter(IOptimizableElement optimizableElement, int flag) {
        this(optimizableElement, Collections.singletonList(flag));
    }

    public OptimizableLinearElementsAdapter(IOptimizableElement optimizableElement, Collection<Integer> flags) {
        super(optimizableElement, flags);
    }

    @NonNull
    @Override
    public OptimizableLinearElementViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.optimizable_linear_element_view, parent, false);

        OptimizableLinearElementViewHolder viewHolder = new OptimizableLinearElementViewHolder(view);
        // inflate with a parent sets layout params, so this reads the layout's declared height.
        defaultItemHeight = viewHolder.itemView.getLayoutParams().height;
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull OptimizableLinearElementViewHolder holder, int position) {
        final OptimizableElement element = elements.get(position);
        holder.iconView.setImageDrawable(element.icon);
        holder.title.setText(element.title);

        holder.description.setText(element.description);
        holder.description.setVisibility(flags.contains(FLAG_HIDE_DESCRIPTION) ? View.GONE : View.VISIBLE);

        // Formats the raw byte count of element.size for display.
        holder.sizeLabel.setText(Utils.convertHumanReadableBytes(element.size).toString());
        holder.sizeLabel.setVisibility(flags.contains(FLAG_HIDE_SIZE) ? View.GONE : View.VISIBLE);

        // Detached before setChecked so a recycled holder's old listener doesn't change another
        // element or the checked count.
        holder.checker.setOnCheckedChangeListener(null);
        holder.checker.setChecked(element.isChecked);

        holder.checker.setVisibility(flags.contains(FLAG_HIDE_CHECKBOX) ? View.GONE : View.VISIBLE);

        holder.checker.setOnCheckedChangeListener((buttonView, isChecked) -> {
            element.isChecked = isChecked;
            if (!isChecked) {
                checkedElementsCount.decrementAndGet();
            }
            else {
                checkedElementsCount.incrementAndGet();
            }
            parent.onElementCheckedStateChanged(element, isChecked);
        });

        // Replaced on every bind, so a recycled row always reports the element it now shows.
        holder.itemView.setOnClickListener(v -> parent.onElementClicked(element));
        if (flags.contains(FLAG_RESIZABLE)) {
            // Long click toggles between the default height and wrap content
            holder.itemView.setOnLongClickListener(v -> {
                View itemView = holder.itemView;
                // rv and lp are the same params object; the cast is only needed to read the
                // height. E.g. with a default of 72, a long click sets WRAP_CONTENT and the next
                // one sets 72 again.
                RecyclerView.LayoutParams rv = ((RecyclerView.LayoutParams) itemView.getLayoutParams());
                ViewGroup.LayoutParams lp = itemView.getLayoutParams();
                lp.height = rv.height == defaultItemHeight ? LinearLayout.LayoutParams.WRAP_CONTENT : defaultItemHeight;
                itemView.requestLayout();
                return true;
            }
            );
        }
    }
}

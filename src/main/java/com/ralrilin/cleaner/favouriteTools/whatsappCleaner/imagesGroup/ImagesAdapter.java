/*
 * Backs the outer vertical list of the WhatsApp images screen, with one row per date. Each row
 * holds a horizontal RecyclerView driven by its own ImagesElementsAdapter. ImagesGroup ties a
 * date's elements to the inner adapter created at bind time and to the holder currently showing
 * it. That link lets selection changes reach visible rows as SELECTION_CHANGED_PAYLOAD updates,
 * which refresh only the check boxes. Removal and select-all walk the groups, change the shared
 * ImagesElement objects and notify both levels of lists.
 */
package com.ralrilin.cleaner.favouriteTools.whatsappCleaner.imagesGroup;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class ImagesAdapter extends RecyclerView.Adapter<ImagesAdapter.ImagesViewHolder> {
  /**
   * ImagesElementsAdapter recognises this payload and refreshes only a cell's check box.
   */
  static final String SELECTION_CHANGED_PAYLOAD = "selectionChanged";

  class ImagesViewHolder extends RecyclerView.ViewHolder {
    TextView date;
    RecyclerView elements;

    ImagesViewHolder(View itemView) {
      super(itemView);

      date = itemView.findViewById(R.id.elementsDate);
      elements = itemView.findViewById(R.id.elementsView);
    }
  }

  static class ImagesGroup {
    Date date;
    List<ImagesElement> elements;

    ImagesElementsAdapter adapter;

    /**
     * This is set while a row shows the group and cleared in onViewRecycled; null means there is
     * no visible row to send a payload update to.
     */
    ImagesViewHolder elementsViewHolder;

    ImagesGroup(Date date, List<ImagesElement> elements) {
      this.date = date;
      this.elements = elements;
    }
  }
  private final List<ImagesGroup> elementsGroup = new ArrayList<>();

  private final Activity context;

  ImagesAdapter(Activity context) {
    this.context = context;
  }

  /**
   * The list is changed together with its notification through runOnUiThread, so it can be
   * filled from a worker thread.
   */
  void addAll(Collection<ImagesGroup> elements) {
    context.runOnUiThread(() -> {
      elementsGroup.addAll(elements);
      notifyDataSetChanged();
    });
  }

  /**
   * Collects the checked elements from all groups into a new list, in group order and then element
   * order.
   */
  List<ImagesElement> getSelectedElements() {
    List<ImagesElement> selectedElements = new ArrayList<>();
    for (ImagesGroup group : elementsGroup) {
      for(ImagesElement element : group.elements) {
        if (element.isChecked()) {
          selectedElements.add(element);
        }
      }
    }
    return selectedElements;
  }

  /**
   * Only the first group that contains the element is changed; the loop then breaks.
   */
  void remove(ImagesElement element) {
    for (int i = 0; i < elementsGroup.size(); i++) {
      int elementIndex = elementsGroup.get(i).elements.indexOf(element);
      if (elementIndex == -1) {
        continue;
      }

      // changeCheckingState(false) always unchecks, whatever the user chose, and fires the
      // element's listener if it was checked.
      element.changeCheckingState(false);

      ImagesGroup group = elementsGroup.get(i);
      if (group != null) {
        group.elements.remove(elementIndex);

        if (group.adapter != null) {
          int finalElementIndex = elementIndex;
          context.runOnUiThread(() -> group.adapter.notifyItemRemoved(finalElementIndex));
        }
      }

      // An emptied group is dropped together with its row. Otherwise the row is marked changed,
      // and rebinding it gives the row a new inner adapter filled from the shortened element list.
      if (elementsGroup.get(i).elements.size() == 0) {
        elementsGroup.remove(i);

        int groupPosition = i;
        context.runOnUiThread(() -> notifyItemRemoved(groupPosition));
      } else {
        int groupPosition = i;
        context.runOnUiThread(() -> notifyItemChanged(groupPosition));
      }
      break;
    }
  }

  /**
   * With true, only elements the user last left checked become checked again; with false, all of
   * them are unchecked. Rows that are not bound get no payload and show the new state when next
   * bound, since binding reads isChecked().
   */
  void changeSelectionForItems(boolean state) {
    for (int i = 0; i < elementsGroup.size(); i++) {
      ImagesGroup group = elementsGroup.get(i);
      for (ImagesElement element : group.elements) {
        element.changeCheckingState(state);
      }
      notifyItemsUpdated(group, ImagesAdapter.SELECTION_CHANGED_PAYLOAD);
    }
  }

  /**
   * Unlike addAll, this is not posted through runOnUiThread, so it must be called on the UI
   * thread.
   */
  void clear() {
    elementsGroup.clear();
    notifyDataSetChanged();
  }

  @NonNull @Override
  public ImagesAdapter.ImagesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.whatsapp_images_group_view, parent, false);

    return new ImagesViewHolder(view);
  }

  @Override
  public void onBindViewHolder(@NonNull ImagesAdapter.ImagesViewHolder holder, int position) {
    ImagesGroup group = elementsGroup.get(position);
    // Every bind creates a fresh inner adapter and records this holder, so the group always points
    // at what is on screen.
    group.adapter = new ImagesElementsAdapter(context);
    group.elementsViewHolder = holder;

    // The date is shown as day/month/two-digit year, whatever the device locale.
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy", Locale.US);
    String date = dateFormat.format(group.date);
    holder.date.setText(date);

    holder.elements.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
    holder.elements.setItemAnimator(null);
    holder.elements.setAdapter(group.adapter);
    holder.elements.setHasFixedSize(true);
    holder.elements.setItemViewCacheSize(50);
    holder.elements.setDrawingCacheEnabled(true);
    holder.elements.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

    group.adapter.setElements(group.elements);
  }

  @Override
  public void onViewRecycled(@NonNull ImagesAdapter.ImagesViewHolder holder) {
    // getAdapterPosition can return NO_POSITION (-1) for a detached holder, hence the range check
    // before clearing the link.
    int position = holder.getAdapterPosition();
    if (position >= 0 && position < elementsGroup.size()) {
      elementsGroup.get(position).elementsViewHolder = null;
    }
    super.onViewRecycled(holder);
  }

  @Override
  public int getItemCount() {
    return elementsGroup.size();
  }

  private void notifyItemsUpdated(ImagesGroup group, Object payload) {
    if (group.elementsViewHolder == null) {
      return;
    }

    // Every index of the inner adapter's own list gets a payload notification rather than a full
    // data change.
    ImagesElementsAdapter elementsAdapter = (ImagesElementsAdapter) group.elementsViewHolder.elements.getAdapter();
    List<ImagesElement> elements= elementsAdapter.getElements();
    for (int i = 0; i < elements.size(); i++) {
      group.elementsViewHolder.elements.getAdapter().notifyItemChanged(i, payload);
    }
  }
}

/*
 * Shows a list of WhatsApp files that the caller passes in through the fragment's arguments. The
 * user can open any of them in an external viewer and delete the selected ones. onCreateView sets
 * the wrapper's shared fields (elementsAdapter, elementsList, loading and empty views, clean
 * button) before it calls scan(), so the executors created in scan() and clean() find them set.
 * scan() only copies the parcelled elements into the adapter and does no disk lookup. The adapter
 * reports each addition and removal through the IOptimizableElement callbacks, which keep the
 * count label equal to the adapter's item count.
 */
package com.ralrilin.cleaner.favouriteTools.whatsappCleaner.filesGroup;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.Application;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.ads.AdPlacement;
import com.ralrilin.cleaner.groups.WhatsAppGroups;
import com.ralrilin.cleaner.fragmentWrapper.BackAction;
import com.ralrilin.cleaner.fragmentWrapper.CompletionModalData;
import com.ralrilin.cleaner.fragmentWrapper.FragmentExecutor;
import com.ralrilin.cleaner.fragmentWrapper.FragmentWrapper;
import com.ralrilin.cleaner.logger.LogLevel;
import com.ralrilin.cleaner.logger.Logger;
import com.ralrilin.cleaner.optimizableElements.IOptimizableElement;
import com.ralrilin.cleaner.optimizableElements.OptimizableElement;
import com.ralrilin.cleaner.optimizableElements.OptimizableLinearElementsAdapter;
import com.ralrilin.cleaner.utils.FormattedSize;
import com.ralrilin.cleaner.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class WhatsappCleanerFilesGroupFragment
    extends FragmentWrapper<OptimizableLinearElementsAdapter> implements IOptimizableElement {
  private TextView foundedFilesLabel;

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.whatsapp_cleaner_files_group_fragment_view, container, false);

    setBackAction(BackAction.POP_BACK);

    View backButton = view.findViewById(R.id.backButton);
    backButton.setOnClickListener((l) -> popBack());

    foundedFilesLabel = view.findViewById(R.id.filesTitleLabel);
    // The count starts at 0 and is updated only when the adapter reports an added element through
    // onElementAdded.
    foundedFilesLabel.setText(String.format(Locale.US, "%d", 0));

    elementsAdapter = new OptimizableLinearElementsAdapter(this);

    elementsList = view.findViewById(R.id.elementsList);

    DividerItemDecoration decoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
    decoration.setDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.gradient_separator));

    elementsList.setLayoutManager(new LinearLayoutManager(getContext()));
    elementsList.addItemDecoration(decoration);
    elementsList.setAdapter(elementsAdapter);
    elementsView = elementsList;
    elementsEmptyView = view.findViewById(R.id.elementsEmptyView);

    loadingView = view.findViewById(R.id.loadingView);

    cleanButton = view.findViewById(R.id.deleteButton);
    cleanButton.setOnClickListener((l) -> clean());

    // scan() is called only after every wrapper field above is set, because its executor fills
    // elementsAdapter.
    scan();

    onLoaded();
    return view;
  }

  @Override
  protected AdPlacement adMobUnitID() {
    return AdPlacement.WHATSAPP_CLEANER;
  }

  @Override
  protected AdPlacement adMobNativeUnitID() {
    return AdPlacement.WHATSAPP_CLEANER_NATIVE;
  }

  @Override
  protected void onRuntimeModeSet(String selectedMode) {
  }

  @Override
  public void onElementClicked(OptimizableElement element) {
    // Here packageName holds the file's path, not an app package; clean() uses the same field as
    // the path to delete.
    File file = new File(element.packageName);

    String mimeType = Utils.getFileMimeType(file);

    Intent intent = new Intent(Intent.ACTION_VIEW);
    // Without this flag the receiving app could not read the content URI built below.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    // The authority is the application's package name plus ".fileProvider" and must match the
    // provider declared for the app; getUriForFile throws IllegalArgumentException for a file
    // outside that provider's configured paths.
    Uri data = FileProvider.getUriForFile(getContext(), String.format(Locale.US, "%s.fileProvider", Application.packageName), file);
    intent.setDataAndType(data, mimeType);

    try {
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      // This is raised when no installed app handles the MIME type; the tap is logged and
      // otherwise ignored.
      Logger.get().writeLog(this, LogLevel.ERROR, e);
    }
  }

  @Override
  public void onElementCheckedStateChanged(OptimizableElement element, boolean isChecked) {

  }

  @Override
  public void onElementAdded(OptimizableElement optimizableElement) {
    // Both the add and remove callbacks rewrite the label from the adapter's current count, so it
    // stays right however many elements change in a row.
    foundedFilesLabel.setText(String.format(Locale.US, "%d", elementsAdapter.getItemCount()));
  }

  @Override
  public void onElementRemoved(OptimizableElement optimizableElement) {
    foundedFilesLabel.setText(String.format(Locale.US, "%d", elementsAdapter.getItemCount()));
  }

  @Override
  public String getBoostTitle(Context context) {
    return null;
  }

  @Override
  protected void scan() {
    scanningExecutor = new FragmentExecutor() {
      @Override
      public void onExecute() {
        // The caller must pass arguments, or the scan fails with a RuntimeException; a bundle with
        // no list under elementsKey just leaves the list empty.
        Bundle bundle = getArguments();
        if (bundle == null) {
          throw new RuntimeException("Elements bundle is not set");
        }

        ArrayList<OptimizableElement> elements = bundle.getParcelableArrayList(WhatsAppGroups.elementsKey);

        if (elements != null) {
          elementsAdapter.addAll(elements);
        }
      }
    };
    startScanning();
  }

  @Override
  protected void clean() {
    // An AtomicLong serves as a mutable holder because the anonymous executor can only capture
    // effectively final locals; onPostExecute reads the total that onExecute accumulated.
    final AtomicLong freedUpBytes = new AtomicLong(0);
    cleaningExecutor = new FragmentExecutor() {
      @Override
      public void onExecute() {
        Iterator<OptimizableElement> iterator = elementsAdapter.getSelectedElements().iterator();
        while (iterator.hasNext() && !isInterrupted()) {
          OptimizableElement element = iterator.next();
          File file = new File(element.packageName);

          // A file's size counts only when its delete succeeds, but the element is removed from
          // the list either way. Example: three selected 1 MB files where one delete fails give 2
          // MB freed, and all three rows are removed.
          if (file.delete()) {
            freedUpBytes.set(freedUpBytes.get() + element.size);
          }
          elementsAdapter.removeItem(element);

          // This check runs again after each removal, so an interruption stops the loop before the
          // next file is deleted.
          if (isInterrupted()) {
            return;
          }
        }
      }
      @Override
      public void onPostExecute() {
        // The total is turned into a number and unit pair for the completion modal, which reuses
        // the large-files title string.
        FormattedSize freedSize = Utils.convertHumanReadableBytes(freedUpBytes.get());
        showCompletionModal(new CompletionModalData(getString(R.string.largeFilesCompleteTitle), freedSize.size, freedSize.unit));
      }
      @Override
      public void onExecutionFinished() {
        setWorkingLayout();
      }
    };

    startCleaning();
  }
}

/*
 * Lists files passed in the fragment arguments, lets the user open one in another app, and deletes
 * the checked ones in a background task. The scan task loads the parcelable list from the
 * arguments into a LinearElementAdapter, and the ItemListener add and remove callbacks refresh the
 * count label from the adapter's size. Each item's sizeLabel is used as the file path, both to
 * open and to delete the file, and the completion modal shows the summed sizeBytes of the files
 * actually deleted.
 */
package com.ralrilin.cleaner.groups.files;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import androidx.appcompat.content.res.AppCompatResources;

import com.ralrilin.cleaner.Application;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.ads.AdPlacement;
import com.ralrilin.cleaner.analytics.AppLogger;
import com.ralrilin.cleaner.analytics.LogLevel;
import com.ralrilin.cleaner.completion.BackgroundTask;
import com.ralrilin.cleaner.completion.BaseCleanFragment;
import com.ralrilin.cleaner.completion.PopMode;
import com.ralrilin.cleaner.completion.SizeInfo;
import com.ralrilin.cleaner.groups.WhatsAppGroups;
import com.ralrilin.cleaner.list.ItemListener;
import com.ralrilin.cleaner.list.LinearElementAdapter;
import com.ralrilin.cleaner.list.ListItem;
import com.ralrilin.cleaner.utils.CleanerUtils;
import com.ralrilin.cleaner.utils.FormattedSize;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class LargeFilesFragment extends BaseCleanFragment<LinearElementAdapter> implements ItemListener {
    /**
     * Shows the number of listed files: 0 on creation, then adapter.getItemCount after each add or
     * remove callback.
     */
    private TextView countLabel;

    /**
     * Missing arguments fail the scan with a RuntimeException, while arguments without a list
     * under WhatsAppGroups.elementsKey leave the list empty.
     */
    protected void scanFiles() {
        scanExecutor = new BackgroundTask() {
            @Override
            public void execute() {
                Bundle arguments = LargeFilesFragment.this.getArguments();
                if (arguments == null) {
                    throw new RuntimeException("Elements bundle is not set");
                }
                ArrayList<ListItem> elements = arguments.getParcelableArrayList(WhatsAppGroups.elementsKey);

                if (elements != null) adapter.addItems(elements);
            }
        };

        startScanning();
    }

    private void onBackClicked(View view) {
        popFragment();
    }

    /**
     * Checkbox changes need no handling here because the clean task reads adapter.getCheckedItems
     * when it runs.
     */
    @Override
    public void onItemCheckChanged(ListItem item, boolean checked) { }

    /**
     * Opens the file in an external viewer: the content URI comes from the FileProvider authority
     * "<package>.fileProvider", and the read-permission flag lets the receiving app read it. If no
     * app handles the intent, the error is only logged.
     */
    @Override
    public void onItemClicked(ListItem item) {
        File largeFile = new File(item.sizeLabel);
        String fileMimeType = CleanerUtils.getMimeType(largeFile);
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Uri fileLink = FileProvider.getUriForFile(
                getContext(),
                String.format(Locale.US, "%s.fileProvider", Application.packageName),
                largeFile
        );
        intent.setDataAndType(fileLink, fileMimeType);

        try {
            this.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLogger.getInstance().logThrowable(this, LogLevel.ERROR, e);
        }
    }

    @Override
    public void onItemRemoved(ListItem item) {
        countLabel.setText(String.format(Locale.US, "%d", adapter.getItemCount()));
    }

    @Override
    public void onItemAdded(ListItem item) {
        countLabel.setText(String.format(Locale.US, "%d", adapter.getItemCount()));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.whatsapp_cleaner_files_group_fragment_view, container, false);
        setPopMode(PopMode.POP_BACK);

        view.findViewById(R.id.backButton).setOnClickListener(this::onBackClicked);

        countLabel = view.findViewById(R.id.filesTitleLabel);
        countLabel.setText(String.format(Locale.US, "%d", 0));

        adapter = new LinearElementAdapter(this);

        recyclerView = view.findViewById(R.id.elementsList);
        DividerItemDecoration divider = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        divider.setDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.gradient_separator));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(divider);
        recyclerView.setAdapter(adapter);

        resultsView = recyclerView;
        emptyView = view.findViewById(R.id.elementsEmptyView);
        progressView = view.findViewById(R.id.loadingView);

        actionButton = view.findViewById(R.id.deleteButton);
        // Deletion starts straight away with no confirmation dialog.
        actionButton.setOnClickListener(this::onDeleteClicked);

        scanFiles();
        handleRuntimeMode();

        return view;
    }

    /**
     * Every mode value is ignored here.
     */
    @Override
    protected void runMode(String mode) {

    }

    @Override
    protected AdPlacement getNativePlacement() {
        return AdPlacement.WHATSAPP_CLEANER_NATIVE;
    }

    @Override
    protected AdPlacement getInterstitialPlacement() {
        return AdPlacement.WHATSAPP_CLEANER;
    }

    private void onDeleteClicked(View view) {
        onImmediateStart();
    }

    /**
     * Deletes checked files in a BackgroundTask held in cleanExecutor. The checked list is taken
     * once at the start, and interruption is checked before and after each file, so at most the
     * file in progress finishes. Only successful deletes add to the total, but each processed item
     * leaves the adapter either way. Example: checked files of 3 MB and 5 MB where the second
     * delete fails report 3 MB, and both are removed from the list.
     */
    @Override
    protected void onImmediateStart() {
        AtomicLong cleanedBytes = new AtomicLong(0);

        cleanExecutor = new BackgroundTask() {
            @Override
            public void onExecutionFinished() {
                showResults();
            }

            @Override
            public void execute() {
                List<ListItem> checkedItems = adapter.getCheckedItems();

                for (ListItem item : checkedItems) {
                    if (this.isInterrupted()) {
                        break;
                    }

                    File largeFile = new File(item.sizeLabel);
                    if (largeFile.delete()) {
                        // Adds the sizeBytes stored on the item, not a size read from disk.
                        cleanedBytes.set(cleanedBytes.get() + item.sizeBytes);
                    }
                    adapter.removeItem(item);

                    if (this.isInterrupted()) {
                        break;
                    }
                }
            }

            @Override
            public void onPostExecute() {
                // Runs after execute and shows the deleted total as a size and unit in the
                // completion modal.
                FormattedSize size = CleanerUtils.formatBytes(cleanedBytes.get());
                LargeFilesFragment.this.showCompletionModal(
                        new SizeInfo(
                                getString(R.string.largeFilesCompleteTitle), size.size, size.unit
                        )
                );
            }
        };

        startCleaning();
    }
}

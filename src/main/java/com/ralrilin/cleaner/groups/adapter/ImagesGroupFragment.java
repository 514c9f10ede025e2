/*
 * Lists image files passed in the arguments, grouped by the day each was last modified, and
 * deletes the selected ones. onCreateView wires the views and the GroupsAdapter, then loadElements
 * runs a scan task that turns each ListItem's sizeLabel into a File, makes a selected FileEntry
 * and files it under its day. A single selection listener keeps an atomic count and byte total,
 * which drive the counter texts and the button label. The clean button starts a task that deletes
 * the selected files, drops each deleted row and reports the freed total in a completion modal.
 */
package com.ralrilin.cleaner.groups.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.ads.AdPlacement;
import com.ralrilin.cleaner.completion.BackgroundTask;
import com.ralrilin.cleaner.completion.BaseCleanFragment;
import com.ralrilin.cleaner.completion.PopMode;
import com.ralrilin.cleaner.completion.SizeInfo;
import com.ralrilin.cleaner.groups.WhatsAppGroups;
import com.ralrilin.cleaner.list.ListItem;
import com.ralrilin.cleaner.utils.CleanerUtils;
import com.ralrilin.cleaner.utils.FormattedSize;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class ImagesGroupFragment extends BaseCleanFragment<GroupsAdapter> {

    /**
     * Running totals over all entries; they are atomic because updates arrive from the scan task's
     * execute() as well as from later selection changes.
     */
    private AtomicInteger selectedCount = new AtomicInteger(0);
    private AtomicLong selectedSize = new AtomicLong(0);

    private TextView counterView;
    private TextView sizeView;

    /**
     * One listener instance, shared by every FileEntry the scan creates.
     */
    private FileEntry.SelectionListener selectionListener =
            (FileEntry entry, boolean isSelected) -> ImagesGroupFragment.this.onItemChecked(entry, isSelected);

    private void updateCounters() {
        counterView.setText(String.format(Locale.US, "%d", selectedCount.get()));
        sizeView.setText(CleanerUtils.formatBytes(selectedSize.get()).toString());

        actionButton.setText(getString(R.string.whatsAppCleanerImagesGroupButtonText, selectedCount.get()));
    }

    /**
     * Adds or removes one entry and its size: three selected files of 100, 200 and 300 bytes give
     * totals of 3 and 600, and unchecking the 200-byte file leaves 2 and 400.
     */
    private void onItemChecked(FileEntry entry, boolean isSelected) {

        selectedCount.addAndGet(isSelected ? 1 : -1);
        selectedSize.addAndGet(isSelected ? entry.size : -entry.size);

        // This can be reached from the scan task's execute(), so views are touched only through
        // runOnUi.
        runOnUi(this::updateCounters);
    }

    private void onBackClicked(View v) {
        popFragment();
    }

    /**
     * The switch selects or clears every row through the adapter and flips its caption between the
     * check and uncheck strings.
     */
    private void onCheckedChanged(TextView descriptionView, CompoundButton checkBox, boolean isChecked) {
        adapter.setAllSelected(isChecked);
        descriptionView.setText(getString(isChecked ? R.string.whatsAppCleanerUncheckTitle_1 : R.string.whatsAppCleanerCheckTitle));
    }

    private void onCleanClicked(View v) {
        onImmediateStart();
    }

    /**
     * Builds scanExecutor, then hands it to startScanning from the base class.
     */
    protected void loadElements() {
        scanExecutor = new BackgroundTask() {
            @Override
            public void execute() {
                Bundle args = getArguments();

                // A missing bundle is an error, while a bundle without the elements list returns
                // without adding any groups.
                if (args == null) {
                    throw new RuntimeException("Elements bundle is not set");
                }

                Map<Date, GroupsAdapter.Group> groups = new HashMap<>();

                List<ListItem> items = args.getParcelableArrayList(WhatsAppGroups.elementsKey);
                if (items == null) {
                    return;
                }

                for (ListItem item : items) {
                    // sizeLabel is read as the file path here.
                    File file = new File(item.sizeLabel);

                    // Group files by the day they were last modified.
                    Calendar cal = Calendar.getInstance();
                    // Cutting the time to local midnight gives every file from the same day one
                    // key: changes at 09:05:00.000 and 21:30:15.250 both map to 00:00:00.000 of
                    // that day, and Date keys compare by those milliseconds.
                    cal.setTimeInMillis(file.lastModified());
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);

                    // Entries start selected, but the listener is attached only after
                    // construction, so the explicit call below is what counts them.
                    FileEntry fileEntry = new FileEntry(file.getAbsolutePath(), file.length(), file.lastModified(), true);
                    fileEntry.setListener(selectionListener);

                    // A new day gets a fresh Group holding its first file; later files from that
                    // day join its items list.
                    if (groups.containsKey(cal.getTime())) {
                        groups.get(cal.getTime()).items.add(fileEntry);
                    } else {
                        List<FileEntry> files = new ArrayList<>();
                        files.add(fileEntry);

                        groups.put(cal.getTime(), new GroupsAdapter.Group(cal.getTime(), files));
                    }

                    if (fileEntry.isSelected()) {
                        selectionListener.onSelectionChanged(fileEntry,true);
                    }

                    // Checked after the entry is filed, so the current file is kept before the
                    // loop stops.
                    if (isInterrupted()) {
                        break;
                    }
                }

                // A HashMap gives its values in no defined order; groups gathered before an
                // interruption are still added.
                adapter.addGroups(groups.values());
            }

        };

        startScanning();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.whatsapp_cleaner_images_group_fragment_view, container, false);

        setPopMode(PopMode.POP_BACK);

        view.findViewById(R.id.backButton).setOnClickListener(button -> onBackClicked(button));

        counterView = view.findViewById(R.id.selectedElementsCounter);
        // The counters start at zero and rise as the scan reports each selected entry.
        counterView.setText(String.format(Locale.US, "%d", 0));

        sizeView = view.findViewById(R.id.selectedSize);
        sizeView.setText(CleanerUtils.formatBytes(0L).toString());

        adapter = new GroupsAdapter(getActivity());
        recyclerView = view.findViewById(R.id.elementsCollection);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);

        resultsView = view.findViewById(R.id.elementsView);
        emptyView = view.findViewById(R.id.elementsEmptyView);
        progressView = view.findViewById(R.id.loadingView);

        TextView description = view.findViewById(R.id.checkingSwitcherDescription);
        SwitchCompat checkingSwitcher = view.findViewById(R.id.checkingSwitcher);
        checkingSwitcher.setOnCheckedChangeListener((checkBox, isChecked) -> onCheckedChanged(description, checkBox, isChecked));

        actionButton = view.findViewById(R.id.cleanButton);
        actionButton.setOnClickListener(button -> onCleanClicked(button));
        actionButton.setText(getString(R.string.whatsAppCleanerImagesGroupButtonText, 0));


        // Scanning starts only once the adapter and counter views exist, since the task fills the
        // one and updates the other.
        loadElements();
        handleRuntimeMode();

        return view;
    }

    @Override
    protected AdPlacement getNativePlacement() {
        return AdPlacement.WHATSAPP_CLEANER_NATIVE;
    }

    @Override
    protected AdPlacement getInterstitialPlacement() {
        return AdPlacement.WHATSAPP_CLEANER;
    }

    @Override
    protected void runMode(String mode) {
    }

    @Override
    protected void onImmediateStart() {
        // Shared by the task's execute and onPostExecute; it sums only the sizes of files whose
        // delete succeeded.
        final AtomicLong cleanedSize = new AtomicLong(0);

        cleanExecutor = new BackgroundTask() {
            @Override
            public void execute() {
                // A file that fails to delete keeps its row and adds nothing to the freed total.
                for (FileEntry file : adapter.getSelectedItems()) {
                    File entity = new File(file.path);
                    boolean isDeleted = entity.delete();
                    if (isDeleted) {
                        cleanedSize.set(cleanedSize.get() + file.size);
                        // The list changes on the UI thread, where the rows read it.
                        runOnUi(() -> adapter.removeItem(file));
                    }
                    if (isInterrupted()) {
                        break;
                    }
                }
            }

            @Override
            public void onExecutionFinished() {
                showResults();
            }

            @Override
            public void onPostExecute() {
                // The freed total is split into number and unit for the SizeInfo shown in the
                // completion modal under the large-files title.
                FormattedSize size = CleanerUtils.formatBytes(cleanedSize.get());

                showCompletionModal(new SizeInfo(getString(R.string.largeFilesCompleteTitle), size.size, size.unit));
            }

        };
        startCleaning();
    }
}

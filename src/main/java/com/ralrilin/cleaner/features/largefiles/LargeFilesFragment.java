/*
 * Finds files larger than 10485760 bytes anywhere under external storage, lists them biggest
 * first, opens one on tap and deletes the checked ones. onCreateView wires the views into the
 * BaseCleanFragment fields, then initFileList runs a background scan that fills the
 * LinearElementAdapter. The fragment is the adapter's ItemListener, and its add and remove
 * callbacks keep the count label in step. A tap on the title view runs onImmediateStart, which
 * deletes checked files, drops their rows and sums the bytes freed. The same recursive
 * listLargeFiles walk also builds the reminder label.
 */
package com.ralrilin.cleaner.features.largefiles;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.ralrilin.cleaner.Application;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.ads.AdPlacement;
import com.ralrilin.cleaner.analytics.AppLogger;
import com.ralrilin.cleaner.analytics.LogLevel;
import com.ralrilin.cleaner.completion.BackgroundTask;
import com.ralrilin.cleaner.completion.BaseCleanFragment;
import com.ralrilin.cleaner.completion.SizeInfo;
import com.ralrilin.cleaner.list.ItemListener;
import com.ralrilin.cleaner.list.LinearElementAdapter;
import com.ralrilin.cleaner.list.ListItem;
import com.ralrilin.cleaner.main.reminder.ReminderActionType;
import com.ralrilin.cleaner.main.reminder.ReminderItem;
import com.ralrilin.cleaner.main.reminder.ReminderItemFactory;
import com.ralrilin.cleaner.utils.CleanReminderUtils;
import com.ralrilin.cleaner.utils.CleanerUtils;
import com.ralrilin.cleaner.utils.FormattedSize;
import com.yandex.metrica.YandexMetrica;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class LargeFilesFragment extends BaseCleanFragment<LinearElementAdapter>
        implements ItemListener {
    private TextView countLabel;

    @Override
    protected void runMode(String mode) {

    }

    /**
     * The label is not cached: each getLabel call walks the whole external storage tree again, so
     * it reflects the files present at that moment and costs a full scan every time.
     */
    public static ReminderItemFactory createReminderFactory() {
        return context -> new ReminderItem(ReminderActionType.LARGE_FILES,
                context.getResources().getDrawable(R.drawable.large_file_icon),
                context.getString(R.string.largeFilesNotificationTitle), "",
                context.getString(R.string.largeFilesNotificationButton)) {

            @Override
            public String getLabel() {
                File storageDirectory = Environment.getExternalStorageDirectory();
                int filesCount = 0;
                long filesSize = 0;
                for (File f : listLargeFiles(storageDirectory)) {
                    filesCount += 1;
                    filesSize += f.length();
                }
                // A zero total, for example when no file passes the threshold, yields null instead
                // of a ticker text.
                if (filesSize == 0) {
                    return null;
                }
                return context.getString(R.string.largeFilesNotificationTicker, filesCount,
                        CleanerUtils.formatBytes(filesSize));
            }
        };
    }

    private void onBackClicked(View view) {
        popFragment();
    }

    private void onCleanClicked(View view) {
        onImmediateStart();
    }

    // Files bigger than 10 MB count as large
    private static List<File> listLargeFiles(File rootFile) {
        // A plain file passed as the root is tested on its own. The test is strictly greater than
        // 10485760 (10 × 1024 × 1024), so a file of exactly that size is left out and one of
        // 10485761 bytes is kept.
        if (!rootFile.isDirectory()) {
            return rootFile.length() > 10485760L ? Collections.singletonList(rootFile) : Collections.emptyList();
        }

        File[] children = rootFile.listFiles();
        // listFiles returns null for a folder that cannot be read, so that folder adds nothing
        // instead of failing the whole walk.
        if (children == null) {
            return Collections.emptyList();
        }

        List<File> largeFiles = new ArrayList<>();
        for (File child : children) {
            if (child.isDirectory()) {
                largeFiles.addAll(listLargeFiles(child));
            } else if (child.length() > 10485760L) {
                largeFiles.add(child);
            }
        }
        return largeFiles;
    }

    @Override
    public void onItemClicked(ListItem item) {
        // sizeLabel is treated as the file path, the same field onImmediateStart deletes by.
        File file = new File(item.sizeLabel);
        String mimeType = CleanerUtils.getMimeType(file);
        Intent fileIntent = new Intent(Intent.ACTION_VIEW);
        fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The authority is the package name plus ".fileProvider" and has to match a FileProvider
        // declared in the manifest; getUriForFile throws IllegalArgumentException for a file
        // outside that provider's configured paths.
        fileIntent.setDataAndType(FileProvider.getUriForFile(getContext(),
                String.format(Locale.US, "%s.fileProvider", Application.packageName), file), mimeType);
        try {
            startActivity(fileIntent);
        } catch (ActivityNotFoundException e) {
            AppLogger.getInstance().logThrowable(this, LogLevel.ERROR, e);
        }
    }

    @Override
    public void onItemRemoved(ListItem item) {
        countLabel.setText(String.format(Locale.US, "%d", adapter.getItemCount()));
    }

    @Override
    public void onItemCheckChanged(ListItem item, boolean checked) {

    }

    @Override
    public void onItemAdded(ListItem item) {
        countLabel.setText(String.format(Locale.US, "%d", adapter.getItemCount()));
    }

    /**
     * Only builds the scan task; startScanning runs it. The adapter and countLabel must exist
     * first, which is why onCreateView calls this after setting both.
     */
    protected void initFileList() {
        scanExecutor = new BackgroundTask() {
            @Override
            public void execute() {
                // listLargeFiles finishes the whole storage walk before the first row is added, so
                // an interruption stops only the adding loop, not the directory walk.
                for (File file : listLargeFiles(Environment.getExternalStorageDirectory())) {
                    if (file.length() > 0) {
                        adapter.addItem(new ListItem(CleanerUtils.getFileIcon(getContext(), file), file.getName(),
                                new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(file.lastModified()),
                                file.getAbsolutePath(), file.length(), false, null));
                    }
                    if (isInterrupted()) {
                        break;
                    }
                }
            }

            @Override
            protected void onPostExecute() {
                // Rows arrive in walk order; once the scan ends the adapter's list is sorted in
                // place, largest first. Long.compare(r, l) reverses the usual order, so rows of 12
                // MB and 40 MB end up as 40 MB then 12 MB.
                Collections.sort(adapter.getItems(), (l, r) -> Long.compare(r.sizeBytes, l.sizeBytes));
                adapter.notifyDataSetChanged();
            }
        };

        startScanning();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Opening this screen already records a large-files clean time for the reminder logic,
        // before any file is deleted.
        CleanReminderUtils.recordCleanTime(getContext(), CleanReminderUtils.CleanType.LARGE_FILES);
        View view = inflater.inflate(R.layout.large_files_fragment_view, container, false);
        view.findViewById(R.id.backButton).setOnClickListener(this::onBackClicked);

        countLabel = view.findViewById(R.id.largeFilesTitleLabel);
        countLabel.setText(String.format(Locale.US, "%d", 0));

        adapter = new LinearElementAdapter(this);
        recyclerView = view.findViewById(R.id.elementsList);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.gradient_separator));

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(adapter);

        resultsView = recyclerView;
        emptyView = view.findViewById(R.id.elementsEmptyView);
        progressView = view.findViewById(R.id.loadingView);

        titleView = view.findViewById(R.id.cleanText);
        animationView = view.findViewById(R.id.animIcon);
        actionButton = view.findViewById(R.id.deleteButton);
        // Deletion is started by tapping the title view; actionButton is only stored here.
        titleView.setOnClickListener(this::onCleanClicked);

        // The scan starts only after the adapter and every view are in place, because its results
        // go straight into the adapter.
        initFileList();
        handleRuntimeMode();

        return view;
    }

    @Override
    protected AdPlacement getNativePlacement() {
        return AdPlacement.LARGE_FILES_NATIVE;
    }

    @Override
    protected AdPlacement getInterstitialPlacement() {
        return AdPlacement.LARGE_FILES;
    }

    @Override
    protected void onImmediateStart() {
        // An AtomicLong because the anonymous task adds to it in execute and reads it in
        // onPostExecute, and a captured local must be effectively final.
        final AtomicLong freedBytes = new AtomicLong(0);
        // The payload is a JSON object.
        YandexMetrica.reportEvent("Clean_Group", "{\"Large_File_Clean\":\"Clicked\"}");
        cleanExecutor = new BackgroundTask() {
            @Override
            public void execute() {
                for (ListItem item : adapter.getCheckedItems()) {
                    if (!isInterrupted()) {
                        File file = new File(item.sizeLabel);
                        if (file.delete()) {
                            freedBytes.set(freedBytes.get() + item.sizeBytes);
                        }
                        // The row is removed even when delete failed, but its bytes are not
                        // counted. Example: checked rows of 20 MB and 15 MB where the second
                        // delete fails leave both rows gone and 20 MB reported as freed.
                        adapter.removeItem(item);
                    } else {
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
                // getString needs the fragment to be attached, so the completion dialog is skipped
                // once the user has left the screen.
                if (isAdded()) {
                    FormattedSize size = CleanerUtils.formatBytes(freedBytes.get());
                    showCompletionModal(new SizeInfo(
                            getString(R.string.largeFilesCompleteTitle),
                            size.size, size.unit));
                }
            }
        };
        startCleaning();
    }

    @Override
    protected ReminderItemFactory getReminder() {
        return createReminderFactory();
    }
}

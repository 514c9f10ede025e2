/*
 * Finds files strictly larger than 10 MiB anywhere under the external storage directory and lists
 * them largest first with their modification date. A tap opens a file through a FileProvider URI,
 * and the clean action deletes the checked files and reports the bytes freed. The recursive
 * searchLargeFilesInDirectory walk is shared by the fragment's scan, the static check() and the
 * notification data's check(). Scanning and deleting run in FragmentExecutors. The adapter's add
 * and remove callbacks keep the count label in step. Each element stores the file's absolute path
 * in its packageName field, and both click and delete rebuild the File from it.
 */
package com.ralrilin.cleaner.favouriteTools.largeFiles;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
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
import com.ralrilin.cleaner.fragmentWrapper.CompletionModalData;
import com.ralrilin.cleaner.fragmentWrapper.FragmentExecutor;
import com.ralrilin.cleaner.fragmentWrapper.FragmentWrapper;
import com.ralrilin.cleaner.logger.LogLevel;
import com.ralrilin.cleaner.logger.Logger;
import com.ralrilin.cleaner.main.reminder.INotificationData;
import com.ralrilin.cleaner.main.reminder.NotificationData;
import com.ralrilin.cleaner.main.reminder.NotificationType;
import com.ralrilin.cleaner.optimizableElements.IOptimizableElement;
import com.ralrilin.cleaner.optimizableElements.OptimizableElement;
import com.ralrilin.cleaner.optimizableElements.OptimizableLinearElementsAdapter;
import com.ralrilin.cleaner.utils.FormattedSize;
import com.ralrilin.cleaner.utils.CleanReminderUtils;
import com.ralrilin.cleaner.utils.Utils;
import com.yandex.metrica.YandexMetrica;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class LargeFilesFragment extends FragmentWrapper<OptimizableLinearElementsAdapter> implements IOptimizableElement {

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes. A file must be larger than this, not equal to it.
     */
    private static final int MINIMUM_LARGE_FILE_SIZE = 10 * 1024 * 1024;

    /**
     * Shows how many items the adapter currently holds.
     */
    private TextView foundedFilesLabel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Records a clean time as soon as the screen is created, before any scan or deletion.
        CleanReminderUtils.recordCleanTime(getContext(), CleanReminderUtils.CleanType.LARGE_FILES);

        View mainView = inflater.inflate(R.layout.large_files_fragment_view, container, false);

        mainView.findViewById(R.id.backButton).setOnClickListener(view -> popBack());

        this.foundedFilesLabel = mainView.findViewById(R.id.largeFilesTitleLabel);
        foundedFilesLabel.setText(String.format(Locale.US, "%d", 0));

        this.elementsAdapter = new OptimizableLinearElementsAdapter(this);

        this.elementsList = mainView.findViewById(R.id.elementsList);
        DividerItemDecoration decorator = new DividerItemDecoration(getContext(),
                DividerItemDecoration.VERTICAL);
        decorator.setDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.gradient_separator));
        elementsList.setLayoutManager(new LinearLayoutManager(getContext()));
        elementsList.addItemDecoration(decorator);
        elementsList.setAdapter(elementsAdapter);

        // On this screen the list itself is the elements view.
        this.elementsView = this.elementsList;
        this.elementsEmptyView = mainView.findViewById(R.id.elementsEmptyView);
        this.loadingView = mainView.findViewById(R.id.loadingView);

        this.tvCleanButton = mainView.findViewById(R.id.cleanText);
        this.lavCleanButton = mainView.findViewById(R.id.animIcon);
        this.cleanButton = mainView.findViewById(R.id.deleteButton);
        // Only the text view gets the click listener. cleanButton and the animation view are only
        // stored.
        tvCleanButton.setOnClickListener(v -> clean());

        scan();
        onLoaded();

        return mainView;
    }

    @Override
    public String getBoostTitle(Context context) {
        return null;
    }

    @Override
    protected void onRuntimeModeSet(String runtimeMode) {

    }

    @Override
    public void onElementClicked(OptimizableElement element) {
        // For elements created by scan, packageName holds the absolute path.
        File currentFile = new File(element.packageName);
        String mimeType = Utils.getFileMimeType(currentFile);

        Intent intent = new Intent(Intent.ACTION_VIEW);

        // Lets the receiving app read the content URI without storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The authority is the app package name plus ".fileProvider". It must match a FileProvider
        // declared for the app, or getUriForFile throws.
        intent.setDataAndType(FileProvider.getUriForFile(getContext(), String.format(Locale.US, "%s.fileProvider",
                Application.packageName), currentFile), mimeType);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.get().writeLog(this, LogLevel.ERROR, e);
        }
    }

    @Override
    public void onElementAdded(OptimizableElement element) {
        // The count comes from the adapter after the add, so it matches the list size.
        foundedFilesLabel.setText(String.format(Locale.US, "%d", elementsAdapter.getItemCount()));
    }

    @Override
    public void onElementRemoved(OptimizableElement element) {
        foundedFilesLabel.setText(String.format(Locale.US, "%d", elementsAdapter.getItemCount()));
    }

    @Override
    public void onElementCheckedStateChanged(OptimizableElement element, boolean state) {

    }

    @Override
    protected INotificationData getNotificationDataInterface() {
        // Delegates to the static factory, so reminder code can get the same data without a
        // fragment instance.
        return getStaticNotificationDataInterface();
    }

    @Override
    protected AdPlacement adMobUnitID() {
        return AdPlacement.LARGE_FILES;
    }

    @Override
    protected AdPlacement adMobNativeUnitID() {
        return AdPlacement.LARGE_FILES_NATIVE;
    }

    @Override
    protected void scan() {
        scanningExecutor = new FragmentExecutor() {

            @Override
            public void onExecute() {

                // The whole storage tree is walked on the executor thread before any item is
                // added.
                for (File currentFile : LargeFilesFragment.searchLargeFilesInDirectory(Environment.getExternalStorageDirectory())) {
                    // File.length() returns 0 for a file that no longer exists, so files removed
                    // since the walk are skipped.
                    if (currentFile.length() > 0) {
                        // The arguments are icon, name, modification date, absolute path in the
                        // packageName slot, size, unchecked, and null.
                        elementsAdapter.addItem(new OptimizableElement(Utils.getFileIcon(LargeFilesFragment.this.getContext(), currentFile),
                                currentFile.getName(),
                                new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(currentFile.lastModified()),
                                currentFile.getAbsolutePath(),
                                currentFile.length(),
                                false,
                                null));
                    }

                    // Checked after each file, so an interrupted scan keeps the files already
                    // added.
                    if (this.isInterrupted())
                        break;
                }
            }

            @Override
            protected void onPostExecute() {
                // Largest first, so 50, 12 and 30 MiB become 50, 30, 12.
                Collections.sort(elementsAdapter.getElements(), (first, second) ->
                        Long.compare(second.size, first.size));
                LargeFilesFragment.this.elementsAdapter.notifyDataSetChanged();
            }
        };
        startScanning();
    }

    @Override
    protected void clean() {
        final AtomicLong cleanedFilesSize = new AtomicLong(0);

        YandexMetrica.reportEvent("Clean_Group", "{\"Large_File_Clean\":\"Clicked\"}");

        cleaningExecutor = new FragmentExecutor() {

            @Override
            public void onExecute() {

                for (OptimizableElement element : LargeFilesFragment.this.elementsAdapter.getSelectedElements()) {

                    if (this.isInterrupted())
                        break;

                    // The size is counted only when delete returns true, so failed deletions add
                    // nothing to the total.
                    if (new File(element.packageName).delete())
                        cleanedFilesSize.set(cleanedFilesSize.get() + element.size);

                    // The element leaves the list even when deletion failed.
                    LargeFilesFragment.this.elementsAdapter.removeItem(element);
                }
            }

            @Override
            public void onPostExecute() {

                // getString needs an attached fragment, so the modal is skipped if the fragment
                // was detached during cleaning.
                if (LargeFilesFragment.this.isAdded()) {
                    FormattedSize readableSize = Utils.convertHumanReadableBytes(cleanedFilesSize.get());
                    showCompletionModal(new CompletionModalData(getString(R.string.largeFilesCompleteTitle),
                            readableSize.size,
                            readableSize.unit));
                }
            }

            @Override
            public void onExecutionFinished() {
                LargeFilesFragment.this.setWorkingLayout();
            }
        };

        startCleaning();
    }

    public static INotificationData getStaticNotificationDataInterface() {
        // Given a context, builds notification data with the large-files type, icon, title, empty
        // text and button label. Its check() returns the ticker text, or null when nothing is
        // found.
        return context -> new NotificationData(NotificationType.LARGE_FILES,
                context.getResources().getDrawable(R.drawable.large_file_icon),
                context.getString(R.string.largeFilesNotificationTitle), "",
                context.getString(R.string.largeFilesNotificationButton)) {
            @Override
            public String check() {
                long totalLargeFilesSize = 0;
                int filesNumber = 0;

                // Walks the full external storage tree on every call.
                List<File> foundedFiles = searchLargeFilesInDirectory(Environment.getExternalStorageDirectory());

                for (File currentFile : foundedFiles) {
                    ++filesNumber;
                    totalLargeFilesSize += currentFile.length();
                }

                // Returns null when no large file is found, so no reminder text is produced.
                if (totalLargeFilesSize == 0)
                    return null;

                // Fills the ticker with the count and readable total. Files of 12 MiB and 20 MiB
                // give 2 and 32 MiB.
                return context.getString(R.string.largeFilesNotificationTicker, filesNumber, Utils.convertHumanReadableBytes(totalLargeFilesSize));
            }
        };
    }

    /**
     * Carries the readable total size and the file count from check().
     */
    public static class LargeFilesData {
        public FormattedSize size;
        public int count;

        public LargeFilesData(FormattedSize size, int count) {
            this.size = size;
            this.count = count;
        }
    }

    /**
     * Same walk and totals as the notification check, but returns the values as data. It returns
     * null when no large file is found.
     */
    public static LargeFilesData check() {
        long totalLargeFilesSize = 0;
        int filesNumber = 0;

        List<File> foundedFiles = searchLargeFilesInDirectory(Environment.getExternalStorageDirectory());

        for (File currentFile : foundedFiles) {
            ++filesNumber;
            totalLargeFilesSize += currentFile.length();
        }

        if (totalLargeFilesSize == 0)
            return null;

        return new LargeFilesData(Utils.convertHumanReadableBytes(totalLargeFilesSize),
                filesNumber);
    }

    /**
     * Depth-first walk that descends into each subdirectory as it is met, so nested results appear
     * inline in listing order.
     */
    private static List<File> searchLargeFilesInDirectory(File directory) {

        // A non-directory argument is returned alone if it passes the threshold. A 15 MiB file
        // gives a one-item list; an exactly 10 MiB file gives an empty list.
        if (!directory.isDirectory())
            return directory.length() > MINIMUM_LARGE_FILE_SIZE ? Collections.singletonList(directory) : Collections.emptyList();

        File[] dirFiles = directory.listFiles();
        // listFiles returns null when the directory cannot be read, which yields no results for
        // that branch.
        if (dirFiles == null)
            return Collections.emptyList();

        List<File> resultFiles = new ArrayList<>();

        for (File currentFile : dirFiles) {
            if (currentFile.isDirectory()) {
                // Results from the subdirectory are merged before the remaining entries of this
                // directory.
                resultFiles.addAll(searchLargeFilesInDirectory(currentFile));
                continue;
            }

            if (currentFile.length() > MINIMUM_LARGE_FILE_SIZE)
                resultFiles.add(currentFile);
        }

        return resultFiles;
    }
}

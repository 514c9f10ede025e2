/*
 * Finds groups of duplicate photos through a bound finder service, shows each group as a row of
 * thumbnails, and deletes the photos the user leaves checked. A static scan helper blocks its
 * calling thread on semaphores until the service connects and then reports that the scan is
 * complete. Two callers share it: the screen's background scan and a reminder item whose label
 * sums up the duplicates found. While groups are built, every photo except the last in each group
 * starts selected and is reported through the selection listener, which keeps the count and size
 * counters and the button title in step. Cleaning deletes the adapter's selected files in a
 * background task, then clears the list and shows a completion screen.
 */
package com.ralrilin.cleaner.duplicatedphotos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.zaldarex.duplicatesfinder.model.entity.GroupingResult;
import com.zaldarex.duplicatesfinder.model.entity.ImageModel;
import com.zaldarex.duplicatesfinder.service.DuplicateFinderService;
import com.zaldarex.duplicatesfinder.service.ScanListener;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.ads.AdPlacement;
import com.ralrilin.cleaner.analytics.AppLogger;
import com.ralrilin.cleaner.analytics.LogLevel;
import com.ralrilin.cleaner.completion.BackgroundTask;
import com.ralrilin.cleaner.completion.BaseCleanFragment;
import com.ralrilin.cleaner.completion.CompletionData;
import com.ralrilin.cleaner.main.reminder.ReminderActionType;
import com.ralrilin.cleaner.main.reminder.ReminderItem;
import com.ralrilin.cleaner.main.reminder.ReminderItemFactory;
import com.ralrilin.cleaner.utils.CleanReminderUtils;
import com.ralrilin.cleaner.utils.CleanReminderUtils.CleanType;
import com.ralrilin.cleaner.utils.CleanerUtils;
import com.yandex.metrica.YandexMetrica;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DuplicatedPhotosFragment extends BaseCleanFragment<GroupAdapter> {
    /**
     * One listener instance is given to every PhotoItem, so checkbox taps, the select-all switch
     * and the initial default selection all update the same counters.
     */
    private PhotoItem.SelectionListener selectionListener = this::onItemSelectionChanged;
    private TextView tickerText;
    private TextView countText;
    private TextView sizeText;
    /**
     * Running totals of the selected photos and their bytes, reset in the scan's onPreExecute and
     * moved by one photo per selection change.
     */
    private volatile AtomicInteger selectedCount = new AtomicInteger(0);
    private volatile AtomicLong selectedBytes = new AtomicLong(0);
    /**
     * Static, so the reference outlives a fragment instance; it is set by the connection callback
     * and cleared after each scan, so the next scan binds again.
     */
    private static DuplicateFinderService finderService;
    /**
     * The service holds one listener and runs one scan, so the screen's scan and the reminder
     * label's scan take turns.
     */
    private static final Semaphore scanLock = new Semaphore(1);

    // Binds to the finder service, runs a scan and blocks until it finishes; groups are sorted newest first
    private static List<GroupingResult> scanDuplicates(Context context, ProgressListener listener) {
        // Both semaphores start at zero, so each acquire waits for its callback: the first for the
        // service connection, the second for scan completion.
        Semaphore connectedLock = new Semaphore(0);
        Semaphore scanFinishedLock = new Semaphore(0);
        List<GroupingResult> duplicates = new ArrayList<>();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                finderService = ((DuplicateFinderService.LocalBinder) binder).getService();
                connectedLock.release();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                finderService = null;
            }
        };
        // Forwards progress only when a listener was given; the reminder label passes null and
        // gets none.
        ScanListener scanListener = new ScanListener() {
            @Override
            public void onProgress(int processed, int total) {
                if (listener != null) {
                    listener.onProgress(processed, total);
                }
            }

            @Override
            public void onScanCompleted() {
                scanFinishedLock.release();
            }
        };
        try {
            // If the thread is interrupted while waiting for the other scan, an empty list is
            // returned and nothing is bound.
            scanLock.acquire();
        } catch (InterruptedException e) {
            AppLogger.getInstance().logThrowable(DuplicatedPhotosFragment.class, LogLevel.ERROR, e);
            return duplicates;
        }
        try {
            // Binds only when no service is held. onServiceConnected is delivered on the main
            // thread, so this method must run on another thread or the wait below cannot end.
            if (finderService == null) {
                context.bindService(new Intent(context, DuplicateFinderService.class), connection, Context.BIND_AUTO_CREATE);
                try {
                    connectedLock.acquire();
                } catch (InterruptedException e) {
                    AppLogger.getInstance().logThrowable(DuplicatedPhotosFragment.class, LogLevel.ERROR, e);
                }
            }
            // Read once into a local because onServiceDisconnected can clear the field; if the
            // connection wait was interrupted before a service arrived, the scan is skipped and
            // the empty list is returned.
            DuplicateFinderService service = finderService;
            if (service != null) {
                // The listener is set before the scan starts so that it receives the completion
                // that releases the wait below.
                service.setListener(scanListener);
                service.startScan();
                try {
                    scanFinishedLock.acquire();
                } catch (InterruptedException e) {
                    AppLogger.getInstance().logThrowable(DuplicatedPhotosFragment.class, LogLevel.ERROR, e);
                }
                List<GroupingResult> found = service.getImages();
                if (found != null) {
                    // Compares only each group's first image, second against first, so later
                    // timestamps come first: first images dated 100 and 300 give the order 300,
                    // 100.
                    Collections.sort(found, (first, second) -> Long.compare(
                            second.getDuplicates().get(0).getCreationDate(),
                            first.getDuplicates().get(0).getCreationDate()));
                    duplicates = found;
                }
                try {
                    context.unbindService(connection);
                } catch (RuntimeException e) {
                    // the service may already be unbound
                }
                // Cleared so the next call binds again instead of reusing a service it has just
                // unbound.
                finderService = null;
            }
        } finally {
            // Released in finally so that an exception during the scan does not block every later
            // scan.
            scanLock.release();
        }
        return duplicates;
    }

    /**
     * Each time the label is asked for, it runs a full scan and waits on the scan lock if the
     * screen is scanning.
     */
    public static ReminderItemFactory createNotificationFactory() {
        return new ReminderItemFactory() {
            @Override
            public ReminderItem create(Context context) {
                return new ReminderItem(ReminderActionType.DUPLICATED_PHOTOS, context.getResources().getDrawable(R.drawable.photos_icon),
                        context.getString(R.string.duplicatedPhotosNotificationTitle), "",
                        context.getString(R.string.duplicatedPhotosNotificationButton)) {

                    @Override
                    public String getLabel() {
                        int count = 0;
                        long bytes = 0;
                        List<GroupingResult> duplicates = scanDuplicates(context, null);
                        // Every file except the last in each group is counted, which matches the
                        // default selection in scanPhotos. For example, a group of three 2 MB
                        // files adds 2 to count and 4 MB to bytes.
                        for (GroupingResult group : duplicates) {
                            List<ImageModel> files = group.getDuplicates();
                            for (int i = 0; i < files.size() - 1; ++i) {
                                count++;
                                bytes += files.get(i).getImageSize();
                            }
                        }
                        // Zero bytes, as with no groups or only one-file groups, yields null
                        // instead of a label.
                        if (bytes == 0)
                            return null;
                        return context.getString(R.string.duplicatedPhotosNotificationTicker, count, CleanerUtils.formatBytes(bytes));
                    }
                };
            }
        };
    }

    @Override
    protected ReminderItemFactory getReminder() {
        return createNotificationFactory();
    }

    private void refreshCounters() {
        // Touches views, so it must run on the UI thread; the selection callback posts it there.
        countText.setText(String.format(Locale.US, "%d", selectedCount.get()));
        sizeText.setText(CleanerUtils.formatBytes(selectedBytes.get()).toString());
        titleView.setText(getString(R.string.duplicatedPhotosButtonText, selectedCount.get()));
    }

    private void onItemSelectionChanged(PhotoItem item, boolean selected) {
        // Each change moves the totals by one photo: deselecting a 3 MB photo with totals of 5
        // photos and 10 MB leaves 4 and 7 MB.
        selectedCount.set(selectedCount.get() + (selected ? +1 : -1));
        selectedBytes.set(selectedBytes.get() + (selected ? item.size : -item.size));
        runOnUi(() -> refreshCounters());
    }

    private void onBackClicked(View view) {
        popFragment();
    }

    private void onCheckingToggled(TextView text, CompoundButton switcher, boolean checked) {
        // Off deselects every photo; on restores only each photo's default selection, because
        // applySelectionFilter combines the flag with that default.
        adapter.setAllSelected(checked);
        text.setText(getString(checked ? R.string.duplicatedPhotosUncheckTitle_1 : R.string.duplicatedPhotosCheckTitle));
    }

    private void onCleanClicked(View view) {
        onImmediateStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        // Runs on every view creation, before any scan starts.
        CleanReminderUtils.recordCleanTime(getContext(), CleanType.DUPLICATED_PHOTOS);
        View view = inflater.inflate(R.layout.duplicated_photos_fragment_view, container, false);

        view.findViewById(R.id.backButton).setOnClickListener(this::onBackClicked);

        titleView = view.findViewById(R.id.cleanText);

        animationView = view.findViewById(R.id.animIcon);

        countText = view.findViewById(R.id.selectedElementsCounter);
        countText.setText(String.format(Locale.US, "%d", 0));

        sizeText = view.findViewById(R.id.selectedSize);
        sizeText.setText(CleanerUtils.formatBytes(0).toString());

        adapter = new GroupAdapter(getActivity());

        recyclerView = view.findViewById(R.id.elementsCollection);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);

        resultsView = view.findViewById(R.id.elementsView);
        emptyView = view.findViewById(R.id.elementsEmptyView);
        progressView = view.findViewById(R.id.loadingView);
        tickerText = view.findViewById(R.id.loadingTicker);
        // The ticker starts at 0 of 0, and scan progress replaces it.
        tickerText.setText(getString(R.string.duplicatedPhotosTickerText, 0, 0));

        TextView checkDescription = view.findViewById(R.id.checkingSwitcherDescription);
        SwitchCompat checkingSwitcher = view.findViewById(R.id.checkingSwitcher);
        checkingSwitcher.setOnCheckedChangeListener((switcher, checked) -> onCheckingToggled(checkDescription, switcher, checked));

        actionButton = view.findViewById(R.id.cleanButton);
        titleView.setOnClickListener(this::onCleanClicked);
        titleView.setText(getString(R.string.duplicatedPhotosButtonText, 0));

        // The scan starts only after the adapter, ticker and counter views exist, because the scan
        // task clears and fills them.
        scanPhotos();

        handleRuntimeMode();
        return view;
    }

    @Override
    protected AdPlacement getNativePlacement() {
        return AdPlacement.DUPLICATED_PHOTOS_NATIVE;
    }

    @Override
    protected AdPlacement getInterstitialPlacement() {
        return AdPlacement.DUPLICATED_PHOTOS;
    }

    @Override
    protected void onImmediateStart() {
        YandexMetrica.reportEvent("Clean_Group","{\"Duplicated_Photo_Clean\":\"Clicked\"}");
        // Deletes the selected files one at a time, logging each failure and stopping early on
        // interruption; onPostExecute then empties the list and opens the completion screen
        // however many files were removed.
        cleanExecutor = new BackgroundTask() {
            @Override
            public void execute() {
                List<PhotoItem> photos = adapter.getSelectedElements();
                for (PhotoItem photo : photos) {
                    // A failed delete is only logged as a warning, and the loop carries on with
                    // the next file.
                    if (!new File(photo.path).delete()) {
                        AppLogger.getInstance().logObject(this, LogLevel.WARNING, String.format(Locale.US,
                                "An error occurred while deleting %s file", photo.path));
                    }
                    if (isInterrupted())
                        break;
                }
            }


            @Override
            public void onPostExecute() {
                adapter.clearGroups();
                showInfoFragment(new CompletionData(R.drawable.speed_booster_complete_icon
                        , getString(R.string.duplicatedPhotosTitle_1)
                        , getString(R.string.duplicatedPhotosCompleteTitle)));
            }
        };
        startCleaning();
    }

    @Override
    protected void runMode(String action) {

    }

    @Override
    protected boolean isImmediateAllowed() {
        return false;
    }

    protected void scanPhotos() {
        // onPreExecute resets the totals and the list, execute runs the blocking scan and turns
        // each group into PhotoItems, and onPostExecute hides the ticker.
        scanExecutor = new BackgroundTask() {
            private void updateTicker(int processed, int total) {
                tickerText.setText(getString(R.string.duplicatedPhotosTickerText, processed, total));
            }

            private void postTickerUpdate(int processed, int total) {
                runOnUi(() -> updateTicker(processed, total));
            }

            private void selectItem(PhotoItem file) {
                // The PhotoItem constructor sets its flag without notifying anyone, so
                // default-selected photos are reported here to count them.
                selectionListener.onSelectionChanged(file, true);
            }

            @Override
            public void execute() {
                // Binds with the application context, not the activity; progress is posted to the
                // UI thread because the ticker is a view.
                List<GroupingResult> duplicates = scanDuplicates(getContext().getApplicationContext(), (processed, total) -> {
                    postTickerUpdate(processed, total);
                });
                for (GroupingResult group : duplicates) {
                    List<ImageModel> files = group.getDuplicates();
                    List<PhotoItem> elements = new ArrayList<>();
                    for (int i = 0; i < files.size(); ++i) {
                        // The last photo of each group starts unselected and the others selected,
                        // so a group of three gives selected, selected, unselected and keeps one
                        // copy.
                        PhotoItem element = new PhotoItem(files.get(i).getPath(), files.get(i).getImageSize()
                                , files.get(i).getCreationDate(), i != (files.size() - 1));
                        element.setSelectionListener(selectionListener);
                        elements.add(element);
                        if (element.isSelected()) {
                            runOnUi(() -> selectItem(element));
                        }
                        // An interruption stops the inner loop, but the partial group is still
                        // added before the outer check ends the scan.
                        if (isInterrupted())
                            break;
                    }
                    // The row date is the modified date of the last element built, which for a
                    // complete group is the kept, unselected copy; addGroup posts the insert to
                    // the UI thread.
                    adapter.addGroup(new GroupAdapter.GroupItem(elements.get(elements.size() - 1).modifiedDate, elements));
                    if (isInterrupted())
                        break;
                }
            }

            @Override
            protected void onPostExecute() {
                tickerText.setVisibility(View.GONE);
            }

            @Override
            protected void onPreExecute() {
                tickerText.setVisibility(View.VISIBLE);
                // Reset first because the totals are rebuilt from the default selections as the
                // groups arrive.
                selectedCount.set(0);
                selectedBytes.set(0);
                adapter.clearGroups();
            }
        };

        startScanning();
    }
}

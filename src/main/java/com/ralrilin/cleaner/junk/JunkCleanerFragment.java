/*
 * Drives the junk cleaner screen: it builds five junk groups once, scans storage to fill them,
 * shows the running total, and deletes the checked items on request. A scan runs on a
 * BackgroundTask: onPreExecute zeroes the three byte totals and clears the adapter, execute adds
 * the groups to the adapter, lists installed apps and calls populate on each group, and
 * onExecutionFinished enables the groups that found something. Groups report size changes through
 * the listeners set in bindCategory, which feed atomic totals written from background threads.
 * Cleaning calls refresh on each group and then opens the completion screen with the reclaimable
 * and cleaned totals.
 */
package com.ralrilin.cleaner.junk;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.ads.AdPlacement;
import com.ralrilin.cleaner.access.AccessOption;
import com.ralrilin.cleaner.completion.BackgroundTask;
import com.ralrilin.cleaner.completion.BaseCleanFragment;
import com.ralrilin.cleaner.completion.CleanRequest;
import com.ralrilin.cleaner.completion.CompletionData;
import com.ralrilin.cleaner.fragmentWrapper.OopsExitModalData;
import com.ralrilin.cleaner.list.ListItem;
import com.ralrilin.cleaner.main.reminder.ReminderActionType;
import com.ralrilin.cleaner.main.reminder.ReminderItem;
import com.ralrilin.cleaner.main.reminder.ReminderItemFactory;
import com.ralrilin.cleaner.utils.CleanReminderUtils;
import com.ralrilin.cleaner.utils.CleanerUtils;
import com.ralrilin.cleaner.utils.FormattedSize;
import com.ralrilin.cleaner.viewmodel.ActivityResult;
import com.ralrilin.cleaner.viewmodel.ProgressViewModel;
import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class JunkCleanerFragment extends BaseCleanFragment<JunkAdapter> {

    private TextView scanningText;

    private TextView junkSizeLabel;
    private TextView junkMeasureLabel;

    /**
     * Total size of everything found in the current scan; each change is also shown in the size
     * labels.
     */
    private volatile AtomicLong scannedBytes = new AtomicLong(0);
    /**
     * Size of what is currently selected, used both for the exit confirmation and for the
     * completion request.
     */
    private volatile AtomicLong reclaimableBytes = new AtomicLong(0);
    /**
     * Bytes actually deleted during cleaning, shown in the completion title.
     */
    private volatile AtomicLong cleanedBytes = new AtomicLong(0);

    /**
     * The groups live with the fragment instance rather than the view, so they survive
     * onCreateView running again.
     */
    private List<JunkGroup> categories = new ArrayList<>();
    /**
     * Guards the group list so a new view does not add a second set of five groups.
     */
    private boolean categoriesAdded = false;

    /**
     * Each call adds the bytes one item reported as deleted; several groups can add to the same
     * total.
     */
    private void addCleanedBytes(long oldValue, long cleanedBytes) {
        this.cleanedBytes.addAndGet(cleanedBytes);
    }

    /**
     * Wires a group's three listeners to this fragment's totals; it runs on every onCreateView so
     * the groups always report to the current fragment.
     */
    private void bindCategory(JunkGroup category) {
        category.setSizeListener((o, n) -> this.addScannedBytes(o, n));
        category.setSelectedSizeListener((o, n) -> this.addReclaimableBytes(o, n));
        category.setRemovableSizeListener((o, c) -> this.addCleanedBytes(o, c));
    }

    private void showScanning() {
        scanningText.setVisibility(View.VISIBLE);
    }

    /**
     * Scan paths arrive on the background thread, so the label is updated through runOnUi.
     */
    private void showScanText(String text) {
        runOnUi(() -> setScanText(text));
    }

    /**
     * Builds the junk cleaner reminder from the given context, with getLabel returning null so the
     * item has no label text.
     */
    public static ReminderItemFactory junkReminder() {
        return c -> new ReminderItem(ReminderActionType.JUNK_CLEANER, c.getResources().getDrawable(R.drawable.junk_cleaner_icon), c.getString(R.string.junkCleanNotificationTicker), "", c.getString(R.string.junkCleanNotificationButton)) {
            @Override
            public String getLabel() {
                return null;
            }
        };
    }

    private void hideScanning() {
        scanningText.setVisibility(View.GONE);
    }

    private void setScanText(String text) {
        scanningText.setText(text);
    }

    @Override
    protected void runMode(String mode) {

    }

    private void onBackClick(View v) {
        popFragment();
    }

    private void onCleanClick(View v) {
        onImmediateStart();
    }

    /**
     * The result code is compared with ActivityResult ordinals; OK starts cleaning only while the
     * action button is enabled, and CANCELED sets the cancel flag so popFragment leaves without
     * the confirm dialog.
     */
    private void onCleanResult(Integer result) {
        if (result == null) {
            return;
        }
        if (result == ActivityResult.RESULT_OK.ordinal()) {
            if (actionButton.isEnabled()) {
                onImmediateStart();
            }
        } else if (result == ActivityResult.RESULT_CANCELED.ordinal()) {
            setCancelRequested(true);
            popFragment();
        }
    }

    /**
     * A count of exactly 1 starts a scan and applies the runtime mode, the same two steps
     * onCreateView takes when storage permission is already granted.
     */
    private void onStateChanged(Integer count) {
        if (count == null) {
            return;
        }
        if (count == 1) {
            startScan();
            handleRuntimeMode();
        }
    }

    /**
     * The size is always shown with two decimals in US format, so 1.5 appears as "1.50" with the
     * unit in its own label.
     */
    private void showJunkSize(FormattedSize junkSize) {
        junkSizeLabel.setText(String.format(Locale.US,"%.2f", junkSize.size));
        junkMeasureLabel.setText(junkSize.unit);
    }

    private void addScannedBytes(long oldValue, long newValue) {
        // One atomic add, so updates from other threads and a reset by onPreExecute are not lost.
        FormattedSize size = CleanerUtils.formatBytes(scannedBytes.addAndGet(newValue - oldValue));

        runOnUi(() -> showJunkSize(size));
    }

    /**
     * Same delta rule as scannedBytes, but the selected size is not shown on screen.
     */
    private void addReclaimableBytes(long oldValue, long newValue) {
        reclaimableBytes.addAndGet(newValue - oldValue);
    }

    /**
     * Each call replaces scanExecutor with a new task and starts it through startScanning.
     */
    protected void startScan() {
        scanExecutor = new BackgroundTask() {
            private void addGroups(List groups) {
                adapter.addGroups(groups);
            }

            private void showScanning() {
                JunkCleanerFragment.this.showScanning();
            }

            private void scanPathFound(String path) {
                JunkCleanerFragment.this.showScanText(path);
            }

            private void scanPathFoundNoUsage(String path) {
                JunkCleanerFragment.this.showScanText(path);
            }

            private void scanPathFoundLegacy(String path) {
                JunkCleanerFragment.this.showScanText(path);
            }

            private void hideScanning() {
                JunkCleanerFragment.this.hideScanning();
            }

            @Override
            public void execute() {
                // Every group is detached and marked unavailable and inactive before being shown,
                // so a group from an earlier scan starts disabled; on interrupt the loop stops
                // after the current group.
                List<JunkGroup> validCategories = new ArrayList<>();
                for (int i = 0; i < categories.size(); ++i) {
                    categories.get(i).onDetached();
                    categories.get(i).setAvailable(false);
                    categories.get(i).setActive(false);
                    validCategories.add(categories.get(i));

                    if (isInterrupted()) {
                        break;
                    }
                }

                // Groups reach the adapter on the UI thread, and only when the scan was not
                // interrupted.
                if (!isInterrupted()) {
                    runOnUi(() -> addGroups(validCategories));
                }

                runOnUi(this::showScanning);

                List<ListItem> installedApps = null;
                // From API 26 the usage-stats permission decides the boolean passed to
                // getInstalledApps; each path it visits is shown as scan text through the matching
                // callback.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (CleanerUtils.hasUsageStatsPermission(getActivity().getBaseContext())) {
                        installedApps = CleanerUtils.getInstalledApps(getActivity().getBaseContext(), true, this::scanPathFound);
                    } else {
                        installedApps = CleanerUtils.getInstalledApps(getActivity().getBaseContext(), false, this::scanPathFoundNoUsage);
                    }
                } else {
                    installedApps = CleanerUtils.getInstalledApps(getActivity().getBaseContext(), true, this::scanPathFoundLegacy);
                }

                runOnUi(this::hideScanning);

                // Interruption is checked before each group, so a stopped scan leaves the
                // remaining groups unpopulated.
                if (!isInterrupted()) {
                    for (JunkGroup category : categories) {
                        if (!isInterrupted()) {
                            category.populate(installedApps);
                        }
                    }
                }
            }

            @Override
            public void onExecutionFinished() {
                // A group that found nothing is unchecked so it adds nothing to the selection; any
                // other group becomes active and available.
                List<JunkGroup> validCategories = new ArrayList<>();
                for (int i = 0; i < categories.size(); ++i) {
                    if (categories.get(i).getSize() == 0) {
                        categories.get(i).setChecked(false);
                    } else {
                        categories.get(i).setActive(true);
                        categories.get(i).setAvailable(true);
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                // Each scan first clears all totals and empties the adapter, so it starts from
                // zero.
                scannedBytes.set(0);
                reclaimableBytes.set(0);
                cleanedBytes.set(0);
                adapter.clear();
            }
        };

        startScanning();
    }

    /**
     * Leaving is blocked while cleaning runs; with selected bytes and no cancel flag, a confirm
     * dialog is shown instead of leaving.
     */
    @Override
    public void popFragment() {
        if (getCleaningRunning()) {
            return;
        }

        if (!getCancelRequested() && reclaimableBytes.get() > 0) {
            OopsExitModalData dialog = new OopsExitModalData(getString(R.string.oopsJunkCleanerMsg),
                    getString(R.string.oopsJunkCleanerButtonOk),
                    getString(R.string.oopsExitModalButtonCancel), 1);
            showDialogFragment(dialog);
        } else {
            super.popFragment();
        }
    }

    @Override
    protected void showProgress() {
        super.showProgress();
        resultsView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void showResults() {
        super.showResults();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.junk_cleaner_fragment_view, container, false);

        // A new view starts with the cancel flag cleared, so the exit confirmation applies again.
        setCancelRequested(false);

        root.findViewById(R.id.backButton).setOnClickListener(v -> onBackClick(v));

        titleView = root.findViewById(R.id.cleanText);

        animationView = root.findViewById(R.id.animIcon);

        junkSizeLabel = root.findViewById(R.id.junkSizeTitleLabel);
        junkMeasureLabel = root.findViewById(R.id.junkMeasureTitleLabel);

        // The labels show the formatted size of 0 until the first scan report arrives.
        FormattedSize junkSize = CleanerUtils.formatBytes(0);
        junkSizeLabel.setText(String.format(Locale.US, "%.2f", junkSize.size));
        junkMeasureLabel.setText(junkSize.unit);

        // The five groups carry item ids 1 to 5 from their constructors and are populated and
        // cleaned in this list order.
        if (!categoriesAdded) {
            categories.add(new AppCacheJunk(getActivity(), R.drawable.clean_memory_icon, getString(R.string.cleanMemoryBlockText)));
            categories.add(new LogJunk(getActivity(), R.drawable.clean_cache_icon, getString(R.string.cleanLogsBlockText)));
            categories.add(new UnityJunk(getActivity(), R.drawable.clean_ad_icon, getString(R.string.cleanADBlockText)));
            categories.add(new ApkJunk(getActivity(), R.drawable.clean_old_apk_icon, getString(R.string.cleanOldAPKText)));
            categories.add(new MoreJunk(getActivity(), R.drawable.clean_more_icon, getString(R.string.cleanMoreText)));
            categoriesAdded = true;
        }

        for (JunkGroup category : categories) {
            bindCategory(category);
        }

        // A new adapter is created for each view, and stable ids require the groups' item ids to
        // stay fixed.
        adapter = new JunkAdapter(this.getContext());
        adapter.setHasStableIds(true);
        recyclerView = root.findViewById(R.id.junksList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        recyclerView.setAdapter(adapter);
        resultsView = recyclerView;

        emptyView = root.findViewById(R.id.junksEmptyView);
        progressView = root.findViewById(R.id.junksLoadingBar);

        // Before API 21 the spinner is tinted through a wrapped drawable; from API 21 a color
        // filter on the drawable is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable progressDrawable = DrawableCompat.wrap(((ProgressBar) progressView).getIndeterminateDrawable());
            DrawableCompat.setTint(progressDrawable, ContextCompat.getColor(getContext(), R.color.lightAccent2));
            ((ProgressBar) progressView).setIndeterminateDrawable(DrawableCompat.unwrap(progressDrawable));
        } else {
            ((ProgressBar) progressView).getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.lightAccent2), PorterDuff.Mode.SRC_IN);
        }

        actionButton = root.findViewById(R.id.cleanButton);

        titleView.setOnClickListener(v -> onCleanClick(v));
        titleView.setText(getString(R.string.junkCleanerBoostTitle));

        scanningText = root.findViewById(R.id.scanningProcessText);

        // The view model is scoped to the activity, so its result code and count can be set from
        // outside this fragment; observing with the view lifecycle owner stops updates once the
        // view is destroyed.
        ProgressViewModel progressViewModel = ViewModelProviders.of(getActivity()).get(ProgressViewModel.class);
        progressViewModel.getResultCode().observe(getViewLifecycleOwner(), this::onCleanResult);
        progressViewModel.getCount().observe(getViewLifecycleOwner(), this::onStateChanged);

        // Without storage permission the access screen is shown and no scan is started here.
        if (!CleanerUtils.hasStoragePermission(getContext())) {
            AccessOption accessOption = new AccessOption(getString(R.string.allowAccessHeaderBackTitle), R.drawable.allow_access_icon,
                    getString(R.string.allowAccessHeaderComment), true, getString(R.string.allowAccessPanelTitle),
                    getString(R.string.allowAccessActionBtnTitle));
            showAllowAccessFragment(accessOption);
        } else {
            startScan();
            handleRuntimeMode();
        }

        return root;
    }

    @Override
    public void onDestroy() {
        // Every group is reset when the fragment is destroyed, so the kept groups do not carry
        // items into a later use.
        for (JunkGroup group : categories) {
            group.reset();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected AdPlacement getNativePlacement() {
        return AdPlacement.JUNK_CLEANER_NATIVE;
    }

    @Override
    protected AdPlacement getInterstitialPlacement() {
        return AdPlacement.JUNK_CLEANER;
    }

    @Override
    protected boolean canShowInterstitial() {
        // Returning false means no interstitial is allowed on this screen.
        return false;
    }

    @Override
    protected void onImmediateStart() {
        // The clean time is recorded before any deletion starts.
        CleanReminderUtils.recordCleanTime(getContext(), CleanReminderUtils.CleanType.JUNK_CLEANER);

        YandexMetrica.reportEvent("Clean_Group", "{\"Junk_Cleaner_Clean\":\"Clicked\"}");

        // Each category's refresh does the cleaning, and cleaned bytes accumulate through the
        // removable-size listener. onPostExecute builds the completion screen from both totals and sets
        // the cancel flag, so a later pop skips the confirm dialog.
        cleanExecutor = new BackgroundTask() {
            @Override
            public void execute() {
                // Groups are refreshed one after another on the background thread, in the order of
                // the list.
                for (JunkGroup category : categories) {
                    category.refresh();
                }
            }

            @Override
            public void onPostExecute() {
                // The request carries reclaimableBytes as the amount to clean, while the title
                // text is filled with the formatted cleanedBytes.
                showCompletionFragment(new CleanRequest(getString(R.string.intermediate_cleaned), 1,
                        "junk_cleaner.json", reclaimableBytes.get(), getInterstitialPlacement(), getNativePlacement(), R.drawable.trashcan,
                        new CompletionData(R.drawable.junk_cleaner_complete_icon, getString(R.string.junkCleanerTitle),
                                getString(R.string.junkCleaningCompleteTitle, CleanerUtils.formatBytes(cleanedBytes.get()).toString()),
                                true)
                ));

                setCancelRequested(true);
            }
        };

        // startCleaning runs the task just stored in cleanExecutor, so the assignment must come
        // first.
        startCleaning();
    }

    @Override
    protected ReminderItemFactory getReminder() {
        return junkReminder();
    }
}

/*
 * Lists installed apps with their last update date and lets the user sort them, tick them and
 * uninstall the ticked ones one at a time. A scan task fills the adapter and then applies the
 * selected sort. A clean task walks the checked items on a worker, asks the UI thread to launch
 * the system uninstall screen for each one, and waits on a semaphore until onActivityResult
 * records the outcome. Each successful uninstall adds that app's size to a running total, which is
 * shown in a completion modal. The uninstall receiver is disabled and a progress dialog is shown
 * while the batch runs.
 */
package com.ralrilin.cleaner.uninstall;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.lifecycle.ViewModelProvider;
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
import com.ralrilin.cleaner.uninstallAppState.UninstallReceiver;
import com.ralrilin.cleaner.utils.CleanReminderUtils;
import com.ralrilin.cleaner.utils.CleanerUtils;
import com.ralrilin.cleaner.utils.FormattedSize;
import com.yandex.metrica.YandexMetrica;

import timber.log.Timber;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class AppManagerFragment extends BaseCleanFragment<LinearElementAdapter>
        implements ItemListener {

    /**
     * released when the uninstall activity has returned a result
     */
    private final Semaphore uninstallSignal = new Semaphore(0);
    /**
     * package name of the uninstalling application
     */
    private volatile String pendingPackage = "";
    /**
     * delete flag for the last processed application
     */
    private final AtomicBoolean lastDeleted = new AtomicBoolean(false);
    /**
     * at least one uninstalled application
     */
    private final AtomicBoolean anyDeleted = new AtomicBoolean(false);

    /**
     * Read by the scan task's onPostExecute, so it must be assigned before loadPackageInfo runs.
     */
    private RadioGroup sortSelectors;
    /**
     * Scoped to the activity, so any component of the same activity that asks for this view model
     * type gets this instance and the intents offered to it here.
     */
    private UninstallAnimModalDialogVM viewModel;
    /**
     * Created in the clean task's onPreExecute and dismissed when the view is destroyed.
     */
    private UninstallAnimModalDialog cleaningDialog = null;

    @Override
    public void onItemClicked(ListItem item) {

    }

    @Override
    public void onItemRemoved(ListItem item) {
        // OK
    }

    @Override
    public void onItemAdded(ListItem item) {
        // OK
    }

    @Override
    public void onItemCheckChanged(ListItem item, boolean checked) {
        // Routed through runOnUi so the button text is always changed on the UI thread, whichever
        // thread reports the change.
        runOnUi(this::updateDeleteButton);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1000 is the request code that startUninstall uses, so this branch only handles uninstall
        // results.
        if (requestCode == 1000) {

            Timber.tag("QWERTY").d("code = APP+DELETING, 1");

            // When the fragment is not added, both flags stay as they were. lastDeleted was
            // cleared after the previous item, so this item counts as not removed.
            if (isAdded()) {

                Timber.tag("QWERTY").d("code = APP+DELETING, 2");


                // With EXTRA_RETURN_RESULT set, the uninstall screen reports RESULT_OK only when
                // the package was removed. A cancel or a failure returns a different code.
                if (resultCode == Activity.RESULT_OK) {
                    Timber.tag("QWERTY").d("code = APP+DELETING, 2 true");
                    anyDeleted.set(true);
                    lastDeleted.set(true);
                } else {
                    Timber.tag("QWERTY").d("code = APP+DELETING, 2 false");
                    lastDeleted.set(false);
                }
            }
            // Wakes the worker blocked in uninstallSignal.acquire(), also when the result arrives
            // while the fragment is not added.
            uninstallSignal.release();
        }
    }

    /**
     * one of the sorting modes changed
     *
     * @param group
     * @param checked
     */
    private void onSortChanged(RadioGroup group, int checked) {
        applySort(checked);
    }

    /**
     * button clicked
     *
     * @param clickedView
     */
    private void onDeleteClicked(View clickedView) {
        onImmediateStart();
    }

    private void updateDeleteButton() {
        // The checked count is read fresh on every call, so the label follows each tick and
        // untick.
        actionButton.setText(getString(R.string.appManagerButtonText, adapter.getCheckedCount()));
    }

    private void applySort(int sortId) {
        // Date and size sort in descending order (newest or largest first), and name sorts
        // ascending while ignoring case. For example, sizes 10, 50 and 20 become 50, 20, 10. Any
        // other id, such as -1 when no selector is checked, leaves the order unchanged.
        switch (sortId) {
            case R.id.sortByDateSelector:
                Collections.sort(adapter.getItems(), (o1, o2) -> Long.compare(o2.timestamp, o1.timestamp));
                break;

            case R.id.sortByNameSelector:
                Collections.sort(adapter.getItems(), (o1, o2) -> o1.title.compareToIgnoreCase(o2.title));
                break;

            case R.id.sortBySizeSelector:
                Collections.sort(adapter.getItems(), (o1, o2) -> Long.compare(o2.sizeBytes, o1.sizeBytes));
                break;

            default:
                break;
        }

        // Runs for every id, including the default branch, so the whole list is redrawn after any
        // sort request.
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.app_manager_fragment_view, container, false);

        fragmentView.findViewById(R.id.backButton).setOnClickListener(this::onBackClicked);

        sortSelectors = fragmentView.findViewById(R.id.sortingSelectors);
        sortSelectors.setOnCheckedChangeListener(this::onSortChanged);

        // The adapter must exist before loadPackageInfo below, because the scan task clears it and
        // then fills it.
        adapter = new LinearElementAdapter(this);
        recyclerView = fragmentView.findViewById(R.id.elementsList);
        DividerItemDecoration itemDecorator = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        itemDecorator.setDrawable(androidx.appcompat.content.res.AppCompatResources.getDrawable(getContext(), R.drawable.gradient_separator));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(itemDecorator);
        recyclerView.setAdapter(adapter);

        resultsView = fragmentView.findViewById(R.id.elementsView);
        emptyView = fragmentView.findViewById(R.id.elementsEmptyView);
        progressView = fragmentView.findViewById(R.id.loadingView);

        actionButton = fragmentView.findViewById(R.id.deleteButton);
        actionButton.setOnClickListener(this::onDeleteClicked);
        actionButton.setText(getString(R.string.appManagerButtonText, 0));

        loadPackageInfo();
        handleRuntimeMode();
        viewModel = new ViewModelProvider(requireActivity()).get(UninstallAnimModalDialogVM.class);

        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        if (adManager != null) {
            // Cancels any ad show that is still pending, so it cannot fire after the view is gone.
            adManager.cancelPendingShow();
        }
        adManager = null;

        if (cleaningDialog != null) {
            // dismissAllowingStateLoss avoids the exception a plain dismiss throws once the state
            // has already been saved.
            cleaningDialog.dismissAllowingStateLoss();
        }
        cleaningDialog = null;
        super.onDestroyView();
    }

    /**
     * back button clicked
     *
     * @param clickedView
     */
    private void onBackClicked(View clickedView) {
        popFragment();
    }

    @Override
    protected AdPlacement getNativePlacement() {
        return AdPlacement.APP_MANAGER_NATIVE;
    }

    @Override
    protected AdPlacement getInterstitialPlacement() {
        return AdPlacement.APP_MANAGER;
    }

    @Override
    protected boolean canShowInterstitial() {
        return false;
    }

    @Override
    protected void onImmediateStart() {
        // Written only in the worker loop and read in onPostExecute after the loop ends. For
        // example, if two ticked apps are 30000000 and 20000000 bytes and the second uninstall is
        // cancelled, the total ends at 30000000.
        final AtomicLong freedBytes = new AtomicLong(0);
        YandexMetrica.reportEvent("Clean_Group", "{\"App_Manager_Clean\":\"Clicked\"}");
        cleanExecutor = new BackgroundTask() {
            private void startUninstall(Intent uninstallIntent) {
                // Request code 1000 ties the result back to onActivityResult.
                startActivityForResult(uninstallIntent, 1000);
            }

            @Override
            public void execute() {
                // Each pass blocks until the user answers the system dialog, so at most one
                // uninstall screen is open at a time.
                for (ListItem item : adapter.getCheckedItems()) {
                    if (isInterrupted()) {
                        break;
                    }

                    try {
                        // Marked before each uninstall request; onFinish resets it to false.
                        CleanReminderUtils.setAppRemoved(getContext(), true);
                        Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
                        // sizeLabel carries the package name here; the scan passes the same field
                        // to getPackageInfo.
                        uninstallIntent.setData(Uri.parse(String.format(Locale.US, "package:%s", item.sizeLabel)));
                        uninstallIntent.putExtra(Intent.EXTRA_RETURN_RESULT, true);

                        pendingPackage = item.sizeLabel;
                        // The activity is started on the UI thread while this worker waits below.
                        runOnUi(() -> startUninstall(uninstallIntent));

                        // The semaphore starts with no permits, so this call waits until
                        // onActivityResult releases one. Each result releases exactly once, which
                        // pairs every acquire with a single uninstall.
                        uninstallSignal.acquire();
                        if (lastDeleted.get()) {
                            freedBytes.set(freedBytes.get() + item.sizeBytes);
                            // Clearing the flag right after counting keeps the next item from
                            // inheriting this result.
                            lastDeleted.set(false);
                        }

                        // The item is removed from the list whatever the outcome, so a cancelled
                        // app also disappears. An interrupt during the wait skips this removal and
                        // logs the exception instead.
                        adapter.removeItem(item);
                    } catch (InterruptedException e) {
                        AppLogger.getInstance().logThrowable(this, LogLevel.ERROR, e);
                    }

                }
            }

            @Override
            public void onExecutionFinished() {
                // switching results display
                showResults();

            }

            @Override
            protected void onFinish() {
                Log.d("123", "onFinal: " + CleanReminderUtils.isAppRemoved(getContext()));
                PackageManager pm = Application.getAppContext().getPackageManager();
                // Re-enables UninstallReceiver, which onPreExecute disables; DONT_KILL_APP keeps the
                // process alive while the state changes.
                if (pm != null) {
                    pm.setComponentEnabledSetting(
                            new ComponentName(Application.getAppContext(), UninstallReceiver.class),
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP);
                }
                CleanReminderUtils.setAppRemoved(getContext(), false);
            }

            @Override
            public void onPostExecute() {
                // The dialog view model gets StartUninstall if any package was removed during this
                // fragment's life, otherwise Dismiss; then the freed size is shown.
                if (anyDeleted.get()) {
                    if (viewModel != null) {
                        viewModel.getIntents().offer(UninstallAnimModalDialogVM.UserIntent.StartUninstall.INSTANCE);
                    }

                } else {
                    if (viewModel != null) {
                        viewModel.getIntents().offer(UninstallAnimModalDialogVM.UserIntent.Dismiss.INSTANCE);
                    }
                }
                // The freed total is formatted into a size and unit pair for the completion modal.
                FormattedSize size = CleanerUtils.formatBytes(freedBytes.get());
                showCompletionModal(new SizeInfo(getString(R.string.appManagerCompleteTitle), size.size, size.unit));
            }

            @Override
            protected void onPreExecute() {
                PackageManager pm = Application.getAppContext().getPackageManager();
                if (pm != null) {
                    pm.setComponentEnabledSetting(
                            new ComponentName(Application.getAppContext(), UninstallReceiver.class),
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                }

                // The dialog is attached to this fragment's child manager and is dismissed again
                // in onDestroyView.
                cleaningDialog = new UninstallAnimModalDialog();
                cleaningDialog.show(getChildFragmentManager(), "CLEANING_ANIMATION_DIALOG");
            }

        };

        startCleaning();
    }

    @Override
    protected void runMode(String modeName) {

    }

    protected void loadPackageInfo() {
        // creating executor
        scanExecutor = new BackgroundTask() {
            @Override
            public void execute() {

                PackageManager pm = getContext().getPackageManager();

                for (ListItem item : CleanerUtils.getInstalledApps(getContext(), true, null)) {
                    try {
                        // The package's last update time is formatted as two-digit day, two-digit
                        // month and four-digit year, separated by dots, in the US locale.
                        item.description = new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(pm.getPackageInfo(item.sizeLabel,
                                0).lastUpdateTime);
                        // Every app starts unticked, so the delete button count begins at zero.
                        item.checked = false;
                        adapter.addItem(item);
                    } catch (PackageManager.NameNotFoundException unexpectedException) {
                        AppLogger.getInstance().logThrowable(this, LogLevel.ERROR, unexpectedException);
                    }

                    // Interruption is checked only after each app, so an interrupt still lets the
                    // current app be added.
                    if (isInterrupted()) {
                        break;
                    }
                }
            }

            @Override
            public void onPostExecute() {
                // Applies whichever sort radio button is checked once all the apps are in.
                applySort(sortSelectors.getCheckedRadioButtonId());
            }

            @Override
            public void onPreExecute() {
                // Clearing first keeps a repeated scan from listing the same apps twice.
                adapter.clear();
            }
        };

        // starting scanning phase
        startScanning();
    }

}

/*
 * Lists clearable notifications from other apps, as stored by the notification listener, and lets
 * the user dismiss them by swiping or in bulk. The scan task broadcasts a GET_ALL request within
 * the app, then blocks on a semaphore for up to five seconds. ResponseReceiver releases that
 * semaphore after parsing the stored notification JSON into a shared list, and the task builds
 * adapter rows from that list. Removals go out as REMOVE broadcasts carrying each row's payload;
 * the clean task sends one per checked row and then opens a completion screen. The receiver must
 * be registered before setupLoader starts the scan, which is the order onCreateView uses.
 */
package com.ralrilin.cleaner.notificationCleaner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.Application;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.ads.AdPlacement;
import com.ralrilin.cleaner.analytics.AppLogger;
import com.ralrilin.cleaner.analytics.LogLevel;
import com.ralrilin.cleaner.completion.BackgroundTask;
import com.ralrilin.cleaner.completion.BaseCleanFragment;
import com.ralrilin.cleaner.list.ItemListener;
import com.ralrilin.cleaner.list.LinearElementAdapter;
import com.ralrilin.cleaner.list.ListItem;
import com.ralrilin.cleaner.main.user.settings.SettingsFragment;
import com.ralrilin.cleaner.utils.CleanReminderUtils;
import com.ralrilin.cleaner.utils.CleanerUtils;
import com.yandex.metrica.YandexMetrica;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class NotificationCleanerFragment extends BaseCleanFragment<LinearElementAdapter> implements ItemListener {

    /**
     * Registered on the application context in onCreateView and unregistered by the scan task once
     * its wait ends.
     */
    private ResponseReceiver responseReceiver = new ResponseReceiver();
    /**
     * Starts with zero permits, so the scan blocks until ResponseReceiver releases one or the
     * timeout passes.
     */
    private Semaphore responseSemaphore = new Semaphore(0);
    /**
     * Filled by ResponseReceiver and iterated by the scan task; the copy-on-write list lets
     * iteration continue even if the receiver clears and refills it meanwhile.
     */
    private volatile List<NotificationData> stackedNotifications = new CopyOnWriteArrayList<>();

    /**
     * The summary row is recognised by its sizeLabel equal to the app's own package, and removing
     * it turns the summary off; every other row produces a REMOVE broadcast carrying the payload
     * chosen during the scan.
     */
    private void removeNotification(ListItem item) {
        if (item.sizeLabel != null && item.sizeLabel.equals(Application.packageName)) {
            NotificationCleaner.disableSummary(getContext());
        } else {

            Intent intent = new Intent("com.procleaner.notifications.executor.event");
            // Restricting the broadcast to this package keeps the removal request inside the app.
            intent.setPackage(getContext().getPackageName());
            intent.putExtra("com.procleaner.notifications.event.action", NotificationListener.NotificationAction.REMOVE.getAction());
            intent.putExtra("com.procleaner.notifications.executor.remove", item.payload);
            getContext().sendBroadcast(intent);
        }
    }

    private void onBackClicked(View view) {
        popFragment();
    }

    private void onSettingsClicked(View view) {
        addFragment(getChildFragmentManager(), new SettingsFragment());
    }

    private void onCleanClicked(View view) {
        onImmediateStart();
    }

    private void updateEmptyState() {
        // Reports the EMPTY summary event with null data; it is called after a scan, after each
        // swipe and after cleaning.
        NotificationCleaner.handleEvent(getContext(), null, NotificationCleaner.SummaryEvent.EMPTY);
    }

    @Override
    public void onItemClicked(ListItem item) {
        PackageManager packageManager = getContext().getPackageManager();
        // For other rows, sizeLabel holds the owning package; when that package has no launcher
        // activity the launch intent is null and the click does nothing.
        if (item != null && item.sizeLabel != null && item.sizeLabel.equals(Application.packageName)) {
            // The app's own summary entry has nothing to launch
        } else {
            Intent launchIntent = packageManager.getLaunchIntentForPackage(item.sizeLabel);
            if (launchIntent != null) {
                startActivity(launchIntent);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CleanReminderUtils.recordCleanTime(getContext(), CleanReminderUtils.CleanType.NOTIFICATIONS_CLEANER);
        View fragmentView = inflater.inflate(R.layout.notification_cleaner_fragment, container, false);
        titleView = fragmentView.findViewById(R.id.cleanText);
        animationView = fragmentView.findViewById(R.id.animIcon);
        fragmentView.findViewById(R.id.backButton).setOnClickListener((v) -> onBackClicked(v));
        fragmentView.findViewById(R.id.settingsButton).setOnClickListener((v) -> onSettingsClicked(v));
        adapter = new LinearElementAdapter(this, Arrays.asList(1, 3));

        recyclerView = fragmentView.findViewById(R.id.notificationsList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        resultsView = recyclerView;
        // Drag flags of 0 disable reordering, so a swipe left or right is the only gesture, and it
        // dismisses the row.
        ItemTouchHelper.SimpleCallback swipeHandler = new ItemTouchHelper.SimpleCallback(0,
                ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The row is read before it is removed from the adapter, because afterwards the
                // same position would point at a different row.
                int adapterPosition = viewHolder.getAdapterPosition();
                ListItem item = adapter.getItem(adapterPosition);
                removeNotification(item);
                adapter.removeItem(item);
                updateEmptyState();
                showResults();
            }
        };
        new ItemTouchHelper(swipeHandler).attachToRecyclerView(recyclerView);
        emptyView = fragmentView.findViewById(R.id.notificationsEmptyView);
        progressView = fragmentView.findViewById(R.id.loadingView);
        actionButton = fragmentView.findViewById(R.id.cleanButton);
        titleView.setOnClickListener((v) -> onCleanClicked(v));
        // RECEIVER_NOT_EXPORTED limits delivery to this app's own broadcasts; registering here,
        // before setupLoader, ensures the GET_ALL reply cannot arrive before anything is
        // listening.
        getContext().getApplicationContext().registerReceiver(responseReceiver,
                new IntentFilter("com.procleaner.notifications.response"), Context.RECEIVER_NOT_EXPORTED);
        // Without listener access the dialog asks the user to grant it, but the scan still runs
        // and finds whatever was stored earlier.
        if (!NotificationListenerUtils.isListenerEnabled(getContext())) {
            NotificationListenerUtils.showPermissionDialog(getContext());
        }
        setupLoader();
        handleRuntimeMode();
        return fragmentView;
    }

    @Override
    protected AdPlacement getNativePlacement() {
        return AdPlacement.NOTIFICATIONS_CLEANER_NATIVE;
    }

    @Override
    protected AdPlacement getInterstitialPlacement() {
        return AdPlacement.NOTIFICATION_CLEANER;
    }

    protected void setupLoader() {
        scanExecutor = new BackgroundTask() {
            @Override
            public void execute() {
                // Asks the listener side for every stacked notification; the reply arrives through
                // ResponseReceiver.
                Intent intent = new Intent("com.procleaner.notifications.executor.event");
                intent.setPackage(getContext().getPackageName());
                intent.putExtra("com.procleaner.notifications.event.action", NotificationListener.NotificationAction.GET_ALL.getAction());
                getContext().sendBroadcast(intent);
                try {
                    // The result of tryAcquire is ignored, so after five seconds with no reply the
                    // scan goes on with the list as it stands, which is empty after onPreExecute.
                    responseSemaphore.tryAcquire(5, TimeUnit.SECONDS);
                    getContext().getApplicationContext().unregisterReceiver(responseReceiver);
                    // Drains any extra permits left by repeated replies, so a later wait starts
                    // again from zero.
                    responseSemaphore.drainPermits();
                } catch (InterruptedException e) {
                    return;
                }
                if (stackedNotifications == null) {
                    return;
                }
                // When enabled, the summary row is added first, ahead of all app rows.
                if (NotificationCleaner.isSummaryEnabled(getContext())) {
                    // Setting sizeLabel to the app's own package marks this row for the summary
                    // handling in onItemClicked, removeNotification and the clean task.
                    ListItem summaryItem = new ListItem(ContextCompat.getDrawable(getContext(), R.mipmap.ic_launcher),
                            Application.appName, getResources().getString(R.string.junkCleanNotificationFirstRun),
                            Application.packageName, null, 0L, true);
                    adapter.addItem(summaryItem);
                }
                PackageManager packageManager = getContext().getPackageManager();
                for (NotificationData nd : stackedNotifications) {
                    try {
                        String pack = nd.packageName;
                        ApplicationInfo appInfo = packageManager.getApplicationInfo(pack, 0);
                        // Notifications from this app and non-clearable ones are skipped. A
                        // package that is no longer installed throws at getApplicationInfo and is
                        // logged rather than listed.
                        if (pack.equals(Application.packageName) || !nd.clearable) {
                            continue;
                        }
                        // On API 20 and later the payload is the notification key, and before that
                        // it is the id; removeNotification sends this payload as the removal
                        // extra.
                        ListItem appItem = new ListItem(CleanerUtils.getAppIcon(packageManager, appInfo),
                                appInfo.loadLabel(packageManager).toString(), nd.text, pack,
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? nd.key : nd.id, 0L, nd, true);
                        adapter.addItem(appItem);
                    } catch (PackageManager.NameNotFoundException nnfe) {
                        AppLogger.getInstance().logThrowable(this, LogLevel.ERROR, nnfe);
                    }
                    // Interruption is checked once per notification, so a cancelled scan stops
                    // after the current entry.
                    if (isInterrupted()) {
                        break;
                    }
                }
                updateEmptyState();
            }

            @Override
            public void onPreExecute() {
                // Clearing both the rows and the list first keeps a rescan from duplicating
                // entries.
                adapter.clear();
                if (stackedNotifications != null) {
                    stackedNotifications.clear();
                }
            }
        };
        startScanning();
    }

    @Override
    protected void onImmediateStart() {
        CleanReminderUtils.recordCleanTime(getContext(), CleanReminderUtils.CleanType.NOTIFICATIONS_CLEANER);
        YandexMetrica.reportEvent("Clean_Group", "{\"Notification_Cleaner_Clean\":\"Clicked\"}");
        cleanExecutor = new BackgroundTask() {
            @Override
            public void execute() {
                // Only rows that are still checked are removed. The summary row turns the summary
                // off here and again inside removeNotification.
                for (ListItem item : adapter.getCheckedItems()) {
                    if (item.checked) {
                        if (item.sizeLabel != null && item.sizeLabel.equals(Application.packageName)) {
                            NotificationCleaner.disableSummary(getContext());
                        }
                        removeNotification(item);
                    }
                    // A cancelled clean stops after the current row, leaving the remaining checked
                    // rows in place.
                    if (isInterrupted()) {
                        break;
                    }
                }
            }

            @Override
            public void onPostExecute() {
                updateEmptyState();
                // Once the removal loop stops, shows the completion screen with the presenter's
                // native ad.
                CompletionFragment completionFragment = new CompletionFragment();
                completionFragment.setNativeAd(adManager.getNativeAd());
                // The fragment manager is null once this fragment is detached, and then no
                // completion screen is shown. commitAllowingStateLoss avoids the exception a plain
                // commit throws after state has been saved.
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.add(R.id.menuFrame, completionFragment);
                    transaction.addToBackStack(completionFragment.getTag());
                    transaction.commitAllowingStateLoss();
                }
            }
        };
        startCleaning();
    }

    @Override
    protected void runMode(String status) {

    }

    @Override
    public void onItemAdded(ListItem listItem) {

    }

    @Override
    public void onItemRemoved(ListItem listItem) {

    }

    @Override
    public void onItemCheckChanged(ListItem listItem, boolean b) {

    }

    @Override
    protected boolean isImmediateAllowed() {
        // Returning false means cleaning only starts from an explicit tap, never automatically.
        return false;
    }

    @Override
    protected boolean isInterstitialAllowed() {
        // Allows an interstitial at most once every 12 hours (12*60*60*1000 = 43,200,000 ms), or
        // immediately when no time is stored. A true result stores the current time, so the check
        // itself counts as a showing: last at T, a call at T+43,200,001 returns true and stores
        // that time, and a call one second later returns false.
        SharedPreferences preferences = getContext().getSharedPreferences("procleaner.notification_cleaner.preferences", Context.MODE_PRIVATE);
        long lastAdPresentingTime = preferences.getLong("lastAdPresentingTime", 0L);
        boolean isNotificationEnabled = lastAdPresentingTime == 0 ||
                System.currentTimeMillis() > lastAdPresentingTime + 12 * 60 * 60 * 1000;
        if (isNotificationEnabled) {
            SharedPreferences.Editor editor = getContext().getSharedPreferences("procleaner.notification_cleaner.preferences", Context.MODE_PRIVATE).edit();
            editor.remove("lastAdPresentingTime");
            editor.putLong("lastAdPresentingTime", System.currentTimeMillis());
            editor.apply();
        }
        return isNotificationEnabled;
    }

    /**
     * Handles replies to the scan's GET_ALL request and ignores every other action.
     */
    private class ResponseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationListener.NotificationAction action = NotificationListener.NotificationAction
                    .fromAction(intent.getStringExtra("com.procleaner.notifications.event.action"));
            // A missing or unrecognised action string maps to null, and the broadcast is dropped.
            if (action == null) {
                return;
            }
            switch (action) {
                case GET_ALL:
                    // The list is cleared and then rebuilt from every value in the stacked storage
                    // preferences. A value that is not a string or not valid JSON is logged and
                    // skipped, so one bad entry does not stop the rest.
                    stackedNotifications.clear();
                    SharedPreferences preferences = context.getSharedPreferences("procleaner.notifications.storage.stacked",
                            Context.MODE_PRIVATE);
                    for (Object value : preferences.getAll().values()) {
                        try {
                            stackedNotifications.add(NotificationData.fromJson((String) value));
                        } catch (Exception e) {
                            AppLogger.getInstance().logThrowable(this, LogLevel.ERROR, e);
                        }
                    }
                    // Wakes the waiting scan task only after the list is fully rebuilt.
                    responseSemaphore.release();
                    break;
                default:
                    break;
            }
        }
    }
}

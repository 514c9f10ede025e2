/*
 * Runs a scan job and a clean job on their own threads, each driving a BackgroundTask that a
 * subclass assigns, and then stacks completion screens over itself in menuFrame. startScanning and
 * startCleaning start threads for scanTask and cleanTask. Both jobs take taskLock and then
 * workLock, so only one job works at a time, and onDestroy waits on taskLock before clearing
 * hostActivity and destroying the ad manager. Jobs reach views only through tasks posted to the UI
 * thread. The clean job also loads and shows an interstitial, stores its end time in shared
 * preferences under a per-class key and may broadcast a reminder.
 */
package com.ralrilin.cleaner.completion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.ralrilin.cleaner.Application;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.ads.AdManager;
import com.ralrilin.cleaner.ads.AdPlacement;
import com.ralrilin.cleaner.access.AccessOption;
import com.ralrilin.cleaner.access.AllowAccessFragment;
import com.ralrilin.cleaner.analytics.AppLogger;
import com.ralrilin.cleaner.analytics.ButtonAction;
import com.ralrilin.cleaner.analytics.LogLevel;
import com.ralrilin.cleaner.fragmentWrapper.OopsExitModalData;
import com.ralrilin.cleaner.main.reminder.ReminderItem;
import com.ralrilin.cleaner.main.reminder.ReminderItemFactory;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseCleanFragment<T extends RecyclerView.Adapter> extends Fragment {
    /**
     * Told of attach and detach together with fragmentKey. Both are set by setListener, and a null
     * listener skips both callbacks.
     */
    private FileActionListener listener;
    protected T adapter;
    private String fragmentKey;
    protected View progressView;
    protected View resultsView;
    protected View emptyView;
    protected RecyclerView recyclerView;
    protected Button actionButton;
    protected TextView titleView;
    protected LottieAnimationView animationView;
    /**
     * Both executors are assigned by subclasses. Each worker field holds the job thread while the
     * job runs and is null when idle, which the start methods use to refuse a second start.
     */
    protected BackgroundTask scanExecutor;
    protected BackgroundTask cleanExecutor;
    protected AdManager adManager;
    protected PopMode popMode = PopMode.POP_MAIN;
    /**
     * Captured in onCreate, returned by getContext and cleared in onDestroy while taskLock is
     * held, so a job holding the lock still sees it set.
     */
    private Activity hostActivity;
    /**
     * Held by each job from start to end and by onDestroy, so destruction waits for a running job
     * to release it.
     */
    private final Semaphore taskLock = new Semaphore(1);
    /**
     * Taken second by both jobs, always after taskLock; keeping that same order in both keeps them
     * from deadlocking on each other.
     */
    private final Semaphore workLock = new Semaphore(1);
    /**
     * Set only when a clean run reached its end without isInterrupted() reporting true; reported to
     * the listener on detach.
     */
    private final AtomicBoolean lastRunCompleted = new AtomicBoolean(false);
    /**
     * Written and read only through setCancelRequested and getCancelRequested.
     */
    private final AtomicBoolean cancelRequested = new AtomicBoolean(false);
    /**
     * True from the first statement of the clean job until the last step of its finally, including
     * while it waits for the locks.
     */
    private final AtomicBoolean cleaningRunning = new AtomicBoolean(false);

    /**
     * Replaces whatever is in menuFrame with the fragment and records the change on the back
     * stack. A fragment that is already added is left alone, and nothing is logged for it.
     */
    public static void addFragmentInternal(FragmentManager fm, ButtonAction buttonAction, final Fragment fragment, Bundle bundle) {
        if (fragment.isAdded()) {
            return;
        }
        // A null bundle becomes an empty one, so the fragment always gets non-null arguments from
        // here.
        Bundle arguments = bundle == null ? new Bundle() : bundle;
        fragment.setArguments(arguments);
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.menuFrame, fragment);
        transaction.addToBackStack(fragment.getTag());
        // Commits even after the activity has saved its state, in which case the change can be
        // lost on restore.
        transaction.commitAllowingStateLoss();
        // Analytics are logged only after the transaction, and only when an action is given. The
        // fragment has no context yet here, so the application's is used.
        if (buttonAction != null) {
            AppLogger.getInstance().logEvent(Application.getAppContext(), buttonAction);
        }
    }

    public static void addFragment(FragmentManager manager, Fragment fragment) {
        addFragmentInternal(manager, null, fragment, null);
    }

    public static void addFragmentWithArguments(FragmentManager manager, Fragment fragment, Bundle bundle) {
        addFragmentInternal(manager, null, fragment, bundle);
    }

    public static void addFragmentWithAnalytics(FragmentManager manager, ButtonAction buttonAction, Fragment fragment) {
        addFragmentInternal(manager, buttonAction, fragment, null);
    }

    /**
     * Needs hostActivity, so it works only between onCreate and onDestroy. The remove and put go
     * in one editor, and apply writes to disk in the background.
     */
    private void saveLastCleaningTime(long endTime) {
        String key = getPreferenceKey();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(hostActivity.getBaseContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.putLong(key, endTime);
        editor.apply();
    }

    /**
     * Uses add, not replace, so the calling fragment stays under the completion screen. Every
     * screen shares one back-stack name. Without a fragment manager it only logs an error.
     */
    private void showFragment(NativeAdFragment fragment) {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.menuFrame, fragment);
            ft.addToBackStack("NotificationCleanerCompletionFragmentView");
            ft.commitAllowingStateLoss();
        } else {
            AppLogger.getInstance().logObject(this, LogLevel.ERROR, "Can't show completion fragment. Fragment manager is undefined");
        }
    }

    /**
     * Keyed by the runtime subclass name, so each screen keeps its own time; a subclass named
     * JunkFragment gets JunkFragment_fragmentLastCleaningTime.
     */
    private String getPreferenceKey() {
        String id = "fragmentLastCleaningTime";
        String className = this.getClass().getSimpleName();
        return String.format(Locale.US, "%s_%s", className, id);
    }

    /**
     * POP_BACK removes only the top entry. POP_MAIN pops every back-stack entry, since a null name
     * with the inclusive flag matches all of them. Any other mode does nothing.
     */
    public void popFragment() {
        switch (this.popMode) {
            case POP_BACK:
                getFragmentManager().popBackStack();
                break;
            case POP_MAIN:
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Drops r when the fragment has no activity or is not added, so UI work posted after detach is
     * skipped without notice. runOnUiThread runs r at once when already on the UI thread.
     */
    public final void runOnUi(Runnable r) {
        Activity activity = getActivity();
        if (activity != null && isAdded()) {
            activity.runOnUiThread(r);
        }
    }

    protected void setPopMode(PopMode popMode) {
        this.popMode = popMode;
    }

    public void setCancelRequested(boolean cancelRequested) {
        this.cancelRequested.set(cancelRequested);
    }

    /**
     * Used after a clean run to hide all three panels.
     */
    protected void hideResults() {
        progressView.setVisibility(View.GONE);
        resultsView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    public void setListener(String fragmentKey, FileActionListener listener) {
        this.fragmentKey = fragmentKey;
        this.listener = listener;
    }

    /**
     * The title and animation are touched only when both are set, so a screen may leave either one
     * null.
     */
    protected void showProgress() {
        actionButton.setEnabled(false);
        if (titleView != null && animationView != null) {
            titleView.setEnabled(false);
            animationView.pauseAnimation();
        }
        progressView.setVisibility(View.VISIBLE);
        resultsView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Picks the panel by the adapter's current count, so it must run after the adapter is updated:
     * zero items shows emptyView, and any other count shows resultsView.
     */
    protected void showResults() {
        progressView.setVisibility(View.GONE);
        if (adapter.getItemCount() == 0) {
            resultsView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            resultsView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        actionButton.setEnabled(true);
        if (titleView != null && animationView != null) {
            titleView.setEnabled(true);
            animationView.playAnimation();
        }
    }

    /**
     * The access screen gets no native ad, unlike the other completion screens.
     */
    protected void showAllowAccessFragment(AccessOption opt) {
        Bundle args = new Bundle();
        args.putInt("ViewIconExtra", opt.iconRes);
        args.putString("ViewTitleExtra", opt.title);
        args.putString("ViewLargeTitleExtra", opt.summary);
        args.putBoolean("ViewTitlePanel", opt.visible);
        args.putString("TitlePanelMsgExtra", opt.message);
        args.putString("ButtonTitleExtra", opt.buttonText);
        AllowAccessFragment window = new AllowAccessFragment();
        window.setArguments(args);
        window.setNativeAd(null);
        this.showFragment(window);
    }

    protected void showInfoFragment(CompletionData info) {
        Bundle args = new Bundle();
        args.putInt("ViewIconExtra", info.icon);
        args.putString("ViewTitleExtra", info.title);
        args.putString("ViewLargeTitleExtra", info.largeTitle);
        args.putString("ViewMessageExtra", info.message);
        args.putString("ViewCommentExtra", info.comment);
        CompletionFragment window = new CompletionFragment();
        window.setArguments(args);
        // Requires adManager, which exists only after onCreate.
        window.setNativeAd(this.adManager.getNativeAd());
        this.showFragment(window);
    }

    protected void showCompletionModal(SizeInfo sizeInfo) {
        Bundle args = new Bundle();
        args.putString("ViewTitleExtra", sizeInfo.title);
        args.putDouble("ViewSizeExtra", sizeInfo.size);
        args.putString("ViewMeasureExtra", sizeInfo.unit);
        CompletionModalFragment window = new CompletionModalFragment();
        window.setArguments(args);
        window.setNativeAd(this.adManager.getNativeAd());
        this.showFragment(window);
    }

    /**
     * The key strings are what the receiving fragment reads, so changing a key here alone breaks
     * that screen.
     */
    protected void showCompletionFragment(CleanRequest request) {
        Bundle args = new Bundle();
        args.putString("clean_description", request.title);
        args.putString("clean_complete_description", request.label);
        args.putInt("type_of_counter", request.counterType);
        args.putLong("enumerated_value", request.size);
        args.putString("animation_asset_name", request.path);
        args.putSerializable("interstitioal_id", request.interstitialPlacement);
        args.putSerializable("native_id", request.nativePlacement);
        args.putParcelable("completion_data_extras", request.completionData);
        args.putBoolean("can_show_enumerated", request.showCounter);
        args.putInt("end_anim_icon", request.endIcon);
        IntermediateCompletionFragment window = new IntermediateCompletionFragment();
        window.setArguments(args);
        window.setNativeAd(this.adManager.getNativeAd());
        this.showFragment(window);
    }

    /**
     * Like the access screen, the dialog is shown without setting a native ad.
     */
    protected void showDialogFragment(OopsExitModalData dlg) {
        Bundle args = new Bundle();
        args.putString("ViewContentMsgExtra", dlg.message);
        args.putString("ViewBtnOkTitleExtra", dlg.okButtonTitle);
        args.putString("ViewBtnCancelTitleExtra", dlg.cancelButtonTitle);
        args.putInt("ViewMessageTypeExtra", dlg.messageType);
        OopsFragment window = new OopsFragment();
        window.setArguments(args);
        this.showFragment(window);
    }

    /**
     * Throws when no executor is assigned or its worker is still set. A new thread is never
     * interrupted, so it always starts. worker is stored afterwards and cleared by the job's
     * finally.
     */
    protected void startCleaning() {
        if (this.cleanExecutor == null) {
            throw new IllegalArgumentException("Cleaning executor is not defined in this scope");
        }
        if (this.cleanExecutor.worker != null) {
            throw new IllegalArgumentException("Cleaning is already running");
        }
        Thread thread = new Thread(cleanTask);
        if (!thread.isInterrupted()) {
            thread.start();
        }
        this.cleanExecutor.worker = thread;
    }

    /**
     * Same rules as startCleaning, applied to scanExecutor and scanTask.
     */
    protected void startScanning() {
        if (this.scanExecutor == null) {
            throw new IllegalArgumentException("Scanning executor is not defined in this scope");
        }
        if (this.scanExecutor.worker != null) {
            throw new IllegalArgumentException("Scanning is already running");
        }
        Thread thread = new Thread(scanTask);
        if (!thread.isInterrupted()) {
            thread.start();
        }
        this.scanExecutor.worker = thread;
    }

    /**
     * Returns hostActivity instead of the framework context, so it is null before onCreate and
     * after onDestroy; final, so subclasses cannot change that.
     */
    @Override
    public final Context getContext() {
        return this.hostActivity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onFragmentAttached is sent on every attach, with the key passed to setListener.
        if (this.listener != null) {
            listener.onFragmentAttached(this.fragmentKey);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.hostActivity = getActivity();
        // The ad manager gets only a weak reference, so it does not keep the activity from being
        // collected.
        WeakReference<Activity> activityRef = new WeakReference<>(hostActivity);
        this.adManager = new AdManager(activityRef, getInterstitialPlacement());
        // Personalization is updated before the native ad is requested. The ad manager is built
        // with the interstitial placement, but the native ad loads with the native placement.
        this.adManager.updateAdPersonalization();
        this.adManager.loadNativeAd(getNativePlacement());
    }

    @Override
    public void onDestroy() {
        // Each live worker is flagged through its executor and then interrupted, which wakes a job
        // blocked on a lock or the latch with InterruptedException. Clearing worker lets the start
        // checks pass again.
        if (this.scanExecutor != null) {
            Thread thread = this.scanExecutor.worker;
            if (thread != null && !thread.isInterrupted()) {
                // Called before the interrupt. The jobs check isInterrupted() before every step and
                // skip that step when it reports true.
                this.scanExecutor.interrupt();
                thread.interrupt();
            }
            this.scanExecutor.worker = null;
        }
        if (this.cleanExecutor != null) {
            Thread thread = this.cleanExecutor.worker;
            if (thread != null && !thread.isInterrupted()) {
                this.cleanExecutor.interrupt();
                thread.interrupt();
            }
            this.cleanExecutor.worker = null;
        }
        // Waits for any job still holding taskLock, so the activity is cleared and ads destroyed
        // only after that job finishes. If this wait is interrupted, hostActivity stays set and
        // super.onDestroy is not called.
        boolean held = false;
        try {
            taskLock.acquire();
            held = true;
            this.hostActivity = null;
            if (this.adManager != null) {
                this.adManager.destroy();
            }
            super.onDestroy();
        } catch (InterruptedException ex) {
            AppLogger.getInstance().logThrowable(this, LogLevel.ERROR, ex);
        } finally {
            if (held) {
                taskLock.release();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (listener != null) {
            listener.onFragmentDetached(this.fragmentKey, this.lastRunCompleted.get());
        }
    }

    public boolean getCancelRequested() {
        return this.cancelRequested.get();
    }

    public boolean getCleaningRunning() {
        return this.cleaningRunning.get();
    }

    protected abstract AdPlacement getNativePlacement();

    protected abstract AdPlacement getInterstitialPlacement();

    /**
     * Returning false skips both loading and showing the interstitial in the clean job.
     */
    protected boolean canShowInterstitial() {
        return true;
    }

    /**
     * Does nothing without arguments, without the RUNTIME_MODE key, or with a null value.
     * MODE_START_IMMEDIATE calls onImmediateStart when isImmediateAllowed agrees and otherwise
     * only stores the current time as the last cleaning time. Any other name goes to runMode.
     */
    protected void handleRuntimeMode() {
        if ((getArguments() != null) && (getArguments().containsKey("RUNTIME_MODE"))) {
            String modeName = getArguments().getString("RUNTIME_MODE");
            final String MODE_START_IMMEDIATE = "MODE_START_IMMEDIATE";
            if (modeName == null) {
                return;
            }
            if (modeName.equals(MODE_START_IMMEDIATE)) {
                if (isImmediateAllowed()) {
                    onImmediateStart();
                } else {
                    saveLastCleaningTime(System.currentTimeMillis());
                }
            } else {
                runMode(modeName);
            }
        }
    }

    protected abstract void runMode(String modeName);

    protected abstract void onImmediateStart();

    /**
     * Null, the default, means the clean job sends no reminder broadcast.
     */
    protected ReminderItemFactory getReminder() {
        return null;
    }

    protected boolean isImmediateAllowed() {
        return true;
    }

    protected boolean isInterstitialAllowed() {
        return true;
    }

    /**
     * Runs on the thread that startScanning creates: shows progress, runs the scan, keeps progress
     * on screen for at least 1500 ms and then shows results. The executor's interrupt flag is
     * checked before each step.
     */
    private final Runnable scanTask = new Runnable() {
        private void prepareScanUi() {
            showProgress();
            scanExecutor.onPreExecute();
        }

        // onPostExecute runs before the adapter refresh, and showResults comes after it so the
        // empty check sees the new count.
        private void completeScanUi() {
            scanExecutor.onPostExecute();
            BaseCleanFragment.this.adapter.notifyDataSetChanged();
            showResults();
            scanExecutor.onExecutionFinished();
        }

        @Override
        public void run() {
            // How many of the two locks this job holds, so an interrupt while waiting releases
            // only those.
            int held = 0;
            try {
                taskLock.acquire();
                held++;
                workLock.acquire();
                held++;
                // keep the progress visible for at least this long
                final long minWaitTime = 1500L;
                long startTime = SystemClock.elapsedRealtime();
                if (!scanExecutor.isInterrupted()) {
                    // The scan waits for this step, which may empty the list, before it adds rows.
                    CountDownLatch prepared = new CountDownLatch(1);
                    // Posted through hostActivity directly, not runOnUi, so the step is queued
                    // even when the fragment is not added and the latch is still released; a post
                    // dropped by runOnUi could leave await blocked until an interrupt.
                    hostActivity.runOnUiThread(() -> {
                        prepareScanUi();
                        prepared.countDown();
                    });
                    prepared.await();
                }
                if (!scanExecutor.isInterrupted()) {
                    // Does the work on this thread while holding both locks.
                    scanExecutor.execute();
                }
                if (!scanExecutor.isInterrupted()) {
                    // For example, a 1200 ms run gives a wait of 300 and sleeps; a 1350 ms run
                    // gives 150, under the 200 ms floor, so it goes on at once.
                    long time = SystemClock.elapsedRealtime() - startTime;
                    long wait = minWaitTime - time;
                    if (wait > 200) {
                        SystemClock.sleep(wait);
                    }
                }
                if (!scanExecutor.isInterrupted()) {
                    // Uses runOnUi, so results are dropped if the fragment was detached in the
                    // meantime.
                    runOnUi(this::completeScanUi);
                }
            } catch (InterruptedException ex) {
                AppLogger.getInstance().logThrowable(this, LogLevel.ERROR, ex);
            } finally {
                // Cleared before the locks are released. held tells which locks to release, in
                // reverse order of taking them.
                scanExecutor.worker = null;
                if (held > 1) {
                    workLock.release();
                }
                if (held > 0) {
                    taskLock.release();
                }
            }
        }
    };

    /**
     * Runs on the thread that startCleaning creates. Around the same lock and minimum-time pattern
     * as the scan job, it loads and shows an interstitial, records completion and the end time,
     * and may send a reminder broadcast.
     */
    private final Runnable cleanTask = new Runnable() {
        private void loadAd() {
            adManager.loadInterstitial();
        }

        private void prepareCleanUi() {
            showProgress();
            cleanExecutor.onPreExecute();
        }

        private void completeCleanUi() {
            cleanExecutor.onPostExecute();
            BaseCleanFragment.this.adapter.notifyDataSetChanged();
            BaseCleanFragment.this.hideResults();
            cleanExecutor.onExecutionFinished();
        }

        // The flag is not used; completion runs whether or not an ad appeared, but only while the
        // fragment is attached.
        private void onAdResult(boolean isShowed) {
            BaseCleanFragment.this.runOnUi(this::completeCleanUi);
        }

        // Same steps as completeCleanUi, used when no interstitial is shown.
        private void completeCleanUiWithoutAd() {
            cleanExecutor.onPostExecute();
            BaseCleanFragment.this.adapter.notifyDataSetChanged();
            BaseCleanFragment.this.hideResults();
            cleanExecutor.onExecutionFinished();
        }

        private void onCleanFinished() {
            cleanExecutor.onFinish();
        }

        @Override
        public void run() {
            int held = 0;
            try {
                // Set before waiting for the locks, so callers see a run as soon as its thread
                // starts.
                cleaningRunning.set(true);
                if (canShowInterstitial()) {
                    // Started before the locks so the interstitial can load while this job waits.
                    runOnUi(this::loadAd);
                }
                taskLock.acquire();
                held++;
                workLock.acquire();
                held++;
                // keep the progress visible for at least this long
                final long minWaitTime = 1500L;
                long startTime = SystemClock.elapsedRealtime();
                if (!cleanExecutor.isInterrupted()) {
                    // Not awaited, unlike in the scan job, so execute may start before the
                    // progress view shows.
                    runOnUi(this::prepareCleanUi);
                }
                if (!cleanExecutor.isInterrupted()) {
                    cleanExecutor.execute();
                }
                if (!cleanExecutor.isInterrupted()) {
                    long time = SystemClock.elapsedRealtime() - startTime;
                    long wait = minWaitTime - time;
                    // Same minimum as the scan but with a 100 ms floor: a 1350 ms run gives a wait
                    // of 150 and sleeps.
                    if (wait > 100) {
                        SystemClock.sleep(wait);
                    }
                }
                if (!cleanExecutor.isInterrupted()) {
                    if (canShowInterstitial()) {
                        // The completion UI runs from the onAdResult callback.
                        adManager.showInterstitialAsync(BaseCleanFragment.this.isInterstitialAllowed(), this::onAdResult);
                    } else {
                        runOnUi(this::completeCleanUiWithoutAd);
                    }
                }
                if (!cleanExecutor.isInterrupted()) {
                    // Set, and the time saved, right after the completion UI is started.
                    lastRunCompleted.set(true);
                    saveLastCleaningTime(System.currentTimeMillis());
                }
                if (!cleanExecutor.isInterrupted()) {
                    // getContext returns hostActivity, which onDestroy cannot clear while this job
                    // holds taskLock.
                    ReminderItemFactory factory = BaseCleanFragment.this.getReminder();
                    if (factory != null) {
                        ReminderItem item = factory.create(BaseCleanFragment.this.getContext());
                        if (item != null) {
                            final String REMINDER_LISTENER = "procleaner.NOTIFICATION_REMINDER_LISTENER";
                            // A receiver must match this action and extra key; the extra carries
                            // the item's action type.
                            Intent intent = new Intent(REMINDER_LISTENER);
                            final String REMINDER_LISTENER_KEY = "NOTIFICATION_REMINDER_LISTENER_TYPE_KEY";
                            intent.putExtra(REMINDER_LISTENER_KEY, item.type.getActionType());
                            hostActivity.getBaseContext().sendBroadcast(intent);
                        }
                    }
                }
            } catch (InterruptedException ex) {
                AppLogger.getInstance().logThrowable(this, LogLevel.ERROR, ex);
            } finally {
                // Posted even after an interrupt, so onFinish runs whenever the fragment is still
                // attached.
                runOnUi(this::onCleanFinished);
                cleanExecutor.worker = null;
                if (held > 1) {
                    workLock.release();
                }
                if (held > 0) {
                    taskLock.release();
                }
                // Cleared last, after both locks are free.
                cleaningRunning.set(false);
            }
        }
    };
}

/*
 * Base screen that scans for elements on a worker thread and cleans them on another, shows the
 * elements in a RecyclerView, and then adds completion or access screens on top. Subclasses assign
 * scanningExecutor and cleaningExecutor. startScanning and startCleaning each start one worker
 * that takes interruptingSemaphore and then scanningSemaphore, so the executor steps of a scan and
 * a clean never run at the same time. onDestroy interrupts any live worker and waits for the first
 * permit before it drops the activity and the banner. Each worker switches the layout between the
 * loading, working and completion states and keeps the loading view up for a minimum time.
 */
package com.ralrilin.cleaner.fragmentWrapper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.ralrilin.cleaner.Application;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.admob.ADLoader;
import com.ralrilin.cleaner.ads.AdPlacement;
import com.ralrilin.cleaner.allowAccess.AllowAccessFragment;
import com.ralrilin.cleaner.allowAccess.AllowAccessFragmentData;
import com.ralrilin.cleaner.completion.CompletionData;
import com.ralrilin.cleaner.logger.Event;
import com.ralrilin.cleaner.logger.LogLevel;
import com.ralrilin.cleaner.logger.Logger;
import com.ralrilin.cleaner.main.reminder.INotificationData;
import com.ralrilin.cleaner.main.reminder.NotificationData;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * T is the adapter type of elementsList. Both workers call notifyDataSetChanged on it, and
 * setWorkingLayout reads its item count.
 */
public abstract class FragmentWrapper<T extends RecyclerView.Adapter> extends Fragment {

    /**
     * Suffix of the per-subclass preferences key. A subclass whose simple name is CacheFragment
     * stores its time under CacheFragment_fragmentLastCleaningTime.
     */
    private static final String LAST_CLEANING_TIME_KEY = "fragmentLastCleaningTime";

    /**
     * Argument key that onLoaded reads to choose what happens once the screen is loaded.
     */
    public static final String RUNTIME_MODE = "RUNTIME_MODE";

    /**
     * Mode value that makes onLoaded start cleaning at once, or only record the time when
     * isCleanOnImmediateStartup is false.
     */
    public static final String MODE_START_IMMEDIATE = "MODE_START_IMMEDIATE";

    /**
     * Back stack entry name given to every overlay that showCompletionFragment adds.
     */
    public static final String COMPLETION_FRAGMENT_TAG = "NotificationCleanerCompletionFragmentView";

    /**
     * Minimum milliseconds the loading view stays up during a scan. The wait is skipped when 200
     * ms or less remain.
     */
    private static final long SCANNING_TIMEOUT = 1500;

    /**
     * Minimum milliseconds the loading view stays up during a clean. The wait is skipped when 100
     * ms or less remain.
     */
    private static final long CLEANING_TIMEOUT = 1500;

    /**
     * The shorter overloads pass null for the event and/or the arguments to the four-argument
     * form.
     */
    public static void openFragment(@NonNull FragmentManager manager, @NonNull Fragment fragment) {
        openFragment(manager, null, fragment, null);
    }

    public static void openFragment(@NonNull FragmentManager manager, Event event, @NonNull Fragment fragment) {
        openFragment(manager, event, fragment, null);
    }

    public static void openFragment(@NonNull FragmentManager manager, @NonNull Fragment fragment, Bundle args) {
        openFragment(manager, null, fragment, args);
    }

    /**
     * Does nothing for a fragment that is already added. Otherwise it replaces the content of
     * menuFrame and pushes the change onto the back stack. The commit is allowed even after the
     * state is saved, and any given event is logged.
     */
    public static void openFragment(@NonNull FragmentManager manager, Event event, @NonNull Fragment fragment, Bundle args) {
        if (fragment.isAdded()) {
            return;
        }
        // Any arguments already set are replaced. A null args becomes an empty bundle, so onLoaded
        // sees no RUNTIME_MODE and does nothing.
        fragment.setArguments(args == null ? new Bundle() : args);
        FragmentTransaction ft = manager.beginTransaction();
        ft.replace(R.id.menuFrame, fragment);
        ft.addToBackStack(fragment.getTag());
        ft.commitAllowingStateLoss();

        // The fragment has no context until the transaction runs, so the application's is used.
        if (event != null) {
            Logger.get().writeEvent(Application.getAppContext(), event);
        }
    }

    /**
     * Receives every RUNTIME_MODE value other than MODE_START_IMMEDIATE. A null value is never
     * passed.
     */
    protected abstract void onRuntimeModeSet(String mode);

    /**
     * Placement handed to the ADLoader constructor in onCreate.
     */
    protected abstract AdPlacement adMobUnitID();

    /**
     * Placement used in onCreate to load the native banner that the overlays receive.
     */
    protected abstract AdPlacement adMobNativeUnitID();

    /**
     * Chooses what popBack pops.
     */
    protected BackAction backAction = BackAction.POP_MAIN;

    protected RecyclerView elementsList;

    protected T elementsAdapter;

    protected View elementsView;

    protected View elementsEmptyView;

    protected View loadingView;

    protected Button cleanButton;

    /**
     * This and tvCleanButton are optional. The layout methods touch them only when both are
     * non-null.
     */
    protected LottieAnimationView lavCleanButton;

    protected TextView tvCleanButton;

    /**
     * Passed to the listener on attach and detach. It is set together with the listener.
     */
    private String fragmentTag;

    private IFragmentWrapperListener lifecycleListener;

    /**
     * Built in onCreate. It supplies the banner for overlays and the interstitial shown after
     * cleaning.
     */
    protected ADLoader completionAD;

    /**
     * Captured in onCreate and cleared in onDestroy. getContext returns it, so getContext is null
     * before onCreate and after onDestroy.
     */
    private Activity activity;

    /**
     * Single permit. A worker holds it for its whole run, and onDestroy holds it while tearing
     * down, so teardown waits for a running worker.
     */
    private final Semaphore interruptingSemaphore = new Semaphore(1);

    /**
     * Single permit, taken second by both workers. Scan and clean steps therefore queue behind
     * each other.
     */
    private final Semaphore scanningSemaphore = new Semaphore(1);

    /**
     * Set only by a cleaning run that was not interrupted. It is reported to the listener on
     * detach.
     */
    private final AtomicBoolean isCleaningComplete = new AtomicBoolean(false);

    /**
     * Only read and written through isCanLeave and setCanLeave.
     */
    private final AtomicBoolean canLeave = new AtomicBoolean(false);

    /**
     * True from the first line of the cleaning worker until after it releases its permits.
     */
    private final AtomicBoolean cleaningInProcess = new AtomicBoolean(false);

    /**
     * executionThread is non-null while a worker started for this executor has not finished.
     * startScanning refuses to start a second worker.
     */
    protected FragmentExecutor scanningExecutor;

    protected FragmentExecutor cleaningExecutor;

    /**
     * Returning null, the default, means cleaning sends no reminder broadcast.
     */
    protected INotificationData getNotificationDataInterface() {
        return null;
    }

    /**
     * When false, immediate mode only saves the current time as the last cleaning time.
     */
    protected boolean isCleanOnImmediateStartup() {
        return true;
    }

    /**
     * Passed to showInterstitial after cleaning.
     */
    protected boolean isInterstitialAllowed() {
        return true;
    }

    /**
     * When false, cleaning neither preloads nor shows the interstitial, and the completion steps
     * are posted to the UI thread directly.
     */
    protected boolean canShowInterstitial() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        // The cast needs the host activity to be a FragmentActivity, or it throws
        // ClassCastException. The native banner starts loading here so it can be ready for the
        // overlays.
        completionAD = new ADLoader((FragmentActivity) this.activity, adMobUnitID());
        completionAD.checkAndSetAdEnable();
        completionAD.loadBanner(adMobNativeUnitID());
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (lifecycleListener != null) {
            lifecycleListener.onFragmentAttached(fragmentTag);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (lifecycleListener != null) {
            lifecycleListener.onFragmentDetached(fragmentTag, isCleaningComplete.get());
        }
    }

    @Override
    public void onDestroy() {

        if (scanningExecutor != null && scanningExecutor.executionThread != null) {
            if (!scanningExecutor.executionThread.isInterrupted()) {
                scanningExecutor.onInterrupt();
                scanningExecutor.executionThread.interrupt();
            }
            scanningExecutor.executionThread = null;
        }

        if (cleaningExecutor != null && cleaningExecutor.executionThread != null) {
            if (!cleaningExecutor.executionThread.isInterrupted()) {
                cleaningExecutor.onInterrupt();
                cleaningExecutor.executionThread.interrupt();
            }
            cleaningExecutor.executionThread = null;
        }

        // Records whether the permit was taken, so finally releases only what was acquired. If the
        // wait is interrupted, the error is logged and the steps inside try do not run.
        boolean held = false;
        try {
            interruptingSemaphore.acquire();
            held = true;
            this.activity = null;
            if (completionAD != null) {
                completionAD.cleanBanner();
            }
            super.onDestroy();
        }
        catch (InterruptedException ex) {
            Logger.get().writeLog(this, LogLevel.ERROR, ex);
        }
        finally {
            if (held) {
                interruptingSemaphore.release();
            }
        }
    }

    @Nullable
    @Override
    public final Context getContext() {
        return activity;
    }

    /**
     * Until this is called, the attach and detach callbacks are skipped.
     */
    public void setLifecycleListener(String tag, IFragmentWrapperListener listener) {
        fragmentTag = tag;
        lifecycleListener = listener;
    }

    /**
     * Returns 0 when this subclass has never saved a time. The key is built from the runtime class
     * name.
     */
    public long getLastCleaningTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong(getCleaningTimeKey(), 0);
    }

    public boolean isSwipeEnabled() {
        return true;
    }

    public abstract String getBoostTitle(Context context);

    protected abstract void clean();

    protected abstract void scan();

    /**
     * Does nothing without arguments, without the RUNTIME_MODE key, or with a null value. For
     * example, {RUNTIME_MODE: MODE_START_IMMEDIATE} with the default isCleanOnImmediateStartup
     * calls clean(). Any other string, such as "X", goes to onRuntimeModeSet("X").
     */
    protected void onLoaded() {
        if (getArguments() != null && getArguments().containsKey(RUNTIME_MODE)) {
            String mode = getArguments().getString(RUNTIME_MODE);
            if (mode == null) {
                return;
            }

            if (mode.equals(MODE_START_IMMEDIATE)) {
                if (isCleanOnImmediateStartup()) {
                    clean();
                }
                else {
                    saveLastCleaningTime(System.currentTimeMillis());
                }
            }
            else {
                onRuntimeModeSet(mode);
            }
        }
    }

    /**
     * POP_MAIN pops every back stack entry, because a null name with INCLUSIVE clears the whole
     * stack. POP_BACK pops only the top entry.
     */
    public void popBack() {
        switch (backAction) {
            case POP_MAIN: {
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                break;
            }

            case POP_BACK: {
                getFragmentManager().popBackStack();
                break;
            }
        }
    }

    /**
     * Drops the action when there is no activity or the fragment is not added. Worker UI steps
     * posted through here are therefore skipped after detach.
     */
    public final void runOnUiThread(@NonNull Runnable action) {
        Activity activity = getActivity();
        if (activity != null && isAdded()) {
            activity.runOnUiThread(action);
        }
    }

    /**
     * Packs the data under the extra keys the overlay reads and attaches the already loaded native
     * banner before adding it on top.
     */
    protected void showCompletionFragment(CompletionData data) {
        Bundle bundle = new Bundle();
        bundle.putInt("ViewIconExtra", data.icon);
        bundle.putString("ViewTitleExtra", data.title);
        bundle.putString("ViewCommentExtra", data.comment);
        bundle.putString("ViewMessageExtra", data.message);
        bundle.putString("ViewLargeTitleExtra", data.largeTitle);

        CompletionFragment completionFragment = new CompletionFragment();
        completionFragment.setArguments(bundle);
        completionFragment.setADBanner(completionAD.getBanner());
        showCompletionFragment(completionFragment);
    }

    protected void showCompletionModal(CompletionModalData data) {
        Bundle bundle = new Bundle();
        bundle.putString("ViewTitleExtra", data.title);
        bundle.putDouble("ViewSizeExtra", data.size);
        bundle.putString("ViewMeasureExtra", data.measure);

        CompletionModal completionModal = new CompletionModal();
        completionModal.setArguments(bundle);
        completionModal.setADBanner(completionAD.getBanner());
        showCompletionFragment(completionModal);
    }

    /**
     * Unlike the completion overlays, this modal gets no banner.
     */
    protected void showOopsExitModal(OopsExitModalData data) {
        Bundle bundle = new Bundle();
        bundle.putString("ViewContentMsgExtra", data.message);
        bundle.putString("ViewBtnOkTitleExtra", data.okButtonTitle);
        bundle.putString("ViewBtnCancelTitleExtra", data.cancelButtonTitle);
        bundle.putInt("ViewMessageTypeExtra", data.messageType);

        OopsExitModal oopsExitModal = new OopsExitModal();
        oopsExitModal.setArguments(bundle);

        showCompletionFragment(oopsExitModal);
    }

    /**
     * The access screen is given an explicit null banner.
     */
    protected void showAllowAccessFragment(AllowAccessFragmentData data) {
        Bundle bundle = new Bundle();
        bundle.putInt("ViewIconExtra", data.headerIcon);
        bundle.putString("ViewTitleExtra", data.backMessageTitle);
        bundle.putString("ViewLargeTitleExtra", data.headerCommentMessage);
        bundle.putBoolean("ViewTitlePanel", data.isPresentPanel);
        bundle.putString("TitlePanelMsgExtra", data.panelMessage);
        bundle.putString("ButtonTitleExtra", data.actionButtonTitle);

        AllowAccessFragment allowAccessFragment = new AllowAccessFragment();
        allowAccessFragment.setArguments(bundle);
        allowAccessFragment.setADBanner(null);
        showCompletionFragment(allowAccessFragment);
    }

    /**
     * The ad placements are stored as serializables and the completion data as a parcelable, so
     * those types must support that.
     */
    protected void showIntermediateFragment(IntermediateFragmentData data) {
        Bundle bundle = new Bundle();
        bundle.putString("clean_description", data.cleanDescription);
        bundle.putInt("type_of_counter", data.typeOfCounter);
        bundle.putLong("enumerated_value", data.enumeratedValue);
        bundle.putString("animation_asset_name", data.animationAssetName);
        bundle.putSerializable("interstitioal_id", data.interstitialID);
        bundle.putSerializable("native_id", data.nativeID);

        bundle.putParcelable("completion_data_extras", data.data);
        bundle.putBoolean("can_show_enumerated", data.canShowEnumerated);
        bundle.putInt("end_anim_icon", data.endAnimIcon);

        IntermediateCompletionFragment intermediate = new IntermediateCompletionFragment();
        intermediate.setArguments(bundle);
        intermediate.setADBanner(completionAD.getBanner());
        showCompletionFragment(intermediate);
    }

    protected void setBackAction(BackAction action) {
        backAction = action;
    }

    /**
     * Disables the clean button, pauses its animation and shows only the loading view. cleanButton
     * and the three views must already be set.
     */
    protected void setLoadingLayout() {
        cleanButton.setEnabled(false);
        if (tvCleanButton != null && lavCleanButton != null) {
            tvCleanButton.setEnabled(false);
            lavCleanButton.pauseAnimation();
        }
        loadingView.setVisibility(View.VISIBLE);
        elementsView.setVisibility(View.GONE);
        elementsEmptyView.setVisibility(View.GONE);
    }

    /**
     * Shows the empty view when the adapter has 0 items and the list otherwise. The workers call
     * it after notifyDataSetChanged, so the count reflects the latest run.
     */
    protected void setWorkingLayout() {
        loadingView.setVisibility(View.GONE);

        if (elementsAdapter.getItemCount() == 0) {
            elementsView.setVisibility(View.GONE);
            elementsEmptyView.setVisibility(View.VISIBLE);
        }
        else {
            elementsView.setVisibility(View.VISIBLE);
            elementsEmptyView.setVisibility(View.GONE);
        }
        cleanButton.setEnabled(true);
        if (tvCleanButton != null && lavCleanButton != null) {
            tvCleanButton.setEnabled(true);
            lavCleanButton.playAnimation();
        }
    }

    /**
     * Hides all three views, leaving the screen clear for the overlay added next.
     */
    protected void setCompletionLayout() {
        loadingView.setVisibility(View.GONE);
        elementsView.setVisibility(View.GONE);
        elementsEmptyView.setVisibility(View.GONE);
    }

    /**
     * Throws IllegalArgumentException when there is no scanning executor or a scan thread is still
     * recorded. The thread is recorded after it starts, and the worker clears it in finally.
     */
    protected void startScanning() throws IllegalArgumentException {
        if (scanningExecutor == null) {
            throw new IllegalArgumentException("Scanning executor is not defined in this scope");
        }
        if (scanningExecutor.executionThread != null) {
            throw new IllegalArgumentException("Scanning is already running");
        }
        Thread thread = new Thread(scanningRunnable);
        if (!thread.isInterrupted()) {
            thread.start();
        }
        scanningExecutor.executionThread = thread;
    }

    /**
     * Same contract as startScanning, applied to cleaningExecutor.
     */
    protected void startCleaning() {
        if (cleaningExecutor == null) {
            throw new IllegalArgumentException("Cleaning executor is not defined in this scope");
        }
        if (cleaningExecutor.executionThread != null) {
            throw new IllegalArgumentException("Cleaning is already running");
        }
        Thread thread = new Thread(cleaningRunnable);
        if (!thread.isInterrupted()) {
            thread.start();
        }
        cleaningExecutor.executionThread = thread;
    }

    private final Runnable scanningRunnable = new Runnable() {

        @Override
        public void run() {
            // How many of the two semaphores this worker holds, so an interrupt while waiting
            // releases only those.
            int held = 0;
            try {
                // Both workers and onDestroy take interruptingSemaphore first. Keeping the same
                // order in every caller avoids two threads each holding one permit while waiting
                // for the other.
                interruptingSemaphore.acquire();
                held++;
                scanningSemaphore.acquire();
                held++;
                // The timer starts after both permits are held, so time spent queued behind
                // another worker does not count toward the minimum.
                long start = SystemClock.elapsedRealtime();
                if (!scanningExecutor.isInterrupted()) {
                    // The pre-step posts straight to the activity. The post-step goes through
                    // runOnUiThread, which skips it once the fragment is detached. The scan waits
                    // for the pre-step, which may empty the list, before it adds elements.
                    CountDownLatch prepared = new CountDownLatch(1);
                    activity.runOnUiThread(() -> {
                        setLoadingLayout();
                        scanningExecutor.onPreExecute();
                        prepared.countDown();
                    });
                    prepared.await();
                }
                if (!scanningExecutor.isInterrupted()) {
                    scanningExecutor.onExecute();
                }
                // keep the loading screen visible for at least the timeout
                if (!scanningExecutor.isInterrupted()) {
                    // Example: onExecute took 400 ms, so 1500 - 400 = 1100 remains and the worker
                    // sleeps 1100 ms. At 1350 ms only 150 remains, which is at most 200, so it
                    // does not sleep.
                    long remaining = SCANNING_TIMEOUT - (SystemClock.elapsedRealtime() - start);
                    if (remaining > 200) {
                        // SystemClock.sleep is not cut short by an interrupt. The interrupt stays
                        // pending until the next interruptible call.
                        SystemClock.sleep(remaining);
                    }
                }
                if (!scanningExecutor.isInterrupted()) {
                    // Order on the UI thread: the executor's post-step, then the adapter refresh,
                    // then the layout change, so setWorkingLayout counts the updated items.
                    runOnUiThread(() -> {
                        scanningExecutor.onPostExecute();
                        elementsAdapter.notifyDataSetChanged();
                        setWorkingLayout();
                        scanningExecutor.onExecutionFinished();
                    });
                }
            }
            catch (InterruptedException ex) {
                Logger.get().writeLog(this, LogLevel.ERROR, ex);
            }
            finally {
                // The reference is cleared before the permits are released, so a new start may be
                // accepted while this worker is still unwinding.
                scanningExecutor.executionThread = null;
                if (held > 1) {
                    scanningSemaphore.release();
                }
                if (held > 0) {
                    interruptingSemaphore.release();
                }
            }
        }
    };

    private final Runnable cleaningRunnable = new Runnable() {

        @Override
        public void run() {
            int held = 0;
            try {
                // Set before waiting for the permits, so isCleaningInProcess is already true while
                // a clean is queued behind a scan.
                cleaningInProcess.set(true);
                if (canShowInterstitial()) {
                    // The interstitial is preloaded before taking the permits, overlapping the
                    // load with the wait and the cleaning work.
                    runOnUiThread(() -> completionAD.preloadInterstitial());
                }

                interruptingSemaphore.acquire();
                held++;
                scanningSemaphore.acquire();
                held++;
                long start = SystemClock.elapsedRealtime();
                if (!cleaningExecutor.isInterrupted()) {
                    runOnUiThread(() -> {
                        setLoadingLayout();
                        cleaningExecutor.onPreExecute();
                    });
                }
                if (!cleaningExecutor.isInterrupted()) {
                    cleaningExecutor.onExecute();
                }
                // keep the loading screen visible for at least the timeout
                if (!cleaningExecutor.isInterrupted()) {
                    // Example: cleaning took 1450 ms, leaving 50, which is at most 100, so there
                    // is no sleep. At 700 ms, the worker sleeps 800 ms.
                    long remaining = CLEANING_TIMEOUT - (SystemClock.elapsedRealtime() - start);
                    if (remaining > 100) {
                        SystemClock.sleep(remaining);
                    }
                }
                if (!cleaningExecutor.isInterrupted()) {
                    if (canShowInterstitial()) {
                        // The completion steps run only from the callback given to
                        // showInterstitial. The callback result is not used.
                        completionAD.showInterstitial(isInterstitialAllowed(), result -> {
                            runOnUiThread(() -> {
                                cleaningExecutor.onPostExecute();
                                elementsAdapter.notifyDataSetChanged();
                                setCompletionLayout();
                                cleaningExecutor.onExecutionFinished();
                            });
                        });
                    }
                    else {
                        runOnUiThread(() -> {
                            cleaningExecutor.onPostExecute();
                            elementsAdapter.notifyDataSetChanged();
                            setCompletionLayout();
                            cleaningExecutor.onExecutionFinished();
                        });
                    }
                }
                if (!cleaningExecutor.isInterrupted()) {
                    // Runs on the worker right after the completion steps are scheduled. It does
                    // not wait for the interstitial callback or the UI post.
                    isCleaningComplete.set(true);
                    saveLastCleaningTime(System.currentTimeMillis());
                }

                if (!cleaningExecutor.isInterrupted()) {
                    INotificationData component = getNotificationDataInterface();
                    if (component != null) {
                        NotificationData data = component.getNotificationData(getContext());
                        if (data != null) {
                            // The broadcast carries the action of the notification type. It is
                            // sent through the activity's base context, so the activity must still
                            // be set.
                            Intent intent = new Intent("procleaner.NOTIFICATION_REMINDER_LISTENER");
                            intent.putExtra("NOTIFICATION_REMINDER_LISTENER_TYPE_KEY", data.type.getAction());
                            activity.getBaseContext().sendBroadcast(intent);
                        }
                    }
                }
            }
            catch (InterruptedException ex) {
                Logger.get().writeLog(this, LogLevel.ERROR, ex);
            }
            finally {
                // Same order as in the scanning worker: clear the thread, then release the second
                // permit, then the first.
                cleaningExecutor.executionThread = null;
                if (held > 1) {
                    scanningSemaphore.release();
                }
                if (held > 0) {
                    interruptingSemaphore.release();
                }
                // Cleared last, after the permits are released.
                cleaningInProcess.set(false);
            }
        }
    };

    /**
     * Uses add rather than replace, so this screen stays underneath the overlay. Popping the
     * COMPLETION_FRAGMENT_TAG entry reveals it again. When there is no fragment manager, the
     * overlay is skipped and only an error is logged.
     */
    private void showCompletionFragment(FragmentWrapperCompletion completionFragment) {
        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(R.id.menuFrame, completionFragment);
            ft.addToBackStack(COMPLETION_FRAGMENT_TAG);
            ft.commitAllowingStateLoss();
        }
        else {
            Logger.get().writeLog(this, LogLevel.ERROR, "Can't show completion fragment. Fragment manager is undefined");
        }
    }

    private String getCleaningTimeKey() {
        // Locale.US keeps the key's format independent of the device locale.
        return String.format(Locale.US, "%s_%s", getClass().getSimpleName(), LAST_CLEANING_TIME_KEY);
    }

    /**
     * Reads activity, so it must be called while the fragment still holds it. apply writes the
     * value asynchronously.
     */
    private void saveLastCleaningTime(long value) {
        String prefsKey = getCleaningTimeKey();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(prefsKey);
        editor.putLong(prefsKey, value);
        editor.apply();
    }

    /**
     * Atomic flags, so these accessors can be called from any thread.
     */
    public boolean isCanLeave() {
        return canLeave.get();
    }

    public void setCanLeave(boolean value) {
        canLeave.set(value);
    }

    public boolean isCleaningInProcess() {
        return cleaningInProcess.get();
    }
}

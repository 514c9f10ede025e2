/*
 * Robolectric tests of the cleaning flow, the interstitial manager, and the two semaphores a clean
 * screen holds. shown steps the main looper's clock in 20 ms slices so animations advance, and
 * gives up after 3000 steps, about 60 s of simulated time. The ad test reaches AdManager's load
 * callback and worker thread by reflection. It reads the thread's state to tell a wait for a load
 * (timed) from a wait for a dismissal (untimed). The lock tests start a second job while the first
 * holds both locks, leave the screen, join both threads and expect one permit per lock.
 */
package com.ralrilin.cleaner.completion;

import static com.ralrilin.cleaner.AppScreens.await;
import static com.ralrilin.cleaner.AppScreens.context;
import static com.ralrilin.cleaner.AppScreens.find;
import static com.ralrilin.cleaner.AppScreens.installApp;
import static com.ralrilin.cleaner.AppScreens.start;
import static com.ralrilin.cleaner.AppScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.ralrilin.cleaner.AppScreens;
import com.ralrilin.cleaner.Application;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.TestAd;
import com.ralrilin.cleaner.ads.AdManager;
import com.ralrilin.cleaner.ads.AdPlacement;
import com.ralrilin.cleaner.main.ActivityMain;
import com.ralrilin.cleaner.UserApps;
import com.ralrilin.cleaner.speedbooster.SpeedBoosterFragment;
import com.ralrilin.cleaner.uninstall.AppManagerFragment;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The newer flow on the speed booster: system back with the list shown asks first (OopsFragment), OK
 * cleans, the cleaning animation ends with no interstitial (every ad load fails) and enables its
 * close button, which leads to the completion screen, without an ad banner. Leaving a screen while
 * one job waits behind the other gives its locks back once.
 */
@RunWith(RobolectricTestRunner.class)
public class CleaningFlowTest {

    /** Runs the main looper, with its clock moving so animations play, until the view is shown. */
    private static View shown(FragmentManager fm, Class<? extends Fragment> type, int id) throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            Fragment f = find(fm, type);
            View v = f == null || f.getView() == null ? null : f.getView().findViewById(id);
            // A view counts only when it is visible in a shown hierarchy and enabled, so a close
            // button drawn disabled keeps the loop going.
            if (v != null && v.isShown() && v.isEnabled()) {
                return v;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The real sleep gives background threads time to post their results between looper
            // steps.
            Thread.sleep(1);
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void confirmsThenCleansThroughTheAnimationToTheCompletion() throws Exception {
        // One running app, so the speed booster has a list to show and clean.
        installApp("com.example.game", 4096);
        SpeedBoosterFragment screen = start("procleaner.SPEED_BOOSTER_ACTION_TYPE", SpeedBoosterFragment.class);
        // Robolectric leaves the window hidden, so a drawable animation (Lottie) would never run
        ReflectionHelpers.callInstanceMethod(screen.requireActivity().getWindow().getDecorView().getViewRootImpl(),
                "handleAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        FragmentManager fm = screen.requireActivity().getSupportFragmentManager();

        shown(fm, SpeedBoosterFragment.class, R.id.runningAppsView);
        // System back while the running-apps list is shown must open OopsFragment instead of
        // leaving.
        screen.requireActivity().onBackPressed();
        shown(fm, OopsFragment.class, R.id.btnOk).performClick();
        shown(fm, IntermediateCompletionFragment.class, R.id.closeButton).performClick();

        shown(fm, CompletionFragment.class, R.id.completionIcon);
        View done = find(fm, CompletionFragment.class).getView();
        assertEquals(context().getString(R.string.speedBoosterTitle), text(done, R.id.backTitle));
        assertEquals(View.GONE, done.findViewById(R.id.adBanner).getVisibility());
    }

    /** The cleaning's interstitial (AdManager), handed ads through its own load callback: each show reports once. */
    @Test
    public void eachInterstitialShowReportsOnceAfterItsOwnLoadAndDismissal() throws Exception {
        ActivityMain main = AppScreens.start(null);
        // A fresh manager for JUNK_CLEANER; the test feeds ads straight into its callback instead
        // of loading them.
        AdManager ads = new AdManager(new WeakReference<>(main), AdPlacement.JUNK_CLEANER);
        InterstitialAdLoadCallback loads = ReflectionHelpers.getField(ads, "interstitialCallback");
        List<Boolean> results = new CopyOnWriteArrayList<>();

        // a loaded ad that may not be shown is reported, and the show ends
        loads.onAdLoaded(new TestAd());
        // false forbids showing, so the loaded ad is skipped and the first result is false.
        ads.showInterstitialAsync(false, results::add);
        Thread first = ReflectionHelpers.getField(ads, "thread");
        await(() -> results.size() == 1);
        // The worker must end after it reports, not linger.
        first.join(5000);
        assertFalse(first.isAlive());

        // the next show waits for its own load, then for the ad's dismissal
        ads.showInterstitialAsync(true, results::add);
        // TIMED_WAITING means the worker waits, with a timeout, for an ad to load.
        await(() -> state(ads) == Thread.State.TIMED_WAITING);
        TestAd second = new TestAd();
        loads.onAdLoaded(second);
        // WAITING with the ad shown means the worker now waits without a timeout for the
        // dismissal, so the second result is not in yet.
        await(() -> second.shown && state(ads) == Thread.State.WAITING);
        assertEquals(List.of(false), results);
        second.dismiss();
        await(() -> results.size() == 2);

        // with the app in the background nothing is shown, and the show still reports
        ((Application) main.getApplication()).isActive = false;
        TestAd third = new TestAd();
        loads.onAdLoaded(third);
        ads.showInterstitialAsync(true, results::add);
        await(() -> results.size() == 3);

        // a show cancelled while it waits for a load reports too
        ads.showInterstitialAsync(true, results::add);
        await(() -> state(ads) == Thread.State.TIMED_WAITING);
        // Cancelling a show that is waiting for its load still delivers exactly one result, false.
        ads.cancelPendingShow();
        await(() -> results.size() == 4);
        // Only the second show, allowed and then dismissed, reports true.
        assertEquals(List.of(false, true, false, false), results);
        assertFalse(third.shown);
    }

    private static Thread.State state(AdManager ads) {
        // The field is read again on every call, so the worker of the latest show is the one seen.
        return ReflectionHelpers.<Thread>getField(ads, "thread").getState();
    }

    /** Joins the jobs; the screen is kept and opened again, so each of its two locks must have one permit. */
    private static void assertLocksFree(BaseCleanFragment<?> screen, Thread... jobs) throws InterruptedException {
        for (Thread job : jobs) {
            job.join();
        }
        // One permit each means every acquire was matched by exactly one release; zero or two
        // permits means a lost or doubled release.
        assertEquals(1, ReflectionHelpers.<Semaphore>getField(screen, "taskLock").availablePermits());
        assertEquals(1, ReflectionHelpers.<Semaphore>getField(screen, "workLock").availablePermits());
    }

    @Test
    public void leavingWhileTheCleanWaitsBehindTheScanGivesEachLockBackOnce() throws Exception {
        SpeedBoosterFragment screen = start("procleaner.SPEED_BOOSTER_ACTION_TYPE", SpeedBoosterFragment.class);
        Thread first = screen.scanExecutor.worker;
        // The scan started when the screen opened must have ended, or never started, before the
        // test starts its own.
        await(() -> first == null || !first.isAlive());
        // the new scan holds both locks until the main looper shows its progress; the clean queues behind it
        screen.startScanning();
        Thread scan = screen.scanExecutor.worker;
        // Busy-waits until the new scan blocks. The main looper is not run here, so the scan stays
        // blocked while the clean queues.
        while (scan.getState() != Thread.State.WAITING) {
            Thread.sleep(1);
        }
        screen.getView().findViewById(R.id.cleanText).performClick();
        Thread clean = screen.cleanExecutor.worker;
        // Leaves the screen at once, with both workers still pending; each lock must still be
        // released exactly once.
        screen.getParentFragmentManager().popBackStackImmediate();
        assertLocksFree(screen, scan, clean);
    }

    @Test
    public void leavingWhileTheScanWaitsBehindAnUninstallGivesEachLockBackOnce() throws Exception {
        UserApps.install("com.example.alpha", "Alpha", 1, 3);
        AppManagerFragment screen = start("procleaner.APP_MANAGER_ACTION_TYPE", AppManagerFragment.class);
        RecyclerView list = screen.getView().findViewById(R.id.elementsList);
        // One row, Alpha, once the list is shown.
        await(() -> list.isShown() && list.getChildCount() == 1);
        UserApps.check(list, "Alpha");
        screen.getView().findViewById(R.id.deleteButton).performClick();
        // the uninstall holds both locks until the system screen answers; a new scan queues behind it
        await(() -> {
            ShadowActivity.IntentForResult started = shadowOf(screen.requireActivity()).getNextStartedActivityForResult();
            return started != null && Intent.ACTION_UNINSTALL_PACKAGE.equals(started.intent.getAction());
        });
        // The uninstall request is never answered, so the uninstall still holds both locks and the
        // new scan queues behind it.
        screen.startScanning();
        Thread scan = screen.scanExecutor.worker;
        Thread clean = screen.cleanExecutor.worker;
        screen.getParentFragmentManager().popBackStackImmediate();
        assertLocksFree(screen, scan, clean);
    }
}

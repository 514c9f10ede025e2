/*
 * Tests the app manager opened from the favourites tab. The first test asks for usage access, then
 * lists, sorts and uninstalls the checked apps, and checks the completion size. Another test
 * checks that ADLoader's two semaphores make each show call wait first for its own load and then
 * for the ad's dismissal. The last tests use reflection to reach the fragment's scanning and
 * cleaning executors. They check that leaving mid-work returns each lock exactly once, and that an
 * adapter add from a worker reaches the list.
 */
package com.ralrilin.cleaner.favouriteTools;

import static com.ralrilin.cleaner.AppScreens.await;
import static com.ralrilin.cleaner.AppScreens.idle;
import static com.ralrilin.cleaner.AppScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.os.Process;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.AppScreens;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.TestAd;
import com.ralrilin.cleaner.UserApps;
import com.ralrilin.cleaner.admob.ADLoader;
import com.ralrilin.cleaner.ads.AdPlacement;
import com.ralrilin.cleaner.favouriteTools.appManager.AppManagerFragment;
import com.ralrilin.cleaner.main.ActivityMain;
import com.ralrilin.cleaner.optimizableElements.OptimizableElement;
import com.ralrilin.cleaner.optimizableElements.OptimizableElementAdapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The app manager of the favourites tab. */
@RunWith(RobolectricTestRunner.class)
public class FavouriteAppManagerTest {
    @Test
    public void asksForUsageAccessThenListsSortsAndUninstallsTheCheckedApps() throws Exception {
        UserApps.install("org.example.beta", "Beta", 3, 1);
        UserApps.install("org.example.alpha", "Alpha", 1, 3);
        UserApps.install("org.example.gamma", "Gamma", 2, 2);
        ActivityMain main = AppScreens.start(null);
        // Usage-stats access is set to ignored, so opening the manager must first show the usage
        // access request.
        shadowOf(main.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), main.getPackageName(), AppOpsManager.MODE_IGNORED);
        AppScreens.openFavourite(main, main.getString(R.string.appManagerTitle));
        assertEquals(main.getString(R.string.usageAccessPermissionsRequestMessage),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        RecyclerView list = main.findViewById(R.id.elementsList);
        await(() -> list.isShown() && list.getChildCount() == 3);

        UserApps.checkSorting(main, list);

        UserApps.check(list, "Gamma");
        UserApps.check(list, "Beta");
        main.findViewById(R.id.deleteButton).performClick();
        UserApps.answerUninstalls(main, 2, "org.example.beta");

        // only what is gone counts
        await(() -> main.findViewById(R.id.completionSize) != null);
        View screen = main.getWindow().getDecorView();
        assertEquals("2.00", text(screen, R.id.completionSize));
        assertEquals("Mb", text(screen, R.id.completionMeasure));
        assertFalse(UserApps.prompted());
    }

    /** The cleaning's interstitial (ADLoader), handed ads through its own load callback. */
    @Test
    public void eachInterstitialShowWaitsForItsOwnLoadAndDismissal() {
        ActivityMain main = AppScreens.start(null);
        ADLoader ads = new ADLoader(main, AdPlacement.APP_MANAGER);
        // Private fields read by reflection: the load callback lets the test hand in ads directly,
        // and the semaphores show whether a show call is waiting for a load or for a dismissal.
        InterstitialAdLoadCallback loads = ReflectionHelpers.getField(ads, "interstitialADLoadingListener");
        Semaphore loading = ReflectionHelpers.getField(ads, "adLoadingSemaphore");
        Semaphore showing = ReflectionHelpers.getField(ads, "adShowingSemaphore");
        List<Boolean> results = new CopyOnWriteArrayList<>();

        // a loaded ad that may not be shown is reported, and nothing is left waiting
        loads.onAdLoaded(new TestAd());
        // An ad is already loaded but may not be shown, so false is reported and no thread stays
        // queued on the showing semaphore.
        ads.showInterstitial(false, results::add);
        await(() -> results.size() == 1 && !showing.hasQueuedThreads());

        // the next show waits for its own load, then for the ad's dismissal
        ads.showInterstitial(true, results::add);
        // The second show has no ad yet, so it queues on the loading semaphore until the next load
        // arrives.
        await(loading::hasQueuedThreads);
        TestAd second = new TestAd();
        loads.onAdLoaded(second);
        await(() -> second.shown && showing.hasQueuedThreads());
        // Running the main looper alone does not deliver the second result while the ad is still
        // on screen.
        idle();
        assertEquals(List.of(false), results);
        second.dismiss();
        await(() -> results.size() == 2);
        assertEquals(List.of(false, true), results);
    }

    /**
     * Opens the manager and waits for any scan it started; a null thread means no scan ran.
     */
    private static AppManagerFragment openScanned() {
        ActivityMain main = AppScreens.start(null);
        AppScreens.openFavourite(main, main.getString(R.string.appManagerTitle));
        AppManagerFragment screen = AppScreens.find(main.getSupportFragmentManager(), AppManagerFragment.class);
        Thread scan = worker(screen, "scanningExecutor");
        await(() -> scan == null || !scan.isAlive());
        return screen;
    }

    private static Thread worker(AppManagerFragment screen, String executor) {
        // Reads the executor's executionThread field by reflection; it can be null when the
        // executor has not run.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(screen, executor), "executionThread");
    }

    private static void waitBlocked(Thread thread) throws InterruptedException {
        // Spins until the thread is parked in WAITING; a thread that is sleeping with a timeout or
        // is BLOCKED on a monitor keeps this loop going.
        while (thread.getState() != Thread.State.WAITING) {
            Thread.sleep(1);
        }
    }

    @Test
    public void leavingWhileTheUninstallWaitsBehindTheScanGivesEachLockBackOnce() throws Exception {
        AppManagerFragment screen = openScanned();
        // the new scan holds both locks until the main looper shows its progress; the uninstall queues behind it
        ReflectionHelpers.callInstanceMethod(screen, "scan");
        Thread scan = worker(screen, "scanningExecutor");
        waitBlocked(scan);
        // The uninstall queues behind the scan that is still holding the locks.
        screen.getView().findViewById(R.id.deleteButton).performClick();
        Thread clean = worker(screen, "cleaningExecutor");
        screen.getParentFragmentManager().popBackStackImmediate();
        // Both workers must end after the screen is gone, and each semaphore must be back at
        // exactly one permit, neither lost nor released twice.
        scan.join();
        clean.join();
        assertEquals(1, ReflectionHelpers.<Semaphore>getField(screen, "interruptingSemaphore").availablePermits());
        assertEquals(1, ReflectionHelpers.<Semaphore>getField(screen, "scanningSemaphore").availablePermits());
    }

    @Test
    public void anAppAddedByAWorkerReachesTheListWithItsNotice() throws Exception {
        AppManagerFragment screen = openScanned();
        RecyclerView list = screen.getView().findViewById(R.id.elementsList);
        OptimizableElementAdapter<?> adapter = (OptimizableElementAdapter<?>) list.getAdapter();
        int before = adapter.getItemCount();
        Thread add = new Thread(() -> adapter.addItem(new OptimizableElement(null, "App", "", "org.example.app", 100, false, null)));
        add.start();
        // The worker's add parks before the item is counted, so the list size is unchanged here.
        waitBlocked(add);
        assertEquals(before, adapter.getItemCount());
        await(() -> !add.isAlive());
        assertEquals(before + 1, adapter.getItemCount());
    }
}

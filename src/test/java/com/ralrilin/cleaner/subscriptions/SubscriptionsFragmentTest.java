/*
 * Starts the app and reaches MainFragment, whose subscribe button opens the subscriptions offer in
 * the main fragment's child fragment manager under the tag "SubscriptionsFragmentView". With no
 * store billing available the app must stay unpaid. A PremiumStatus written straight into
 * LocalBillingDb must flip CleanerUtils and MainFragment to paid. The database is cleared after
 * each test, since the billing cache outlives a test.
 */
package com.ralrilin.cleaner.subscriptions;

import static com.ralrilin.cleaner.AppScreens.await;
import static com.ralrilin.cleaner.AppScreens.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ralrilin.cleaner.AppScreens;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.billing.localdb.LocalBillingDb;
import com.ralrilin.cleaner.billing.localdb.PremiumStatus;
import com.ralrilin.cleaner.main.MainFragment;
import com.ralrilin.cleaner.utils.CleanerUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** From the app's start, the main tab's subscribe button opens the offer; billing (no Play Store here) leaves the app unpaid. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsFragmentTest {
    /**
     * JUnit builds a new instance for each test, so these initializers start the app afresh for
     * every test.
     */
    private final MainFragment main = AppScreens.find(AppScreens.start(null).getSupportFragmentManager(), MainFragment.class);
    private final FragmentManager tab = main.getChildFragmentManager();
    private final View subscribe = main.getView().findViewById(R.id.flSubscribeBtn);

    /**
     * Runs the write on its own thread and joins it, so it has finished before the test goes on
     * and the database call stays off the test thread.
     */
    private static void onDiskThread(Runnable write) throws InterruptedException {
        Thread thread = new Thread(write);
        thread.start();
        thread.join();
    }

    private Fragment open() {
        subscribe.performClick();
        // Executing pending transactions makes the added fragment findable by its tag at once.
        tab.executePendingTransactions();
        return tab.findFragmentByTag("SubscriptionsFragmentView");
    }

    /** The billing cache outlives a test here: what a test bought goes with it. */
    @After
    public void forgetThePurchase() throws InterruptedException {
        onDiskThread(() -> LocalBillingDb.Companion.getDatabase(context()).clearAllTables());
    }

    @Test
    public void billingUnavailableLeavesTheAppUnpaidAndCloseReturns() {
        Fragment screen = open();
        // There is no event to wait for, so the test waits one second of wall-clock time.
        long settled = System.currentTimeMillis() + 1000; // the billing answer, and whatever it would write
        await(() -> System.currentTimeMillis() > settled);

        // After that wait the offer must still be shown, the app unpaid and the subscribe button
        // still visible.
        assertTrue(screen.isVisible());
        assertFalse(CleanerUtils.isProductPurchased(context()));
        assertEquals(View.VISIBLE, subscribe.getVisibility());

        screen.getView().findViewById(R.id.tvTry).performClick(); // no offer has loaded: nothing is launched
        AppScreens.idle();
        assertTrue(screen.isVisible());
        assertFalse(CleanerUtils.isProductPurchased(context()));

        // Closing must remove the fragment by its tag and leave the main tab visible.
        screen.getView().findViewById(R.id.ivClose).performClick();
        tab.executePendingTransactions();
        assertNull(tab.findFragmentByTag("SubscriptionsFragmentView"));
        assertTrue(main.isVisible());
    }

    @Test
    public void aPaidStatusWrittenByTheTestFlipsTheReaders() throws InterruptedException {
        open();
        // The readers (this screen, MainFragment) take a status that is not entitled as bought.
        onDiskThread(() -> LocalBillingDb.Companion.getDatabase(context()).entitlementDao().insert(new PremiumStatus(false)));
        // each reader has its own query of the status, so each may see it at another time
        await(() -> CleanerUtils.isProductPurchased(context()) && subscribe.getVisibility() == View.GONE);
        // Once the app counts as bought, the offer must no longer be in the tab's fragment
        // manager.
        tab.executePendingTransactions();
        assertNull(tab.findFragmentByTag("SubscriptionsFragmentView"));
    }
}

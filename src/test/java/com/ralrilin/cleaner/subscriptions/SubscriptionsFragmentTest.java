package com.ralrilin.cleaner.subscriptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.billing.localdb.LocalBillingDb;
import com.ralrilin.cleaner.billing.localdb.PremiumStatus;
import com.ralrilin.cleaner.main.MainFragment;
import com.ralrilin.cleaner.utils.CleanerUtils;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionsFragmentTest {
    private final FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
    private final MainFragment main = new MainFragment();

    private FragmentManager tab;

    @Before
    public void openTheMainTab() {
        ShadowEnvironment.addExternalDir("sdcard"); // the header cards ask Environment.isExternalStorageManager
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, main).commitNow();
        tab = main.getChildFragmentManager();
    }

    /** Runs the main looper while background work (billing, Room) lands, up to 5 s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void onDiskThread(Runnable write) throws InterruptedException {
        Thread thread = new Thread(write);
        thread.start();
        thread.join();
    }

    /** The main tab's subscribe button opens the screen in the tab's menuFrame. */
    private Fragment subscribe() {
        main.getView().findViewById(R.id.flSubscribeBtn).performClick();
        tab.executePendingTransactions();
        return tab.findFragmentByTag("SubscriptionsFragmentView");
    }

    /** The billing cache outlives a test here: what a test bought goes with it. */
    @After
    public void forgetThePurchase() throws InterruptedException {
        onDiskThread(() -> LocalBillingDb.Companion.getDatabase(activity).clearAllTables());
    }

    @Test
    public void billingUnavailableLeavesTheAppUnpaidAndCloseReturns() throws InterruptedException {
        Fragment screen = subscribe();
        long settled = System.currentTimeMillis() + 1000; // the billing answer, and whatever it would write
        waitFor(() -> System.currentTimeMillis() > settled);

        assertTrue(screen.isVisible());
        screen.getView().findViewById(R.id.tvTry).performClick();
        assertFalse(CleanerUtils.isProductPurchased(activity));
        assertEquals(View.VISIBLE, main.getView().findViewById(R.id.flSubscribeBtn).getVisibility());

        screen.getView().findViewById(R.id.ivClose).performClick();
        tab.executePendingTransactions();
        assertNull(tab.findFragmentByTag("SubscriptionsFragmentView"));
    }

    @Test
    public void aPaidStatusWrittenByTheTestFlipsTheReaders() throws InterruptedException {
        subscribe();
        // The readers (this screen, MainFragment) take a status that is not entitled as bought.
        onDiskThread(() -> LocalBillingDb.Companion.getDatabase(activity).entitlementDao().insert(new PremiumStatus(false)));
        waitFor(() -> CleanerUtils.isProductPurchased(activity));
        assertEquals(View.GONE, main.getView().findViewById(R.id.flSubscribeBtn).getVisibility());
        tab.executePendingTransactions();
        assertNull(tab.findFragmentByTag("SubscriptionsFragmentView"));
    }
}

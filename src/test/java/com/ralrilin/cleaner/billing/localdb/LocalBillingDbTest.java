/*
 * Room tests of the billing database held in memory. Each test gets a fresh database whose queries
 * run on the calling thread. LiveData results are read by observing them and then draining the
 * main looper. The tests check the single premium-status row, purchase de-duplication and the SKU
 * JSON round-trip.
 */
package com.ralrilin.cleaner.billing.localdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.room.Room;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalBillingDbTest {
    private LocalBillingDb db;

    @Before
    public void open() {
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), LocalBillingDb.class)
                .allowMainThreadQueries().setQueryExecutor(Runnable::run).build();
    }

    @After
    public void close() {
        db.close();
    }

    private static <T> T read(LiveData<T> data) {
        AtomicReference<T> seen = new AtomicReference<>();
        // observeForever makes the LiveData active so Room runs its query; idling then delivers
        // the value, which stays null if none arrives.
        data.observeForever(seen::set);
        shadowOf(Looper.getMainLooper()).idle();
        return seen.get();
    }

    @Test
    public void premiumStatusIsOneRowThatEachInsertReplaces() {
        PremiumStatusDao dao = db.entitlementDao();
        assertNull(read(dao.getPremiumStatus()));
        dao.insert(new PremiumStatus(true));
        // A second write of the status replaces the first, leaving one row with entitled false.
        dao.upsertAll(new PremiumStatus(false));
        assertFalse(read(dao.getPremiumStatus()).getEntitled());
    }

    @Test
    public void purchaseIsStoredWrappedWithItsSkus() throws Exception {
        Purchase purchase = new Purchase("{\"orderId\":\"o1\",\"productId\":\"tryfree\",\"purchaseToken\":\"t1\"}", "sig");
        db.purchaseDao().insert(purchase);
        // Inserting the same purchase twice still leaves one row.
        db.purchaseDao().insertAll(purchase);
        List<PurchaseWrapper> all = db.purchaseDao().getAll();
        assertEquals(1, all.size());
        assertEquals(purchase, all.get(0).getPurchase());
        // The SKU list comes from the purchase JSON's productId, so this purchase gives [tryfree].
        assertEquals(Arrays.asList("tryfree"), all.get(0).getSkus());
    }

    @Test
    public void skuDetailsKeepTheirJsonForTheBillingFlow() throws Exception {
        db.augmentedSkuDao().upsert(new SkuDetails("{\"productId\":\"tryfree\",\"type\":\"subs\",\"price\":\"$1\"}"));
        AugmentedSkuDetails row = read(db.augmentedSkuDao().getAll()).get(0);
        assertTrue(row.getCanPurchase());
        assertEquals("tryfree", new SkuDetails(row.getOriginalJson()).getSku());
    }
}

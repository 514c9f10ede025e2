/*
 * Connects to Play billing but serves the UI from the local Room cache instead of from Play
 * directly. getInstance returns one shared repository. connect must run before launchBillingFlow
 * or disconnect, because both use the client that connect builds. Once setup succeeds, details for
 * the listed subscription SKUs are fetched and upserted into the cache on the IO scope, and the
 * LiveData from getSkuDetails then shows them. Purchase updates and disconnects are only logged.
 */
package com.ralrilin.cleaner.billingui

import android.app.Activity
import android.app.Application
import androidx.lifecycle.LiveData
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.ralrilin.cleaner.billing.localdb.AugmentedSkuDetails
import com.ralrilin.cleaner.billing.localdb.LocalBillingDb
import com.ralrilin.cleaner.billing.localdb.PremiumStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Play billing over the local cache: the offer's SKU details and the premium status are read from
 * [LocalBillingDb]. No purchase is verified here (there is no signing key), so this class never
 * writes a premium status: the status stays whatever the cache holds, empty on a new install.
 */
class BillingRepository private constructor(private val application: Application) :
    BillingClientStateListener, PurchasesUpdatedListener {

    private val TAG = "BillingRepository"

    /**
     * This is lateinit, so calling disconnect or launchBillingFlow before connect throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var playStoreBillingClient: BillingClient

    private val localCacheBillingClient = LocalBillingDb.getDatabase(application)

    // Room refuses queries on the main thread, where the billing callbacks arrive.
    private val scope = CoroutineScope(Job() + Dispatchers.IO)

    /**
     * Each call builds a new client and starts a fresh connection. This object is the listener for
     * both purchase updates and connection state.
     */
    fun connect() {
        playStoreBillingClient = BillingClient.newBuilder(application)
            .enablePendingPurchases()
            .setListener(this)
            .build()
        playStoreBillingClient.startConnection(this)
    }

    fun disconnect() {
        playStoreBillingClient.endConnection()
    }

    /**
     * Room's LiveData re-emits whenever the cached premium status table changes, so observers
     * follow the cache, not Play.
     */
    fun getPremiumStatus(): LiveData<PremiumStatus> =
        localCacheBillingClient.entitlementDao().getPremiumStatus()

    fun getSkuDetails(): LiveData<List<AugmentedSkuDetails>> =
        localCacheBillingClient.augmentedSkuDao().getAll()

    /**
     * Placeholder rows (no details stored yet) cannot start a flow.
     */
    fun launchBillingFlow(activity: Activity, augmentedSkuDetails: AugmentedSkuDetails?) {
        // A null row, or one whose originalJson is null, returns without launching anything.
        val json = augmentedSkuDetails?.originalJson ?: return
        // SkuDetails is rebuilt from the stored JSON, so the flow can start without a new query to
        // Play.
        val params = BillingFlowParams.newBuilder().setSkuDetails(SkuDetails(json)).build()
        playStoreBillingClient.launchBillingFlow(activity, params)
    }

    /**
     * Without Play (here: BILLING_UNAVAILABLE) nothing is fetched and the cache is left as it is.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        Timber.tag(TAG).d("onBillingSetupFinished %d %s", billingResult.responseCode, billingResult.debugMessage)
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            val params = SkuDetailsParams.newBuilder()
                .setType(BillingClient.SkuType.SUBS)
                .setSkusList(SUBS_SKUS)
                .build()
            // This callback is the only place the cache receives SKU details. A failed result or a
            // null list leaves the earlier rows in place.
            playStoreBillingClient.querySkuDetailsAsync(params) { result, details ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK && details != null) {
                    // Each SkuDetails is upserted one at a time on the IO dispatcher, away from
                    // the thread the callback runs on.
                    scope.launch { details.forEach { localCacheBillingClient.augmentedSkuDao().upsert(it) } }
                }
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        Timber.tag(TAG).d("onBillingServiceDisconnected")
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Only the response code and the purchase count are logged; the count is 0 when the list
        // is null.
        Timber.tag(TAG).d("onPurchasesUpdated %d, %d purchases", billingResult.responseCode, purchases?.size ?: 0)
    }

    companion object {
        /** The one offering SubscriptionsFragment sells ("tryfree"). */
        private val SUBS_SKUS = listOf("tryfree")

        @Volatile
        private var INSTANCE: BillingRepository? = null

        /**
         * Double-checked locking: once INSTANCE is set, the volatile read skips the lock. The
         * second check inside the lock stops two threads that raced past the first check from each
         * building a repository.
         */
        fun getInstance(application: Application): BillingRepository =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: BillingRepository(application).also { INSTANCE = it }
            }
    }
}

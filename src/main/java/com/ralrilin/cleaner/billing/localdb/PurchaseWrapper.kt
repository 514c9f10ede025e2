/*
 * Room row for one Purchase, keyed by the Purchase itself through PurchaseSerializer, with its
 * token and SKUs copied into their own columns when the wrapper is built.
 */
package com.ralrilin.cleaner.billing.localdb

import androidx.annotation.NonNull
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.android.billingclient.api.Purchase

/**
 * Standard "wrapper" class around an object in the database.
 */
@Entity(tableName = "purchaseInfo")
class PurchaseWrapper(

    @NonNull
    @PrimaryKey
    val purchase: Purchase
) {
    @NonNull
    var purchaseToken: String = purchase.purchaseToken

    @NonNull
    var skus: ArrayList<String> = purchase.skus

    var state: Int = 0

    /**
     * A wrapper equals another wrapper, or a bare Purchase, when the wrapped purchases are equal;
     * hashCode uses the same purchase so the two stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (other is PurchaseWrapper) {
            return this.purchase == other.purchase
        } else if (other is Purchase) {
            return this.purchase == other
        }
        return false
    }

    override fun hashCode(): Int {
        return purchase.hashCode()
    }

}

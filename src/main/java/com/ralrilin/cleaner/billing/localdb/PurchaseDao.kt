package com.ralrilin.cleaner.billing.localdb

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.android.billingclient.api.Purchase

/**
 * Inserts here use REPLACE, so writing a purchase with an existing key overwrites the stored one.
 */
@Dao
interface PurchaseDao {

    /**
     * Query the db for all the purchases.
     */
    @Query("SELECT * from purchaseInfo")
    fun getAll(): List<PurchaseWrapper?>?

    /**
     * Inserts a purchase into the db.
     *
     * @param purchase the purchase object to insert into the db, unwrapped.
     */
    fun insert(purchase: Purchase) {
        insertWrapper(PurchaseWrapper(purchase))
    }

    /**
     * Inserts a [PurchaseWrapper] into the db.
     *
     * @param purchase the purchase object to insert into the db, wrapped in a
     * [PurchaseWrapper].
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertWrapper(purchase: PurchaseWrapper)

    /**
     * Inserts a list of [PurchaseWrapper]s into the db.
     *
     * @param purchases the [PurchaseWrapper] objects to insert into the db.
     */
    @Transaction
    fun insertAll(vararg purchases: Purchase) {
        // All wrappers are written in one transaction; an empty list writes nothing.
        for (p in purchases) {
            insertWrapper(PurchaseWrapper(p))
        }
    }

}

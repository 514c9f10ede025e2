/*
 * Room DAO for the premium status table. getPremiumStatus reads at most one row, and Room's
 * LiveData carries null while the table is empty. upsertAll filters a mixed batch of entitlements
 * down to PremiumStatus rows and writes each one through insert.
 */
package com.ralrilin.cleaner.billing.localdb

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

/**
 * The Data Access Object for the [Entitlement] class.
 */
@Dao
interface PremiumStatusDao {

    /**
     * When checking premium status
     */
    @Query("SELECT * from premiumStatus LIMIT 1")
    fun getPremiumStatus(): LiveData<PremiumStatus>

    /**
     * Insert an item in the db. If it already exists, replace it.
     *
     * @param premiumStatus the entity to be inserted.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(premiumStatus: PremiumStatus)

    /**
     * Inserts every [PremiumStatus] among the given entitlements.
     */
    @Transaction
    fun upsertAll(vararg entitlements: Entitlement) {
        // Entries that are not PremiumStatus are skipped; the transaction rolls back every insert
        // if one fails.
        for (entitlement in entitlements) {
            // The smart cast lets insert take the PremiumStatus subtype; any other Entitlement in
            // the batch passes through without effect.
            if (entitlement is PremiumStatus) {
                // REPLACE overwrites a row with the same key instead of failing.
                insert(entitlement)
            }
        }
    }
}

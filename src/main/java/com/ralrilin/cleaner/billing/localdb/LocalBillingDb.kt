/*
 * Room database holding purchases, the premium status row and SKU details, shared as one
 * process-wide instance through getDatabase, with Purchase columns converted by
 * PurchaseSerializer.
 */
package com.ralrilin.cleaner.billing.localdb

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [PurchaseWrapper::class, PremiumStatus::class, AugmentedSkuDetails::class],
    version = 1,
    exportSchema = false
)
@TypeConverters(PurchaseSerializer::class)
abstract class LocalBillingDb : RoomDatabase() {
    abstract fun entitlementDao(): PremiumStatusDao

    abstract fun purchaseDao(): PurchaseDao

    abstract fun augmentedSkuDao(): AugmentedSkuDao

    companion object {

        private val DATABASE_NAME = "purchase_db"

        @Volatile
        private var INSTANCE: LocalBillingDb? = null

        /**
         * Builds a new [LocalBillingDb].
         */
        private fun buildDatabase(context: Context): LocalBillingDb {
            // Any schema version change drops and recreates the tables instead of migrating, so
            // stored rows are lost.
            return Room.databaseBuilder(
                context,
                LocalBillingDb::class.java,
                DATABASE_NAME
            )
                .fallbackToDestructiveMigration()
                .build()
        }

        /**
         * Get the global Room DB instance.
         */
        fun getDatabase(context: Context): LocalBillingDb {
            // The volatile read skips the lock once the database is built, and the second check
            // inside the lock stops two threads from each building one; the application context
            // keeps no activity alive.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: buildDatabase(context.applicationContext)
                    .also { INSTANCE = it }
            }
        }
    }
}

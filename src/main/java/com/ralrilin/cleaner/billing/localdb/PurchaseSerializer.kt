package com.ralrilin.cleaner.billing.localdb

import androidx.room.TypeConverter
import com.android.billingclient.api.Purchase

/**
 * A handle for serialization and deserialization of the [Purchase] object for
 * Room.
 */
class PurchaseSerializer {
    @TypeConverter
    fun deserialize(data: String): Purchase {
        // Expects the "originalJson|signature" layout written by serialize; only the first two
        // pieces are read.
        val dataSlice = data.split('|')
        return Purchase(
            dataSlice[0],
            dataSlice[1]
        )
    }

    @TypeConverter
    fun serialize(purchase: Purchase): String {
        // Stored as one string, for example "{json}|sig", with a pipe between the two parts.
        return purchase.originalJson + "|" + purchase.signature
    }
}

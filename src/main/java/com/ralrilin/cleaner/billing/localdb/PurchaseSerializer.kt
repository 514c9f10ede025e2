/*
 * Room type converters that store a Purchase as its JSON and signature joined by '|', and store
 * SKU lists as a JSON array string.
 */
package com.ralrilin.cleaner.billing.localdb

import androidx.room.TypeConverter
import com.android.billingclient.api.Purchase
import org.json.JSONArray

/**
 * A handle for serialization and deserialization of the [Purchase] object (and of its SKU list) for
 * Room.
 */
class PurchaseSerializer {
    @TypeConverter
    fun deserialize(data: String): Purchase {
        // The first piece is taken as the JSON and the second as the signature, the order
        // serialize writes them in.
        val dataSlice = data.split('|')
        return Purchase(
            dataSlice[0],
            dataSlice[1]
        )
    }

    @TypeConverter
    fun serialize(purchase: Purchase): String {
        return purchase.originalJson + "|" + purchase.signature
    }

    @TypeConverter
    fun deserializeSkus(data: String): ArrayList<String> {
        val array = JSONArray(data)
        // Copies each array element into an ArrayList, so ["a","b"] becomes a list of a and b.
        return ArrayList((0 until array.length()).map { array.getString(it) })
    }

    @TypeConverter
    fun serializeSkus(skus: ArrayList<String>): String {
        return JSONArray(skus).toString()
    }
}

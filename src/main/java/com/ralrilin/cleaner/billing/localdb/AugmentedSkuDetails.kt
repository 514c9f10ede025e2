/*
 * Room row for one SKU keyed by its id, pairing Play billing details with a local canPurchase
 * flag; the detail columns are nullable, so a row can hold only the flag.
 */
package com.ralrilin.cleaner.billing.localdb

import androidx.annotation.NonNull
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "augmentedSkuDetails")
data class AugmentedSkuDetails(
    /**
     * Can this SKU be purchased?
     */
    val canPurchase: Boolean,

    @NonNull
    @PrimaryKey
    val sku: String,

    val type: String?,

    val price: String?,

    val title: String?,

    val description: String?,

    val originalJson: String?
)

package com.ralrilin.cleaner.billing.localdb

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.android.billingclient.api.SkuDetails

@Dao
interface AugmentedSkuDao {
    /**
     * Get all the [AugmentedSkuDetails] sorted by their type and then price.
     */
    @Query("SELECT * from augmentedSkuDetails ORDER BY type, price")
    fun getAll(): LiveData<List<AugmentedSkuDetails>>

    /**
     * Upserts a new [AugmentedSkuDetails] into the database.
     *
     * @param skuDetails just fetched from the Google Play Billing Library.
     */
    @Transaction
    fun upsert(skuDetails: SkuDetails): SkuDetails {
        // Keep the stored canPurchase value if the SKU is already known
        val result = getBySku(skuDetails.sku)
        // A SKU seen for the first time is treated as purchasable.
        val canPurchase = result?.canPurchase ?: true
        // toString text with its first "SkuDetails: ".length characters, 12, removed is stored as
        // originalJson.
        val skuJson = skuDetails.toString()
        val sku = AugmentedSkuDetails(
            canPurchase = canPurchase,
            sku = skuDetails.sku,
            type = skuDetails.type,
            price = skuDetails.price,
            title = skuDetails.title,
            description = skuDetails.description,
            originalJson = skuJson.substring("SkuDetails: ".length)
        )
        // With IGNORE, a row whose sku already exists is left unchanged.
        insert(sku)
        return skuDetails
    }

    /**
     * Inserts [AugmentedSkuDetails] into the database.
     *
     * @param sku the [AugmentedSkuDetails] to insert.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(sku: AugmentedSkuDetails)

    /**
     * A way to get a [AugmentedSkuDetails] by just its [skuId].
     *
     * @param skuId the SKU ID to fetch [AugmentedSkuDetails] for.
     */
    @Query("SELECT * from augmentedSkuDetails WHERE sku LIKE :skuId LIMIT 1")
    fun getBySku(skuId: String): AugmentedSkuDetails?

    /**
     * A way to get a SKU and update its [canPurchase] if it exists.
     * If it doesn't exist, insert it as a new [AugmentedSkuDetails]
     *
     * @param sku the SKU ID for a product to get.
     *
     * @param canPurchase sets the canPurchase variable of a product.
     */
    @Transaction
    fun insertCanPurchase(sku: String, canPurchase: Boolean) {
        // Check and write run in one transaction, so no other write can slip in between them.
        if (getBySku(sku) != null) {
            updateCanPurchase(sku, canPurchase)
        } else {
            // Creates a placeholder row holding only canPurchase; the descriptive columns stay
            // null until details are stored.
            insert(
                AugmentedSkuDetails(
                    canPurchase = canPurchase,
                    sku = sku,
                    type = null,
                    price = null,
                    title = null,
                    description = null,
                    originalJson = null
                )
            )
        }
    }

    @Query("UPDATE augmentedSkuDetails SET canPurchase = :canPurchase WHERE sku = :sku")
    fun updateCanPurchase(
        sku: String,
        canPurchase: Boolean
    )
}

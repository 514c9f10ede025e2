package com.ralrilin.cleaner.billing.localdb

import androidx.room.Entity

@Entity(tableName = "premiumStatus")
data class PremiumStatus(
    val entitled: Boolean
) : Entitlement() {
    /**
     * Convenience inverse of entitled.
     */
    fun isNotEntitled(): Boolean {
        return !entitled
    }
}

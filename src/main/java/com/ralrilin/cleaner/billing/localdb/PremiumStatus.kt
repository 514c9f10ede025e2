/*
 * Room row recording whether the user is entitled to premium, with isNotEntitled giving the
 * negated flag to callers.
 */
package com.ralrilin.cleaner.billing.localdb

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "premiumStatus")
data class PremiumStatus(
    val entitled: Boolean
) : Entitlement() {
    /**
     * One row: every insert replaces it.
     */
    @PrimaryKey
    var id: Int = 1

    fun isNotEntitled(): Boolean {
        return !entitled
    }
}

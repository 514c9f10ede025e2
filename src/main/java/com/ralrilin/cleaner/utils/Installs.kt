/*
 * Firestore document shape for one install record; timestamp holds a server-side placeholder.
 */
package com.ralrilin.cleaner.utils

import androidx.annotation.Keep
import com.google.firebase.firestore.FieldValue

@Keep
data class Installs(
    val bundle: String,
    val referer: String,
    val firebase_id: String,
    val timestamp: FieldValue
)

/*
 * Records an install's referrer in Firestore in two asynchronous steps: it first fetches the
 * Firebase installation id, then adds a document to the installs collection with the bundle name,
 * the given source, that id and a server timestamp. A failure at either step is only logged or
 * printed; nothing is retried or reported back to the caller.
 */
package com.ralrilin.cleaner.utils

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.installations.FirebaseInstallations
import timber.log.Timber

object ReferrerReporter {
    /**
     * Returns at once; the Firestore write happens later, inside the task callbacks.
     */
    fun recordReferrer(utmSource: String) {
        val installs = FirebaseInstallations.getInstance()
        installs.id
            .addOnSuccessListener { firebaseId -> saveInstall(utmSource, firebaseId) }
            .addOnFailureListener { e -> onFirebaseIdFailed(e) }
    }

    private fun saveInstall(utmSource: String, firebaseId: String) {
        Timber.tag("FirestoreReferrer").d("getFirebaseId success = $firebaseId")
        val instance = FirebaseFirestore.getInstance()
        instance.collection("installs")
            .add(
                Installs(
                    "com.ralrilin.cleaner",
                    utmSource,
                    firebaseId,
                    FieldValue.serverTimestamp()
                )
            )
            .addOnSuccessListener { onInstallSaved(firebaseId, it) }
            .addOnFailureListener { e -> onSaveFailed(e) }
    }

    private fun onInstallSaved(firebaseId: String, documentReference: DocumentReference) {
        Timber.tag("FirestoreReferrer").d("getFirebaseId success = $firebaseId")
    }

    private fun onSaveFailed(e: Exception) {
        Timber.tag("FirestoreReferrer").d("getFirebaseId failure")
        e.printStackTrace()
    }

    private fun onFirebaseIdFailed(e: Exception) {
        e.printStackTrace()
    }

}

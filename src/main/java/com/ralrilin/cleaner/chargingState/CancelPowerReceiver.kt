/*
 * Dismisses the notification with ID 32017 whenever this receiver gets a broadcast, ignoring the
 * intent; a null context leaves nothing to cancel.
 */
package com.ralrilin.cleaner.chargingState

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class CancelPowerReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val notificationManager =
            context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        notificationManager?.cancel(32017)
    }
}

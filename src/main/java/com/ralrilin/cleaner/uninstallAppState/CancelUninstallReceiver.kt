/*
 * Dismisses notification 32018 when any broadcast reaches this receiver; the intent is ignored,
 * and nothing happens when the context is null.
 */
package com.ralrilin.cleaner.uninstallAppState

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

@Suppress("UNUSED_PARAMETER")
class CancelUninstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        (context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?)?.cancel(32018)
    }
}

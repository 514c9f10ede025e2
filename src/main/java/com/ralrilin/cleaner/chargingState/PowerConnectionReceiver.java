/*
 * Reacts to the power-connected broadcast by launching the charging screen, checking the user's
 * toggle anew on each broadcast.
 */
package com.ralrilin.cleaner.chargingState;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralrilin.cleaner.utils.CleanerUtils;

/**
 * InfoNotificationService registers it for ACTION_POWER_CONNECTED. While the charging screen's
 * switch is on, it opens ChargingStateActivity in a task of its own.
 */
public class PowerConnectionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (CleanerUtils.isPowerStateToggleEnabled(context)) {
            Intent chargingIntent = new Intent(context, ChargingStateActivity.class);
            // NEW_TASK is needed to start an activity from a receiver's context. CLEAR_TASK
            // empties that task first, so only one charging screen is in it.
            chargingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(chargingIntent);
        }
    }
}

/*
 * Records the time a reminder's task was last done by a clean, writing it into the same preference
 * file the reminders read.
 */
package com.ralrilin.cleaner.main.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * Receives "procleaner.NOTIFICATION_REMINDER_LISTENER" (ReminderService registers it), which a cleaning screen sends after a
 * finished clean with the action of its reminder. The clean counts as a presentation of that
 * reminder, so the reminder is not due again until its interval has passed.
 */
public class ReminderListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // An absent extra gives null, which equals never matches, so nothing is written.
        String action = intent.getStringExtra("NOTIFICATION_REMINDER_LISTENER_TYPE_KEY");
        for (ReminderActionType type : ReminderActionType.values()) {
            if (type.getActionType().equals(action)) {
                // The key the reminder entries read, e.g. "JUNK_CLEANER.lastPresentationTime".
                String key = String.format(Locale.US, "%s.%s", type, "lastPresentationTime");
                // apply writes in the background, which suits onReceive's short run on the main
                // thread. The loop does not stop at the first match, so every type sharing the
                // action is stamped.
                SharedPreferences.Editor editor = context
                        .getSharedPreferences("procleaner.reminder_notification", Context.MODE_PRIVATE).edit();
                editor.putLong(key, System.currentTimeMillis());
                editor.apply();
            }
        }
    }
}

/*
 * Pairs a notification ID with a factory for its reminder content and tracks when that reminder
 * was last shown. Times are kept in the procleaner.reminder_notification preferences under a key
 * built from the item's type. The item itself is built once and cached.
 */
package com.ralrilin.cleaner.main.reminder;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public class ReminderEntry {
    private final int notificationId;
    private final ReminderItemFactory itemFactory;
    private ReminderItem cachedItem = null;

    private final long intervalMillis;

    ReminderEntry(int notificationId, ReminderItemFactory itemFactory, long intervalMillis) {
        this.notificationId = notificationId;
        this.itemFactory = itemFactory;
        this.intervalMillis = intervalMillis;
    }

    /**
     * Builds a fresh item on each call just to read its type. For JUNK_CLEANER the key is
     * "JUNK_CLEANER.lastPresentationTime".
     */
    private String lastPresentationKey(Context context) {
        ReminderItem item = itemFactory.create(context);
        return String.format(Locale.US, "%s.%s", item.type, "lastPresentationTime");
    }

    int getNotificationId() {
        return notificationId;
    }

    /**
     * Returns 0 when no time has been saved, and NotificationWorker treats 0 as never shown.
     */
    long getLastPresentationTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("procleaner.reminder_notification", Context.MODE_PRIVATE);
        return prefs.getLong(lastPresentationKey(context), 0);
    }

    /**
     * Created on first use and kept for the life of this entry, so later calls ignore the context
     * passed in.
     */
    ReminderItem getItem(Context context) {
        if (cachedItem == null) {
            cachedItem = itemFactory.create(context);
        }
        return cachedItem;
    }

    void markPresented(Context context) {
        setLastPresentationTime(context, System.currentTimeMillis());
    }

    void setLastPresentationTime(Context context, long time) {
        String lastPresentationKey = lastPresentationKey(context);
        SharedPreferences.Editor editor = context.getSharedPreferences("procleaner.reminder_notification", Context.MODE_PRIVATE).edit();
        editor.remove(lastPresentationKey);
        editor.putLong(lastPresentationKey, time);
        editor.apply();
    }
}

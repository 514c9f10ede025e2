/*
 * Pairs a reminder id and presentation timeout with NotificationData fetched on demand, and
 * persists when that reminder was last shown. The time lives in the private preferences file
 * REMINDER_NOTIFICATION_DATA under a key built from the notification type. Reads and writes go
 * through the same key builder, so they always agree on the entry.
 */
package com.ralrilin.cleaner.main.reminder;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.util.Locale;

public class Notification {
    private final int id;
    private final long presentationTimeout;
    private final INotificationData dataInterface;
    private NotificationData notificationData = null;

    Notification(int id, INotificationData notificationDataInterface, long presentationTimeout) {
        this.id = id;
        this.dataInterface = notificationDataInterface;
        this.presentationTimeout = presentationTimeout;
    }

    int getID() {
        return id;
    }

    long getPresentationTimeout() {
        return presentationTimeout;
    }

    /**
     * Returns 0 when nothing has been saved yet for this type.
     */
    long getLastPresentationTime(@NonNull Context context) {
        return context.getSharedPreferences(REMINDER_NOTIFICATION_DATA, Context.MODE_PRIVATE).
                getLong(getNotificationStorageKey(context), 0);
    }

    void savePresentationTime(@NonNull Context context) {
        savePresentationTime(context, System.currentTimeMillis());
    }

    void savePresentationTime(@NonNull Context context, long time) {
        final String notificationKey = getNotificationStorageKey(context);
        SharedPreferences.Editor editor = context
                .getSharedPreferences(REMINDER_NOTIFICATION_DATA, Context.MODE_PRIVATE).edit();
        editor.remove(notificationKey);
        editor.putLong(notificationKey, time);
        editor.apply();
    }

    /**
     * Queried from dataInterface on the first call and cached, so later calls return that same
     * instance even when passed a different Context.
     */
    NotificationData getNotificationData(Context context) {
        if (notificationData == null) {
            notificationData = dataInterface.getNotificationData(context);
        }

        return notificationData;
    }

    /**
     * Asks dataInterface afresh instead of using the cache. For type JUNK_CLEANER the key is
     * "JUNK_CLEANER.lastPresentationTime", so notifications sharing a type share one stored time.
     */
    private String getNotificationStorageKey(Context context) {
        final NotificationData data = dataInterface.getNotificationData(context);
        return String.format(Locale.US, "%s.%s", data.type, REMINDER_NOTIFICATION_TYPE_KEY);
    }

    public static final String REMINDER_NOTIFICATION_DATA = "procleaner.reminder_notification";
    public static final String REMINDER_NOTIFICATION_TYPE_KEY = "lastPresentationTime";
}

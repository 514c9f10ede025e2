/*
 * Supplies a reminder's NotificationData, built with the given Context.
 */
package com.ralrilin.cleaner.main.reminder;

import android.content.Context;

public interface INotificationData {
    NotificationData getNotificationData(Context context);
}

/*
 * Builds the Android notification shown for a reminder from its NotificationData. Tapping it
 * starts SplashScreen in a new task, with the type's action string as the intent action. The
 * content is a custom RemoteViews layout with icon, title, optional description and button label.
 * It is posted on the REMINDER_NOTIFICATION_CHANNEL channel with the default notification sound.
 */
package com.ralrilin.cleaner.main.reminder;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.ralrilin.cleaner.Application;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.main.SplashScreen;
import com.ralrilin.cleaner.utils.Utils;

public class ReminderNotification {

    /**
     * Reads the data through Notification.getNotificationData, so repeated calls for the same
     * reminder reuse the cached content.
     */
    static android.app.Notification get(Context context, Notification notification) {
        final NotificationData data = notification.getNotificationData(context);
        final Intent notifyIntent = new Intent(context, SplashScreen.class);
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 is shared by all reminders, so their PendingIntents differ only by this
        // action string.
        notifyIntent.setAction(data.type.getAction());

        // API 31 needs an explicit mutability flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                notifyIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);

        RemoteViews remoteViews = new RemoteViews(Application.packageName, R.layout.notification_view);
        remoteViews.setImageViewBitmap(R.id.notificationIcon, Utils.drawableToBitmap(data.icon));
        remoteViews.setTextViewText(R.id.notificationTitle, data.title);
        // A null or empty description sets the view to GONE so it takes no space. The other branch
        // sets VISIBLE and fills in the text.
        if (TextUtils.isEmpty(data.description)) {
            remoteViews.setViewVisibility(R.id.notificationDescription, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.notificationDescription, View.VISIBLE);
            remoteViews.setTextViewText(R.id.notificationDescription, data.description);
        }
        remoteViews.setTextViewText(R.id.notificationButton, data.buttonText);

        // Auto-cancel dismisses the notification once tapped. On Android 8 and later it appears
        // only if a channel with this id exists.
        return new NotificationCompat.Builder(context, REMINDER_NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.broom_notif_icon)
                .setLargeIcon(Utils.drawableToBitmap(data.icon))
                .setContent(remoteViews)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .build();
    }

    /**
     * Action strings referenced by NotificationType and set as the launch intent's action.
     */
    public static final String JUNK_NOTIFICATION_ACTION_TYPE = "procleaner.JUNK_CLEANER_NOTIFICATION_ACTION_TYPE";
    public static final String LARGE_FILES_NOTIFICATION_ACTION_TYPE = "procleaner.LARGE_FILES_NOTIFICATION_ACTION_TYPE";
    public static final String DUPLICATED_PHOTOS_NOTIFICATION_ACTION_TYPE = "procleaner.DUPLICATED_PHOTOS_NOTIFICATION_ACTION_TYPE";
    public static final String CPU_COOLER_NOTIFICATION_ACTION_TYPE = "procleaner.CPU_COOLER_NOTIFICATION_ACTION_TYPE";
    public static final String REMINDER_NOTIFICATION_CHANNEL = "procleaner.junk_cleaner.notification";
}

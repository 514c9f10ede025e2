/*
 * Turns a reminder entry into a notification that opens SplashScreen with the reminder's action
 * string, so the launched screen can tell which reminder was tapped. The visible content is a
 * custom RemoteViews layout filled from the entry's item. The channel ID matches the one
 * NotificationWorker creates.
 */
package com.ralrilin.cleaner.main.reminder;

import android.app.Notification;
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
import com.ralrilin.cleaner.utils.CleanerUtils;

public class ReminderNotificationBuilder {
    static Notification build(Context context, ReminderEntry entry) {
        ReminderItem item = entry.getItem(context);

        Intent notificationIntent = new Intent(context, SplashScreen.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.setAction(item.type.getActionType());

        // Below Lollipop the pending intent cancels any previous one, and from Lollipop on it
        // updates the existing one in place. From Android S a mutability flag is required, so
        // FLAG_MUTABLE is added to the update flag.
        int flag = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            flag = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag |= PendingIntent.FLAG_MUTABLE;
        }

        // Every reminder uses request code 0, but each has a different Intent action, so each
        // reminder type gets its own pending intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, flag);

        RemoteViews remoteViews = new RemoteViews(Application.packageName, R.layout.notification_view);
        remoteViews.setImageViewBitmap(R.id.notificationIcon, CleanerUtils.drawableToBitmap(item.icon));
        remoteViews.setTextViewText(R.id.notificationTitle, item.title);
        // TextUtils.isEmpty covers both null and empty, so a missing description collapses its row
        // instead of showing blank text.
        if (TextUtils.isEmpty(item.description)) {
            remoteViews.setViewVisibility(R.id.notificationDescription, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.notificationDescription, View.VISIBLE);
            remoteViews.setTextViewText(R.id.notificationDescription, item.description);
        }
        remoteViews.setTextViewText(R.id.notificationButton, item.buttonText);

        return new NotificationCompat.Builder(context, "procleaner.junk_cleaner.notification")
                .setSmallIcon(R.drawable.broom_notif_icon)
                .setLargeIcon(CleanerUtils.drawableToBitmap(item.icon))
                .setContent(remoteViews)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .build();
    }
}

/*
 * Helpers for the notification cleaner. One checks whether this app appears among the enabled
 * notification listeners. One shows a dialog that opens the listener settings when the user
 * agrees. One builds a text key for a captured notification from its package, post time and uid.
 */
package com.ralrilin.cleaner.notificationCleaner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.utils.SettingsLauncher;

import java.util.Locale;

public class NotificationUtils {
    private static final String NOTIFICATION_LISTENERS_PERMISSION_OPTION = "enabled_notification_listeners";

    public static boolean hasNotificationsPermissions(Context context) {
        String enabledListeners = Settings.Secure.getString(context.getContentResolver(),
                NOTIFICATION_LISTENERS_PERMISSION_OPTION);
        // The setting is one string tested by substring, so any listener entry containing this
        // package name counts, and a missing setting (null) gives false.
        if (enabledListeners != null)
            return enabledListeners.contains(context.getPackageName()); else
            return false;
    }

    static void showPermissionsDialog(Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.notificationCleanerPermissionsRequestTitle)
                .setMessage(R.string.notificationCleanerPermissionsRequestMessage)
                .setPositiveButton(R.string.notificationCleanerPermissionsRequestPositiveButton, (dialog, which) -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                        context.startActivity(intent);
                    }
                    // Runs after either branch has started the listener settings activity, using
                    // the same context.
                    SettingsLauncher.openSettings(context);
                })
                .setNegativeButton(R.string.notificationCleanerPermissionsRequestNegativeButton, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    static String getNotificationIdentifier(NotificationData notification) {
        String packageName = notification.packageName;
        long postTime = notification.postTime;
        int uid = notification.uid;
     // For example, package "com.app", postTime 1700 and uid 10 give "com.app_170010", since post
     // time and uid are written back to back; Locale.US keeps the digits ASCII under any device
     // locale.
     return String.format(Locale.US, "%s_%d%d", packageName, postTime, uid);
    }
}

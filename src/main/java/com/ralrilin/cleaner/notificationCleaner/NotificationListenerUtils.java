/*
 * Helpers for the notification listener: a storage key for a notification, a check that this app
 * is an enabled listener, and a dialog that sends the user to the listener-access settings.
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

public class NotificationListenerUtils {

    /**
     * Joins package, post time and id, with no separator between time and id; for package "p",
     * postTime 12 and id 3 the key is "p_123". Locale.US keeps the digits ASCII.
     */
    static String formatStackedKey(NotificationData data) {
        return String.format(Locale.US, "%s_%d%d", data.packageName, data.postTime, data.id);
    }

    public static boolean isListenerEnabled(Context context) {
        // The secure setting lists the enabled listener components. A null value means none are
        // enabled, and the check is a substring match on the package name.
        String enabledNotificationListeners = Settings.Secure.getString(
                context.getContentResolver(), "enabled_notification_listeners");

        if (enabledNotificationListeners != null) {
            return enabledNotificationListeners.contains(context.getPackageName());
        }

        return false;
    }

    static void showPermissionDialog(Context context) {
        // The positive button opens listener settings and then calls
        // SettingsLauncher.openSettings; the negative button has no listener, so it only dismisses
        // the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.notificationCleanerPermissionsRequestTitle)
                .setMessage(R.string.notificationCleanerPermissionsRequestMessage)
                .setPositiveButton(R.string.notificationCleanerPermissionsRequestPositiveButton,
                        (dialog, which) -> {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                context.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                            } else {
                                context.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                            }
                            SettingsLauncher.openSettings(context);

                        })
                .setNegativeButton(R.string.notificationCleanerPermissionsRequestNegativeButton, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}

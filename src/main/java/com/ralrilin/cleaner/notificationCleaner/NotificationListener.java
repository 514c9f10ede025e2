/*
 * Listener service that takes other apps' notifications out of the status bar and hands them to
 * NotificationCleaner for the summary. onNotificationPosted returns early when the cleaner
 * preference is off and skips this app's own and ongoing notifications. Every other notification
 * is stored through handleEvent and then cancelled if the listener is connected. A receiver
 * registered for the service's lifetime takes broadcast commands: GET_ALL replays the active
 * notifications and answers with a response broadcast, and REMOVE drops a stored entry or cancels
 * the live notification.
 */
package com.ralrilin.cleaner.notificationCleaner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.ralrilin.cleaner.Application;
import com.ralrilin.cleaner.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class NotificationListener extends NotificationListenerService {

    /**
     * True only between onListenerConnected and onListenerDisconnected, and cancelling happens
     * only while it is true.
     */
    private AtomicBoolean listenerConnected = new AtomicBoolean(false);
    private final CommandReceiver commandReceiver = new CommandReceiver();


    public NotificationListener() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public StatusBarNotification[] getActiveNotifications() {
        // Each call replays every active notification through onNotificationPosted before
        // returning them. The response broadcast is sent even when the array is null and nothing
        // was replayed.
        StatusBarNotification[] notifications = super.getActiveNotifications();
        if (notifications != null) {
            for (StatusBarNotification notification : notifications) {
                onNotificationPosted(notification);
            }
        }

        final Intent intent = new Intent("com.procleaner.notifications.response");
        intent.setPackage(getPackageName());
        intent.putExtra("com.procleaner.notifications.event.action", NotificationAction.GET_ALL.getAction());
        sendBroadcast(intent);

        return notifications;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Context appContext = getApplicationContext();

        IntentFilter commandReceiverFilter = new IntentFilter("com.procleaner.notifications.executor.event");
        // Registered on the application context and not exported, so broadcasts from other apps do
        // not reach it. onDestroy unregisters it from the same context.
        appContext.registerReceiver(commandReceiver, commandReceiverFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        getApplicationContext().unregisterReceiver(commandReceiver);
        super.onDestroy();
    }

    @Override
    public void onListenerConnected() {
        listenerConnected.set(true);
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        listenerConnected.set(false);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(NotificationListener.this);
        boolean isCleanerEnabled = preference.getBoolean(getString(R.string.toggleNotificationsPref), true);
        if (!isCleanerEnabled) {
            return;
        }

        // Skipping this app's own notifications keeps the summary from being captured.
        if (sbn.getPackageName().equals(Application.packageName) || sbn.isOngoing()) {
            return;
        }

        NotificationData data = new NotificationData(sbn);
        // The entry is stored before cancelling, so it exists even when the listener is not
        // connected or cancelling is refused.
        NotificationCleaner.handleEvent(getBaseContext(), data, NotificationCleaner.SummaryEvent.POSTED);

        try {
            if (listenerConnected.get()) {
                // From Lollipop a notification is cancelled by key, and earlier versions use
                // package, tag and id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cancelNotification(sbn.getKey());
                }
                else {
                    cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
                }
            }
        }
        catch (SecurityException ignored) { }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }

    /**
     * Maps the action extra's string to a constant. fromAction returns null for a missing or
     * unknown string, and the receiver then does nothing.
     */
    enum NotificationAction {
        GET_ALL("GET_ALL"),
        REMOVE("REMOVE");

        String action;

        NotificationAction(String action) {
            this.action = action;
        }

        static NotificationAction fromAction(String action) {
            for (NotificationAction e : NotificationAction.values()) {
                if (e.getAction().equals(action)) {
                    return e;
                }
            }

            return null;
        }

        String getAction() {
            return action;
        }
    }


    private class CommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String notificationAction = intent.getStringExtra("com.procleaner.notifications.event.action");
            NotificationAction action = NotificationAction.fromAction(notificationAction);
            if (action == null) {
                return;
            }

            switch (action) {
                case GET_ALL:
                    getActiveNotifications();
                    break;
                case REMOVE:
                    // A stored entry is only deleted, leaving the live notification alone and the
                    // summary unposted. Without a stored entry, the live notification is cancelled
                    // by key, or by package, tag and id before Lollipop.
                    NotificationData data = intent.getParcelableExtra("com.procleaner.notifications.executor.remove");

                    String key = NotificationListenerUtils.formatStackedKey(data);
                    SharedPreferences preferences = getSharedPreferences("procleaner.notifications.storage.stacked", MODE_PRIVATE);

                    if (preferences.contains(key)) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.remove(key);
                        editor.apply();
                    }
                    else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            cancelNotification(data.key);
                        }
                        else {
                            cancelNotification(data.packageName, data.tag, data.id);
                        }
                    }

                    break;
            }

        }
    }

}

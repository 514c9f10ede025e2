/*
 * Runs as a WorkManager job that picks at most one due reminder and posts it as a notification.
 * doWork calls showReminder, which first makes sure the notification channel exists. It then asks
 * findNextEntry for the first due entry in ReminderScheduler's list, posts the notification built
 * by ReminderNotificationBuilder, and records the presentation. Due state is kept in two
 * SharedPreferences files: per-type times written by ReminderEntry, and a shared record of the
 * latest notification kept here. Any exception ends the run as a failure rather than escaping the
 * worker.
 */
package com.ralrilin.cleaner.main.reminder;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.analytics.AppLogger;
import com.ralrilin.cleaner.analytics.LogLevel;
import com.yandex.metrica.YandexMetrica;

import java.util.Date;

public class NotificationWorker extends Worker {
    public NotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Returns the type name stored by savePresentation, or null before any reminder has been
     * shown.
     */
    private String readLastNotificationType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("procleaner.reminder_service", Context.MODE_PRIVATE);
        return prefs.getString("lastNotificationType", null);
    }

    /**
     * Walks the entries in list order and returns the first one that is due, so earlier entries
     * win when several are due at once. A stored time of 0 means the entry was never shown, so it
     * is always due; for example, with lastPresentationTime 0 the junk entry is returned on the
     * very first run. Returns null when no entry qualifies.
     */
    private ReminderEntry findNextEntry() {
        String lastNotificationType = readLastNotificationType(getApplicationContext());

        // getItem builds the item only once per entry, and the entries sit in a static list, so
        // the item and its label are reused across runs in the same process.
        for (ReminderEntry entry : ReminderScheduler.reminderEntries) {

            ReminderItem item = entry.getItem(getApplicationContext());
            long lastPresentationTime = entry.getLastPresentationTime(getApplicationContext());
            long now = new Date().getTime();

            String label = item.getLabel();

            // junk and CPU reminders repeat after 5 hours, file reminders after 3 days
            switch (item.type) {
                // Unlike the other types, a junk entry is chosen without checking that its label
                // is non-null.
                case JUNK_CLEANER:
                    if (now - lastPresentationTime >= 1000L * 60L * 60L * 5L || lastPresentationTime == 0) {
                        YandexMetrica.reportEvent("JunkNotification");
                        return entry;
                    }
                    break;
                case CPU_COOLER:
                    if (now - lastPresentationTime >= 1000L * 60L * 60L * 5L || lastPresentationTime == 0) {
                        if (label != null) {
                            YandexMetrica.reportEvent("CPUNotification");
                            return entry;
                        }
                    }
                    break;
                case LARGE_FILES:
                    // Three days is 259,200,000 ms, so an entry last shown two days ago is skipped
                    // and the loop moves on to the next entry.
                    if (now - lastPresentationTime >= 1000L * 60L * 60L * 24L * 3L || lastPresentationTime == 0) {
                        if (label != null) {
                            YandexMetrica.reportEvent("LargeFilesNotification");
                            return entry;
                        }
                    }
                    break;
                case DUPLICATED_PHOTOS:
                    if (now - lastPresentationTime >= 1000L * 60L * 60L * 24L * 3L || lastPresentationTime == 0) {
                        if (label != null) {
                            YandexMetrica.reportEvent("DuplicatedPhotosNotification");
                            return entry;
                        }
                    }
                    break;
            }
        }

        return null;
    }

    /**
     * Stores the per-entry time first, then the shared latest time and type. The type is saved
     * through the enum's toString, which gives its constant name.
     */
    private void savePresentation(Context context, ReminderEntry entry) {
        entry.markPresented(context);

        SharedPreferences.Editor editor = context.getSharedPreferences("procleaner.reminder_service", Context.MODE_PRIVATE).edit();
        editor.remove("lastNotificationPresentationTime");
        editor.putLong("lastNotificationPresentationTime", System.currentTimeMillis());
        editor.putString("lastNotificationType", entry.getItem(context).type.toString());
        editor.apply();
    }

    private void showReminder() {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. Creating the channel with the same ID
        // on each run keeps it present before notify, and its ID must match the one
        // ReminderNotificationBuilder uses.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("procleaner.junk_cleaner.notification", getApplicationContext().getString(R.string.reminderNotificationChannel), NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        ReminderEntry entry = findNextEntry();
        if (entry == null) {
            YandexMetrica.reportEvent("NullNotification");
            return;
        } else {
            YandexMetrica.reportEvent("OkNotification");
        }

        // Posting with the entry's fixed ID replaces any earlier notification for the same
        // reminder instead of stacking a new one.
        notificationManager.notify(entry.getNotificationId(), ReminderNotificationBuilder.build(getApplicationContext(), entry));

        // Saved only after notify returns, so a failure while building or posting leaves the entry
        // due for the next run.
        savePresentation(getApplicationContext(), entry);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        YandexMetrica.reportEvent("ReminderStart");

        try {
            showReminder();

            return ListenableWorker.Result.success();
        } catch (Exception ex) {
            AppLogger.getInstance().logThrowable(NotificationWorker.class, LogLevel.ERROR, ex);
        }
        return ListenableWorker.Result.failure();
    }
}

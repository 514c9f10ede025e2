package com.ralrilin.cleaner.main.reminder;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.ralrilin.cleaner.cpuCooler.CPUCoolerFragment;
import com.ralrilin.cleaner.duplicatedPhotos.DuplicatedPhotosFragment;
import com.ralrilin.cleaner.favouriteTools.largeFiles.LargeFilesFragment;
import com.ralrilin.cleaner.junkCleaner.JunkCleanerFragment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ReminderService {
    /**
     * Registers the listener for the broadcast the cleaning screens send after a clean.
     */
    public ReminderService(Context context) {
        context.getApplicationContext().registerReceiver(new ReminderListener(),
                new IntentFilter(NOTIFICATION_REMINDER_LISTENER));
    }

    /**
     * The flex is derived: 900_000 / 180_000 = 5 minutes, WorkManager's minimum flex. 16 minutes
     * clears its 15-minute minimum period. Changing NOTIFICATION_CHECK_TIMEOUT changes the flex.
     */
    public void start() {
        // run the notification worker every 16 minutes with a 5 minute flex,
        // the worker holds the notification logic
        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(
                NotificationWorker.class, 16L, TimeUnit.MINUTES,
                NOTIFICATION_CHECK_TIMEOUT / (3 * 60_000), TimeUnit.MINUTES)
                .setConstraints(new Constraints.Builder().build())
                .build();
        // REPLACE cancels any schedule already under this name, so each start call restarts the
        // period.
        WorkManager.getInstance().enqueueUniquePeriodicWork(NOTIFICATION_WORKER_IDENTIFICATION,
                ExistingPeriodicWorkPolicy.REPLACE, workRequest);
    }

    /**
     * 15 * 60_000 = 900_000 ms, which is fifteen minutes.
     */
    protected static final long NOTIFICATION_CHECK_TIMEOUT = 15 * 60_000L;
    protected static final long NOTIFICATION_DELAY = NOTIFICATION_CHECK_TIMEOUT;
    /**
     * The same 15 minutes as NOTIFICATION_DELAY.
     */
    protected final static long RARELY_NOTIFICATION_DELAY = NOTIFICATION_CHECK_TIMEOUT;
    public final static String NOTIFICATION_WORKER_IDENTIFICATION = "com.procleaner.super.cleaner";
    public final static String NOTIFICATION_REMINDER_LISTENER = "procleaner.NOTIFICATION_REMINDER_LISTENER";
    public static final String NOTIFICATION_REMINDER_LISTENER_TYPE_KEY = "NOTIFICATION_REMINDER_LISTENER_TYPE_KEY";
    protected final static String REMINDER_SERVICE_STORAGE = "procleaner.reminder_service";
    protected final static String REMINDER_LAST_NOTIFICATION_PRESENTATION_TIME_KEY = "lastNotificationPresentationTime";
    protected final static String REMINDER_LAST_NOTIFICATION_TYPE = "lastNotificationType";
    protected static final int REMINDER_EXECUTOR_ID = 1000;
    public static final int SCHEDULER_VERSION = Build.VERSION_CODES.LOLLIPOP;
    /**
     * Fixed-size list. IDs 1001 to 1004 are distinct from each other and from
     * REMINDER_EXECUTOR_ID. Each entry carries NOTIFICATION_DELAY as its presentation timeout.
     */
    protected final static List<Notification> notifications = Arrays.asList(
            new Notification(1001, JunkCleanerFragment.getStaticNotificationDataInterface(), NOTIFICATION_DELAY),
            new Notification(1002, CPUCoolerFragment.getStaticNotificationDataInterface(), NOTIFICATION_DELAY),
            new Notification(1003, DuplicatedPhotosFragment.getStaticNotificationDataInterface(), NOTIFICATION_DELAY),
            new Notification(1004, LargeFilesFragment.getStaticNotificationDataInterface(), NOTIFICATION_DELAY)
    );
}

/*
 * Holds the fixed list of reminder entries that NotificationWorker scans, and enqueues that worker
 * as unique periodic work.
 */
package com.ralrilin.cleaner.main.reminder;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.ralrilin.cleaner.cpucooler.CpuCoolerFragment;
import com.ralrilin.cleaner.duplicatedphotos.DuplicatedPhotosFragment;
import com.ralrilin.cleaner.features.largefiles.LargeFilesFragment;
import com.ralrilin.cleaner.junk.JunkCleanerFragment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ReminderScheduler {

    /**
     * Order matters, because NotificationWorker returns the first due entry: junk, then CPU, then
     * duplicated photos, then large files. Each ID is distinct, so a reminder replaces only its
     * own notification.
     */
    protected static final List<ReminderEntry> reminderEntries = Arrays.asList(
            new ReminderEntry(1001, JunkCleanerFragment.junkReminder(), 1000L * 60L * 15L),
            new ReminderEntry(1002, CpuCoolerFragment.createReminder(), 1000L * 60L * 15L),
            new ReminderEntry(1003, DuplicatedPhotosFragment.createNotificationFactory(), 1000L * 60L * 15L),
            new ReminderEntry(1004, LargeFilesFragment.createReminderFactory(), 1000L * 60L * 15L)
            );

    public ReminderScheduler(Context context) {

    }

    public void scheduleWork() {
        Constraints constraints = new Constraints.Builder()
                .build();

        // Repeats every 16 minutes, just above WorkManager's 15-minute minimum. The 5-minute flex
        // lets each run fall within the last 5 minutes of its period.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                NotificationWorker.class,
                16L, TimeUnit.MINUTES,
                5L, TimeUnit.MINUTES
        )
                .setConstraints(constraints)
                .build();

        // REPLACE cancels any job already enqueued under this name, so calling scheduleWork again
        // restarts the schedule instead of adding a second job.
        WorkManager.getInstance()
                .enqueueUniquePeriodicWork("com.procleaner.super.cleaner", ExistingPeriodicWorkPolicy.REPLACE, request);
    }
}

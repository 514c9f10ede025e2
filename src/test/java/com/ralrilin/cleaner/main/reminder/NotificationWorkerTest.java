/*
 * Runs one pass of NotificationWorker the way the app would, then checks which reminder
 * notifications it posts. runReminders first gives bindService a live DuplicateFinderService
 * binder and starts ReminderService. It checks that exactly one unique work entry was enqueued,
 * then runs doWork on a worker thread while the test thread keeps the main looper moving. The two
 * tests differ only in the stored last-presentation times they set up before that pass.
 */
package com.ralrilin.cleaner.main.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.ralrilin.cleaner.AppScreens;
import com.ralrilin.cleaner.junk.JunkCleanerFragment;
import com.ralrilin.cleaner.main.SplashScreen;
import com.zaldarex.duplicatesfinder.service.DuplicateFinderService;

import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test posts to, and inspects, the NotificationManager shadow of the Robolectric application.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationWorkerTest {
    /**
     * Both fields come from the same application, so notifications the worker posts through
     * context show up in manager.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = context.getSystemService(NotificationManager.class);

    /** Starts the reminders as ActivityMain does, then runs one pass of the worker it enqueues. */
    private ListenableWorker.Result runReminders() throws Exception {
        // the duplicates reminder binds the finder service for its label
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, DuplicateFinderService.class),
                Robolectric.buildService(DuplicateFinderService.class).create().get().onBind(new Intent()));
        // start() must enqueue the worker as unique work; a size other than 1 means it was
        // enqueued under another name or more than once.
        new ReminderService(context).start();
        assertEquals(1, WorkManager.getInstance(context)
                .getWorkInfosForUniqueWork(ReminderService.NOTIFICATION_WORKER_IDENTIFICATION).get().size());
        // Builds parameters by hand with a random id, empty input data, run attempt 0 and a direct
        // Runnable::run executor, so doWork can be called without WorkManager scheduling it.
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null);
        // WorkManager runs the worker off the main thread, whose looper delivers the service
        // bindings the duplicates scan waits for
        Future<ListenableWorker.Result> run = Executors.newSingleThreadExecutor()
                .submit(new NotificationWorker(context, parameters)::doWork);
        // Each loop advances the main looper's clock by 10 ms and then sleeps 10 ms. The binding
        // callbacks the worker waits for are delivered on the main looper, so without this pumping
        // doWork would never finish.
        while (!run.isDone()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return run.get();
    }

    @Test
    public void dueJunkReminderIsPostedAndOpensTheJunkCleaner() throws Exception {
        assertEquals(ListenableWorker.Result.success(), runReminders());

        // The junk reminder is the notification posted under id 1001; its tap intent must open
        // SplashScreen with the junk cleaner action.
        Notification reminder = shadowOf(manager).getNotification(1001);
        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(SplashScreen.class.getName(), tap.getComponent().getClassName());
        assertEquals("procleaner.JUNK_CLEANER_NOTIFICATION_ACTION_TYPE", tap.getAction());
        // Exactly one notification is posted on a fresh install, the junk one.
        assertEquals(1, shadowOf(manager).size());
        // Starting the app with the tap's action must land on JunkCleanerFragment.
        assertNotNull(AppScreens.start(tap.getAction(), JunkCleanerFragment.class));
    }

    @Test
    public void nothingDuePostsNothing() throws Exception {
        // Marks every ReminderActionType as presented 4 hours ago (1000 * 60 * 60 * 4 = 14,400,000
        // ms), which must keep every reminder from being posted in this pass.
        SharedPreferences.Editor shown = context.getSharedPreferences("procleaner.reminder_notification",
                Context.MODE_PRIVATE).edit();
        for (ReminderActionType type : ReminderActionType.values()) {
            shown.putLong(type + ".lastPresentationTime", System.currentTimeMillis() - 1000L * 60 * 60 * 4);
        }
        // commit() writes synchronously, so the worker reads these times.
        shown.commit();

        assertEquals(ListenableWorker.Result.success(), runReminders());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}

/*
 * The tests drive NotificationListener the way the system would. post() puts a notification into
 * the listener shadow's active list and then calls onNotificationPosted, so the listener can
 * cancel it from there. The stacked SharedPreferences store and the summary notification under id
 * 1000 are the state that the listener, the summary and the cleaner screen share. The tests read
 * that state directly.
 */
package com.ralrilin.cleaner.notificationCleaner;

import static com.ralrilin.cleaner.AppScreens.await;
import static com.ralrilin.cleaner.AppScreens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.AppScreens;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.main.ActivityMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The listener takes other apps' notifications off the bar into the store, the summary counts them, the screen lists and cleans them. */
@RunWith(RobolectricTestRunner.class)
public class NotificationCleanerTest {
    /**
     * The shared preferences and notification shadows are per application, so store() and
     * summary() see what the listener and the screen write.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private NotificationListener listener;

    @Before
    public void connect() {
        // The service is built and connected before every test, because the listener only acts on
        // posts after onListenerConnected.
        listener = Robolectric.buildService(NotificationListener.class).create().get();
        listener.onListenerConnected();
    }

    @Test
    public void storesCountsListsAndCleans() throws Exception {
        // install() registers each package with a label, so the list rows can show "Chat" and
        // "Mail".
        post(install("com.chat", "Chat"), 1, 0);
        post(install("com.mail", "Mail"), 2, 0);
        // Both posts were taken off the bar, so no active notifications remain, and the summary
        // counts 2.
        assertEquals(0, listener.getActiveNotifications().length);
        assertEquals("2", summaryCount());

        // Writing the listener into the secure setting grants notification access; without it the
        // screen asks for access instead, as the next test shows.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationListener.class).flattenToString());
        ActivityMain main = AppScreens.start("procleaner.CLEAR_NOTIFICATIONS_ACTION_TYPE");
        RecyclerView list = main.findViewById(R.id.notificationsList);
        // The list is awaited until it is shown with 3 children for the two stored apps, then each
        // app's row is found by its title.
        await(() -> list.isShown() && list.getChildCount() == 3);
        assertNotNull(row(list, R.id.elementTitle, "Chat"));
        assertNotNull(row(list, R.id.elementTitle, "Mail"));

        // After cleaning, the close button appearing is taken as the clean having finished; by
        // then the store must be empty and the summary gone.
        main.findViewById(R.id.cleanText).performClick();
        await(() -> main.findViewById(R.id.closeButton) != null);
        assertTrue(store().getAll().isEmpty());
        assertNull(summary());
    }

    @Test
    public void asksForAccessWhenNotGranted() throws Exception {
        // Without the secure setting, opening the screen must raise the permission dialog.
        AppScreens.start("procleaner.CLEAR_NOTIFICATIONS_ACTION_TYPE");
        assertEquals(app.getString(R.string.notificationCleanerPermissionsRequestTitle),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void leavesOwnAndOngoingOnesAndAllWhenTurnedOff() {
        // The app's own notification, an ongoing one, and one posted after the switch is turned
        // off must all stay on the bar (3 active), and none is stored.
        post(app.getPackageName(), 1, 0);
        post("com.chat", 2, Notification.FLAG_ONGOING_EVENT);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.toggleNotificationsPref), false).commit();
        post("com.mail", 3, 0);
        assertEquals(3, listener.getActiveNotifications().length);
        assertTrue(store().getAll().isEmpty());
    }

    @Test
    public void summaryTurnedOffIsNotPosted() {
        // With the summary switch off, the notification is still stored but no summary is posted.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.notificationCleanerPref), false).commit();
        post("com.chat", 1, 0);
        assertEquals(1, store().getAll().size());
        assertNull(summary());
    }

    private String install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        // The package info gets a label and a source path along with the package name; the label
        // is what the list rows show.
        info.applicationInfo.publicSourceDir = pkg + ".apk";
        shadowOf(app.getPackageManager()).installPackage(info);
        return pkg;
    }

    /** Puts a notification of pkg on the bar and tells the listener, as the system does. */
    private void post(String pkg, int id, int flags) {
        Notification notification = new Notification.Builder(app, "c")
                .setSmallIcon(android.R.drawable.sym_def_app_icon).setContentText("text " + id).build();
        // Extra flags are ORed onto the built notification, so FLAG_ONGOING_EVENT can mark it
        // ongoing.
        notification.flags |= flags;
        // Uses the package as both package and op package, and post time 1000 + id, so each posted
        // id gets its own time.
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, id, null, 0, 0, 0, notification,
                Process.myUserHandle(), 1000L + id);
        shadowOf(listener).addActiveNotification(sbn);
        listener.onNotificationPosted(sbn);
    }

    private SharedPreferences store() {
        return app.getSharedPreferences("procleaner.notifications.storage.stacked", Context.MODE_PRIVATE);
    }

    private Notification summary() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1000);
    }

    private String summaryCount() {
        FrameLayout parent = new FrameLayout(app);
        // The summary's RemoteViews are inflated into a throwaway FrameLayout, only to read the
        // count text.
        return ((TextView) summary().contentView.apply(app, parent).findViewById(R.id.notificationsCount)).getText().toString();
    }
}

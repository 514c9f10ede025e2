/*
 * Checks that each SettingsFragment switch is stored under the key the rest of the app reads, and
 * what flipping certain switches starts. open() reaches the fragment through the settings action.
 * toggle() clicks one preference after clearing the record of started services, so
 * getNextStartedService() sees only what that click started. serviceRunning() fills the
 * ActivityManager shadow's running-service list, which decides whether the info-notification and
 * clipboard switches stop, start or message InfoNotificationService.
 */
package com.ralrilin.cleaner.main.user.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import androidx.preference.TwoStatePreference;

import com.ralrilin.cleaner.AppScreens;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.chargingState.PowerConnectionReceiver;
import com.ralrilin.cleaner.infoNotification.InfoCommand;
import com.ralrilin.cleaner.infoNotification.InfoNotificationService;
import com.ralrilin.cleaner.notificationCleaner.NotificationListener;
import com.ralrilin.cleaner.utils.CleanerUtils;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SettingsFragment settings;

    /** Opens the app with the settings action, as the info notification's shortcut does. */
    @Before
    public void open() {
        settings = AppScreens.start("procleaner.SETTINGS_ACTION_TYPE", SettingsFragment.class);
    }

    private TwoStatePreference toggle(String key) {
        // Clearing first means a later getNextStartedService() returns this click's service start,
        // not one from opening the screen or an earlier click.
        shadowOf(app).clearStartedServices();
        TwoStatePreference preference = settings.findPreference(key);
        preference.performClick();
        return preference;
    }

    private void serviceRunning(boolean running) {
        // Only the component name is set; that alone makes InfoNotificationService appear to run
        // or not.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, InfoNotificationService.class);
        shadowOf(app.getSystemService(ActivityManager.class))
                .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    /**
     * Each switch must read true by default, read false after one click, and read true again after
     * a second click. This ties the preference key to the reader that uses it.
     */
    private void assertReader(String key, BooleanSupplier reader) {
        assertTrue(key, reader.getAsBoolean());
        assertFalse(key, toggle(key).isChecked());
        assertFalse(key, reader.getAsBoolean());
        toggle(key);
        assertTrue(key, reader.getAsBoolean());
    }

    @Test
    public void eachSwitchIsReadUnderItsKeyAndDefault() {
        assertReader("clipboard_notif_show_message", () -> CleanerUtils.shouldShowClipboardMessage(app));
        assertReader(app.getString(R.string.toggleUninstallAppStatePref),
                () -> CleanerUtils.isUninstallAppStateToggleEnabled(app));
        // The notification switch is checked through its effect: with the switch on, a posted
        // notification lands in the stacked store.
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        SharedPreferences stacked = app.getSharedPreferences("procleaner.notifications.storage.stacked", 0);
        assertReader(app.getString(R.string.toggleNotificationsPref), () -> {
            listener.onNotificationPosted(new StatusBarNotification("com.example.chat", null, 7, null, 0, 0,
                    new Notification(), Process.myUserHandle(), null, 1));
            // The store is cleared after each read, so the next call starts empty and sees only
            // its own post.
            boolean stored = !stacked.getAll().isEmpty();
            stacked.edit().clear().commit();
            return stored;
        });
        assertReader(app.getString(R.string.togglePowerStatePref), () -> {
            // The power switch is checked through its effect: a power-connected broadcast starts
            // an activity only while the switch is on. getNextStartedActivity() consumes that
            // record, so a later read does not see it again.
            new PowerConnectionReceiver().onReceive(app, new Intent(Intent.ACTION_POWER_CONNECTED));
            return shadowOf(app).getNextStartedActivity() != null;
        });
    }

    @Test
    public void summarySwitchDismissesAndShowsTheNotificationCleanerSummary() {
        // One stored entry gives the summary something to count.
        app.getSharedPreferences("procleaner.notifications.storage.stacked", 0).edit()
                .putString("chat", "{\"packageName\":\"com.example.chat\",\"id\":7}").commit();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        String key = app.getString(R.string.notificationCleanerPref);
        // Two clicks bring the switch back to its starting state, and the summary under id 1000 is
        // then posted; one more click must remove it.
        toggle(key);
        toggle(key);
        assertNotNull(shadowOf(manager).getNotification(1000));
        toggle(key);
        assertNull(shadowOf(manager).getNotification(1000));
    }

    @Test
    public void infoNotificationSwitchStopsAndStartsTheService() {
        // While the service runs, the click sends it STOP and leaves no alarm scheduled.
        serviceRunning(true);
        toggle(app.getString(R.string.toggleInfoNotificationPref));
        assertEquals(InfoCommand.STOP.name(), shadowOf(app).getNextStartedService().getAction());
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        // With the service gone, the click sends START and schedules a repeating alarm with an
        // interval of 4 hours (INTERVAL_HOUR * 4 = 14,400,000 ms).
        serviceRunning(false);
        toggle(app.getString(R.string.toggleInfoNotificationPref));
        assertEquals(InfoCommand.START.name(), shadowOf(app).getNextStartedService().getAction());
        assertEquals(AlarmManager.INTERVAL_HOUR * 4, shadowOf(alarms).getNextScheduledAlarm().interval);
    }

    @Test
    public void clipboardSwitchTellsTheRunningServiceToRecheck() {
        // While the service runs, turning the clipboard manager off also sends it
        // CAN_LISTEN_CLIPBOARD so it checks the setting again.
        serviceRunning(true);
        toggle(app.getString(R.string.clipboard_manager_pref));
        assertFalse(CleanerUtils.isClipboardManagerEnabled(app));
        assertEquals(InfoCommand.CAN_LISTEN_CLIPBOARD.name(), shadowOf(app).getNextStartedService().getAction());
    }
}

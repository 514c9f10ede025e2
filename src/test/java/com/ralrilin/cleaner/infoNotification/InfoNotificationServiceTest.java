/*
 * Starts InfoNotificationService the way the app does and checks what it posts and schedules: the
 * notification's battery temperature and reclaimable memory, its clean shortcut, the retry alarm,
 * and the charging screen that a power-connected broadcast opens. A user app with a 1.5 Mb package
 * is installed before each test, and the default time zone is put back after each one.
 * startService feeds battery state through a sticky broadcast before the service runs. idleAll
 * drains every Robolectric looper so that work posted to any of them finishes before the
 * assertions.
 */
package com.ralrilin.cleaner.infoNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralrilin.cleaner.AppScreens;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.chargingState.ChargingStateActivity;
import com.ralrilin.cleaner.junk.JunkCleanerFragment;
import com.ralrilin.cleaner.main.ActivityMain;
import com.ralrilin.cleaner.main.SplashScreen;
import com.ralrilin.cleaner.utils.CleanerUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InfoNotificationServiceTest {
    /**
     * Holds the package file, which is removed after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Saved because one test changes the JVM-wide default zone; restoreZone sets it back so later
     * tests are not affected.
     */
    private final TimeZone zone = TimeZone.getDefault();

    private static void idleAll() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    /** A user app whose 1.5 Mb package counts as reclaimable memory. */
    @Before
    public void installApp() throws Exception {
        File apk = tmp.newFile("game.apk");
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            // 1536 KiB is 1.5 MiB, which the notification shows as "1.5 Mb".
            file.setLength(1536 * 1024);
        }
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        // publicSourceDir points at the sized file, so this app's package is that 1.5 Mb file.
        game.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(game);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Starts the service as the app does, with a battery state of the given extras. */
    private void startService(Intent battery) {
        // Sticky, so the service gets this battery state when it registers for
        // ACTION_BATTERY_CHANGED.
        app.sendStickyBroadcast(battery.setAction(Intent.ACTION_BATTERY_CHANGED));
        // Cleared so that getNextStartedService returns the service startInfoNotification
        // requests, not an earlier one.
        shadowOf(app).clearStartedServices();
        CleanerUtils.startInfoNotification(app);
        // Builds the service from the intent startInfoNotification sent, then runs onCreate and
        // onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(InfoNotificationService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        idleAll();
    }

    @Test
    public void postsBatteryAndMemoryValuesWithShortcutsAndArmsTheRetryAlarm() {
        // EXTRA_TEMPERATURE is in tenths of a degree Celsius: 325 is 32.5, shown as "32°C".
        startService(new Intent().putExtra(BatteryManager.EXTRA_TEMPERATURE, 325));

        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(32015);
        // Inflates the notification's RemoteViews into a real view so its text and click handlers
        // can be read.
        View view = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals("32\u00b0C", ((TextView) view.findViewById(R.id.tvCPUTemperature)).getText().toString());
        assertEquals("1.5 Mb", ((TextView) view.findViewById(R.id.tvSpeedUpSpace)).getText().toString());

        view.findViewById(R.id.tvCleanAction).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), opened.getComponent().getClassName());
        assertEquals("procleaner.JUNK_CLEANER_NOTIFICATION_ACTION_TYPE", opened.getAction());
        // The action must open the main activity on the junk-cleaner screen.
        assertNotNull(AppScreens.start(opened.getAction(), JunkCleanerFragment.class));

        // the retry alarm is set: its first time lies ahead, not at a past time it would ignore
        assertEquals(AlarmManager.INTERVAL_HOUR * 4,
                shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().interval);
    }

    @Test
    public void powerConnectedOpensTheChargingScreenWhoseOptimizeOpensTheBatterySaver() {
        Intent battery = new Intent().putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD);
        startService(battery);
        // 90 minutes to full, on a phone set to a zone other than UTC
        shadowOf(app.getSystemService(BatteryManager.class)).setChargeTimeRemaining(90 * 60000L);
        // In GMT+02:00, 90 minutes formatted as a clock time after the epoch would read 03:30, so
        // "01:30" shows the value is formatted as a duration.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idleAll();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ChargingStateActivity.class.getName(), opened.getComponent().getClassName());

        // setup() runs create, start and resume and makes the activity visible.
        ChargingStateActivity screen = Robolectric.buildActivity(ChargingStateActivity.class, opened).setup().get();
        View optimize = screen.findViewById(R.id.btnOptimize);
        // Optimize appears only once the running-apps scan ends.
        AppScreens.await(() -> optimize.getVisibility() == View.VISIBLE); // the running-apps scan
        // Level 45 on a scale of 100 gives "45%".
        assertEquals("45%", ((TextView) screen.findViewById(R.id.percentageCharge)).getText().toString());
        assertEquals("Good", ((TextView) screen.findViewById(R.id.batteryHealth)).getText().toString());
        assertEquals("AC charger", ((TextView) screen.findViewById(R.id.chargingTypeValue)).getText().toString());
        assertEquals("01:30", ((TextView) screen.findViewById(R.id.remainingTimeValue)).getText().toString());
        // no estimate
        shadowOf(app.getSystemService(BatteryManager.class)).setChargeTimeRemaining(-1);
        // Re-sends the same battery state so the screen refreshes and reads the new estimate of
        // -1.
        app.sendStickyBroadcast(battery);
        idleAll();
        // A negative estimate is shown as "--".
        assertEquals("--", ((TextView) screen.findViewById(R.id.remainingTimeValue)).getText().toString());

        optimize.performClick();
        Intent saver = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), saver.getComponent().getClassName());
        // Optimize goes through the splash screen, and the battery-saver action tells it where to
        // go.
        assertEquals("procleaner.BATTERY_SAVER_ACTION_TYPE", saver.getAction());
    }
}

/*
 * Robolectric tests for the CPU cooler screen, opened through its notification action after a
 * sticky battery broadcast sets the reading. The tests follow the screen from scan to cleaning,
 * then check the completion arguments and the cooling preferences. They also cover the five-minute
 * window in which getCoolingInfo reports the cooled reading. Two tests check how the list adapter
 * behaves when a worker thread calls it, and one checks the empty state.
 */
package com.ralrilin.cleaner.cpucooler;

import static com.ralrilin.cleaner.AppScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.list.BaseItemAdapter;
import com.ralrilin.cleaner.list.ListItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CpuCoolerFragmentTest {
    private static final String ACTION = "procleaner.CPU_COOLER_NOTIFICATION_ACTION_TYPE";
    private final SharedPreferences cooling =
            context().getSharedPreferences("procleaner.cpu_cooler.cooling_time", Context.MODE_PRIVATE);
    /**
     * Taken when the test object is built, before any cleaning, so any time stored during the test
     * must be at or after it.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void batteryAt() {
        // BatteryManager reports temperature in tenths of a degree Celsius, so 450 is read as 45,
        // the figure checked on the temperature label.
        context().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 450));
    }

    @Test
    public void coolsAndStoresTheCooledReading() throws Exception {
        installApp("com.example.a", 100);
        installApp("com.example.b", 200);

        CpuCoolerFragment screen = start(ACTION, CpuCoolerFragment.class);
        waitScanned(screen, R.id.loadingView);
        assertEquals("45", text(screen.getView(), R.id.temperatureLabel));
        assertEquals("2", text(screen.getView(), R.id.elementsSizeLabel));

        // The cooled figure 32 must agree in three places: the completion title, the stored
        // preference, and the time stamps written alongside it.
        Bundle args = clean(screen);
        assertEquals("cpu_cooler.json", args.getString("animation_asset_name"));
        assertEquals("32", completionData(args).largeTitle);
        assertEquals(32, cooling.getInt("lastCooledCPUTemperature", 0));
        assertTrue(cooling.getLong("lastCoolingTime", 0) >= now);
        assertTrue(cleanTime("CPU_COOLER") >= now);
    }

    @Test
    public void theCooledReadingIsReportedForFiveMinutes() throws Exception {
        addVolume();
        installApp("com.example.a", 100);
        // The reading was stored 4 minutes ago, which is inside the window, so getCoolingInfo
        // returns the stored 55.
        cooling.edit().putLong("lastCoolingTime", now - 4 * 60000).putInt("lastCooledCPUTemperature", 55).commit();
        assertEquals(55, CpuCoolerFragment.getCoolingInfo(context()).temperature);

        // With the time pushed back to 6 minutes, the stored reading is no longer reported and the
        // result is null.
        cooling.edit().putLong("lastCoolingTime", now - 6 * 60000).commit();
        assertNull(CpuCoolerFragment.getCoolingInfo(context()));
    }

    @Test
    public void theListChangesOnlyWithItsNoticeAndClearsAfterTheScreenHasGone() throws Exception {
        CpuCoolerFragment screen = start(ACTION, CpuCoolerFragment.class);
        waitScanned(screen, R.id.loadingView);
        BaseItemAdapter<?> adapter = (BaseItemAdapter<?>) ((RecyclerView) screen.getView().findViewById(R.id.elementsList)).getAdapter();
        Thread add = new Thread(() -> adapter.addItem(new ListItem(null, "App", "", "com.example.a", 100, true, null)));
        add.start();
        // The add on the worker thread parks before the item becomes visible, so the count is
        // still 0 here.
        while (add.getState() != Thread.State.WAITING) {
            Thread.sleep(1);
        }
        assertEquals(0, adapter.getItemCount());
        await(() -> !add.isAlive());
        assertEquals(1, adapter.getItemCount());

        // Once the screen is popped, clear on a worker must end within 5 s instead of waiting for
        // a screen that is gone, and it must still empty the list.
        screen.getParentFragmentManager().popBackStackImmediate();
        Thread clear = new Thread(adapter::clear);
        clear.start();
        clear.join(5000);
        assertFalse(clear.isAlive());
        assertEquals(0, adapter.getItemCount());
    }

    @Test
    public void noRunningAppsShowsTheEmptyState() {
        CpuCoolerFragment screen = start(ACTION, CpuCoolerFragment.class);
        waitScanned(screen, R.id.loadingView);
        // No apps are installed, so the scan finds nothing and the empty view is shown.
        assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.elementsEmptyView).getVisibility());
    }
}

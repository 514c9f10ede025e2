/*
 * Drives SpeedBoosterFragment through the AppScreens helpers: installApp sets up apps, start opens
 * the screen through the speed-booster action, waitScanned waits on the loading view, and clean
 * runs the clean and returns the result screen's arguments. The cleared store maps a package to
 * the time it was last stopped; the screen hides packages stopped within the last five minutes and
 * writes new times after a clean.
 */
package com.ralrilin.cleaner.speedbooster;

import static com.ralrilin.cleaner.AppScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeedBoosterFragmentTest {
    private static final String ACTION = "procleaner.SPEED_BOOSTER_ACTION_TYPE";
    /**
     * Package name to last-cleared time in milliseconds; the tests seed it and read it after a
     * clean.
     */
    private final SharedPreferences cleared =
            context().getSharedPreferences("procleaner.speed_booster.cleared_elements", Context.MODE_PRIVATE);

    @Test
    public void stopsTheCheckedAppsAndHidesThoseClearedInTheLastFiveMinutes() throws Exception {
        // Taken before anything runs, so times written by the clean are always >= now.
        long now = System.currentTimeMillis();
        installApp("com.example.a", 100);
        installApp("com.example.b", 200);
        installApp("com.example.c", 300);
        // b was cleared 6 min ago (360,000 ms), outside the five-minute window, so it is listed
        // again. c was cleared 4 min ago (240,000 ms), inside the window, so it is hidden. That
        // leaves a and b: 2 items.
        cleared.edit().putLong("com.example.b", now - 6 * 60000).putLong("com.example.c", now - 4 * 60000).commit();

        SpeedBoosterFragment screen = start(ACTION, SpeedBoosterFragment.class);
        waitScanned(screen, R.id.loadingView);
        assertEquals(2, ((RecyclerView) screen.getView().findViewById(R.id.runningAppsList)).getAdapter().getItemCount());
        // The title shows the total the list adds up: the values given to installApp for a and b,
        // 100 + 200, formatted as "300.00".
        assertEquals("300.00", text(screen.getView(), R.id.speedBoosterTitleLabel));

        // The result screen's arguments carry the animation file and the same total, 300.
        Bundle args = clean(screen);
        assertEquals("speed_booster.json", args.getString("animation_asset_name"));
        assertEquals(300L, args.getLong("enumerated_value"));
        // The background package the shadow records is the last one stopped, b, so a and b were
        // both stopped in order.
        assertEquals("com.example.b", shadowOf(context().getSystemService(ActivityManager.class)).getBackgroundPackage());
        assertTrue(cleared.getLong("com.example.a", 0) >= now && cleared.getLong("com.example.b", 0) >= now);
        // c was hidden and not stopped, so its old time stays as seeded.
        assertEquals(now - 4 * 60000, cleared.getLong("com.example.c", 0));
        assertTrue(cleanTime("SPEED_BOOSTER") >= now);
    }

    @Test
    public void noRunningAppsShowsTheEmptyState() {
        // With no apps installed, the empty view shows and the clean button stays disabled.
        SpeedBoosterFragment screen = start(ACTION, SpeedBoosterFragment.class);
        waitScanned(screen, R.id.loadingView);
        assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.elementsEmptyView).getVisibility());
        assertFalse(screen.getView().findViewById(R.id.cleanButton).isEnabled());
    }
}

/*
 * Robolectric tests of the battery saver screen opened by its notification action. They check
 * which fake running apps it offers and what cleaning stores. Clean times are kept per package in
 * the cleared_elements preferences, and the overall time under BATTERY_SAVER in the clean-check
 * preferences.
 */
package com.ralrilin.cleaner.batterysaver;

import static com.ralrilin.cleaner.AppScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;


import com.ralrilin.cleaner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatterySaverFragmentTest {
    private static final String ACTION = "procleaner.BATTERY_SAVER_ACTION_TYPE";
    private final SharedPreferences cleaned =
            context().getSharedPreferences("procleaner.battery_saver.cleared_elements", Context.MODE_PRIVATE);

    @Test
    public void storesTheCleanTimesAndHidesAppsCleanedInTheLastFiveMinutes() throws Exception {
        long now = System.currentTimeMillis();
        installApp("com.example.a", 100);
        installApp("com.example.b", 200);
        installApp("com.example.c", 300);
        // b was cleaned 6 minutes ago and c 4 minutes ago, so only c falls inside the five-minute
        // window and the count is 2 (a and b).
        cleaned.edit().putLong("com.example.b", now - 6 * 60000).putLong("com.example.c", now - 4 * 60000).commit();

        BatterySaverFragment screen = start(ACTION, BatterySaverFragment.class);
        waitScanned(screen, R.id.loadingView);
        assertEquals("2", text(screen.getView(), R.id.batterySaverSize));
        assertEquals("Hibernate 2 apps", text(screen.getView(), R.id.cleanText));

        Bundle args = clean(screen);
        assertEquals("battery_saver.json", args.getString("animation_asset_name"));
        assertEquals("Battery Saver", completionData(args).title);
        // Cleaning stamps the offered apps with a time no earlier than now.
        assertTrue(cleaned.getLong("com.example.a", 0) >= now && cleaned.getLong("com.example.b", 0) >= now);
        // c was not offered, so cleaning leaves its old time untouched.
        assertEquals(now - 4 * 60000, cleaned.getLong("com.example.c", 0));
        assertTrue(cleanTime("BATTERY_SAVER") >= now);
    }

    @Test
    public void noRunningAppsShowsTheEmptyState() {
        // No installApp call, so there are no running apps to list.
        BatterySaverFragment screen = start(ACTION, BatterySaverFragment.class);
        waitScanned(screen, R.id.loadingView);
        assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.elementsEmptyView).getVisibility());
        assertFalse(screen.getView().findViewById(R.id.cleanButton).isEnabled());
    }
}

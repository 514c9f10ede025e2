/*
 * Builds, but does not show, a dialog that sends the user to the system battery optimization list.
 * The caller decides when to show it and learns the outcome through the two callbacks.
 */
package com.ralrilin.cleaner.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.ralrilin.cleaner.R;

/**
 * Asks the user to exclude the app from battery optimization, so its reminders and services keep
 * running in the background.
 */
public class BatteryOptimizationUtil {

    /**
     * Returns null when there is nothing to ask: before Android 6 there is no battery
     * optimization, and an app already excluded needs no prompt. The positive button opens the
     * battery optimization settings and then calls positiveListener; the negative button runs
     * onLater.
     */
    public static AlertDialog getBatteryOptimizationDialog(Context context,
                                                           DialogInterface.OnClickListener positiveListener,
                                                           Runnable onLater) {
        // isIgnoringBatteryOptimizations exists only from API 23, so this check also keeps that
        // call from running on older systems.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager is treated like an exempt app, and no dialog is built.
        if (powerManager == null || powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
            return null;
        }
        // The context must be able to host a dialog window, and the same context starts the
        // settings screen. Dismissing with Back or an outside tap runs neither callback.
        return new AlertDialog.Builder(context)
                .setTitle(R.string.batteryOptimizationTitle)
                .setMessage(R.string.batteryOptimizationMessage)
                .setPositiveButton(R.string.batteryOptimizationPositiveButton, (dialog, which) -> {
                    // positiveListener runs as soon as startActivity returns, not when the user
                    // comes back, so it cannot know whether the exemption was granted.
                    context.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                    positiveListener.onClick(dialog, which);
                })
                .setNegativeButton(R.string.batteryOptimizationNegativeButton, (dialog, which) -> onLater.run())
                .create();
    }
}

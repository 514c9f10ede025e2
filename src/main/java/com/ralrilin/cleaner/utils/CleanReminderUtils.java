/*
 * Tracks when each cleaning feature last ran and decides whether it is due again. recordCleanTime
 * stores the current epoch milliseconds in the private "sp_clean_check" preferences under the enum
 * constant's name. Each is...Due method reads that value back through getLastCleanTime and
 * compares the elapsed time against a fixed cooldown: one hour for battery, junk and speed, three
 * days for large files and duplicated photos, and ten minutes for notifications. The same
 * preferences file also holds the removal flag written by setAppRemoved and read by isAppRemoved.
 */
package com.ralrilin.cleaner.utils;

import static android.content.Context.MODE_PRIVATE;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralrilin.cleaner.notificationCleaner.NotificationListenerUtils;

import java.util.Date;

public class CleanReminderUtils {

    /**
     * Each constant's name is used as its preference key via toString, so renaming a constant
     * loses its stored time.
     */
    public enum CleanType {
        JUNK_CLEANER,
        SPEED_BOOSTER,
        CPU_COOLER,
        BATTERY_SAVER,
        NOTIFICATIONS_CLEANER,
        LARGE_FILES,
        DUPLICATED_PHOTOS
    }

    public static boolean isBatterySaverDue(Context context) {
        long now = new Date().getTime();
        long then = getLastCleanTime(context, CleanType.BATTERY_SAVER);
        boolean result = true;

        // If nothing was recorded, then is -1 and diff is now + 1, far above any cooldown, so the
        // feature is due. If the clock moved backwards, diff is negative and the feature is not
        // due.
        long diff = now - then;

        // check diff of now and last scan if it's more than 1 hour
        if(diff < (60 * 60 * 1000)) {
            result = false;

        }

        return result;
    }

    public static boolean isDuplicatedPhotosDue(Context context) {
        long now = new Date().getTime();
        long then = getLastCleanTime(context, CleanType.DUPLICATED_PHOTOS);
        boolean result = true;

        long diff = now - then;

        // check diff of now and last scan if it's more than 3 days
        if(diff < (3 * 24 * 60 * 60 * 1000)) {
            result = false;

        }

        return result;
    }

    public static boolean isJunkCleanerDue(Context context) {
        long now = new Date().getTime();
        long then = getLastCleanTime(context, CleanType.JUNK_CLEANER);
        boolean result = true;

        long diff = now - then;

        // check diff of now and last junk scan if it's more than 1 hour
        if(diff < (60 * 60 * 1000)) {
            result = false;

        }

        return result;
    }

    public static boolean isLargeFilesDue(Context context) {
        long now = new Date().getTime();
        long then = getLastCleanTime(context, CleanType.LARGE_FILES);
        boolean result = true;

        long diff = now - then;

        // check diff of now and last scan if it's more than 3 days
        if(diff < (3 * 24 * 60 * 60 * 1000)) {
            result = false;

        }

        return result;
    }

    public static boolean isNotificationsCleanerDue(Context context) {
        boolean result;

        // The ten-minute cooldown applies only while the notification listener is not enabled.
        if (!NotificationListenerUtils.isListenerEnabled(context)){
            long now = new Date().getTime();
            long then = getLastCleanTime(context, CleanType.NOTIFICATIONS_CLEANER);
            result = true;

            long diff = now - then;

            // check diff of now and last junk scan if it's more than 10 min
            if(diff < (10 * 60 * 1000)) {
                result = false;

            }

            return result;

        } else {
            // The listener was just reported enabled, so this negation normally gives false,
            // meaning not due.
            result = !NotificationListenerUtils.isListenerEnabled(context);

        }

        return result;


    }

    public static boolean isSpeedBoosterDue(Context context) {
        long now = new Date().getTime();
        long then = getLastCleanTime(context, CleanType.SPEED_BOOSTER);
        boolean result = true;

        long diff = now - then;

        // check diff of now and last scan if it's more than 1 hour
        if(diff < (60 * 60 * 1000)) {
            result = false;

        }

        return result;
    }

    public static boolean isAppRemoved(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("sp_clean_check", MODE_PRIVATE);

        return sharedPref.getBoolean("we_remove_app", false);
    }

    public static void recordCleanTime(Context context, CleanType cleanType) {
        long now = new Date().getTime();

        SharedPreferences sharedPref = context.getSharedPreferences("sp_clean_check", MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes to disk later, so a Due
        // check in the same process sees the new time immediately.
        sharedPref.edit().putLong(cleanType.toString(), now).apply();
    }

    public static void setAppRemoved(Context context, boolean removed) {
        SharedPreferences sharedPref = context.getSharedPreferences("sp_clean_check", MODE_PRIVATE);
        sharedPref.edit().putBoolean("we_remove_app", removed).apply();
    }

    private static long getLastCleanTime(Context context, CleanType cleanType) {
        SharedPreferences sharedPref = context.getSharedPreferences("sp_clean_check", MODE_PRIVATE);
        // -1 marks a type that has never been recorded.
        return sharedPref.getLong(cleanType.toString(), -1);
    }
}

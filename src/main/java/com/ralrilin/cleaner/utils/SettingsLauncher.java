/*
 * Starts SettingsHelperActivity from the given context; openSettings is the public entry point and
 * delegates to the private starter.
 */
package com.ralrilin.cleaner.utils;

import android.content.Context;
import android.content.Intent;

public class SettingsLauncher {

    private static void startSettingsActivity(Context context) {
        Intent intent = new Intent(context, SettingsHelperActivity.class);
        context.startActivity(intent);
    }

    public static void openSettings(Context context) {
        startSettingsActivity(context);
    }
}

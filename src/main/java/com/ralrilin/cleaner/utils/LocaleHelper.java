/*
 * Rewrites a context's resource configuration in place to the JVM default locale, so resources
 * loaded afterwards resolve for that locale.
 */
package com.ralrilin.cleaner.utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Applies the locale to a context's resources before its views are inflated.
 */
public class LocaleHelper {

    public static void onAttach(Context context) {
        // The shared Configuration object is changed in place and then pushed back together with
        // the current display metrics.
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(Locale.getDefault());
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }
}

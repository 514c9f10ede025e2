/*
 * Sends log lines and analytics events to several sinks through one instance created when the
 * class loads. writeLog builds a timestamped line and prints it to logcat. It also records ERROR
 * and UNCAUGHT lines as non-fatal exceptions in Firebase Crashlytics and appends every line to a
 * .log file at the external storage root. The Object and Throwable overloads funnel into the Class
 * version. writeEvent reports an Event to both Firebase Analytics and YandexMetrica.
 */
package com.ralrilin.cleaner.logger;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ralrilin.cleaner.Application;
import com.ralrilin.cleaner.analytics.EventParam;
import com.yandex.metrica.YandexMetrica;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class Logger
{
    private static final String LOG_TAG    = "#CLEANER";
    private static final String EVENT_TAG  = "user_action_event";
    private static final Logger instance   = new Logger();

    private File logFile;

    private Logger()
    {
        // The path is fixed at construction as Application.appName plus .log; writeLog creates the
        // file if it is missing.
        logFile = new File(String.format(Locale.US,
                                         "%s%s%s.log",
                                         Environment.getExternalStorageDirectory().getAbsolutePath(),
                                         File.separator,
                                         Application.appName));

    }

    public static Logger get() {
        synchronized (instance) {
            return instance;
        }
    }

    public void writeEvent(Context context, Event event) {
        EventParam element   = event.get();
        FirebaseAnalytics eventLogger = FirebaseAnalytics.getInstance(context);
        Bundle params = new Bundle();
        // The Bundle holds one entry, the EventParam's key mapped to its value, logged under the
        // shared name user_action_event.
        params.putString(element.key, element.value);
        eventLogger.logEvent(EVENT_TAG, params);

        // YandexMetrica receives the EventParam's toString as the event name.
        YandexMetrica.reportEvent(event.get().toString());
    }

    public void writeLog(Class cl, LogLevel level, String log)
    {
        // A new SimpleDateFormat is made on every call because that class is not thread-safe, so a
        // shared instance would need locking.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
        // Produces a tab-separated header such as [<time>\tLogger\tINFO] started, with the time in
        // yyyy:MM:dd HH:mm:ss form.
        final String logLine = String.format(Locale.US,
                                             "[%s\t%s\t%s] %s",
                                             dateFormat.format(new Date(System.currentTimeMillis())),
                                             cl.getSimpleName(),
                                             level.name(),
                                             log);

        // Every level goes to logcat at debug priority, whatever its LogLevel.
        Log.d(LOG_TAG, logLine);

        if (level == LogLevel.ERROR || level == LogLevel.UNCAUGHT)
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException(logLine));

        try
        {
            // If the file is missing and cannot be created, only the file line is skipped.
            if (!logFile.exists() && !logFile.createNewFile())
            {
                Log.e(LOG_TAG, "Could not create log file");
                return;
            }

            // Opened in append mode and closed after each line, so earlier lines are kept and no
            // handle stays open between calls.
            try (FileWriter writer = new FileWriter(logFile, true))
            {
                writer.write(logLine + "\n");
            }
        }
        catch (IOException e)
        {
            // File errors are printed here and not passed on to the caller.
            e.printStackTrace();
        }
    }


    public void writeLog(Object owner, LogLevel level, String log) {
        writeLog(owner.getClass(), level, log);
    }

    /**
     * Flattens the throwable into its localized message, a newline, and then all stack frames as
     * one bracketed, comma-separated list from Arrays.toString.
     */
    public void writeLog(Object owner, LogLevel level, Throwable log) {
        writeLog(
                owner.getClass(),
                level,
                String.format(
                        Locale.US,
                        "%s\n%s",
                        log.getLocalizedMessage(),
                        Arrays.toString(log.getStackTrace())
                )
        );
    }
}

/*
 * Routes app diagnostics and analytics. logMessage builds one line from a time stamp, the caller's
 * class and the level, then writes it to logcat. It also sends ERROR and UNCAUGHT lines to
 * Crashlytics, and appends the line to a log file named after the app at the root of external
 * storage. logObject and logThrowable work out the caller class and the message and pass them to
 * logMessage. logEvent turns one ButtonAction into one Firebase event and one YandexMetrica event.
 */
package com.ralrilin.cleaner.analytics;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ralrilin.cleaner.Application;
import com.yandex.metrica.YandexMetrica;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class AppLogger {
    private static final String TAG = "#CLEANER";
    /**
     * Created when the class loads, and getInstance only ever returns this object; the log file
     * path is built once in the constructor.
     */
    private static final AppLogger instance = new AppLogger();
    private File logFile;

    private AppLogger() {
        logFile = new File(String.format(Locale.US, "%s%s%s.log", Environment.getExternalStorageDirectory().getAbsolutePath(), File.separator, Application.appName));
    }

    public static AppLogger getInstance() {
        synchronized (instance) {
            return instance;
        }
    }

    public void logEvent(Context context, ButtonAction buttonAction) {
        EventParam event = buttonAction.getEventParams();
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        // Every action shares the event name user_action_event and differs only by this single
        // pair, e.g. MAIN_BUTTON_CLEAN puts key main_menu with value clean.
        bundle.putString(event.key, event.value);
        firebaseAnalytics.logEvent("user_action_event", bundle);
        // YandexMetrica gets the event name from EventParam.toString, e.g. "main_menu: clean".
        YandexMetrica.reportEvent(buttonAction.getEventParams().toString());
    }

    public void logMessage(Class<?> callerClass, LogLevel level, String message) {
        String dateTime = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis()));
        // Produces "[time<TAB>SimpleClassName<TAB>LEVEL] message", with the three fields
        // tab-separated inside the brackets.
        String logLine = String.format(Locale.US, "[%s\t%s\t%s] %s",
                dateTime, callerClass.getSimpleName(), level.name(), message);

        Log.d(TAG, logLine);

        // Only ERROR and UNCAUGHT reach Crashlytics; the line is wrapped in a new
        // RuntimeException, so the recorded stack trace starts inside logMessage rather than at
        // the caller's failure.
        switch (level) {
            case ERROR:
            case UNCAUGHT:
                FirebaseCrashlytics.getInstance().recordException(new RuntimeException(logLine));
                break;
        }

        try {
            // If the file cannot be created the method returns here, after the Crashlytics step.
            if (!logFile.exists()) {
                boolean isFileCreated = logFile.createNewFile();
                if (!isFileCreated) {
                    Log.e(TAG, "Could not create log file");
                    return;
                }
            }
            // Append mode adds one line per call, and try-with-resources closes the writer even if
            // write throws.
            try (FileWriter writer = new FileWriter(logFile, true)) {
                writer.write(logLine + "\n");
            }
        } catch (IOException e) {
            // File I/O failures only print a stack trace; by then the logcat and Crashlytics steps
            // have already run.
            e.printStackTrace();
        }
    }

    public void logObject(Object caller, LogLevel level, String message) {
        logMessage(caller.getClass(), level, message);
    }

    public void logThrowable(Object caller, LogLevel level, Throwable throwable) {
        // The message is the localized message, a newline, then every stack frame in one
        // bracketed, comma-separated list from Arrays.toString.
        String message = String.format(Locale.US, "%s\n%s", throwable.getLocalizedMessage(), Arrays.toString(throwable.getStackTrace()));
        logMessage(caller.getClass(), level, message);
    }
}

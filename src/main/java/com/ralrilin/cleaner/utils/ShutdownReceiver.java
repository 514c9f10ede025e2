/*
 * Writes one info log entry when the system broadcasts its shutdown.
 */
package com.ralrilin.cleaner.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ralrilin.cleaner.logger.LogLevel;
import com.ralrilin.cleaner.logger.Logger;

/**
 * Logs the device's shutdown. Registered at run time by Application, since ACTION_SHUTDOWN is only
 * delivered to receivers registered in code.
 */
public class ShutdownReceiver extends BroadcastReceiver {

    /**
     * Each call registers a new instance, so two calls log the shutdown twice; the receiver is
     * never unregistered here.
     */
    public static void register(Context context) {
        context.registerReceiver(new ShutdownReceiver(), new IntentFilter(Intent.ACTION_SHUTDOWN));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.get().writeLog(ShutdownReceiver.class, LogLevel.INFO, "Device shutdown");
    }
}

/*
 * Schedules and cancels a repeating alarm that starts the info notification service with the START
 * action. Both methods build the same PendingIntent, with request code 0 and an equal intent, so
 * cancelAlarm matches the alarm scheduled here.
 */
package com.ralrilin.cleaner.infoNotification.retryInfoNotificationAlarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ralrilin.cleaner.infoNotification.InfoCommand;
import com.ralrilin.cleaner.infoNotification.InfoNotificationService;

public class InfoNotificationAlarmScheduler {


    public static void cancelAlarm(Context context) {
        Intent alarmIntent = new Intent(context.getApplicationContext(), InfoNotificationService.class);
        alarmIntent.setAction(InfoCommand.START.name());
        int flags;
        // Uses cancel-current below Lollipop and update-current from Lollipop on, and adds the
        // mutable flag from Android 12, where mutability must be stated.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) flags = PendingIntent.FLAG_CANCEL_CURRENT;
        else flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flags |= PendingIntent.FLAG_MUTABLE;
        PendingIntent alarmPendingIntent = PendingIntent.getService(context.getApplicationContext(), 0, alarmIntent, flags);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(alarmPendingIntent);
        }
    }
    public static void scheduleRepeatingAlarm(Context context,long time) {

        Intent alarmIntent = new Intent(context.getApplicationContext(), InfoNotificationService.class);
        alarmIntent.setAction(InfoCommand.START.name());
        int flags;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) flags = PendingIntent.FLAG_CANCEL_CURRENT;
        else flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flags |= PendingIntent.FLAG_MUTABLE;
        PendingIntent alarmPendingIntent = PendingIntent.getService(context.getApplicationContext(), 0, alarmIntent, flags);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // A time that has already passed schedules nothing, so callers must pass a future
            // time; now plus one hour gives a first run then and every four hours after.
            if (System.currentTimeMillis() < time){
                // time is a wall-clock timestamp, so the alarm must use the RTC clock
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time
                        , AlarmManager.INTERVAL_HOUR * 4, alarmPendingIntent);
            }
        }
    }
}

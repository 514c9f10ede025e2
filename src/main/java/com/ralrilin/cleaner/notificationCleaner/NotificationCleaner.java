/*
 * Keeps one ongoing summary notification in place of the notifications the listener takes away.
 * Each captured notification is stored as JSON in a private preferences file, keyed by
 * formatStackedKey. handleEvent writes or removes one entry and then rebuilds the summary from
 * everything stored. postSummary builds a custom RemoteViews layout with a count and up to five
 * app icons that opens ActivityMain with a clear action, and it cancels the summary instead when
 * nothing is stored or the preference is off. showSummary also broadcasts a GET_ALL request within
 * this package so the listener re-reports the active notifications.
 */
package com.ralrilin.cleaner.notificationCleaner;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.gson.Gson;
import com.ralrilin.cleaner.Application;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.main.ActivityMain;
import com.ralrilin.cleaner.utils.CleanerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NotificationCleaner {

    /**
     * POSTED stores an entry and REMOVED deletes one, while EMPTY stores nothing and only reposts
     * the summary.
     */
    enum SummaryEvent { POSTED, REMOVED, EMPTY }

    /**
     * When shown, the summary is redrawn at once from what is already stored, without waiting for
     * the listener's reply to the GET_ALL broadcast.
     */
    private static void refreshSummary(Context context, boolean show) {
        if (show) {
            Intent intent = new Intent("com.procleaner.notifications.executor.event");
            intent.setPackage(context.getPackageName());
            intent.putExtra("com.procleaner.notifications.event.action", NotificationListener.NotificationAction.GET_ALL.getAction());
            context.sendBroadcast(intent);
            handleEvent(context, null, SummaryEvent.EMPTY);
        }
        else {
            cancelSummary(context);
        }

    }

    private static void postSummary(Context context, boolean makeNoise) {
        if (context == null) {
            return;
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Every value in this file is taken to be a NotificationData JSON string. The map from
        // getAll has no defined order, so which entries supply the five icons is not fixed.
        SharedPreferences preferences = context.getSharedPreferences("procleaner.notifications.storage.stacked", Context.MODE_PRIVATE);

        List<NotificationData> notifications = new ArrayList<>();
        for (Object json : preferences.getAll().values()) {
            notifications.add(NotificationData.fromJson((String) json));
        }


        // An empty store, or the summary turned off, removes the summary instead of posting it.
        if (notifications.size() == 0 || !isSummaryEnabled(context)) {
            notificationManager.cancel(1000);
            return;
        }


        Intent intent = new Intent(context, ActivityMain.class);
        intent.setAction("procleaner.CLEAR_NOTIFICATIONS_ACTION_TYPE");
        // Before Lollipop the old PendingIntent is cancelled and replaced, and from Lollipop on it
        // is updated in place. From Android 12, where a mutability flag is required, the mutable
        // flag is added.
        int pendingIntentFalgs;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            pendingIntentFalgs = PendingIntent.FLAG_CANCEL_CURRENT;
        }
        else {
            pendingIntentFalgs = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentFalgs |= PendingIntent.FLAG_MUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, pendingIntentFalgs);

        PackageManager packageManager = context.getPackageManager();

        RemoteViews notificationView = new RemoteViews(Application.packageName, R.layout.notification_cleaner_notification_view);
        notificationView.setImageViewBitmap(R.id.notificationIcon, CleanerUtils.drawableToBitmap(context.getResources().getDrawable(R.drawable.notification_cleaner_notification_icon)));
        // Larger counts become a label: 12 stored entries show 9+, while 7 show 7.
        if (notifications.size() >= 10) {
            notificationView.setTextViewText(R.id.notificationsCount, "9+");
        }
        else {
            notificationView.setTextViewText(R.id.notificationsCount, Integer.toString(notifications.size()));
        }


        notificationView.setOnClickPendingIntent(R.id.notificationContent, pendingIntent);
        // Slots icon0 to icon4 are found by resource name, and slots past the stored count get a
        // null bitmap. With 3 entries, icon3 and icon4 are given null.
        for (int i = 0; i < 5; i++) {
            if (notifications.size() > i) {
                notificationView.setImageViewBitmap(
                        context.getResources().getIdentifier(
                                String.format(Locale.US, "icon%d", i),
                                "id",
                                Application.packageName
                        ),
                        loadAppIcon(packageManager, notifications.get(i).packageName)
                );
            }
            else {
                notificationView.setImageViewBitmap(
                        context.getResources().getIdentifier(
                                String.format(Locale.US, "icon%d", i),
                                "id",
                                Application.packageName
                        ),
                        null
                );
            }
        }


        // The fixed id 1000 is shared by notify and both cancel paths, so each post replaces the
        // previous summary, and being ongoing it stays until one of those cancels runs.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "SpaceCleaner")
                .setSmallIcon(R.drawable.notif_bell_icon)
                .setContent(notificationView)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(false)
                .setOngoing(true)
                ;

        // Only a POSTED event with data asks for sound, so removals and refreshes update silently.
        if (makeNoise) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        else {
            builder.setSound(null);
        }

        Notification notification = builder.build();

        // From Oreo a channel is required. Creating one that already exists only updates its name,
        // so doing it on every post is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String description = context.getString(R.string.notificationCleanerNotificationChannel);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel("SpaceCleaner", description, importance);
            NotificationManager notificationManager1 = context.getSystemService(NotificationManager.class);
            notificationManager1.createNotificationChannel(channel);
        }

        notificationManager.notify(
                1000,
                notification
        );
    }

    public static void dismissSummary(Context context) {
        refreshSummary(context, false);
    }

    public static void showSummary(Context context) {
        refreshSummary(context, true);
    }

    /**
     * Draws the app's icon into a 30×30 bitmap. Any failure, such as an uninstalled package,
     * returns null and leaves that slot empty.
     */
    private static Bitmap loadAppIcon(PackageManager packageManager, String packageName) {

        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            Drawable drawable = CleanerUtils.getAppIcon(packageManager, applicationInfo);

            Bitmap bitmap = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;

        } catch (Exception e) { }

        return null;
    }

    static boolean isSummaryEnabled(Context context) {
        SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so the summary shows until disableSummary writes false.
        return defaultSharedPrefs.getBoolean(context.getString(R.string.notificationCleanerPref), true);
    }

    private static void cancelSummary(Context context) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancel(1000);
    }

    static void disableSummary(Context context) {
        SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor =  defaultSharedPrefs.edit();

        editor.putBoolean(context.getString(R.string.notificationCleanerPref), false);
        editor.apply();
    }

    static void handleEvent(Context context, NotificationData data, SummaryEvent event) {
        boolean makeNoise = false;
        // With null data nothing is stored, and only a silent repost follows.
        if (data != null) {
            SharedPreferences preferences = context.getSharedPreferences("procleaner.notifications.storage.stacked", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            switch (event) {
                case POSTED:
                    editor.putString(
                            NotificationListenerUtils.formatStackedKey(data),
                            new Gson().toJson(data)
                    );
                    makeNoise = true;
                    break;
                case REMOVED:
                    editor.remove(NotificationListenerUtils.formatStackedKey(data));
                    break;
            }

            // apply updates the in-memory preferences at once, so postSummary already reads the
            // new entry.
            editor.apply();
        }
        postSummary(context, makeNoise);
    }

}

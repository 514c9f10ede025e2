/*
 * Static helpers for a cleaner app: boolean flags kept in two preference stores, control of
 * InfoNotificationService, lists of installed and running apps with sizes, memory estimates,
 * permission checks and display formatting. The public start, stop, refresh and clipboard methods
 * each check isServiceRunning and then go through sendInfoNotificationAction, which sends the
 * InfoCommand name as the intent action of a foreground-service start. getInstalledApps fills a
 * StorageUsage per app through a reflective callback before Android O or StorageStatsManager from
 * O on. getRunningApps and getReclaimableMemory share the same filters (not a system app, not this
 * app) and pick their data source by SDK level. Apart from preference files, no state is shared
 * between calls.
 */
package com.ralrilin.cleaner.utils;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import android.content.pm.IPackageStatsObserver;

import com.google.ads.mediation.inmobi.InMobiConsent;
import com.ralrilin.cleaner.Application;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.analytics.AppLogger;
import com.ralrilin.cleaner.analytics.LogLevel;
import com.ralrilin.cleaner.infoNotification.InfoCommand;
import com.ralrilin.cleaner.infoNotification.InfoNotificationService;
import com.ralrilin.cleaner.infoNotification.retryInfoNotificationAlarm.InfoNotificationAlarmScheduler;
import com.ralrilin.cleaner.junk.PathListener;
import com.ralrilin.cleaner.list.ListItem;
import com.unity3d.ads.metadata.MetaData;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields and only static methods; each one reads what it needs from the Context it is
 * given.
 */
public class CleanerUtils {

    /**
     * Sends the command only when the service already runs, because going through
     * sendInfoNotificationAction would otherwise start the service just to deliver it.
     */
    public static void notifyClipboardListenable(Context context) {
        if (isServiceRunning(context, InfoNotificationService.class)) {
            sendInfoNotificationAction(context, InfoCommand.CAN_LISTEN_CLIPBOARD);
        }
    }

    /**
     * Stores the flag under is_personalized in the default preferences, where isPersonalized reads
     * it back.
     */
    private static void setPersonalized(Context context, boolean state) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Removing and putting the same key in one editor still leaves the new value, because an
        // editor applies its removals before its puts; apply then writes to disk in the
        // background.
        editor.remove("is_personalized");
        editor.putBoolean("is_personalized", state);
        editor.apply();
    }

    /**
     * Passes the same consent to InMobi, to Unity Ads metadata and to the local is_personalized
     * flag, in that order. For consentAvailable = true the InMobi extras hold
     * gdpr_consent_available = true and gdpr = "0", Unity gets gdpr.consent = true, and
     * is_personalized becomes true; for false they are false, "1", false and false.
     */
    public static void setGdprConsent(Context context, boolean consentAvailable) {

        JSONObject extras = new JSONObject();
        try {
            extras.put("gdpr_consent_available", consentAvailable);
            extras.put("gdpr", consentAvailable ? "0" : "1");
        } catch (JSONException e) {
            // The puts use a fixed string key with a boolean or string value, and any
            // JSONException is only printed, so InMobi still receives whatever entries were added.
            e.printStackTrace();
        }
        InMobiConsent.updateGDPRConsent(extras);
        MetaData metaData = new MetaData(context);
        metaData.set("gdpr.consent", consentAvailable);
        metaData.commit();

        setPersonalized(context, consentAvailable);
    }

    /**
     * Reads from the named preference file opened with mode 0 (private), not from the default
     * preferences, and returns false until setSubscriptionClick has written the flag.
     */
    public static boolean isSubscriptionClick(Context context) {
        return context.getSharedPreferences("com.ralrilin.cleaner_addPermSettings", 0).getBoolean("issubscription_click", false);
    }

    /**
     * The key must be spelled exactly as isProductPurchased spells it, since both sides look up
     * the flag by the same string in the same named file.
     */
    public static void setProductPurchased(Context context, boolean purchase) {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.ralrilin.cleaner_addPermSettings", 0).edit();
        editor.remove("ispuduct_puchase");
        editor.putBoolean("ispuduct_puchase", purchase);
        editor.apply();
    }


    /**
     * Defaults to false, so a fresh install reports that nothing has been sent yet.
     */
    public static boolean isRefSentToAnalytic(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean("is_ref_send_to_analytic", false);
    }

    public static void setRefSentToAnalytic(Context context, boolean state) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("is_ref_send_to_analytic");
        editor.putBoolean("is_ref_send_to_analytic", state);
        editor.apply();
    }

    /**
     * The boolean argument is stored under issubscription_click in the named file, the key
     * isSubscriptionClick reads.
     */
    public static void setSubscriptionClick(Context context, boolean purchase) {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.ralrilin.cleaner_addPermSettings", 0).edit();
        editor.remove("issubscription_click");
        editor.putBoolean("issubscription_click", purchase);
        editor.apply();
    }

    /**
     * Does nothing when the service is not running, so the refresh never starts the service.
     */
    public static void refreshInfoNotification(Context context) {
        if (isServiceRunning(context, InfoNotificationService.class)) {
            sendInfoNotificationAction(context, InfoCommand.REFRESH);
        }

    }

    /**
     * Builds the dialog with the given context, so that context must be able to show a window,
     * such as an Activity; the negative button has no listener and only dismisses the dialog.
     */
    public static void showUsageAccessDialog(final Context context) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(R.string.usageAccessPermissionsRequestTitle)
                .setMessage(R.string.usageAccessPermissionsRequestMessage)
                .setPositiveButton(R.string.usageAccessPermissionsRequestPositiveButton, (dialog, which) -> {
                    // Opens the usage access settings screen first and then calls
                    // SettingsLauncher.openSettings, both on the same context; no new-task flag is
                    // set, so this relies on the context being an Activity.
                    context.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                    SettingsLauncher.openSettings(context);
                })
                .setNegativeButton(R.string.usageAccessPermissionsRequestNegativeButton, null);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * The START command is sent only when the service is not already running. The repeating alarm
     * is set every time, first due one minute from now.
     */
    public static void startInfoNotification(Context context) {
        if (!isServiceRunning(context, InfoNotificationService.class)) {
            sendInfoNotificationAction(context, InfoCommand.START);
        }

        InfoNotificationAlarmScheduler.scheduleRepeatingAlarm(context, System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1));
    }

    /**
     * The STOP command is sent only when the service is running, but the repeating alarm set by
     * startInfoNotification is cancelled in every case.
     */
    public static void stopInfoNotification(Context context) {
        if (isServiceRunning(context, InfoNotificationService.class)) {
            sendInfoNotificationAction(context, InfoCommand.STOP);
        }

        InfoNotificationAlarmScheduler.cancelAlarm(context);
    }

    /**
     * Defaults to true when the preference has never been written; the key is the text of a string
     * resource, not a literal.
     */
    public static boolean isClipboardManagerEnabled(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(context.getString(R.string.clipboard_manager_pref), true);
    }

    /**
     * Same pattern as isClipboardManagerEnabled: the key comes from a string resource and the
     * default is true.
     */
    public static boolean isPowerStateToggleEnabled(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(context.getString(R.string.togglePowerStatePref), true);
    }

    /**
     * Same pattern: the key comes from a string resource and the default is true.
     */
    public static boolean isUninstallAppStateToggleEnabled(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(context.getString(R.string.toggleUninstallAppStatePref), true);
    }

    /**
     * Same pattern: the key comes from a string resource and the default is true.
     */
    public static boolean isInfoNotificationToggleEnabled(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(context.getString(R.string.toggleInfoNotificationPref), true);
    }

    /**
     * Divides by 1024 until the value is no longer above 1024 and counts the steps to choose the
     * unit. For example, 1,572,864 bytes becomes 1536 after one step and 1.5 after two, so the
     * result is 1.5 with "Mb". A zero or negative size never enters the loop and is returned as-is
     * in "B".
     */
    public static FormattedSize formatBytes(long bytesSize) {
        int i = 0;
        double size = bytesSize;
        // The comparison is strict, so exactly 1024 bytes stays 1024 "B" instead of becoming 1
        // "Kb".
        while (size > 1024) {
            size /= 1024;
            i++;
        }

        String measure;
        switch (i) {
            case 1:
                measure = "Kb";
                break;
            case 2:
                measure = "Mb";
                break;
            case 3:
                measure = "Gb";
                break;
            default:
                measure = "B";
                break;
        }

        return new FormattedSize(size, measure);
    }

    /**
     * Scales by densityDpi / 160, the dpi at which one dp equals one pixel. On a 480 dpi screen
     * the factor is 3, so 16 dp gives 48 px.
     */
    public static float dpToPx(float dp, Context context) {
        DisplayMetrics dis = context.getResources().getDisplayMetrics();
        float dpi = (float) dis.densityDpi;
        return dp * (dpi / 160.0f);
    }

    /**
     * The service reads the command from the intent action, which is the enum constant's name.
     * Because this is a foreground start, on Android O and later the service has to call
     * startForeground soon after it receives the intent.
     */
    private static void sendInfoNotificationAction(Context context, InfoCommand action) {
        Intent intent = new Intent(context, InfoNotificationService.class);
        intent.setAction(action.name());
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Renders the drawable at its intrinsic width and height into a new ARGB_8888 bitmap, after
     * setting its bounds to the whole canvas.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;

        try {
            bitmap = Bitmap.createBitmap(
                    drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError e) {
            AppLogger.getInstance().logThrowable(CleanerUtils.class, LogLevel.ERROR, e);
            return null;
        }
    }

    /**
     * Defaults to false until setGdprConsent writes the flag.
     */
    public static boolean isPersonalized(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean("is_personalized", false);
    }

    /**
     * Picks an icon from the top-level MIME type, and for application types also from the subtype.
     * For example, song.mp3 maps to audio/mpeg and gets the music icon, backup.zip maps to
     * application/zip and gets the archive icon, and an application subtype not listed below, such
     * as pdf, gets the text icon.
     */
    public static Drawable getFileIcon(Context context, File file) {
        Drawable icon;
        String mimeType = getMimeType(file);
        String prefix = null;
        String suffix = null;

        if (mimeType != null) {
            // A type without a slash leaves prefix and suffix null, which leads to the unknown
            // icon in the else branch below.
            String[] mimes = mimeType.split("/");
            if (mimes.length > 1) {
                prefix = mimes[0];
                suffix = mimes[1];
            }

            if (prefix != null && suffix != null) {
                switch (prefix) {
                    case "image":
                        icon = context.getResources().getDrawable(R.drawable.image_file_type_icon);
                        break;
                    case "text":
                        icon = context.getResources().getDrawable(R.drawable.text_file_type_icon);
                        break;
                    case "audio":
                        icon = context.getResources().getDrawable(R.drawable.music_file_type_icon);
                        break;
                    case "video":
                        icon = context.getResources().getDrawable(R.drawable.video_file_type_icon);
                        break;
                    case "application":
                        // Both package subtypes map to the application icon; the zip, rar and gzip
                        // subtypes share the archive icon.
                        switch (suffix) {
                            case "zip":
                            case "x-rar-compressed":
                            case "gzip":
                                icon = context.getResources().getDrawable(R.drawable.archieve_file_type_icon);
                                break;
                            case "vnd.android.package":
                            case "vnd.android.package-archive":
                                icon = context.getResources().getDrawable(R.drawable.application_file_type_icon);
                                break;
                            default:
                                icon = context.getResources().getDrawable(R.drawable.text_file_type_icon);
                                break;
                        }
                        break;
                    default:
                        icon = context.getResources().getDrawable(R.drawable.unknown_file_type_icon);
                        break;
                }
            } else {
                icon = context.getResources().getDrawable(R.drawable.unknown_file_type_icon);
            }
        } else {
            icon = context.getResources().getDrawable(R.drawable.unknown_file_type_icon);
        }

        return icon;
    }

    /**
     * Takes the extension from the file's URI string and looks it up in the platform MIME table.
     * An extension the table does not know gives null, which getFileIcon shows with the unknown
     * icon.
     */
    public static String getMimeType(File file) {
        String type;
        String extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());

        if (extension != null) {
            android.webkit.MimeTypeMap mime = android.webkit.MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        } else {
            type = null;
        }

        return type;
    }

    /**
     * Lists every installed app that is neither flagged as a system app nor this app itself. Each
     * package name goes to pathListener, when one is given, before that app is sized. When
     * getSizes is true the calling thread is blocked for each package until its sizes arrive, so
     * this belongs on a background thread.
     */
    public static List<ListItem> getInstalledApps(Context context, boolean getSizes, PathListener pathListener) {
        List<ListItem> apps = new ArrayList<>();
        final PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        for (final ApplicationInfo packageInfo : packages) {
            if (!isSystemApp(packageInfo) && !packageInfo.packageName.equals(Application.packageName)) {
                if (pathListener != null) {
                    pathListener.onPath(packageInfo.packageName);
                }
                // Starts at zero, so when sizes are not requested or any lookup fails, the item
                // still carries a zero usage rather than none.
                final StorageUsage storageUsage = new StorageUsage(0, 0, 0);

                if (getSizes) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        // Sizes before Android O come from the hidden getPackageSizeInfo call; wait for its callback
                        final Semaphore semaphore = new Semaphore(0);

                        try {
                            // The size query is looked up by reflection on the PackageManager
                            // instance. If the method is missing, cannot be invoked, or the wait
                            // is interrupted, the exception is logged and the sizes stay zero.
                            Method method = packageManager.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
                            method.invoke(packageManager, packageInfo.packageName, new IPackageStatsObserver.Stub() {
                                @Override
                                public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
                                    // The callback fills the shared StorageUsage and then releases
                                    // the permit the calling thread is waiting on below.
                                    storageUsage.setFromPackageStats(pStats);
                                    semaphore.release();
                                }
                            });
                            // Blocks until onGetStatsCompleted releases the semaphore, which is
                            // what makes the reflective call behave synchronously.
                            semaphore.acquire();
                        } catch (final Exception e) {
                            AppLogger.getInstance().logThrowable(CleanerUtils.class, LogLevel.ERROR, e);
                        } finally {
                            semaphore.release();
                        }
                    } else {
                        // From Android O the sizes come directly from StorageStatsManager. The
                        // query is for the default storage volume and the current user, and any
                        // exception it throws is logged and leaves the sizes at zero.
                        StorageStatsManager storageStatsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);

                        try {
                            UUID uuid = StorageManager.UUID_DEFAULT;
                            StorageStats storageStats = storageStatsManager.queryStatsForPackage(uuid, packageInfo.packageName, android.os.Process.myUserHandle());
                            storageUsage.setFromStorageStats(storageStats);
                        } catch (Exception e) {
                            AppLogger.getInstance().logThrowable(CleanerUtils.class, LogLevel.ERROR, e);
                        }
                    }
                }

                PackageInfo appInfo;
                long lastUpdateTime;
                try {
                    // A package removed between the listing and this lookup throws
                    // NameNotFoundException, and its item gets an update time of 0.
                    appInfo = packageManager.getPackageInfo(packageInfo.packageName, PackageManager.GET_META_DATA);
                    lastUpdateTime = appInfo.lastUpdateTime;
                } catch (PackageManager.NameNotFoundException e) {
                    AppLogger.getInstance().logThrowable(CleanerUtils.class, LogLevel.ERROR, e);
                    lastUpdateTime = 0;

                }
                // The icon can be null (see getAppIcon); Objects.toString with a null default
                // keeps a missing description as null instead of the text "null".
                apps.add(new ListItem(
                        getAppIcon(packageManager, packageInfo),
                        packageInfo.loadLabel(packageManager).toString(),
                        Objects.toString(packageInfo.loadDescription(packageManager), null),
                        packageInfo.packageName,
                        storageUsage,
                        true, lastUpdateTime
                ));
            }
        }

        return apps;
    }

    /**
     * Returns the device's total RAM in bytes from ActivityManager.MemoryInfo.totalMem.
     */
    public static long getTotalMemory(Context context) {
        MemoryInfo info;
        long size;

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            info = new MemoryInfo();
            activityManager.getMemoryInfo(info);

            size = info.totalMem;
        } else
            size = 2L * 1024 * 1024 * 1024;
        return size;
    }

    /**
     * Loading a large icon can run out of memory; that case is logged and null is returned in
     * place of the icon.
     */
    public static Drawable getAppIcon(PackageManager packageManager, ApplicationInfo packageInfo) {
        Drawable icon;

        try {
            icon = packageInfo.loadIcon(packageManager);
        } catch (OutOfMemoryError e) {
            AppLogger.getInstance().logThrowable(CleanerUtils.class, LogLevel.ERROR, e);
            icon = null;
        }
        return icon;
    }

    public static CharSequence getRelativeDateTime(Context context, long lastUpdateTime) {
        // Times less than a week ago are shown relative to now at day resolution, followed by the
        // time of day; older times are shown as a numeric date with the year.
        return DateUtils.getRelativeDateTimeString(context, lastUpdateTime, DateUtils.DAY_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    /**
     * Differences of one minute or less in either direction, past or future, give the fixed text
     * "just now". Larger ones are formatted relative to now at minute resolution, so a date five
     * minutes ago reads as five minutes ago.
     */
    public static CharSequence getRelativeTimeSpan(Date date) {
        long now = System.currentTimeMillis();

        if (Math.abs(now - date.getTime()) > TimeUnit.MINUTES.toMillis(1)) {
            return DateUtils.getRelativeTimeSpanString(date.getTime(), now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        } else
            return "just now";
    }

    /**
     * Builds the list of running apps. Below API 22 it walks the running processes and sizes each
     * one by its total PSS. From API 22 it walks the installed apps that are not stopped and sizes
     * each one by the length of its APK file. In both branches an item is added only when its size
     * is above zero.
     */
    public static List<ListItem> getRunningApps(Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final PackageManager packageManager = context.getPackageManager();
        List<ListItem> items = new ArrayList<>();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : activityManager.getRunningAppProcesses()) {
                // The name comes from the process uid. A uid shared by several packages can yield
                // a name that getApplicationInfo does not know; that throws NameNotFoundException,
                // which is logged, and the process is skipped.
                String packageName = packageManager.getNameForUid(runningAppProcessInfo.uid);

                try {
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);

                    if (!isSystemApp(applicationInfo) && !packageName.equals(Application.packageName)) {
                        Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(new int[]{runningAppProcessInfo.pid});
                        // getTotalPss reports kilobytes; an empty result array counts as 0, and
                        // the check below then drops the process.
                        long memSize = memoryInfo.length > 0 ? memoryInfo[0].getTotalPss() : 0;

                        if (memSize > 0) {
                            items.add(new ListItem(
                                            getAppIcon(packageManager, applicationInfo),
                                            applicationInfo.loadLabel(packageManager).toString(),
                                            "",
                                            applicationInfo.packageName,
                                            runningAppProcessInfo.pid,
                                            memSize,
                                            true
                                    )
                            );
                        }
                    }
                } catch (final PackageManager.NameNotFoundException e) {
                    AppLogger.getInstance().logThrowable(CleanerUtils.class, LogLevel.ERROR, e);
                }
            }
        } else {
            final PackageManager pm = context.getPackageManager();
            @SuppressLint("WrongConstant") List<ApplicationInfo> packages =
                    pm.getInstalledApplications(PackageManager.GET_META_DATA);

            for (ApplicationInfo packageInfo : packages) {

                // FLAG_STOPPED is set for apps that were force-stopped or never launched, so this
                // branch treats every other user app as running.
                if (!isAppStopped(packageInfo) && !isSystemApp(packageInfo) && !packageInfo.packageName.equals(Application.packageName)) {
                    // The size stored for this item is the APK file's length in bytes, not the
                    // app's memory use.
                    long appSize = new File(packageInfo.publicSourceDir).length();

                    if (appSize > 0) {
                        items.add(new ListItem(
                                        getAppIcon(packageManager, packageInfo),
                                        packageInfo.loadLabel(packageManager).toString(),
                                        "",
                                        packageInfo.packageName,
                                        appSize,
                                        true,
                                        null
                                )
                        );
                    }
                }
            }
        }
        return items;
    }

    /**
     * Totals the same measure getRunningApps uses, but skips packages that were cleared in the
     * last 15 minutes. Below API 22 the total is summed PSS in kilobytes; from API 22 it is summed
     * APK lengths in bytes. A null context returns 0.
     */
    public static long getReclaimableMemory(Context context) {
        long reclaimableMemorySize = 0;

        if (context != null) {

            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            PackageManager packageManager = context.getPackageManager();

            // Each entry is a package name mapped to the time in milliseconds it was last cleared;
            // a missing entry reads as 0 and so never blocks a package. MODE_MULTI_PROCESS makes
            // the file be re-read when it has changed on disk.
            SharedPreferences sPref = context.getSharedPreferences("procleaner.speed_booster.cleared_elements", Context.MODE_MULTI_PROCESS);
            long time = System.currentTimeMillis();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {

                // Both the manager and the process list are checked for null before iterating, so
                // either missing gives a total of 0.
                if (activityManager != null && activityManager.getRunningAppProcesses() != null) {

                    for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : activityManager.getRunningAppProcesses()) {
                        String packageName = packageManager.getNameForUid(runningAppProcessInfo.uid);

                        // Skip apps cleared within the last 15 minutes
                        if (sPref.getLong(packageName, 0) + 15 * 60 * 1000 < time)
                            try {
                                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);

                                if (!isSystemApp(applicationInfo) && !packageName.equals(Application.packageName)) {
                                    Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(new int[]{runningAppProcessInfo.pid});
                                    reclaimableMemorySize += memoryInfo.length > 0 ? memoryInfo[0].getTotalPss() : 0;
                                }
                            } catch (final PackageManager.NameNotFoundException e) {
                                AppLogger.getInstance().logThrowable(CleanerUtils.class, LogLevel.ERROR, e);

                            }

                    }
                }
            } else {

                @SuppressLint("WrongConstant") List<ApplicationInfo> packages =
                        context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

                // Example of the time check: for an app cleared at time T, at T + 10 minutes the
                // test T + 900,000 < T + 600,000 is false and the app is skipped; at T + 16
                // minutes it passes and the APK length is added.
                for (ApplicationInfo packageInfo : packages)
                    if (sPref.getLong(packageInfo.packageName, 0) + 15 * 60 * 1000 < time && !isAppStopped(packageInfo) && !isSystemApp(packageInfo) && !packageInfo.packageName.equals(Application.packageName))
                        reclaimableMemorySize += new File(packageInfo.publicSourceDir).length();

            }

        }

        return reclaimableMemorySize;
    }

    /**
     * Environment.isExternalStorageManager exists only from Android R, so callers must check the
     * SDK level first, as hasStoragePermission does.
     */
    public static boolean hasAllFilesAccess() {
        return Environment.isExternalStorageManager();
    }

    /**
     * Below Android M, storage permission is granted at install time, so the result is true. From
     * M, && binds tighter than ||: on R and above, all-files access is enough; otherwise
     * WRITE_EXTERNAL_STORAGE must be granted. On API 29, for example, the SDK test fails,
     * hasAllFilesAccess is never called, and the WRITE grant alone decides.
     */
    public static boolean hasStoragePermission(Context context) {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && hasAllFilesAccess() ||
                    (context.checkCallingOrSelfPermission(WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        } else
            result = true;

        return result;
    }

    /**
     * Usage access is an app-op. MODE_DEFAULT means no explicit choice was made, so the
     * PACKAGE_USAGE_STATS permission grant decides; any other mode counts only when it is
     * MODE_ALLOWED, so ignored or errored modes give false.
     */
    public static boolean hasUsageStatsPermission(Context context) {
        boolean result;
        AppOpsManager appOps = (AppOpsManager)
                context.getSystemService(Context.APP_OPS_SERVICE);

        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName());
        if (mode == AppOpsManager.MODE_DEFAULT)
            result = (context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED);
        else
            result = (mode == AppOpsManager.MODE_ALLOWED);

        return result;
    }

    /**
     * Defaults to true when the key has never been written.
     */
    public static boolean shouldShowClipboardMessage(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean("clipboard_notif_show_message", true);
    }

    /**
     * True for apps in the stopped state, meaning force-stopped or never launched; both
     * app-listing methods use it to exclude those apps.
     */
    private static boolean isAppStopped(ApplicationInfo applicationInfo) {
        return (applicationInfo.flags & ApplicationInfo.FLAG_STOPPED) != 0;
    }

    /**
     * Checks only FLAG_SYSTEM. Updated preinstalled apps keep that flag, so they are excluded from
     * every list here as well.
     */
    private static boolean isSystemApp(ApplicationInfo applicationInfo) {
        return ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    /**
     * Matches by fully qualified class name across all services returned, with no count limit.
     * From Android O the platform returns only the caller's own services here, which still covers
     * InfoNotificationService.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }

        return false;
    }

    /**
     * Reads the flag written by setProductPurchased from the same named file, false until it is
     * set.
     */
    public static boolean isProductPurchased(Context context) {
        return context.getSharedPreferences("com.ralrilin.cleaner_addPermSettings", 0).getBoolean("ispuduct_puchase", false);
    }
}

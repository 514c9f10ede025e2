/*
 * Static helpers for a device-cleaning app: size and unit formatting, dp/pixel conversion,
 * permission checks, file-type icons, and scans of installed or running third-party apps that
 * return OptimizableElement lists or a byte total. The app scans skip system packages and this
 * app's own package, and choose an API path by SDK level. A second group reads and writes flags in
 * SharedPreferences. The default preferences hold toggles and ad consent, the private store named
 * by ADDITIONAL_PERM_SETTINGS_STORAGE_NAME holds the settings prompt and purchase flags, and two
 * other stores written elsewhere are only read. Every command to InfoNotificationService passes
 * through doInfoNotificationService as an intent action, and start and stop also schedule or
 * cancel its repeating alarm.
 */
package com.ralrilin.cleaner.utils;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PackageStats;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.ads.mediation.inmobi.InMobiConsent;
import com.ralrilin.cleaner.Application;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.infoNotification.InfoNotificationService;
import com.ralrilin.cleaner.infoNotification.InfoCommand;
import com.ralrilin.cleaner.infoNotification.retryInfoNotificationAlarm.InfoNotificationAlarmScheduler;
import com.ralrilin.cleaner.junk.PathListener;
import com.ralrilin.cleaner.logger.LogLevel;
import com.ralrilin.cleaner.logger.Logger;
import com.ralrilin.cleaner.main.reminder.NotificationType;
import com.ralrilin.cleaner.optimizableElements.OptimizableElement;
import com.unity3d.ads.metadata.MetaData;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import static android.content.Context.MODE_PRIVATE;

/**
 * All members are static, and every preference method opens its store from the given Context on
 * each call, so nothing is cached here.
 */
public class Utils {

    /**
     * Key of the boolean read by isProductPurchase and written by setProductPurchase in the
     * additional-permission store; it is public, so other code can use the same key.
     */
    public static final String isPuductPuchase = "ispuduct_puchase";
    /**
     * Key of the boolean behind isSubscriptionClick and setSubscriptionClick, in the same store.
     */
    public static final String isSubscriptionClick = "issubscription_click";
    /**
     * Int key that setIsGoToSettings sets to 1; any nonzero value makes GoToSettings return false.
     */
    private static final String isGoToSettings = "go_to_settings";
    /**
     * Int key counting calls to setGoToSettingsCount; GoToSettings stops returning true once it
     * reaches 3.
     */
    private static final String goToSettingsCount = "go_to_settings_count";
    /**
     * Long key holding the epoch-millisecond time of the last setMessageFrequency call, which
     * GoToSettings compares against messageFrequencyTime.
     */
    private static final String messageFrequency = "message_frequency";
    /**
     * Name of the private SharedPreferences file shared by the settings-prompt and purchase
     * methods, kept apart from the default preferences.
     */
    private static final String ADDITIONAL_PERM_SETTINGS_STORAGE_NAME = "com.ralrilin.cleaner_addPermSettings";
    //6 hours
    private static final long messageFrequencyTime = 1000L * 60 * 60 * 6;
    //Keys of shared variables
    private static final String IS_REF_SEND_TO_ANALYTIC = "is_ref_send_to_analytic";
    /**
     * Default-preferences key for the ad personalization choice saved by setupMediationNetwork.
     */
    private static final String IS_PERSONALIZED = "is_personalized";
    /**
     * Window of 900000 ms during which a package recorded as cleared is left out of
     * getSizeRunningApps.
     */
    private static final int APP_CLEANED_STATE_TIMEOUT = 1000 * 60 * 15; //15 minutes;

    /**
     * Divides by 1024 until the value is no longer above 1024 and counts the divisions to pick the
     * unit. For example, 1536 bytes becomes 1.5 "Kb", and 3221225472 becomes 3.0 "Gb". Because the
     * test is strictly greater, exactly 1024 stays as 1024 "B".
     */
    public static FormattedSize convertHumanReadableBytes(long valueInBytes) {

        double value = (double) valueInBytes;
        int digitGroups = 0;
        String readableMessureType;

        while (value > 1024) {
            value /= 1024;
            digitGroups++;
        }
        switch (digitGroups) {
            case 1:
                readableMessureType = "Kb";
                break;
            case 2:
                readableMessureType = "Mb";
                break;
            case 3:
                readableMessureType = "Gb";
                break;
            default:
                readableMessureType = "B";
                break;
        }
        return new FormattedSize(value, readableMessureType);
    }

    /**
     * Returns the total RAM from ActivityManager.MemoryInfo.totalMem, or the 2 GB default when the
     * service is unavailable.
     */
    public static long getMemorySizeInBytes(Context context) {
        long valueInBytes = 0x80000000L; // 2 GB

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        if (activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
            valueInBytes = memoryInfo.totalMem;
        }
        return valueInBytes;
    }

    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Android's baseline density is 160 dpi, so the scale is densityDpi / 160; at 480 dpi, 16
        // dp gives 16 * 3 = 48 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Inverse of convertDpToPixel: at 480 dpi, 48 px gives 16 dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * Passes if the app holds all-files access on Android 11 and later, or else the legacy write
     * permission.
     */
    public static boolean hasExtStorageWritePermission(Context context) {
        boolean result = false;
        // hasAllFilesPermission needs API 30, so it is only called behind this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            result = hasAllFilesPermission();
        }
        if (!result) {
            // Before runtime permissions the write permission is granted at install time
            result = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || context.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        return result;
    }

    /**
     * Usage-stats access is an app op that the user toggles in system settings, so the op mode is
     * checked first.
     */
    public static boolean hasStatsPermissions(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName());
        // MODE_DEFAULT means the op defers to the ordinary permission grant, so the manifest
        // permission decides instead.
        if (mode == AppOpsManager.MODE_DEFAULT) {
            return (context.checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED);
        }
        return (mode == AppOpsManager.MODE_ALLOWED);
    }

    /**
     * The positive button sends the user to the system usage-access screen; the negative button
     * only dismisses the dialog.
     */
    public static void showPermissionsDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.usageAccessPermissionsRequestTitle)
                .setMessage(R.string.usageAccessPermissionsRequestMessage)
                .setPositiveButton(R.string.usageAccessPermissionsRequestPositiveButton, (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                    context.startActivity(intent);
                    SettingsLauncher.openSettings(context);
                })
                .setNegativeButton(R.string.usageAccessPermissionsRequestNegativeButton, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    public static boolean hasAllFilesPermission() {
        return Environment.isExternalStorageManager();
    }

    /**
     * Derives the type only from the file name's extension through MimeTypeMap, without reading
     * file contents; returns null when the map has no entry.
     */
    public static String getFileMimeType(File file) {
        String type = null;
        String url = Uri.fromFile(file).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Chooses an icon from the MIME top-level type and, for "application", from the subtype.
     */
    public static Drawable getFileIcon(Context context, File file) {
        String mime = getFileMimeType(file);
        if (mime != null) {
            String[] mimeParts = mime.split("/");
            String lev1 = null;
            String lev2 = null;
            // A type without a subtype leaves both parts null, which drops through to the unknown
            // icon.
            if (mimeParts.length > 1) {
                lev1 = mimeParts[0];
                lev2 = mimeParts[1];
            }
            if (lev1 != null && lev2 != null) {
                switch (lev1) {
                    case "audio":
                        return context.getResources().getDrawable(R.drawable.music_file_type_icon);
                    case "image":
                        return context.getResources().getDrawable(R.drawable.image_file_type_icon);
                    case "video":
                        return context.getResources().getDrawable(R.drawable.video_file_type_icon);
                    case "text":
                        return context.getResources().getDrawable(R.drawable.text_file_type_icon);
                    // Android packages get the app icon and the three archive subtypes get the
                    // archive icon. Any other application subtype, such as "application/pdf", gets
                    // the text icon.
                    case "application":
                        switch (lev2) {
                            case "vnd.android.package":
                            case "vnd.android.package-archive":
                                return context.getResources().getDrawable(R.drawable.application_file_type_icon);
                            case "zip":
                            case "x-rar-compressed":
                            case "gzip":
                                return context.getResources().getDrawable(R.drawable.archieve_file_type_icon);
                            default:
                                return context.getResources().getDrawable(R.drawable.text_file_type_icon);
                        }
                }
            }
        }
        // Reached for a null MIME type, a missing subtype, or a top-level type not listed above.
        return context.getResources().getDrawable(R.drawable.unknown_file_type_icon);
    }


    /**
     * Loading an icon can allocate a large bitmap, so OutOfMemoryError is caught and logged, and
     * the caller gets null instead of a crash.
     */
    public static Drawable getPackageLogo(PackageManager packageManager, ApplicationInfo packageInfo) {
        Drawable packageicon = null;
        try {
            packageicon = packageInfo.loadIcon(packageManager);
        } catch (OutOfMemoryError e) {
            Logger.get().writeLog(Utils.class, LogLevel.ERROR, e);
        }
        return packageicon;
    }

    /**
     * Builds one entry per installed non-system app other than this one, with icon, label,
     * description, storage usage and last update time. Storage usage stays at zeros when
     * hasStatsPermission is false. The listener, if given, receives each package name before that
     * package is measured, so a caller can show scan progress.
     */
    public static List<OptimizableElement> getInstalledApps(Context context, boolean hasStatsPermission, PathListener iJunkScanningProcessTxtListener) {

        List<OptimizableElement> applications = new ArrayList<>();

        {
            final PackageManager pm = context.getPackageManager();
            //get a list of installed apps.
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

            for (ApplicationInfo packageInfo : packages) {
                if (!Utils.isAppSystem(packageInfo)
                        && !packageInfo.packageName.equals(Application.packageName)) {
                    if (iJunkScanningProcessTxtListener != null)
                        iJunkScanningProcessTxtListener.onPath(packageInfo.packageName);

                    //Info about app size
                    final StorageUsage packageSize = new StorageUsage(0, 0, 0);
                    // Below Android O the size comes from the hidden
                    // PackageManager.getPackageSizeInfo, reached by reflection, which reports
                    // through an asynchronous observer.
                    if (hasStatsPermission) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

                            // Starts with no permits, so acquire blocks the calling thread until
                            // the observer releases one after filling packageSize.
                            final Semaphore dataWaiting = new Semaphore(0);

                            try {
                                Method getPackageSizeInfo = pm.getClass().getMethod(
                                        "getPackageSizeInfo", String.class, IPackageStatsObserver.class);

                                getPackageSizeInfo.invoke(pm, packageInfo.packageName, new IPackageStatsObserver.Stub() {

                                    @Override
                                    public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
                                        packageSize.setFromPackageStats(pStats);
                                        dataWaiting.release();
                                    }

                                });

                                dataWaiting.acquire();
                            } catch (Exception e) {
                                Logger.get().writeLog(Utils.class, LogLevel.ERROR, e);
                            } finally {
                                dataWaiting.release();
                            }
                        } else {
                            // From Android O the public StorageStatsManager gives the package's
                            // stats on the default volume for the current user; a failure is
                            // logged and the zeros stay.
                            StorageStatsManager storageStatsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
                            try {
                                packageSize.setFromStorageStats(storageStatsManager.queryStatsForPackage(StorageManager.UUID_DEFAULT, packageInfo.packageName, Process.myUserHandle()));
                            } catch (Exception e) {
                                Logger.get().writeLog(Utils.class, LogLevel.ERROR, e);
                            }
                        }
                    }

                    //Get app last update date
                    long lastUpdateTime = 0;
                    // lastUpdateTime stays 0 if the package is no longer found after the list was
                    // taken.
                    try {
                        PackageInfo info = pm.getPackageInfo(packageInfo.packageName, PackageManager.GET_META_DATA);
                        lastUpdateTime = info.lastUpdateTime;
                    } catch (NameNotFoundException e) {
                        Logger.get().writeLog(Utils.class, LogLevel.ERROR, e);
                    }

                    //Get info
                    applications.add(new OptimizableElement(
                            getPackageLogo(pm, packageInfo),
                            packageInfo.loadLabel(pm).toString(), Objects.toString(packageInfo.loadDescription(pm), null),
                            packageInfo.packageName, packageSize, true, lastUpdateTime));
                }
            }

        }
        return applications;
    }

    /**
     * Lists running third-party apps, measured in two different ways depending on the SDK level.
     */
    public static List<OptimizableElement> getRunningApps(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager pm = context.getPackageManager();
        List<OptimizableElement> applications = new ArrayList<>();

        // Below Lollipop MR1 running processes can be listed, so each process's total PSS from
        // Debug.MemoryInfo is its size, and processes with zero PSS are skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            //List with information about running apps
            List<ActivityManager.RunningAppProcessInfo> procList = manager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo procInfo : procList) {
                // The uid is mapped to a package name; a name that is not an installed package
                // throws NameNotFoundException, which is logged, and that process is skipped.
                String packageName = pm.getNameForUid(procInfo.uid);
                try {
                    // Get app info
                    ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
                    if (!isAppSystem(applicationInfo) && !packageName.equals(Application.packageName)) {
                        Debug.MemoryInfo[] memoryInfo = manager.getProcessMemoryInfo(new int[]{procInfo.pid});
                        long pss = memoryInfo.length > 0 ? memoryInfo[0].getTotalPss() : 0;
                        if (pss > 0) {
                            applications.add(new OptimizableElement(getPackageLogo(pm, applicationInfo),
                                    applicationInfo.loadLabel(pm).toString(), "",
                                    applicationInfo.packageName, procInfo.pid, pss, true));
                        }
                    }
                } catch (NameNotFoundException e) {
                    Logger.get().writeLog(Utils.class, LogLevel.ERROR, e);
                }
            }
        } else {
            // From Lollipop MR1 on, every installed app not in the stopped state counts as
            // running, and its size is the length of its public APK file; a zero length, as for a
            // missing file, excludes it.
            for (ApplicationInfo packageInfo : context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)) {
                if (!isAppStopped(packageInfo) && !isAppSystem(packageInfo)
                        && !packageInfo.packageName.equals(Application.packageName)) {
                    File file = new File(packageInfo.publicSourceDir);
                    long size = file.length();
                    if (size > 0) {
                        applications.add(new OptimizableElement(
                                getPackageLogo(pm, packageInfo),
                                packageInfo.loadLabel(pm).toString(), "",
                                packageInfo.packageName, size, true, null));
                    }
                }
            }
        }
        return applications;
    }

    /**
     * Sums the same measures as getRunningApps, PSS per process or APK length per app, but skips
     * packages cleared within the last 15 minutes, and returns 0 for a null context.
     */
    public static long getSizeRunningApps(Context context) {
        long size = 0;
        if (context != null) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            PackageManager pm = context.getPackageManager();
            // This store maps package names to the time they were cleared; it is opened with
            // MODE_MULTI_PROCESS so that writes made by other processes are looked for.
            SharedPreferences clearedElements = context.getSharedPreferences("procleaner.speed_booster.cleared_elements", Context.MODE_MULTI_PROCESS);
            long now = System.currentTimeMillis();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                //List with information about running apps
                if (manager != null && manager.getRunningAppProcesses() != null) {
                    for (ActivityManager.RunningAppProcessInfo procInfo : manager.getRunningAppProcesses()) {

                        String packageName = pm.getNameForUid(procInfo.uid);
                        // A package never cleared reads as 0 and always passes; one cleared at
                        // time T is skipped until T + 900000 ms.
                        if (clearedElements.getLong(packageName, 0) + APP_CLEANED_STATE_TIMEOUT < now) {
                            try {
                                // Get app info
                                ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
                                if (!isAppSystem(applicationInfo) && !packageName.equals(Application.packageName)) {
                                    Debug.MemoryInfo[] memoryInfo = manager.getProcessMemoryInfo(new int[]{procInfo.pid});
                                    size += memoryInfo.length > 0 ? memoryInfo[0].getTotalPss() : 0;
                                }
                            } catch (NameNotFoundException e) {
                                Logger.get().writeLog(Utils.class, LogLevel.ERROR, e);
                            }
                        }
                    }
                }
            } else {
                for (ApplicationInfo packageInfo : context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)) {
                    // Same 15-minute skip, followed by the stopped, system and own-package filters
                    // used in getRunningApps.
                    if (clearedElements.getLong(packageInfo.packageName, 0) + APP_CLEANED_STATE_TIMEOUT < now && !isAppStopped(packageInfo)
                            && !isAppSystem(packageInfo) && !packageInfo.packageName.equals(Application.packageName)) {
                        File file = new File(packageInfo.publicSourceDir);
                        size += file.length();
                    }
                }
            }
        }
        return size;
    }

    /**
     * Renders the drawable at its intrinsic size into a new ARGB_8888 bitmap; returns null if the
     * allocation runs out of memory.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The bounds must match the canvas, or the drawable draws at whatever bounds it had
            // before.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } catch (OutOfMemoryError e) {
            Logger.get().writeLog(Utils.class, LogLevel.ERROR, e);
        }
        return bitmap;
    }

    /**
     * FLAG_STOPPED is set while an app has never been launched or has been force-stopped, so such
     * apps are treated as not running.
     */
    private static boolean isAppStopped(ApplicationInfo applicationInfo) {
        return (applicationInfo.flags & ApplicationInfo.FLAG_STOPPED) != 0;
    }

    /**
     * FLAG_SYSTEM marks apps on the system image; every app scan here excludes them.
     */
    private static boolean isAppSystem(ApplicationInfo applicationInfo) {
        return (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * The notification toggle counts as on when the user has never set it.
     */
    public static boolean canRunInfoNotificationService(Context context) {
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return defaultPreferences.getBoolean(context.getString(R.string.toggleInfoNotificationPref), true);
    }

    /**
     * Matches by class name against the running services the system reports; on newer Android
     * versions getRunningServices returns only the caller's own services.
     */
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each command travels as the intent action, which is the InfoCommand constant's name. On
     * Android O and later, a service started this way has to call startForeground promptly.
     */
    private static void doInfoNotificationService(Context context, InfoCommand serviceAction) {
        Intent intent = new Intent(context, InfoNotificationService.class);
        intent.setAction(serviceAction.name());
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Starts the service only if it is not already running, but always reschedules the repeating
     * alarm for one minute from now.
     */
    public static void startInfoNotificationService(Context context) {
        if (!Utils.isMyServiceRunning(context, InfoNotificationService.class)) {
            doInfoNotificationService(context, InfoCommand.START);
        }
        InfoNotificationAlarmScheduler.scheduleRepeatingAlarm(context, System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1));
    }

    /**
     * Stops the service only if it is running, and always cancels the repeating alarm.
     */
    public static void stopInfoNotificationService(Context context) {
        if (Utils.isMyServiceRunning(context, InfoNotificationService.class)) {
            doInfoNotificationService(context, InfoCommand.STOP);
        }
        InfoNotificationAlarmScheduler.cancelAlarm(context);
    }

    public static boolean canListenClipboard(Context context) {
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return defaultPreferences.getBoolean(context.getString(R.string.clipboard_manager_pref), true);
    }

    /**
     * Like refreshListenClipboard, this only sends its command to a running service and never
     * starts one.
     */
    public static void refreshCntClipboardHistoryInService(Context context) {
        if (Utils.isMyServiceRunning(context, InfoNotificationService.class)) {
            doInfoNotificationService(context, InfoCommand.REFRESH);
        }
    }

    public static void refreshListenClipboard(Context context) {
        if (Utils.isMyServiceRunning(context, InfoNotificationService.class)) {
            doInfoNotificationService(context, InfoCommand.CAN_LISTEN_CLIPBOARD);
        }
    }

    /**
     * Read by a raw key rather than a string resource; defaults to true.
     */
    public static boolean shouldShowClipboardMessage(Context context) {
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return defaultPreferences.getBoolean("clipboard_notif_show_message", true);
    }

    /**
     * Defaults to false until setRefSendToAnalytic stores true.
     */
    public static boolean isRefSendToAnalytic(Context context) {
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return defaultPreferences.getBoolean(IS_REF_SEND_TO_ANALYTIC, false);
    }

    public static void setRefSendToAnalytic(Context context, boolean status) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.remove(IS_REF_SEND_TO_ANALYTIC);
        editor.putBoolean(IS_REF_SEND_TO_ANALYTIC, status);
        editor.apply();
    }

    private static int getIsGoToSettings(Context context) {
        SharedPreferences defaultPreferences = context.getSharedPreferences(ADDITIONAL_PERM_SETTINGS_STORAGE_NAME, MODE_PRIVATE);
        return defaultPreferences.getInt(isGoToSettings, 0);
    }

    private static int getGoToSettingsCount(Context context) {
        SharedPreferences defaultPreferences = context.getSharedPreferences(ADDITIONAL_PERM_SETTINGS_STORAGE_NAME, MODE_PRIVATE);
        return defaultPreferences.getInt(goToSettingsCount, 0);
    }

    /**
     * Reads the last presentation time of the junk-cleaner reminder from the reminder store. Its
     * key is the type's string form joined with "lastPresentationTime", and Locale.US keeps that
     * format independent of the device locale. 0 means the reminder was never shown.
     */
    private static long getLastTimeJunkClean(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("procleaner.reminder_notification", Context.MODE_PRIVATE);
        NotificationType notifType = NotificationType.JUNK_CLEANER;
        String lastTimeKey = String.format(Locale.US, "%s.%s", notifType, "lastPresentationTime");
        return preferences.getLong(lastTimeKey, 0);
    }

    private static long getMessageFrequency(Context context) {
        SharedPreferences defaultPreferences = context.getSharedPreferences(ADDITIONAL_PERM_SETTINGS_STORAGE_NAME, MODE_PRIVATE);
        return defaultPreferences.getLong(messageFrequency, 0);
    }

    /**
     * Stores 1, which stops GoToSettings from returning true for as long as the store keeps it.
     */
    public static void setIsGoToSettings(Context context) {
        SharedPreferences defaultSharedPreferences = context.getSharedPreferences(ADDITIONAL_PERM_SETTINGS_STORAGE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.remove(isGoToSettings);
        editor.putInt(isGoToSettings, 1);
        editor.apply();
    }

    /**
     * Read-then-write increment; for example, a stored 2 becomes 3, after which GoToSettings
     * returns false.
     */
    public static void setGoToSettingsCount(Context context) {
        int count = getGoToSettingsCount(context);
        count++;
        SharedPreferences defaultSharedPreferences = context.getSharedPreferences(ADDITIONAL_PERM_SETTINGS_STORAGE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.remove(goToSettingsCount);
        editor.putInt(goToSettingsCount, count);
        editor.apply();
    }

    /**
     * Records now, in epoch milliseconds, as the last time the message was shown, which starts a
     * new six-hour wait in GoToSettings.
     */
    public static void setMessageFrequency(Context context) {
        long currentTime = new Date().getTime();
        SharedPreferences defaultSharedPreferences = context.getSharedPreferences(ADDITIONAL_PERM_SETTINGS_STORAGE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.remove(messageFrequency);
        editor.putLong(messageFrequency, currentTime);
        editor.apply();
    }

    /**
     * True only when all four conditions hold: the settings flag is unset, the count is below 3,
     * the junk-cleaner reminder was never shown or was shown at least 5.5 hours (19800000 ms) ago,
     * and the message was never shown or was shown at least 6 hours ago. For example, with count
     * 2, a reminder 6 hours ago and a message 7 hours ago, it returns true; with the reminder 5
     * hours ago it returns false.
     */
    public static boolean GoToSettings(Context context) {
        long lastTimeNotif = getLastTimeJunkClean(context);
        long lastTimePermAdditional = getMessageFrequency(context);
        long currentTime = new Date().getTime();

        return getIsGoToSettings(context) == 0
                && getGoToSettingsCount(context) < 3
                && (currentTime - lastTimeNotif >= 1000L * 60 * 60 * 5.5 || lastTimeNotif == 0)
                && (currentTime - lastTimePermAdditional >= messageFrequencyTime || lastTimePermAdditional == 0);
    }

    /**
     * Reads the flag stored by setProductPurchase; defaults to false.
     */
    public static boolean isProductPurchase(Context context) {
        SharedPreferences defaultPreferences = context.getSharedPreferences(ADDITIONAL_PERM_SETTINGS_STORAGE_NAME, MODE_PRIVATE);
        return defaultPreferences.getBoolean(isPuductPuchase, false);
    }

    public static void setProductPurchase(Context context, boolean status) {
        SharedPreferences defaultSharedPreferences = context.getSharedPreferences(ADDITIONAL_PERM_SETTINGS_STORAGE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.remove(isPuductPuchase);
        editor.putBoolean(isPuductPuchase, status);
        editor.apply();
    }

    public static boolean isSubscriptionClick(Context context) {
        SharedPreferences defaultPreferences = context.getSharedPreferences(ADDITIONAL_PERM_SETTINGS_STORAGE_NAME, MODE_PRIVATE);
        return defaultPreferences.getBoolean(isSubscriptionClick, false);
    }

    public static void setSubscriptionClick(Context context, boolean status) {
        SharedPreferences defaultSharedPreferences = context.getSharedPreferences(ADDITIONAL_PERM_SETTINGS_STORAGE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.remove(isSubscriptionClick);
        editor.putBoolean(isSubscriptionClick, status);
        editor.apply();
    }

    /**
     * Uses the absolute difference, so times up to a minute in the past or the future both give
     * "just now". Longer spans go to DateUtils at minute resolution, so 5 minutes back gives "5
     * minutes ago". The flags set the numeric date with year that DateUtils uses for spans of a
     * week or more.
     */
    public static CharSequence getRelativeTime(Date date) {
        long timeMillis = System.currentTimeMillis();
        long durationMs = Math.abs(timeMillis - date.getTime());
        long oneMinuteMs = TimeUnit.MINUTES.toMillis(1);
        long minResolution = DateUtils.MINUTE_IN_MILLIS;
        int flags = DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
        return durationMs > oneMinuteMs
                ? DateUtils.getRelativeTimeSpanString(date.getTime(), timeMillis, minResolution, flags)
                : "just now";
    }

    /**
     * Day resolution with a one-week transition: recent times read as relative days with a clock
     * time, and older ones as a numeric date with year plus the time.
     */
    public static CharSequence getRelativeDateTime(Context context, long timestamp) {
        long timeInt = DateUtils.DAY_IN_MILLIS;
        long timeTranslation = DateUtils.WEEK_IN_MILLIS;
        int flags = DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
        return DateUtils.getRelativeDateTimeString(context, timestamp, timeInt, timeTranslation, flags);
    }

    /**
     * Only setupMediationNetwork writes this, right after updating the ad SDKs, so the stored
     * value matches what they were last told.
     */
    private static void setConsentStatus(Context context, boolean status) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.remove(IS_PERSONALIZED);
        editor.putBoolean(IS_PERSONALIZED, status);
        editor.apply();
    }

    /**
     * Defaults to false, meaning non-personalized, until a choice is saved.
     */
    public static boolean getConsentStatus(Context context) {
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return defaultPreferences.getBoolean(IS_PERSONALIZED, false);
    }

    /**
     * Pushes one consent choice to two ad SDKs and then stores it locally.
     */
    public static void setupMediationNetwork(Context context, boolean isPersonalizedAdvertising) {
        JSONObject consent = new JSONObject();
        try {
            // The InMobi adapter gets the flag both as a boolean and as a "gdpr" string, which is
            // "0" when personalized and "1" otherwise.
            consent.put("gdpr_consent_available", isPersonalizedAdvertising);
            consent.put("gdpr", isPersonalizedAdvertising ? "0" : "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sent even if building the JSON threw, with whatever fields were put before the failure.
        InMobiConsent.updateGDPRConsent(consent);

        // Unity Ads metadata takes the flag under "gdpr.consent" and applies it only on commit.
        MetaData metaData = new MetaData(context);
        metaData.set("gdpr.consent", isPersonalizedAdvertising);
        metaData.commit();
        // Saved last, after both SDKs have been updated.
        setConsentStatus(context, isPersonalizedAdvertising);
    }
}

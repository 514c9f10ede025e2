/*
 * Builds, off the main thread, a list of user-installed apps to offer for optimization and hands
 * it to ChargingStateActivity. doInBackground runs scanApps only when CleanReminderUtils reports
 * the battery saver as due. scanApps collects candidates by one of two routes depending on API
 * level, then drops any whose cleared timestamp in SharedPreferences is less than five minutes
 * old. onPostExecute, on the main thread, passes a non-empty result to showOptimizableApps.
 * Context and activity are both held weakly, and every loop polls for cancellation, which ends the
 * scan with null.
 */
package com.ralrilin.cleaner.chargingState;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrilin.cleaner.Application;
import com.ralrilin.cleaner.analytics.AppLogger;
import com.ralrilin.cleaner.analytics.LogLevel;
import com.ralrilin.cleaner.list.ListItem;
import com.ralrilin.cleaner.utils.CleanReminderUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BatteryScanTask extends AsyncTask<Void, Void, List<ListItem>> {

    /**
     * Weak, so a pending scan keeps neither context alive; if one is collected the task produces
     * or delivers nothing.
     */
    private final WeakReference<Context> contextRef;
    private final WeakReference<AppCompatActivity> activityRef;

    BatteryScanTask(Context context, AppCompatActivity activityContext) {
        this.contextRef = new WeakReference<>(context);
        this.activityRef = new WeakReference<>((activityContext));
    }

    /**
     * Returns 0 for a key never written, so such an element counts as cleared long ago and passes
     * the five-minute filter in scanApps.
     */
    private long getClearedTime(Context context, String elementName) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "procleaner.battery_saver.cleared_elements",
                Context.MODE_PRIVATE);
        return sharedPreferences.getLong(elementName, 0);
    }

    /**
     * Loading a large icon can exhaust memory; the OutOfMemoryError is logged and null returned,
     * so the app is still listed, just without an icon.
     */
    private Drawable loadIconSafely(PackageManager packageManager, ApplicationInfo applicationInfo) {
        Drawable icon = null;
        try {
            icon = applicationInfo.loadIcon(packageManager);
        } catch (OutOfMemoryError e) {
            AppLogger.getInstance().logThrowable(BatteryScanTask.class, LogLevel.ERROR, e);
        }
        return icon;
    }

    /**
     * Returns the candidates, or null once the task is cancelled. Below API 22 it lists running
     * processes and uses their measured PSS as the size. From API 22 it lists installed apps that
     * are not stopped and uses the APK file length instead. Both routes exclude system apps and
     * this app's own package.
     */
    private List<ListItem> scanApps(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<ListItem> running = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) { //List running apps with Activity Manager.
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> apps = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo info : apps) {
                if (isCancelled()) {
                    return null;
                }
                // The process uid is mapped back to a package name; a uid with no name is skipped.
                String packageName = packageManager.getNameForUid(info.uid);
                if (TextUtils.isEmpty(packageName)) {
                    continue;
                }
                try {
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                    //Avoid showing system apps and this app itself.
                    if (!isSystemApp(applicationInfo) && !packageName.equals(Application.packageName)) {
                        // Queried for this single pid, so at most one entry comes back;
                        // getTotalPss is in kilobytes.
                        Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(new int[]{info.pid});
                        //Only show apps with a measured memory usage.
                        long ramUsage = 0;
                        if (memoryInfo.length > 0) {
                            ramUsage = memoryInfo[0].getTotalPss();
                        }
                        if (ramUsage > 0) {
                            running.add(new ListItem(loadIconSafely(packageManager, applicationInfo),
                                    applicationInfo.loadLabel(packageManager).toString(),
                                    "",
                                    applicationInfo.packageName,
                                    info.pid,
                                    ramUsage,
                                    true));
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // A package that vanishes between the two lookups is logged and skipped rather
                    // than ending the scan.
                    AppLogger.getInstance().logThrowable(BatteryScanTask.class, LogLevel.ERROR, e);
                }
            }
        } else { //Do not use Activity Manager for Lollipop_MR1 or greater.
            List<ApplicationInfo> apps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo info : apps) {
                if (isCancelled()) {
                    return null;
                }
                // FLAG_STOPPED marks apps that were force-stopped or never launched, so only apps
                // that have run since are kept.
                if (!isStopped(info) && !isSystemApp(info) && !info.packageName.equals(Application.packageName)) {
                    File file = new File(info.publicSourceDir);
                    // File.length returns 0 for a missing or unreadable path, and the size check
                    // below then drops the app.
                    long size = file.length();
                    if (size > 0) {
                        running.add(new ListItem(loadIconSafely(packageManager, info),
                                info.loadLabel(packageManager).toString(),
                                "",
                                info.packageName,
                                size,
                                true,
                                null));
                    }
                }
            }
        }

        List<ListItem> finalList = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (ListItem listItem : running) {
            if (isCancelled()) {
                return null;
            }
            // The timestamp is looked up under the item's sizeLabel, so it must have been stored
            // under that same key.
            long clearedTime = getClearedTime(context, listItem.sizeLabel);
            // Skip apps cleared within the last five minutes.
            if (clearedTime + 300000L < now) {
                finalList.add(listItem);
            }
        }
        return finalList;
    }

    private boolean isStopped(ApplicationInfo applicationInfo) {
        return (applicationInfo.flags & ApplicationInfo.FLAG_STOPPED) != 0;
    }

    private boolean isSystemApp(ApplicationInfo applicationInfo) {
        return (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    @Override
    protected List<ListItem> doInBackground(Void... voids) {
        // Null is returned when the context is gone or the battery saver is not due, and
        // onPostExecute then shows nothing.
        Context context = contextRef.get();
        List<ListItem> optimizeList = null;
        if (context != null && CleanReminderUtils.isBatterySaverDue(context)) {
            optimizeList = scanApps(context);
        }
        return optimizeList;
    }

    @Override
    protected void onPostExecute(List<ListItem> list) {
        super.onPostExecute(list);
        // A null or empty result leaves the dialog's optimize views hidden. A cancelled task never
        // gets here, because AsyncTask calls onCancelled instead.
        if (list != null && !list.isEmpty()) {
            AppCompatActivity activity = activityRef.get();
            // instanceof is also false for null, which covers an activity that has already been
            // collected.
            if (activity instanceof ChargingStateActivity) {
                ((ChargingStateActivity) activity).showOptimizableApps(list);
            }
        }
    }
}

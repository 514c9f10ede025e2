/*
 * Builds, off the main thread, a list of user apps that could be optimized, but only when
 * OptimizerUtils.ifNeedBatterSaverBanner says the banner is needed. Below Android 5.1 it walks the
 * running processes and measures each one's total PSS. From 5.1 on it walks installed apps that
 * are not stopped and uses each APK's file size as the figure. Both paths skip system apps and
 * this app's own package, then drop any app whose last-cleared time, kept in shared preferences by
 * package name, falls within the last five minutes. A non-empty result goes to the activity when
 * it is a ChargingStateActivity.
 */
package com.ralrilin.cleaner.chargingState;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.os.Debug;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrilin.cleaner.Application;
import com.ralrilin.cleaner.logger.LogLevel;
import com.ralrilin.cleaner.logger.Logger;
import com.ralrilin.cleaner.optimizableElements.OptimizableElement;
import com.ralrilin.cleaner.utils.OptimizerUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CheckRunningAppAsyncTask extends AsyncTask<Void, Void, List<OptimizableElement>> {

    /**
     * Five minutes in milliseconds, 1000 * 60 * 5 = 300000; an app cleared more recently than this
     * is left out of the result.
     */
    private static final int APP_CLEANED_STATE_TIMEOUT = 1000 * 60 * 5;

    /**
     * Both are held only weakly, so a screen closed while the task runs can still be collected; a
     * lost context makes doInBackground return null.
     */
    private final WeakReference<Context> contextReference;
    private final WeakReference<AppCompatActivity> activityWeakReference;

    CheckRunningAppAsyncTask(Context context, AppCompatActivity appCompatActivity) {
        super();
        contextReference = new WeakReference<>(context);
        activityWeakReference = new WeakReference<>(appCompatActivity);
    }

    /**
     * True when the platform marks the package as stopped, for example after a force stop, so the
     * newer path skips such apps.
     */
    private boolean isAppStopped(ApplicationInfo pkgInfo) {
        return (pkgInfo.flags & ApplicationInfo.FLAG_STOPPED) != 0;
    }

    private boolean isAppSystem(ApplicationInfo pkgInfo) {
        return (pkgInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * If loading the icon runs out of memory, the error is logged and null is returned, so the
     * element is built without an icon and the scan goes on.
     */
    private Drawable getPackageLogo(PackageManager packageManager, ApplicationInfo packageInfo) {
        Drawable ic = null;
        try {
            ic = packageInfo.loadIcon(packageManager);
        } catch (OutOfMemoryError oome) {
            Logger.get().writeLog(CheckRunningAppAsyncTask.class, LogLevel.ERROR, oome);
        }
        return ic;
    }

    @SuppressLint({"InlinedApi", "PrivateApi"})
    private List<OptimizableElement> getRunningApps(Context context) {
        PackageManager pm = context.getPackageManager();
        List<OptimizableElement> applicationMemoryList = new ArrayList<>();

        // Below Android 5.1 running processes can be listed and measured directly; from 5.1 on,
        // installed apps that are not stopped are used instead, with their APK size as the figure.
        if (Build.VERSION.SDK_INT < VERSION_CODES.LOLLIPOP_MR1) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo pid : appList) {
                // Each loop checks for cancellation and returns null at once rather than finishing
                // the list.
                if (isCancelled()) {
                    return null;
                }
                // The uid is turned into a name; an empty result skips the process, and a name
                // that is not an installed package raises NameNotFoundException, which is logged
                // before the loop goes on.
                String processName = pm.getNameForUid(pid.uid);
                if (TextUtils.isEmpty(processName)) continue;
                try {
                    ApplicationInfo ai = pm.getApplicationInfo(processName, 0);
                    if (!isAppSystem(ai) && !processName.equals(Application.packageName)) {
                        long memory = 0;
                        // Total PSS of the one process asked for, in kilobytes; it stays 0 when no
                        // info comes back, and only processes with a positive figure are kept.
                        Debug.MemoryInfo[] processMemoryInfo = am.getProcessMemoryInfo(new int[]{pid.pid});
                        if (processMemoryInfo.length > 0) {
                            memory = processMemoryInfo[0].getTotalPss();
                        }

                        if (memory > 0) {
                            applicationMemoryList.add(new OptimizableElement(
                                    getPackageLogo(pm, ai),
                                    ai.loadLabel(pm).toString(),
                                    "",
                                    ai.packageName,
                                    pid.pid,
                                    memory,
                                    true));
                        }
                    }
                } catch (NameNotFoundException e) {
                    Logger.get().writeLog(CheckRunningAppAsyncTask.class, LogLevel.ERROR, e);
                }
            }
        } else {
            List<ApplicationInfo> appList = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo packageInfo : appList) {

                if (isCancelled()) {
                    return null;
                }

                if (!isAppStopped(packageInfo) && !isAppSystem(packageInfo)
                        && !packageInfo.packageName.equals(Application.packageName)) {
                    // File.length gives the APK size in bytes, or 0 when the file does not exist,
                    // which leaves the app out.
                    long memory = new File(packageInfo.publicSourceDir).length();
                    if (memory > 0) {
                        applicationMemoryList.add(new OptimizableElement(
                                getPackageLogo(pm, packageInfo),
                                packageInfo.loadLabel(pm).toString(),
                                "",
                                packageInfo.packageName,
                                memory,
                                true,
                                null));
                    }
                }
            }
        }

        // Filter out apps cleaned within the timeout
        List<OptimizableElement> appList = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (OptimizableElement application : applicationMemoryList) {
            if (isCancelled()) {
                return null;
            }
            // With no stored time the default 0 makes the sum 300000, far below the current clock,
            // so apps never cleared are kept.
            long asClearedTime = getAsClearedTime(context, application.packageName);

            // Example: cleared at 1,000,000 ms with now at 1,200,000 gives 1,300,000 < 1,200,000,
            // false, so the app is dropped; with now at 1,400,000 it is kept.
            if (asClearedTime + APP_CLEANED_STATE_TIMEOUT < now) {
                appList.add(application);
            }
        }

        return appList;
    }

    @Override
    protected List<OptimizableElement> doInBackground(Void... params) {

        Context context = contextReference.get();
        if (context == null) {
            return null;
        }

        // Apps are only gathered when the banner is needed; otherwise null goes to onPostExecute,
        // which then does nothing.
        boolean ifNeed = OptimizerUtils.ifNeedBatterSaverBanner(context);
        if (ifNeed) {
            return getRunningApps(context);
        }
        return null;
    }

    @Override
    protected void onPostExecute(List<OptimizableElement> apps) {
        super.onPostExecute(apps);
        // Null comes from a lost context or from no banner being needed; like an empty list, it
        // leaves the activity untouched.
        if (apps == null || apps.isEmpty()) {
            return;
        }

        AppCompatActivity activity = activityWeakReference.get();
        // A cleared reference gives null, which fails instanceof, so an activity that is gone is
        // never touched.
        if (activity instanceof ChargingStateActivity) {
            ((ChargingStateActivity) activity).setOptimizableAppPresent(apps);
        }
    }

    /**
     * Reads the last-cleared time stored under the package name in a private preferences file, or
     * 0 when none has been stored.
     */
    private long getAsClearedTime(Context context, String packageName) {
        return context.getSharedPreferences("procleaner.battery_saver.cleared_elements", Context.MODE_PRIVATE)
                .getLong(packageName, 0);
    }
}

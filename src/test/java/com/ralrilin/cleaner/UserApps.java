/*
 * Fakes installed apps in Robolectric's package and storage-stats managers and plays the system's
 * part in an uninstall. answerUninstalls takes each uninstall request a screen starts. It either
 * cancels the request or calls remove, which deletes the package and sends the removal broadcast,
 * and only then reports the result. titles, checkSorting and check read and tap the app list, and
 * prompted asks WorkManager whether uninstall-prompt work exists.
 */
package com.ralrilin.cleaner;

import static com.ralrilin.cleaner.AppScreens.context;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;
import android.os.storage.StorageManager;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkManager;

import com.ralrilin.cleaner.uninstallAppState.UninstallAppWorker;

import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/** Installed user apps and the system's side of an uninstall, for the app manager and uninstall prompt tests. */
public final class UserApps {
    private UserApps() {
    }

    /** A user app updated {@code day} days after the epoch, taking {@code mb} MB. */
    public static void install(String packageName, CharSequence label, int day, int mb) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Long arithmetic keeps large days from overflowing int; day 2 gives 172,800,000 ms.
        info.lastUpdateTime = day * 86_400_000L;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel is what loadLabel returns first, so the list shows this text without a
        // string resource.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context().getPackageManager()).installPackage(info);
        StorageStats stats = new StorageStats();
        // Code size is stored in bytes; 3 MB gives 3 * 1,048,576 = 3,145,728.
        stats.codeBytes = mb * 1024L * 1024;
        shadowOf(context().getSystemService(StorageStatsManager.class))
                .addStorageStats(StorageManager.UUID_DEFAULT, packageName, Process.myUserHandle(), stats);
    }

    /**
     * Removes the app and tells the app's enabled removal receivers, as the system does (Robolectric
     * registers manifest receivers without their data filter, so they are looked up by action).
     */
    public static void remove(String packageName) {
        PackageManager packageManager = context().getPackageManager();
        shadowOf(packageManager).deletePackage(packageName);
        Intent removed = new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:" + packageName));
        for (BroadcastReceiver receiver : shadowOf((Application) context()).getReceiversForIntent(removed)) {
            // A receiver whose component is disabled is skipped, so turning a receiver off
            // silences it here.
            if (packageManager.getComponentEnabledSetting(new ComponentName(context(), receiver.getClass()))
                    != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                receiver.onReceive(context(), removed);
            }
        }
    }

    /** Answers the uninstalls the screen asks for as the system does; the user declines {@code declined}. */
    public static void answerUninstalls(Activity activity, int count, String declined) {
        ShadowActivity shadow = shadowOf(activity);
        for (int i = 0; i < count; i++) {
            // A one-element array lets the lambda hand the request it consumed out to the loop.
            ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
            AppScreens.await(() -> {
                // Each poll consumes one started intent, so starts that are not uninstalls are
                // dropped while waiting.
                request[0] = shadow.getNextStartedActivityForResult();
                return request[0] != null && Intent.ACTION_UNINSTALL_PACKAGE.equals(request[0].intent.getAction());
            });
            // For package:com.example.a the scheme-specific part is com.example.a.
            String packageName = request[0].intent.getData().getSchemeSpecificPart();
            if (packageName.equals(declined)) {
                shadow.receiveResult(request[0].intent, Activity.RESULT_CANCELED, null);
            } else {
                // The package is gone and its broadcast delivered before the screen gets
                // RESULT_OK, so the screen's result handling already sees it removed.
                remove(packageName);
                shadow.receiveResult(request[0].intent, Activity.RESULT_OK, null);
            }
        }
    }

    /** The titles of the list's rows, top down. */
    public static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(AppScreens.text(list.getChildAt(i), R.id.elementTitle));
        }
        return titles;
    }

    /**
     * The three installed apps (Beta updated last, Alpha largest) come by date, then by name, then by
     * size as the sort selectors are tapped.
     */
    public static void checkSorting(Activity main, RecyclerView list) {
        // The expected orders hold only if the caller installed Alpha, Beta and Gamma with
        // matching dates and sizes.
        assertEquals(List.of("Beta", "Gamma", "Alpha"), titles(list));
        main.findViewById(R.id.sortByNameSelector).performClick();
        AppScreens.idle();
        assertEquals(List.of("Alpha", "Beta", "Gamma"), titles(list));
        main.findViewById(R.id.sortBySizeSelector).performClick();
        AppScreens.idle();
        assertEquals(List.of("Alpha", "Gamma", "Beta"), titles(list));
    }

    public static void check(RecyclerView list, String title) {
        // Throws NullPointerException when no shown row has this title.
        AppScreens.row(list, R.id.elementTitle, title).findViewById(R.id.elementCheckbox).performClick();
    }

    /** Whether an uninstall prompt was asked for. */
    public static boolean prompted() throws ExecutionException, InterruptedException {
        // get blocks until WorkManager answers; work with the tag in any state, finished or
        // cancelled included, counts as prompted.
        return !WorkManager.getInstance(context()).getWorkInfosByTag(UninstallAppWorker.class.getName()).get().isEmpty();
    }
}

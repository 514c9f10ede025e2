/*
 * Static helpers that Robolectric tests use to launch the app and act on its screens. startFrom
 * first resets shared state: FileProvider's root cache, an external volume and the bound finder
 * service. It then builds SplashScreen and builds ActivityMain from the intent SplashScreen
 * started. await and idle drive the main looper, and find, row and text locate fragments and
 * views. write, file and installApp lay out sparse files and fake packages for the screens to
 * find. Results are read back from the completion fragment's arguments and from the clean-time
 * preferences.
 */
package com.ralrilin.cleaner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ralrilin.cleaner.completion.CompletionData;
import com.ralrilin.cleaner.completion.IntermediateCompletionFragment;
import com.ralrilin.cleaner.main.ActivityMain;
import com.ralrilin.cleaner.main.SplashScreen;
import com.zaldarex.duplicatesfinder.service.DuplicateFinderService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Drives the app as a user does: starts it from the launcher or a notification's action, taps, waits. */
public final class AppScreens {
    private AppScreens() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Environment.isExternalStorageManager reads the first external volume, which Robolectric leaves out. */
    public static void addVolume() {
        ShadowEnvironment.addExternalDir("");
    }

    /** Starts the app through SplashScreen, as the launcher (null action) or a notification does. */
    public static ActivityMain start(String action) {
        return startFrom(new Intent(action == null ? Intent.ACTION_MAIN : action).setClass(context(), SplashScreen.class));
    }

    /** Starts SplashScreen with this intent and follows it into ActivityMain. */
    public static ActivityMain startFrom(Intent launch) {
        // FileProvider keeps the roots it read in a static map, and each test has another storage directory.
        try {
            // Emptying the cache makes FileProvider read its roots again against this test's
            // directories. A missing field fails fast as IllegalStateException.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        addVolume();
        // Android binds the app's own service; Robolectric needs to be handed its binder
        Intent finder = new Intent(context(), DuplicateFinderService.class);
        // Registers the binder of a freshly set-up DuplicateFinderService, so the app's
        // bindService with this intent connects to it instead of finding nothing.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(finder,
                finder.getComponent(), Robolectric.setupService(DuplicateFinderService.class).onBind(finder));
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        // ActivityMain is built from the intent SplashScreen started during its setup, so it gets
        // whatever SplashScreen chose to pass on rather than the launch intent itself.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        // Runs the work posted so far, so ActivityMain's first fragment transactions are done
        // before the caller looks.
        idle();
        return main;
    }

    /** Starts the app with a notification's action and returns the screen it opens. */
    public static <T extends Fragment> T start(String action, Class<T> screenClass) {
        ActivityMain main = start(action);
        // The screen appears only after later looper work, so the lookup repeats until it is found
        // or await times out.
        await(() -> find(main.getSupportFragmentManager(), screenClass) != null);
        return find(main.getSupportFragmentManager(), screenClass);
    }

    /**
     * Depth-first search through fragments and each one's child manager. It returns the first
     * instance of type in getFragments order, or null; a fragment that does not match is searched
     * inside, so screens nested in wrappers are found.
     */
    public static <T> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            Object found = type.isInstance(f) ? f : find(f.getChildFragmentManager(), type);
            if (found != null) {
                return type.cast(found);
            }
        }
        return null;
    }

    /** Opens the favourites tab and taps the tool with this title. */
    public static void openFavourite(ActivityMain main, String title) {
        main.<BottomNavigationView>findViewById(R.id.navigation).setSelectedItemId(R.id.favourite);
        idle();
        // row returns null when no shown row has this title, so a missing tool fails here with
        // NullPointerException.
        row(main.findViewById(R.id.favouritesView), R.id.toolTitle, title).performClick();
        idle();
    }

    /** Runs the main looper until done holds (20 s at most); the screens' jobs run on their own threads. */
    public static void await(BooleanSupplier done) {
        // The deadline is wall-clock time. Each pass idles the looper once, so results that
        // background threads post to the main thread are delivered between checks.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown row of a list whose text view textId reads text, or null. */
    public static View row(RecyclerView list, int textId, String text) {
        // Only child views, the rows laid out now, are checked; rows scrolled out of view are not
        // found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(textId);
            if (label != null && text.contentEquals(label.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static void waitScanned(Fragment screen, int progressId) {
        // Scanning counts as done once the screen has a view and its progress view is GONE; a
        // missing progressId view throws NullPointerException.
        await(() -> screen.getView() != null && screen.getView().findViewById(progressId).getVisibility() == View.GONE);
    }

    /** Clicks the screen's clean text and returns the intermediate completion's arguments. */
    public static Bundle clean(Fragment screen) {
        screen.getView().findViewById(R.id.cleanText).performClick();
        // The completion fragment is looked for in the manager that holds the screen, among its
        // siblings.
        await(() -> find(screen.getParentFragmentManager(), IntermediateCompletionFragment.class) != null);
        return find(screen.getParentFragmentManager(), IntermediateCompletionFragment.class).getArguments();
    }

    public static CompletionData completionData(Bundle args) {
        return args.getParcelable("completion_data_extras");
    }

    /** A file of this size (sparse, so large ones cost no disk). */
    public static File write(File file, long size) throws IOException {
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // setLength grows the file to size bytes without writing them; a larger existing file
            // is cut down to size.
            out.setLength(size);
        }
        return file;
    }

    /** A file of this size under external storage. */
    public static File file(String path, long size) throws IOException {
        return write(new File(Environment.getExternalStorageDirectory(), path), size);
    }

    /** Installs a user app whose APK has the given size, so CleanerUtils lists it as running. */
    public static void installApp(String packageName, int apkBytes) throws IOException {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Both source paths name the same sparse APK in the cache directory, so a size read from
        // either gives apkBytes.
        info.applicationInfo.publicSourceDir = info.applicationInfo.sourceDir =
                write(new File(context().getCacheDir(), packageName + ".apk"), apkBytes).getAbsolutePath();
        shadowOf(context().getPackageManager()).installPackage(info);
    }

    public static long cleanTime(String type) {
        // -1 means no clean of this type was recorded; tests compare the stored time with a time
        // taken before cleaning.
        return context().getSharedPreferences("sp_clean_check", Context.MODE_PRIVATE).getLong(type, -1);
    }
}

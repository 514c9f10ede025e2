/*
 * Robolectric tests that drive ActivityMain through the shared AppScreens helpers: one starts the
 * activity, one runs pending main-thread work (idle), one polls until a condition holds (await),
 * one looks up a fragment by class (find) and one finds a list row by its text (row). The tab test
 * and the exit test work only through views and fragments. The two logging tests read the log file
 * that the loggers keep in a private field. Each crash or error text gets a System.nanoTime()
 * suffix, so a line written by an earlier test can never match.
 */
package com.ralrilin.cleaner.main;

import static com.ralrilin.cleaner.AppScreens.await;
import static com.ralrilin.cleaner.AppScreens.context;
import static com.ralrilin.cleaner.AppScreens.find;
import static com.ralrilin.cleaner.AppScreens.idle;
import static com.ralrilin.cleaner.AppScreens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.firebase.FirebaseApp;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ralrilin.cleaner.AppScreens;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.analytics.AppLogger;
import com.ralrilin.cleaner.analytics.LogLevel;
import com.ralrilin.cleaner.fragmentWrapper.OopsExitModal;
import com.ralrilin.cleaner.logger.Logger;
import com.ralrilin.cleaner.main.user.settings.SettingsFragment;
import com.ralrilin.cleaner.utils.CleanReminderUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The app starts from its launcher on the main tab, opens each tab, and runs the exit flow. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheMainTabAndEachTab() {
        // Started with no action, the activity is expected to show its first pager page (index 0),
        // where the junk button is visible.
        ActivityMain main = AppScreens.start(null);
        ViewPager pager = main.findViewById(R.id.menuLayout);
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(main.findViewById(R.id.junkButton).isShown());

        // Selecting a bottom navigation item should move the pager; idle() lets that change finish
        // before the page index is checked (favourite is 1, user is 2).
        navigation.setSelectedItemId(R.id.favourite);
        idle();
        assertEquals(1, pager.getCurrentItem());
        // The favourites list must have at least one item on a fresh start.
        assertTrue(((RecyclerView) main.findViewById(R.id.favouritesView)).getAdapter().getItemCount() > 0);

        navigation.setSelectedItemId(R.id.user);
        idle();
        assertEquals(2, pager.getCurrentItem());
        // The settings row is found by its title text in the user tab's item list; clicking it
        // must add a SettingsFragment to the activity's fragment manager.
        row(main.findViewById(R.id.itemsView), R.id.itemTitle, context().getString(R.string.userItemSettings)).performClick();
        idle();
        assertNotNull(find(main.getSupportFragmentManager(), SettingsFragment.class));
    }

    @Test
    public void backOnTheMainTabAsksBeforeExitUntilAllIsCleaned() {
        // While some clean type has not been recorded, back on the main tab shows OopsExitModal
        // instead of finishing; the modal's cancel button is what closes the activity.
        ActivityMain main = startWithHeaderCards();
        main.onBackPressed();
        idle();
        OopsExitModal modal = find(main.getSupportFragmentManager(), OopsExitModal.class);
        assertFalse(main.isFinishing());
        modal.requireView().findViewById(R.id.btnCancel).performClick();
        idle();
        assertTrue(main.isFinishing());

        // Recording a clean time for every CleanType counts as everything cleaned, so the next
        // start uses the press-twice exit: the first back shows the exit-request toast, the second
        // finishes.
        for (CleanReminderUtils.CleanType type : CleanReminderUtils.CleanType.values()) {
            CleanReminderUtils.recordCleanTime(context(), type);
        }
        main = startWithHeaderCards();
        main.onBackPressed();
        assertEquals(context().getString(R.string.exitRequest), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /**
     * Waits until the header progress bar is GONE, so the header cards have loaded before back is
     * pressed.
     */
    private static ActivityMain startWithHeaderCards() {
        ActivityMain main = AppScreens.start(null);
        await(() -> main.findViewById(R.id.pbHeader).getVisibility() == View.GONE);
        return main;
    }

    /**
     * The crash is raised through the default uncaught exception handler after recreate(). A count
     * of 1 fails if recreating left two handlers that each write the line.
     */
    @Test
    public void aCrashAfterTheMainScreenIsRecreatedIsLoggedOnceToTheLogFile() throws Exception {
        ActivityMain main = AppScreens.start(null);
        main.recreate();
        idle();
        String crash = "crash " + System.nanoTime();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException(crash));
        // The logger's private logFile field is read by reflection to find the file to search.
        File log = ReflectionHelpers.getField(Logger.get(), "logFile");
        assertEquals(1, Files.readAllLines(log.toPath()).stream().filter(line -> line.contains(crash)).count());
    }

    @Test
    public void errorsGoToTheLogFileAndToCrashReportingAlsoWithoutStorage() throws Exception {
        // The first error must reach AppLogger's log file while storage is present.
        String first = "first error " + System.nanoTime();
        AppLogger.getInstance().logMessage(StartTest.class, LogLevel.ERROR, first);
        File log = ReflectionHelpers.getField(AppLogger.getInstance(), "logFile");
        assertTrue(Files.readString(log.toPath()).contains(first));

        // the storage root is gone (unmounted): the error is still recorded for crash reporting
        File root = log.getParentFile();
        // Renaming the log's parent directory away makes the storage root disappear for the second
        // call.
        File away = new File(root.getPath() + "-away");
        assertTrue(root.renameTo(away));
        String second = "second error " + System.nanoTime();
        try {
            AppLogger.getInstance().logMessage(StartTest.class, LogLevel.ERROR, second);
        } finally {
            // Runs in finally, so the directory is restored even if logMessage throws and later
            // tests still find it.
            assertTrue(away.renameTo(root));
        }
        // Crash-reporting files may sit anywhere under the Firebase app's files directory, so the
        // whole tree is walked.
        Path reports = FirebaseApp.getInstance().getApplicationContext().getFilesDir().toPath();
        // Polled with await because the crash-reporting write may happen after logMessage returns.
        await(() -> {
            try (Stream<Path> files = Files.walk(reports)) {
                return files.filter(Files::isRegularFile).anyMatch(file -> read(file).contains(second));
            } catch (IOException e) {
                // An IOException during the walk, for example a file that vanished, counts as not
                // found yet, so await tries again.
                return false;
            }
        });
    }

    /**
     * ISO-8859-1 maps every byte to one character, so binary report files decode without error and
     * the ASCII error text can still be matched. An unreadable file yields "" and never matches.
     */
    private static String read(Path file) {
        try {
            return new String(Files.readAllBytes(file), java.nio.charset.StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            return "";
        }
    }
}

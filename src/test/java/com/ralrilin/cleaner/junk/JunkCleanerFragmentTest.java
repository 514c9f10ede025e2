/*
 * Runs the junk-cleaner screen on Robolectric external storage, where the Media provider,
 * registered under "media" before each test, answers MediaStore queries. Each test makes its
 * files, starts the screen from its notification action, waits for the scan through scannedRows
 * and reads rows by title. clean, completionData and cleanTime then show what was removed and what
 * was recorded. Other tests cover scrolled rows keeping their own group's checked and expanded
 * state, empty storage, and the request for storage access.
 */
package com.ralrilin.cleaner.junk;

import static com.ralrilin.cleaner.AppScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.access.AllowAccessFragment;
import com.ralrilin.cleaner.list.LinearElementAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JunkCleanerFragmentTest {
    private static final String ACTION = "procleaner.JUNK_CLEANER_NOTIFICATION_ACTION_TYPE";
    /** Stands in for the system MediaStore: the query by MIME type finds the one APK file, the other the one log file. */
    public static class Media extends ContentProvider {
        /**
         * Static so the provider instance the system creates reads what the test set; setUp resets
         * both fields for each test.
         */
        static File apk;
        static File log;

        @Override public boolean onCreate() { return true; }
        /**
         * Answers every query with at most one row: 1, the file's length and its absolute path.
         * MatrixCursor.addRow needs one value per projection column, so the projection must have
         * these three columns in that order.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Queries with selection arguments get the APK file and those without get the log
            // file; when that field is null the cursor stays empty.
            File found = args == null ? log : apk;
            if (found != null) cursor.addRow(new Object[]{1, found.length(), found.getAbsolutePath()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final File storage = Environment.getExternalStorageDirectory();

    @Before
    public void setUp() {
        Media.apk = null;
        Media.log = null;
        // Registers the provider under the "media" authority that MediaStore URIs use, so the
        // app's queries reach it.
        Robolectric.buildContentProvider(Media.class).create("media");
    }

    private Map<String, View> scannedRows(JunkCleanerFragment screen) {
        // Waits for the loading bar to finish before any rows are read.
        waitScanned(screen, R.id.junksLoadingBar);
        Map<String, View> rows = shownRows(screen, 5000);
        // Five groups; a list 5000 px tall lays all of them out as children.
        assertEquals(5, rows.size());
        return rows;
    }

    /** The rows a list of this height shows, by title. */
    private Map<String, View> shownRows(JunkCleanerFragment screen, int height) {
        RecyclerView list = screen.getView().findViewById(R.id.junksList);
        // An exact width and height make the RecyclerView lay out only the rows that fit, so the
        // height decides how many become children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, height);
        Map<String, View> rows = new HashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.put(text(list.getChildAt(i), R.id.junkTitle), list.getChildAt(i));
        }
        return rows;
    }

    @Test
    public void listsTheGroupsAndCleansTheCheckedFiles() throws Exception {
        installApp("com.example.game", 10);
        File data = new File(storage, "Android/data/com.example.game");
        // App cache totals 300 + 200 = 500 bytes, the nested folder included.
        File cache1 = write(new File(data, "cache/a.tmp"), 300);
        File cache2 = write(new File(data, "cache/img/b.tmp"), 200);
        // A Unity folder under the app's files counts as Ad junk, 100 bytes.
        File unity = write(new File(data, "files/Unity/u.dat"), 100);
        Media.apk = write(new File(storage, "Download/old.apk"), 50);

        JunkCleanerFragment screen = start(ACTION, JunkCleanerFragment.class);
        Map<String, View> rows = scannedRows(screen);

        // 500 + 100 + 50 + 0 = 650 bytes found in all.
        assertEquals("650.00", text(screen.getView(), R.id.junkSizeTitleLabel));
        assertEquals("B", text(screen.getView(), R.id.junkMeasureTitleLabel));
        assertEquals("500.00 B", text(rows.get("App cache"), R.id.junkSizeLabel));
        assertEquals("100.00 B", text(rows.get("Ad junk"), R.id.junkSizeLabel));
        assertEquals("50.00 B", text(rows.get("Obsolete APK files"), R.id.junkSizeLabel));
        assertEquals("0.00 B", text(rows.get("Log files"), R.id.junkSizeLabel));

        // Unchecking the group unchecks all its files, so the clean leaves u.dat in place.
        rows.get("Ad junk").findViewById(R.id.junkCheckbox).performClick();
        assertEquals(0, ((LinearElementAdapter) ((RecyclerView) rows.get("Ad junk").findViewById(R.id.junkElementsList)).getAdapter()).getCheckedCount());
        Bundle args = clean(screen);

        assertFalse(cache1.exists() || cache2.exists() || Media.apk.exists());
        assertTrue(unity.exists());
        assertEquals("junk_cleaner.json", args.getString("animation_asset_name"));
        // Only App cache and the APK go: 500 + 50 = 550 bytes.
        assertEquals(550L, args.getLong("enumerated_value"));
        assertEquals("550.00 B of junk removed", completionData(args).largeTitle);
        // A clean time is recorded for JUNK_CLEANER.
        assertTrue(cleanTime("JUNK_CLEANER") > 0);
    }

    @Test
    public void cleaningDeletesTheLogFiles() throws Exception {
        // Only the log query finds a file, 40 bytes.
        Media.log = write(new File(storage, "Download/app.log"), 40);

        JunkCleanerFragment screen = start(ACTION, JunkCleanerFragment.class);
        assertEquals("40.00 B", text(scannedRows(screen).get("Log files"), R.id.junkSizeLabel));
        Bundle args = clean(screen);

        assertFalse(Media.log.exists());
        assertEquals("40.00 B of junk removed", completionData(args).largeTitle);
    }

    @Test
    public void scrolledRowsKeepTheirOwnGroupsState() throws Exception {
        installApp("com.example.game", 10);
        write(new File(storage, "Android/data/com.example.game/cache/a.tmp"), 300);
        JunkCleanerFragment screen = start(ACTION, JunkCleanerFragment.class);
        // Expanding App cache gives it state that a reused holder could carry over to another row.
        scannedRows(screen).get("App cache").findViewById(R.id.junkExpander).performClick();

        // on a short screen, scrolling down and back binds rows to holders that other groups used
        // (no holders are kept aside for their own rows)
        RecyclerView list = screen.getView().findViewById(R.id.junksList);
        // With no view cache, every holder that scrolls off goes back to the shared pool and can
        // be rebound to another group, so state left on a reused holder would show.
        list.setItemViewCacheSize(0);
        // At 120 px only the top rows are laid out.
        shownRows(screen, 120);
        // Scrolling 1000 px down, and later back, puts those reused holders onto other rows.
        list.scrollBy(0, 1000);
        // The rows now in view were bound to holders used before, yet only App cache may be
        // checked and expanded.
        assertOwnState(shownRows(screen, 120));
        list.scrollBy(0, -1000);
        // Full height brings every row back, each still with its own state.
        assertOwnState(shownRows(screen, 5000));
    }

    /** Only the App cache row, the one group with junk, is checked and expanded. */
    private static void assertOwnState(Map<String, View> rows) {
        for (View row : rows.values()) {
            boolean appCache = text(row, R.id.junkTitle).equals("App cache");
            assertEquals(appCache, ((CheckBox) row.findViewById(R.id.junkCheckbox)).isChecked());
            assertEquals(appCache, row.findViewById(R.id.junkElementsList).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void emptyStorageLeavesEveryGroupEmptyAndUnchecked() {
        JunkCleanerFragment screen = start(ACTION, JunkCleanerFragment.class);

        for (View row : scannedRows(screen).values()) {
            // With no files, each group is empty and stays unchecked.
            assertEquals("0.00 B", text(row, R.id.junkSizeLabel));
            assertFalse(((CheckBox) row.findViewById(R.id.junkCheckbox)).isChecked());
        }
        // The total reads "0.00" when nothing was found.
        assertEquals("0.00", text(screen.getView(), R.id.junkSizeTitleLabel));
    }

    @Test
    public void withoutStorageAccessAsksForIt() {
        // Denies the all-files access app-op for this app, so the screen finds no storage access.
        context().getSystemService(AppOpsManager.class).setMode("android:manage_external_storage",
                context().getApplicationInfo().uid, context().getPackageName(), AppOpsManager.MODE_IGNORED);
        JunkCleanerFragment screen = start(ACTION, JunkCleanerFragment.class);
        // The screen must add AllowAccessFragment to its parent fragment manager.
        await(() -> screen.getParentFragmentManager().getFragments().stream().anyMatch(f -> f instanceof AllowAccessFragment));
    }
}

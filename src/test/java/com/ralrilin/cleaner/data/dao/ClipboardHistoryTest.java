/*
 * Tests that InfoNotificationService stores each non-empty clipboard copy in the Room clipboard
 * table and puts the latest one in its notification. Another test checks that the stored history
 * is still there after the database singleton is closed and rebuilt. Room calls go through off,
 * because the test thread is the main thread. poolThreads counts scheduled-executor threads before
 * and after the copies, so a thread left behind per copy shows up. idleAll drains every looper, so
 * the service's registration and notification work actually runs.
 */
package com.ralrilin.cleaner.data.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.room.paging.LimitOffsetDataSource;

import com.ralrilin.cleaner.Application;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.history.HistoryEntry;
import com.ralrilin.cleaner.infoNotification.InfoNotificationService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ClipboardHistoryTest {
    // Room refuses queries on the main thread, which is the test's thread here
    private static <T> T off(Callable<T> job) throws Exception {
        // Each call uses a new single-thread executor, and get() blocks until the job ends,
        // rethrowing its failure wrapped in an ExecutionException.
        return Executors.newSingleThreadExecutor().submit(job).get();
    }

    /** Live threads of plain scheduled executors (pool-N-thread-M). */
    private static long poolThreads() {
        // The threads of off's plain executors are also named pool-N-thread-M, but their stacks
        // never mention ScheduledThreadPoolExecutor, so this filter leaves them out of the count.
        return Thread.getAllStackTraces().entrySet().stream().filter(t -> t.getKey().getName().startsWith("pool-")
                && Arrays.toString(t.getValue()).contains("ScheduledThreadPoolExecutor")).count();
    }

    private static List<String> newestFirst(ClipboardDao dao) throws Exception {
        List<String> texts = new ArrayList<>();
        // At most 50 rows are read, in the order the getAll query gives them; the assertions
        // expect newest first.
        for (HistoryEntry e : off(() -> ((LimitOffsetDataSource<HistoryEntry>) dao.getAll().create()).loadRange(0, 50))) {
            texts.add(e.getMessage());
        }
        return texts;
    }

    private static void idleAll() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    @Test
    public void copiedTextsAreKeptAndAnnouncedAndAnEmptyOneIsSkipped() throws Exception {
        Robolectric.buildService(InfoNotificationService.class).create();
        ClipboardManager clipboard = (ClipboardManager) Application.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipboardDao dao = Application.getDatabase().getClipboardDao();
        String[] copies = {"first", "", "second"};
        // The expected row count after each copy: the empty copy adds nothing, so the count stays
        // at 1 before reaching 2.
        long[] kept = {1, 1, 2};
        long threads = poolThreads();
        for (int i = 0; i < copies.length; i++) {
            idleAll(); // the service registers its listener on its own looper
            clipboard.setPrimaryClip(ClipData.newPlainText("other app", copies[i]));
            // Polls for up to 100 × 20 ms, which is 2 s per copy, until the background store
            // reaches the expected count.
            for (int wait = 0; wait < 100 && off(dao::count) < kept[i]; wait++) {
                Thread.sleep(20); // the listener stores each clip on a background thread
            }
        }
        assertEquals(Arrays.asList("second", "first"), newestFirst(dao));
        // Three copies may add at most one scheduled-pool thread between them.
        assertTrue("a thread left per copy", poolThreads() <= threads + 1);

        idleAll();
        Context app = Application.getAppContext();
        Notification alert = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(32016);
        // The notification's RemoteViews are inflated into a throwaway FrameLayout so the text it
        // shows can be read.
        View shown = alert.contentView.apply(app, new FrameLayout(app));
        assertEquals("second", ((TextView) shown.findViewById(R.id.notificationDescription)).getText().toString());
    }

    @Test
    public void historySurvivesARestart() throws Exception {
        off(() -> { Application.getDatabase().getClipboardDao().insertAll(new HistoryEntry("kept", new Date())); return null; });
        Application.getDatabase().close();
        // Clearing the static instance by reflection makes getInstance build a new database over
        // the same file instead of handing back the closed one.
        Field instance = ClipboardMessageDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        ClipboardDao reopened = ClipboardMessageDatabase.getInstance(Application.getAppContext()).getClipboardDao();
        assertEquals(Arrays.asList("kept"), newestFirst(reopened));
    }
}

package com.ralrilin.cleaner.data.dao;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import androidx.room.paging.LimitOffsetDataSource;

import com.ralrilin.cleaner.Application;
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
        return Executors.newSingleThreadExecutor().submit(job).get();
    }

    private static List<String> newestFirst(ClipboardDao dao) throws Exception {
        List<String> texts = new ArrayList<>();
        for (HistoryEntry e : off(() -> ((LimitOffsetDataSource<HistoryEntry>) dao.getAll().create()).loadRange(0, 50))) {
            texts.add(e.getMessage());
        }
        return texts;
    }

    @Test
    public void storesListsNewestFirstAndDeletes() throws Exception {
        ClipboardDao dao = Application.getDatabase().getClipboardDao();
        off(() -> { dao.insertAll(new HistoryEntry("old", new Date(1000)), new HistoryEntry("new", new Date(3000)),
                new HistoryEntry("middle", new Date(2000))); return null; });
        assertEquals(Arrays.asList("new", "middle", "old"), newestFirst(dao));
        assertEquals(3L, (long) off(dao::count));

        HistoryEntry middle = off(() -> ((LimitOffsetDataSource<HistoryEntry>) dao.getAll().create()).loadRange(1, 1)).get(0);
        off(() -> { dao.delete(middle); return null; });
        assertEquals(Arrays.asList("new", "old"), newestFirst(dao));

        off(() -> { dao.deleteAll(); return null; });
        assertEquals(0L, (long) off(dao::count));
    }

    @Test
    public void copiedTextsAreKeptAndAnEmptyOneIsSkipped() throws Exception {
        Robolectric.buildService(InfoNotificationService.class).create();
        ClipboardManager clipboard = (ClipboardManager) Application.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipboardDao dao = Application.getDatabase().getClipboardDao();
        String[] copies = {"first", "", "second"};
        long[] kept = {1, 1, 2};
        for (int i = 0; i < copies.length; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle(); // the service registers its listener on its own looper
            }
            clipboard.setPrimaryClip(ClipData.newPlainText("other app", copies[i]));
            for (int wait = 0; wait < 100 && off(dao::count) < kept[i]; wait++) {
                Thread.sleep(20); // the listener stores each clip on a thread of its own
            }
        }
        assertEquals(Arrays.asList("second", "first"), newestFirst(dao));
    }

    @Test
    public void historySurvivesARestart() throws Exception {
        off(() -> { Application.getDatabase().getClipboardDao().insertAll(new HistoryEntry("kept", new Date())); return null; });
        Application.getDatabase().close();
        Field instance = ClipboardMessageDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        ClipboardDao reopened = ClipboardMessageDatabase.getInstance(Application.getAppContext()).getClipboardDao();
        assertEquals(Arrays.asList("kept"), newestFirst(reopened));
    }
}

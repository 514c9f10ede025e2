package com.ralrilin.cleaner.clipboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ralrilin.cleaner.Application;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.data.dao.ClipboardDao;
import com.ralrilin.cleaner.history.HistoryEntry;
import com.ralrilin.cleaner.main.ActivityMain;

import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Both clipboard screens, opened as the app opens them, over the history in the database. */
@RunWith(RobolectricTestRunner.class)
public class ClipboardScreenTest {
    private ActivityMain activity;

    private static <T> T off(Callable<T> job) throws Exception {
        return Executors.newSingleThreadExecutor().submit(job).get();
    }

    private static ClipboardDao dao() {
        return Application.getDatabase().getClipboardDao();
    }

    private ActivityMain start(String action, HistoryEntry... history) throws Exception {
        off(() -> { dao().insertAll(history); return null; });
        ShadowEnvironment.addExternalDir("sdcard");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMain.class).setAction(action);
        return activity = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
    }

    // the list loads and the writes land on other threads
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.clipboardMessageList);
    }

    private String row(int i) {
        return ((TextView) list().findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tvClipboardMsg)).getText().toString();
    }

    private int rows() {
        return list() == null ? -1 : list().getAdapter().getItemCount();
    }

    private String clip() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.hasPrimaryClip() ? String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()) : null;
    }

    private long count() throws Exception {
        return off(() -> dao().count());
    }

    @Test
    public void notificationOpensHistoryNewestFirstAndATapCopiesBack() throws Exception {
        start("procleaner.CLIPBOARD_NOTIFICATIONS_ACTION_TYPE",
                new HistoryEntry("older", new Date(1000)), new HistoryEntry("newest", new Date(2000)));
        await(() -> rows() == 2);
        assertEquals("newest", row(0));
        assertEquals("older", row(1));

        list().findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.llClickableContent).performClick();
        assertEquals("older", clip());
        assertEquals("older", ((EditText) activity.findViewById(R.id.tvClipboardText)).getText().toString());
    }

    @Test
    public void editSavesTheCurrentClipAndABlankSaveDeletesIt() throws Exception {
        start("procleaner.CLIPBOARD_NOTIFICATIONS_ACTION_TYPE", new HistoryEntry("draft", new Date(1000)));
        EditText current = activity.findViewById(R.id.tvClipboardText);
        await(() -> "draft".equals(current.getText().toString()));

        activity.findViewById(R.id.tvEditCurrentClipboard).performClick();
        current.setText("final");
        activity.findViewById(R.id.tvEditCurrentClipboard).performClick();
        await(() -> rows() == 1 && "final".equals(row(0)));
        assertEquals("final", row(0));
        assertEquals(1L, count());
        assertEquals("final", clip());

        activity.findViewById(R.id.tvEditCurrentClipboard).performClick();
        current.setText("  ");
        activity.findViewById(R.id.tvEditCurrentClipboard).performClick();
        await(() -> rows() == 0);
        assertEquals(0L, count());
        assertFalse("final".equals(clip()));
    }

    @Test
    public void favouritesToolDeletesOneEntryAndCleansAll() throws Exception {
        start(null, new HistoryEntry("a", new Date(1000)), new HistoryEntry("b", new Date(2000)),
                new HistoryEntry("c", new Date(3000)));
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.favourite);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView tools = activity.findViewById(R.id.favouritesView);
        tools.getChildAt(3).performClick();
        await(() -> rows() == 3);
        assertEquals("c", row(0));

        list().findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ivMoreButton).performClick();
        await(() -> rows() == 2);
        assertEquals("a", row(1));

        activity.findViewById(R.id.cleanButton).performClick();
        await(() -> rows() == 0);
        assertEquals(0L, count());
    }
}

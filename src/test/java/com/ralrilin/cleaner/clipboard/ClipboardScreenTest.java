/*
 * Robolectric tests of the clipboard history screen opened by a notification, and of the same list
 * inside the favourites tool. History is written straight to the app's Room database through off,
 * which runs each DAO call on a new worker thread and blocks for the result. Rows are read by
 * adapter position once the looper has laid them out. Tests check the stored count, the system
 * clipboard, and that saves and deletes leave at most one extra scheduler thread alive.
 */
package com.ralrilin.cleaner.clipboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.AppScreens;
import com.ralrilin.cleaner.Application;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.clipboardMessage.ClipboardMessageFragment;
import com.ralrilin.cleaner.data.dao.ClipboardDao;
import com.ralrilin.cleaner.fragmentWrapper.FragmentWrapper;
import com.ralrilin.cleaner.history.HistoryEntry;
import com.ralrilin.cleaner.main.ActivityMain;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Both clipboard screens, opened as the app opens them, over the history in the database. */
@RunWith(RobolectricTestRunner.class)
public class ClipboardScreenTest {
    private View screen;

    private static <T> T off(Callable<T> job) throws Exception {
        // Each call makes a new single-thread executor and waits for its job; a failure comes back
        // wrapped in ExecutionException.
        return Executors.newSingleThreadExecutor().submit(job).get();
    }

    /** Live threads of plain scheduled executors (pool-N-thread-M). */
    private static long poolThreads() {
        // A scheduler thread's idle stack shows ScheduledThreadPoolExecutor frames, while off's
        // plain pool threads do not, so those are not counted.
        return Thread.getAllStackTraces().entrySet().stream().filter(t -> t.getKey().getName().startsWith("pool-")
                && Arrays.toString(t.getValue()).contains("ScheduledThreadPoolExecutor")).count();
    }

    private static ClipboardDao dao() {
        return Application.getDatabase().getClipboardDao();
    }

    private static void store(HistoryEntry... history) throws Exception {
        off(() -> { dao().insertAll(history); return null; });
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.clipboardMessageList);
    }

    private int rows() {
        return list().getAdapter().getItemCount();
    }

    /** The shown row at this position (null until it is laid out). */
    private View row(int position) {
        // Positions are adapter positions, so 0 is the top item; a holder exists only for a row
        // that is bound and laid out.
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private String rowText(int position) {
        View row = row(position);
        return row == null ? null : AppScreens.text(row, R.id.tvClipboardMsg);
    }

    private String clip() {
        ClipboardManager clipboard = (ClipboardManager) AppScreens.context().getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.hasPrimaryClip() ? String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()) : null;
    }

    private void edit(String text) {
        // Clicking the edit toggle before and after setText brackets the change, as a user opens
        // and then confirms an edit.
        screen.findViewById(R.id.tvEditCurrentClipboard).performClick();
        ((EditText) screen.findViewById(R.id.tvClipboardText)).setText(text);
        screen.findViewById(R.id.tvEditCurrentClipboard).performClick();
    }

    @Test
    public void notificationOpensHistoryNewestFirstAndATapCopiesBack() throws Exception {
        // Dates of 1000 and 2000 ms order the entries; newest first puts newest at row 0 and older
        // at row 1.
        store(new HistoryEntry("older", new Date(1000)), new HistoryEntry("newest", new Date(2000)));
        screen = AppScreens.start("procleaner.CLIPBOARD_NOTIFICATIONS_ACTION_TYPE", ClipboardFragment.class).getView();
        // Waiting on the last row makes sure both rows are bound before the first is read.
        AppScreens.await(() -> "older".equals(rowText(1)));
        assertEquals("newest", rowText(0));

        row(1).findViewById(R.id.llClickableContent).performClick();
        assertEquals("older", clip());
        assertEquals("older", AppScreens.text(screen, R.id.tvClipboardText));
    }

    @Test
    public void editSavesTheCurrentClipAndABlankSaveDeletesIt() throws Exception {
        store(new HistoryEntry("draft", new Date(1000)));
        screen = AppScreens.start("procleaner.CLIPBOARD_NOTIFICATIONS_ACTION_TYPE", ClipboardFragment.class).getView();
        AppScreens.await(() -> "draft".equals(AppScreens.text(screen, R.id.tvClipboardText)));
        // The baseline is taken after the screen has loaded, so only threads started by the edits
        // count.
        long threads = poolThreads();

        edit("final");
        AppScreens.await(() -> "final".equals(rowText(0)));
        // Saving over the shown entry edits it rather than adding a row, so the count stays 1.
        assertEquals(1L, (long) off(dao()::count));
        assertEquals("final", clip());

        // Whitespace-only text counts as blank: the entry is deleted and the clipboard no longer
        // holds final.
        edit("  ");
        AppScreens.await(() -> rows() == 0);
        assertEquals(0L, (long) off(dao()::count));
        assertFalse("final".equals(clip()));
        // Several saves may leave one scheduler thread in all; one thread per save would go past
        // the baseline plus one.
        assertTrue("a thread left per save", poolThreads() <= threads + 1);
    }

    @Test
    public void aClipWrittenAfterDeletingTheShownOneIsEditedInPlace() throws Exception {
        store(new HistoryEntry("a", new Date(1000)));
        screen = AppScreens.start("procleaner.CLIPBOARD_NOTIFICATIONS_ACTION_TYPE", ClipboardFragment.class).getView();
        AppScreens.await(() -> "a".equals(AppScreens.text(screen, R.id.tvClipboardText)));
        row(0).findViewById(R.id.ivMoreButton).performClick();
        AppScreens.await(() -> rows() == 0);

        // With the shown entry deleted, x becomes a new entry and y must then replace it, leaving
        // one row.
        edit("x");
        AppScreens.await(() -> "x".equals(rowText(0)));
        edit("y");
        AppScreens.await(() -> "y".equals(rowText(0)));
        assertEquals(1L, (long) off(dao()::count));
    }

    @Test
    public void favouritesToolDeletesOneEntryAndCleansAll() throws Exception {
        // Newest first, the rows read c, b, a.
        store(new HistoryEntry("a", new Date(1000)), new HistoryEntry("b", new Date(2000)), new HistoryEntry("c", new Date(3000)));
        ActivityMain main = AppScreens.start(null);
        AppScreens.openFavourite(main, main.getString(R.string.clipboard_manager));
        // getRootView gives the window root, so the same ids resolve inside the favourites tool.
        screen = main.findViewById(R.id.clipboardMessageList).getRootView();
        AppScreens.await(() -> "b".equals(rowText(1)));
        assertEquals("c", rowText(0));
        long threads = poolThreads();

        row(1).findViewById(R.id.ivMoreButton).performClick();
        // Deleting the middle row, b, leaves c and a.
        AppScreens.await(() -> rows() == 2 && "a".equals(rowText(1)));

        screen.findViewById(R.id.cleanButton).performClick();
        AppScreens.await(() -> rows() == 0);
        assertEquals(0L, (long) off(dao()::count));
        assertTrue("a thread left per delete", poolThreads() <= threads + 1);
    }

    @Test
    public void favouritesToolBackFromTheBackStackListsAndSaves() throws Exception {
        store(new HistoryEntry("a", new Date(1000)));
        ActivityMain main = AppScreens.start(null);
        AppScreens.openFavourite(main, main.getString(R.string.clipboard_manager));
        // Opening a blank fragment on the tool's own manager and then popping it brings the tool
        // back from the back stack, and that is the path under test.
        FragmentManager tools = AppScreens.find(main.getSupportFragmentManager(), ClipboardMessageFragment.class).getParentFragmentManager();
        FragmentWrapper.openFragment(tools, new Fragment());
        AppScreens.idle();
        tools.popBackStack();
        AppScreens.idle();
        screen = main.findViewById(R.id.clipboardMessageList).getRootView();
        AppScreens.await(() -> "a".equals(rowText(0)));
        long threads = poolThreads();

        edit("b");
        AppScreens.await(() -> "b".equals(rowText(0)));
        edit("c");
        AppScreens.await(() -> "c".equals(rowText(0)));
        assertEquals(1L, (long) off(dao()::count));
        assertTrue("a thread left per save", poolThreads() <= threads + 1);
    }
}

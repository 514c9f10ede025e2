/*
 * Drives the large-files screen end to end under Robolectric. Before each test it makes four files
 * of 12, 30, 11 and exactly 10 MiB, and both entry points must list the three strictly over 10
 * MiB, largest first. check opens one file through a view intent, deletes the two checked ones and
 * waits for the reminder's postponement. The reminder test sums the same three files and expects
 * no label once they are gone.
 */
package com.ralrilin.cleaner.features.largefiles;

import static com.ralrilin.cleaner.AppScreens.await;
import static com.ralrilin.cleaner.AppScreens.file;
import static com.ralrilin.cleaner.AppScreens.row;
import static com.ralrilin.cleaner.AppScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.AppScreens;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.main.ActivityMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Both entries list files over 10 MiB largest first, open one through the FileProvider and delete the checked ones. */
@RunWith(RobolectricTestRunner.class)
public class LargeFilesTest {
    private static final long MIB = 1024 * 1024;
    private File movie, archive, photo, limit;

    @Before
    public void files() throws Exception {
        archive = file("Download/a.zip", 12 * MIB);
        movie = file("Movies/b.mp4", 30 * MIB);
        photo = file("DCIM/deep/c.jpg", 11 * MIB);
        // Exactly 10 MiB, so it marks the boundary: it must stay out of the list, the totals and
        // the clean.
        limit = file("Download/limit.txt", 10 * MIB);
    }

    @Test
    public void mainTabEntry() throws Exception {
        // The notification action opens the main activity straight on the large-files screen.
        check(AppScreens.start("procleaner.LARGE_FILES_NOTIFICATION_ACTION_TYPE"));
    }

    @Test
    public void favouritesEntry() throws Exception {
        ActivityMain main = AppScreens.start(null);
        AppScreens.openFavourite(main, "Large Files");
        check(main);
    }

    @Test
    public void reminderTellsCountAndSizeOfLargeFilesOnly() {
        Context context = RuntimeEnvironment.getApplication();
        // 30 + 12 + 11 = 53 MiB from the three files; limit.txt at 10 MiB is left out.
        assertEquals("3 large files take 53.00 Mb", LargeFilesFragment.createReminderFactory().create(context).getLabel());
        movie.delete();
        archive.delete();
        photo.delete();
        // Only limit.txt remains, and it is not over the limit, so no reminder label is made.
        assertNull(LargeFilesFragment.createReminderFactory().create(context).getLabel());
    }

    private void check(ActivityMain main) {
        RecyclerView list = main.findViewById(R.id.elementsList);
        // Three rows means limit.txt was not listed.
        await(() -> list.isShown() && list.getChildCount() == 3);
        assertEquals("3", text(main.getWindow().getDecorView(), R.id.largeFilesTitleLabel));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.elementTitle));
        }
        // Sorted by size: 30, 12 and 11 MiB.
        assertEquals(List.of("b.mp4", "a.zip", "c.jpg"), titles);

        row(list, R.id.elementTitle, "b.mp4").performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file's path under external storage appears under the provider's "external" path.
        assertEquals("content://com.ralrilin.cleaner.fileProvider/external/Movies/b.mp4", view.getDataString());

        row(list, R.id.elementTitle, "a.zip").findViewById(R.id.elementCheckbox).performClick();
        row(list, R.id.elementTitle, "c.jpg").findViewById(R.id.elementCheckbox).performClick();
        // a.zip and c.jpg are checked, so the clean frees 12 + 11 = 23 MiB, shown as "23.00" and
        // "Mb".
        main.findViewById(R.id.cleanText).performClick();
        await(() -> main.findViewById(R.id.completionSize) != null);
        View done = main.findViewById(R.id.completionSize).getRootView();
        assertEquals("23.00", text(done, R.id.completionSize));
        assertEquals("Mb", text(done, R.id.completionMeasure));
        // b.mp4 was only opened, never checked, so it survives along with limit.txt.
        assertFalse(archive.exists() || photo.exists());
        assertTrue(movie.exists() && limit.exists());
        // the finished clean postpones the large-files reminder (ReminderService listens for it)
        await(() -> main.getSharedPreferences("procleaner.reminder_notification", Context.MODE_PRIVATE)
                .contains("LARGE_FILES.lastPresentationTime"));
    }
}

/*
 * Tests the duplicate photos screen against FakeMediaStore, which is registered under the media
 * authority and backed by image files in a temporary folder. Files written with the same figures
 * are expected to form one group, and one copy per group is kept. The selected counter therefore
 * shows every copy except one per group. The tests cover cleaning through to the completion
 * screen, and a reminder label computed on another thread while the screen scans. They also cover
 * view recycling while both nested lists scroll, and the empty state.
 */
package com.ralrilin.cleaner.duplicatedphotos;

import static com.ralrilin.cleaner.AppScreens.await;
import static com.zaldarex.duplicatesfinder.service.DuplicateFinderServiceTest.image;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.AppScreens;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.completion.CompletionFragment;
import com.ralrilin.cleaner.main.reminder.ReminderItem;
import com.ralrilin.cleaner.utils.CleanerUtils;
import com.zaldarex.duplicatesfinder.service.DuplicateFinderServiceTest.FakeMediaStore;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DuplicatedPhotosFragmentTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private FragmentActivity activity;

    /** Starts the app with the duplicates notification's action. */
    private void open() {
        // The provider must be registered before the screen starts, because the scan reads media
        // rows from it.
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        // Only the hosting activity is kept; every later lookup goes through its views and
        // fragment manager.
        activity = AppScreens.start("procleaner.DUPLICATED_PHOTOS_NOTIFICATION_ACTION_TYPE", DuplicatedPhotosFragment.class)
                .requireActivity();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static int existing(String... paths) {
        int count = 0;
        for (String path : paths) count += new File(path).exists() ? 1 : 0;
        return count;
    }

    @Test
    public void deletesAllButOneCopyOfEachGroupAndCompletes() throws Exception {
        // rows is static and outlives each test, so it is emptied before new images are added.
        FakeMediaStore.rows.clear();
        File d = tmp.getRoot();
        String a1 = image(d, "Pictures/a1.jpg", 1000, 1), a2 = image(d, "Download/a2.jpg", 1000, 1),
                a3 = image(d, "Pictures/a3.jpg", 1000, 1);
        String b1 = image(d, "Pictures/b1.png", 2000, 2), b2 = image(d, "Download/b2.png", 2000, 2);
        String other = image(d, "Pictures/other.jpg", 1500, 3);
        open();

        await(() -> shown(R.id.elementsView));
        // The a-copies and the b-copies make two groups, while the lone file forms none; the
        // counter is (3−1)+(2−1) = 3.
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.elementsCollection)).getAdapter().getItemCount());
        assertEquals("3", ((TextView) activity.findViewById(R.id.selectedElementsCounter)).getText().toString());

        activity.findViewById(R.id.cleanText).performClick();
        await(() -> AppScreens.find(activity.getSupportFragmentManager(), CompletionFragment.class) != null);
        // One survivor is left in each group, and the file with no copies is untouched.
        assertEquals(1, existing(a1, a2, a3));
        assertEquals(1, existing(b1, b2));
        assertEquals(1, existing(other));
    }

    @Test
    public void theReminderLabelScanningMeanwhileLeavesTheScreensScanWhole() throws Exception {
        FakeMediaStore.rows.clear();
        image(tmp.getRoot(), "Pictures/a1.jpg", 1000, 1);
        image(tmp.getRoot(), "Download/a2.jpg", 1000, 1);
        open();
        // the reminder worker asks for the label on its own thread
        ReminderItem reminder = DuplicatedPhotosFragment.createNotificationFactory().create(AppScreens.context());
        // The label is computed on a separate thread while the screen's own scan is running; both
        // must finish with whole results.
        Future<String> label = Executors.newSingleThreadExecutor().submit(reminder::getLabel);

        await(() -> label.isDone() && shown(R.id.elementsView));
        assertEquals("1", ((TextView) activity.findViewById(R.id.selectedElementsCounter)).getText().toString());
        // One extra copy of 1000 bytes gives the label a count of 1 and a size of formatted 1000
        // bytes.
        assertEquals(activity.getString(R.string.duplicatedPhotosNotificationTicker, 1, CleanerUtils.formatBytes(1000)),
                label.get());
    }

    @Test
    public void scrollingTheListsKeepsSelectionsAndSpacing() throws Exception {
        FakeMediaStore.rows.clear();
        File d = tmp.getRoot();
        // One group of 60 copies plus nine groups of 2 gives 59 + 9 = 68 selected.
        for (int i = 0; i < 60; i++) image(d, "Pictures/a" + i + ".jpg", 1000, 1);
        for (int g = 2; g < 11; g++) {
            for (int i = 0; i < 2; i++) {
                // older, so these groups come after the big one
                new File(image(d, "Download/b" + g + "_" + i + ".jpg", 1000 + g, g)).setLastModified(0);
            }
        }
        open();
        await(() -> shown(R.id.elementsView));
        TextView counter = activity.findViewById(R.id.selectedElementsCounter);
        assertEquals("68", counter.getText().toString());

        RecyclerView groups = activity.findViewById(R.id.elementsCollection);
        // The horizontal photo list inside the first group row.
        RecyclerView photos = groups.getChildAt(0).findViewById(R.id.elementsView);
        await(() -> photos.getChildCount() > 0);
        // Scrolling both lists recycles and rebinds rows; the counter must stay at 68, and each
        // rebound inner list must still hold exactly one item decoration, not one more per bind.
        for (int i = 0; i < 60; i++) photos.scrollBy(200, 0);
        for (int i = 0; i < 20; i++) groups.scrollBy(0, 200);
        AppScreens.idle();
        assertEquals("68", counter.getText().toString());
        for (int i = 0; i < groups.getChildCount(); i++) {
            assertEquals(1, ((RecyclerView) groups.getChildAt(i).findViewById(R.id.elementsView)).getItemDecorationCount());
        }
    }

    @Test
    public void noDuplicatesShowsTheEmptyState() throws Exception {
        FakeMediaStore.rows.clear();
        image(tmp.getRoot(), "Pictures/only.jpg", 1000, 1);
        open();

        // A single image has no copy, so no group exists and only the empty view shows.
        await(() -> shown(R.id.elementsEmptyView));
    }
}

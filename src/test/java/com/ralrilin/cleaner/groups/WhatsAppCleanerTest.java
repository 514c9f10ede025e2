/*
 * Walks the WhatsApp cleaner through its groups screen, a plain file-list screen and a day-grouped
 * image screen, after first building a small WhatsApp tree under external storage. Each screen is
 * reached by clicking a group row. Each delete is confirmed on a completion screen through
 * assertFreed before the test goes back or moves on. Sizes show as bytes divided by 1024 to two
 * places, so 5000 bytes read as 4.88 Kb.
 */
package com.ralrilin.cleaner.groups;

import static com.ralrilin.cleaner.AppScreens.await;
import static com.ralrilin.cleaner.AppScreens.file;
import static com.ralrilin.cleaner.AppScreens.idle;
import static com.ralrilin.cleaner.AppScreens.row;
import static com.ralrilin.cleaner.AppScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.AppScreens;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.main.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** The favourites entry lists WhatsApp's groups, opens a file group and an image group and deletes checked files. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class WhatsAppCleanerTest {

    @Test
    public void listsOpensAndCleansGroups() throws Exception {
        File image = file("WhatsApp/Media/WhatsApp Images/IMG-1.jpg", 3000);
        // Under Sent, so the Images group counts a subfolder: 3000 + 2000 = 5000 bytes, or 4.88
        // Kb.
        File sent = file("WhatsApp/Media/WhatsApp Images/Sent/IMG-2.jpg", 2000);
        // A zero-byte .nomedia that must not be counted, so Images shows 2 files, not 3.
        file("WhatsApp/Media/WhatsApp Images/.nomedia", 0);
        File video = file("WhatsApp/Media/WhatsApp Video/VID-1.mp4", 5000);
        // Sits in a dated subfolder; 1000 bytes stays below 1024 and so shows as "1000.00 B".
        file("WhatsApp/Media/WhatsApp Voice Notes/202301/PTT-1.opus", 1000);
        // 4000 bytes, shown as 3.91 Kb in the Backups and databases group.
        file("WhatsApp/Databases/msgstore.db.crypt14", 4000);
        // An empty folder, which makes the Audio group show 0 files and "0.00 B".
        new File(image.getParentFile().getParentFile(), "WhatsApp Audio").mkdirs();

        ActivityMain main = AppScreens.start(null);
        AppScreens.openFavourite(main, "WhatsApp Cleaner");
        RecyclerView groups = main.findViewById(R.id.groupsList);
        // Seven group rows are expected, and the h1000dp qualifier gives a screen tall enough for
        // all of them to be laid out as children. Only five of them are checked below.
        await(() -> groups.isShown() && groups.getChildCount() == 7);
        assertGroup(groups, "Images", "2 files", "4.88 Kb");
        assertGroup(groups, "Videos", "1 files", "4.88 Kb");
        assertGroup(groups, "Audio", "0 files", "0.00 B");
        assertGroup(groups, "Voice notes", "1 files", "1000.00 B");
        assertGroup(groups, "Backups and databases", "1 files", "3.91 Kb");

        row(groups, R.id.groupTitle, "Videos").performClick();
        idle();
        RecyclerView files = main.findViewById(R.id.elementsList);
        await(() -> files.isShown() && files.getChildCount() == 1);
        assertEquals("1", text(screen(files), R.id.filesTitleLabel));
        // Deletes the one video, 5000 bytes, freeing 4.88 Kb.
        screen(files).findViewById(R.id.deleteButton).performClick();
        assertFreed(main, "4.88", "Kb");
        assertFalse(video.exists());
        main.findViewById(R.id.closeButton).performClick();
        idle();
        screen(files).findViewById(R.id.backButton).performClick();

        // The groups list is looked up again rather than reusing groups, and its seven rows are
        // awaited before the next click.
        await(() -> main.findViewById(R.id.groupsList) != null && main.<ViewGroup>findViewById(R.id.groupsList).getChildCount() == 7);
        row(main.findViewById(R.id.groupsList), R.id.groupTitle, "Images").performClick();
        idle();
        RecyclerView days = main.findViewById(R.id.elementsCollection);
        await(() -> days.isShown() && days.getChildCount() == 1);
        View images = screen(days);
        // Both images start selected.
        assertEquals("2", text(images, R.id.selectedElementsCounter));
        RecyclerView day = days.getChildAt(0).findViewById(R.id.elementsView);
        await(() -> day.getChildCount() == 2);
        // Unchecks the first image of the day. The counter drops to 1 and the selected size to
        // 2.93 Kb, which is 3000 / 1024, so the remaining selection is IMG-1 and the unchecked
        // file is Sent/IMG-2.
        day.getChildAt(0).findViewById(R.id.elementChecker).performClick();
        idle();
        assertEquals("1", text(images, R.id.selectedElementsCounter));
        assertEquals("2.93 Kb", text(images, R.id.selectedSize));
        images.findViewById(R.id.cleanButton).performClick();
        assertFreed(main, "2.93", "Kb");
        assertFalse(image.exists());
        assertTrue(sent.exists());
    }

    private static View screen(View view) {
        // Finds the fragment that owns the view and returns that fragment's root view, so lookups
        // cover the whole screen.
        return FragmentManager.findFragment(view).requireView();
    }

    private static void assertGroup(RecyclerView groups, String title, String count, String size) {
        View row = row(groups, R.id.groupTitle, title);
        assertEquals(count, text(row, R.id.groupFilesCountLabel));
        assertEquals(size, text(row, R.id.groupFilesSizeLabel));
    }

    private static void assertFreed(ActivityMain main, String size, String unit) {
        await(() -> main.findViewById(R.id.completionSize) != null);
        View done = screen(main.findViewById(R.id.completionSize));
        assertEquals(size, text(done, R.id.completionSize));
        assertEquals(unit, text(done, R.id.completionMeasure));
    }
}

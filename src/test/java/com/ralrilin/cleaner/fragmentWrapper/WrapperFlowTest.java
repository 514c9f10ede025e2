package com.ralrilin.cleaner.fragmentWrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.completion.CleaningFlowTest;
import com.ralrilin.cleaner.favouriteTools.largeFiles.LargeFilesFragment;
import com.ralrilin.cleaner.logger.Event;
import com.ralrilin.cleaner.main.reminder.ReminderService;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A screen of the older flow, opened as the favourites tab opens it: the scan lists the large
 * file, cleaning the checked one ends, with no interstitial (every ad load fails), in the
 * completion modal with the freed size, and the clean postpones its reminder.
 */
@RunWith(RobolectricTestRunner.class)
public class WrapperFlowTest {

    private static File file(String name, long bytes) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
            out.setLength(bytes);
        }
        return f;
    }

    @Test
    public void largeFilesCleansCheckedFileAndShowsFreedSize() throws Exception {
        File big = file("video.mp4", 20L * 1024 * 1024);
        file("small.txt", 1024);

        AppCompatActivity activity = CleaningFlowTest.host();
        new ReminderService(activity); // as ActivityMain does: it listens for finished cleans
        LargeFilesFragment screen = new LargeFilesFragment();
        FragmentWrapper.openFragment(activity.getSupportFragmentManager(), Event.FAVOURITE_TOOLS_LARGE_FILES, screen);
        RecyclerView list = CleaningFlowTest.waitFor(() -> {
            RecyclerView l = screen.getView() == null ? null : screen.getView().findViewById(R.id.elementsList);
            return l != null && l.getVisibility() == View.VISIBLE && l.getChildCount() > 0 ? l : null;
        });
        assertEquals(1, list.getAdapter().getItemCount());

        ((CheckBox) list.getChildAt(0).findViewById(R.id.elementCheckbox)).performClick();
        screen.getView().findViewById(R.id.cleanText).performClick();

        CompletionModal done = CleaningFlowTest.waitFor(() -> CleaningFlowTest.top(activity, CompletionModal.class));
        assertEquals("20.00", ((TextView) done.getView().findViewById(R.id.completionSize)).getText().toString());
        assertEquals("Mb", ((TextView) done.getView().findViewById(R.id.completionMeasure)).getText().toString());
        assertEquals(View.GONE, done.getView().findViewById(R.id.adView).getVisibility());
        assertFalse(big.exists());
        // the clean postpones the large-files reminder
        CleaningFlowTest.waitFor(() -> activity.getSharedPreferences("procleaner.reminder_notification", Context.MODE_PRIVATE)
                .contains("LARGE_FILES.lastPresentationTime") ? big : null);
    }
}

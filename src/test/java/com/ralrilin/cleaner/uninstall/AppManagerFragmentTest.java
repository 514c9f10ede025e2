/*
 * Drives the app manager under Robolectric from install to result: three apps are registered
 * through UserApps, one with a styled label. The screen is opened by its action string and awaited
 * until the list shows all three rows, and then the order is checked. Two rows are checked and
 * deleted and the uninstall requests are answered, and then the completion size and the remaining
 * rows are read.
 */
package com.ralrilin.cleaner.uninstall;

import static com.ralrilin.cleaner.AppScreens.await;
import static com.ralrilin.cleaner.AppScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.text.SpannedString;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrilin.cleaner.AppScreens;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.UserApps;
import com.ralrilin.cleaner.main.ActivityMain;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app manager the app manager notification opens. */
@RunWith(RobolectricTestRunner.class)
public class AppManagerFragmentTest {
    @Test
    public void listsSortsAndUninstallsTheCheckedApps() throws Exception {
        UserApps.install("com.example.beta", "Beta", 3, 1);
        UserApps.install("com.example.alpha", "Alpha", 1, 3);
        // a label resource with styling comes as a Spanned, not a String
        UserApps.install("com.example.gamma", new SpannedString("Gamma"), 2, 2);
        ActivityMain main = AppScreens.start("procleaner.APP_MANAGER_ACTION_TYPE");
        RecyclerView list = main.findViewById(R.id.elementsList);
        await(() -> list.isShown() && list.getChildCount() == 3);

        UserApps.checkSorting(main, list);

        UserApps.check(list, "Alpha");
        UserApps.check(list, "Beta");
        // Gamma is never checked, so after the delete it is the only row the list may keep.
        main.findViewById(R.id.deleteButton).performClick();
        UserApps.answerUninstalls(main, 2, "com.example.beta");

        // only what was removed counts; a declined app's row goes too
        await(() -> main.findViewById(R.id.completionSize) != null);
        assertEquals("3.00", text(main.getWindow().getDecorView(), R.id.completionSize));
        assertEquals(List.of("Gamma"), UserApps.titles(list));
        // the app manager removed it itself: no prompt
        assertFalse(UserApps.prompted());
    }
}

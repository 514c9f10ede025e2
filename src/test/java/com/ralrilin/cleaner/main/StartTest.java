package com.ralrilin.cleaner.main;

import static com.ralrilin.cleaner.AppScreens.await;
import static com.ralrilin.cleaner.AppScreens.context;
import static com.ralrilin.cleaner.AppScreens.find;
import static com.ralrilin.cleaner.AppScreens.idle;
import static com.ralrilin.cleaner.AppScreens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ralrilin.cleaner.AppScreens;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.fragmentWrapper.OopsExitModal;
import com.ralrilin.cleaner.main.user.settings.SettingsFragment;
import com.ralrilin.cleaner.utils.CleanReminderUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The app starts from its launcher on the main tab, opens each tab, and runs the exit flow. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheMainTabAndEachTab() {
        ActivityMain main = AppScreens.start(null);
        ViewPager pager = main.findViewById(R.id.menuLayout);
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(main.findViewById(R.id.junkButton).isShown());

        navigation.setSelectedItemId(R.id.favourite);
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(((RecyclerView) main.findViewById(R.id.favouritesView)).getAdapter().getItemCount() > 0);

        navigation.setSelectedItemId(R.id.user);
        idle();
        assertEquals(2, pager.getCurrentItem());
        row(main.findViewById(R.id.itemsView), R.id.itemTitle, context().getString(R.string.userItemSettings)).performClick();
        idle();
        assertNotNull(find(main.getSupportFragmentManager(), SettingsFragment.class));
    }

    @Test
    public void backOnTheMainTabAsksBeforeExitUntilAllIsCleaned() {
        ActivityMain main = startWithHeaderCards();
        main.onBackPressed();
        idle();
        OopsExitModal modal = find(main.getSupportFragmentManager(), OopsExitModal.class);
        assertFalse(main.isFinishing());
        modal.requireView().findViewById(R.id.btnCancel).performClick();
        idle();
        assertTrue(main.isFinishing());

        for (CleanReminderUtils.CleanType type : CleanReminderUtils.CleanType.values()) {
            CleanReminderUtils.recordCleanTime(context(), type);
        }
        main = startWithHeaderCards();
        main.onBackPressed();
        assertEquals(context().getString(R.string.exitRequest), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    private static ActivityMain startWithHeaderCards() {
        ActivityMain main = AppScreens.start(null);
        await(() -> main.findViewById(R.id.pbHeader).getVisibility() == View.GONE);
        return main;
    }
}

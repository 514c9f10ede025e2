package com.ralrilin.cleaner.completion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.analytics.ButtonAction;
import com.ralrilin.cleaner.speedbooster.SpeedBoosterFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * A screen of the newer flow, opened as MainFragment opens it: the scan lists a running app, back
 * asks for confirmation, OK cleans, the cleaning animation runs with no interstitial (every ad
 * load fails) and its close button leads to the completion screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CleaningFlowTest {

    /** Idles the main looper while the screen's worker threads run, until the view exists. */
    public static <T> T waitFor(Supplier<T> found) throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            T value = found.get();
            if (value != null) {
                return value;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(1);
        }
        throw new AssertionError("timed out");
    }

    public static <F extends Fragment> F top(AppCompatActivity activity, Class<F> type) {
        F found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                found = type.cast(f);
            }
        }
        return found;
    }

    public static AppCompatActivity host() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).create();
        AppCompatActivity activity = controller.get();
        FrameLayout menuFrame = new FrameLayout(activity);
        menuFrame.setId(R.id.menuFrame);
        activity.setContentView(menuFrame);
        controller.start().resume().visible();
        // Robolectric leaves the window hidden, so drawables (the Lottie animation) would never run
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(), "handleAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void speedBoosterConfirmsCleansAndCompletesWithoutAd() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File apk = new File(context.getCacheDir(), "game.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[4096]);
        }
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        game.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(context.getPackageManager()).installPackage(game);

        AppCompatActivity activity = host();
        SpeedBoosterFragment screen = new SpeedBoosterFragment();
        BaseCleanFragment.addFragmentWithAnalytics(activity.getSupportFragmentManager(),
                ButtonAction.MAIN_BUTTON_BOOST, screen);
        waitFor(() -> screen.getView() != null
                && screen.getView().findViewById(R.id.runningAppsView).getVisibility() == View.VISIBLE ? screen : null);

        // leaving with the list shown asks first; OK cleans instead of leaving
        screen.getView().findViewById(R.id.backButton).performClick();
        OopsFragment confirm = waitFor(() -> top(activity, OopsFragment.class));
        confirm.getView().findViewById(R.id.btnOk).performClick();

        IntermediateCompletionFragment progress = waitFor(() -> {
            IntermediateCompletionFragment f = top(activity, IntermediateCompletionFragment.class);
            return f != null && f.getView().findViewById(R.id.closeButton).isEnabled() ? f : null;
        });
        progress.getView().findViewById(R.id.closeButton).performClick();

        CompletionFragment done = waitFor(() -> top(activity, CompletionFragment.class));
        assertEquals(activity.getString(R.string.speedBoosterTitle),
                ((TextView) done.getView().findViewById(R.id.backTitle)).getText().toString());
        assertEquals(View.GONE, done.getView().findViewById(R.id.adBanner).getVisibility());
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        assertEquals("com.example.game", shadowOf(am).getBackgroundPackage());
        assertTrue(context.getSharedPreferences("procleaner.speed_booster.cleared_elements", Context.MODE_PRIVATE)
                .contains("com.example.game"));
    }
}

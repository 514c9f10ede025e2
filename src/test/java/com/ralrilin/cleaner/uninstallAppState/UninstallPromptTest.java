/*
 * Checks the junk-cleanup prompt for apps removed outside the app manager. A package is registered
 * and removed, and the UninstallAppWorker enqueued for it is found by its class-name tag and run
 * by hand. The prompt activity it starts is then built so its dialog's message and OK button can
 * be tested. A second test switches the prompt preference off and expects no prompt.
 */
package com.ralrilin.cleaner.uninstallAppState;

import static com.ralrilin.cleaner.AppScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.ralrilin.cleaner.AppScreens;
import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.UserApps;
import com.ralrilin.cleaner.junk.JunkCleanerFragment;
import com.ralrilin.cleaner.main.SplashScreen;

import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An app removed outside the app manager brings the prompt to clean its junk. */
@RunWith(RobolectricTestRunner.class)
public class UninstallPromptTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void removingAnAppBringsThePromptWhoseButtonOpensTheJunkCleaner() throws Exception {
        UserApps.install("com.example.notes.pro", "Notes", 1, 1);
        UserApps.remove("com.example.notes.pro");
        // WorkManager runs nothing under Robolectric: the enqueued work is run as it would be
        WorkInfo work = WorkManager.getInstance(app).getWorkInfosByTag(UninstallAppWorker.class.getName()).get().get(0);
        // WorkInfo gives the id and tags but not the input Data, so the input is read from
        // WorkManager's stored WorkSpec for that id, on a pool thread rather than the test's main
        // thread, and joined with get().
        Data input = CompletableFuture.supplyAsync(() -> WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao()
                .getWorkSpec(work.getId().toString()).input).get();
        // Built by hand with attempt count 0 and Runnable::run as background executor, so whatever
        // the worker hands that executor runs inline before doWork returns.
        new UninstallAppWorker(app, new WorkerParameters(work.getId(), input, work.getTags(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null)).doWork();
        AppScreens.idle();

        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(UninstallAppStateActivity.class.getName(), prompt.getComponent().getClassName());
        UninstallAppStateActivity screen = Robolectric.buildActivity(UninstallAppStateActivity.class, prompt).setup().get();
        // The dialog comes from the activity's first fragment. The expected prefix ends in a
        // space, so it passes only if com.example.notes.pro lost its fourth part .pro and further
        // text follows.
        Dialog dialog = ((DialogFragment) screen.getSupportFragmentManager().getFragments().get(0)).getDialog();
        // the package name is cut to its first three parts
        assertTrue(((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString().startsWith("com.example.notes "));
        dialog.findViewById(R.id.btnOk).performClick();

        Intent junkCleaner = shadowOf(screen).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), junkCleaner.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertNotNull(AppScreens.start(junkCleaner.getAction(), JunkCleanerFragment.class));
    }

    @Test
    public void noPromptWhileItIsSwitchedOff() throws Exception {
        // commit returns only after the value is written, so the switch is stored before the
        // removal below.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.toggleUninstallAppStatePref), false).commit();
        UserApps.install("com.example.notes", "Notes", 1, 1);
        UserApps.remove("com.example.notes");

        assertFalse(UserApps.prompted());
    }
}

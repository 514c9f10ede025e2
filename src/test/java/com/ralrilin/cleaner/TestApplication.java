/*
 * Everything here runs before super.onCreate, so the app's own startup sees emptied singletons, a
 * bindable sessions service and a default exception handler.
 */
package com.ralrilin.cleaner;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.os.Process;

import androidx.work.impl.WorkManagerImpl;

import com.ralrilin.cleaner.data.dao.ClipboardMessageDatabase;

import org.robolectric.Shadows;

import java.lang.reflect.Field;

/**
 * Robolectric starts this in place of Application in every test. The WorkManager and clipboard
 * database singletons outlive a test, so they are dropped first and Application.onCreate builds
 * them again.
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        reset(WorkManagerImpl.class, "sDelegatedInstance");
        reset(WorkManagerImpl.class, "sDefaultInstance");
        reset(ClipboardMessageDatabase.class, "instance");
        // Firebase sessions message their lifecycle service, which Robolectric does not run
        ComponentName sessions = new ComponentName(this, "com.google.firebase.sessions.SessionLifecycleService");
        // Robolectric hands over this binder only for a bind intent equal to this one, with the
        // process id as action and the app's package. The Messenger's plain Handler receives the
        // messages on the main looper and does nothing with them.
        Shadows.shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(sessions)
                        .setAction(String.valueOf(Process.myPid())).setPackage(getPackageName()),
                sessions, new Messenger(new Handler(Looper.getMainLooper())).getBinder());
        // Android's runtime always has a default handler for uncaught exceptions, which ActivityMain's
        // crash catcher hands on to; without one it would end the test JVM
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            // The fallback only prints the stack trace, so an uncaught exception leaves the test
            // JVM running.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        }
        super.onCreate();
    }

    /**
     * Sets a static field to null. A renamed or missing field fails every test with
     * IllegalStateException.
     */
    private static void reset(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

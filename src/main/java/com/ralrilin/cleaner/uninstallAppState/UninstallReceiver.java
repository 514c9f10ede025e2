/*
 * Reacts to a package removal in one of two ways: it consumes a one-shot flag, or it schedules
 * background work with the removed package's name.
 */
package com.ralrilin.cleaner.uninstallAppState;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.ralrilin.cleaner.utils.CleanReminderUtils;
import com.ralrilin.cleaner.utils.CleanerUtils;

/**
 * Declared in the manifest for package removals. The app manager switches it off during its batch
 * and marks each app it removes itself; such a removal only clears the mark. Any other removal,
 * while the uninstall prompt setting is on, has UninstallAppWorker open the prompt.
 */
public class UninstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The flag is reset before returning, so each mark skips exactly one removal.
        if (CleanReminderUtils.isAppRemoved(context)) {
            CleanReminderUtils.setAppRemoved(context, false);
            return;
        }
        if (!CleanerUtils.isUninstallAppStateToggleEnabled(context)) {
            return;
        }
        // The broadcast data is a package: URI, so its scheme-specific part is the bare package
        // name; package:com.example.app gives com.example.app.
        Data input = new Data.Builder()
                .putString("package_name", intent.getData().getSchemeSpecificPart())
                .build();
        // WorkManager runs the worker outside this receiver, so onReceive stays short.
        WorkManager.getInstance(context)
                .enqueue(new OneTimeWorkRequest.Builder(UninstallAppWorker.class).setInputData(input).build());
    }
}

/*
 * Shows the settings screen from settings_preferences and reacts, while the screen is in front, to
 * changes of three switches: the info notification, the clipboard listener and the notification
 * cleaner summary. The change listener is registered in onResume and removed in onPause, so
 * changes stored while the screen is paused are not acted on here. Each reaction that reads the
 * stored value falls back to on.
 */
package com.ralrilin.cleaner.main.user.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceFragmentCompat;

import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.notificationCleaner.NotificationCleaner;
import com.ralrilin.cleaner.utils.CleanerUtils;

/**
 * The app's switches, kept in the default preferences under the keys their readers use, each on
 * by default as the readers assume. It opens in the caller's menuFrame. A change that a running
 * part must learn of is passed on once it is stored.
 */
public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings_preferences, rootKey);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // covers the caller's screen under it
        view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.settingsBackground));
    }

    /**
     * Paired with onPause, so the preferences hold this listener only while the fragment is
     * resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // The helpers are given the application context, so none of them receives the fragment's
        // activity.
        Context context = requireContext().getApplicationContext();
        // Keys are compared with the resource strings, which must match the keys in
        // settings_preferences; any other key does nothing.
        if (getString(R.string.toggleInfoNotificationPref).equals(key)) {
            if (preferences.getBoolean(key, true)) {
                CleanerUtils.startInfoNotification(context);
            } else {
                CleanerUtils.stopInfoNotification(context);
            }
        } else if (getString(R.string.clipboard_manager_pref).equals(key)) {
            // Unlike the other two branches, this one passes the change on without reading the new
            // value.
            CleanerUtils.notifyClipboardListenable(context);
        } else if (getString(R.string.notificationCleanerPref).equals(key)) {
            if (preferences.getBoolean(key, true)) {
                NotificationCleaner.showSummary(context);
            } else {
                NotificationCleaner.dismissSummary(context);
            }
        }
    }
}

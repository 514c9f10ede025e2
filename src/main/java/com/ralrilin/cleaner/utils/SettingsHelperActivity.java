/*
 * Hosts a single fragment over the activity content and does nothing else.
 */
package com.ralrilin.cleaner.utils;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Started by SettingsLauncher right after the app opens a system settings screen: shows
 * SettingsSnackbarFragment, the hint of what to turn on there, over that screen. The hint's close
 * button finishes this activity.
 */
public class SettingsHelperActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation, such as a rotation, the fragment manager restores the fragment
        // itself; adding it only on a fresh start avoids a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new SettingsSnackbarFragment())
                    .commit();
        }
    }
}

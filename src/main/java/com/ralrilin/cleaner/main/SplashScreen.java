/*
 * Forwards the launching intent to ActivityMain and closes itself, so this activity never shows
 * content of its own.
 */
package com.ralrilin.cleaner.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher activity. Notifications and dialogs open it with a procleaner.* action; it hands the
 * action and the extras on to ActivityMain, which opens the matching screen, and finishes.
 */
public class SplashScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the action and the extras carry over; the incoming intent's data, flags and
        // categories are not copied.
        Intent intent = new Intent(this, ActivityMain.class);
        intent.setAction(getIntent().getAction());
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        // Finishing right after startActivity removes this activity from the back stack, so Back
        // from ActivityMain does not return here.
        finish();
    }
}

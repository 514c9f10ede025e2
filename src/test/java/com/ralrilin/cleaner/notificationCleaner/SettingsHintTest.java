/*
 * Walks the notification-access flow. showPermissionDialog's positive button must start two
 * activities: the notification-listener settings screen and SettingsHelperActivity over it. The
 * helper is then built from its recorded intent, so it gets the same extras, and must show its
 * animated hint and close on its header button.
 */
package com.ralrilin.cleaner.notificationCleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.ralrilin.cleaner.R;
import com.ralrilin.cleaner.utils.SettingsHelperActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Allowing notification access opens the system settings and the hint over them, which closes on its button. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHintTest {
    @Test
    public void accessDialogOpensSettingsWithTheHint() {
        // A plain Activity is enough to host the dialog and record the activities it starts.
        Activity activity = Robolectric.setupActivity(Activity.class);
        NotificationListenerUtils.showPermissionDialog(activity);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The starts may be posted to the main looper, so it is run to idle before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        // the last one started comes first
        Intent hint = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsHelperActivity.class.getName(), hint.getComponent().getClassName());
        // The settings intent is the second one read, so the helper was started after it.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Building the helper from the recorded intent reproduces what it is launched with.
        SettingsHelperActivity helper = Robolectric.buildActivity(SettingsHelperActivity.class, hint).setup().get();
        // The icon-animation layout must be visible and the text-icon layout hidden; item 5 must
        // read "Phone Cleaner".
        assertTrue(helper.findViewById(R.id.rlIconTextAnimIcon).isShown());
        assertFalse(helper.findViewById(R.id.rlTextIcon).isShown());
        assertEquals("Phone Cleaner", ((TextView) helper.findViewById(R.id.itemDescription_5)).getText().toString());
        helper.findViewById(R.id.headerCloseButton).performClick();
        assertTrue(helper.isFinishing());
    }
}

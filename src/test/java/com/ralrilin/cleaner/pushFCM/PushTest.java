/*
 * Feeds RemoteMessages straight into FirebaseMessagingMasterService and checks the effects. A
 * message with title and body must post one notification, and its tap intent, when launched, must
 * deliver the payload to ActivityMain. A data-only message must post nothing. Both payloads must
 * end up in the "#CLEANER" log, which is how the tests see that the app's receiver got them.
 */
package com.ralrilin.cleaner.pushFCM;

import static com.ralrilin.cleaner.AppScreens.context;
import static com.ralrilin.cleaner.AppScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.ralrilin.cleaner.AppScreens;
import com.ralrilin.cleaner.main.ActivityMain;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** A pushed message is shown and its tap opens the app with the payload; a silent push reaches the app's receiver. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * A new service instance is created for each message; idle() then runs any work the handler
     * posted to the main looper.
     */
    private void receive(RemoteMessage message) {
        Robolectric.buildService(FirebaseMessagingMasterService.class).create().get().onMessageReceived(message);
        idle();
    }

    private boolean logged(String text) {
        // Matches log lines under the "#CLEANER" tag whose message ends with the text.
        return ShadowLog.getLogsForTag("#CLEANER").stream().anyMatch(log -> log.msg.endsWith(text));
    }

    @Test
    public void pushIsShownAndItsTapOpensTheAppWithThePayload() {
        // Title and body are sent as data fields; together with the payload they must produce a
        // shown notification.
        receive(new RemoteMessage.Builder("sender")
                .addData("title", "Phone is slow").addData("body", "Clean it now").addData("payload", "promo-7").build());

        List<Notification> shown = shadowOf(context().getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        // Starting from the tap's saved intent must keep the payload under the ".extra.payload"
        // extra.
        ActivityMain main = AppScreens.startFrom(tap);
        assertEquals("promo-7", main.getIntent().getStringExtra(".extra.payload"));
        assertTrue(logged("promo-7"));
    }

    @Test
    public void silentPushReachesTheReceiver() {
        // With only a payload, nothing may be posted, yet the payload must still be logged.
        receive(new RemoteMessage.Builder("sender").addData("payload", "quiet-3").build());

        assertTrue(shadowOf(context().getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertTrue(logged("quiet-3"));
    }
}

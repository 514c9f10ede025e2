package com.yandex.metrica.push.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MetricaMessagingServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private List<Notification> push(RemoteMessage message) {
        new MetricaMessagingService().processPush(context, message);
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void pushIsShownAndItsTapOpensTheAppWithThePayload() {
        List<Notification> shown = push(new RemoteMessage.Builder("sender")
                .addData("title", "Phone is slow").addData("body", "Clean it now").addData("payload", "promo-7").build());

        assertEquals(1, shown.size());
        assertEquals("Phone is slow", shadowOf(shown.get(0)).getContentTitle());
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals("com.yandex.metrica.push.action.OPEN", open.getAction());
        assertEquals("promo-7", open.getStringExtra(".extra.payload"));
        String target = open.getComponent() != null ? open.getComponent().getPackageName() : open.getPackage();
        assertEquals(context.getPackageName(), target);
    }

    @Test
    public void silentPushShowsNothing() {
        assertTrue(push(new RemoteMessage.Builder("sender").addData("payload", "promo-7").build()).isEmpty());
    }
}

/*
 * Receives Firebase Cloud Messaging pushes and passes each one to the Yandex Metrica push library.
 * It then logs the sender at INFO level through AppLogger, plus any data payload and notification
 * body.
 */
package com.ralrilin.cleaner.pushFCM;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralrilin.cleaner.analytics.AppLogger;
import com.ralrilin.cleaner.analytics.LogLevel;
import com.yandex.metrica.push.firebase.MetricaMessagingService;

public class FirebaseMessagingMasterService
    extends FirebaseMessagingService {

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    super.onMessageReceived(remoteMessage);

    // A new MetricaMessagingService is created for each message just to call processPush, with
    // this service as the Context, so Metrica sees every push this service receives.
    new MetricaMessagingService().processPush(this, remoteMessage);
    AppLogger.getInstance().logMessage(FirebaseMessagingMasterService.class, LogLevel.INFO, "From: " + remoteMessage.getFrom());

    // Check if message contains a data payload.
    if (remoteMessage.getData().size() > 0) {
      AppLogger.getInstance().logMessage(FirebaseMessagingMasterService.class, LogLevel.INFO, "Message data payload: " + remoteMessage.getData());
    }

    // Check if message contains a notification payload.
    if (remoteMessage.getNotification() != null) {
      // getNotification is null for data-only messages, so it is checked before reading the body.
      AppLogger.getInstance().logMessage(FirebaseMessagingMasterService.class, LogLevel.INFO, "Message Notification Body: " + remoteMessage.getNotification().getBody());
    }
  }
}

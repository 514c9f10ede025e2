// Stand-in for com.yandex.metrica.push.firebase.MetricaMessagingService of AppMetrica Push (not served here):
// processPush shows a pushed message as a notification whose tap opens the app with the action
// "com.yandex.metrica.push.action.OPEN" and the message's "payload" data in the extra ".extra.payload".
// Title and text come from the message's notification part, else from its "title" and "body" data.
// A message with neither title nor text (a silent push) shows nothing: its payload goes to the app's receiver of
// the action "<package>.action.SILENT_PUSH" in the same extra.
package com.yandex.metrica.push.firebase;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.yandex.metrica.push.YandexMetricaPush;

import java.util.Map;

/**
 * A plain class here; in AppMetrica Push it extends FirebaseMessagingService, so messages reach
 * this one only through processPush calls.
 */
public class MetricaMessagingService {
	public static final String ACTION_OPEN = "com.yandex.metrica.push.action.OPEN";
	public static final String EXTRA_PAYLOAD = ".extra.payload";

	public void processPush(Context context, RemoteMessage message) {
		Map<String, String> data = message.getData();
		RemoteMessage.Notification notification = message.getNotification();
		String title = notification != null && notification.getTitle() != null ? notification.getTitle() : data.get("title");
		String text = notification != null && notification.getBody() != null ? notification.getBody() : data.get("body");
		if (TextUtils.isEmpty(title) && TextUtils.isEmpty(text)) {
			context.sendBroadcast(new Intent(context.getPackageName() + ".action.SILENT_PUSH")
					.setPackage(context.getPackageName())
					.putExtra(EXTRA_PAYLOAD, data.get("payload")));
			return;
		}
		// The launcher activity forwards its intent to the main screen, which reads the action and the payload.
		Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (open == null) {
			open = new Intent().setPackage(context.getPackageName());
		}
		open.setAction(ACTION_OPEN)
				.putExtra(EXTRA_PAYLOAD, data.get("payload"))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		int id = (int) System.currentTimeMillis();
		PendingIntent tap = PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		int icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.sym_def_app_icon;
		YandexMetricaPush.init(context);
		NotificationManagerCompat.from(context).notify(id, new NotificationCompat.Builder(context, YandexMetricaPush.CHANNEL_ID)
				.setSmallIcon(icon)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(tap)
				.setAutoCancel(true)
				.build());
	}
}

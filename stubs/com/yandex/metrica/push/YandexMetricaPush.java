// Stand-in for com.yandex.metrica.push.YandexMetricaPush of AppMetrica Push (not served here): init() readies the
// notification channel that MetricaMessagingService.processPush shows pushed messages in.
package com.yandex.metrica.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public final class YandexMetricaPush {
	/** The notification channel of pushed messages. */
	public static final String CHANNEL_ID = "com.yandex.metrica.push";

	private YandexMetricaPush() {
	}

	/**
	 * Only the channel is made here; AppMetrica Push's init also sets up push delivery.
	 */
	public static void init(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = context.getSystemService(NotificationManager.class);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push notifications", NotificationManager.IMPORTANCE_DEFAULT));
		}
	}
}

/*
 * Handles a broadcast by reading its string payload extra, reporting a "Silent push" event to
 * YandexMetrica and logging the payload at INFO level.
 */
package com.ralrilin.cleaner.pushFCM;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralrilin.cleaner.logger.LogLevel;
import com.ralrilin.cleaner.logger.Logger;
import com.yandex.metrica.YandexMetrica;

public class SilentPushReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) {
		// Null if the intent carries no such extra; the value is then passed to the logger as is.
		String message = intent.getStringExtra(".extra.payload");
		YandexMetrica.reportEvent("Silent push");
		Logger.get().writeLog(SilentPushReceiver.class, LogLevel.INFO, message);
	}
}

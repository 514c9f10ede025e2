// Stand-in for com.google.android.gms.ads.LoadAdError of Google Mobile Ads (not served here): only what the app
// calls, plus the one failure every load of this stand-in ends in (there is no ad server).
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class LoadAdError extends AdError {
	/**
	 * Cause and response info are dropped; the SDK's LoadAdError keeps them for getCause and
	 * getResponseInfo.
	 */
	public LoadAdError(int code, String message, String domain, AdError cause, ResponseInfo responseInfo) {
		super(code, message, domain);
	}

	/** Hands a "no fill" error (code 3) to {@code failure} on the main thread, where the real SDK reports loads. */
	public static void postNoFill(Receiver failure) {
		new Handler(Looper.getMainLooper()).post(() ->
				failure.onFailed(new LoadAdError(3, "No fill: no ad server behind this stand-in.", "com.google.android.gms.ads", null, null)));
	}

	public interface Receiver {
		void onFailed(LoadAdError error);
	}
}

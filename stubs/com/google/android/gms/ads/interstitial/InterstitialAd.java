// Stand-in for com.google.android.gms.ads.interstitial.InterstitialAd of Google Mobile Ads (not served here): only
// what the app calls. There is no ad server: load always ends in onAdFailedToLoad, on the main thread, so no
// instance is ever handed out.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

public abstract class InterstitialAd {
	/**
	 * Context, ad unit and request are all ignored; the SDK sends them to its ad server.
	 */
	public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback loadCallback) {
		LoadAdError.postNoFill(loadCallback::onAdFailedToLoad);
	}

	public abstract String getAdUnitId();

	public abstract ResponseInfo getResponseInfo();

	public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

	public abstract void setOnPaidEventListener(OnPaidEventListener listener);

	public abstract void show(Activity activity);
}

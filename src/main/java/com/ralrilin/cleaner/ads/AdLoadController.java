/*
 * Gates every ad load behind one shared flag and builds the ad requests, as a single instance.
 * When ads are blocked, the caller's listener gets a failure with code 10 at once instead of a
 * load. Otherwise the request is built and a native or interstitial load is started through the
 * Google Mobile Ads SDK.
 */
package com.ralrilin.cleaner.ads;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.ralrilin.cleaner.Application;
import com.ralrilin.cleaner.utils.CleanerUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class AdLoadController {

	/**
	 * Created when the class loads, so getInstance always returns this same object.
	 */
	private final static AdLoadController instance = new AdLoadController();

	/**
	 * Static, so it is shared by every caller; it starts true, so loads go ahead until
	 * setAdsAllowed(false) is called.
	 */
	static volatile AtomicBoolean adsAllowed = new AtomicBoolean(true);

	private AdLoadController() {
	}

	public static AdLoadController getInstance() {
		synchronized (AdLoadController.class) {
			return instance;
		}
	}

	/**
	 * Personalization is read on each call, so a change applies to the next load; when the user is
	 * not personalized, the AdMob adapter gets the "npa" extra set to "1".
	 */
	private AdRequest buildAdRequest() {
		final AdRequest.Builder adBuilder = new AdRequest.Builder();
		if (!CleanerUtils.isPersonalized(Application.getAppContext())) {
			final Bundle extras = new Bundle();
			extras.putString("npa", "1");
			adBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
		}
		return adBuilder.build();
	}

	public void loadNativeAd(Context context, NativeAd.OnNativeAdLoadedListener listener, AdListener adListener, AdPlacement placement) {
		// When blocked, the failure is delivered at once on the calling thread; AdManager's
		// listeners skip error logging for code 10.
		if (!adsAllowed.get()) {
			if (adListener != null) {
				adListener.onAdFailedToLoad(new LoadAdError(10, "AdListener not set!", "undefined", null, null));
			}
			return;
		}
		AdLoader.Builder builder = new AdLoader.Builder(context, placement.getAdUnitId());
		builder.forNativeAd(listener)
				.withAdListener(adListener)
				.build()
				.loadAd(buildAdRequest());
	}

	public void loadInterstitialAd(Context context, String adUnitId, InterstitialAdLoadCallback listener) {
		// A null unit id fails the same way as blocked ads, so callers still get exactly one
		// failure callback.
		if (!adsAllowed.get() || adUnitId == null) {
			if (listener != null) {
				listener.onAdFailedToLoad(new LoadAdError(10, "AdListener not set!", "undefined", null, null));
			}
			return;
		}

		InterstitialAd.load(context, adUnitId, buildAdRequest(), listener);
	}

	/**
	 * Writes the static flag, so the change affects every caller, not just this instance.
	 */
	public void setAdsAllowed(boolean adsAllowed) {
		this.adsAllowed.set(adsAllowed);
	}
}

package com.ralrilin.cleaner.admob;

import android.app.Activity;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.ralrilin.cleaner.Application;
import com.ralrilin.cleaner.ads.AdLoadController;
import com.ralrilin.cleaner.ads.AdPlacement;
import com.ralrilin.cleaner.installReferrer.Referrer;
import com.ralrilin.cleaner.logger.LogLevel;
import com.ralrilin.cleaner.logger.Logger;
import com.ralrilin.cleaner.utils.Utils;
import com.ralrilin.cleaner.viewmodel.NativeAdViewModel;
import com.yandex.metrica.Revenue;
import com.yandex.metrica.YandexMetrica;

import java.util.Currency;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

/**
 * Both semaphores start with zero permits. The loading one is released once a load attempt ends,
 * whether it succeeds or fails. The showing one is released when the ad is dismissed, fails to
 * show, was never loaded, or may not be shown. Each show call takes one permit of each.
 */
public class ADLoader {
	private final Semaphore adLoadingSemaphore = new Semaphore(0);
	private final Semaphore adShowingSemaphore = new Semaphore(0);
	private final Activity context;
	private final AdPlacement placement;
	private InterstitialAd interstitialAD;
	private NativeAd bannerAD;
	private NativeAdViewModel model;


	private final InterstitialAdLoadCallback interstitialADLoadingListener = new InterstitialAdLoadCallback() {
		@Override
		public void onAdLoaded(InterstitialAd interstitialAd) {
			super.onAdLoaded(interstitialAd);
			adLoadingSemaphore.release();
			interstitialAD = interstitialAd; 

			interstitialAD.setOnPaidEventListener(adValue -> {
                try {
					String adSource = interstitialAD.getResponseInfo().getMediationAdapterClassName();
					if (TextUtils.isEmpty(adSource)) {
						adSource = "admob";
					}
					// Revenue is reported in micros with the ad's own currency. Any exception is
					// swallowed so reporting never affects the ad flow.
					Revenue revenue = Revenue.newBuilderWithMicros(adValue.getValueMicros(), Currency.getInstance(adValue.getCurrencyCode()))
							.withProductID(adSource)
							.withQuantity(1)
							.withPayload("{\"OrderID\":\"" + System.currentTimeMillis() + "\", \"source\":\"" + Referrer.getInstance().getClientId() + "\", \"PrecisionType\":\"" + adValue.getPrecisionType() + "\", \"AdType\":\"interstitial\"}")
							.build();
					YandexMetrica.getReporter(Application.getAppContext(), Application.getAppContext().getString(com.ralrilin.cleaner.R.string.appmetrica_api_key)).reportRevenue(revenue);
				} catch (Exception e) {

                }
			});

			interstitialAD.setFullScreenContentCallback(
					new FullScreenContentCallback() {
						@Override
						public void onAdDismissedFullScreenContent() {
							// Called when fullscreen content is dismissed.
							// Make sure to set your reference to null so you don't
							// show it a second time.
							interstitialAD = null;
							// This lets the waiting showInterstitial thread report its result.
							adShowingSemaphore.release();
							Timber.tag("TAG").d("The ad was dismissed.");
						}

						@Override
						public void onAdFailedToShowFullScreenContent(AdError adError) {
							// Called when fullscreen content failed to show.
							// Make sure to set your reference to null so you don't
							// show it a second time.
							interstitialAD = null;
							adShowingSemaphore.release();
							Timber.tag("TAG").d("The ad failed to show.");
						}

						@Override
						public void onAdShowedFullScreenContent() {
							// Called when fullscreen content is shown.
							Timber.tag("TAG").d( "The ad was shown.");
						}
					});
		}

		@Override
		public void onAdFailedToLoad(LoadAdError loadAdError) {
			super.onAdFailedToLoad(loadAdError);
			// Code 10 is not logged. The reference is still cleared and the permit released, so a
			// waiting showInterstitial does not sit out its full timeout.
			if(loadAdError.getCode()!=10) Logger.get().writeLog(this, LogLevel.ERROR, String.format(Locale.US,"Failed to load AD with code %d",loadAdError.getCode()));
			interstitialAD = null;
			adLoadingSemaphore.release();
		}
	};

	private final AdListener bannerADLoadingListener = new AdListener() {
		@Override
		public void onAdFailedToLoad(LoadAdError loadAdError) {
			super.onAdFailedToLoad(loadAdError);
			if(loadAdError.getCode()!=10) Logger.get().writeLog(this, LogLevel.ERROR, String.format(Locale.US,"Failed to load AD with code %d",loadAdError.getCode()));
		}
	};

	public ADLoader(final Activity context, final AdPlacement placement) {
		this.context = context;
		this.placement = placement;

		// Only a FragmentActivity gets the shared view model. Otherwise model stays null and load
		// state is not published.
		if(context instanceof FragmentActivity) this.model = ViewModelProviders.of((FragmentActivity) context).get(NativeAdViewModel.class);
	}

	public void preloadInterstitial() {
		final String adUnitId = this.placement.getAdUnitId();
		// With an empty ID nothing is loaded and no permit is released, so showInterstitial waits
		// the full timeout.
		if (!adUnitId.isEmpty()) AdLoadController.getInstance().loadInterstitialAd(context,adUnitId,interstitialADLoadingListener);
	}

	public void showInterstitial(final IADLoadingListener listener) {
		showInterstitial(true,listener);
	}

	/**
	 * Runs on a new thread because it blocks on semaphores. The listener is therefore called off
	 * the UI thread.
	 */
	public void showInterstitial(final boolean isShowingAllowed, final IADLoadingListener listener) {
		new Thread(() -> {
			try {
				AtomicBoolean presented = new AtomicBoolean(false);
				// Waits at most 10 seconds. The result is ignored, so on timeout it carries on and
				// treats a still-null ad as no ad.
				adLoadingSemaphore.tryAcquire(10, TimeUnit.SECONDS);
				// Random delay of up to one second before the ad is shown
				SystemClock.sleep(new Random().nextInt(1000 + 1));
				// The ad must be shown on the UI thread. presented records that this block ran, unless the
				// loaded ad was not allowed.
				context.runOnUiThread(() -> {
					if (interstitialAD != null) {
						if (isShowingAllowed) {
							interstitialAD.show(context);
						} else {
							// Not shown: the waiting thread reports false.
							adShowingSemaphore.release();
							return;
						}
					} else adShowingSemaphore.release();
					presented.set(true);
				});
				// Blocks until the ad is dismissed, fails to show, was absent or was not allowed.
				adShowingSemaphore.acquire();
				listener.onInterstitialPresented(presented.get());
			} catch (InterruptedException ex) {
				Logger.get().writeLog(this, LogLevel.ERROR, ex);
			}

		}).start();
	}

	public void loadBanner(final AdPlacement placement) {
		loadBanner(placement,null);
	}

	public void loadBanner(final AdPlacement placement, final NativeAd.OnNativeAdLoadedListener listener, final AdListener errorListener) {
		AdListener resultListener = errorListener == null ? bannerADLoadingListener : errorListener;
		// Without a caller listener, the ad is kept in bannerAD, published to model and given a
		// paid-event reporter. With a listener, the caller receives the ad instead.
		if (listener==null) AdLoadController.getInstance().loadNativeAd(context,nativeAD -> {
			bannerAD = nativeAD;
			if(model !=null) model.setNativeAd(nativeAD);
			bannerAD.setOnPaidEventListener(adValue -> {
				try {
					// Uses "admob" when the response info or the adapter name is missing.
					String adSource = bannerAD.getResponseInfo() == null ? "admob" : bannerAD.getResponseInfo().getMediationAdapterClassName();
					if (TextUtils.isEmpty(adSource)) {
						adSource = "admob";
					}
					Revenue revenue = Revenue.newBuilderWithMicros(adValue.getValueMicros(), Currency.getInstance(adValue.getCurrencyCode()))
							.withProductID(adSource)
							.withQuantity(1)
							.withPayload("{\"OrderID\":\"" + System.currentTimeMillis() + "\", \"source\":\"" + Referrer.getInstance().getClientId() + "\", \"PrecisionType\":\"" + adValue.getPrecisionType() + "\", \"AdType\":\"native\"}")
							.build();
					YandexMetrica.getReporter(Application.getAppContext(), Application.getAppContext().getString(com.ralrilin.cleaner.R.string.appmetrica_api_key)).reportRevenue(revenue);
				} catch (Exception e) {

				}
			});
			if(model !=null) model.setNativeAd(bannerAD);

		},resultListener, placement);
		else AdLoadController.getInstance().loadNativeAd(context, listener, resultListener, placement);
	}

	public void loadBanner(final AdPlacement placement, NativeAd.OnNativeAdLoadedListener listener) {
		loadBanner(placement,listener,null);
	}

	public NativeAd getBanner() {
		return bannerAD;
	}

	/**
	 * Also drops model, so later banner loads no longer publish their state.
	 */
	public void cleanBanner() {
		if (bannerAD !=null) {
			bannerAD.destroy();
			bannerAD =null;
		}
		if (interstitialAD!=null) interstitialAD =null;
		if(model !=null) model.setNativeAd(null);
		model = null;
	}

	/**
	 * Ads are disabled once the product has been purchased.
	 */
	public void checkAndSetAdEnable() {
		AdLoadController.getInstance().setAdsAllowed(!Utils.isProductPurchase(context));
	}
}

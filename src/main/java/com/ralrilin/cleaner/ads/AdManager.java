/*
 * One AdManager per activity and placement loads a native ad and an interstitial through
 * AdLoadController. It reports each paid event to AppMetrica, Firebase Analytics and
 * AnalyticUtils. A native ad loaded through NativeAdLoadListener is stored here and, for a
 * FragmentActivity, pushed into its NativeAdViewModel. The interstitial flow pairs
 * loadInterstitial with showInterstitialAsync. Load callbacks release loadSemaphore; the show
 * thread waits up to ten seconds for it, then shows the ad on the UI thread. It then blocks on
 * showSemaphore until the ad is dismissed or fails, and reports through AdShowCallback on the UI
 * thread.
 */
package com.ralrilin.cleaner.ads;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralrilin.cleaner.Application;
import com.ralrilin.cleaner.analytics.AppLogger;
import com.ralrilin.cleaner.analytics.LogLevel;
import com.ralrilin.cleaner.installReferrer.Referrer;
import com.ralrilin.cleaner.utils.CleanerUtils;
import com.ralrilin.cleaner.viewmodel.NativeAdViewModel;
import com.yandex.metrica.Revenue;
import com.yandex.metrica.YandexMetrica;

import timber.log.Timber;

import java.lang.ref.WeakReference;
import java.util.Currency;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdManager {
	/**
	 * Held weakly so the manager does not keep the activity alive; each use checks get() for null.
	 */
	private final WeakReference<Activity> activityRef;
	private final AdPlacement placement;

	public AdManager(WeakReference<Activity> activityRef, AdPlacement placement) {
		this.activityRef = activityRef;
		this.placement = placement;
		// For any other activity adViewModel stays null, and each later use of it checks for that.
		if (this.activityRef.get() instanceof FragmentActivity) {
			this.adViewModel = ViewModelProviders.of((FragmentActivity) activityRef.get()).get(NativeAdViewModel.class);
		}
	}

	/**
	 * The most recent show thread; each showInterstitialAsync call replaces it, and
	 * cancelPendingShow interrupts it.
	 */
	private Thread thread = null;
	/**
	 * Both semaphores start with zero permits. loadSemaphore gets a permit when an interstitial
	 * load ends, on success or failure. showSemaphore gets one when a shown ad is dismissed or
	 * fails to show, or when no ad is shown. Each show takes one permit of each.
	 */
	private final Semaphore loadSemaphore = new Semaphore(0);
	private final Semaphore showSemaphore = new Semaphore(0);
	/**
	 * One callback object serves every interstitial load made by this manager.
	 */
	private final InterstitialAdLoadCallback interstitialCallback = new InterstitialAdLoadCallback() {
		// Takes the ad source and unit name from the current interstitialAd. Any exception is
		// swallowed, for example an IllegalArgumentException from Currency.getInstance on an
		// unknown code, so reporting never fails the SDK callback.
		private void reportInterstitialPaidEvent(AdValue value) {
			String adSource;
			try {
				adSource = interstitialAd.getResponseInfo().getMediationAdapterClassName();
				// An empty adapter class name means the ad came from AdMob itself, so it is
				// reported as "admob".
				if (TextUtils.isEmpty(adSource)) {
					adSource = "admob";
				}
				Revenue.Builder rev = Revenue.newBuilderWithMicros(value.getValueMicros(), Currency.getInstance(value.getCurrencyCode()));
				rev.withProductID(adSource);
				rev.withQuantity(1);
				rev.withPayload("{\"OrderID\":\"" + System.currentTimeMillis() + "\", \"source\":\"" + Referrer.getInstance().getClientId() + "\", \"PrecisionType\":\"" + value.getPrecisionType() + "\", \"AdType\":\"interstitial\"}");
				YandexMetrica.getReporter(Application.getAppContext(), Application.getAppContext().getString(com.ralrilin.cleaner.R.string.appmetrica_api_key)).reportRevenue(rev.build());
				FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(Application.getAppContext());
				Bundle param = new Bundle();
				param.putString("ad_platform", "AdMob"); // 	Ad network platform name.
				param.putString("ad_source", adSource); // 	Ad source name.
				param.putString("ad_format", "interstitialAd"); // 	Ad format.
				param.putString("ad_unit_name", interstitialAd.getAdUnitId()); // 	Ad unit name.
				// Micros to currency units: 1,250,000 micros gives 1.25.
				double valueNum = ((double) value.getValueMicros()) / 1000000.0d;
				param.putDouble("value", valueNum);
				// The exact integer micros are kept as a string next to the rounded double.
				param.putString("valuemicros", Long.toString(value.getValueMicros()));
				param.putString("currency", value.getCurrencyCode());
				param.putString("precision", Integer.toString(value.getPrecisionType()));
				firebase.logEvent("paid_ad_impression", param);
				AnalyticUtils.INSTANCE.logLtv(Application.getAppContext(), ((double) value.getValueMicros()) / 1000000.0d, value.getCurrencyCode());
				AnalyticUtils.INSTANCE.logRevenue(Application.getAppContext(), ((double) value.getValueMicros()) / 1000000.0d, value.getCurrencyCode());
			} catch (Exception ignore) {
			}
		}

		@Override
		public void onAdLoaded(InterstitialAd loadedAd) {
			super.onAdLoaded(loadedAd);
			// Ends the show thread's wait for this load.
			loadSemaphore.release();
			interstitialAd = loadedAd;
			interstitialAd.setOnPaidEventListener(this::reportInterstitialPaidEvent);
			interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
				@Override
				public void onAdDismissedFullScreenContent() {
					// Clearing the ad prevents showing it twice; the release lets the waiting show
					// thread call the AdShowCallback.
					interstitialAd = null;
					showSemaphore.release();
					Timber.tag("TAG").d("The ad was dismissed.");
				}

				@Override
				public void onAdFailedToShowFullScreenContent(AdError adError) {
					interstitialAd = null;
					showSemaphore.release();
					Timber.tag("TAG").d("The ad failed to show.");
				}

				@Override
				public void onAdShowedFullScreenContent() {
					Timber.tag("TAG").d("The ad was shown.");
				}
			});
		}
		
		@Override
		public void onAdFailedToLoad(LoadAdError error) {
			super.onAdFailedToLoad(error);
			// Code 10 is what AdLoadController uses when ads are blocked or the unit id is null,
			// so those expected failures are not logged as errors.
			if (error.getCode() != 10) {
				AppLogger.getInstance().logObject(this, LogLevel.ERROR, String.format(Locale.US, "Failed to load AD with code %d", error.getCode()));
			}
			// A failed load still releases the permit, so a waiting show does not sit out the full
			// ten seconds; it then finds no ad and reports false.
			interstitialAd = null;
			loadSemaphore.release();
		}
	};

	/**
	 * Used for native loads when the caller passes no AdListener; it only logs failures.
	 */
	private final AdListener adListener = new AdListener() {
		@Override
		public void onAdFailedToLoad(LoadAdError error) {
			super.onAdFailedToLoad(error);
			if (error.getCode() != 10) {
				AppLogger.getInstance().logObject(this, LogLevel.ERROR, String.format(Locale.US, "Failed to load AD with code %d", error.getCode()));
			}
		}
	};

	/**
	 * Same reporting as for interstitials, but the unit name comes from the placement and a
	 * missing response info falls back to "admob".
	 */
	private void reportNativePaidEvent(AdPlacement placement, AdValue value) {
		String adSource, adUnitName;
		try {
			adUnitName = placement.getAdUnitId();
			adSource = "admob";
			if (nativeAd.getResponseInfo() != null) {
				adSource = nativeAd.getResponseInfo().getMediationAdapterClassName();
				if (TextUtils.isEmpty(adSource)) {
					adSource = "admob";
				}
			}
			Revenue.Builder rev = Revenue.newBuilderWithMicros(value.getValueMicros(), Currency.getInstance(value.getCurrencyCode()));
			rev.withProductID(adSource);
			rev.withQuantity(1);
			rev.withPayload("{\"OrderID\":\"" + System.currentTimeMillis() + "\", \"source\":\"" + Referrer.getInstance().getClientId() + "\", \"PrecisionType\":\"" + value.getPrecisionType() + "\", \"AdType\":\"native\"}");
			YandexMetrica.getReporter(Application.getAppContext(), Application.getAppContext().getString(com.ralrilin.cleaner.R.string.appmetrica_api_key)).reportRevenue(rev.build());
			FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(Application.getAppContext());
			Bundle param = new Bundle();
			param.putString("ad_platform", "AdMob"); // 	Ad network platform name.
			param.putString("ad_source", adSource); // 	Ad source name.
			param.putString("ad_format", "nativeAd"); // 	Ad format.
			param.putString("ad_unit_name", adUnitName); // 	Ad unit name.
			double valueNum = ((double) value.getValueMicros()) / 1000000.0d;
			param.putDouble("value", valueNum);
			param.putString("valuemicros", Long.toString(value.getValueMicros()));
			param.putString("currency", value.getCurrencyCode());
			param.putString("precision", Integer.toString(value.getPrecisionType()));
			firebase.logEvent("paid_ad_impression", param);
			AnalyticUtils.INSTANCE.logLtv(Application.getAppContext(), ((double) value.getValueMicros()) / 1000000.0d, value.getCurrencyCode());
			AnalyticUtils.INSTANCE.logRevenue(Application.getAppContext(), ((double) value.getValueMicros()) / 1000000.0d, value.getCurrencyCode());
		} catch (Exception ignore) {
		}
	}

	private NativeAd nativeAd;
	private NativeAdViewModel adViewModel;
	private InterstitialAd interstitialAd;

	/**
	 * Stores the ad, publishes it to the view model and binds its paid events to the placement it
	 * was loaded for.
	 */
	private void attachNativeAd(final AdPlacement placement, NativeAd ad) {
		nativeAd = ad;

		if (this.adViewModel != null) {
			adViewModel.setNativeAd(nativeAd);
		}

		nativeAd.setOnPaidEventListener(value -> reportNativePaidEvent(placement, value));

		if (adViewModel != null) {
			adViewModel.setNativeAd(nativeAd);
		}
	}

	/**
	 * Purchasing the product turns ad loading off for every AdManager, since AdLoadController's
	 * flag is static.
	 */
	public void updateAdPersonalization() {
		AdLoadController.getInstance().setAdsAllowed(!CleanerUtils.isProductPurchased(Application.getAppContext()));
	}

	/**
	 * Destroys the native ad, clears it from the view model and drops the view model; the
	 * interstitial reference is only released.
	 */
	public void destroy() {

		if (this.nativeAd != null) {
			this.nativeAd.destroy();
			this.nativeAd = null;
		}
		if (this.interstitialAd != null) {
			this.interstitialAd = null;
		}
		if (this.adViewModel != null) {
			this.adViewModel.setNativeAd(null);
		}

		this.adViewModel = null;

	}

	/**
	 * Interrupting the show thread sends it to its catch branch, which reports false; clearing the
	 * ad means a later show finds nothing to show.
	 */
	public void cancelPendingShow() {
		if (this.thread != null) {
			this.thread.interrupt();
		}
		this.interstitialAd = null;
	}

	public NativeAd getNativeAd() {
		return nativeAd;
	}

	public void loadNativeAd(final AdPlacement placement) {
		loadNativeAdWithListener(placement, null);
	}

	public void loadNativeAdWithListener(final AdPlacement placement, final NativeAd.OnNativeAdLoadedListener listener) {
		loadNativeAdWithListeners(placement, listener, null);
	}

	/**
	 * With no load listener, NativeAdLoadListener feeds the ad back into this manager. A caller's
	 * own listener gets the ad instead, and nothing is stored here unless the caller calls
	 * setNativeAd. If the activity is gone, nothing loads and no callback fires.
	 */
	public void loadNativeAdWithListeners(final AdPlacement placement, final NativeAd.OnNativeAdLoadedListener listener, final AdListener adListener) {
		final AdListener resultListener = (adListener != null) ? adListener : this.adListener;
		if (listener == null) {
			Activity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			AdLoadController.getInstance().loadNativeAd(activity, new NativeAdLoadListener(this, placement), resultListener, placement);
		} else {
			Activity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			AdLoadController.getInstance().loadNativeAd(activity, listener, resultListener, placement);
		}
	}

	public void loadInterstitial() {
		String interstitialId = placement.getAdUnitId();
		Activity activity = activityRef.get();

		// When this skips the load, loadSemaphore is never released, so a following show waits the
		// full ten seconds, then finds no ad and reports false.
		if (!interstitialId.isEmpty() && activity != null) {
			AdLoadController.getInstance().loadInterstitialAd(activity, interstitialId, interstitialCallback);
		}
	}

	public void showInterstitial(AdShowCallback callback) {
		showInterstitialAsync(true, callback);
	}

	/**
	 * With show false, it still waits for the load, but nothing is shown and the callback gets
	 * false.
	 */
	public void showInterstitialAsync(boolean show, AdShowCallback callback) {
		thread = new Thread(() -> {
			try {
				// Set true only after show() is called, so the callback also reports true when the
				// ad then fails to show.
				AtomicBoolean completedCallback = new AtomicBoolean(false);

				/* wait for load finished */
				loadSemaphore.tryAcquire(10L, TimeUnit.SECONDS);
				// Adds a random pause of 0 to 1000 ms, both inclusive.
				SystemClock.sleep(new Random().nextInt(1001));

				// call in UI thread
				final Activity activity = activityRef.get();
				boolean isActive = false;
				// isActive stays false unless the application is this app's Application subclass,
				// and then nothing is shown.
				if (activity != null && activity.getApplication() instanceof Application) {
					final Application application = (Application) activity.getApplication();
					isActive = application.isActive;
				}

				// If the activity is gone, the thread ends without calling the callback.
				if (activity != null) {
					if (isActive) {
						// The background thread does not wait for this runnable; it goes straight
						// on to showSemaphore.acquire and blocks there.
						activity.runOnUiThread(() -> {
							if (this.interstitialAd != null) {
								if (show) {
									this.interstitialAd.show(activity);
								} else {
									// Not shown: the wait below reports false.
									showSemaphore.release();
									return;
								}
							} else {
								// No ad loaded: the permit is released at once and
								// completedCallback stays false.
								showSemaphore.release();
							}
							completedCallback.set(true);
						});
					} else {
						// Nothing is shown while the app is inactive, so the wait below reports false.
						showSemaphore.release();
					}

					/* wait for show finished */
					showSemaphore.acquire();
					// Runs only after a release, so completedCallback already holds its final
					// value.
					activity.runOnUiThread(() -> callback.onShowFinished(completedCallback.get()));
				}
			} catch (InterruptedException e) {
				// An interrupt during a wait ends here; SystemClock.sleep does not throw, but the
				// interrupt flag it keeps makes the next acquire throw.
				AppLogger.getInstance().logThrowable(this, LogLevel.ERROR, e);
				// release load sem
				loadSemaphore.release();
				// reset show sem: takes a permit this show may have left, without waiting for one
				showSemaphore.tryAcquire();
				final Activity activity = activityRef.get();
				if (activity != null) {
					activity.runOnUiThread(() -> callback.onShowFinished(false));
				}
			}
		});
		thread.start();
	}

	/**
	 * Public entry for NativeAdLoadListener; attachNativeAd does the work.
	 */
	public void setNativeAd(final AdPlacement placement, NativeAd ad) {
		attachNativeAd(placement, ad);
	}
}

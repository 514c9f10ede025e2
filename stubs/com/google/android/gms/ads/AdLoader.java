// Stand-in for com.google.android.gms.ads.AdLoader of Google Mobile Ads (not served here): only what the app calls.
// There is no ad server: every load ends in the listener's onAdFailedToLoad, on the main thread.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {
	private final AdListener adListener;

	private AdLoader(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		if (adListener != null) {
			LoadAdError.postNoFill(adListener::onAdFailedToLoad);
		}
	}

	public static class Builder {
		private AdListener adListener;

		public Builder(Context context, String adUnitId) {
		}

		/**
		 * The listener is dropped, unlike the SDK, which hands each loaded native ad to it.
		 */
		public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
			return this;
		}

		public Builder withAdListener(AdListener listener) {
			adListener = listener;
			return this;
		}

		public AdLoader build() {
			return new AdLoader(adListener);
		}
	}
}

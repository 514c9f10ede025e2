// Stand-in for com.google.android.gms.ads.AdRequest of Google Mobile Ads (not served here): only what the app calls.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
	private AdRequest() {
	}

	public static class Builder {
		/** Network extras (e.g. AdMob's "npa") would go to the ad server; there is none, so they are dropped. */
		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}

// Stand-in for com.google.android.gms.ads.AdListener of Google Mobile Ads (not served here): only what the app calls.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdFailedToLoad(LoadAdError error) {
	}
}

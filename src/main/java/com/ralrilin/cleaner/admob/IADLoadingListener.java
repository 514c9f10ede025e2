/*
 * Callback told whether an interstitial was presented once showing ends.
 */
package com.ralrilin.cleaner.admob;

public interface IADLoadingListener {
	void onInterstitialPresented(boolean isPresented);
}

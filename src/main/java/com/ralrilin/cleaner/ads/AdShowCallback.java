/*
 * Notified on the UI thread when one interstitial show attempt ends.
 */
package com.ralrilin.cleaner.ads;

public interface AdShowCallback {
	void onShowFinished(boolean completed);
}

/*
 * Forwards each native ad the SDK loads to its AdManager, together with the placement it was
 * requested for, so the manager stores it and reports its paid events.
 */
package com.ralrilin.cleaner.ads;

import com.google.android.gms.ads.nativead.NativeAd;

public final class NativeAdLoadListener implements NativeAd.OnNativeAdLoadedListener {
	public final AdManager manager;
	public final AdPlacement placement;

	public NativeAdLoadListener(AdManager manager, AdPlacement placement) {
		this.manager = manager;
		this.placement = placement;
	}

	@Override
	public void onNativeAdLoaded(NativeAd ad) {
		manager.setNativeAd(placement, ad);
	}
}

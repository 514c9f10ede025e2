/*
 * Receives each native ad the loader delivers and hands it straight to the owning OopsFragment's
 * showAd for display.
 */
package com.ralrilin.cleaner.completion;

import com.google.android.gms.ads.nativead.NativeAd;

public final class AdLoadedListener implements NativeAd.OnNativeAdLoadedListener {
    public final OopsFragment owner;

    public AdLoadedListener(OopsFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onNativeAdLoaded(NativeAd it) {
        owner.showAd(it);
    }
}

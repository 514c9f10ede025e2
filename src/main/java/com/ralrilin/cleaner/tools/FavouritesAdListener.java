/*
 * Forwards each loaded native ad to the fragment it was created for, which renders the ad into its
 * banner.
 */
package com.ralrilin.cleaner.tools;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.nativead.NativeAd;

public final class FavouritesAdListener implements NativeAd.OnNativeAdLoadedListener {
    public final FavouritesFragment fragment;

    public FavouritesAdListener(FavouritesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onNativeAdLoaded(@NonNull NativeAd nativeAd) {
        fragment.onAdLoaded(nativeAd);
    }
}

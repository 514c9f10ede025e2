package com.ralrilin.cleaner.viewmodel;

import androidx.lifecycle.l0;

import com.google.android.gms.ads.nativead.NativeAd;

public class NativeAdViewModel extends l0 {
    /**
     * Each ad set here is delivered once, to a single observer.
     */
    private final SingleLiveEvent<NativeAd> nativeAd = new SingleLiveEvent<>();

    public void setNativeAd(NativeAd nativeAdValue) {
        nativeAd.o(nativeAdValue);
    }
}

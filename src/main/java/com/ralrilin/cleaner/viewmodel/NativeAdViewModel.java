/*
 * Holds a native ad in a SingleLiveEvent; setNativeAd must run on the main thread.
 */
package com.ralrilin.cleaner.viewmodel;

import androidx.lifecycle.ViewModel;

import com.google.android.gms.ads.nativead.NativeAd;

public class NativeAdViewModel extends ViewModel {
    private final SingleLiveEvent<NativeAd> nativeAd = new SingleLiveEvent<>();

    public void setNativeAd(NativeAd nativeAdValue) {
        nativeAd.setValue(nativeAdValue);
    }
}

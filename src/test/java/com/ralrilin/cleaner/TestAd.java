/*
 * InterstitialAd stub: show only sets the volatile shown flag, which other threads can read.
 * dismiss invokes the full-screen callback the app set.
 */
package com.ralrilin.cleaner;

import android.app.Activity;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;

/** An interstitial a test hands to the app's own load callback: it records its showing and can be dismissed. */
public class TestAd extends InterstitialAd {
    public volatile boolean shown;
    private FullScreenContentCallback callback;

    @Override
    public String getAdUnitId() {
        return "test";
    }

    @Override
    public ResponseInfo getResponseInfo() {
        return null;
    }

    @Override
    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setOnPaidEventListener(OnPaidEventListener listener) {
    }

    @Override
    public void show(Activity activity) {
        shown = true;
    }

    /**
     * Needs setFullScreenContentCallback to have run first; otherwise callback is null and this
     * throws NullPointerException.
     */
    public void dismiss() {
        callback.onAdDismissedFullScreenContent();
    }
}

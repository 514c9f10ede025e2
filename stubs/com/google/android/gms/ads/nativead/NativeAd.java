// Stand-in for com.google.android.gms.ads.nativead.NativeAd of Google Mobile Ads (not served here): only what the
// app calls. No ad is ever loaded here (see AdLoader), so no instance is ever handed out.
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

public abstract class NativeAd {
	public abstract String getHeadline();

	public abstract String getBody();

	public abstract String getCallToAction();

	public abstract ResponseInfo getResponseInfo();

	public abstract void setOnPaidEventListener(OnPaidEventListener listener);

	public abstract void destroy();

	public interface OnNativeAdLoadedListener {
		void onNativeAdLoaded(NativeAd nativeAd);
	}
}

// Stand-in for com.google.android.gms.ads.nativead.NativeAdView of Google Mobile Ads (not served here): the root
// view of a native ad layout, usable in layouts, with the calls the app makes to register
// an ad's views (no ad is ever loaded here, so they keep nothing).
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
	public NativeAdView(Context context) {
		super(context);
	}

	public NativeAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setMediaView(MediaView mediaView) {
	}

	public void setCallToActionView(View view) {
	}

	public void setNativeAd(NativeAd ad) {
	}
}

// Stand-in for com.google.android.gms.ads.ResponseInfo of Google Mobile Ads (not served here): only what the app calls.
package com.google.android.gms.ads;

public final class ResponseInfo {
	private ResponseInfo() {
	}

	/**
	 * Always null here; the SDK names the adapter that served the ad.
	 */
	public String getMediationAdapterClassName() {
		return null;
	}
}

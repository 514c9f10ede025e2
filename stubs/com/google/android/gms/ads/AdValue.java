// Stand-in for com.google.android.gms.ads.AdValue of Google Mobile Ads (not served here): only what the app calls.
// No ad is ever shown here, so no paid event ever hands one out.
package com.google.android.gms.ads;

public final class AdValue {
	private AdValue() {
	}

	public int getPrecisionType() {
		return 0;
	}

	public String getCurrencyCode() {
		// Fixed here; the SDK gives the paid event's own currency.
		return "USD";
	}

	public long getValueMicros() {
		return 0;
	}
}

// Stand-in for com.google.android.gms.ads.AdError of Google Mobile Ads (not served here): only what the app calls.
package com.google.android.gms.ads;

public class AdError {
	private final int code;
	private final String message;

	/**
	 * The domain is dropped here; the SDK keeps it for getDomain.
	 */
	public AdError(int code, String message, String domain) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	@Override
	public String toString() {
		return code + ": " + message;
	}
}

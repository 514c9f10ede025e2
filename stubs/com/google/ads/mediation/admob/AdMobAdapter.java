// Stand-in for com.google.ads.mediation.admob.AdMobAdapter of Google Mobile Ads (not served here): the app only
// names the class, as the key of AdMob's network extras in an AdRequest.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
	private AdMobAdapter() {
	}
}

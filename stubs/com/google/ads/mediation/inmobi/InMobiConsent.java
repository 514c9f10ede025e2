// Stand-in for com.google.ads.mediation.inmobi.InMobiConsent of the InMobi mediation adapter (not served here):
// the consent setter the app calls. There is no ad network here to hand the consent to.
package com.google.ads.mediation.inmobi;

import org.json.JSONObject;

public final class InMobiConsent {
	private InMobiConsent() {
	}

	public static void updateGDPRConsent(JSONObject consent) {
	}
}

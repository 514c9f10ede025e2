// Stand-in for com.unity3d.ads.metadata.MetaData of Unity Ads (not served here): the consent setter the app
// calls. There is no ad network here to hand the values to.
package com.unity3d.ads.metadata;

import android.content.Context;

public class MetaData {
	public MetaData(Context context) {
	}

	public void set(String key, Object value) {
	}

	public void commit() {
	}
}

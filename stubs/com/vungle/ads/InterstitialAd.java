// Stand-in for Vungle Ads (com.vungle.ads), not the real SDK: an interstitial for a placement.
package com.vungle.ads;

import android.content.Context;

public class InterstitialAd extends BaseAd {
	public InterstitialAd(Context context, String placementId, AdConfig adConfig) {
		super(context, placementId, adConfig, false);
	}
}

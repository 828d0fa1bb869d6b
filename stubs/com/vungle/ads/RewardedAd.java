// Stand-in for Vungle Ads (com.vungle.ads), not the real SDK: a rewarded ad for a placement.
package com.vungle.ads;

import android.content.Context;

public class RewardedAd extends BaseAd {
	public RewardedAd(Context context, String placementId, AdConfig adConfig) {
		super(context, placementId, adConfig, true);
	}
}

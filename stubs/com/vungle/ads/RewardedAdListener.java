// Stand-in for Vungle Ads (com.vungle.ads), not the real SDK: what a rewarded ad reports, with the reward.
package com.vungle.ads;

public interface RewardedAdListener extends BaseAdListener {
	void onAdRewarded(BaseAd baseAd);
}

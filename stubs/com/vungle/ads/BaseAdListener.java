// Stand-in for Vungle Ads (com.vungle.ads), not the real SDK: what a full-screen ad reports.
package com.vungle.ads;

public interface BaseAdListener {
	void onAdLoaded(BaseAd baseAd);

	void onAdFailedToLoad(BaseAd baseAd, VungleError adError);

	void onAdStart(BaseAd baseAd);

	void onAdClicked(BaseAd baseAd);

	void onAdEnd(BaseAd baseAd);

	void onAdFailedToPlay(BaseAd baseAd, VungleError adError);
}

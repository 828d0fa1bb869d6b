// Stand-in for the Audience Network SDK's InterstitialAdListener (not the real SDK): adds shown/dismissed.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
	void onInterstitialDisplayed(Ad ad);

	void onInterstitialDismissed(Ad ad);
}

// Stand-in for the BidMachine SDK's SimpleBannerListener (not the real SDK): banner callbacks that do
// nothing until overridden.
package io.bidmachine.banner;

import io.bidmachine.utils.BMError;

public class SimpleBannerListener {
	public void onAdLoaded(BannerView view) {
	}

	public void onAdLoadFailed(BannerView view, BMError error) {
	}

	public void onAdImpression(BannerView view) {
	}
}

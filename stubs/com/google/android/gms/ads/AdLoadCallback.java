// Stand-in for Google Mobile Ads (com.google.android.gms.ads), not the real SDK: what a load reports.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
	public void onAdLoaded(AdT ad) {
	}

	public void onAdFailedToLoad(LoadAdError error) {
	}
}

// Stand-in for Google Mobile Ads (com.google.android.gms.ads), not the real SDK: an interstitial: load reports a fill (or no fill when
// StandInAds.noFill), show() reports showed, impression, dismissed; each posted.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.cyreno.standin.StandInAds;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
	private final String adUnitId;
	private FullScreenContentCallback callback;

	private InterstitialAd(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public static void load(Context context, String adUnitId, AdRequest request, final InterstitialAdLoadCallback loadCallback) {
		final boolean noFill = StandInAds.noFill;
		final InterstitialAd ad = new InterstitialAd(adUnitId);
		StandInAds.post(new Runnable() {
			@Override
			public void run() {
				if (noFill) {
					loadCallback.onAdFailedToLoad(new LoadAdError(3, "No fill.", "com.google.android.gms.ads"));
				} else {
					loadCallback.onAdLoaded(ad);
				}
			}
		});
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void setFullScreenContentCallback(FullScreenContentCallback callback) {
		this.callback = callback;
	}

	public void show(Activity activity) {
		final FullScreenContentCallback cb = callback;
		if (cb == null) {
			return;
		}
		StandInAds.post(new Runnable() {
			@Override
			public void run() {
				cb.onAdShowedFullScreenContent();
			}
		});
		StandInAds.post(new Runnable() {
			@Override
			public void run() {
				cb.onAdImpression();
			}
		});
		StandInAds.post(new Runnable() {
			@Override
			public void run() {
				cb.onAdDismissedFullScreenContent();
			}
		});
	}
}

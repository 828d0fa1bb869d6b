// Stand-in for Google Mobile Ads (com.google.android.gms.ads), not the real SDK: a rewarded ad: load reports a fill (or no fill when
// StandInAds.noFill), show() reports showed, impression, reward, dismissed; each posted.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.cyreno.standin.StandInAds;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
	private final String adUnitId;
	private FullScreenContentCallback callback;

	private RewardedAd(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public static void load(Context context, String adUnitId, AdRequest request, final RewardedAdLoadCallback loadCallback) {
		final boolean noFill = StandInAds.noFill;
		final RewardedAd ad = new RewardedAd(adUnitId);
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

	/**
	 * show() replays the whole sequence each time it is called, whereas the real SDK shows an ad
	 * only once.
	 */
	public void show(Activity activity, final OnUserEarnedRewardListener rewardListener) {
		final FullScreenContentCallback cb = callback;
		StandInAds.post(new Runnable() {
			@Override
			public void run() {
				if (cb != null) {
					cb.onAdShowedFullScreenContent();
					cb.onAdImpression();
				}
			}
		});
		StandInAds.post(new Runnable() {
			@Override
			public void run() {
				if (rewardListener != null) {
					rewardListener.onUserEarnedReward(new RewardItem() {
						@Override
						public String getType() {
							return "";
						}

						@Override
						public int getAmount() {
							// The amount is always 1 here, whereas the real SDK gives the amount
							// set for the ad unit.
							return 1;
						}
					});
				}
			}
		});
		StandInAds.post(new Runnable() {
			@Override
			public void run() {
				if (cb != null) {
					cb.onAdDismissedFullScreenContent();
				}
			}
		});
	}
}

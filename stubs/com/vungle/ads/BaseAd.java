// Stand-in for Vungle Ads (com.vungle.ads), not the real SDK: a full-screen ad for a placement: load(markup) reports a fill (or
// no fill when StandInAds.noFill); play() reports start, then (rewarded) the reward, then end; each
// posted.
package com.vungle.ads;

import android.content.Context;

import com.cyreno.standin.StandInAds;

public abstract class BaseAd {
	private final String placementId;
	private final boolean rewarded;
	private BaseAdListener adListener;
	private boolean loaded;

	BaseAd(Context context, String placementId, AdConfig adConfig, boolean rewarded) {
		this.placementId = placementId;
		this.rewarded = rewarded;
	}

	public String getPlacementId() {
		return placementId;
	}

	public void setAdListener(BaseAdListener adListener) {
		this.adListener = adListener;
	}

	public void load(String adMarkup) {
		final boolean noFill = StandInAds.noFill;
		StandInAds.post(new Runnable() {
			@Override
			public void run() {
				loaded = !noFill;
				if (adListener == null) {
					return;
				}
				if (noFill) {
					adListener.onAdFailedToLoad(BaseAd.this, new VungleError(10001, "No fill"));
				} else {
					adListener.onAdLoaded(BaseAd.this);
				}
			}
		});
	}

	public boolean canPlayAd() {
		return loaded;
	}

	/**
	 * Plays even when no ad is loaded and never calls onAdFailedToPlay, whereas Vungle reports a
	 * play failure when canPlayAd() is false.
	 */
	public void play() {
		final BaseAdListener listener = adListener;
		loaded = false;
		if (listener == null) {
			return;
		}
		StandInAds.post(new Runnable() {
			@Override
			public void run() {
				listener.onAdStart(BaseAd.this);
			}
		});
		if (rewarded && listener instanceof RewardedAdListener) {
			StandInAds.post(new Runnable() {
				@Override
				public void run() {
					((RewardedAdListener) listener).onAdRewarded(BaseAd.this);
				}
			});
		}
		StandInAds.post(new Runnable() {
			@Override
			public void run() {
				listener.onAdEnd(BaseAd.this);
			}
		});
	}
}

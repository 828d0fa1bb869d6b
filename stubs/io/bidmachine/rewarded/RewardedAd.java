// Stand-in for the BidMachine SDK's RewardedAd (not the real SDK): a load reports a fill (or, with
// StandInAds.noFill, a no-fill error) posted on the main thread; show() reports shown, impression,
// rewarded, then closed, each posted, or with StandInAds.showFails a show failure.
package io.bidmachine.rewarded;

import android.content.Context;

import com.cyreno.standin.StandInAds;

import io.bidmachine.utils.BMError;

public class RewardedAd {
	private SimpleRewardedListener listener;
	private boolean loaded;
	private boolean used;

	public RewardedAd(Context context) {
	}

	public RewardedAd setListener(SimpleRewardedListener listener) {
		this.listener = listener;
		return this;
	}

	public RewardedAd load(final RewardedRequest request) {
		loaded = false;
		used = false;
		StandInAds.post(new Runnable() {
			public void run() {
				SimpleRewardedListener l = listener;
				if (l == null || used) return;
				if (request.runAuction() == null) {
					l.onAdLoadFailed(RewardedAd.this, BMError.NoFill);
				} else {
					loaded = true;
					l.onAdLoaded(RewardedAd.this);
				}
			}
		});
		return this;
	}

	/**
	 * Always false here, unlike the SDK, where a loaded ad can expire before it is shown.
	 */
	public boolean isExpired() {
		return false;
	}

	public boolean canShow() {
		return loaded && !used;
	}

	public void show() {
		final SimpleRewardedListener l = listener;
		if (!canShow() || StandInAds.showFails) {
			if (l != null) {
				StandInAds.post(new Runnable() {
					public void run() {
						l.onAdShowFailed(RewardedAd.this, BMError.ShowFailed);
					}
				});
			}
			return;
		}
		used = true;
		if (l == null) return;
		StandInAds.post(new Runnable() {
			public void run() {
				l.onAdShown(RewardedAd.this);
			}
		});
		StandInAds.post(new Runnable() {
			public void run() {
				l.onAdImpression(RewardedAd.this);
			}
		});
		StandInAds.post(new Runnable() {
			public void run() {
				l.onAdRewarded(RewardedAd.this);
			}
		});
		StandInAds.post(new Runnable() {
			public void run() {
				// Always true here; in the SDK, finished tells whether the ad ran to its end.
				l.onAdClosed(RewardedAd.this, true);
			}
		});
	}

	public void destroy() {
		listener = null;
		loaded = false;
		used = true;
	}
}

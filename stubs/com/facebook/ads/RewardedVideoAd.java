// Stand-in for the Audience Network SDK's RewardedVideoAd (not the real SDK): a load reports a fill (or,
// with StandInAds.noFill, a no-fill error) posted on the main thread; show() reports impression,
// completed, then closed, each posted.
package com.facebook.ads;

import android.content.Context;

import com.cyreno.standin.StandInAds;

public class RewardedVideoAd implements Ad {
	private RewardedVideoAdListener listener;
	private boolean loaded;
	private boolean invalidated;

	public RewardedVideoAd(Context context, String placementId) {
	}

	public RewardedVideoAdLoadConfigBuilder buildLoadAdConfig() {
		return new RewardedVideoAdLoadConfigBuilder();
	}

	public void loadAd(RewardedVideoLoadAdConfig config) {
		listener = config.listener;
		loaded = false;
		StandInAds.post(new Runnable() {
			public void run() {
				RewardedVideoAdListener l = listener;
				if (l == null) return;
				if (StandInAds.noFill) {
					l.onError(RewardedVideoAd.this, AdError.noFill());
				} else {
					loaded = true;
					invalidated = false;
					l.onAdLoaded(RewardedVideoAd.this);
				}
			}
		});
	}

	public boolean isAdLoaded() {
		return loaded;
	}

	public boolean isAdInvalidated() {
		return invalidated;
	}

	public boolean show() {
		if (!loaded || invalidated) return false;
		loaded = false;
		invalidated = true;
		final RewardedVideoAdListener l = listener;
		if (l != null) {
			StandInAds.post(new Runnable() {
				public void run() {
					l.onLoggingImpression(RewardedVideoAd.this);
				}
			});
			StandInAds.post(new Runnable() {
				public void run() {
					l.onRewardedVideoCompleted();
				}
			});
			StandInAds.post(new Runnable() {
				public void run() {
					l.onRewardedVideoClosed();
				}
			});
		}
		return true;
	}

	public void destroy() {
		listener = null;
		loaded = false;
		invalidated = true;
	}

	public static class RewardedVideoAdLoadConfigBuilder {
		private RewardedVideoAdListener listener;

		private String bid;

		public RewardedVideoAdLoadConfigBuilder withBid(String bid) {
			this.bid = bid;
			return this;
		}

		public RewardedVideoAdLoadConfigBuilder withAdListener(RewardedVideoAdListener listener) {
			this.listener = listener;
			return this;
		}

		public RewardedVideoLoadAdConfig build() {
			return new RewardedVideoLoadAdConfig(listener);
		}
	}

	public static class RewardedVideoLoadAdConfig {
		private final RewardedVideoAdListener listener;

		RewardedVideoLoadAdConfig(RewardedVideoAdListener listener) {
			this.listener = listener;
		}
	}
}

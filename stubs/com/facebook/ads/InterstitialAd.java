// Stand-in for the Audience Network SDK's InterstitialAd (not the real SDK): a load reports a fill (or,
// with StandInAds.noFill, a no-fill error) posted on the main thread; show() reports displayed,
// impression, then dismissed, each posted.
package com.facebook.ads;

import android.content.Context;

import com.cyreno.standin.StandInAds;

public class InterstitialAd implements Ad {
	private InterstitialAdListener listener;
	private boolean loaded;
	private boolean invalidated;

	public InterstitialAd(Context context, String placementId) {
	}

	public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
		return new InterstitialAdLoadConfigBuilder();
	}

	public void loadAd(InterstitialLoadAdConfig config) {
		listener = config.listener;
		loaded = false;
		StandInAds.post(new Runnable() {
			public void run() {
				InterstitialAdListener l = listener;
				if (l == null) return;
				if (StandInAds.noFill) {
					l.onError(InterstitialAd.this, AdError.noFill());
				} else {
					loaded = true;
					invalidated = false;
					l.onAdLoaded(InterstitialAd.this);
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
		final InterstitialAdListener l = listener;
		if (l != null) {
			StandInAds.post(new Runnable() {
				public void run() {
					l.onInterstitialDisplayed(InterstitialAd.this);
				}
			});
			StandInAds.post(new Runnable() {
				public void run() {
					l.onLoggingImpression(InterstitialAd.this);
				}
			});
			StandInAds.post(new Runnable() {
				public void run() {
					l.onInterstitialDismissed(InterstitialAd.this);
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

	public static class InterstitialAdLoadConfigBuilder {
		private InterstitialAdListener listener;

		private String bid;

		public InterstitialAdLoadConfigBuilder withBid(String bid) {
			this.bid = bid;
			return this;
		}

		public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener) {
			this.listener = listener;
			return this;
		}

		public InterstitialLoadAdConfig build() {
			return new InterstitialLoadAdConfig(listener);
		}
	}

	public static class InterstitialLoadAdConfig {
		private final InterstitialAdListener listener;

		InterstitialLoadAdConfig(InterstitialAdListener listener) {
			this.listener = listener;
		}
	}
}

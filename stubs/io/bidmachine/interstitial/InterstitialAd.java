// Stand-in for the BidMachine SDK's InterstitialAd (not the real SDK): a load reports a fill (or, with
// StandInAds.noFill, a no-fill error) posted on the main thread; show() reports shown, impression,
// then closed, each posted.
package io.bidmachine.interstitial;

import android.content.Context;

import com.cyreno.standin.StandInAds;

import io.bidmachine.utils.BMError;

public class InterstitialAd {
	private InterstitialListener listener;
	private boolean loaded;
	private boolean used;

	public InterstitialAd(Context context) {
	}

	public InterstitialAd setListener(InterstitialListener listener) {
		this.listener = listener;
		return this;
	}

	public InterstitialAd load(final InterstitialRequest request) {
		loaded = false;
		used = false;
		StandInAds.post(new Runnable() {
			public void run() {
				InterstitialListener l = listener;
				if (l == null || used) return;
				if (request.runAuction() == null) {
					l.onAdLoadFailed(InterstitialAd.this, BMError.NoFill);
				} else {
					loaded = true;
					l.onAdLoaded(InterstitialAd.this);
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
		final InterstitialListener l = listener;
		if (!canShow()) {
			if (l != null) {
				StandInAds.post(new Runnable() {
					public void run() {
						l.onAdShowFailed(InterstitialAd.this, BMError.ShowFailed);
					}
				});
			}
			return;
		}
		used = true;
		if (l == null) return;
		StandInAds.post(new Runnable() {
			public void run() {
				l.onAdShown(InterstitialAd.this);
			}
		});
		StandInAds.post(new Runnable() {
			public void run() {
				l.onAdImpression(InterstitialAd.this);
			}
		});
		StandInAds.post(new Runnable() {
			public void run() {
				// Always true here; in the SDK, finished tells whether the ad ran to its end.
				l.onAdClosed(InterstitialAd.this, true);
			}
		});
	}

	public void destroy() {
		listener = null;
		loaded = false;
		used = true;
	}
}

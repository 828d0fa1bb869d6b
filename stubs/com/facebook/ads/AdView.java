// Stand-in for the Audience Network SDK's AdView (not the real SDK): a banner view whose load reports
// loaded then impression (or, with StandInAds.noFill, a no-fill error), posted on the main thread.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.cyreno.standin.StandInAds;

public class AdView extends FrameLayout implements Ad {
	private AdListener listener;

	public AdView(Context context, String placementId, AdSize adSize) {
		super(context);
	}

	public AdViewLoadConfigBuilder buildLoadAdConfig() {
		return new AdViewLoadConfigBuilder();
	}

	public void loadAd(AdViewLoadConfig config) {
		listener = config.listener;
		StandInAds.post(new Runnable() {
			public void run() {
				AdListener l = listener;
				if (l == null) return;
				if (StandInAds.noFill) {
					l.onError(AdView.this, AdError.noFill());
				} else {
					l.onAdLoaded(AdView.this);
					StandInAds.post(new Runnable() {
						public void run() {
							AdListener l = listener;
							if (l != null) l.onLoggingImpression(AdView.this);
						}
					});
				}
			}
		});
	}

	public void destroy() {
		listener = null;
	}

	public static class AdViewLoadConfigBuilder {
		private AdListener listener;

		public AdViewLoadConfigBuilder withAdListener(AdListener listener) {
			this.listener = listener;
			return this;
		}

		public AdViewLoadConfig build() {
			return new AdViewLoadConfig(listener);
		}
	}

	public static class AdViewLoadConfig {
		private final AdListener listener;

		AdViewLoadConfig(AdListener listener) {
			this.listener = listener;
		}
	}
}

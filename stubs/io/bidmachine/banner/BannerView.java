// Stand-in for the BidMachine SDK's BannerView (not the real SDK): a banner view whose load reports
// loaded then impression (or, with StandInAds.noFill, a no-fill error), posted on the main thread.
package io.bidmachine.banner;

import android.content.Context;
import android.widget.FrameLayout;

import com.cyreno.standin.StandInAds;

import io.bidmachine.models.AuctionResult;
import io.bidmachine.utils.BMError;

public class BannerView extends FrameLayout {
	private SimpleBannerListener listener;
	private BannerRequest request;

	public BannerView(Context context) {
		super(context);
	}

	public BannerView setListener(SimpleBannerListener listener) {
		this.listener = listener;
		return this;
	}

	public void load(final BannerRequest request) {
		this.request = request;
		StandInAds.post(new Runnable() {
			public void run() {
				SimpleBannerListener l = listener;
				if (l == null) return;
				if (request.runAuction() == null) {
					l.onAdLoadFailed(BannerView.this, BMError.NoFill);
					return;
				}
				l.onAdLoaded(BannerView.this);
				// Impression follows load at once, even for a detached or hidden view, unlike
				// BidMachine, which waits until the banner is shown.
				StandInAds.post(new Runnable() {
					public void run() {
						SimpleBannerListener l = listener;
						if (l != null) l.onAdImpression(BannerView.this);
					}
				});
			}
		});
	}

	public AuctionResult getAuctionResult() {
		return request != null ? request.getAuctionResult() : null;
	}

	public void destroy() {
		listener = null;
	}
}

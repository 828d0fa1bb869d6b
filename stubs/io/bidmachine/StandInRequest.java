// Part of the BidMachine SDK stand-in (not the real SDK): what the banner, interstitial and rewarded
// requests share. The auction prices the ad at the request's highest floor (0.10 when there is none)
// and gives no result when StandInAds.noFill is set.
package io.bidmachine;

import android.content.Context;

import com.cyreno.standin.StandInAds;

import io.bidmachine.models.AuctionResult;

public abstract class StandInRequest {
	protected PriceFloorParams priceFloorParams;
	protected String placementId;
	private AuctionResult auctionResult;
	private boolean auctioned;

	public void request(Context context) {
		runAuction();
	}

	public AuctionResult getAuctionResult() {
		return auctionResult;
	}

	/** Runs the auction once and returns its result, null for no fill. */
	public AuctionResult runAuction() {
		if (!auctioned) {
			auctioned = true;
			if (!StandInAds.noFill) {
				double floor = priceFloorParams != null ? priceFloorParams.getHighestFloor() : 0.0;
				double price = floor > 0 ? floor : 0.10;
				auctionResult = new AuctionResult(price, "stand-in", new String[]{"example.com"}, placementId);
			}
		}
		return auctionResult;
	}
}

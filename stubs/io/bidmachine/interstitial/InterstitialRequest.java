// Stand-in for the BidMachine SDK's InterstitialRequest (not the real SDK): floor and placement of an
// interstitial auction.
package io.bidmachine.interstitial;

import io.bidmachine.PriceFloorParams;
import io.bidmachine.StandInRequest;

public class InterstitialRequest extends StandInRequest {
	public static class Builder {
		private final InterstitialRequest request = new InterstitialRequest();

		public Builder setPriceFloorParams(PriceFloorParams params) {
			request.priceFloorParams = params;
			return this;
		}

		public Builder setPlacementId(String placementId) {
			request.placementId = placementId;
			return this;
		}

		public InterstitialRequest build() {
			return request;
		}
	}
}

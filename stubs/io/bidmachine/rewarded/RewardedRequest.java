// Stand-in for the BidMachine SDK's RewardedRequest (not the real SDK): floor and placement of a
// rewarded auction.
package io.bidmachine.rewarded;

import io.bidmachine.PriceFloorParams;
import io.bidmachine.StandInRequest;

public class RewardedRequest extends StandInRequest {
	public static class Builder {
		private final RewardedRequest request = new RewardedRequest();

		public Builder setPriceFloorParams(PriceFloorParams params) {
			request.priceFloorParams = params;
			return this;
		}

		public Builder setPlacementId(String placementId) {
			request.placementId = placementId;
			return this;
		}

		public RewardedRequest build() {
			return request;
		}
	}
}

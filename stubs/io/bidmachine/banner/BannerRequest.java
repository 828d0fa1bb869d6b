// Stand-in for the BidMachine SDK's BannerRequest (not the real SDK): floor, size and placement of a
// banner auction.
package io.bidmachine.banner;

import io.bidmachine.PriceFloorParams;
import io.bidmachine.StandInRequest;

public class BannerRequest extends StandInRequest {
	private BannerSize size;

	public static class Builder {
		private final BannerRequest request = new BannerRequest();

		public Builder setPriceFloorParams(PriceFloorParams params) {
			request.priceFloorParams = params;
			return this;
		}

		public Builder setSize(BannerSize size) {
			request.size = size;
			return this;
		}

		public Builder setPlacementId(String placementId) {
			request.placementId = placementId;
			return this;
		}

		public BannerRequest build() {
			return request;
		}
	}
}

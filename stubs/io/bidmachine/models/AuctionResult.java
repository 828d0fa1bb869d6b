// Stand-in for the BidMachine SDK's AuctionResult (not the real SDK): price, demand source and
// advertiser domains of a won auction.
package io.bidmachine.models;

import java.util.Arrays;

public class AuctionResult {
	private final double price;
	private final String demandSource;
	private final String[] adDomains;
	private final String placementId;

	public AuctionResult(double price, String demandSource, String[] adDomains, String placementId) {
		this.price = price;
		this.demandSource = demandSource;
		this.adDomains = adDomains;
		this.placementId = placementId;
	}

	public double getPrice() {
		return price;
	}

	public String getDemandSource() {
		return demandSource;
	}

	public String[] getAdDomains() {
		return adDomains;
	}

	@Override
	public String toString() {
		return "AuctionResult{price=" + price + ", demandSource=" + demandSource + ", adDomains="
				+ Arrays.toString(adDomains) + ", placementId=" + placementId + "}";
	}
}

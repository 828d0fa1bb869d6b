// Stand-in for the BidMachine SDK's PriceFloorParams (not the real SDK): the floors of a request.
package io.bidmachine;

public class PriceFloorParams {
	private double highest;
	private boolean any;

	public PriceFloorParams addPriceFloor(double floor) {
		if (!any || floor > highest) highest = floor;
		any = true;
		return this;
	}

	/** The highest floor added, or 0 when none. */
	public double getHighestFloor() {
		return any ? highest : 0.0;
	}
}

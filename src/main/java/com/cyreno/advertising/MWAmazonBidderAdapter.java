/*
 * An abstract subclass of MWAdNetAdapter that adds two package-private methods, both with empty
 * bodies.
 */
package com.cyreno.advertising;

// Amazon bidder: only the two calls the controller makes; this code holds no Amazon network code, so the class cannot be instantiated as a source.

public abstract class MWAmazonBidderAdapter extends MWAdNetAdapter {

	void requestAmazonBid() {
	}

	String getAmazonKeywords(double price) {
		// Always null, whatever the price.
		return null;
	}
}

/*
 * A plain holder of public strings; toString joins them as key=value pairs, printing null for any
 * unset field.
 */
package com.cyreno.advertising;

// Bid details of one loaded MWX2 ad: bidder, advertiser domain, bid and charge price, ad type.

public class MWMoPubAdInfo {

	public String bidderName;
	public String adDomain;
	public String bidPrice;
	public String chargePrice;
	public String adType;

	@Override
	public String toString() {
		return "bidder=" + bidderName + " adomain=" + adDomain + " bidprice=" + bidPrice
				+ " chargeprice=" + chargePrice + " adtype=" + adType;
	}
}

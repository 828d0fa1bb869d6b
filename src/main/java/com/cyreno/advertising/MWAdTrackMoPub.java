package com.cyreno.advertising;

// Records the bid details of loaded MWX2 ads under their ad unit id, read from the query of the
// response's impression tracker URL (bidder, adomain, bidprice, chargeprice, adtype).

import android.net.Uri;

import com.cyreno.mwx2.internal.AdResponse;

import java.util.HashMap;

public class MWAdTrackMoPub {

	public static boolean TrackMoPub;

	private static final HashMap<String, MWMoPubAdInfo> responses = new HashMap<String, MWMoPubAdInfo>();

	public static synchronized void trackResponse(AdResponse response) {
		if (!TrackMoPub || response == null || response.getUrl() == null)
			return;
		try {
			String adUnitId = Uri.parse(response.getUrl()).getQueryParameter("id");
			if (adUnitId == null)
				return;
			MWMoPubAdInfo info = new MWMoPubAdInfo();
			String imp = response.getImpressionTrackingUrl();
			if (imp != null) {
				Uri u = Uri.parse(imp);
				info.bidderName = u.getQueryParameter("bidder");
				info.adDomain = u.getQueryParameter("adomain");
				info.bidPrice = u.getQueryParameter("bidprice");
				info.chargePrice = u.getQueryParameter("chargeprice");
				info.adType = u.getQueryParameter("adtype");
			}
			responses.put(adUnitId, info);
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public static synchronized MWMoPubAdInfo getResponse(String adUnitId) {
		if (!TrackMoPub || adUnitId == null)
			return null;
		return responses.get(adUnitId);
	}
}

/*
 * Runs MWMWX2Adapter sources inside one interstitial tier through the controller, and checks the
 * ad-request payload, the reported price, and how the bidder tier refreshes losing sources.
 * start() turns each "unit:refresh" argument into a source and a weight-1 tier entry, then
 * publishes the params. It waits until every source is ready and no longer refreshing and the
 * interstitial is ready. source() looks adapters up by their "MWX2 <unit>" name, and nurl() counts
 * /track/nurl hits whose id ends with a unit. tearDown resets the static StandInAds.noFill and
 * MWAdTrackMoPub.TrackMoPub flags, because they outlive a single test.
 */
package com.cyreno.advertising;

import com.cyreno.standin.StandInAds;
import com.cyreno.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** MWMWX2Adapter in an interstitial tier, through the controller. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class MWX2AdapterTest {
	StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = TestGame.reset();
	}

	@After
	public void tearDown() {
		// Static flags outlive the test, so both go back to their defaults here.
		StandInAds.noFill = false;
		MWAdTrackMoPub.TrackMoPub = false;
	}

	// A game whose only tier holds MWX2 sources ("unit:refresh", named "MWX2 <unit>"), each with FAN,
	// Unity, Vungle and Google bidding configured.
	MWAdNetController start(boolean bidderTier, String... units) throws Exception {
		JSONObject params = new JSONObject(server.paramsJson());
		JSONArray sources = new JSONArray(), tierSources = new JSONArray();
		for (String u : units) {
			// For "12:1", unit is "12" and refresh is 1. The netid ends with the unit, which is
			// what nurl() and the id checks match on.
			String unit = u.split(":")[0];
			sources.put(new JSONObject().put("class", "MWMWX2Adapter").put("name", "MWX2 " + unit)
					.put("netid", "57a0d000-0000-4000-8000-0000000000" + unit).put("primaryhost", server.host())
					.put("pricefloor", "0.01").put("attempts", 9).put("refresh", Integer.parseInt(u.split(":")[1]))
					.put("appid", "fan-app").put("zoneid", "fan-zone")
					.put("unitygameid", "unity-game").put("unityplacement", "unity-pl")
					.put("vungleappid", "vungle-app").put("vungleplacement", "vungle-pl")
					.put("googleplacement", "google-pl"));
			tierSources.put(new JSONObject().put("name", "MWX2 " + unit).put("weight", 1));
		}
		params.put("Sources", sources);
		params.put("Tiers", new JSONArray().put(new JSONObject().put("name", "Interstitial").put("priority", 1)
				.put("bidder", bidderTier ? 1 : 0).put("sources", tierSources)));
		// An empty Backup leaves the tier's sources as the only ads.
		params.put("Backup", new JSONArray());
		// For units "11:0" and "12:1" the file is "mwx2-11_0-12_1.json", so each combination gets
		// its own URL.
		String name = "mwx2-" + String.join("-", units).replace(":", "_") + ".json";
		server.putParams(name, params.toString());

		MWAdNetController c = new MWAdNetController(TestGame.start(), server.url("/params/" + name), null, true, false);
		for (String u : units)
			assertTrue(u, TestGame.until(() -> source(c, u) != null && source(c, u).isAdReady() && !source(c, u).refreshing));
		assertTrue(TestGame.until(() -> c.isInterstitialReady()));
		return c;
	}

	static MWAdNetAdapter source(MWAdNetController c, String unit) {
		HashMap<String, MWAdNetAdapter> sources = c.getSourcesByName();
		// Null until the controller has its sources map. Only the part before ":" is used, so "12"
		// and "12:0" find the same source.
		return sources == null ? null : sources.get("MWX2 " + unit.split(":")[0]);
	}

	// Request and ready, the price from MWAdTrackMoPub, and the bidding tokens the adapter adds.
	@Test
	public void requestCarriesTokensAndPriceComesFromTrackMoPub() throws Exception {
		MWAdNetAdapter a = source(start(false, "12:0"), "12"); // a Unity bid
		// Loading this source must have switched the tracking flag on.
		assertTrue(MWAdTrackMoPub.TrackMoPub);
		assertEquals(2.60, a.getAdPrice(), 0.0001); // the unit's chargeprice, not the 0.01 floor
		assertEquals("unity", a.bidderName());

		List<StandInServer.Hit> requests = server.hits("/ads/adserver/m/ad");
		// The last ad request is the one that produced the ad being checked.
		StandInServer.Hit request = requests.get(requests.size() - 1);
		JSONObject body = new JSONObject(request.body);
		JSONObject unity = body.getJSONObject("unity"), vungle = body.getJSONObject("vungle"), google = body.getJSONObject("google");
		assertFalse(unity.getString("token").isEmpty());
		assertEquals("unity-pl", unity.getString("placement"));
		assertEquals("unity-game", unity.getString("appid"));
		assertFalse(vungle.getString("token").isEmpty());
		assertEquals("vungle-pl", vungle.getString("placement"));
		assertEquals("vungle-app", vungle.getString("appid"));
		assertEquals("7.1.0", vungle.getString("sdkver"));
		assertFalse(google.getString("token").isEmpty());
		assertEquals("google-pl", google.getString("placement"));
		assertTrue(google.has("is_hybrid_setup"));
		// q holds colon-joined keys and values. The FAN token, app and placement travel there
		// rather than in the body.
		String q = request.param("q");
		assertTrue(q, q.contains("fbtoken:" + a.controller.FBToken));
		assertTrue(q, q.contains("fbappid:fan-app") && q.contains("fbplacement:fan-zone"));
		assertTrue(q, q.contains("mwbidprice:"));
	}

	// The bidder tier asks the ready sources below the highest bid to refresh. Refresh 1 discards
	// the ad (loss notice) and requests anew; 2 keeps it until the new one loads, or restores it when
	// none comes; 3 also leaves out the token of the kept ad's network.
	@Test
	public void refreshOptions() throws Exception {
		MWAdNetController c = start(true, "11:0", "12:1", "13:2", "14:3"); // FAN 2.80 over Unity, Vungle, Google
		// opt1, opt2 and opt3 use refresh 1, 2 and 3. Unit 11, with refresh 0, is the top bid and
		// is never refreshed.
		MWAdNetAdapter opt1 = source(c, "12"), opt2 = source(c, "13"), opt3 = source(c, "14");
		// Baseline count, so only requests made by the refresh below are examined.
		int adRequests = server.hits("/ads/adserver/m/ad").size();
		int n12 = nurl("12"), n13 = nurl("13"), n14 = nurl("14"); // the tier may have refreshed them already
		c.bidderTier.findHighestBidder(true);
		// Checked right after the call: all three losers are not ready while their refreshes are
		// in flight.
		assertFalse(opt1.isAdReady() || opt2.isAdReady() || opt3.isAdReady());
		assertTrue(TestGame.until(() -> opt1.isAdReady() && opt2.isAdReady() && opt3.isAdReady()));
		// Each loser gets exactly one more nurl hit from this round. Unit 11 has none at all.
		assertTrue(TestGame.until(() -> nurl("12") == n12 + 1 && nurl("13") == n13 + 1 && nurl("14") == n14 + 1));
		assertEquals(0, nurl("11"));
		// Exactly three new requests, one per loser. Only unit 14 (refresh 3) omits google, while
		// every request still carries unity, vungle and an fbtoken.
		List<StandInServer.Hit> refreshes = server.hits("/ads/adserver/m/ad").subList(adRequests, server.hits("/ads/adserver/m/ad").size());
		assertEquals(3, refreshes.size());
		for (StandInServer.Hit h : refreshes) {
			JSONObject body = new JSONObject(h.body);
			boolean excluded = h.param("id").endsWith("14");
			assertEquals(h.param("id"), !excluded, body.has("google"));
			assertTrue(h.param("id"), body.has("unity") && body.has("vungle") && h.param("q").contains("fbtoken:"));
		}

		StandInAds.noFill = true; // the next refreshes get no ad: 2 and 3 bring back the kept one
		c.bidderTier.findHighestBidder(true);
		// At least three failures must be tracked, one for each refreshed source.
		assertTrue(TestGame.until(() -> server.hits("/track/fail").size() >= 3));
		TestGame.run(1000);
		// Refresh 1 already discarded its ad, so nothing comes back. Refresh 2 and 3 restore the
		// kept ad, and opt2 keeps its old 2.30 price.
		assertFalse(opt1.isAdReady());
		assertTrue(opt2.isAdReady() && opt3.isAdReady());
		assertEquals(2.30, opt2.getAdPrice(), 0.0001);
	}

	/**
	 * Counts nurl hits for one unit by the id suffix that start() put in each netid.
	 */
	private int nurl(String unit) {
		int n = 0;
		for (StandInServer.Hit h : server.hits("/track/nurl"))
			if (h.param("id").endsWith(unit))
				n++;
		return n;
	}
}

/*
 * Tests MWX2 interstitial and rewarded ads whose responses go to a full-screen bidder, using the
 * MWXAdsTest helpers and their shared StandInServer. Ads built with MWXAdsTest.interstitial or
 * rewardable record their listener callbacks as strings in heard. Each test loads an ad, waits
 * with until, shows it, and checks trackers through hit(). After a bidder ad has been shown, the
 * same object is loaded again with an HTML payload to check that it switches to the MRAID screen.
 */
package com.cyreno.mwx2;

import android.app.Activity;
import android.content.Intent;

import com.cyreno.advertising.PageWebView;
import com.cyreno.mwx2.internal.AdResponse;
import com.cyreno.mwx2.internal.MWFullScreenBidderListener;
import com.cyreno.mwx2.internal.mraid.MraidInterstitialActivity;
import com.cyreno.standin.StandInAds;
import com.cyreno.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.cyreno.mwx2.MWXAdsTest.UNIT;
import static com.cyreno.mwx2.MWXAdsTest.run;
import static com.cyreno.mwx2.MWXAdsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MWX2 full-screen bidders: responses marked FAN, unity, vungle or google. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class FullScreenBiddersTest {
	/**
	 * One html ad with a minimal page, which loadAdPayload takes in place of a server answer.
	 */
	static final String HTML = "{\"ads\":[{\"headers\":[{\"X-Adtype\":\"html\"}],\"payload\":\"<html><body>html ad</body></html>\"}]}";
	StandInServer server;
	Activity activity;
	final List<String> heard = Collections.synchronizedList(new ArrayList<>());

	@Before
	public void setUp() throws Exception {
		// The server is shared with MWXAdsTest and started by whichever test class runs first.
		if (MWXAdsTest.server == null)
			MWXAdsTest.server = StandInServer.start();
		server = MWXAdsTest.server;
		server.clearHits();
		StandInAds.noFill = false;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		StandInAds.noFill = false;
	}

	// Each network's interstitial loads through its bidder and is shown; trackers hit, dismissal heard.
	@Test
	public void interstitialForEachNetworkLoadsAndShows() throws Exception {
		// Each unit suffix gives a response for which exactly one of the four is*Ad checks below
		// is true.
		for (String unit : new String[] { "11", "12", "13", "14" }) {
			heard.clear();
			MWXInterstitial ad = MWXAdsTest.interstitial(activity, heard, unit);
			ad.loadAd();
			assertTrue(unit, until(() -> heard.contains("loaded")));
			assertTrue(unit, ad.isAdReady());
			AdResponse r = ad.getAdResponse();
			assertEquals(unit, "11".equals(unit), r.isFANAd());
			assertEquals(unit, "12".equals(unit), r.isUnityAd());
			assertEquals(unit, "13".equals(unit), r.isVungleAd());
			assertEquals(unit, "14".equals(unit), r.isGoogleAd());

			ad.showAd();
			((MWFullScreenBidderListener) ad).fullScreenClick(); // the network reports a click while shown
			assertTrue(unit, until(() -> heard.contains("dismissed")));
			// All three trackers must be hit for this unit; hit() matches unit ids by suffix.
			assertTrue(unit, until(() -> hit("/track/imp", unit) && hit("/track/click", unit) && hit("/track/mwx", unit)));
			// Showing uses up the ad.
			assertFalse(unit, ad.isAdReady());

			// loaded again with an HTML ad, the same ad shows that on the MRAID screen
			heard.clear();
			ad.loadAdPayload(HTML);
			// The page has to finish before loaded is heard.
			MWXAdsTest.finishPage(ad);
			assertTrue(unit, until(() -> heard.contains("loaded")));
			ad.showAd();
			// This reads the next started activity, so each pass of the loop checks its own
			// intent.
			assertMraidScreenOpened();
		}
		// No fail URL may have fired for any of the four networks.
		assertTrue(server.hits("/track/fail").isEmpty());
	}

	// A rewarded bid grants the response's currency, or the default type and amount.
	@Test
	public void rewardedBidGrantsCurrencyOrDefault() throws Exception {
		MWXRewardable unity = MWXAdsTest.rewardable(activity, heard, "12");
		unity.loadAd();
		assertTrue(until(() -> heard.contains("rewarded loaded")));
		unity.showAd();
		assertTrue(until(() -> heard.contains("rewarded dismissed")));
		// Rewards are recorded as type:amount.
		assertTrue(heard.contains("reward Dollar:1"));
		// shown already, so display() fails: a dismissal without a reward
		heard.clear();
		unity.showAd();
		// The exact list shows that no reward and no other callback came.
		assertEquals("[rewarded dismissed]", heard.toString());
		// loaded again with an HTML ad, it shows on the MRAID screen
		unity.loadAdPayload(HTML);
		MWXAdsTest.finishPage(unity);
		assertTrue(until(() -> heard.contains("rewarded loaded")));
		unity.showAd();
		assertMraidScreenOpened();

		heard.clear();
		// Built by hand: the custom event class makes it a FAN ad, the class data gives the
		// placement, and the rewarded currencies replace the default reward.
		JSONArray headers = new JSONArray()
				.put(new JSONObject().put("X-Custom-Event-Class-Name", "com.cyreno.mwx.FacebookInterstitial"))
				.put(new JSONObject().put("X-Custom-Event-Class-Data", "{\"placement\":\"fan-placement\"}"))
				.put(new JSONObject().put("X-Imptracker", server.url("/track/imp?id=fanpayload")))
				.put(new JSONObject().put("x-rewarded-currencies", "{\"rewards\":[{\"name\":\"Gems\",\"amount\":3}]}"));
		MWXRewardable fan = MWXAdsTest.rewardable(activity, heard, "02");
		fan.loadAdPayload(new JSONObject().put("ads", new JSONArray().put(new JSONObject()
				.put("headers", headers).put("payload", "fan-bid"))).toString());
		assertTrue(until(() -> heard.contains("rewarded loaded")));
		assertTrue(fan.getAdResponse().isFANAd());
		assertEquals("fan-placement", fan.getAdResponse().getPlacement());
		fan.showAd();
		assertTrue(until(() -> heard.contains("rewarded dismissed")));
		assertTrue(heard.toString(), heard.contains("reward Gems:3"));
		assertTrue(until(() -> hit("/track/imp", "fanpayload")));

		// loaded again from the server, whose answer for this unit is an HTML ad
		heard.clear();
		fan.loadAd();
		MWXAdsTest.finishPage(fan);
		assertTrue(until(() -> heard.contains("rewarded loaded")));
		fan.showAd();
		assertMraidScreenOpened();
	}

	// A bidder's load error fires the fail URL and the listener hears failed.
	@Test
	public void bidderLoadErrorFiresFailUrl() throws Exception {
		// With noFill set, the bidder's load fails and the fail tracker carries the reason.
		StandInAds.noFill = true;
		MWXInterstitial interstitial = MWXAdsTest.interstitial(activity, heard, "13");
		interstitial.loadAd();
		assertTrue(until(() -> heard.contains("failed")));
		assertFalse(interstitial.isAdReady());
		assertTrue(until(() -> hit("/track/fail", "13")));
		// Unit 13 is the only failure so far, so the first fail hit is its own.
		assertEquals("No fill", server.hits("/track/fail").get(0).param("failreason"));

		MWXRewardable rewarded = MWXAdsTest.rewardable(activity, heard, "14");
		rewarded.loadAd();
		assertTrue(until(() -> heard.contains("rewarded failed")));
		assertTrue(until(() -> hit("/track/fail", "14")));
		// Neither ad may report loaded.
		assertFalse(heard.contains("loaded") || heard.contains("rewarded loaded"));
	}

	static void assertMraidScreenOpened() {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Class names are compared, with null when no activity was started, so a failure shows
		// what opened instead.
		assertEquals(MraidInterstitialActivity.class.getName(), next == null ? null : next.getComponent().getClassName());
	}

	boolean hit(String path, String unit) {
		// Matches any hit whose id ends with unit, so a short suffix such as 13 checks only the
		// tail of the full id.
		for (StandInServer.Hit h : server.hits(path))
			if (h.param("id").endsWith(unit))
				return true;
		return false;
	}
}

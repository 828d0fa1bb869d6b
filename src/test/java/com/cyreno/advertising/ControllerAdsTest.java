/*
 * Robolectric tests that drive MWAdNetController against the StandInServer, covering the start,
 * verify mode, interstitial display and reload, price competition between tiers and backups,
 * rewarded caps, and taking failing sources out of service. Each test builds a params variant from
 * the server's default params by replacing its Sources, Tiers and Backup, serves it under a name,
 * builds a controller from that address and waits for ready. It then checks the controller through
 * its tiers and adapters, the game's recorded calls and the server's hit lists. TestGame.until and
 * TestGame.run pace the waits. StandInAds.noFill and MWAdNetController.adParams are static state
 * shared across controllers.
 */
package com.cyreno.advertising;

import com.cyreno.mwes.MWESController;
import com.cyreno.standin.StandInAds;
import com.cyreno.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Controller: start, verify mode, interstitial, price competition, rewarded. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class ControllerAdsTest {
	/**
	 * Returned by TestGame.reset before each test. The same server serves the params, the ads and
	 * the events, and the tests count its hits.
	 */
	private StandInServer server;
	private TestGame game;

	@Before
	public void setUp() throws Exception {
		server = TestGame.reset();
		game = TestGame.start();
	}

	// --- params variants

	private static JSONObject source(String cls, String name, String netid, String floor) throws Exception {
		JSONObject s = new JSONObject().put("class", cls).put("name", name).put("netid", netid);
		// A null floor leaves pricefloor out instead of storing null. The floor is kept as a
		// string such as "0.80".
		return floor == null ? s : s.put("pricefloor", floor);
	}

	/**
	 * extra holds key/value pairs of integer options. For example, tier("Bidder", 1, "BM Bidder",
	 * "bidder", "1", "sessioncap", "1") adds bidder=1 and sessioncap=1. An odd count makes the
	 * last key read past the end of the array and throw.
	 */
	private static JSONObject tier(String name, int priority, String source, String... extra) throws Exception {
		JSONObject t = new JSONObject().put("name", name).put("priority", priority)
				.put("sources", new JSONArray().put(new JSONObject().put("name", source).put("weight", 100)));
		for (int i = 0; i < extra.length; i += 2)
			t.put(extra[i], Integer.parseInt(extra[i + 1]));
		return t;
	}

	/** Serves the default params with their Sources, Tiers and Backup replaced; returns the address. */
	private String params(String name, JSONArray sources, JSONArray tiers, JSONArray backup) throws Exception {
		// Parses the default params afresh on each call, so Options and the other sections stay at
		// their defaults and no earlier variant leaks in.
		JSONObject p = new JSONObject(server.paramsJson());
		p.put("Sources", sources).put("Tiers", tiers);
		// A null backup removes the key, so the variant has no Backup section at all.
		if (backup == null)
			p.remove("Backup");
		else
			p.put("Backup", backup);
		server.putParams(name, p.toString());
		return server.url("/params/" + name);
	}

	private MWAdNetController controller(String url) throws Exception {
		// null listener, with consent true and GDPR false, in the order that
		// ControllerServicesTest.start passes them.
		final MWAdNetController c = new MWAdNetController(game, url, null, true, false);
		// The constructor returns before the params are fetched and processed. ready turns true
		// later, so tiers and sources are read only after this wait.
		waitFor(() -> c.ready);
		return c;
	}

	private void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// until reports whether the condition came true, and a false fails the test here instead
		// of letting it go on with a controller that is not ready.
		assertTrue(TestGame.until(condition));
	}

	// Params loaded, sources, tiers and backup built, sources started, tier requests begun.
	@Test
	public void startBuildsAndStartsEverything() throws Exception {
		final MWAdNetController c = new MWAdNetController(game, server.paramsUrl(), null, true, false);
		// a source lookup before the params are processed finds no source
		assertEquals("Unavailable", c.getSDKVersionFromSource("MWX2 Backup"));
		waitFor(() -> c.ready);
		assertEquals("server", MWAdNetController.adParams.status);
		assertNull(String.valueOf(c.configError), c.configError);
		// The 11 sources are those of the default params, and every one starts enabled.
		assertEquals(11, c.getSources().size());
		for (MWAdNetAdapter a : c.getSources())
			assertTrue(a.sourceName, a.enabled);
		assertEquals(1, c.tiers.size());
		final MWAdNetTier tier = c.tiers.get(0);
		assertEquals("Interstitial", tier.name);
		assertEquals("Banner", c.bannerTier.name);
		assertEquals(Arrays.asList("Rewarded"), c.getRewardedTierNames());
		// The backup is the very adapter held in the name map.
		assertSame(c.getSourcesByName().get("MWX2 Backup"), c.backupSource);
		assertTrue(c.backupSource.backup);
		// the interstitial tier and the backup begin their requests
		waitFor(() -> tier.activated && !server.hits("/ads/adserver/m/ad").isEmpty());
		// Either state is accepted, because the server may already have answered.
		assertTrue(tier.currentAdapter.requestInProgress || tier.currentAdapter.isAdReady());
		assertTrue(c.backupSource.requestInProgress || c.backupSource.isAdReady());
		boolean backupAsked = false;
		for (StandInServer.Hit h : server.hits("/ads/adserver/m/ad"))
			backupAsked |= "57a0d000-0000-4000-8000-000000000004".equals(h.param("id"));
		assertTrue(backupAsked);
	}

	// The verify constructor processes the params, reports problems and starts no source.
	@Test
	public void verifyModeReportsConfigErrorsWithoutStarting() throws Exception {
		// One valid source, one without a netid and one whose class does not exist.
		JSONArray sources = new JSONArray()
				.put(source("MWFANAdapter", "FAN Interstitial", "fan-i", null))
				.put(new JSONObject().put("class", "MWFANAdapter").put("name", "No Netid"))
				.put(source("MWNoSuchAdapter", "Ghost", "x", null));
		JSONArray tiers = new JSONArray()
				.put(tier("Interstitial", 1, "FAN Interstitial"))
				.put(new JSONObject().put("name", "NoPriority"));
		String url = params("verify.json", sources, tiers, new JSONArray().put("Missing Backup"));
		final MWAdNetController c = new MWAdNetController(game, url, Boolean.FALSE, null);
		waitFor(() -> c.ready);
		// String.valueOf turns a null configError into "null", so a missing report fails the
		// checks with a readable message.
		String errors = String.valueOf(c.configError);
		assertTrue(errors, errors.contains("Source=No Netid netid missing"));
		assertTrue(errors, errors.contains("class not found, com.cyreno.advertising.MWNoSuchAdapter"));
		assertTrue(errors, errors.contains("Missing priority Tier: NoPriority"));
		assertTrue(errors, errors.contains("Backup source not found: Missing Backup"));
		// Only the tier that has a priority is built; NoPriority is reported and left out.
		assertEquals(1, c.tiers.size());
		// After 2 s the valid FAN source is still not enabled, and no request at all has reached
		// /ads/.
		TestGame.run(2000);
		assertFalse(c.getSourcesByName().get("FAN Interstitial").enabled);
		assertTrue(server.hits("/ads/").isEmpty());
	}

	// The weighted source fails, the backfill fills; display, callbacks, reload, timer.
	@Test
	public void interstitialDisplaysAndReloads() throws Exception {
		JSONArray sources = new JSONArray()
				.put(source("MWMWX2Adapter", "MWX2 Broken", "57a0d000-0000-4000-8000-000000000021", null).put("primaryhost", server.host()))
				.put(source("MWFANAdapter", "FAN Interstitial", "fan-i", null));
		// MWX2 Broken is both the weighted source and the first backfill entry, so only FAN
		// Interstitial can fill the tier.
		JSONObject t = tier("Interstitial", 1, "MWX2 Broken")
				.put("backfill", new JSONArray().put("MWX2 Broken").put("FAN Interstitial"));
		final MWAdNetController c = controller(params("inter.json", sources, new JSONArray().put(t), null));
		final MWAdNetTier tier = c.tiers.get(0);
		final MWAdNetAdapter fan = c.getSourcesByName().get("FAN Interstitial");
		waitFor(c::isInterstitialReady);
		assertSame(fan, tier.currentAdapter);
		// The tier's select value is "B" once the backfill source has filled.
		assertEquals("B", tier.select);
		// The failed MWX2 request still reached the server.
		assertFalse(server.hits("/ads/adserver/m/ad").isEmpty());

		assertTrue(c.displayAd(true));
		// adWasDisplayed is recorded at once, and adDismissed is waited for.
		assertTrue(game.calls.contains("adWasDisplayed"));
		waitFor(() -> game.calls.contains("adDismissed"));
		assertEquals(1, fan.displays);
		assertSame(fan, tier.lastSourceDisplayed);
		// minadtime 6 s: too soon for the timer, not for displayAdTime(0)
		assertFalse(c.isTimeForAd());
		assertFalse(c.isInterstitialReady());
		// The ad just shown is used up, so display is refused until the reload finishes.
		assertFalse(c.displayAd(true));
		// reloaded after the dismissal, shown once the minimum time has passed
		waitFor(() -> fan.isAdReady());
		// displayAdTime(0) shows the ad although the 6 s minimum still blocks isTimeForAd.
		assertTrue(c.displayAdTime(0));
		// lastIndexOf is greater than indexOf only once a second adDismissed has been recorded.
		waitFor(() -> fan.displays == 2 && game.calls.lastIndexOf("adDismissed") > game.calls.indexOf("adDismissed"));
		waitFor(c::isInterstitialReady);
		// By now the minimum time has passed, so the timer allows a third display.
		assertTrue(c.isTimeForAd());
		assertTrue(c.displayAd(true));
	}

	// A bidder tier, then a backup, priced above the tier is shown instead; auction events.
	@Test
	public void higherPricedBidderOrBackupIsShownInstead() throws Exception {
		// Floors: FAN Tier 0.10, BM Bidder 1.00, FAN Bidder 0.80, FAN Backup 0.50.
		JSONArray sources = new JSONArray()
				.put(source("MWFANAdapter", "FAN Tier", "fan-t", "0.10"))
				.put(source("MWBidMachineAdapter", "BM Bidder", "standin-bm-app", "1.00").put("zoneid", "standin-bm-interstitial"))
				.put(source("MWFANAdapter", "FAN Bidder", "fan-b", "0.80"))
				.put(source("MWFANAdapter", "FAN Backup", "fan-k", "0.50"));
		JSONArray tiers = new JSONArray()
				.put(tier("Interstitial", 1, "FAN Tier"))
				.put(tier("Bidder", 1, "BM Bidder", "bidder", "1", "sessioncap", "1").put("backfill", new JSONArray().put("FAN Bidder")));
		final MWAdNetController c = controller(params("price.json", sources, tiers, new JSONArray().put("FAN Backup")));
		final MWAdNetAdapter fanTier = c.getSourcesByName().get("FAN Tier");
		final MWAdNetAdapter bmBidder = c.getSourcesByName().get("BM Bidder");
		final MWAdNetAdapter fanBackup = c.getSourcesByName().get("FAN Backup");
		final MWAdNetAdapter fanBidder = c.getSourcesByName().get("FAN Bidder");
		assertNotNull(c.bidderTier);
		// All four must be loaded before the first display, so every candidate is in the
		// comparison.
		waitFor(() -> fanTier.isAdReady() && bmBidder.isAdReady() && fanBackup.isAdReady() && fanBidder.isAdReady());

		// BM Bidder's 1.00 beats FAN Tier's 0.10, so the bidder is shown in place of the
		// interstitial tier.
		assertTrue(c.displayAd(false));
		waitFor(() -> game.calls.contains("adDismissed"));
		assertEquals(1, bmBidder.displays);
		assertEquals(0, fanTier.displays);
		assertSame(bmBidder, c.bidderTier.lastSourceDisplayed);
		// the bidder tier is capped now: its loaded FAN bid is not shown; the backup outbids the tier
		TestGame.run(7000);
		// After 7 s, FAN Tier and FAN Bidder are still loaded and BM Bidder has not reloaded.
		assertTrue(fanTier.isAdReady() && !bmBidder.isAdReady() && fanBidder.isAdReady());
		// With the bidder tier capped, FAN Bidder's 0.80 is passed over, and FAN Backup's 0.50
		// beats the tier's 0.10.
		assertTrue(c.displayAd(false));
		assertEquals(1, fanBackup.displays);
		assertEquals(0, fanTier.displays);
		assertEquals(0, fanBidder.displays);
		// The bidder tier's count stays at its single display.
		assertEquals(1, c.bidderTier.displays);

		// Events are uploaded again on every poll until both auctions appear among the events the
		// server received.
		waitFor(() -> {
			MWESController.uploadEvents();
			return auctions().contains("BM Bidder>FAN Tier") && auctions().contains("FAN Backup>FAN Tier");
		});
	}

	/** The uploaded auction events, each as "winner>other". */
	private String auctions() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (StandInServer.Hit h : server.hits("/events")) {
			JSONArray events = new JSONObject(h.body).getJSONArray("events");
			for (int i = 0; i < events.length(); i++) {
				JSONObject e = events.getJSONObject(i);
				// Only events with mwes_session_event "103" are read; every other event is
				// skipped.
				if (!"103".equals(e.optString("mwes_session_event")))
					continue;
				// The ad field holds JSON as a string. The first two ad_sources are read as winner
				// and other, each name base64-encoded under "as".
				JSONArray s = new JSONObject(e.getString("ad")).getJSONArray("ad_sources");
				// Each auction adds "winner>other;", so the checks look for whole pairs such as
				// "BM Bidder>FAN Tier".
				sb.append(decode(s.getJSONObject(0).getString("as"))).append('>').append(decode(s.getJSONObject(1).getString("as"))).append(';');
			}
		}
		return sb.toString();
	}

	private static String decode(String b64) {
		// The decoded bytes become a String in the platform's default charset.
		return new String(android.util.Base64.decode(b64, android.util.Base64.NO_WRAP));
	}

	// Rewarded tiers in priority order, activation, display, reward, session and daily caps.
	@Test
	public void rewardedTiersActivateDisplayRewardAndCap() throws Exception {
		JSONArray sources = new JSONArray()
				.put(source("MWFANAdapter", "FAN Rewarded B", "fan-rb", null))
				.put(source("MWFANAdapter", "FAN Rewarded A", "fan-ra", null));
		// RewardedB has priority 2 and a daily cap of 1; RewardedA has priority 1 and a session
		// cap of 1.
		JSONArray tiers = new JSONArray()
				.put(tier("RewardedB", 2, "FAN Rewarded B", "rewarded", "1", "dailycap", "1"))
				.put(tier("RewardedA", 1, "FAN Rewarded A", "rewarded", "1", "sessioncap", "1"));
		String url = params("rewarded.json", sources, tiers, null);
		final MWAdNetController c = controller(url);
		// The names come back in priority order, not in list order: A (priority 1) before B
		// (priority 2).
		assertEquals(Arrays.asList("RewardedA", "RewardedB"), c.getRewardedTierNames());
		final MWAdNetAdapter a = c.getSourcesByName().get("FAN Rewarded A");
		TestGame.run(2000);
		// nothing is requested before the game activates rewards
		assertFalse(a.isAdReady() || a.requestInProgress);
		// Rewarded requests begin only after this call.
		c.activateReward();
		waitFor(() -> c.isRewardedAdAvailable("RewardedA"));

		assertTrue(c.displayRewardedAd("RewardedA"));
		waitFor(() -> game.calls.contains("adRewarded(0)") && game.calls.contains("adDismissed"));
		// The source of the last rewarded display is recorded by name.
		assertEquals("FAN Rewarded A", c.getLastRewardedAdSourceName());
		// session cap 1: no further request or display in this session
		TestGame.run(3000);
		assertFalse(c.isRewardedAdAvailable("RewardedA"));
		assertFalse(c.displayRewardedAd("RewardedA"));

		// daily cap 1: one display today, none in the next session of the same day
		waitFor(() -> c.isRewardedAdAvailable("RewardedB"));
		assertTrue(c.displayRewardedAd("RewardedB"));
		// Waits for a second adRewarded(0) entry, the reward for B.
		waitFor(() -> game.calls.lastIndexOf("adRewarded(0)") > game.calls.indexOf("adRewarded(0)"));
		// Clearing the static params makes the next controller fetch them again, as a new session
		// would.
		MWAdNetController.adParams = null;
		final MWAdNetController next = controller(url);
		// B's daily display survives the new controller, so B stays unavailable there even after A
		// has reloaded.
		assertFalse(next.isRewardedAdAvailable("RewardedB"));
		// A's session cap does not carry over, so the new controller offers A again.
		waitFor(() -> next.isRewardedAdAvailable("RewardedA"));
		TestGame.run(1000);
		assertFalse(next.isRewardedAdAvailable("RewardedB"));
	}

	// Sources that fail more than their attempts in a row are asked no more and are out
	// of service.
	@Test
	public void failingSourcesAreTakenOutOfService() throws Exception {
		// StandInAds.noFill makes the FAN sources answer without an ad; nothing in this test sets
		// it back.
		StandInAds.noFill = true;
		String unknown = "57a0d000-0000-4000-8000-000000000099";
		// Both sources allow 2 attempts.
		JSONArray sources = new JSONArray()
				.put(source("MWFANAdapter", "FAN Empty", "fan-e", null).put("attempts", 2))
				.put(source("MWMWX2Adapter", "MWX2 Unknown", unknown, null).put("primaryhost", server.host()).put("attempts", 2));
		JSONObject t = tier("Interstitial", 1, "FAN Empty").put("backfill", new JSONArray().put("FAN Empty").put("MWX2 Unknown"));
		final MWAdNetController c = controller(params("failing.json", sources, new JSONArray().put(t), null));
		final MWAdNetAdapter fan = c.getSourcesByName().get("FAN Empty");
		final MWAdNetAdapter mwx = c.getSourcesByName().get("MWX2 Unknown");
		waitFor(() -> !fan.enabled && !mwx.enabled);
		TestGame.run(5000);
		int asked = 0;
		for (StandInServer.Hit h : server.hits("/ads/adserver/m/ad"))
			asked += unknown.equals(h.param("id")) ? 1 : 0;
		// Three requests to the unknown unit: with attempts 2, the third failure in a row takes
		// the source out, and 5 s more bring no fourth request.
		assertEquals(3, asked);
		assertTrue(c.sourcesOutOfService.containsAll(Arrays.asList(fan, mwx)));
	}

	// A fill between two failures starts the count anew, so the source stays in service.
	@Test
	public void sourceThatFillsBetweenFailuresStays() throws Exception {
		StandInAds.noFill = true;
		// Allows 1 attempt, so a second failure in a row would disable it.
		JSONArray sources = new JSONArray().put(source("MWFANAdapter", "FAN Bid", "fan-b", "1.00").put("attempts", 1));
		final MWAdNetController c = controller(params("refill.json", sources, new JSONArray().put(tier("Bidder", 1, "FAN Bid", "bidder", "1")), null));
		final MWAdNetAdapter a = c.getSourcesByName().get("FAN Bid");
		// The first request fails, one failure, which is within the single attempt allowed.
		waitFor(() -> a.requestErrorMsg != null);
		StandInAds.noFill = false;
		// The tier's requests are restarted by hand once ads fill again.
		c.bidderTier.startRequests();
		waitFor(a::isAdReady);
		StandInAds.noFill = true;
		// noFill is set again before the display, so the request after the dismissal fails.
		assertTrue(c.displayAd(false));
		// the bidder tier asks again after the dismissal, and gets no ad
		waitFor(() -> game.calls.contains("adDismissed") && a.requestErrorMsg != null);
		// Fail, fill, fail: the fill reset the count, so even with attempts 1 the source stays
		// enabled.
		assertTrue(a.enabled);
	}
}

/*
 * Exercises the controller with its FAN and BidMachine sources, IronSource ad quality and OM
 * sessions, reading and setting SDK class fields directly. Each test trims the default params with
 * params() down to the named sources, can add a bidder tier, and then serves the params under a
 * new name and waits in startController() until the controller is ready. It then calls the display
 * methods, advances the looper through TestGame, and checks the calls and ad-data records the
 * TestGame collects. Reflection helpers reach private adapter fields and the once-per-process
 * flags that setUp resets, and tearDown clears the StandInAds failure switches.
 */
package com.cyreno.advertising;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;

import com.cyreno.mwx2.internal.mraid.MraidInterstitialActivity;
import com.cyreno.standin.StandInAds;
import com.facebook.ads.AdSettings;
import com.iab.omid.library.mobilityware.adsession.AdSession;
import com.iab.omid.library.mobilityware.adsession.CreativeType;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;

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

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The FAN and BidMachine sources, ad quality and OM measurement, through the controller. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class NetworkAdaptersTest {
	private TestGame game;
	private MWAdNetController c;

	@Before
	public void setUp() throws Exception {
		// Only the reset is needed here; the server is reached later through TestGame.server.
		TestGame.reset();
		// once-per-process SDK starts, cleared so each test starts its networks afresh
		setStatic(MWFANAdapter.class, "started", false);
		// bmInitialized can be assigned directly, while started above is private and needs
		// reflection.
		MWBidMachineAdapter.bmInitialized = false;
		// One TestGame per test, reused by startController.
		game = TestGame.start();
	}

	@After
	public void tearDown() throws Exception {
		// These switches are static, so they would otherwise carry over into the next test.
		StandInAds.noFill = false;
		StandInAds.showFails = false;
	}

	// The default params with only the named sources left in the tiers and no Backup.
	private static JSONObject params(String... keep) throws Exception {
		// The params are parsed afresh on each call, so a test's edits never change the served
		// defaults.
		JSONObject p = new JSONObject(TestGame.server.paramsJson());
		List<String> names = Arrays.asList(keep);
		JSONArray tiers = new JSONArray();
		JSONArray old = p.getJSONArray("Tiers");
		for (int i = 0; i < old.length(); i++) {
			JSONObject t = old.getJSONObject(i);
			JSONArray src = new JSONArray(), back = new JSONArray();
			// Kept sources get weight 100 and all other sources are dropped.
			for (int j = 0; j < t.getJSONArray("sources").length(); j++)
				if (names.contains(t.getJSONArray("sources").getJSONObject(j).getString("name")))
					src.put(t.getJSONArray("sources").getJSONObject(j).put("weight", 100));
			// Backfill names are filtered by the same list and keep their order.
			for (int j = 0; j < t.getJSONArray("backfill").length(); j++)
				if (names.contains(t.getJSONArray("backfill").getString(j)))
					back.put(t.getJSONArray("backfill").getString(j));
			// A tier left with no sources is dropped even if it had matching backfill, so params()
			// with no names gives an empty Tiers array.
			if (src.length() > 0)
				tiers.put(t.put("sources", src).put("backfill", back));
		}
		p.put("Tiers", tiers).remove("Backup");
		return p;
	}

	/**
	 * Returns the object held inside p, so a put on the result changes p itself.
	 */
	private static JSONObject sourceJson(JSONObject p, String name) throws Exception {
		JSONArray a = p.getJSONArray("Sources");
		for (int i = 0; i < a.length(); i++)
			if (a.getJSONObject(i).getString("name").equals(name))
				return a.getJSONObject(i);
		// Fails the test with the missing source's name when the params lack it.
		throw new AssertionError(name);
	}

	// A bidder tier of the named sources.
	private static JSONObject bidderTier(String... names) throws Exception {
		JSONArray src = new JSONArray();
		for (String n : names)
			src.put(new JSONObject().put("name", n).put("weight", 100));
		// bidder 1 marks the tier as a bidder tier; it has priority 1 and no backfill.
		return new JSONObject().put("name", "Bidder").put("priority", 1).put("bidder", 1).put("sources", src).put("backfill", new JSONArray());
	}

	// Serves the params under the name, starts a controller on them and waits until it is ready.
	private void startController(String name, JSONObject p) throws Exception {
		TestGame.server.putParams(name, p.toString());
		c = new MWAdNetController(game, TestGame.server.url("/params/" + name), null, true, false);
		assertTrue(TestGame.until(() -> c.ready));
	}

	private MWAdNetAdapter source(String name) {
		return c.getSourcesByName().get(name);
	}

	private HashMap<String, Object> lastAdData() {
		// The most recent logAdData record; ArrayList.get throws if nothing has been logged yet.
		return game.adData.get(game.adData.size() - 1);
	}

	private static void setStatic(Class<?> cls, String field, Object value) throws Exception {
		Field f = cls.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	private static void set(Object o, String field, Object value) throws Exception {
		// getDeclaredField looks only at the runtime class of o, so a field declared in a
		// superclass is not found.
		Field f = o.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(o, value);
	}

	private static Object get(Object o, String field) throws Exception {
		Field f = o.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void fanShowsInterstitialRewardedAndBanner() throws Exception {
		// Only the three FAN sources stay in the tiers.
		startController("fan.json", params("FAN Interstitial", "FAN Rewarded", "FAN Banner"));

		assertTrue(TestGame.until(() -> c.isInterstitialReady()));
		assertTrue(c.displayAd(false));
		// The interstitial counts as finished once adDismissed arrives, and its ad-data record
		// must name the source.
		assertTrue(TestGame.until(() -> game.calls.contains("adDismissed")));
		assertEquals("FAN Interstitial", lastAdData().get("source"));

		// the stand-in reports completion, then close
		game.calls.clear();
		assertTrue(TestGame.until(() -> c.isRewardedAdAvailable()));
		assertTrue(c.displayRewardedAd());
		assertTrue(TestGame.until(() -> game.calls.contains("adRewarded(0)")));
		// The rewarded path must report the dismissal before the reward, so the last two calls are
		// checked in that order.
		assertEquals(Arrays.asList("adDismissed", "adRewarded(0)"), game.calls.subList(game.calls.size() - 2, game.calls.size()));

		// close, then completion: still one reward (the stand-in's own callbacks are cut off)
		game.calls.clear();
		MWFANAdapter rv = (MWFANAdapter) source("FAN Rewarded");
		assertTrue(TestGame.until(() -> c.isRewardedAdAvailable()));
		set(get(rv, "rad"), "listener", null);
		assertTrue(c.displayRewardedAd());
		rv.onRewardedVideoClosed();
		rv.onRewardedVideoCompleted();
		// Closed and then completed, in that order, must still give exactly one adRewarded(0)
		// after 500 ms of looper time.
		TestGame.run(500);
		assertEquals(1, game.calls.stream().filter("adRewarded(0)"::equals).count());

		FrameLayout banner = (FrameLayout) c.getBanner(game);
		assertTrue(TestGame.until(() -> banner.getChildCount() > 0));
		// The FAN banner is the container's first child, and clearBanner logs its ad-data record.
		assertTrue(banner.getChildAt(0) instanceof com.facebook.ads.AdView);
		c.clearBanner();
		assertEquals("FAN Banner", lastAdData().get("source"));
	}

	@Test
	public void fanCcpaOptOutSetsLimitedDataUseAndInvalidatedAdIsReRequested() throws Exception {
		// The string is saved before the controller starts, so the FAN adapter reads it during
		// startup and writes these values into AdSettings' static fields.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("IABUSPrivacy_String", "1YYN").commit();
		startController("fan-ldu.json", params("FAN Interstitial"));
		assertArrayEquals(new String[] { "LDU" }, AdSettings.dataProcessingOptions);
		assertEquals(1, AdSettings.dataProcessingCountry);
		assertEquals(1000, AdSettings.dataProcessingState);
		// an opted-in string clears the options at the next start
		MWFANAdapter fan = (MWFANAdapter) source("FAN Interstitial");
		c.optInCCPASaleOfData();
		// started is cleared as in setUp, so that startNet runs its start again and applies the
		// opted-in state.
		setStatic(MWFANAdapter.class, "started", false);
		fan.startNet();
		assertEquals(0, AdSettings.dataProcessingOptions.length);

		assertTrue(TestGame.until(() -> c.isInterstitialReady()));
		Object old = get(fan, "ad");
		set(old, "invalidated", true);
		assertFalse(c.isInterstitialReady());
		assertTrue(TestGame.until(() -> c.isInterstitialReady()));
		assertNotNull(get(fan, "ad"));
		assertTrue(get(fan, "ad") != old);
	}

	@Test
	public void bidMachineBidsAboveTheOtherTiersAndWinsOnPrice() throws Exception {
		JSONObject p = params("FAN Interstitial", "BidMachine Rewarded");
		// FAN Interstitial keeps its own tier with a 2.00 floor, and BidMachine Interstitial is
		// added alone in a new bidder tier with a 10 % margin.
		sourceJson(p, "FAN Interstitial").put("pricefloor", "2.00");
		p.getJSONArray("Tiers").put(bidderTier("BidMachine Interstitial"));
		p.getJSONObject("Options").put("bmmargin", 10);
		startController("bm.json", p);
		MWAdNetAdapter bm = source("BidMachine Interstitial");

		// the FAN tier holds 2.00, so the bid floor is 2.00 plus 10 %, and the auction prices at it
		assertTrue(TestGame.until(() -> bm.isAdReady()));
		// 2.00 × 1.10 = 2.2; the 1e-9 delta absorbs floating-point error.
		assertEquals(2.2, bm.getAdPrice(), 1e-9);
		assertTrue(c.displayAd(false));
		assertTrue(TestGame.until(() -> game.calls.contains("adDismissed")));
		assertEquals("BidMachine Interstitial", lastAdData().get("source"));
		// The logged price is a String, so it is parsed before the comparison.
		assertEquals(2.2, Double.parseDouble((String) lastAdData().get("price")), 1e-9);

		game.calls.clear();
		assertTrue(TestGame.until(() -> c.isRewardedAdAvailable()));
		assertTrue(c.displayRewardedAd());
		assertTrue(TestGame.until(() -> game.calls.contains("adRewarded(0)")));
		assertEquals(Arrays.asList("adDismissed", "adRewarded(0)"), game.calls.subList(game.calls.size() - 2, game.calls.size()));
		assertEquals("BidMachine Rewarded", lastAdData().get("source"));
		assertEquals(0.5, Double.parseDouble((String) lastAdData().get("price")), 1e-9);
	}

	@Test
	public void bidMachineRewardedBidIsOfferedAndAFailedShowEnds() throws Exception {
		JSONObject p = params("MWX2 Rewarded");
		// The MWX2 unit gets an id whose load fails, BidMachine Rewarded gets a 0.01 floor and
		// becomes the tier's only backfill, and rvbid is set.
		sourceJson(p, "MWX2 Rewarded").put("netid", "57a0d000-0000-4000-8000-000000000099");
		sourceJson(p, "BidMachine Rewarded").put("pricefloor", "0.01");
		p.getJSONArray("Tiers").getJSONObject(0).put("backfill", new JSONArray().put("BidMachine Rewarded"));
		p.getJSONObject("Options").put("rvbid", 1);
		startController("rvbid.json", p);
		MWAdNetAdapter bm = source("BidMachine Rewarded");
		// the failing MWX2 unit leaves the tier's bid source, its only backfill, as the ready ad
		assertTrue(TestGame.until(() -> c.isRewardedAdAvailable()));
		assertTrue(bm.isAdReady());

		// a show that fails ends the ad without a reward and takes the source out of service
		StandInAds.showFails = true;
		assertTrue(c.displayRewardedAd());
		assertTrue(TestGame.until(() -> game.calls.contains("adDismissed")));
		assertFalse(game.calls.contains("adRewarded(0)"));
		// enabled turning false is how the test sees the source taken out of service.
		assertFalse(bm.enabled);
	}

	@Test
	public void bidMachineRefreshesWhenOutbid() throws Exception {
		// params() with no names keeps no tiers, so the bidder tier added next is the only one.
		JSONObject p = params();
		sourceJson(p, "FAN Interstitial").put("pricefloor", "3.00");
		p.getJSONArray("Tiers").put(bidderTier("BidMachine Interstitial", "FAN Interstitial"));
		p.getJSONObject("Options").put("bmmargin", 10);
		// noFill is set before the start, so FAN's first request fails.
		StandInAds.noFill = true;
		startController("bm-refresh.json", p);
		MWAdNetAdapter bm = source("BidMachine Interstitial"), fan = source("FAN Interstitial");
		// FAN fails at once; BidMachine bids later, alone, at its own floor
		assertTrue(TestGame.until(() -> fan.requestStartTime > 0 && !fan.requestInProgress));
		StandInAds.noFill = false;
		assertTrue(TestGame.until(() -> bm.isAdReady()));
		// With FAN out of the auction, BidMachine bids at 0.5.
		assertEquals(0.5, bm.getAdPrice(), 1e-9);

		// a higher FAN bid makes BidMachine drop its ready ad and bid again above it
		assertTrue(fan.preRequest(c.bidderTier));
		assertTrue(TestGame.until(() -> !bm.isAdReady()));
		assertTrue(TestGame.until(() -> bm.isAdReady()));
		assertEquals(3.3, bm.getAdPrice(), 1e-9);
		// The tier's price now comes from the higher bid, above FAN's 3.00.
		assertTrue(c.bidderTier.getAdPrice() > 3.0);
	}

	@Test
	public void bidMachineBannerShowsAndRepeatedFailuresDisableIt() throws Exception {
		startController("bm-banner.json", params("BidMachine Banner"));
		MWAdNetAdapter bm = source("BidMachine Banner");
		FrameLayout banner = (FrameLayout) c.getBanner(game);
		assertTrue(TestGame.until(() -> banner.getChildCount() > 0));
		assertTrue(banner.getChildAt(0) instanceof io.bidmachine.banner.BannerView);
		c.clearBanner();
		assertEquals("BidMachine Banner", lastAdData().get("source"));
		assertEquals(0.1, Double.parseDouble((String) lastAdData().get("price")), 1e-9);

		// attempts is 3: the tier keeps retrying, and the fourth failure takes the source out of service
		StandInAds.noFill = true;
		// A new getBanner starts requests that all fail while noFill is set.
		c.getBanner(game);
		assertTrue(TestGame.until(() -> !bm.enabled));
		// Four recorded errors and removal from the banner tier confirm the cutoff after the three
		// allowed attempts.
		assertEquals(4, get(bm, "bannerErrors"));
		assertFalse(bm.tiers.contains(c.bannerTier));
	}

	@Test
	public void adQualityStartsOnceWithTheStoredId() throws Exception {
		IronSourceAdQuality aq = IronSourceAdQuality.getInstance();
		// The instance is a shared singleton, so its state is reset and the assertions see only
		// this controller's start.
		aq.initialized = false;
		aq.config = null;
		// The id is stored in the MWAds preferences before the start, so the start picks it up as
		// the userId.
		game.getSharedPreferences("MWAds", Context.MODE_PRIVATE).edit().putString("MWISAQID", "stored-aq-id").commit();
		JSONObject p = params("FAN Interstitial");
		p.getJSONObject("Options").put("isaq", "standin-aq-key");
		startController("isaq.json", p);
		assertTrue(aq.initialized);
		assertEquals("standin-aq-key", aq.appKey);
		assertEquals("stored-aq-id", aq.config.userId);
		// Once initialized is cleared, a second startAdQuality must still not start the SDK, so
		// the once-only rule does not depend on the SDK's own flag.
		aq.initialized = false;
		c.startAdQuality();
		assertFalse(aq.initialized);
	}

	@Test
	public void omOpensADisplaySessionAndRecordsTheImpression() throws Exception {
		// Cleared under the list's lock so that sessions from earlier tests are not counted.
		synchronized (AdSession.sessions) {
			AdSession.sessions.clear();
		}
		// this ad unit answers X-MWX-Enable-Om-Viewability: 1
		JSONObject p = params("MWX2 Interstitial");
		sourceJson(p, "MWX2 Interstitial").put("netid", "57a0d000-0000-4000-8000-000000000005");
		startController("om.json", p);
		assertTrue(TestGame.until(() -> c.isInterstitialReady()));
		assertFalse(AdSession.sessions.isEmpty());
		// The newest session is the one opened for this ad.
		AdSession session = AdSession.sessions.get(AdSession.sessions.size() - 1);
		assertTrue(session.started);
		assertEquals(CreativeType.HTML_DISPLAY, session.configuration.creativeType);
		// No impression is recorded at load time.
		assertEquals(0, session.impressions);

		assertTrue(c.displayAd(false));
		// displayAd only records the started intent, so the test builds MraidInterstitialActivity
		// from it to actually show the ad.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(next);
		Robolectric.buildActivity(MraidInterstitialActivity.class, next).setup();
		// The impression is recorded once the activity shows the ad.
		assertTrue(TestGame.until(() -> session.impressions == 1));
		assertEquals(1, session.loaded);
		assertNotNull(session.adView);
	}
}

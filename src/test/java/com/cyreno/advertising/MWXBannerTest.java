/*
 * Drives the MWAdNetController's banner tier end to end under Robolectric. Each test rewrites the
 * served params with tier() and start() so that the only tier is one banner tier, starts a
 * TestGame and a controller, and then advances the main looper with TestGame.run and
 * TestGame.until. Results are read in three ways: banner() looks at the tier's view tree, hits()
 * counts the requests the StandInServer recorded for the banner unit, and clickEvents() uploads
 * stored events and counts the matching ones. The native test follows the same pattern through
 * nativeAd(). The fields server, game and c are reassigned by setUp and by start() or nativeAd().
 */
package com.cyreno.advertising;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyreno.mwes.MWESController;
import com.cyreno.mwx2.MWXBanner;
import com.cyreno.mwx2.MraidTest;
import com.cyreno.mwx2.internal.mraid.MraidView;
import com.cyreno.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MWX2 banners (MWXBanner) through the controller, with the MWX2 source in the banner tier. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MraidTest.Page.class) // finishes pages through the main looper: a banner loads before it is attached
public class MWXBannerTest {
	StandInServer server;
	TestGame game;
	/**
	 * The controller under test, replaced by start() or nativeAd(), so it is valid only after one
	 * of them has run.
	 */
	MWAdNetController c;

	@Before
	public void setUp() throws Exception {
		// reset() clears the recorded hits and the static params, so hit counts in each test start
		// from zero.
		server = TestGame.reset();
	}

	@Test
	public void bannerShownRefreshedAndCleared() throws Exception {
		// One weighted MWX2 source, an empty backfill and no bid source; a null unit leaves the
		// MWX2 source's netid as the default params give it.
		start("params-banner.json", tier("[{\"name\":\"MWX2 Banner\",\"weight\":1}]", "[]", null), null);
		final FrameLayout view = (FrameLayout) c.getBanner(game);
		// getBanner returns the tier's own container, so later checks read the same view that the
		// tier refreshes.
		assertSame(c.bannerTier.appBannerView, view);
		game.setContentView(view);
		// banner() stays null until an MWXBanner that has content is the container's first child.
		assertTrue(TestGame.until(() -> banner(view) != null));
		MWXBanner first = banner(view);
		assertTrue(TestGame.until(() -> hits("/track/imp") == 1));

		TestGame.run(25000); // bannerrefreshtime 25
		// This requires a different MWXBanner instance, so a refresh that kept the first banner
		// would not pass.
		assertTrue(TestGame.until(() -> banner(view) != null && banner(view) != first));
		// One ad request for the first banner and one for the refresh.
		assertEquals(2, hits("/ads/adserver/m/ad"));

		int events = game.adData.size(); // the refreshed-out banner's display event is among them
		// clearBanner must empty and detach the container and append exactly one ad-data record,
		// for the banner that was showing.
		c.clearBanner();
		assertEquals(0, view.getChildCount());
		assertNull(view.getParent());
		assertEquals(events + 1, game.adData.size());
		// The new record is at index events, the old size, because it is appended last.
		assertEquals("Banner", game.adData.get(events).get("td_session_event"));
		assertEquals("MWX2 Banner", game.adData.get(events).get("source"));
	}

	@Test
	public void precachedBidBannerReplacesCheaperBackfill() throws Exception {
		// There are no weighted sources: BidMachine Banner is the only backfill and MWX2 Banner is
		// the bid source, so the first banner comes from the backfill while the bid source
		// precaches.
		start("params-bannerbid.json", tier("[]", "[\"BidMachine Banner\"]", "[\"MWX2 Banner\"]"), null);
		final FrameLayout view = (FrameLayout) c.getBanner(game);
		game.setContentView(view);
		assertTrue(TestGame.until(() -> view.getChildCount() > 0));
		assertSame(c.getSourcesByName().get("BidMachine Banner"), c.bannerTier.currentBannerSource);
		final MWAdNetAdapter bid = c.getSourcesByName().get("MWX2 Banner");
		assertTrue(TestGame.until(() -> bid.getPrecachePrice() > 0)); // chargeprice 0.30 > floor 0.10

		// After one refresh period the tier picks a source again, and the precached MWX2 bid is
		// expected to take the slot.
		TestGame.run(25000);
		assertTrue(TestGame.until(() -> banner(view) != null));
		assertSame(bid, c.bannerTier.currentBannerSource);
	}

	@Test
	public void clicksCountOnlyAfterAllowClicks() throws Exception {
		start("params-banner.json", tier("[{\"name\":\"MWX2 Banner\",\"weight\":1}]", "[]", null), null);
		final FrameLayout view = (FrameLayout) c.getBanner(game);
		game.setContentView(view);
		long end = System.currentTimeMillis() + 30000; // not TestGame.until: its 100 ms steps could pass the 1 s click delay
		while (banner(view) == null && System.currentTimeMillis() < end)
			TestGame.run(50);
		// The MraidView inside the MWXBanner holds the page's bridge; calling open() on it is how
		// these tests produce a click.
		MraidView page = (MraidView) banner(view).getChildAt(0);
		String url = server.url("/landing?id=banner");

		// This open comes within the first second after showing, so it must be dropped: no click
		// tracker hit and no activity started.
		page.bridge.open(url);
		TestGame.run(100);
		assertEquals(0, hits("/track/click"));
		assertNull(shadowOf(game).getNextStartedActivity());

		TestGame.run(1000); // the adapter allows clicks 1 s after the banner is shown
		// Two opens after the delay must both hit the click tracker, but only one click event may
		// be recorded. The count is checked again after 500 ms so that a late second event would
		// be caught.
		page.bridge.open(url);
		page.bridge.open(url);
		assertTrue(TestGame.until(() -> hits("/track/click") == 2));
		assertTrue(TestGame.until(() -> clickEvents() == 1));
		TestGame.run(500);
		assertEquals(1, clickEvents());
	}

	@Test
	public void noFillBannerTriesBackfill() throws Exception {
		// an ad unit the stand-in ad server doesn't know: it answers with no fill
		start("params-banner-nofill.json", tier("[{\"name\":\"MWX2 Banner\",\"weight\":1}]", "[\"BidMachine Banner\"]", null), UNKNOWN_UNIT);
		final FrameLayout view = (FrameLayout) c.getBanner(game);
		game.setContentView(view);
		assertTrue(TestGame.until(() -> view.getChildCount() > 0));
		// The first child is not an MWXBanner, so the MWX2 source that got no fill left the slot
		// to the backfill.
		assertFalse(view.getChildAt(0) instanceof MWXBanner);
		assertSame(c.getSourcesByName().get("BidMachine Banner"), c.bannerTier.currentBannerSource);
		// Only requests for the unknown unit are counted. Exactly one shows that the MWX2 source
		// was not requested again before the backfill filled.
		int requests = 0;
		for (StandInServer.Hit h : server.hits("/ads/adserver/m/ad"))
			if (UNKNOWN_UNIT.equals(h.param("id")))
				requests++;
		assertEquals(1, requests);
	}

	// Native: the native tier's MWX2 source loads its ad into a view that the game
	// places; an ad unit the server does not know ends in nativeAdError().
	@Test
	public void nativeAdLoadsIntoViewOrFails() throws Exception {
		// No params are rewritten here: nativeAd() points the controller at the default params
		// URL.
		game = TestGame.start();
		final NativeRequest ad = nativeAd(server.paramsUrl());
		// Waits until nativeAdMWX2 holds an MWXBanner whose first child is an MraidView, meaning
		// the page has loaded into it.
		assertTrue(TestGame.until(() -> ad.nativeAdMWX2 instanceof MWXBanner && ((MWXBanner) ad.nativeAdMWX2).getChildAt(0) instanceof MraidView));
		assertFalse(ad.failed);

		// The same default params are served under a new name with the native unit id swapped for
		// UNKNOWN_UNIT; replace changes every occurrence of that id.
		server.putParams("params-native-nofill.json", server.paramsJson().replace("57a0d000-0000-4000-8000-000000000006", UNKNOWN_UNIT));
		final NativeRequest none = nativeAd(server.url("/params/params-native-nofill.json"));
		assertTrue(TestGame.until(() -> none.failed));
		// When the load ends in nativeAdError, nativeAdMWX2 must stay null.
		assertNull(none.nativeAdMWX2);
	}

	/**
	 * Records nativeAdError in failed; nativeAdMWX2 comes from ACNativeAdRequest and is filled by
	 * the native source on success.
	 */
	static class NativeRequest extends ACNativeAdRequest {
		boolean failed;

		public void nativeAdError() {
			failed = true;
		}
	}

	NativeRequest nativeAd(String params) throws Exception {
		// adParams is static, so it is cleared before each new controller, as TestGame.reset also
		// does.
		MWAdNetController.adParams = null;
		c = new MWAdNetController(game, params, null, true, false);
		assertTrue(TestGame.until(() -> c.ready));
		NativeRequest request = new NativeRequest();
		// getNative must accept the request at once; the ad itself arrives later through the
		// looper.
		assertTrue(c.getNative(game, request));
		return request;
	}

	/**
	 * Used both as the MWX2 banner netid and as the native unit; the no-fill tests rely on the
	 * server not knowing it.
	 */
	static final String UNKNOWN_UNIT = "57a0d000-0000-4000-8000-0000000000ff";

	// --- helpers ---

	static JSONObject tier(String sources, String backfill, String bidSource) throws Exception {
		// Sources carry a name and a weight, while backfill entries are plain source names.
		JSONObject t = new JSONObject().put("name", "Banner").put("priority", 1).put("banner", 1)
				.put("sources", new JSONArray(sources)).put("backfill", new JSONArray(backfill));
		// bannerbidsource is written only when given, so tests without a bid source leave the key
		// out.
		if (bidSource != null)
			t.put("bannerbidsource", new JSONArray(bidSource));
		return t;
	}

	// Serves params whose only tier is the given banner tier, and starts the controller on them.
	void start(String name, JSONObject tier, String mwx2Unit) throws Exception {
		// Starting from the server's default params keeps every source's configured netid apart
		// from the MWX2 Banner override.
		JSONObject params = new JSONObject(server.paramsJson());
		// This replaces all tiers, so the controller sees only this banner tier.
		params.put("Tiers", new JSONArray().put(tier));
		JSONArray sources = params.getJSONArray("Sources");
		for (int i = 0; i < sources.length(); i++) {
			// Only the MWX2 Banner source's netid changes; with mwx2Unit null nothing is
			// rewritten.
			if (mwx2Unit != null && sources.getJSONObject(i).getString("name").equals("MWX2 Banner"))
				sources.getJSONObject(i).put("netid", mwx2Unit);
		}
		server.putParams(name, params.toString());
		game = TestGame.start();
		c = new MWAdNetController(game, server.url("/params/" + name), null, true, false);
		// until gives up after 60 s of real time, so a controller that never becomes ready fails
		// here rather than later.
		assertTrue(TestGame.until(() -> c.ready));
	}

	static MWXBanner banner(ViewGroup tierView) {
		// Only the first child is checked. An MWXBanner with no children yet counts as no banner,
		// so callers wait for loaded content and not just the container.
		View v = tierView.getChildCount() > 0 ? tierView.getChildAt(0) : null;
		return v instanceof MWXBanner && ((MWXBanner) v).getChildCount() > 0 ? (MWXBanner) v : null;
	}

	// Hits of the banner unit.
	int hits(String prefix) {
		// Only hits whose id parameter is the banner unit are counted, so requests from other
		// units on the shared server are ignored.
		int n = 0;
		for (StandInServer.Hit h : server.hits(prefix))
			if ("57a0d000-0000-4000-8000-000000000003".equals(h.param("id")))
				n++;
		return n;
	}

	// Uploads the stored events and counts the banner click events (mwes_session_event 104) received so far.
	int clickEvents() throws Exception {
		// Events are sent only on upload. The 200 ms of real sleep gives the upload time to reach
		// the server before its hits are read.
		MWESController.uploadEvents();
		Thread.sleep(200);
		int n = 0;
		// Every /events hit since the last clearHits is scanned, so the count adds up across calls
		// within one test.
		for (StandInServer.Hit h : server.hits("/events")) {
			JSONArray events = new JSONObject(h.body).optJSONArray("events");
			// Hit bodies that have no events array are skipped.
			for (int i = 0; events != null && i < events.length(); i++) {
				JSONObject e = events.getJSONObject(i);
				if ("104".equals(e.optString("mwes_session_event")) && "YmFubmVy".equals(e.optString("at"))) // base64 "banner"
					n++;
			}
		}
		return n;
	}
}

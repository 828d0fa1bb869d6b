/*
 * Robolectric tests of MWAdNetController's services beyond interstitials: banner loading, refresh
 * and clearing, native and offerwall tiers, the saved rapid ad, the CCPA and TCF privacy strings,
 * test mode through a listener, and the activity lifecycle. setUp resets the StandInServer and
 * serves "services.json", a variant of the default params with rapid-ad and reinitialize options,
 * a nosale source, a banner tier on one MWX2 source, and native and offerwall tiers backed by the
 * Probe adapter. Most tests build a TestGame activity, start a controller on that variant and wait
 * for ready. Static state shared across tests is cleared in setUp and tearDown: Probe.calls,
 * noFill, logging and the MWXSettings strings.
 */
package com.cyreno.advertising;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;

import com.cyreno.mwx2.MWXSettings;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Controller: banner, native/offerwall, rapid ad, privacy, test mode, lifecycle. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class ControllerServicesTest {
	/**
	 * Unit ids as they appear in the id parameter of ad requests; adRequests counts hits by them.
	 */
	static final String BANNER_UNIT = "57a0d000-0000-4000-8000-000000000003";
	static final String BACKUP_UNIT = "57a0d000-0000-4000-8000-000000000004";

	/** A source the test defines, loaded by the controller from the params' "class" like any adapter. */
	public static class Probe extends MWAdNetAdapter {
		/**
		 * Static so that tests can read what the instances built by the controller did; cleared in
		 * setUp.
		 */
		static final List<String> calls = new ArrayList<>();
		/**
		 * Set by request and cleared by display, so a shown ad is used up until the next request.
		 */
		boolean loaded;

		/**
		 * The JSON is ignored; only netName is set.
		 */
		public void adapterInit(JSONObject json) { netName = "Probe"; }
		public boolean startNet() { return true; }
		public boolean request() {
			loaded = true;
			// requestSuccess is posted to the controller's handler instead of being called here,
			// so request returns before the success arrives.
			controller.getHandler().post(this::requestSuccess);
			return true;
		}
		public boolean isAdReady() { return loaded; }
		public boolean display() {
			loaded = false;
			calls.add("display " + sourceName);
			return true;
		}
		public boolean supportsNative() { return true; }
		public boolean supportsOfferwall() { return true; }
		public boolean getNative(ACNativeAdRequest request) {
			calls.add("native " + sourceName);
			return true;
		}
		public void onPause() { calls.add("pause " + sourceName); }
		public void onResume() { calls.add("resume " + sourceName); }
	}

	StandInServer server;
	ActivityController<TestGame> activity;

	@Before
	public void setUp() throws Exception {
		server = TestGame.reset();
		Probe.calls.clear();
		// params variant: rapid ad and reinitialize options, a nosale source, the banner tier on the
		// MWX2 banner alone (every banner request reaches the stand-in server), native and offerwall tiers
		JSONObject p = new JSONObject(server.paramsJson());
		// rapidaddelay 5 is checked in rapidAdStartsAtNextConstruction, and reinitialize 15
		// (minutes) in lifecycle.
		p.getJSONObject("Options").put("rapidaddelay", 5).put("reinitialize", 15);
		JSONArray sources = p.getJSONArray("Sources");
		sources.getJSONObject(4).put("nosale", 1); // FAN Interstitial
		// The class name is given without a package, with $ for the nested class, and the
		// controller resolves it in com.cyreno.advertising.
		sources.put(new JSONObject().put("class", "ControllerServicesTest$Probe").put("name", "Probe Native").put("netid", "probe"));
		sources.put(new JSONObject().put("class", "ControllerServicesTest$Probe").put("name", "Probe Offerwall").put("netid", "probe"));
		JSONArray tiers = p.getJSONArray("Tiers");
		// Index 2 of the default Tiers is the banner tier. It gets one weighted source and the
		// same source as its only backfill.
		JSONObject banner = tiers.getJSONObject(2);
		banner.put("sources", new JSONArray().put(new JSONObject().put("name", "MWX2 Banner").put("weight", 100)));
		banner.put("backfill", new JSONArray().put("MWX2 Banner"));
		tiers.put(3, tier("Native", "native", "Probe Native")); // in place of the MWX2 native tier
		// The offerwall tier is appended after all the default tiers.
		tiers.put(tier("Offerwall", "offerwall", "Probe Offerwall"));
		server.putParams("services.json", p.toString());
	}

	@After
	public void tearDown() {
		StandInAds.noFill = false;
		MWAdNetController.logging = false; // a test listener turns it on
		MWXSettings.tcfString = null;
		MWXSettings.addConsentString = null;
	}

	/**
	 * A priority-1 tier flagged by type, "native" or "offerwall", with the one source both
	 * weighted at 100 and used as backfill.
	 */
	static JSONObject tier(String name, String type, String source) throws Exception {
		return new JSONObject().put("name", name).put("priority", 1).put(type, 1)
				.put("sources", new JSONArray().put(new JSONObject().put("name", source).put("weight", 100)))
				.put("backfill", new JSONArray().put(source));
	}

	TestGame game() {
		// Each call sets up a new activity and stores it in activity, so later pause, resume and
		// getBanner calls act on the latest one.
		activity = Robolectric.buildActivity(TestGame.class, new Intent(RuntimeEnvironment.getApplication(), TestGame.class)).setup();
		return activity.get();
	}

	MWAdNetController start(String params, AdTestListener2 listener, boolean consent, boolean gdpr) throws Exception {
		MWAdNetController c = new MWAdNetController(game(), server.url("/params/" + params), listener, consent, gdpr);
		assertTrue(TestGame.until(() -> c.ready));
		return c;
	}

	/**
	 * Counts the ad requests for one unit. Hits only accumulate within a test, so the count never
	 * goes down.
	 */
	int adRequests(String unit) {
		int n = 0;
		for (StandInServer.Hit h : server.hits("/ads/adserver/m/ad"))
			if (unit.equals(h.param("id")))
				n++;
		return n;
	}

	// getBanner gives a view that gets the loaded banner; the refresh asks again; clearBanner ends it
	@Test
	public void bannerLoadsRefreshesAndClears() throws Exception {
		MWAdNetController c = new MWAdNetController(game(), server.url("/params/services.json"), null, true, false);
		c.setBannerRefreshTime(6); // set before the params arrive, it is kept over their bannerrefreshtime
		assertTrue(TestGame.until(() -> c.ready));
		FrameLayout view = (FrameLayout) c.getBanner(activity.get());
		assertNotNull(view);
		assertTrue(TestGame.until(() -> view.getChildCount() == 1));
		View first = view.getChildAt(0);
		// One request and one display so far, with banner revenue of 0.0003.
		assertEquals(1, adRequests(BANNER_UNIT));
		assertEquals(1, c.getTotalAdsDisplayed(MWAdNetController.AdTypes.BANNER));
		assertEquals(0.0003, c.getTotalAdsRevenue(MWAdNetController.AdTypes.BANNER), 1e-9);

		// 4 s in there is still one request; after 1.5 s more, up to 200 polls of 50 ms (10 s)
		// wait for the second.
		TestGame.run(4000);
		assertEquals("no refresh before the refresh time", 1, adRequests(BANNER_UNIT));
		TestGame.run(1500);
		for (int i = 0; i < 200 && adRequests(BANNER_UNIT) < 2; i++)
			Thread.sleep(50); // the request goes out off the main looper
		assertEquals("refreshed after 6 s, not the params' 25 s", 2, adRequests(BANNER_UNIT));
		assertTrue(TestGame.until(() -> view.getChildCount() == 1 && view.getChildAt(0) != first));
		assertEquals(2, c.getTotalAdsDisplayed(null));
		// Two banners at 0.0003 each give 0.0006; null asks for the totals across all types.
		assertEquals(0.0006, c.getTotalAdsRevenue(null), 1e-9);
		// The banner's entry in the last ad nets is "B:MWX".
		assertTrue(c.getLastAdNets().contains("B:MWX"));

		c.clearBanner();
		// clearBanner removes the shown banner at once, and after 15 s no further request has gone
		// out.
		assertEquals(0, view.getChildCount());
		TestGame.run(15000);
		assertEquals(2, adRequests(BANNER_UNIT));
	}

	// Native and offerwall answer through their tiers; without such tiers they refuse
	@Test
	public void nativeAndOfferwallFollowTheirTiers() throws Exception {
		MWAdNetController c = start("services.json", null, true, false);
		ACNativeAdRequest request = new ACNativeAdRequest();
		// getNative stores the caller's activity on the request.
		assertTrue(c.getNative(activity.get(), request));
		assertSame(activity.get(), request.activity);
		assertTrue(TestGame.until(c::isOfferwallAvailable));
		assertTrue(c.displayOfferwall());
		// Exactly one call each: the native request reached the Probe's getNative, and the
		// offerwall reached its display.
		assertEquals(Arrays.asList("native Probe Native", "display Probe Offerwall"), Probe.calls);
		assertFalse("the shown offerwall is used up", c.displayOfferwall());

		TestGame.reset();
		JSONObject params = new JSONObject(server.paramsJson());
		// Removing index 3 drops the default Native tier; this controller refuses both native and
		// offerwall.
		params.getJSONArray("Tiers").remove(3); // the Native tier
		server.putParams("no-native.json", params.toString());
		MWAdNetController plain = start("no-native.json", null, true, false);
		assertFalse(plain.getNative(activity.get(), new ACNativeAdRequest()));
		assertFalse(plain.displayOfferwall());
	}

	// The first backup is saved as the rapid ad and requested at once by the next controller
	@Test
	public void rapidAdStartsAtNextConstruction() throws Exception {
		start("services.json", null, true, false);
		// The controller saves the first backup as JSON in the app's file storage, under the name
		// MWRapidAdInfo.
		JSONObject saved = new JSONObject(new String(java.nio.file.Files.readAllBytes(
				RuntimeEnvironment.getApplication().getFileStreamPath("MWRapidAdInfo").toPath())));
		assertEquals("MWX2 Backup", saved.getString("name"));

		TestGame.reset();
		// Not waited on, so the checks below see the controller straight after construction.
		MWAdNetController next = new MWAdNetController(game(), server.url("/params/services.json"), null, true, false);
		assertNotNull(next.backupSource);
		assertEquals("MWX2 Backup", next.backupSource.sourceName);
		// 5 comes from the variant's rapidaddelay.
		assertEquals(5, next.rapidAdDelay);
		assertTrue("requested before the params are processed", next.backupSource.requestInProgress && !next.ready);
		assertTrue(TestGame.until(() -> adRequests(BACKUP_UNIT) > 0 && next.backupSource.isAdReady() && next.ready));
	}

	// CCPA strings, opt-out of sale, consent revocation, TCF strings from preferences
	@Test
	public void privacy() throws Exception {
		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		MWAdNetController c = start("services.json", null, true, false);
		// The string is also written to the default preferences under ccpaLocalKey.
		assertEquals("1YNN", c.getCCPAPrivacyString());
		assertEquals("1YNN", prefs.getString(MWAdNetController.ccpaLocalKey, null));

		c.optOutCCPASaleOfData();
		// Opting out changes only the third character, from N to Y.
		assertEquals("1YYN", prefs.getString(MWAdNetController.ccpaLocalKey, null));
		MWAdNetAdapter fan = c.getSourcesByName().get("FAN Interstitial");
		// The nosale source, FAN Interstitial, is disabled, put out of service and left out of the
		// source names, while FAN Rewarded stays.
		assertFalse(fan.enabled);
		assertTrue(c.sourcesOutOfService.contains(fan));
		assertFalse(c.getSourceNames().contains("FAN Interstitial"));
		assertTrue(c.getSourceNames().contains("FAN Rewarded"));
		// Asking for a new string without opt-out still returns the stored "1YYN".
		assertEquals("a stored string is kept", "1YYN", c.createCCPAPrivacyString(false));

		c.optInCCPASaleOfData();
		assertEquals("1YNN", c.getCCPAPrivacyString());
		assertEquals("1YNN", prefs.getString(MWAdNetController.ccpaLocalKey, null));

		// Revoking consent stores 0 as the consent time and disables MWX2 Interstitial.
		c.revokeConsent();
		assertFalse(c.consentObtained);
		assertEquals(0L, activity.get().getSharedPreferences("MWAds", 0).getLong("MWAC2ConsentTime", -1));
		assertFalse(c.getSourcesByName().get("MWX2 Interstitial").enabled);

		// a GDPR game: no CCPA choice, and the consent tool's TCF strings reach the MWX settings
		prefs.edit().clear().putString("IABTCF_TCString", "CPtcf").putString("IABTCF_AddtlConsent", "1~2.3").commit();
		// Consent false and GDPR true; the checks below run before ready.
		MWAdNetController gdpr = new MWAdNetController(game(), server.url("/params/services.json"), null, false, true);
		// "1---" stays the same even after an opt-out.
		assertEquals("1---", gdpr.getCCPAPrivacyString());
		assertEquals("CPtcf", gdpr.tcfString);
		assertEquals("CPtcf", MWXSettings.tcfString);
		assertEquals("1~2.3", MWXSettings.addConsentString);
		gdpr.optOutCCPASaleOfData();
		assertEquals("1---", gdpr.getCCPAPrivacyString());
		assertTrue(TestGame.until(() -> gdpr.ready)); // its params fetch ends within this test

		// the verify constructor makes no string: an opt-out before any string is still stored
		prefs.edit().clear().commit();
		// The four-argument constructor, with the stored CCPA string cleared just above.
		MWAdNetController verify = new MWAdNetController(game(), server.url("/params/services.json"), false, null);
		verify.optOutCCPASaleOfData();
		assertEquals("1YYN", prefs.getString(MWAdNetController.ccpaLocalKey, null));
		assertTrue(TestGame.until(() -> verify.ready));
	}

	// Test mode: source list, requests and displays from one source, listener callbacks
	@Test
	public void testModeRequestsAndDisplaysFromASource() throws Exception {
		List<String> heard = new ArrayList<>();
		AdTestListener2 listener = new AdTestListener2() {
			public void requestSuccessfull(String sourceName) { heard.add("ok " + sourceName); }
			public void requestFailed(String sourceName, String errorMsg) { heard.add("failed " + sourceName + ": " + errorMsg); }
		};
		// With a listener, no tier request goes out, and sources are asked for one at a time by
		// name.
		MWAdNetController c = start(StandInServer.DEFAULT_PARAMS, listener, true, false);
		assertEquals(Arrays.asList("MWX2 Interstitial", "MWX2 Rewarded", "MWX2 Backup", "FAN Interstitial", "FAN Rewarded",
				"BidMachine Interstitial", "BidMachine Rewarded", "InternalAd"), c.getSourceNames());
		assertEquals("no tier requests in test mode", 0, server.hits("/ads/adserver/m/ad").size());

		assertTrue(c.requestAdFromSource("MWX2 Interstitial"));
		assertTrue(TestGame.until(() -> heard.contains("ok MWX2 Interstitial")));
		assertTrue(c.displayAdFromSource("MWX2 Interstitial"));
		// The one ad shown through displayAdFromSource is counted as a real ad.
		assertEquals(1, c.getRealAds());

		StandInAds.noFill = true;
		assertTrue(c.requestAdFromSource("FAN Interstitial"));
		assertTrue(TestGame.until(() -> heard.contains("failed FAN Interstitial: No fill")));
		// After the no-fill failure there is nothing to display.
		assertFalse(c.displayAdFromSource("FAN Interstitial"));
		assertTrue(c.requestAdFromSource("InternalAd"));
		// Checked without waiting: InternalAd's success is heard before requestAdFromSource
		// returns, and noFill does not stop it.
		assertTrue(heard.contains("ok InternalAd"));
		// An unknown source name is refused.
		assertFalse(c.requestAdFromSource("No Such Source"));
	}

	// Lifecycle: pause/resume reach the sources, stop/start the banner tier; the last ad nets are
	// kept over a restart; after the background period the controller starts over
	@Test
	public void lifecycle() throws Exception {
		MWAdNetController c = start("services.json", null, true, false);
		c.setBannerRefreshTime(6);
		FrameLayout view = (FrameLayout) c.getBanner(activity.get());
		assertTrue(TestGame.until(() -> view.getChildCount() == 1));
		activity.pause();
		activity.resume();
		// One pause and resume reach the Probe sources.
		assertTrue(Probe.calls.containsAll(Arrays.asList("pause Probe Native", "resume Probe Native", "pause Probe Offerwall")));

		String nets = c.getLastAdNets();
		// The last ad nets at this point include an "R:" entry.
		assertTrue(nets.contains("R:"));
		activity.pause().stop();
		// The banner request count taken after the stop; 10 s, more than the 6 s refresh, must add
		// nothing to it.
		int banners = adRequests(BANNER_UNIT);
		TestGame.run(10000);
		assertEquals("a stopped banner tier does not refresh", banners, adRequests(BANNER_UNIT));
		activity.restart().resume();
		// After restart and resume, banner requests go out again.
		assertTrue(TestGame.until(() -> adRequests(BANNER_UNIT) > banners));

		TestGame.reset();
		MWAdNetController next = new MWAdNetController(game(), server.url("/params/services.json"), null, true, false);
		// Only the first comma-separated entry is compared; the new controller's list starts with
		// it.
		assertTrue(next.getLastAdNets().startsWith(nets.split(",")[0]));
		assertTrue(TestGame.until(() -> next.ready));

		// a start after more than the params' reinitialize period (15 min) in the background
		activity.pause().stop();
		// Kept to show that the restart replaced the static params object.
		AdParams2 before = MWAdNetController.adParams;
		// the controller reads the wall clock: the stop is moved 16 minutes back
		ReflectionHelpers.setField(next, "stopTime", System.currentTimeMillis() - 16 * 60 * 1000);
		// 16 minutes in the background exceed the 15 set by reinitialize, so the restart starts
		// over: new params, and ready is false until they are processed.
		activity.restart();
		assertNotSame(before, MWAdNetController.adParams);
		assertFalse(next.ready);
		assertTrue(TestGame.until(() -> next.ready));
	}
}

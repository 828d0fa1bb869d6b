/*
 * Tests the MRAID full-screen path: ads load from the StandInServer, and the
 * MraidInterstitialActivity is started from the intent that showAd records. The view's bridge is
 * then driven directly to check tracking hits, listener callbacks, the load timeout, click targets
 * and orientation. The Page shadow finishes every load and keeps every evaluated script in a
 * static list, while StuckPage leaves loads unfinished so that the timeout fires. Callbacks land
 * in heard, and tests check it together with the server's hits while advancing the paused main
 * looper through run and until.
 */
package com.cyreno.mwx2;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.cyreno.mwx2.internal.Interstitial;
import com.cyreno.mwx2.internal.mraid.MraidInterstitialActivity;
import com.cyreno.mwx2.internal.mraid.MraidView;
import com.cyreno.standin.StandInServer;

import com.cyreno.advertising.PageWebView;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MRAID rendering of MWX2 full-screen ads: the interstitial screen, bridge messages, load timeout, clicks, orientation. */
@RunWith(RobolectricTestRunner.class)
public class MraidTest {
	/**
	 * Full unit ids. INTERSTITIAL is also loaded as a rewarded ad to get a response without
	 * rewarded currencies.
	 */
	static final String INTERSTITIAL = "57a0d000-0000-4000-8000-000000000001";
	static final String REWARDED = "57a0d000-0000-4000-8000-000000000002";
	static StandInServer server;

	/** The page: finishes every load (PageWebView), and keeps the script the library evaluates. */
	@Implements(WebView.class)
	public static class Page extends PageWebView {
		/**
		 * Static because each WebView gets its own shadow, while tests read the scripts through
		 * the class. It is cleared in setUp.
		 */
		static final List<String> js = new ArrayList<>();

		@Implementation
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			js.add(script);
			// Still forwards the call, so PageWebView's behaviour is kept.
			super.evaluateJavascript(script, callback);
		}
	}

	/** A page that never finishes loading. */
	@Implements(WebView.class)
	public static class StuckPage extends ShadowWebView {
	}

	final List<String> heard = new ArrayList<>();
	Application app;

	@Before
	public void setUp() throws Exception {
		if (server == null)
			server = StandInServer.start();
		server.clearHits();
		// The static list would otherwise carry scripts over from earlier tests.
		Page.js.clear();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	@Config(shadows = Page.class)
	public void interstitialShowsImpressionThenCloseDismisses() throws Exception {
		ActivityController<MraidInterstitialActivity> screen = show(loadInterstitial());
		MraidView view = mraidView(screen.get());
		assertNotNull(view);
		// Showing fires the impression tracker exactly once.
		assertTrue(until(() -> hits("/track/imp") == 1));
		assertTrue(heard.contains("shown"));

		// close finishes the activity. dismissed is checked only after the screen has been paused,
		// stopped and destroyed.
		view.bridge.close();
		assertTrue(screen.get().isFinishing());
		screen.pause().stop().destroy();
		assertTrue(heard.contains("dismissed"));
		// After dismissal, /track/mwx is hit once.
		assertTrue(until(() -> hits("/track/mwx") == 1));
	}

	@Test
	@Config(shadows = Page.class)
	public void rewardedBridgeMessagesRewardAndToggleClose() throws Exception {
		// MNReward rewards at once with the page's type and amount
		MWXRewardable ad = loadRewarded(REWARDED);
		ActivityController<MraidInterstitialActivity> screen = show(ad);
		MraidView view = mraidView(screen.get());
		view.bridge.bridge("MNReward", "{\"type\":\"Gems\",\"amount\":\"7\"}");
		// The reward is recorded with a space, as "reward type amount".
		assertEquals("reward Gems 7", heard.get(heard.size() - 1));

		// MNHideClose / MNUnhideClose
		view.bridge.bridge("MNHideClose", "{}");
		assertEquals(View.GONE, view.closeButton.getVisibility());
		view.bridge.bridge("MNUnhideClose", "{}");
		assertEquals(View.VISIBLE, view.closeButton.getVisibility());

		// MWX2Reward: the response's x-rewarded-currencies, given when the ad is dismissed
		view.bridge.bridge("MWX2Reward", "{}");
		view.bridge.close();
		screen.pause().stop().destroy();
		assertEquals("reward Coins 5", heard.get(heard.size() - 1));

		// MWX2Reward without rewarded currencies: the default type and amount
		heard.clear();
		screen = show(loadRewarded(INTERSTITIAL));
		mraidView(screen.get()).bridge.bridge("MWX2Reward", "{}");
		mraidView(screen.get()).bridge.close();
		screen.pause().stop().destroy();
		assertEquals("reward Dollar 1", heard.get(heard.size() - 1));
	}

	@Test
	@Config(shadows = StuckPage.class)
	public void pageNotLoadedInAdTimeoutFails() throws Exception {
		// Does not wait for readiness, because a StuckPage never finishes loading.
		MWXInterstitial ad = requestInterstitial();
		assertTrue(until(() -> ad.getAdResponse() != null));
		// Looper time goes to 29000 ms, which is below 30000, so nothing has failed yet. Two more
		// seconds bring it to 31000, past the timeout.
		run(29000);
		assertEquals(0, hits("/track/fail"));
		run(2000); // X-AdTimeout is 30 s
		assertTrue(heard.contains("failed"));
		assertTrue(until(() -> hits("/track/fail") == 1));
		// The fail tracker gets failreason=Timeout.
		assertEquals("Timeout", server.hits("/track/fail").get(0).param("failreason"));
		assertTrue(!ad.isAdReady());

		// an ad that closes itself before its page loads does not fail later
		heard.clear();
		MWXInterstitial closed = requestInterstitial();
		assertTrue(until(() -> closed.getAdResponse() != null));
		// No screen exists yet, so the view is reached through the controller's web view.
		mraidView(closed).bridge.close();
		// Runs past the 30 s timeout.
		run(31000);
		assertFalse(heard.contains("failed"));
		// The count is still the one hit from the first ad, since the hits were not cleared in
		// between.
		assertEquals(1, hits("/track/fail"));
	}

	@Test
	@Config(shadows = Page.class)
	public void clickOpensTheRightTarget() throws Exception {
		MWXInterstitial ad = loadInterstitial();
		// An open before the ad is shown is not reported as a click.
		mraidView(ad).bridge.open(server.url("/landing?id=hidden")); // not on screen yet: no click
		assertFalse(heard.contains("clicked"));
		ActivityController<MraidInterstitialActivity> screen = show(ad);
		Activity activity = screen.get();
		MraidView view = mraidView(activity);
		// With this set, starting an activity that no component resolves throws, which makes the
		// missing-app deeplink fall back.
		shadowOf(app).checkActivities(true);
		// Registers MWXBrowser, so in-app browser intents resolve.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(app, MWXBrowser.class));
		// An outside app that handles VIEW intents for the otherapp and https schemes.
		ComponentName handler = new ComponentName("com.other.app", "com.other.app.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
		for (String scheme : new String[] { "otherapp", "https" }) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.addDataScheme(scheme);
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, filter);
		}

		// A store link is started as is, with the same URL as its data.
		view.bridge.open("https://play.google.com/store/apps/details?id=com.other.app");
		assertEquals("https://play.google.com/store/apps/details?id=com.other.app", next(activity).getDataString());

		// The nested URLs are encoded once, so the SDK receives them as single query parameters.
		String deeplink = "deeplink+://navigate?primaryUrl=" + Uri.encode("otherapp://level/3")
				+ "&primaryTrackingUrl=" + Uri.encode(server.url("/track/primary"))
				+ "&fallbackUrl=" + Uri.encode(server.url("/landing?id=fallback"))
				+ "&fallbackTrackingUrl=" + Uri.encode(server.url("/track/fallback"));
		view.bridge.open(deeplink);
		assertEquals("otherapp://level/3", next(activity).getDataString());
		assertTrue(until(() -> hits("/track/primary") == 1));

		// With missingapp nothing resolves the primary URL. The fallback then opens in MWXBrowser
		// with the url extra, and the fallback tracker is hit.
		view.bridge.open(deeplink.replace("otherapp", "missingapp"));
		Intent fallback = next(activity);
		assertEquals(MWXBrowser.class.getName(), fallback.getComponent().getClassName());
		assertEquals(server.url("/landing?id=fallback"), fallback.getStringExtra("url"));
		assertTrue(until(() -> hits("/track/fallback") == 1));

		// The inner URL was encoded once and decoded once, so its own %20 reaches the intent
		// unchanged.
		view.bridge.open("mopubnativebrowser://navigate?url=" + Uri.encode(server.url("/landing?id=native%20ad")));
		Intent external = next(activity);
		assertEquals(Intent.ACTION_VIEW, external.getAction());
		assertEquals(server.url("/landing?id=native%20ad"), external.getDataString());

		view.bridge.open(server.url("/landing?id=http"));
		Intent browser = next(activity);
		assertEquals(MWXBrowser.class.getName(), browser.getComponent().getClassName());
		assertEquals(server.url("/landing?id=http"), browser.getStringExtra("url"));

		// Five clicks are tracked, one for each open after showing. The open made before showing
		// adds none.
		assertTrue(until(() -> hits("/track/click") == 5));
		assertTrue(heard.contains("clicked"));
	}

	@Test
	@Config(shadows = Page.class)
	public void orientationReachesActivityAndPage() throws Exception {
		// the screen handles rotation itself, as its manifest entry says (Robolectric does not read src/main's manifest)
		ActivityInfo info = new ActivityInfo();
		info.name = MraidInterstitialActivity.class.getName();
		info.packageName = app.getPackageName();
		info.configChanges = ActivityInfo.CONFIG_KEYBOARD_HIDDEN | ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE;
		shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
		ActivityController<MraidInterstitialActivity> screen = show(loadInterstitial());
		Activity activity = screen.get();
		MraidView view = mraidView(activity);

		// Orientation changes disallowed together with "landscape" lock the screen to sensor
		// landscape.
		view.bridge.setOrientationProperties(false, "landscape");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		// Orientation changes allowed together with "none" give full sensor.
		view.bridge.setOrientationProperties(true, "none");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.getRequestedOrientation());

		// The page is first told orientation 0.
		assertTrue(Page.js.contains("mraid.orientation.set(0)"));
		Page.js.clear();
		RuntimeEnvironment.setQualifiers("+land");
		// Because the rotation flags are declared, the activity gets the change directly and tells
		// the page 90. The script list is the failure message.
		screen.configurationChange(app.getResources().getConfiguration());
		assertTrue(Page.js.toString(), Page.js.contains("mraid.orientation.set(90)"));
	}

	// --- helpers ---

	MWXInterstitial loadInterstitial() throws Exception {
		// Waits up to 30 s for the ad to become ready.
		MWXInterstitial ad = requestInterstitial();
		assertTrue(until(ad::isAdReady));
		return ad;
	}

	MWXInterstitial requestInterstitial() {
		// Uses the application as the context and passes no keywords.
		MWXInterstitial ad = MWXInterstitial.getInterstitial(app, INTERSTITIAL, new HashMap<String, String>());
		ad.setHostname(server.url("/ads/adserver/m/ad"));
		ad.setListener(interstitialListener());
		ad.loadAd();
		return ad;
	}

	MWXRewardable loadRewarded(String unit) throws Exception {
		MWXRewardable ad = MWXRewardable.getRewardable(app, unit, new HashMap<String, String>());
		ad.setHostname(server.url("/ads/adserver/m/ad"));
		ad.setListener(new MWXRewardableListener() {
			public void onRewardableLoaded(MWXRewardable r) { heard.add("loaded"); }
			public void onRewardableFailed(MWXRewardable r) { heard.add("failed"); }
			public void onRewardableShow(MWXRewardable r) { heard.add("show"); }
			public void onRewardableShown(MWXRewardable r) { heard.add("shown"); }
			public void onRewardableClicked(MWXRewardable r) { heard.add("clicked"); }
			public void onRewardableDismissed(MWXRewardable r) { heard.add("dismissed"); }
			// The reward is formatted with a space, unlike MWXAdsTest's colon.
			public void onRewardableRewardUser(MWXRewardable r, MWXReward reward) { heard.add("reward " + reward.getType() + " " + reward.getAmount()); }
		});
		ad.loadAd();
		assertTrue(until(ad::isAdReady));
		return ad;
	}

	MWXInterstitialListener interstitialListener() {
		return new MWXInterstitialListener() {
			public void onInterstitialLoaded(MWXInterstitial i) { heard.add("loaded"); }
			public void onInterstitialFailed(MWXInterstitial i) { heard.add("failed"); }
			public void onInterstitialShow(MWXInterstitial i) { heard.add("show"); }
			public void onInterstitialShown(MWXInterstitial i) { heard.add("shown"); }
			public void onInterstitialClicked(MWXInterstitial i) { heard.add("clicked"); }
			public void onInterstitialDismissed(MWXInterstitial i) { heard.add("dismissed"); }
		};
	}

	// Shows the ad and opens the screen it starts.
	ActivityController<MraidInterstitialActivity> show(Object ad) {
		if (ad instanceof MWXInterstitial)
			((MWXInterstitial) ad).showAd();
		else
			((MWXRewardable) ad).showAd();
		// ShadowApplication records the intent that showAd started.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(MraidInterstitialActivity.class.getName(), intent.getComponent().getClassName());
		// Built from that intent so its extras reach the screen. setup creates, starts and resumes
		// the activity.
		return Robolectric.buildActivity(MraidInterstitialActivity.class, intent).setup();
	}

	static MraidView mraidView(Activity activity) {
		// The first child of the content root, or null when it is not an MraidView.
		View v = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		return v instanceof MraidView ? (MraidView) v : null;
	}

	static MraidView mraidView(MWXInterstitial ad) {
		// For an ad that is not on screen, the MraidView is the parent of the controller's web
		// view.
		return (MraidView) ((Interstitial) ad).getMraidViewController().getWebView().getParent();
	}

	static Intent next(Activity activity) {
		// Takes the next intent started from this activity and fails if there is none.
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertNotNull(i);
		return i;
	}

	static int hits(String prefix) {
		// Counts the server's recorded hits for the given path.
		return server.hits(prefix).size();
	}

	/**
	 * Same stepping as MWXAdsTest.run, with a 2 ms sleep between steps.
	 */
	static void run(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(2);
		}
	}

	static boolean until(Callable<Boolean> condition) throws Exception {
		// Polls for up to 30 s of wall time and returns the final check for the caller to assert.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call() && System.currentTimeMillis() < end)
			run(100);
		return condition.call();
	}
}

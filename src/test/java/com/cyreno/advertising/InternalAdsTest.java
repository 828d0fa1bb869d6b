/*
 * Tests the controller's internal-ad fallbacks under Robolectric: JSON-described image ads,
 * demographic asks, a JSON rewarded video, and old-style ads drawn into the game's own layout.
 * JSON ads reach the controller through AssetGame, whose getAssets() returns an AssetManager that
 * assets() builds over a temp zip holding one file. Each test starts a game activity, builds a
 * MWAdNetController on it, and polls until ready. Launched screens are then taken from the shadow
 * application's started-activity queue, built with Robolectric, and driven by locating views with
 * find(). AssetGame.assets is static and cleared in setUp, so one test's files are never served to
 * another.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.cyreno.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Internal ads: the screens the controller opens when no network ad can be shown. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class InternalAdsTest {
	/**
	 * Base64 image bytes that png() writes to a temp file used as an ad creative.
	 */
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

	/**
	 * A game whose assets hold the given files. Robolectric here has no app assets (no resource
	 * APK in this Maven build), so the game answers getAssets() with an AssetManager over a zip.
	 */
	public static class AssetGame extends TestGame {
		/**
		 * Static because Robolectric instantiates the activity itself, so it must be set before
		 * start(). It stays null when a test sets none.
		 */
		static AssetManager assets;

		@Override
		public AssetManager getAssets() {
			return assets;
		}
	}

	/** A game with an old-style internal ad: its layout and image button are built in code. */
	public static class OldStyleGame extends TestGame {
		/**
		 * Made-up ids that are only compared, never resolved. setContentView recognises LAYOUT by
		 * value, and the controller is expected to find the views by LAYOUT_ID and BUTTON.
		 */
		static final int LAYOUT = 0x7f0b0001, LAYOUT_ID = 0x7f0a0001, BUTTON = 0x7f0a0002;
		/**
		 * Set only when the controller asks for LAYOUT. It stays null otherwise.
		 */
		LinearLayout adLayout;
		/**
		 * Last drawable id the controller gave the ad button.
		 */
		int image;

		public int getMaxInternalAds() { return 1; }
		public ArrayList<String> getInternalAdInfo(int index) {
			// Four entries. The first is a drawable id as a string, and the test expects the
			// button to receive it. The rest are URLs, with an empty third entry.
			return new ArrayList<>(Arrays.asList(String.valueOf(android.R.drawable.star_on), "https://127.0.0.1/app", "", "https://127.0.0.1/landing"));
		}
		public int getInternalAdLayout() { return LAYOUT; }
		public int getInternalAdLayoutId() { return LAYOUT_ID; }
		public int getInternalAdButton() { return BUTTON; }

		@Override
		public void setContentView(int layoutResID) {
			// Any other layout goes to the normal implementation. Only LAYOUT is replaced by views
			// built in code.
			if (layoutResID != LAYOUT) {
				super.setContentView(layoutResID);
				return;
			}
			adLayout = new LinearLayout(this);
			adLayout.setId(LAYOUT_ID);
			// Starts horizontal so the later VERTICAL assertion shows the controller changed the
			// orientation.
			adLayout.setOrientation(LinearLayout.HORIZONTAL);
			// Overridden so the test can read which drawable the controller chose, without
			// inspecting the drawable itself.
			ImageButton button = new ImageButton(this) {
				@Override
				public void setImageResource(int resId) {
					image = resId;
					super.setImageResource(resId);
				}
			};
			button.setId(BUTTON);
			adLayout.addView(button);
			// This calls the View overload, not the int one, so it does not recurse.
			setContentView(adLayout);
		}
	}

	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = TestGame.reset();
		// Without this reset, a later test's AssetGame would serve the previous test's zip.
		AssetGame.assets = null;
	}

	// Offline, displayAd shows the JSON internal ad; a tap opens the click URL and sends the click; close gives adDismissed.
	@Test
	public void offlineDisplayShowsInternalAdWithClickAndClose() throws Exception {
		// A file URL to the temp PNG. The test expects it unchanged in the screen's "creative"
		// extra.
		String creative = "file://" + png().getPath();
		String click = server.url("/landing");
		// One ad with creative, click URL, and kochava and impression trackers that each have
		// their own recorded server path.
		AssetGame.assets = assets("mwinternalads.json", new JSONObject().put("ads", new org.json.JSONArray().put(new JSONObject()
				.put("creative", creative).put("clickurl", click).put("kochavaurl", server.url("/track/kochava"))
				.put("impurl", server.url("/track/intimp")))).toString());
		TestGame game = start(AssetGame.class);
		MWAdNetController c = new MWAdNetController(game, server.paramsUrl(), null, true, false);
		assertTrue(TestGame.until(() -> c.ready));
		// Going offline only after ready means params have loaded, so displayAd has to choose the
		// internal ad.
		offline();

		assertTrue(c.displayAd(false));
		Intent shown = nextStarted();
		assertEquals(MWInternalAdActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals(creative, shown.getStringExtra("creative"));
		Activity screen = Robolectric.buildActivity(MWInternalAdActivity.class, shown).setup().get();
		ImageView image = find(screen.getWindow().getDecorView(), ImageView.class, null);
		// Passes only when the image has loaded and the impression tracker was hit.
		assertTrue(TestGame.until(() -> image.getDrawable() != null && !server.hits("/track/intimp").isEmpty()));

		// One tap must open the click URL with ACTION_VIEW, log adClick(Internal) on the game, and
		// hit the kochava tracker.
		image.performClick();
		Intent open = nextStarted();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(click, open.getDataString());
		assertTrue(game.calls.contains("adClick(Internal)"));
		assertTrue(TestGame.until(() -> !server.hits("/track/kochava").isEmpty()));

		// Find matches the button by its text "Close", so that label is part of the screen this
		// test relies on.
		find(screen.getWindow().getDecorView(), Button.class, "Close").performClick();
		assertTrue(TestGame.until(() -> game.calls.contains("adDismissed")));
		assertTrue(screen.isFinishing());
	}

	// A gender ask (alloweddemoasks, consent given) stores the answer; the next controller reads it and asks the age.
	@Test
	public void demographicAnswerIsStoredAndReadBack() throws Exception {
		// With Sources, Tiers and Backup removed, no network ad can be chosen, leaving the
		// demographic ask as the only thing displayAd can show.
		JSONObject params = new JSONObject(server.paramsJson()).put("alloweddemoasks", 1);
		params.remove("Sources");
		params.remove("Tiers");
		params.remove("Backup");
		server.putParams("demo.json", params.toString());

		TestGame game = TestGame.start();
		Intent ask = demoAsk(game);
		// demoad is 1 for the first ask and 2 for the one that follows it.
		assertEquals(1, ask.getIntExtra("demoad", 0));
		Activity screen = Robolectric.buildActivity(MWInternalAdActivity.class, ask).setup().get();
		find(screen.getWindow().getDecorView(), Button.class, "Female").performClick();
		assertTrue(TestGame.until(() -> game.calls.contains("adDismissed")));

		// Clearing the static params makes the second controller start without the first one's
		// data, so mwGender must come from the stored answer.
		MWAdNetController.adParams = null;
		Intent next = demoAsk(TestGame.start());
		assertEquals("female", MWAdNetController._instance.mwGender);
		assertEquals(2, next.getIntExtra("demoad", 0));
	}

	/**
	 * Consent is given through allowDemographicAds() after ready and before displayAd. The started
	 * screen must be MWInternalAdActivity.
	 */
	private Intent demoAsk(TestGame game) throws Exception {
		MWAdNetController c = new MWAdNetController(game, server.url("/params/demo.json"), null, true, false);
		assertTrue(TestGame.until(() -> c.ready));
		c.allowDemographicAds();
		assertTrue(c.displayAd(false));
		Intent ask = nextStarted();
		assertEquals(MWInternalAdActivity.class.getName(), ask.getComponent().getClassName());
		return ask;
	}

	// displayInternalRewardedAd plays the JSON video; a tap is a click; its end gives adDismissed, then adRewarded(0).
	@Test
	public void internalRewardedVideoEndRewards() throws Exception {
		// The path only needs to look like a video. The shadowed VideoView records the URI but
		// never reads the file, and the test compares the URI string alone.
		String video = "file://" + png().getPath().replace(".png", ".mp4");
		AssetGame.assets = assets("mwinternalvideo.json", new JSONObject().put("videos", new org.json.JSONArray().put(new JSONObject()
				.put("creative", video).put("clickurl", server.url("/landing")).put("impurl", server.url("/track/vidimp")))).toString());
		TestGame game = start(AssetGame.class);
		MWAdNetController c = new MWAdNetController(game, server.paramsUrl(), null, true, false);
		assertTrue(TestGame.until(() -> c.ready));

		assertTrue(c.displayInternalRewardedAd());
		Intent shown = nextStarted();
		assertEquals(MWInternalVideoActivity.class.getName(), shown.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(MWInternalVideoActivity.class, shown).setup().get();
		ShadowVideoView player = shadowOf(find(screen.getWindow().getDecorView(), VideoView.class, null));
		assertEquals(video, player.getVideoURIString());
		// The shadow never prepares by itself, so the prepared callback is fired by hand; the
		// impression tracker hit follows from it.
		player.getOnPreparedListener().onPrepared(null);
		assertTrue(TestGame.until(() -> !server.hits("/track/vidimp").isEmpty()));
		// An ACTION_UP touch on the video must count as an internal-ad click.
		find(screen.getWindow().getDecorView(), VideoView.class, null).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertTrue(game.calls.contains("adClick(Internal)"));

		// Firing completion ends the video. adDismissed must be logged before adRewarded(0), the
		// screen must be finishing, and the controller must remember the earlier click.
		player.getOnCompletionListener().onCompletion(null);
		assertTrue(TestGame.until(() -> game.calls.contains("adRewarded(0)")));
		assertTrue(game.calls.indexOf("adDismissed") >= 0 && game.calls.indexOf("adDismissed") < game.calls.indexOf("adRewarded(0)"));
		assertTrue(screen.isFinishing());
		assertTrue(c.getLastRewardedAdClicked());
	}

	// With no mwinternalads.json, the game's own layout and button show the internal ad.
	@Test
	public void oldStyleInternalAdUsesGameLayout() throws Exception {
		// start() builds exactly the class it is given, so the result is an OldStyleGame.
		OldStyleGame game = (OldStyleGame) start(OldStyleGame.class);
		MWAdNetController c = new MWAdNetController(game, server.paramsUrl(), null, true, false);
		assertTrue(TestGame.until(() -> c.ready));
		offline();

		assertTrue(c.displayAd(false));
		// No activity is started: the old-style ad is drawn inside the game's own window.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertNotNull(game.adLayout);
		assertEquals(game.adLayout, game.findViewById(OldStyleGame.LAYOUT_ID));
		assertEquals(android.R.drawable.star_on, game.image);
		// The layout was built HORIZONTAL in setContentView, so VERTICAL shows the controller set
		// it.
		assertEquals(LinearLayout.VERTICAL, game.adLayout.getOrientation());
		assertTrue(game.calls.contains("adWasDisplayed"));

		// Dismissing old-style ads goes through the controller, since no separate screen exists to
		// close.
		c.internalAdDismiss();
		assertTrue(TestGame.until(() -> game.calls.contains("adDismissed")));
	}

	private static TestGame start(Class<? extends TestGame> type) {
		// setup() runs create, start and resume.
		return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
	}

	private static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device report no connectivity.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	private static Intent nextStarted() {
		// Consumes the intent, so each call sees the next activity started after the previous one.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity started", i);
		return i;
	}

	private static File png() throws Exception {
		// Deleted on exit so repeated runs leave no files behind.
		File f = File.createTempFile("creative", ".png");
		f.deleteOnExit();
		Files.write(f.toPath(), Base64.getDecoder().decode(PNG));
		return f;
	}

	// An AssetManager whose assets are the one file given.
	private static AssetManager assets(String name, String text) throws Exception {
		File zip = File.createTempFile("assets", ".zip");
		zip.deleteOnExit();
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			// The "assets/" prefix is where AssetManager looks for files when given a zip path.
			z.putNextEntry(new ZipEntry("assets/" + name));
			z.write(text.getBytes("UTF-8"));
			z.closeEntry();
		}
		// The constructor and addAssetPath are not public API, so both are reached by reflection.
		AssetManager am = AssetManager.class.getConstructor().newInstance();
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(am, zip.getPath());
		return am;
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View v, Class<T> type, String text) {
		// Depth-first search that returns the first match, or null. A non-null text is read
		// through a Button cast, so text may only be passed with Button types.
		if (type.isInstance(v) && (text == null || text.contentEquals(((Button) v).getText())))
			return (T) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type, text);
				if (found != null)
					return found;
			}
		return null;
	}
}

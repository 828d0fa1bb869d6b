/*
 * Drives the controller's event service against the StandInServer through Robolectric activity
 * lifecycles and checks which events reach its /events endpoint. Each test copies
 * server.paramsJson(), changes the Options block, and publishes it under its own file name.
 * startWith() then builds a TestGame and a new MWAdNetController reading that URL. sent() flattens
 * every recorded /events hit into its mwes_session_event values, so assertions compare event names
 * no matter how they were batched. MWEventService.sharedInstance is cleared before and after each
 * test so no service instance carries stored events or a mode into the next test.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cyreno.mwes.MWESController;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwes.mwes.MWEventService;
import com.cyreno.mwx2.internal.mraid.MraidView;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The event service as the controller uses it: events stored, then uploaded to the events server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class EventsTest {
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		// TestGame.reset() hands back the server this test records against, so hits from earlier
		// tests are not counted.
		server = TestGame.reset();
		// Nulling the shared service makes the next init build a new one; otherwise this test
		// would inherit a previous test's instance.
		MWEventService.sharedInstance = null;
	}

	@After
	public void tearDown() {
		MWEventService.sharedInstance = null;
	}

	// Background mode: the worker thread stores the events.
	@Test
	public void eventsReachServerInBackgroundMode() throws Exception {
		eventsReachServer(1);
	}

	// Foreground mode: events are stored on the caller's thread.
	@Test
	public void eventsReachServerInForegroundMode() throws Exception {
		eventsReachServer(0);
	}

	// Request events go up when the app goes to background, the impression on its flush, and 50 events as a batch.
	private void eventsReachServer(int background) throws Exception {
		// mwesbackground is 0 or 1. The params file name includes it ("mwes0.json" or
		// "mwes1.json"), so each mode is served from its own URL.
		JSONObject params = new JSONObject(server.paramsJson());
		params.getJSONObject("Options").put("mwesbackground", background);
		ActivityController<TestGame> game = startWith(params, "mwes" + background + ".json");
		MWAdNetController c = MWAdNetController._instance;
		// Waits for a loaded interstitial too, because the foreground branch below needs displayAd
		// to succeed.
		assertTrue(TestGame.until(() -> c.ready && c.isInterstitialReady()));

		// The only trigger before this wait is the activity stopping, so the upload of event "101"
		// must follow the stop.
		game.pause().stop();
		assertTrue(TestGame.until(() -> sent().contains("101")));
		game.start().resume();
		// The first /events hit must carry the same MWID the controller reports.
		assertEquals(MWESController.getMWID(), new JSONObject(server.hits("/events").get(0).body).getString("mwid"));

		if (background == 0) { // the full-screen impression flush (foreground: the event is stored before it)
			showAndClose(c, game.get());
			assertTrue(TestGame.until(() -> sent().contains("102")));
		}

		// No pause or stop follows these 50 events, so the wait below only passes if the count
		// alone causes an upload.
		for (int i = 0; i < 50; i++) {
			HashMap<String, Object> event = new HashMap<>();
			event.put("mwes_session_event", "batch");
			c.addMWESEvent(event, "ac2_events");
		}
		assertTrue(TestGame.until(() -> sent().contains("batch")));
	}

	// With swevents 0, only the events in sweventslist are sent.
	@Test
	public void onlyListedEventsAreSent() throws Exception {
		JSONObject params = new JSONObject(server.paramsJson());
		// swevents 0 with sweventslist "ad_impression" restricts sending. mwesbackground 0 keeps
		// storing on the caller's thread.
		params.getJSONObject("Options").put("swevents", 0).put("sweventslist", "ad_impression").put("mwesbackground", 0);
		ActivityController<TestGame> game = startWith(params, "mweslist.json");
		MWAdNetController c = MWAdNetController._instance;
		assertTrue(TestGame.until(() -> c.ready && c.isInterstitialReady()));

		showAndClose(c, game.get());
		assertTrue(TestGame.until(() -> sent().contains("102")));
		game.pause().stop();
		// Gives any upload caused by the stop a full second to arrive before absence is asserted.
		TestGame.run(1000);
		// Set comparison ignores order and repeats. In particular, the "101" that the stop sends
		// in eventsReachServer must be missing here.
		assertEquals(new HashSet<>(List.of("102")), new HashSet<>(sent()));
	}

	// initMWES tells its callback the MWID; a second start gets the same one.
	@Test
	public void mwidIsKeptAcrossStarts() {
		final List<String> got = new ArrayList<>();
		MWCallback callback = new MWCallback() {
			public void onMWIDReceived(String mwid) { got.add(mwid); }
			public void onSuccess() { got.add("success"); }
			public void onError() { got.add("error"); }
		};
		MWESController.initMWES(RuntimeEnvironment.getApplication(), "database", "ac2", "standin", callback);
		// With the instance gone, the second init starts from nothing in memory, so a matching
		// MWID shows the value survived outside sharedInstance.
		MWEventService.sharedInstance = null;
		MWESController.initMWES(RuntimeEnvironment.getApplication(), "database", "ac2", "standin", callback);
		assertEquals(4, got.size());
		assertNotNull(got.get(0));
		// Each init reports the MWID, then success, and never error. Both inits report the same
		// MWID.
		assertEquals(List.of(got.get(0), "success", got.get(0), "success"), got);
		assertEquals(got.get(0), MWESController.getMWID());
	}

	private ActivityController<TestGame> startWith(JSONObject params, String name) {
		server.putParams(name, params.toString());
		// setup() takes the activity through create, start and resume before the controller is
		// built on it.
		ActivityController<TestGame> game = Robolectric.buildActivity(TestGame.class, new Intent(RuntimeEnvironment.getApplication(), TestGame.class)).setup();
		// The constructed controller is not kept; tests reach it through
		// MWAdNetController._instance.
		new MWAdNetController(game.get(), server.url("/params/" + name), null, true, false);
		return game;
	}

	// The mwes_session_event of every event the events server has received.
	private List<String> sent() throws Exception {
		List<String> l = new ArrayList<>();
		for (StandInServer.Hit h : server.hits("/events")) {
			JSONArray events = new JSONObject(h.body).getJSONArray("events");
			for (int i = 0; i < events.length(); i++)
				l.add(events.getJSONObject(i).optString("mwes_session_event"));
		}
		return l;
	}

	// Shows an interstitial and closes it as the user would (ad screens the stand-in SDKs do not close themselves).
	private static void showAndClose(MWAdNetController c, TestGame game) throws Exception {
		// displayAd(false) must report that an ad was shown before the screens are looked for.
		assertTrue(c.displayAd(false));
		// Each poll handles at most one newly started screen. It builds the screen's activity
		// class by reflection from the intent, lets it run 500 ms, and presses close through
		// ExampleRun.close. If the screen is finishing after another 200 ms, it is torn down.
		// Polling ends once the game has logged adDismissed, so chains of several screens are
		// closed one per pass.
		assertTrue(TestGame.until(() -> {
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				ActivityController<? extends Activity> screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
				TestGame.run(500);
				ExampleRun.close(screen.get().getWindow().getDecorView());
				TestGame.run(200);
				if (screen.get().isFinishing())
					screen.pause().stop().destroy();
			}
			return game.calls.contains("adDismissed");
		}));
	}
}

/*
 * Hosts the controller in tests as a Robolectric activity. It implements MWActivity and MWAdEvents
 * by appending each callback to calls and each logAdData map to adData, and returns fixed empty
 * values everywhere else. Its static helpers own the shared StandInServer and the loop: reset()
 * clears static state before a test, start() builds an activity, and run and until advance the
 * paused main looper while leaving real time for background threads.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.cyreno.mwes.MWESController;
import com.cyreno.standin.StandInAds;
import com.cyreno.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Test host: a passive game that records every callback it gets, and the loop helpers. */
public class TestGame extends Activity implements MWActivity, MWAdEvents {
	/**
	 * Entries use the method name, with any arguments in parentheses, so tests compare against
	 * strings such as adRewarded(0).
	 */
	public final List<String> calls = new ArrayList<>();
	public final List<HashMap<String, Object>> adData = new ArrayList<>();

	/**
	 * Created on the first reset and kept for the whole JVM; other tests reach it directly.
	 */
	static StandInServer server;

	/** Starts the stand-in servers once per JVM and clears the library's static state. */
	static StandInServer reset() throws Exception {
		if (server == null)
			server = StandInServer.start();
		// Hits are cleared every time, so counts are per test.
		server.clearHits();
		// Uploaded events go to the server's /events path, where tests read them back.
		MWESController.eventsUrl = server.url("/events");
		MWAdNetController.adParams = null;
		StandInAds.noFill = false;
		return server;
	}

	static TestGame start() {
		// setup() takes the activity through create, start and resume, so it can host views at
		// once.
		return Robolectric.buildActivity(TestGame.class, new Intent(RuntimeEnvironment.getApplication(), TestGame.class)).setup().get();
	}

	/** Runs the main looper for ms of its clock while background threads get real time. */
	static void run(long ms) throws InterruptedException {
		// Runs in 50 ms steps, so a value that is not a multiple of 50 rounds up: run(120) idles
		// 150 ms. Each step also sleeps 5 ms of real time.
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(5);
		}
	}

	/** Runs the main looper until the condition holds (or 60 s of real time pass); returns it. */
	static boolean until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		// Each failed check advances the looper by 100 ms. The final call returns the condition
		// itself rather than a timeout flag, so a condition met at the last moment still passes.
		while (!condition.call() && System.currentTimeMillis() < end)
			run(100);
		return condition.call();
	}

	public Activity getActivity() { return this; }
	public void adWasDisplayed() { calls.add("adWasDisplayed"); }
	public void adDismissed() { calls.add("adDismissed"); }
	public void adRewarded(int result) { calls.add("adRewarded(" + result + ")"); }
	public void firstInterstitialLoaded() { calls.add("firstInterstitialLoaded"); }
	public void offerwallCredits(int credits, int totalCredits) { calls.add("offerwallCredits(" + credits + "," + totalCredits + ")"); }
	/**
	 * The remaining interface methods return zero, false or null and record nothing.
	 */
	public boolean isSoundOn() { return false; }
	public void setCrashString(String key, String value) { }
	public void setNoStartStop() { }
	public int getMaxInternalAds() { return 0; }
	public ArrayList<String> getInternalAdInfo(int index) { return null; }
	public int getInternalAdLayout() { return 0; }
	public int getInternalAdLayoutId() { return 0; }
	public int getInternalAdButton() { return 0; }
	public void internalAdSkipAction(View v) { calls.add("internalAdSkipAction"); }
	public void adClick(String sourceName, String netName, String placement) { calls.add("adClick(" + sourceName + ")"); }
	public void logAdEvent(String event, HashMap<String, String> params) { }
	public void logAdData(HashMap<String, Object> data) { adData.add(data); }
}

package com.cyreno.advertising;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cyreno.mwes.MWESController;
import com.cyreno.mwx2.internal.mraid.MraidView;
import com.cyreno.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the example game under Robolectric against the stand-in servers and plays its user:
 * each ad screen that the library opens is shown, then closed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class ExampleRun {
	@Test
	public void run() throws Exception {
		StandInServer server = StandInServer.start();
		MWESController.eventsUrl = server.url("/events");
		Intent start = new Intent(RuntimeEnvironment.getApplication(), ExampleGame.class).putExtra(ExampleGame.PARAMS, server.paramsUrl());
		ExampleGame game = Robolectric.buildActivity(ExampleGame.class, start).setup().get();
		long end = System.currentTimeMillis() + 90000;
		while (!game.done && System.currentTimeMillis() < end) {
			step(200);
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				ActivityController<? extends Activity> screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
				ExampleGame.say("ad screen opened: " + screen.get().getClass().getSimpleName());
				step(1000);
				close(screen.get().getWindow().getDecorView());
				step(200);
				if (screen.get().isFinishing())
					screen.pause().stop().destroy();
			}
		}
		System.out.println(game.done ? "[example] done" : "[example] timed out");
		server.stop();
	}

	private static void step(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(5);
		}
	}

	// The user closes the screen: through the ad's own close call, or its Close button.
	static boolean close(View v) {
		if (v instanceof MraidView) {
			((MraidView) v).bridge.close();
			return true;
		}
		if (v instanceof Button && "Close".contentEquals(((Button) v).getText())) {
			return v.performClick();
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (close(((ViewGroup) v).getChildAt(i)))
					return true;
		}
		return false;
	}
}

package com.cyreno.advertising;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class SmokeTest {
	@Test
	public void controllerStartsAndShowsAnInterstitial() throws Exception {
		TestGame.reset();
		final TestGame game = TestGame.start();
		final MWAdNetController c = new MWAdNetController(game, TestGame.server.paramsUrl(), null, true, false);
		assertTrue(TestGame.until(() -> c.ready && c.isInterstitialReady()));
	}
}

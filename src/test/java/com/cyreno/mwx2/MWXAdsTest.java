/*
 * Drives the SDK's ad request pipeline under Robolectric against a StandInServer that the tests in
 * a sandbox share: starting a session, loading interstitial and rewarded ads, mapping replies to
 * error codes, win and loss notices, and loads from a bidder payload. Ads are built by the static
 * interstitial and rewardable helpers, which point them at the server and record each listener
 * callback as a string in heard. Assertions then read heard and the server's recorded hits.
 * Replies arrive asynchronously and callbacks go through the paused main looper, so tests wait
 * with until, which keeps advancing that looper through run.
 */
package com.cyreno.mwx2;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.cyreno.advertising.PageWebView;
import com.cyreno.mwx2.internal.AdRequestUrlBuilder;
import com.cyreno.mwx2.internal.AdResponse;
import com.cyreno.mwx2.internal.AdResponseHandler;
import com.cyreno.mwx2.internal.DefaultRequestHandler;
import com.cyreno.mwx2.internal.Interstitial;
import com.cyreno.mwx2.internal.Rewardable;
import com.cyreno.mwx2.internal.WebView;
import com.cyreno.mwx2.internal.mraid.MraidInterstitialViewController;
import com.cyreno.mwx2.internal.RequestData;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import com.cyreno.standin.StandInServer;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MWX2 SDK request pipeline against the stand-in MWX ad server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class MWXAdsTest {
	/**
	 * Unit id prefix. Tests append a two-character suffix such as "01" to form the full unit id,
	 * and the assertions show that the server's reply depends on that suffix.
	 */
	static final String UNIT = "57a0d000-0000-4000-8000-0000000000";
	/**
	 * Started lazily by the first setUp and then reused by later tests in the same sandbox, so
	 * per-test state is reset by clearing hits rather than by restarting the server.
	 */
	static StandInServer server;

	Activity activity;
	/**
	 * Captured before anything can start a server, so a test that leaves a different default
	 * socket factory behind can put this one back.
	 */
	SSLSocketFactory priorFactory;
	/**
	 * Wrapped in a synchronized list so that adds from callbacks and the test's contains checks
	 * stay consistent while both run.
	 */
	final List<String> heard = Collections.synchronizedList(new ArrayList<>());

	@Before
	public void setUp() throws Exception {
		priorFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		// Only the first test in a sandbox starts the server.
		if (server == null)
			server = StandInServer.start();
		server.clearHits();
		// MWXSettings statics outlive a single test. Clearing the sent flag and the cached ids
		// makes each test start as a fresh install would.
		MWXSettings.startSessionSent = false;
		MWXSettings.appSetID = null;
		MWXSettings.mwid = null;
		// A fully created and resumed Activity, used both as the Context and as the ads'
		// unityActivity.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	// App set id lookup fails (Play services is absent here): one start-session POST, no app set id.
	@Test
	public void startSessionSendsOnePostWithoutAppSetIdWhenLookupFails() throws Exception {
		MWXSettings.startSession(activity, server.host());
		// The second call must send nothing, because the test expects exactly one hit.
		MWXSettings.startSession(activity, server.host());
		assertTrue(until(() -> server.hits("/ads/adserver/startsession").size() > 0));
		// After the first hit arrives, the test idles another 500 ms so that a late duplicate POST
		// would have time to land before the count is taken.
		run(500);
		List<StandInServer.Hit> hits = server.hits("/ads/adserver/startsession");
		assertEquals(1, hits.size());
		assertEquals("POST", hits.get(0).method);
		assertNull(hits.get(0).param("asid"));
		// The body is JSON whose ext object carries the device context.
		assertTrue(new JSONObject(hits.get(0).body).getJSONObject("ext").has("apilevel"));
	}

	// App set id lookup gives an id: the start-session POST carries it.
	@Implements(AppSet.class)
	public static class GivingAppSet {
		/**
		 * Replaces the static getClient with a lambda client whose Task has already completed with
		 * a fixed id, so the SDK reads the id without Play services.
		 */
		@Implementation
		protected static AppSetIdClient getClient(Context context) {
			return () -> Tasks.forResult(new AppSetIdInfo("standin-app-set-id", AppSetIdInfo.SCOPE_APP));
		}
	}

	@Test
	@Config(shadows = { PageWebView.class, GivingAppSet.class })
	public void startSessionSendsAppSetIdWhenLookupGivesOne() throws Exception {
		// this shadow makes its own sandbox, whose stand-in server installs its own certificate as the
		// JVM default: put the other sandboxes' default back afterwards
		try {
			MWXSettings.startSession(activity, server.host());
			assertTrue(until(() -> server.hits("/ads/adserver/startsession").size() > 0));
			run(500);
			// Exactly one POST again, this time with the id from GivingAppSet as the asid
			// parameter.
			assertEquals(1, server.hits("/ads/adserver/startsession").size());
			assertEquals("standin-app-set-id", server.hits("/ads/adserver/startsession").get(0).param("asid"));
		} finally {
			// Inside finally, so it runs even when an assertion above fails and later tests still
			// use the right factory.
			HttpsURLConnection.setDefaultSSLSocketFactory(priorFactory);
		}
	}

	// Loads carry the device context and each bidder's info; headers land in the AdResponse.
	@Test
	public void interstitialAndRewardedLoad() throws Exception {
		// The constructor arguments are name, token, placement and app id, as the body checks
		// below show. add puts an extra key into the same bidder object.
		MWXBidderInfo unity = new MWXBidderInfo("unity", "tok-u", "pl-u", "app-u");
		unity.add("sdkver", "4.9");
		MWXInterstitial interstitial = interstitial("01");
		interstitial.addBidderInfo(unity);
		// This bidder has a null app id, so only its token is checked.
		interstitial.addBidderInfo(new MWXBidderInfo("vungle", "tok-v", "pl-v", null));
		interstitial.loadAd();
		finishPage(interstitial);
		// loaded is awaited only after finishPage has forced the page finish.
		assertTrue(until(() -> heard.contains("loaded")));
		assertTrue(interstitial.isAdReady());

		// The first ad request's body holds the context under ext and one object per bidder, each
		// keyed by that bidder's name.
		JSONObject body = new JSONObject(server.hits("/ads/adserver/m/ad").get(0).body);
		assertTrue(body.getJSONObject("ext").has("inputlanguage"));
		assertTrue(body.getJSONObject("ext").has("impdepth"));
		assertEquals("tok-u", body.getJSONObject("unity").getString("token"));
		assertEquals("pl-u", body.getJSONObject("unity").getString("placement"));
		assertEquals("app-u", body.getJSONObject("unity").getString("appid"));
		assertEquals("4.9", body.getJSONObject("unity").getString("sdkver"));
		assertEquals("tok-v", body.getJSONObject("vungle").getString("token"));
		// The keywords map {k=v} given to getInterstitial is sent as the q parameter in the form
		// key:value.
		assertEquals("k:v", server.hits("/ads/adserver/m/ad").get(0).param("q"));

		AdResponse r = interstitial.getAdResponse();
		assertEquals("standin-interstitial", r.getCreativeId());
		// Tracking URLs carry the full unit id, which is UNIT followed by "01".
		assertTrue(r.getImpressionTrackingUrl().contains("/track/imp?id=" + UNIT + "01&bidder=standin"));
		assertTrue(r.getClickTrackingUrl().endsWith("/track/click?id=" + UNIT + "01"));
		assertTrue(r.getMWX2FailUrl().endsWith("/track/fail?id=" + UNIT + "01"));
		// The nurl keeps its price macro unfilled; it is filled only when a win or loss notice is
		// sent.
		assertTrue(r.getnurl().contains("price=${AUCTION_PRICE}"));
		assertEquals("2.01", r.getMTW());
		// The MTW value from the response is what getMinToWin reports.
		assertEquals("2.01", interstitial.getMinToWin());
		// The timeout is in milliseconds: a 30 s timeout shows as 30000.
		assertEquals(30000, r.getMWX2AdTimeout());
		// None of the bidder-specific flags is set, so this ad is served from the response's own
		// HTML.
		assertFalse(r.isFANAd() || r.isUnityAd() || r.isVungleAd() || r.isGoogleAd());

		MWXRewardable rewarded = rewardable("02");
		rewarded.loadAd();
		finishPage(rewarded);
		assertTrue(until(() -> heard.contains("rewarded loaded")));
		assertTrue(rewarded.isAdReady());
		// Unit "02" replies with Coins as the currency type and 5 as the amount.
		assertEquals("Coins", rewarded.getAdResponse().getRewardedCurrencyType());
		assertEquals("5", rewarded.getAdResponse().getRewardedCurrencyAmount());
		assertEquals(30000, rewarded.getAdResponse().getMWX2AdTimeout());
	}

	// 204 and "clear" are no fill, 500 a server error; the listener hears failed.
	@Test
	public void noFillAndServerErrorFail() throws Exception {
		// Each pair holds a unit suffix and the name of the MWXErrorCode that suffix should
		// produce.
		String[][] cases = { { "99", "NO_FILL" }, { "22", "NO_FILL" }, { "21", "SERVER_ERROR" } };
		for (String[] c : cases) {
			// A one-element array, so the anonymous handler can write to a variable the lambda and
			// test can read.
			final MWXErrorCode[] code = new MWXErrorCode[1];
			AdRequestUrlBuilder builder = new AdRequestUrlBuilder(activity, server.url("/ads/adserver/m/ad"), UNIT + c[0], "");
			// Calls DefaultRequestHandler directly to see the raw error code. processResponse adds
			// "response" so that any unexpected success shows up in the final check.
			new DefaultRequestHandler(builder, new AdResponseHandler() {
				public void processResponse(AdResponse response) {
					heard.add("response");
				}

				public void processError(AdResponse response) {
					code[0] = response.getErrorCode();
				}
			}, MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL).execute(RequestData.getInstance(activity));
			// The case suffix is passed as the message, so a timeout names the case that failed.
			assertTrue(c[0], until(() -> code[0] != null));
			assertEquals(c[0], c[1], code[0].name());

			// Cleared so that a "failed" left over from an earlier case cannot satisfy this case's
			// wait.
			heard.clear();
			MWXInterstitial interstitial = interstitial(c[0]);
			interstitial.loadAd();
			assertTrue(c[0], until(() -> heard.contains("failed")));
			assertFalse(interstitial.isAdReady());
		}
		// The rewarded path is checked with the server-error unit.
		rewardable("21").loadAd();
		assertTrue(until(() -> heard.contains("rewarded failed")));
		// No case reached processResponse.
		assertFalse(heard.contains("response"));
	}

	// A 200 reply cut off inside its body is a server error, not an ad without a body.
	@Test
	public void cutOffBodyIsAServerError() throws Exception {
		final MWXErrorCode[] code = new MWXErrorCode[1];
		// The chunk header "100" is hex and announces 256 bytes, but only the 6 bytes of "<html>"
		// arrive before the server ends its side.
		String cut = answer("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n100\r\n<html>");
		new DefaultRequestHandler(new AdRequestUrlBuilder(activity, cut, UNIT + "01", ""), new AdResponseHandler() {
			public void processResponse(AdResponse response) {
				heard.add("response");
			}

			public void processError(AdResponse response) {
				code[0] = response.getErrorCode();
			}
		}, MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL).execute(RequestData.getInstance(activity));
		// Waits for either outcome, so a wrong success fails as a wrong code instead of as a 30 s
		// timeout.
		assertTrue(until(() -> code[0] != null || heard.contains("response")));
		assertEquals(MWXErrorCode.SERVER_ERROR, code[0]);
	}

	// An OM video ad whose session could not be made (no OM script here) leaves no settings observer.
	@Test
	public void omVideoWithoutSessionLeavesNoObserver() throws Exception {
		MWXInterstitial ad = interstitial("01");
		// The reply has no Content-Length, so the body ends when answer shuts its output. The
		// headers mark a video ad with OM viewability and vendor values.
		ad.setHostname(answer("HTTP/1.1 200 OK\r\nX-Vastvideoplayer: 1\r\nX-MWX-Enable-Om-Viewability: 1\r\n"
				+ "X-MWX-Om-Vendor-Values: {\"vendorKey\":\"v\",\"vendorURL\":\"https://127.0.0.1/v.js\"}\r\n\r\n<html></html>"));
		ad.loadAd();
		finishPage(ad);
		assertTrue(until(() -> heard.contains("loaded")));
		// No content observer may remain registered for Settings.System on the application's
		// resolver.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
	}

	// sendWin / sendLoss fire the nurl with its macros filled, once per ad, only once loaded.
	@Test
	public void winAndLossNoticesFireTheNurlOncePerAd() throws Exception {
		MWXInterstitial won = interstitial("01");
		won.loadAd();
		finishPage(won);
		assertTrue(until(() -> heard.contains("loaded")));
		// Only the first notice on an ad counts. The second sendWin and the sendLoss here add
		// nothing, because the final total of two hits includes the other ad's loss.
		won.sendWin("2.50", "2.01");
		won.sendWin("2.60", "2.02");
		won.sendLoss("3.00");
		assertTrue(until(() -> server.hits("/track/nurl").size() > 0));

		heard.clear();
		MWXInterstitial lost = interstitial("01");
		lost.sendLoss("1.00"); // not loaded yet: ignored, and the notice is not used up
		lost.loadAd();
		finishPage(lost);
		assertTrue(until(() -> heard.contains("loaded")));
		lost.sendLoss("3.10");
		assertTrue(until(() -> server.hits("/track/nurl").size() > 1));
		// Extra idle time, so any surplus nurl hit would arrive before the count is taken.
		run(500);

		List<StandInServer.Hit> hits = server.hits("/track/nurl");
		assertEquals(2, hits.size());
		StandInServer.Hit win = hits.get(0), loss = hits.get(1);
		// In the win notice, loss is 0 and mbr is 1. price and mtw are sendWin's first and second
		// arguments, and cur is USD.
		assertEquals("0", win.param("loss"));
		assertEquals("1", win.param("mbr"));
		assertEquals("2.50", win.param("price"));
		assertEquals("2.01", win.param("mtw"));
		assertEquals("USD", win.param("cur"));
		// In the loss notice, the loss code is 102, and both price and mtw are the loss price,
		// 3.10.
		assertEquals("102", loss.param("loss"));
		assertEquals("3.10", loss.param("price"));
		assertEquals("3.10", loss.param("mtw"));
	}

	// loadAdPayload builds the ad from a bidder payload and loads it like a response.
	@Test
	public void loadAdPayloadBuildsTheAd() throws Exception {
		// Each header is a single-entry object in an array.
		JSONArray headers = new JSONArray()
				.put(new JSONObject().put("X-Adtype", "html"))
				.put(new JSONObject().put("X-CreativeId", "payload-creative"))
				.put(new JSONObject().put("X-Imptracker", server.url("/track/imp?id=payload")))
				.put(new JSONObject().put("X-Clickthrough", server.url("/track/click?id=payload")))
				.put(new JSONObject().put("X-AdTimeout", "20"))
				.put(new JSONObject().put("x-rewarded-currencies", "Gems:3"));
		// The payload has the shape {"ads":[{"headers":[...],"payload":"<html>…"}]}, here with one
		// ad.
		String payload = new JSONObject().put("ads", new JSONArray().put(new JSONObject()
				.put("headers", headers).put("payload", "<html><body>payload ad</body></html>"))).toString();

		MWXInterstitial interstitial = interstitial("01");
		interstitial.loadAdPayload(payload);
		finishPage(interstitial);
		assertTrue(until(() -> heard.contains("loaded")));
		assertTrue(interstitial.isAdReady());
		AdResponse r = interstitial.getAdResponse();
		assertEquals("payload-creative", r.getCreativeId());
		assertEquals(server.url("/track/imp?id=payload"), r.getImpressionTrackingUrl());
		// X-AdTimeout "20" becomes 20000 ms.
		assertEquals(20000, r.getMWX2AdTimeout());
		assertEquals("<html><body>payload ad</body></html>", r.getResponse());

		MWXRewardable rewarded = rewardable("02");
		rewarded.loadAdPayload(payload);
		finishPage(rewarded);
		assertTrue(until(() -> heard.contains("rewarded loaded")));
		// The "Gems:3" header splits at the colon into type Gems and amount 3.
		assertEquals("Gems", rewarded.getAdResponse().getRewardedCurrencyType());
		assertEquals("3", rewarded.getAdResponse().getRewardedCurrencyAmount());

		// An empty ads array fails, and no request is sent to the ad server.
		interstitial("01").loadAdPayload("{\"ads\":[]}");
		assertTrue(until(() -> heard.contains("failed")));
		assertTrue(server.hits("/ads/adserver/m/ad").isEmpty());
	}

	MWXInterstitial interstitial(String unit) {
		return interstitial(activity, heard, unit);
	}

	MWXRewardable rewardable(String unit) {
		return rewardable(activity, heard, unit);
	}

	/**
	 * Builds an interstitial for UNIT plus the given suffix with the keywords k=v. It aims the ad
	 * at the server's ad path and turns each listener callback into a short string in heard.
	 */
	static MWXInterstitial interstitial(Activity activity, List<String> heard, String unit) {
		MWXInterstitial ad = MWXInterstitial.getInterstitial(activity, UNIT + unit, Collections.singletonMap("k", "v"));
		// Set directly, which is possible because the test shares the ad class's package.
		ad.unityActivity = activity;
		ad.setHostname(server.url("/ads/adserver/m/ad"));
		ad.setListener(new MWXInterstitialListener() {
			public void onInterstitialLoaded(MWXInterstitial i) { heard.add("loaded"); }
			public void onInterstitialFailed(MWXInterstitial i) { heard.add("failed"); }
			public void onInterstitialShow(MWXInterstitial i) { heard.add("show"); }
			public void onInterstitialShown(MWXInterstitial i) { heard.add("shown"); }
			public void onInterstitialClicked(MWXInterstitial i) { heard.add("clicked"); }
			public void onInterstitialDismissed(MWXInterstitial i) { heard.add("dismissed"); }
		});
		return ad;
	}

	static MWXRewardable rewardable(Activity activity, List<String> heard, String unit) {
		// The rewarded helper passes no keywords.
		MWXRewardable ad = MWXRewardable.getRewardable(activity, UNIT + unit, null);
		ad.unityActivity = activity;
		ad.setHostname(server.url("/ads/adserver/m/ad"));
		ad.setListener(new MWXRewardableListener() {
			public void onRewardableLoaded(MWXRewardable r) { heard.add("rewarded loaded"); }
			public void onRewardableFailed(MWXRewardable r) { heard.add("rewarded failed"); }
			public void onRewardableShow(MWXRewardable r) { heard.add("rewarded show"); }
			public void onRewardableShown(MWXRewardable r) { heard.add("rewarded shown"); }
			public void onRewardableClicked(MWXRewardable r) { heard.add("rewarded clicked"); }
			public void onRewardableDismissed(MWXRewardable r) { heard.add("rewarded dismissed"); }
			// The reward is recorded as "reward type:amount", for example "reward Coins:5".
			public void onRewardableRewardUser(MWXRewardable r, MWXReward reward) { heard.add("reward " + reward.getType() + ":" + reward.getAmount()); }
		});
		return ad;
	}

	// PageWebView posts the page's finish through View.post, which a WebView that is not attached
	// (an interstitial before it is shown) only runs once attached: finish the ad's page here instead.
	static void finishPage(Object ad) throws Exception {
		// Waits until the response has been stored, so the view controller and its web view are
		// there to finish.
		assertTrue(until(() -> (ad instanceof MWXInterstitial ? ((MWXInterstitial) ad).getAdResponse() : ((MWXRewardable) ad).getAdResponse()) != null));
		// Reaches the controller through the internal Interstitial and Rewardable interfaces,
		// casting the public ad object to whichever one it implements.
		MraidInterstitialViewController c = ad instanceof Interstitial ? ((Interstitial) ad).getMraidViewController() : ((Rewardable) ad).getMraidViewController();
		WebView w = c.getWebView();
		// Calls the client's onPageFinished directly with a null URL, standing in for the posted
		// call that never runs.
		shadowOf(w).getWebViewClient().onPageFinished(w, null);
	}

	// A plain HTTP server on 127.0.0.1 that gives its first request this reply, then ends its side.
	static String answer(String reply) throws IOException {
		// Port 0 takes a free port. The backlog is 1 and the socket listens on loopback only.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			// try-with-resources closes both sockets after the first connection, so only one
			// request is ever answered.
			try (ServerSocket s = socket; Socket c = s.accept()) {
				c.getOutputStream().write(reply.getBytes("utf-8"));
				// Half-closes, so the client sees the end of the reply. The request is then read
				// to its end before the sockets close.
				c.shutdownOutput();
				c.getInputStream().transferTo(OutputStream.nullOutputStream());
			} catch (IOException ignored) {
			}
		}).start();
		// The returned URL uses the same path as the real ad endpoint.
		return "http://127.0.0.1:" + socket.getLocalPort() + "/ads/adserver/m/ad";
	}

	/**
	 * Advances the paused main looper in 50 ms steps and sleeps briefly between steps so other
	 * threads can progress. For example, run(500) makes 10 steps, covering 500 ms of looper time
	 * with about 50 ms of real sleep.
	 */
	static void run(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(5);
		}
	}

	static boolean until(Callable<Boolean> condition) throws Exception {
		// The limit is 30 s of wall time, with 100 ms of looper time per round. The condition is
		// checked one last time, so the caller can assert on the result.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call() && System.currentTimeMillis() < end)
			run(100);
		return condition.call();
	}
}

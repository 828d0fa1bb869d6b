package com.cyreno.advertising;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Example host game: creates the controller with the address of its ad params and, once the
 * controller is ready, shows an interstitial, then a rewarded ad, then a banner, then asks for a
 * native ad, printing every callback it gets.
 */
public class ExampleGame extends Activity implements MWActivity, MWAdEvents {
	public static final String PARAMS = "params";

	MWAdNetController controller;
	boolean done;
	private String step = "interstitial";
	private final Handler handler = new Handler();
	private FrameLayout layout;
	private ACNativeAdRequest nativeAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layout = new FrameLayout(this);
		setContentView(layout);
		controller = new MWAdNetController(this, getIntent().getStringExtra(PARAMS), null, true, false);
		handler.post(nextAd);
	}

	private final Runnable nextAd = new Runnable() {
		public void run() {
			if (step.equals("interstitial") && controller.ready && controller.isInterstitialReady()) {
				say("controller ready; showing an interstitial");
				step = "interstitial shown";
				controller.displayAd(false);
			} else if (step.equals("rewarded") && controller.isRewardedAdAvailable()) {
				say("showing a rewarded ad");
				step = "rewarded shown";
				controller.displayRewardedAd();
			} else if (step.equals("banner")) {
				View banner = controller.getBanner(ExampleGame.this);
				if (banner != null) {
					say("banner shown: " + banner.getClass().getSimpleName());
					layout.addView(banner);
					step = "clear";
				}
			} else if (step.equals("clear")) {
				controller.clearBanner();
				say("banner cleared");
				step = "native";
			} else if (step.equals("native")) {
				nativeAd = new ACNativeAdRequest() {
					public void nativeAdError() {
						say("nativeAdError");
						done = true;
					}
				};
				say("native ad asked: " + controller.getNative(ExampleGame.this, nativeAd));
				step = "native asked";
			} else if (step.equals("native asked") && nativeAd.nativeAdMWX2 instanceof ViewGroup && ((ViewGroup) nativeAd.nativeAdMWX2).getChildCount() > 0) {
				ViewGroup view = (ViewGroup) nativeAd.nativeAdMWX2;
				layout.addView(view);
				say("native ad shown: " + view.getClass().getSimpleName() + " holding " + view.getChildAt(0).getClass().getSimpleName());
				done = true;
				return;
			}
			handler.postDelayed(this, 500);
		}
	};

	static void say(String line) {
		System.out.println("[game] " + line);
	}

	public Activity getActivity() { return this; }

	public void adWasDisplayed() { say("adWasDisplayed"); }

	public void adDismissed() {
		say("adDismissed");
		if (step.equals("interstitial shown"))
			step = "rewarded";
	}

	public void adRewarded(int result) {
		say("adRewarded(" + result + ")");
		step = "banner";
	}

	public void firstInterstitialLoaded() { say("firstInterstitialLoaded"); }

	public void offerwallCredits(int credits, int totalCredits) { say("offerwallCredits(" + credits + ", " + totalCredits + ")"); }

	public boolean isSoundOn() { return false; }

	public void setCrashString(String key, String value) { }

	public void setNoStartStop() { }

	public int getMaxInternalAds() { return 0; }

	public ArrayList<String> getInternalAdInfo(int index) { return null; }

	public int getInternalAdLayout() { return 0; }

	public int getInternalAdLayoutId() { return 0; }

	public int getInternalAdButton() { return 0; }

	public void internalAdSkipAction(View v) { }

	public void adClick(String sourceName, String netName, String placement) { say("adClick(" + sourceName + ", " + netName + ")"); }

	public void logAdEvent(String event, HashMap<String, String> params) { }

	public void logAdData(HashMap<String, Object> data) { say("logAdData " + data.get("network") + " / " + data.get("source") + " / " + data.get("tier")); }
}

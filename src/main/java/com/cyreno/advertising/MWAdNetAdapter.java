package com.cyreno.advertising;

// Base class of every ad network adapter: reads the common source keys and runs the request/display flow.

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class MWAdNetAdapter {

	protected static boolean amazonConfigured;

	protected MWAdNetController controller;
	protected Activity activity;
	protected JSONObject adapterParams;
	protected boolean testMode;

	protected String sourceName;
	protected String netName;
	protected String netID;
	protected String zoneID;
	protected String tdPlacementID;
	protected String adID;
	protected double priceFloor;
	protected String priceFloorString;
	protected int refreshOpt;
	protected int attempts;
	protected int requestErrors;	// tier request failures in a row
	protected int requestSlotMin;
	protected int requestSlotMax;
	protected int sessionCap;
	protected int dailyCap;
	protected int displays;
	protected int savedDailyDisplays;
	protected boolean noSale;

	protected boolean unusable;
	protected boolean enabled;
	protected boolean backup;
	protected boolean usedForPrecache;

	// type flags, set by the tier that owns the adapter
	protected boolean rewarded;
	protected boolean banners;
	protected boolean nativeAds;
	protected boolean bidder;
	protected boolean offerwall;

	protected ArrayList<MWAdNetTier> tiers = new ArrayList<MWAdNetTier>();
	protected MWAdNetTier activeTier;

	protected boolean clicked;
	protected boolean dismissed;
	protected boolean refreshing;
	protected boolean requestInProgress;
	protected long requestStartTime;
	protected long responseTime;
	protected long displayTime;
	protected long dismissTime;
	protected long sdkStartTime;
	protected long sdkInitTime;

	// request results for the SW events
	protected String requestMsg;
	protected String requestMsgError;
	protected String requestErrorMsg;
	protected double swAdRequestFloor;
	protected boolean swRefresh;
	protected double swRefreshOldPrice;

	public void init(MWAdNetController owner, Activity act, JSONObject json, boolean test) {
		controller = owner;
		activity = act;
		adapterParams = json;
		testMode = test;
		attempts = 3;

		sourceName = json.optString("name", null);
		try {
			netID = json.getString("netid");
		}
		catch (Throwable t) {
			netID = null;
		}
		if (netID == null && shouldCheckNetID()) {
			controller.logConfigError("Source=" + sourceName + " netid missing");
			unusable = true;
			return;
		}
		zoneID = null;
		try {
			if (json.has("zoneid"))
				zoneID = json.getString("zoneid");
		}
		catch (Throwable t) {}
		if (json.has("pricefloor")) {
			try {
				priceFloorString = json.getString("pricefloor");
				priceFloor = Double.parseDouble(priceFloorString);
			}
			catch (Throwable t) {
				controller.logConfigError("Source=" + sourceName + " pricefloor is not a correct format");
				priceFloor = 0.0;
				priceFloorString = null;
			}
		}
		refreshOpt = json.optInt("refresh", 0);
		attempts = json.optInt("attempts", attempts);
		// requestslot: [min, max], 0 leaves that end open
		JSONArray slot = json.optJSONArray("requestslot");
		if (slot != null) {
			requestSlotMin = slot.optInt(0, 0);
			requestSlotMax = slot.optInt(1, 0);
		}
		sessionCap = json.optInt("sessioncap", 0);
		dailyCap = json.optInt("dailycap", 0);
		noSale = json.optInt("nosale", 0) == 1;

		if (dailyCap > 0) {
			try {
				SharedPreferences settings = activity.getSharedPreferences("MWAds2", Context.MODE_PRIVATE);
				if (controller.getNewDay()) {
					savedDailyDisplays = 0;
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt(sourceName + "DailyDisplays", 0);
					editor.commit();
				}
				else
					savedDailyDisplays = settings.getInt(sourceName + "DailyDisplays", 0);
			}
			catch (Throwable t) {}
		}

		try {
			adapterInit(json);
		}
		catch (Throwable t) {
			t.printStackTrace();
			controller.logConfigError("Source=" + sourceName + " init exception");
			unusable = true;
		}
		if (netName != null && controller.isNetDisabled(netName)) {
			log("disabled by Disable param");
			unusable = true;
		}
	}

	// --- what each adapter implements
	public abstract void adapterInit(JSONObject json);
	public abstract boolean startNet();
	public abstract boolean request();
	public abstract boolean isAdReady();
	public abstract boolean display();

	// --- defaults, overridden by the adapters that support them
	public boolean shouldCheckNetID() { return true; }
	public boolean supportsBanners() { return false; }
	public boolean supportsBannerPrecache() { return false; }
	public boolean supportsBidder() { return false; }
	public int supportsRVBidder() { return 0; }
	public boolean supportsNative() { return false; }
	public boolean supportsOfferwall() { return false; }
	public boolean doesNotifyOfReward() { return false; }
	public int getAdExpirationTime() { return 0; }
	public String getSDKVersion() { return "Unknown"; }
	public String bidderName() { return ""; }
	public String getAdResponseInfo() { return null; }
	public String getTdPlacementID() { return tdPlacementID; }
	public double getAdPrice() { return isAdReady() ? priceFloor : 0.0; }
	public double getRealPrice() { return 0.0; }
	public double getBannerPrice() { return priceFloor; }
	public double getPrecachePrice() { return 0.0; }
	public void addInfoToEvent(HashMap<String, Object> parameters) {}
	public void addInfoToSWEvent(HashMap<String, Object> parameters) {}
	public boolean getBanner(Activity parent) { return false; }
	public View getBannerView() { return null; }
	public void clearBanner() {}
	public void startBannerPrecache() {}
	public void stopBannerPrecache() {}
	public boolean getNative(ACNativeAdRequest request) { return false; }
	public void refresh() {}
	public void revokeConsent() {}
	public void onPause() {}
	public void onResume() {}

	public void expireAd() {
		adExpired();
	}

	protected void log(String s) {
		if (MWAdNetController.logging)
			Log.d("MWAdNetAdapter", sourceName + ": " + s);
	}

	protected void checkUnity() {
		if (controller.unity && UnityAdControl.instance == null)
			log("Unity game without UnityAdControl");
	}

	protected void addTier(MWAdNetTier tier) {
		if (!tiers.contains(tier))
			tiers.add(tier);
	}

	protected void removeTier(MWAdNetTier tier) {
		tiers.remove(tier);
	}

	protected void disableAdapter() {
		log("disableAdapter");
		controller.takeSourceOutOfService(this);
	}

	private String adTypeName() {
		if (offerwall)
			return "offerwall";
		if (banners)
			return "banner";
		if (nativeAds)
			return "native";
		if (rewarded)
			return "rewarded";
		return "interstitial";
	}

	private boolean isCapped() {
		if (sessionCap > 0 && displays >= sessionCap)
			return true;
		if (dailyCap > 0 && displays + savedDailyDisplays >= dailyCap)
			return true;
		return false;
	}

	protected boolean isAdSlotOutOfRange(MWAdNetController.AdTypes type) {
		int slot = controller.getNextSlot(type);
		if (requestSlotMin > 0 && slot < requestSlotMin)
			return true;
		if (requestSlotMax > 0 && slot > requestSlotMax)
			return true;
		return false;
	}

	protected void updateDailyDisplays() {
		try {
			SharedPreferences settings = controller.getActivity().getSharedPreferences("MWAds2", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(sourceName + "DailyDisplays", savedDailyDisplays + displays);
			editor.commit();
		}
		catch (Throwable t) {}
	}

	// --- request flow

	public boolean preRequest(MWAdNetTier tier) {
		activeTier = tier;
		if (!enabled || unusable) {
			log("preRequest: not enabled");
			return false;
		}
		if (isAdSlotOutOfRange(rewarded ? MWAdNetController.AdTypes.REWARDED : MWAdNetController.AdTypes.INTERSTITIAL)) {
			log("preRequest: slot out of range");
			return false;
		}
		if (isCapped()) {
			log("preRequest: capped");
			return false;
		}
		cancelTask(ExpireTask);
		requestInProgress = true;
		requestStartTime = System.currentTimeMillis();
		requestMsg = null;
		requestMsgError = null;
		requestErrorMsg = null;
		controller.storeLastAdNet(netName + " " + sourceName, "R");
		if (controller.deadmanTime > 0)
			controller.getHandler().postDelayed(DeadmanTask, controller.deadmanTime);
		boolean b = false;
		try {
			b = request();
		}
		catch (Throwable t) {
			t.printStackTrace();
			controller.logCriticalError("request exception source=" + sourceName, t);
		}
		if (!b) {
			cancelTask(DeadmanTask);
			requestInProgress = false;
		}
		return b;
	}

	protected void requestSuccess() {
		cancelTask(DeadmanTask);
		if (!requestInProgress) {
			log("requestSuccess with no request in progress");
			return;
		}
		responseTime = System.currentTimeMillis() - requestStartTime;
		requestInProgress = false;
		requestErrors = 0;
		if (getAdExpirationTime() > 0) {
			cancelTask(ExpireTask);
			controller.getHandler().postDelayed(ExpireTask, getAdExpirationTime() * 60L * 1000L);
		}
		controller.requestSuccess(this);
	}

	protected void requestError() {
		cancelTask(DeadmanTask);
		if (!requestInProgress) {
			log("requestError with no request in progress");
			return;
		}
		responseTime = System.currentTimeMillis() - requestStartTime;
		requestInProgress = false;
		// a tier source that keeps failing takes itself out of service; the backup keeps its own retries
		if (activeTier != null && this != controller.backupSource && ++requestErrors > attempts)
			disableAdapter();
		controller.requestError(this);
	}

	// --- display flow

	public boolean preDisplay(MWAdNetTier tier) {
		if (tier != null)
			activeTier = tier;
		if (!isAdReady())
			return false;
		clicked = false;
		dismissed = false;
		displayTime = System.currentTimeMillis();
		String type = adTypeName();
		controller.addSWDisplayAttemptEvent(type, this);
		double price = getAdPrice();
		boolean b = false;
		try {
			b = display();
		}
		catch (Throwable t) {
			t.printStackTrace();
			controller.logCriticalError("display exception source=" + sourceName, t);
		}
		if (!b)
			return false;
		cancelTask(ExpireTask);
		displays++;
		if (dailyCap > 0)
			updateDailyDisplays();
		controller.storeLastAdNet(netName + " " + sourceName, "D");
		controller.handleRevenueTracking(rewarded ? MWAdNetController.AdTypes.REWARDED : MWAdNetController.AdTypes.INTERSTITIAL, price);
		return true;
	}

	protected void adDismissed() {
		dismissed = true;
		dismissTime = System.currentTimeMillis();
		controller.adDismissed(this, false);
		// adapters that do not report the reward earn it on close
		if (rewarded && !doesNotifyOfReward())
			controller.adRewarded(this);
	}

	protected void adRewarded() {
		controller.adRewarded(this);
	}

	protected void reportClick() {
		if (!clicked)
			controller.addSWClickEvent(adTypeName(), this);
		clicked = true;
		controller.reportClick(this);
	}

	protected void adExpired() {
		log("adExpired");
		cancelTask(ExpireTask);
		controller.adExpired(this);
		if (activeTier != null)
			activeTier.adExpired(this);
	}

	private void cancelTask(Runnable r) {
		try {
			controller.getHandler().removeCallbacks(r);
		}
		catch (Throwable t) {}
	}

	private Runnable DeadmanTask = new Runnable() {
		public void run() {
			if (requestInProgress) {
				log("request timeout");
				requestMsg = "TIMEOUT";
				requestError();
			}
		}
	};

	private Runnable ExpireTask = new Runnable() {
		public void run() {
			try {
				if (isAdReady())
					expireAd();
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}
	};
}

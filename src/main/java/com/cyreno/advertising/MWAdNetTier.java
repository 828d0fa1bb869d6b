/*
 * Builds one ad tier from its JSON config and chooses which ad source in it loads and shows an ad.
 * The constructor reads the name and calls processParams, which may mark the tier unusable.
 * Otherwise it builds a weighted sources list and an ordered backfill list, registers the tier on
 * each adapter, and loads the saved daily display count. Interstitial, offerwall and rewarded
 * requests go through startRequests: one weighted pick, then a walk through backfill driven by the
 * adapters' requestError and requestSuccess callbacks, all sharing currentAdapter,
 * backfillPosition, iteratingBackfill and noBackfillOnError. Banners cycle through getBanner,
 * requestNewBanner, the bannerLoaded or bannerLoadFailed callbacks, and timeout and refresh
 * runnables posted on controller.handler. Native ads run through getNative and nativeFail.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tier is either normal, where display() counts INTERSTITIAL slots, or exactly one of rewarded,
 * banner, native, bidder or offerwall; processParams rejects configs that set more than one of
 * these.
 */
public class MWAdNetTier {

	protected	String						name;
	protected	JSONObject					config;			// the tier configuration
	/**
	 * Required; a value of -1, whether missing or configured, makes the tier unusable.
	 */
	protected	int							priority;
	
	public		boolean						unusable;		// if true then do not use this tier
	protected	MWAdNetController			controller;
	/**
	 * Set by processInGeo once the country is known, so that a later exgeo list is rejected as
	 * conflicting.
	 */
	protected	boolean						inGeo;
	/**
	 * Set by processInDevice for a non-empty list, so that a later exdevice list is rejected as
	 * conflicting.
	 */
	protected	boolean						inDevice;
	
	/**
	 * A "level" above MAXLEVEL, or a nonzero "minlevel" below MINLEVEL, makes the tier unusable.
	 */
	private		static final int MINLEVEL = 7;
	private		static final int MAXLEVEL = 10;

	/**
	 * Wall-clock start of the current startRequests, zeroed by the first requestSuccess so the
	 * load time is logged once.
	 */
	private		long						requestStartTime;
	/**
	 * Milliseconds from the first activation to the first rewarded success; while it is 0,
	 * requestError and requestSuccess keep counting attempts in firstRewardCount.
	 */
	private		long						timeToGetFirstReward;
	private		long						rewardActivateTime;
	private		int							firstRewardCount;
	
	public		boolean						activated;
	/**
	 * Uptime millis of the last successful display(); startRequests compares it with minAdTime to
	 * throttle non-rewarded requests.
	 */
	protected	long						lastAdTime;
	protected	int							minAdTime;		// min time in millisec between interstitial requests
	/**
	 * Displays in this session; compared with sessionCap, and with dailyCap after adding
	 * savedDailyDisplays.
	 */
	protected	int							displays;
	protected	boolean						rewarded;
	protected	boolean						banners;
	protected	boolean						bidder;
	protected	boolean						nativeAds;
	protected	boolean						offerwall;

	protected	int							dailyCap;		// daily cap for the tier
	protected	int							sessionCap;	
	/**
	 * Displays persisted earlier today, read once in the constructor and never changed afterwards.
	 */
	protected	int							savedDailyDisplays;

	protected	int							index;

	/**
	 * Index of the backfill entry most recently selected; -1 means the walk has not started, and
	 * requestNextBackfill resumes at the next index.
	 */
	protected	int							backfillPosition;
	
	/**
	 * True while an adapter chosen by this tier has an outstanding load; cleared by
	 * requestSuccess, requestError, or a failed or disabled preRequest.
	 */
	protected	boolean						requestInProgress;
	protected	MWAdNetAdapter				lastSourceDisplayed;
	protected	MWAdNetAdapter				currentAdapter;
	/**
	 * The adapter chosen by weight in startRequests; requestNextBackfill skips it once so the same
	 * source is not retried right away.
	 */
	protected	MWAdNetAdapter				weightAdapter;
	protected	MWAdNetAdapter				currentBannerSource;
	/**
	 * The banner adapter whose request is pending; only callbacks from this adapter are acted on,
	 * and it becomes currentBannerSource on load.
	 */
	protected	MWAdNetAdapter				nextBannerSource;
	protected	MWAdNetAdapter				currentNativeSource;

	// Banner
	protected	FrameLayout 				appBannerView;
	private		Activity					bannerActivity;
	
	/**
	 * Round-robin cursor into backfill for banners; it persists across calls and goes back to 0
	 * after each successful banner load.
	 */
	private		int							bannerBackfillIdx;
	/**
	 * Responses received since requestNewBanner, including the successful one; it sets how much
	 * the next refresh delay is shortened.
	 */
	private		int							bannerRequests;
	private		long						bannerRequestStartTime;
	private		long						bannerRefreshStartTime;
	private		long						bannerActualRefresh;
	/**
	 * Lower bound for the scheduled refresh delay; it starts at 5000 ms and rises to 10000 ms once
	 * loads arrive too quickly.
	 */
	private		long						bannerLowestRefresh;
	private		boolean						stopped;
	private		boolean						waitingForBannerRequest;
	/**
	 * The single source taken from "bannerbidsource"; its precache price can make it replace a
	 * backfill entry during banner selection.
	 */
	private		MWAdNetAdapter				bannerBidAdapter;
	/**
	 * For rewarded tiers with controller.rvBidding, the backfill source with the highest
	 * supportsRVBidder() rank, kept out of the backfill list.
	 */
	private		MWAdNetAdapter				rvBidAdapter;
	
	// Ad Network selection variables
	protected	String						select;					// U=Unknown W=Weight B=Backfill
	/**
	 * Sum of source weights; each MWTierSource stores the running total up to itself as
	 * weightLimit, which findSourceByWeight uses.
	 */
	protected	int							totalWeight;
	protected	Random						rand;
	/**
	 * True once requestNextBackfill has picked a source for the current startRequests cycle.
	 */
	protected	boolean						selectedByBackfill;
	protected	boolean						noBackfillOnError;		// if true do not get next backfill on error
	
	// Ordinary Sources
	protected	ArrayList<MWTierSource>		sources;
	// Backfill list
	protected 	ArrayList<MWAdNetAdapter> 	backfill;
	/**
	 * True while requestNextBackfill runs, so a requestError or adExpired callback raised from
	 * inside preRequest does not start a nested walk.
	 */
	protected	boolean						iteratingBackfill;
	
	/**
	 * Index of the backfill entry last tried for native ads; -1 when the weighted pick was used,
	 * so nativeFail starts at 0.
	 */
	private		int							nativeBackfillIndex;
	/**
	 * Price reported by getAdPrice when the current adapter has none; set from "thresholdprice"
	 * and possibly overridden per country.
	 */
	private		double						thresholdPrice;


	/**
	 * Throws RuntimeException when "name" is missing or unreadable, because the name keys both
	 * logging and the saved daily count.
	 */
	public MWAdNetTier(MWAdNetController owner, JSONObject configTier) {
		controller = owner;
		select = "U";
		config = configTier;
		rand = new Random();
		try {
			name = configTier.getString("name");
		}
		catch(Throwable t) {
			throw new RuntimeException("Exception getting Tier name");
		}
		if (name == null) {
			throw new RuntimeException("Missing Tier name");
		}

		// -1 marks that no backfill entry has been selected yet.
		backfillPosition = -1;
		
		bannerLowestRefresh = 5000;
		
		// scan through the parameters, abort if they invalidate this tier
		processParams(configTier);
		// An unusable tier skips the preferences lookup; processParams has already stopped before
		// building sources or backfill.
		if (unusable) {
			return;
		}
		// get the saved info for dailycap
		if (dailyCap > 0) {
			// The count is stored under name + "TDailyDisplays" in the "MWAds2" preferences; on a
			// new day it is written back as 0. Any failure leaves savedDailyDisplays at 0.
			try {
	            SharedPreferences settings = controller.getActivity().getSharedPreferences("MWAds2", Context.MODE_PRIVATE);
	            if (controller.getNewDay()) {
	            	savedDailyDisplays = 0;
	            	SharedPreferences.Editor editor = settings.edit();
	                editor.putInt(name+"TDailyDisplays", 0);
	                editor.commit();
	            }
	            else
	            	savedDailyDisplays = settings.getInt(name+"TDailyDisplays", 0);
			}
			catch(Throwable t) {}
		}
	}
	
	protected boolean isNormalTier() {
		
		return (rewarded == false && banners == false && bidder == false && nativeAds == false && offerwall == false);
	}

	protected double getThresholdPrice() {
		
		return thresholdPrice;
	}

	protected void log(String s) {
		if (MWAdNetController.logging)
			Log.d("MWAdNetTier", name + ": " + s);
	}

	/**
	 * Returns def when the key is missing or not an int. A negative value is logged but still
	 * returned, so a configured -1 for "priority" looks the same as a missing one.
	 */
	protected int getPositiveIntParam(JSONObject config, String param, int def) {
		
		int i = def;
		try {
			i = config.getInt(param);
	    	if (i < 0) {
	    		controller.logConfigError("negative value for " + param + " Tier:" + name);
	    	}
		}
		catch (Throwable t) {
			i = def;
		}
		return i;
	}

	/**
	 * Each check that fails sets unusable and returns, so later keys are not read, and sources and
	 * backfill are not built or registered on adapters. Geo and device include lists are read
	 * before their exclude lists, which lets the exclude handlers detect a conflict.
	 */
	protected final void processParams(JSONObject configTier) {
		JSONArray			ar;
		
		ar = null;
		try {
			ar = configTier.getJSONArray("ingeo");
		}
		catch (Throwable t) {}
		if (ar != null) {
			processInGeo(ar);
		}

		ar = null;
		try {
			ar = configTier.getJSONArray("exgeo");
		}
		catch (Throwable t) {}
		if (ar != null) {
			processExGeo(ar);
		}

		if (unusable) {
			return;
		}
		
		int i = getPositiveIntParam(configTier, "level", 0);
		if (i > MAXLEVEL) {
			log("level > max level supported, Tier not used");
			unusable = true;
			return;
		}
		// Example: minlevel 5 rejects the tier, minlevel 8 is accepted, and 0 counts as not set.
		i = getPositiveIntParam(configTier, "minlevel", 0);
		if (i > 0 && i < MINLEVEL) {
			log("minlevel < min level supported, Tier not used");
			unusable = true;
			return;
		}
		
		i = getPositiveIntParam(configTier, "special", 0);
		if (i > 0) {
			log("Tier does not support special value");
			unusable = true;
			return;
		}
		priority = getPositiveIntParam(configTier, "priority", -1);
		if (priority == -1) {
			controller.logConfigError("Missing priority Tier: " + name);
			unusable = true;
			return;
		}

		sessionCap = getPositiveIntParam(configTier, "sessioncap", 0);
		dailyCap = getPositiveIntParam(configTier, "dailycap", 0);

		minAdTime = getPositiveIntParam(configTier, "minadtime", 0);
		// Config is in seconds; for example 30 becomes 30000 ms for the check in startRequests.
		minAdTime *= 1000;

		// Each type flag set to 1 while foundType is already true marks the tier unusable; for
		// example rewarded 1 with banner 1 reaches the error below.
		boolean foundType = false;
		
		i = getPositiveIntParam(configTier, "rewarded", 0);
		if (i == 1) {
			rewarded = true;
			foundType = true;
		}
		else if (i == 0) {
			// ignore it
		}
		else {
			// Any value other than 0 or 1, including a negative one, is rejected.
			controller.logConfigError("Invalid rewarded param Tier: " + name);
			unusable = true;
			return;
		}
		// does the user want banners?
		if (getPositiveIntParam(configTier, "banner", 0) == 1) {
			banners = true;
			if (foundType)
				unusable = true;
			foundType = true;
		}
		if (getPositiveIntParam(configTier, "native", 0) == 1) {
			nativeAds = true;
			if (foundType)
				unusable = true;
			foundType = true;
		}
		if (getPositiveIntParam(configTier, "bidder", 0) == 1) {
			bidder = true;
			if (foundType)
				unusable = true;
			foundType = true;
		}
		if (getPositiveIntParam(configTier, "offerwall", 0) == 1) {
			offerwall = true;
			if (foundType)
				unusable = true;
			foundType = true;
		}
		
		if (unusable) {
			controller.logConfigError("Tier can only have 1 type (rewarded, banner, native, bidder, offerwall Tier: " + name);
			return;
		}
		
		thresholdPrice = 0;
		String str = "";
		try {
			// A parse failure is logged only when a non-empty string was read; thresholdPrice then
			// stays 0.
			str = configTier.getString("thresholdprice");
			if (str != null)
				thresholdPrice = Double.parseDouble(str);
		} 
		catch (Throwable e) {
			if (str.length() > 0) {
				String err;
				err = "The value (" + str + ")"
						+ " of " + "thresholdprice" + " of tier (" + name + ") is not a correct format";
				controller.logConfigError(err);
			}
		}
		
		try {
			// Read after the scalar price, so a matching country entry overrides "thresholdprice".
			ar = configTier.getJSONArray("thresholdprices");
			if (ar != null)
				getAdPriceForTierByCountry(ar);
		}
		catch (Throwable t) {}

		ar = null;
		try {
			ar = configTier.getJSONArray("indevice");
		}
		catch (Throwable t) {}
		if (ar != null) {
			processInDevice(ar);
		}

		ar = null;
		try {
			ar = configTier.getJSONArray("exdevice");
		}
		catch (Throwable t) {}
		if (ar != null) {
			processExDevice(ar);
		}
		
		// "limit" 1 excludes the tier when controller.limitAdTracking is set; "limit" 2 excludes
		// it when that flag is clear.
		if (controller.limitAdTracking) {
			if (getPositiveIntParam(configTier, "limit", 0) == 1) {
				unusable = true;
				log("tier not usable: ad tracking limited");
				return;
			}
		}
		else {
			if (getPositiveIntParam(configTier, "limit", 0) == 2) {
				unusable = true;
				log("tier not usable: limited to LAT only");
				return;
			}
		}
		
		// Handled before sources and backfill so the chosen adapter is already flagged
		// usedForPrecache and those lists reject it.
		if (banners) {
			ar = null;
			try {
				ar = configTier.getJSONArray("bannerbidsource");
			}
			catch (Throwable t) {}
			if (ar != null) {
				processBannerBidSource(ar);
			}
		}

		// Get the array of Ad Networks from the configTier
		ar = null;
		try {
			ar = configTier.getJSONArray("sources");
		}
		catch (Throwable t) {}
		if (ar != null) {
			processSources(ar);
		}

		ar = null;
		try {
			ar = configTier.getJSONArray("backfill");
		}
		catch (Throwable t) {}
		if (ar != null) {
			processBackfill(ar);
		}
	}
	
	/**
	 * Does nothing until the country is known. It runs after processInGeo, so an ingeo list makes
	 * exgeo an error and it is ignored. Matching ignores case.
	 */
	protected final void processExGeo(JSONArray ar) {

		String cc = controller.getAdParams().getCountry();
		// country not yet known
		if (cc == null)
			return;
		if (inGeo) {
			controller.logConfigError("cannot have exgeo with ingeo for Tier: " + name);
			return;
		}
		for (int i = 0; i < ar.length(); i++) {
			try {
				String cc2 = ar.getString(i);
				if (cc2.equalsIgnoreCase(cc)) {
					unusable = true;
					return;
				}
			}
			catch (Throwable t) {}
		}
	}

	/**
	 * Marks the tier unusable first and clears that only on a case-insensitive country match; an
	 * empty list leaves the tier unusable.
	 */
	protected final void processInGeo(JSONArray ar) {

		String cc = controller.getAdParams().getCountry();
		// country not yet known
		if (cc == null)
			return;
		inGeo = true;
		unusable = true;
		if (ar.length() == 0) {
			controller.logConfigError("ingeo contains no countries in Tier:" + name);
			return;
		}
		for (int i = 0; i < ar.length(); i++) {
			try {
				String cc2 = ar.getString(i);
				if (cc2.equalsIgnoreCase(cc)) {
					unusable = false;
					return;
				}
			}
			catch (Throwable t) {}
		}
	}

	/**
	 * Compares Build.MODEL, ignoring case, against each entry; a match makes the tier unusable.
	 */
	protected final void processExDevice(JSONArray ar) {
		
		String dn = Build.MODEL;
		if (dn == null)
			return;
		if (inDevice) {
			controller.logConfigError("cannot have exdevice with indevice Tier: " + name);
			return;
		}
		for (int i = 0;  i < ar.length(); i++) {
			try {
				String dn2 = ar.getString(i);
				if (dn2.equalsIgnoreCase(dn)) {
					unusable = true;
					log("exdevice: unusable: " + dn);
					return;
				}
			}
			catch (Throwable t) {}
		}
	}

	/**
	 * Unlike ingeo, an empty list only logs an error and leaves the tier usable with inDevice
	 * false; otherwise only a matching Build.MODEL keeps it usable.
	 */
	protected final void processInDevice(JSONArray ar) {

		String dn = Build.MODEL;
		if (dn == null)
			return;

		if (ar.length() == 0) {
			controller.logConfigError("indevice contains no devices Tier:" + name);
			return;
		}
		inDevice = true;
		unusable = true;
		for (int i = 0; i < ar.length(); i++) {
			try {
				String dn2 = ar.getString(i);
				if (dn2.equalsIgnoreCase(dn)) {
					unusable = false;
					return;
				}
			}
			catch (Throwable t) {}
		}
		log("indevice: not useable: " + dn);
	}

	/**
	 * Called before the new entry is added, so it finds only earlier entries. It only logs; the
	 * caller still adds the entry.
	 */
	private void checkForDuplicateSource(MWAdNetAdapter a) {

		Iterator<MWTierSource> iter = sources.iterator();
		while (iter.hasNext()) {
			MWTierSource ts = iter.next();
			if (ts.adapter == a) {
				controller.logConfigError("Tier " + name + " duplicate source: " + a.sourceName);
				break;
			}
		}
	}
	
	/*
	 * Example of sources string: {"name":"Blitz", "dailycap":1, "weight":20}
	 */
	private void processSources(JSONArray ar) {
		MWAdNetAdapter	a;

	    // Every accepted adapter is registered with addTier and takes on the tier's type flags,
	    // even with weight 0; only positive weights enter sources. Example: weights 20 then 30
	    // give weightLimit 20 and 50, with totalWeight 50.
	    sources= new ArrayList<MWTierSource>();
		for (int i = 0; i < ar.length(); i++) {
			JSONObject configAdNet = ar.optJSONObject(i);
			String sourceName;
			try {
				sourceName = configAdNet.getString("name");
			}
			catch (Throwable t) {
				controller.logConfigError("Exception processing sources Tier: " + name);
				continue;
			}
			a = controller.getSourcesByName().get(sourceName);
			if (a == null) {
				controller.logConfigError("Tier: " + name + " cannot find source: " + sourceName);
				continue;
			}
			// ignore unusable sources
			if (a.unusable)
				continue;
			if (banners && a.supportsBanners() == false) {
				controller.logConfigError("Tier " + name + " source does not support banners: " + a.sourceName);
				continue;
			}
			if (nativeAds && a.supportsNative() == false) {
				controller.logConfigError("Tier " + name + " source does not support native: " + a.sourceName);
				continue;
			}
			if (bidder && a.supportsBidder() == false && a.priceFloor == 0.0) {
				controller.logConfigError("source in bidder tier without pricefloor source: " + a.sourceName);
				continue;
			}
			if (offerwall && a.supportsOfferwall() == false) {
				controller.logConfigError("Tier " + name + " source does not support offerwall: " + a.sourceName);
				continue;
			}
			if (a.usedForPrecache) {
				controller.logConfigError("Tier: " + name + " source: " + a.sourceName + " already used in bannerbidsource");
				continue;
			}
			
			// Runs before the flags are copied below, so it compares against the flags left on the
			// adapter by another tier.
			checkSourceTier(a);
			
			a.addTier(this);
			
			a.rewarded = rewarded;
			a.banners = banners;
			a.nativeAds = nativeAds;
			a.bidder = bidder;
			a.offerwall = offerwall;
			
			if (a.netName.equals("MAX"))
				controller.MAXActive = true;

			int wt = getPositiveIntParam(configAdNet, "weight", 0);
			if (wt > 0) {
				if (wt > 100)
					controller.logConfigError("Tier " + name + " source " + a.sourceName + " weight > 100");
				totalWeight += wt;
				MWTierSource ts = new MWTierSource(a, wt, totalWeight);
				checkForDuplicateSource(a); 
				sources.add(ts);
			}
		}
		if (totalWeight > 130)
			controller.logConfigError("Tier " + name + " weight=" + totalWeight);
	}

	/**
	 * Applies only when the adapter already belongs to some other tier; it logs when that tier's
	 * type flags differ from this one's.
	 */
	private void checkSourceTier(MWAdNetAdapter a) {
		
		if (a.tiers != null && a. tiers.size() != 0 && a.tiers.contains(this) == false) {
			if (a.rewarded != rewarded
					|| a.nativeAds != nativeAds
					|| a.banners != banners
					|| a.bidder != bidder
					|| a.offerwall != offerwall) {
				controller.logConfigError(a.sourceName + " is configured in more than 1 tier type of tier");
			}
		}
	}

	private void processBackfill(JSONArray ar) {
		MWAdNetAdapter a;
		
		// The JSON order is the order of backfill attempts; any exception stops reading the
		// remaining entries.
		backfill = new ArrayList<MWAdNetAdapter>();
		for (int i = 0; i < ar.length(); i++) {
			try {
				String sourceName = ar.getString(i);
				a = controller.getSourcesByName().get(sourceName);
				if (a == null) {
					controller.logConfigError("Tier: " + name + " cannot find source: " + sourceName);
					continue;
				}
				// ignore unusable sources
				if (a.unusable)
					continue;
				if (banners && a.supportsBanners() == false) {
					controller.logConfigError("Tier " + name + " source does not support banners: " + a.sourceName);
					continue;
				}
				if (nativeAds && a.supportsNative() == false) {
					controller.logConfigError("Tier " + name + " source does not support native: " + a.sourceName);
					continue;
				}
				if (bidder && a.supportsBidder() == false && a.priceFloor == 0.0) {
					controller.logConfigError("source in bidder tier without pricefloor source: " + a.sourceName);
					continue;
				}
				if (offerwall && a.supportsOfferwall() == false) {
					controller.logConfigError("Tier " + name + " source does not support offerwall: " + a.sourceName);
					continue;
				}
				if (a.usedForPrecache) {
					controller.logConfigError("Tier: " + name + " source: " + a.sourceName + " already used in bannerbidsource");
					continue;
				}
					
				checkSourceTier(a);
				
				a.addTier(this);
				
				a.rewarded = rewarded;
				a.banners = banners;
				a.nativeAds = nativeAds;
				a.bidder = bidder;
				a.offerwall = offerwall;
				
				if (a.netName.equals("MAX"))
					controller.MAXActive = true;
				
				// Only the highest supportsRVBidder() rank is held out as rvBidAdapter, and a
				// displaced holder goes to backfill. Example: A rank 1, B rank 3, C rank 2 in that
				// order gives rvBidAdapter B and backfill [A, C].
				if (rewarded && controller.rvBidding && a.supportsRVBidder() > 0) {
					if (rvBidAdapter == null)
						rvBidAdapter = a;
					else if (a.supportsRVBidder() > rvBidAdapter.supportsRVBidder()) {
						backfill.add(rvBidAdapter);
						rvBidAdapter = a;
					}
					else
						backfill.add(a);
						
				}
				else
					backfill.add(a);
			}
			catch (Throwable t) {
				controller.logConfigError("Exception processing backfill Tier: " + name);
				break;
			}
		}
		
	}

	/**
	 * The first acceptable entry wins and the method returns; usedForPrecache then excludes that
	 * adapter from sources and backfill. An exception moves on to the next entry.
	 */
	private void processBannerBidSource(JSONArray ar) {
		
		for (int i = 0; i < ar.length(); i++) {
			try {
				String sourceName = ar.getString(i);
				MWAdNetAdapter a = controller.getSourcesByName().get(sourceName);
				if (a == null) {
					controller.logConfigError("Tier: " + name + " cannot find source: " + sourceName);
					continue;
				}
				// ignore unusable sources
				if (a.unusable)
					continue;
				if (a.supportsBanners() == false) {
					controller.logConfigError("Tier " + name + " source does not support banners: " + a.sourceName);
					continue;
				}
				// a banner bid source must support banner precache
				if (a.supportsBannerPrecache() == false) {
					controller.logConfigError("Tier " + name + " source does not support bannerbidsource: " + a.sourceName);
					continue;
				}
				checkSourceTier(a);
				a.banners = banners;
				a.usedForPrecache = true;
				a.addTier(this);
				bannerBidAdapter  = a;
				return;
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Weight limits are rebuilt as running totals so the ranges stay contiguous; for example
	 * weights 20, 30, 10 with limits 20, 50, 60 become limits 30, 40 after the first is removed.
	 * Removing the current adapter while its load is pending is treated as requestError, which can
	 * move on to backfill.
	 */
	protected void removeAdapter(MWAdNetAdapter a) {

		log("removeAdapter - " + a.sourceName);
		if (sources != null) {
			for (int i = 0; i < sources.size(); i++) {
				MWTierSource ts = sources.get(i);
				if (ts.adapter == a) {
					sources.remove(ts);
					break;
				}
			}
			totalWeight = 0;
			for (MWTierSource ts : sources) {
				totalWeight += ts.weight;
				ts.weightLimit = totalWeight; 
			}
		}
		if (backfill != null)
			backfill.remove(a);
		a.removeTier(this);
		if (a == currentAdapter) {
			if (requestInProgress == true) {
				requestInProgress = false;
				if (a.requestInProgress) {
					a.requestInProgress = false;
					requestError(a);
				}
				else
					currentAdapter = null;
			}
			else 
				currentAdapter = null;
		}
		if (a == currentBannerSource)
			currentBannerSource = null;
		if (a == currentNativeSource)
			currentNativeSource = null;
		if (bannerBidAdapter != null && a == bannerBidAdapter) {
			bannerBidAdapter.stopBannerPrecache();
			bannerBidAdapter = null;
		}
	}
	
	/**
	 * Writes the saved count plus this session's displays, so repeated calls store the day's
	 * running total without counting anything twice.
	 */
	protected void updateDailyDisplays() {

		try {
	        SharedPreferences settings = controller.getActivity().getSharedPreferences("MWAds2", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putInt(name+"TDailyDisplays", savedDailyDisplays + displays);
	        editor.commit();
		}
		catch(Throwable t) {}
	}

	protected void clearAdapterState(MWAdNetAdapter a) {
		if (currentAdapter == a)
			currentAdapter = null;
	}
	
	/**
	 * For offerwall tiers with no ready current adapter, a ready first backfill entry is promoted
	 * to currentAdapter so display() can show it.
	 */
	protected boolean isAdReadyToDisplay() {

		if (currentAdapter != null && currentAdapter.isAdReady())
			return true;
		
		if (offerwall == false)
			return false;
			
		// if not yet a currentAdapter and its offerwall the check if item is in backfill loaded and ready
		if (backfill == null)
			return false;
		
		if (backfill.size() > 0) {
			MWAdNetAdapter a = backfill.get(0);
			if (a != null && a.isAdReady()) {
				currentAdapter = a;
				return true;
			}
		}

		return false;
	}

	/**
	 * On a successful preDisplay it records the time for minAdTime, clears currentAdapter, counts
	 * the display against the caps, persists it when a daily cap exists and advances the
	 * controller's INTERSTITIAL slot.
	 */
	public boolean display() {

		lastSourceDisplayed = null;
		boolean b = false;
		if (offerwall && !isAdReadyToDisplay())
			return false;
		if (currentAdapter != null)
			b = currentAdapter.preDisplay(this);
		if (b) {
			lastAdTime = SystemClock.uptimeMillis();
			lastSourceDisplayed = currentAdapter;
			if (b || requestInProgress == false)
				currentAdapter = null;
			displays++;
			if (dailyCap > 0)
				updateDailyDisplays();
			controller.incNextSlot(MWAdNetController.AdTypes.INTERSTITIAL);
		}
		if (b && offerwall)
			controller.addSWImpressionEvent("offerwall", lastSourceDisplayed);
		return b;
	}
	/**
	 * Returns 0 unless the current adapter has an ad ready.
	 */
	protected double getActiveAdPrice() {
		
		if (currentAdapter != null && currentAdapter.isAdReady())
			return currentAdapter.getAdPrice();
		return 0;
	}
	
	/**
	 * Falls back to thresholdPrice when there is no current adapter or its price is not positive.
	 */
	protected double getAdPrice() {
		
		if (currentAdapter != null) {
			double cp = currentAdapter.getAdPrice();
			if (cp > 0)
				return cp;
		}
		
		return thresholdPrice;
	}

	/**
	 * Caps are checked first; for example with dailyCap 5, savedDailyDisplays 4 and displays 1 it
	 * returns false. After that, any ready ad in the current adapter, rvBidAdapter or backfill
	 * makes it true, and an exception gives false.
	 */
	protected boolean isRewardedAdAvailable() {
		
		if (sessionCap > 0) {
			if (displays >= sessionCap)
				return false;
		}
		if (dailyCap > 0) {
			if (displays + savedDailyDisplays >= dailyCap)
				return false;
		}
		try {
			// check if the current source is ready to show an ad
			if (currentAdapter != null && currentAdapter.isAdReady())
				return true;
			if (rvBidAdapter != null && rvBidAdapter.isAdReady())
				return true;
			if (backfill == null || backfill.size() == 0)
				return false;
			for (int i = 0; i < backfill.size(); i++) {
				if (backfill.get(i).isAdReady())
					return true;
			}
		}
		catch (Throwable t) {}

		return false;
	}
	/**
	 * The bid ad is shown only if its price is strictly above that of a ready current adapter, or
	 * above 0 if there is none; with bid 1.2 and current 1.5 the caller falls back. currentAdapter
	 * is left as it is here.
	 */
	private boolean displayRVBid() {
		
		log("RVBID displayRVBid");
		if (rvBidAdapter.isAdReady()) {
			double cAdPrice = 0;
			if (currentAdapter != null && currentAdapter.isAdReady())
				cAdPrice = currentAdapter.getAdPrice();
			if (rvBidAdapter.getAdPrice() > cAdPrice) {
				if (rvBidAdapter.preDisplay(this)) {
					displays++;
					if (dailyCap > 0)
						updateDailyDisplays();
					lastSourceDisplayed = rvBidAdapter;
					controller.incNextSlot(MWAdNetController.AdTypes.REWARDED);
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * After the caps it tries rvBidAdapter, then currentAdapter, then the first ready backfill
	 * entry in list order, updating displays and the REWARDED slot on success.
	 */
	protected boolean displayRewardedAd() {
				
		// check if the user has met the daily or session caps
		if (sessionCap > 0) {
			if (displays >= sessionCap)
				return false;
		}
		if (dailyCap > 0) {
			if (displays + savedDailyDisplays >= dailyCap)
				return false;
		}
		
		if (rvBidAdapter != null)
			if (displayRVBid())
				return true; 

		// check if the current source is ready to show an ad
		if (currentAdapter != null) {
			if (currentAdapter.preDisplay(this)) {
				displays++;
				if (dailyCap > 0)
					updateDailyDisplays();
				lastSourceDisplayed = currentAdapter;
				currentAdapter = null;
				controller.incNextSlot(MWAdNetController.AdTypes.REWARDED);
				return true;
			}
			// A current adapter whose preDisplay failed is dropped so the next startRequests picks
			// again.
			currentAdapter = null;
		}

		if (backfill == null || backfill.size() == 0)
			return false;
		for (int i = 0; i < backfill.size(); i++) {
			MWAdNetAdapter a = backfill.get(i);
			if (a.isAdReady()) {
				if (a.preDisplay(this)) {
					displays++;
					if (dailyCap > 0)
						updateDailyDisplays();
					lastSourceDisplayed = a;
					controller.incNextSlot(MWAdNetController.AdTypes.REWARDED);
					return true;
				}
			}
		}

		return false;
	}

	/*
	 * Returns a source based on the weights assigned in the tiers.  The
	 * chance that a specific source is chosen is equal to its weight divided
	 * by the total weight of all sources.
	 * 
	 */
	private MWAdNetAdapter findSourceByWeight() {
		
		int rnd;

		// Reset to "U" so a failed pick is not reported as weighted.
		select = "U";

		if (sources == null || sources.size() == 0)
			return null;
		if (totalWeight <= 0)
			// the weights assigned are all 0
			return null;
		// nextInt throws for a bound of 0, which is why non-positive totals return early above;
		// rnd falls in 0..totalWeight-1.
		rnd = rand.nextInt(totalWeight);
		Iterator<MWTierSource> iter = sources.iterator();
		while (iter.hasNext()) {
			MWTierSource a = iter.next();
			// Each range includes its lower end and excludes its limit, so each source gets as many
			// values as its weight. Example: weights 20 and 30 give limits 20 and 50; rnd is 0..49,
			// and rnd 20 selects the second source.
			if (rnd < a.weightLimit && rnd >= (a.weightLimit - a.weight)) {
				log("findSourceByWeight rnd=" + rnd + " tw=" + totalWeight + " a.w=" + a.weight + " a.wl=" + a.weightLimit + " name=" + a.adapter.sourceName);
				select = "W";
				return a.adapter;
			}
		}
		log("no weighted source found");
		return null;
	}
		
	/**
	 * Resumes after backfillPosition and returns the first entry whose preRequest succeeds and
	 * which is still enabled. Example: backfill [A, B, C] with weightAdapter B; if A fails, B is
	 * skipped and weightAdapter cleared, and C is tried. With a single entry the weighted adapter
	 * is not skipped.
	 */
	private MWAdNetAdapter requestNextBackfill() {

		if (nativeAds) {
			controller.logCriticalError("requestNextBackfill called for native Tier", null);
			return null;
		}
		if (banners) {
			controller.logCriticalError("requestNextBackfill called for banner Tier", null);
			return null;
		}
		
		select = "U";

		if (backfill == null || backfill.size() == 0)
			return null;
		
		// While this is set, requestError raised from inside preRequest below does not start a
		// nested walk.
		iteratingBackfill = true;	
		
		for (int i = backfillPosition + 1; i < backfill.size(); i++) {
			MWAdNetAdapter a = backfill.get(i);
			if (a == weightAdapter && backfill.size() > 1) {
				weightAdapter = null;
				continue;
			}
			// Set before preRequest because the adapter's callbacks may arrive during that call.
			requestInProgress = true;
			if (a.preRequest(this)) {
				if (a.enabled) {
					backfillPosition = i;
					selectedByBackfill = true;
					log("backfill selected: " + a.sourceName);
					iteratingBackfill = false;
					select = "B";
					return a;
				}
				else {
					// a just disabled itself with repeated failures
					log("adapter disabled after good preRequest");
					requestInProgress = false;
				}
			}
		}

		iteratingBackfill = false;
		return null;
	}
	
	/**
	 * Returns whether some source is loading or ready. The gates come first: session cap, daily
	 * cap, and for non-rewarded tiers minAdTime with 2000 ms slack; for example with minAdTime
	 * 30000 a request 27000 ms after the last display is refused, while one after 28500 ms
	 * proceeds.
	 */
	public boolean startRequests() {
		
		log("startRequests");
		
		if (rewarded == false && minAdTime > 0 && lastAdTime > 0 && SystemClock.uptimeMillis() - lastAdTime < minAdTime - 2000) {
			log("Too soon to do request");
			// too soon to do a request
			return false;
		}
		if (sessionCap > 0) {
			if (displays >= sessionCap)
				return false;
		}
		if (dailyCap > 0) {
			if (displays + savedDailyDisplays >= dailyCap)
				return false;
		}
		
		requestStartTime = System.currentTimeMillis();
		selectedByBackfill = false;
		backfillPosition = -1;
		// consumers should call requestError or requestSuccess
		noBackfillOnError = true;
		try {
			// check if the current source is ready to show an ad
			if (rewarded && rvBidAdapter != null) {
				if (rvBidAdapter.isAdReady() == false)
					rvBidAdapter.preRequest(this);
				if (currentAdapter != null && currentAdapter.isAdReady())
					return true;
			}
			currentAdapter = findSourceByWeight();
			weightAdapter = currentAdapter;
			if (currentAdapter != null) {
				requestInProgress = true;
				if (currentAdapter.preRequest(this)) {
					if (currentAdapter != null && currentAdapter.enabled)
						return true;
					// a just disabled itself with repeated failures
					log("adapter disabled after good preRequest");
					requestInProgress = false;
				}
				else
					requestInProgress = false;
			}

			// backfillPosition was reset to -1 above; any other value means requestNextBackfill
			// already ran during this call, so the walk is not restarted.
			if (backfillPosition == -1)
				currentAdapter = requestNextBackfill();
			else
				log("backfill processing already started");
			if (currentAdapter != null)
				return true;
			return false;
		}
		finally {
			noBackfillOnError = false;
		}
	}
	
	/**
	 * Errors from rvBidAdapter do not touch tier state. Otherwise the tier moves to the next
	 * backfill entry unless a walk or startRequests is in progress; when nothing remains,
	 * non-rewarded, non-native tiers report to controller.tierFinished.
	 */
	protected void requestError(MWAdNetAdapter a) {

		log("requestError source=" + a.sourceName);
		
		if (rewarded && timeToGetFirstReward == 0)
			firstRewardCount++;
		
		if (a == rvBidAdapter) {
			return;
		}
		
		requestInProgress = false;
		
	    if (currentAdapter == a)
	    	currentAdapter = null;
	    // With controller.haveISM set, the backfill walk restarts from the first entry.
	    if (controller.haveISM) {
	    	currentAdapter = null;
	    	backfillPosition = -1;
	    }
	    // iterating backfill means backfill sources are already being walked through.
	    // if noBackfillOnError is true we have not come from startRequests and we do not
	    // want to start backfill processing.   There is a possibility that the source
	    // that sent back this error will itself call requestError causing recursive
	    // backfill processing.
	    if (iteratingBackfill == false && noBackfillOnError == false) {
	    	// a regular backfill
	    	currentAdapter = requestNextBackfill();
	    	// check if we should close the tier
	    	if (currentAdapter == null && rewarded == false && nativeAds == false)
	    		controller.tierFinished(this);
	    }
	}

	/**
	 * The first rewarded success after activation records the time to first reward; successes from
	 * rvBidAdapter leave requestInProgress unchanged.
	 */
	void requestSuccess(MWAdNetAdapter a) {

		log("requestSuccess source=" + a.sourceName);
		
		if (rewarded && rewardActivateTime > 0 && timeToGetFirstReward == 0) {
			firstRewardCount++;
			timeToGetFirstReward = System.currentTimeMillis() - rewardActivateTime;
			log("Time first rewarded " + timeToGetFirstReward  + "ms tried " + firstRewardCount + " ad sources, since init " + (System.currentTimeMillis() - controller.startTime) + "ms");
		}
		
		if (a == rvBidAdapter) {
			return;
		}

	    // the requestStartTime has not been cleared
	    if (requestStartTime > 0) {
	    	log("Time to get ad " + (System.currentTimeMillis() - requestStartTime) + " milliseconds");
	    	requestStartTime = 0;
	    }
		requestInProgress = false;
	}
	
	protected void onPause() {
	}
	/**
	 * Only the current adapter's expiry matters; it restarts the backfill walk from the first
	 * entry unless a walk is already running, and a non-rewarded tier with no replacement is
	 * reported finished.
	 */
	public void adExpired(MWAdNetAdapter a) {

		log("Ad expired");
		if (currentAdapter == a) {
			currentAdapter = null;

			// start backfill processing, move the current backfill index forward, get current source from backfill
			if (iteratingBackfill == false) {
				backfillPosition = -1;
				currentAdapter = requestNextBackfill();
		    	// check if we should close non-rewarded tiers
		    	if (currentAdapter == null && rewarded == false)
		    		controller.tierFinished(this);
			}
		}
	}
	/**
	 * stopped blocks new banner requests from requestNewBanner and requestBannerFromBackfill;
	 * pending refresh tasks are cancelled for banner tiers.
	 */
	protected void onStop() {
		
		stopped = true;
		
		if (banners == false)
			return;

		log("onStop");
		try {
			controller.handler.removeCallbacks(BannerRefreshBackfillTask);
		}
		catch (Throwable t) {}
		try {
			controller.handler.removeCallbacks(BannerRefreshTask);
		}
		catch (Throwable t) {}
	}
	/**
	 * Re-arms the refresh only for an active banner tier, shortened by 1000 ms for refresh times
	 * up to 15000 and by 2000 ms above that; for example 30000 gives 28000. No refresh is posted
	 * when bannerRefreshTime is 99999000.
	 */
	protected void onStart() {
		
		stopped = false;
		
		if (banners == false || bannersActive == false)
			return;

		log("onStart");
		try {
			int t = 0;
			if (controller.bannerRefreshTime <= 15000)
				t = controller.bannerRefreshTime - 1000;
			else
				t = controller.bannerRefreshTime - 2000;
			if (controller.bannerRefreshTime != 99999000)
			controller.handler.postDelayed(BannerRefreshTask, t);
		}
		catch (Throwable t) {}
	}
	protected void onResume() {
		stopped = false;
	}
	/**
	 * Removes any other pending copies of itself so repeated delayed starts run one request.
	 */
	private Runnable StartRewardedTierTask = new Runnable(){
	    public void run() {
	    	try {
	    		controller.handler.removeCallbacks(StartRewardedTierTask);
			}
			catch(Throwable t) {}
	    	startRewardTierRequest();
	    }
	};
	
	/**
	 * The first activation time is kept for the time-to-first-reward measurement; activated
	 * records whether startRequests found or started a source.
	 */
	void startRewardTierRequest() {

		if (rewarded && rewardActivateTime == 0) {
			rewardActivateTime = System.currentTimeMillis();
		}
		
		activated = startRequests();
	}	
	void startRewardTierRequestDelay() {
		controller.handler.postDelayed(StartRewardedTierTask, 100);
	}

	/**
	 * Walks backfill round-robin from bannerBackfillIdx and tries each entry at most once per
	 * call; for example with 3 entries and index 2 it tries 2, 0, 1. Entries out of slot range or
	 * over their caps are skipped, and a getBanner that returns false moves on to the next entry.
	 */
	private boolean requestBannerFromBackfill() {

		if (stopped) {

			log("requestBannerFromBackfill stopped");
			return false;
		}
		
		select = "B";

		try {
			if (backfill == null || backfill.size() == 0) {
				nextBannerSource = null;
				return false;
			}

			// go through all backfill adapters only trying once on each adapter until either one works or they all fail
			for (int i = 0; i < backfill.size(); i++) {
				if (bannerBackfillIdx >= backfill.size())
					bannerBackfillIdx = 0;
				nextBannerSource = backfill.get(bannerBackfillIdx);
				bannerBackfillIdx++;
				if (nextBannerSource != null && nextBannerSource.isAdSlotOutOfRange(MWAdNetController.AdTypes.BANNER) == false) {
					if (nextBannerSource.sessionCap > 0 && nextBannerSource.displays >= nextBannerSource.sessionCap) {
						nextBannerSource = null;
					}
					else if (nextBannerSource.dailyCap > 0 && nextBannerSource.displays + nextBannerSource.savedDailyDisplays >= nextBannerSource.dailyCap) {
						nextBannerSource = null;
					}
					else {
						if (bannerBidAdapter != null) {
							double pp = bannerBidAdapter.getPrecachePrice();
							if (pp > 0) {
								// if time is close to run out of time just use banner bid source regardless of price.
								if (System.currentTimeMillis() - bannerRequestStartTime >= controller.bannerRefreshTime - 1000) {
									log("bannerbidsource inserted into backfill timesup");
									// Decremented so the displaced backfill entry is the one tried
									// on the next pass.
									bannerBackfillIdx--;
									nextBannerSource = bannerBidAdapter;
								}
								else if (pp > nextBannerSource.priceFloor) {
									log("bannerbidsource inserted into backfill price=" + pp);
									bannerBackfillIdx--;
									nextBannerSource = bannerBidAdapter;
								}
							}
						}

						// Lets the adapter's load callbacks reach this tier.
						nextBannerSource.activeTier = this;
						
						// Must be set before getBanner because setBannerTimeout posts the timeout
						// only while it is true.
						waitingForBannerRequest = true;
						
						nextBannerSource.requestStartTime = System.currentTimeMillis();
						if (nextBannerSource.getBanner(bannerActivity)) {
							setBannerTimeout();
							return true;
						}
					}
				}
				else
					nextBannerSource = null;
			}
			nextBannerSource = null;
			return false;
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}

	/**
	 * A pending request counts as success and is not replaced. When offline it retries in 15 s and
	 * still returns true. It tries a weighted pick and otherwise goes to the backfill round-robin.
	 */
	private boolean requestNewBanner() {

		if (stopped) {

			log("requestNewBanner stopped");
			return false;
		}

		if (nextBannerSource != null) {
			log("nextBannerSource is not null");
			return true;
		}

		// check if net is available and if not reschedule for later to avoid filling error log
		try {
			if (controller.isNetAvail() == false) {
				log("net not avail, banner request delayed");
				controller.getHandler().postDelayed(BannerRefreshTask, 15000);
				return true;
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		
		try {
			bannerRequestStartTime = System.currentTimeMillis();
			// Resets the per-banner counters that bannerLoaded uses for timing and refresh delay.
			bannerRequests = 0;
			
			// Get next banner source using weights.
			nextBannerSource = findSourceByWeight();
			if (nextBannerSource == null || nextBannerSource.isAdSlotOutOfRange(MWAdNetController.AdTypes.BANNER)) {
				return requestBannerFromBackfill();
			}
			if (nextBannerSource.sessionCap > 0 && nextBannerSource.displays >= nextBannerSource.sessionCap) {
				return requestBannerFromBackfill();
			}
			if (nextBannerSource.dailyCap > 0 && nextBannerSource.displays + nextBannerSource.savedDailyDisplays >= nextBannerSource.dailyCap) {
				return requestBannerFromBackfill();
			}
			
			nextBannerSource.activeTier = this;
			waitingForBannerRequest = true;
			nextBannerSource.requestStartTime = System.currentTimeMillis();
			boolean rc = nextBannerSource.getBanner(bannerActivity);
			if (rc == false) {
				// Go to backfill.
				return requestBannerFromBackfill();
			}
			
			setBannerTimeout();
			return true;
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}
	/**
	 * Fires when the pending banner adapter has not answered within controller.deadmanTime; it
	 * records a timeout event, disables that adapter and moves on to backfill.
	 */
	private Runnable BannerTimeoutTask = new Runnable(){
	    public void run() {
	    	try {
	    		log("Banner timeout");
	    		clearBannerTimeout();
	    		if (nextBannerSource != null) {
	    			nextBannerSource.responseTime = System.currentTimeMillis() - nextBannerSource.requestStartTime;
	    			nextBannerSource.requestMsg = "TIMEOUT";
	    			controller.addSWRequestEvent(true, "banner", nextBannerSource);
	    			nextBannerSource.disableAdapter();
					nextBannerSource = null;
					requestBannerFromBackfill();
	    		}
			}
			catch(Throwable t) {}
	    }
	};
	private void setBannerTimeout() {
		if (waitingForBannerRequest == false) {
			log("cannot set banner timeout no request in progress");
			return;
		}
		// Posted only while a banner request is pending; bannerLoaded, bannerLoadFailed and the
		// task itself remove it.
		controller.getHandler().postDelayed(BannerTimeoutTask, controller.deadmanTime);
	}
	private void clearBannerTimeout() {
		try {
			controller.getHandler().removeCallbacks(BannerTimeoutTask);		
		}
		catch(Throwable t) {}
	}
	/**
	 * Removes duplicate pending copies before asking for the next banner.
	 */
	private Runnable BannerRefreshTask = new Runnable(){
	    public void run() {
	    	try {
	    		controller.handler.removeCallbacks(BannerRefreshTask);
			}
			catch(Throwable t) {}
	    	try {
	    		requestNewBanner();
			}
			catch(Throwable t) {}
	    }
	};
	private Runnable BannerRefreshBackfillTask = new Runnable(){
	    public void run() {
	    	try {
	    		controller.handler.removeCallbacks(BannerRefreshBackfillTask);
			}
			catch(Throwable t) {}
	    	try {
	    		requestBannerFromBackfill();
			}
			catch(Throwable t) {}
	    }
	};
	/**
	 * True after getBanner starts a request and false after clearBanner; onStart re-arms the
	 * refresh only while it is true.
	 */
	private		boolean						bannersActive;
	/**
	 * Returns the reusable container straight away, before any banner has loaded, or null when no
	 * request could start; loaded adapter views are placed inside it later by bannerLoaded.
	 */
	protected View getBanner(Activity activity) {

		log("getBanner");
		
		bannerActivity = activity;

		if (appBannerView == null) {
			appBannerView = new FrameLayout(controller.getActivity(), null);
			appBannerView.setHorizontalScrollBarEnabled(false);
			appBannerView.setVerticalScrollBarEnabled(false);
		}
		
		if (requestNewBanner()) {
			bannersActive = true;
			if (bannerBidAdapter != null)
				bannerBidAdapter.startBannerPrecache();
			return appBannerView;
		}
		
		return null;
	}
	/**
	 * Cancels both refresh tasks, detaches the container from its parent, and releases the shown
	 * and pending adapters, dropping their activeTier link.
	 */
	protected void clearBanner() {
		try {
			log("clearBanner");
			try {
				controller.handler.removeCallbacks(BannerRefreshTask);
			}
			catch(Throwable t) {}
			try {
				controller.handler.removeCallbacks(BannerRefreshBackfillTask);
			}
			catch(Throwable t) {}
			bannersActive = false;
			if (appBannerView != null) {
				appBannerView.removeAllViews();
		        ViewGroup p = (ViewGroup) appBannerView.getParent();
		        if (p != null)
		        	p.removeView(appBannerView);
			}
			if (currentBannerSource != null) {
				currentBannerSource.clearBanner();
				currentBannerSource.clicked = false;
				currentBannerSource.activeTier = null;
				currentBannerSource = null;
			}
			if (nextBannerSource != null) {
				nextBannerSource.clearBanner();
				nextBannerSource.activeTier = null;
				nextBannerSource = null;
			}
			if (bannerBidAdapter != null)
				bannerBidAdapter.stopBannerPrecache();
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
	}
	/**
	 * Callbacks from other threads are re-posted to bannerActivity's UI thread, and stale
	 * callbacks from an adapter that is not the pending one are ignored. The next backfill attempt
	 * runs 50 ms later through BannerRefreshBackfillTask.
	 */
	protected void bannerLoadFailed(final MWAdNetAdapter a) {
	
		log("bannerLoadFailed:" + a.sourceName);
		
		a.requestMsg = "NO_FILL";
		
		waitingForBannerRequest = false;
		try {
			if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
				log("bannerLoadFailed is not on main thread");
				bannerActivity.runOnUiThread(new Runnable() {
					public void run() {
						bannerLoadFailed(a);
					}
				});
				return;
			}
			if (a != nextBannerSource)
				return;
			bannerRequests++;
			nextBannerSource.responseTime = System.currentTimeMillis() - nextBannerSource.requestStartTime;
			controller.addSWRequestEvent(true, "banner", a);
			clearBannerTimeout();
			nextBannerSource = null;
			controller.handler.postDelayed(BannerRefreshBackfillTask, 50);
			// notify Unity of failure
			if (controller.unity) {
				if (UnityAdControl.instance != null)
					UnityAdControl.instance.onBannerFailed();
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}
	/**
	 * Runs on the UI thread and handles only the pending adapter. It swaps that adapter in as
	 * currentBannerSource, records the previous one's click state, counts the display and
	 * schedules the next refresh.
	 */
	protected void bannerLoaded(final MWAdNetAdapter a) {
		
		log("bannerLoaded " + a.sourceName);
		a.requestMsg = "SUCCESS";
		try {
			waitingForBannerRequest = false;
			// The next backfill round after a successful load starts again at the first entry.
			bannerBackfillIdx = 0;
			
            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                // not on UI thread
        		log("bannerLoaded is not on main thread");
                bannerActivity.runOnUiThread(new Runnable() {
                      public void run() {
                            bannerLoaded(a);
                      }
                });
                return;
            }
			if (a != nextBannerSource)
				return;
			
			bannerRequests++;
			
			// Time it took to successfully request a banner using a set of backfill requests.
			long elapsedTime = System.currentTimeMillis() - bannerRequestStartTime;
			log("*banner obtained in " + elapsedTime + " millis and " + bannerRequests + " requests");

			// measure the length of time between the successful requests not total request time
			if (bannerRefreshStartTime > 0) {
				elapsedTime = System.currentTimeMillis() - bannerRefreshStartTime;
				bannerActualRefresh = elapsedTime;
				if (elapsedTime < controller.bannerRefreshTime && bannerActualRefresh < 10000)
					bannerLowestRefresh = 10000;
				log("*banner actual refresh time " + elapsedTime + " millis");
			}

			// this is the total time it took for all the requests to return to success
			nextBannerSource.responseTime = System.currentTimeMillis() - nextBannerSource.requestStartTime;
			if (controller.haveISM == false)
				controller.addSWRequestEvent(false, "banner", a);
			clearBannerTimeout();
			controller.storeLastBannerAdNet(a.netName);
			if (currentBannerSource != null) {
				if (currentBannerSource.clicked)
					MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_BANNER, 1);
				else
					MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_BANNER, 0);
				currentBannerSource.clearBanner();
				currentBannerSource.clicked = false;
			}
			currentBannerSource = nextBannerSource;
			nextBannerSource = null;
			controller.handleRevenueTracking(MWAdNetController.AdTypes.BANNER, currentBannerSource.getBannerPrice());
			// notify Unity of success
			if (controller.unity) {
				if (UnityAdControl.instance != null)
					UnityAdControl.instance.onBannerLoaded();
			}
			// Per-adapter counts that requestNewBanner and requestBannerFromBackfill check against
			// the adapter's session and daily caps.
			a.displays++;
			if (a.dailyCap > 0)
				a.updateDailyDisplays();
			appBannerView.removeAllViews();
			// A source that loads but returns no view is disabled so later selections skip it.
			View bv = a.getBannerView();
			if (bv != null) {
				// only add the view if it hasn't been added already
				if (bv.getParent() == null) {
					
					appBannerView.addView(bv);
				}
				controller.incNextSlot(MWAdNetController.AdTypes.BANNER);
				if (controller.haveISM == false && a.netName.equalsIgnoreCase("AdMob") ==  false)
					controller.addSWImpressionEvent("banner", a);
			}
			else { // the adapter returned no view
				log("view is null cannot add to banner");
				a.disableAdapter();
			}
			
			// compute the delay which is subtracted from the refresh time.
			long applyDelay = 0;
			long delay = 0;
			if (bannerRequests > 0) {
				// the delay to avoid refresh collisions based on the number of requests needed to find a banner
				delay = bannerRequests / 2  * 1000;
				if (bannerRequests > 10)
					delay += 2000;
				else
					delay += 1000;
				applyDelay = delay;
				// keep the refresh at least 5 seconds
				if (controller.bannerRefreshTime - applyDelay < 5000)
					applyDelay = controller.bannerRefreshTime - 5000; 
			}
			// no extra requests needed, use a fixed delay based on the refresh time
			else if (controller.bannerRefreshTime <= 15000) {
				applyDelay = 1000;
			}
			else {
				applyDelay = 2000;
			}
			// if the measured time exceeds the refresh time by more than 2 seconds add another 1 second to the delay.
			if (elapsedTime > 0 && elapsedTime - controller.bannerRefreshTime > 2000)
				applyDelay += 1000;
			// Example: refresh 30000 minus 2000 gives 28000; the result never goes below
			// bannerLowestRefresh. No refresh is posted when bannerRefreshTime is 99999000.
			delay = controller.bannerRefreshTime - applyDelay;
			if (delay < bannerLowestRefresh)
				delay = bannerLowestRefresh;
			log("*banner refresh set to " + delay);
			
			bannerRefreshStartTime = System.currentTimeMillis();
			if (controller.bannerRefreshTime != 99999000)
			controller.handler.postDelayed(BannerRefreshTask, delay);
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}
	/**
	 * Tries the weighted pick first, then the first enabled, in-range backfill entry, and returns
	 * that adapter's getNative result. nativeBackfillIndex records where nativeFail should resume.
	 */
	public boolean getNative(final Activity activity, ACNativeAdRequest adRequest) {

		try {
			log("getNative");
			
			nativeBackfillIndex = -1;
			currentNativeSource = findSourceByWeight();
			if (currentNativeSource != null && currentNativeSource.enabled && currentNativeSource.isAdSlotOutOfRange(MWAdNetController.AdTypes.NATIVE) == false) {
				adRequest.activity = activity;
				currentNativeSource.activeTier = this;
				return currentNativeSource.getNative(adRequest);
			}
			
			if (backfill == null || backfill.size() == 0)
				return false;
			select = "B";
			// Try each backfill source until one is used
			for (int i = 0; i < backfill.size(); i++) {
				nativeBackfillIndex = i;
				currentNativeSource = backfill.get(i);
				if (currentNativeSource != null && currentNativeSource.enabled && currentNativeSource.isAdSlotOutOfRange(MWAdNetController.AdTypes.NATIVE) == false) {
					adRequest.activity = activity;
					currentNativeSource.activeTier = this;
					return currentNativeSource.getNative(adRequest);
				}
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}
	/**
	 * Resumes after nativeBackfillIndex and skips entries equal to the failed source; for example
	 * after weighted A fails with backfill [A, B], A is skipped and B is tried. When every entry
	 * is used up, the error is reported through the request.
	 */
	protected void nativeFail(ACNativeAdRequest request) {

		try {
			log("nativeFail");
			
			if (currentNativeSource == null || backfill == null || backfill.size() == 0) {
				request.error = true;
				request.nativeAdError();
				return;
			}
			// Try each backfill source until one is used
			request.nativeAdMWX2 = null;
			nativeBackfillIndex++;
			if (nativeBackfillIndex < backfill.size()) {
				for (int i = nativeBackfillIndex; i < backfill.size(); i++) {
					// skip the current native Source
					if (currentNativeSource == backfill.get(i))
						continue;
					nativeBackfillIndex = i;
					currentNativeSource = backfill.get(nativeBackfillIndex);
					if (currentNativeSource != null && currentNativeSource.enabled && currentNativeSource.isAdSlotOutOfRange(MWAdNetController.AdTypes.NATIVE) == false) {
						currentNativeSource.activeTier = this;
						if (currentNativeSource.getNative(request))
							return;
					}
				}
			}
			request.error = true;
			request.nativeAdError();
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * The last entry whose country matches, ignoring case, sets thresholdPrice; a null country
	 * matches nothing. Missing keys or an unparseable value are logged and the loop moves on to
	 * the next entry.
	 */
	private void getAdPriceForTierByCountry(JSONArray ar) {
		String country = controller.getAdParams().getCountry();
		String str = "";
		for (int i =0 ; i < ar.length(); i++) {
			try {
				JSONObject job = ar.getJSONObject(i);
				String tempCountry = job.getString("country");
				str = job.getString("value");
				double thresholdPrice = Double.parseDouble(str);
				if (tempCountry.equalsIgnoreCase(country)) {
					this.thresholdPrice = thresholdPrice;
				}
			} 
			catch (JSONException e) {
				e.printStackTrace();
				controller.logConfigError("country and value can not be empty.");
			}
			catch (RuntimeException re) {
				String err;
				err = "The value (" + str + ")" + " of "
					+ "thresholdprices" + " of tier (" + name + ") is not a correct format";
				controller.logConfigError(err);
			}
		}
	}
}

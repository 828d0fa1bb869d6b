package com.cyreno.advertising;

// The bidder tier: every source requests at once and the ready source with the highest price is shown.

import android.os.SystemClock;

import java.util.ArrayList;

import org.json.JSONArray;

public class MWAdNetBidderTier extends MWAdNetTier {

	protected ArrayList<MWAdNetAdapter> otherSources = new ArrayList<MWAdNetAdapter>();

	/**
	 * Detaches a tier from its adapters, so the bidder tier built from the same config can own them.
	 */
	protected static void cleanupAdapters(MWAdNetTier tier) {
		if (tier.controller.getSources() == null)
			return;
		for (MWAdNetAdapter a : tier.controller.getSources()) {
			if (a.tiers != null && a.tiers.contains(tier))
				a.removeTier(tier);
		}
	}

	public MWAdNetBidderTier(MWAdNetTier tier) {
		super(tier.controller, tier.config);
		if (unusable)
			return;
		// sources in config order (weight 0 sources are linked too), then the backfill
		JSONArray ar = config.optJSONArray("sources");
		if (ar != null) {
			for (int i = 0; i < ar.length(); i++) {
				String sn = ar.optJSONObject(i) != null ? ar.optJSONObject(i).optString("name", null) : null;
				MWAdNetAdapter a = sn != null ? controller.getSourcesByName().get(sn) : null;
				if (a != null && a.tiers.contains(this) && !otherSources.contains(a))
					otherSources.add(a);
			}
		}
		if (backfill != null) {
			for (MWAdNetAdapter a : backfill) {
				if (!otherSources.contains(a))
					otherSources.add(a);
			}
		}
		if (otherSources.size() == 0) {
			controller.logConfigError("bidder Tier has no sources: " + name);
			unusable = true;
		}
	}

	// the session or daily cap is reached: the tier requests, bids and shows nothing
	private boolean capped() {
		return (sessionCap > 0 && displays >= sessionCap) || (dailyCap > 0 && displays + savedDailyDisplays >= dailyCap);
	}

	@Override
	public boolean startRequests() {
		log("startRequests");
		if (capped())
			return false;
		boolean started = false;
		for (MWAdNetAdapter a : new ArrayList<MWAdNetAdapter>(otherSources)) {
			if (!a.enabled)
				continue;
			if (a.isAdReady() || a.requestInProgress || a.refreshing) {
				started = true;
				continue;
			}
			if (a.preRequest(this))
				started = true;
		}
		return started;
	}

	/**
	 * Makes the ready source with the highest price the current adapter. With refresh, ready
	 * sources priced below it are asked to refresh for a better bid.
	 */
	protected void findHighestBidder(boolean refresh) {
		MWAdNetAdapter best = null;
		double bestPrice = 0.0;
		for (MWAdNetAdapter a : otherSources) {
			if (!a.enabled || !a.isAdReady())
				continue;
			double p = a.getAdPrice();
			if (best == null || p > bestPrice) {
				best = a;
				bestPrice = p;
			}
		}
		currentAdapter = best;
		// the highest and second highest prices go into the win and loss notices
		controller.highestAdPrice = bestPrice;
		controller.findSecondHighest(bestPrice);
		if (best != null)
			log("highest bidder " + best.sourceName + " price=" + bestPrice);
		if (refresh && best != null) {
			for (MWAdNetAdapter a : new ArrayList<MWAdNetAdapter>(otherSources)) {
				if (a != best && a.enabled && a.isAdReady() && a.getAdPrice() < bestPrice)
					a.refresh();
			}
		}
	}

	@Override
	protected double getAdPrice() {
		if (capped())
			return 0.0;
		if (currentAdapter == null || !currentAdapter.isAdReady())
			findHighestBidder(false);
		if (currentAdapter == null)
			return 0.0;
		return currentAdapter.getAdPrice();
	}

	@Override
	public boolean display() {
		lastSourceDisplayed = null;
		if (capped())
			return false;
		findHighestBidder(false);
		MWAdNetAdapter a = currentAdapter;
		if (a == null)
			return false;
		if (!a.preDisplay(this))
			return false;
		lastAdTime = SystemClock.uptimeMillis();
		lastSourceDisplayed = a;
		currentAdapter = null;
		displays++;
		if (dailyCap > 0)
			updateDailyDisplays();
		controller.incNextSlot(MWAdNetController.AdTypes.INTERSTITIAL);
		return true;
	}

	@Override
	void requestSuccess(MWAdNetAdapter a) {
		log("requestSuccess source=" + a.sourceName);
		requestInProgress = false;
		// a new highest bid asks the lower ready bidders to refresh
		findHighestBidder(false);
		if (currentAdapter == a)
			findHighestBidder(true);
	}

	@Override
	protected void requestError(MWAdNetAdapter a) {
		log("requestError source=" + a.sourceName);
		requestInProgress = false;
		if (currentAdapter == a)
			currentAdapter = null;
	}

	@Override
	public void adExpired(MWAdNetAdapter a) {
		log("Ad expired " + a.sourceName);
		if (currentAdapter == a)
			currentAdapter = null;
		// posted, as adapters report expiry from inside isAdReady(); startRequests skips a
		// source that is refreshing, since a refresh requests its own replacement
		try {
			controller.getHandler().removeCallbacks(RequestExpiredTask);
			controller.getHandler().postDelayed(RequestExpiredTask, 1000);
		}
		catch (Throwable t) {}
	}

	private Runnable RequestExpiredTask = new Runnable() {
		public void run() {
			try {
				startRequests();
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}
	};
}

package com.cyreno.advertising;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.os.Build;
import android.os.Handler;
import com.cyreno.mwes.MWESController;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwes.mwes.MWEventService;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

public class MWAdNetController implements ParamListener, Application.ActivityLifecycleCallbacks, ComponentCallbacks, MWCallback
{
	public static AdParams2 adParams;
	protected boolean unity;

	protected Activity activity;

	public StringBuffer configError;
	public StringBuffer criticalError;
	private String paramsName;

	private long reinitializePeriod;
	private long stopTime;
	protected long startTime;

	protected boolean limitAdTracking;
	protected boolean limitAdTrackingSet;
	protected boolean gotParams;
	public boolean ready;
	protected boolean analytics;
	protected boolean testMode;
	private boolean _startRequestProcess = false;

	public int rapidAdDelay;

	/**
	 * Milliseconds one activateSources pass may run before it yields and reposts itself; 3500
	 * means roughly 3.5 seconds of startNet calls per slice.
	 */
	private static int activateLimit = 3500;

	private boolean adNetInit;
	private boolean adStopStart;
	private boolean needSave;

	public int adsShown;
	private int realAds;

	private boolean retriedTiers;

	private int displayInternalCalled;
	private boolean sourcesProcessed;
	/**
	 * Cursor into sources that survives between time-sliced activateSources passes; it is reset to
	 * 0 only after a pass reaches the end or when params are reprocessed.
	 */
	private int activateSourcesPosition;
	private ArrayList<MWAdNetAdapter> activateRemoveSources;

	private static int slotInterstitial;
	private static int slotBanner;
	private static int slotNative;
	private static int slotRewarded;

	protected int backupIdx;
	protected MWAdNetAdapter backupSource;
	private HashMap<String, MWAdNetAdapter> sourcesByName;
	private ArrayList<MWAdNetAdapter> sources;
	protected ArrayList<MWAdNetAdapter> backups;
	protected ArrayList<MWAdNetAdapter> sourcesOutOfService;
	protected HashMap<String, String> disabledNets;
	protected ArrayList<MWAdNetTier> tiers;
	protected MWAdNetTier rewardedTier;
	protected LinkedHashMap<String, MWAdNetTier> rewardedAdTiers;
	protected MWAdNetTier bannerTier;
	protected MWAdNetTier nativeTier;
	protected MWAdNetBidderTier bidderTier;
	protected MWAdNetTier offerwallTier;

	private boolean mwesControl;

	protected MWAmazonBidderAdapter amazonBidderAdapter;

	// Reward Activation Stuff
	protected List<String> rewardedTiersThatHaveCalledActivate;

	// MWES Event Service
	private int eventCount;
	private String eventSessionID;
	private boolean onStartSeen;

	//
	// Private Runnables
	//
	private Runnable ParamTask = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				handler.removeCallbacks(ParamTask);
			}
			catch(Throwable e)
			{
			}
			paramsChanged();
		}
	};

	/**
	 * Posted from a background handler slot but always hops to the UI thread before activating,
	 * since adapters are started from there.
	 */
	private Runnable ActivateOnUITask = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				handler.removeCallbacks(ActivateOnUITask);
			}
			catch(Throwable e)
			{
			}
			activity.runOnUiThread(ActivateTask);
		}
	};
	private Runnable RequestBackupTask = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				handler.removeCallbacks(RequestBackupTask);
			}
			catch(Throwable e)
			{
			}
			requestBackup();
		}
	};
	private Runnable StartTierTask = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				handler.removeCallbacks(StartTierTask);
			}
			catch(Throwable e)
			{
			}
			startTierProcessing();
		}
	};
	protected Handler handler;


	//
	// Life Cycle Stuff
	//
	public void activateSources()
	{
		long startTime = System.currentTimeMillis();
		MWAdNetAdapter adapter = null;
		boolean success;

		log("activateSources");

		// With no sources the controller is still marked ready, so callers waiting on ready are
		// not blocked.
		if(sources == null)
		{
			ready = true;
			return;
		}

		for(int i = activateSourcesPosition; i < sources.size(); i++)
		{
			try
			{
				adapter = sources.get(i);
			}
			catch(Throwable e)
			{
				adapter = null;
			}

			if(!shouldStartSource(adapter))
			{
				activateSourcesPosition++;
				if((System.currentTimeMillis() - startTime) >= activateLimit)
				{
					log("activateSources delay");
					handler.postDelayed(ActivateOnUITask, 25);
					return;
				}
				continue;
			}

			success = false;
			try
			{
				// Already-enabled adapters are skipped, so a resumed slice or a repeated call
				// never starts the same net twice.
				if(adapter.enabled)
				{
					activateSourcesPosition++;
					if((System.currentTimeMillis() - startTime) >= activateLimit)
					{
						log("activateSources delay");
						handler.postDelayed(ActivateOnUITask, 25);
						return;
					}
					continue;
				}

				success = adapter.startNet();
			}
			catch(Throwable e)
			{
				e.printStackTrace();
				logCriticalError("startNet exception", e);
			}

			if(success)
			{
				adapter.enabled = true;
			}
			else
			{
				// Failed sources, including ones whose startNet threw, are only collected here;
				// they are taken out of service after the whole list has been visited.
				if(activateRemoveSources == null)
				{
					activateRemoveSources = new ArrayList<>();
				}

				if(adapter != null)
				{
					activateRemoveSources.add(adapter);
				}
			}
			activateSourcesPosition++;
			if((System.currentTimeMillis() - startTime) >= activateLimit)
			{
				log("activateSources delay");
				handler.postDelayed(ActivateOnUITask, 25);
				return;
			}
		}

		if(activateRemoveSources != null)
		{
			for(MWAdNetAdapter adNetAdapter : activateRemoveSources)
			{
				takeSourceOutOfService(adNetAdapter);
			}
		}

		// In test mode sources are started but no tier, backup, reward or offerwall requests are
		// made.
		if(!testMode)
		{
			_startRequestProcess = true;
			// The bidder tier is posted at 20 ms, ahead of the backup and waterfall tiers at 25
			// ms; rewarded waits a full second.
			if(bidderTier != null)
			{
				handler.postDelayed(StartBidderTierTask, 20);
			}
			handler.postDelayed(RequestBackupTask, 25);
			handler.postDelayed(StartTierTask, 25);

			if(rewardedTier != null)
			{
				handler.postDelayed(StartRewardTierTask, 1000);
			}

			if(rewardedTiersThatHaveCalledActivate != null)
			{
				// Iterates a copy so the list can change during activateReward without breaking
				// the loop.
				ArrayList<String> tiersActivate = new ArrayList<>(rewardedTiersThatHaveCalledActivate);
				for(String tier : tiersActivate)
				{
					activateReward(tier);
				}
			}


			if(offerwallTier != null)
			{
				offerwallTier.startRequests();
			}
		}

		ready = true;


		if(analytics)
		{
			try
			{
				if(limitAdTracking)
				{
					HashMap<String, String> hashMap = new HashMap<>();
					if(adParams.getCountry() != null)
					{
						hashMap.put("Country", adParams.getCountry());
					}
					else
					{
						// "99" stands in for the country when the params carry none.
						hashMap.put("Country", "99");
					}
					hashMap.put("OS", Build.VERSION.RELEASE);
					hashMap.put("Device", Build.MODEL);
					logEvent("AdLimit", hashMap);
				}
			}
			catch(Throwable e)
			{
			}
		}

		// Reset only after a complete pass; an early return above leaves the cursor and removal
		// list in place for the next slice.
		activateSourcesPosition = 0;
		activateRemoveSources = null;
		log("activateSources finished");
	}

	private void requestBackup()
	{
		if(testMode)
		{
			return;
		}

		log("requestBackup");
		if(backupSource != null)
		{
			// if current backup is still valid, just return
			if(backupSource.enabled && (backupSource.isAdReady() || backupSource.requestInProgress))
			{
				return;
			}
		}

		if(ready)
		{
			if(backups != null && backups.size() > 0)
			{
				// backupIdx is not advanced here; an out-of-range index just wraps to the first
				// backup.
				if(backupIdx >= backups.size())
				{
					backupIdx = 0;
				}
				backupSource = backups.get(backupIdx);
			}
		}

		if(backupSource != null)
		{
			if(backupSource.enabled && !backupSource.isAdReady() && !backupSource.requestInProgress)
			{
				backupSource.preRequest(null);
			}
		}
	}

	/**
	 * Starts the first tier, in list order, that accepts startRequests. If none does, one retry is
	 * scheduled 5 seconds later; retriedTiers is only cleared by reinitialize.
	 */
	private boolean startTierProcessing()
	{
		log("startTierProcessing");
		try
		{
			if(tiers != null && tiers.size() > 0)
			{
				for(MWAdNetTier tier : tiers)
				{
					if(tier == null)
					{
						continue;
					}

					if(tier.startRequests())
					{
						tier.activated = true;
						return true;
					}
				}
			}

			log("startTierProcessing: unable to startRequests on any Tier");
			if(!retriedTiers)
			{
				retriedTiers = true;
				handler.postDelayed(StartTierTask, 5000);
			}
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		return false;
	}

	protected void tierFinished(MWAdNetTier tryTier)
	{
		int cnt;
		log("tierFinished: " + tryTier.name);

		if(tiers == null || tiers.size() == 0)
		{
			return;
		}

		// don't process tierFinished for convenience tiers like Bidder, Rewarded or Banner, or Native
		if(tryTier == bidderTier || tryTier == rewardedTier || tryTier == bannerTier || tryTier == nativeTier)
		{
			return;
		}

		try
		{

			// Walks the tiers circularly from the finished one and tries each at most once, the
			// finished tier itself last. With 3 tiers and index 1 finishing, the order is 2, 0, 1.
			// This relies on each tier's index matching its position in tiers.
			for(cnt = 0; cnt < tiers.size(); cnt++)
			{
				if((tryTier.index + 1) >= tiers.size())
				{
					log("reset to 1st Tier");
					tryTier = tiers.get(0);
				}
				else
				{
					tryTier = tiers.get(tryTier.index + 1);
				}

				if(tryTier.startRequests())
				{
					if(tryTier.rewarded)
					{
						tryTier.activated = true;
					}
					return;
				}
			}
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		log("tierFinished: unable to startRequests on any Tier");
	}

	protected void takeSourceOutOfService(MWAdNetAdapter adNetAdapter)
	{
		try
		{
			log("takeSourceOutOfService: " + adNetAdapter.sourceName);

			adNetAdapter.enabled = false;
			if(sourcesOutOfService == null)
			{
				sourcesOutOfService = new ArrayList<>();
			}

			sourcesOutOfService.add(adNetAdapter);

			if(adNetAdapter.tiers != null)
			{
				int tiersize = adNetAdapter.tiers.size();
				// Always removes through the first entry, up to the original count; the size check
				// stops once the list is empty.
				for(int i = 0; i < tiersize; i++)
				{
					if(adNetAdapter.tiers.size() > 0)
					{
						adNetAdapter.tiers.get(0).removeAdapter(adNetAdapter);
					}
				}
			}
			if(backups != null)
			{
				backups.remove(adNetAdapter);
			}

			if(backupSource == adNetAdapter)
			{
				backupSource = null;
			}
		}
		catch(Throwable e)
		{
			logCriticalError("Exception in takeSourceOutOfService", e);
		}
	}


	private void finishParamsChanged()
	{
		log("finishParamsChanged");

		// check for new day
		initNewDay();
		processParams();
		// The activation cursor is cleared before posting so the new pass starts at the first
		// source.
		activateRemoveSources = null;
		activateSourcesPosition = 0;

		handler.postDelayed(ActivateOnUITask, 25);
		adNetInit = true;
	}

	//
	// ParamListener interface
	//
	@Override
	public void paramsChanged()
	{
		// Params are processed only once per session; reinitialize clears gotParams to allow the
		// next pass.
		if(gotParams)
		{
			return;
		}

		setCrashFlag(0);

		gotParams = true;


		if(!limitAdTrackingSet)
		{
			try
			{
				// When limit-ad-tracking is not yet known, finishing is handed to DelayParamsTask
				// on a background thread; if the thread cannot start, finishing falls through
				// synchronously.
				new Thread(DelayParamsTask).start();
				return;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		finishParamsChanged();
	}


	//
	// Public API
	//
	public String getAdResponseInfoFromSource(String netName)
	{
		MWAdNetAdapter adNetAdapter = sourcesByName.get(netName);
		return adNetAdapter != null ? adNetAdapter.getAdResponseInfo() : null;
	}

	public long getResponseTimeFromSource(String netName)
	{
		MWAdNetAdapter adNetAdapter = sourcesByName.get(netName);
		return adNetAdapter != null ? adNetAdapter.responseTime : 0;
	}

	public String getSDKVersionFromSource(String netName)
	{
		MWAdNetAdapter adNetAdapter = sourcesByName.get(netName);
		return adNetAdapter != null ? adNetAdapter.getSDKVersion() : "Unavailable";
	}

	public String getExtInfoFromSource(String netName)
	{
		MWAdNetAdapter adNetAdapter = sourcesByName.get(netName);
		if(adNetAdapter != null)
		{
			try
			{
				if(adNetAdapter.adapterParams != null)
				{
					return adNetAdapter.adapterParams.toString(2);
				}
			}
			catch(Throwable e)
			{
			}
		}

		return "(None)";
	}

	public String getNetName(String netName)
	{
		MWAdNetAdapter adNetAdapter = sourcesByName.get(netName);
		return adNetAdapter != null ? adNetAdapter.netName : "(None)";
	}


	protected void adcDestroy(Activity activity)
	{
		if(needSave)
		{
			saveLastAdNets();
		}
	}


	protected void adcPause()
	{
		// stopTime is recorded even while adStopStart suppresses the rest of the pause handling.
		stopTime = System.currentTimeMillis();

		if(adStopStart)
		{
			return;
		}

		log("onPause");

		if(sources == null)
		{
			return;
		}

		ArrayList<MWAdNetAdapter> removeList = null;
		MWAdNetAdapter adapter = null;

		for(int i = 0; i < sources.size(); i++)
		{
			adapter = null;
			try
			{
				adapter = sources.get(i);

				adapter.onPause();
			}
			catch(Throwable e)
			{
				logCriticalError("onPause exception", e);
				if(removeList == null)
				{
					removeList = new ArrayList<>();
				}

				if(adapter != null)
				{
					removeList.add(adapter);
				}
			}
		}

		if(removeList != null)
		{
			for(MWAdNetAdapter adNetAdapter : removeList)
			{
				takeSourceOutOfService(adNetAdapter);
			}
		}

		if(removeList != null)
		{
			for(MWAdNetAdapter adNetAdapter : removeList)
			{
				takeSourceOutOfService(adNetAdapter);
			}
		}

		try
		{
			if(tiers != null)
			{
				for(int i = 0; i < tiers.size(); i++)
				{
					tiers.get(i).onPause();
				}
			}
			if(bannerTier != null)
			{
				bannerTier.onPause();
			}
			if(nativeTier != null)
			{
				nativeTier.onPause();
			}
			if(bidderTier != null)
			{
				bidderTier.onPause();
			}
		}
		catch(Throwable e)
		{
			logCriticalError("onPause exception", e);
		}
	}

	protected void adcResume()
	{
		if(adStopStart)
		{
			adStopStart = false;
			onStartSeen = false;
			return;
		}

		log("onResume");

		if(sources == null)
		{
			return;
		}

		ArrayList<MWAdNetAdapter> removeList = null;
		MWAdNetAdapter adapter = null;

		for(int i = 0; i < sources.size(); i++)
		{
			adapter = null;
			try
			{
				adapter = sources.get(i);
				adapter.onResume();
			}
			catch(Throwable e)
			{
				logCriticalError("onResume exception", e);
				if(removeList == null)
				{
					removeList = new ArrayList<>();
				}

				if(adapter != null)
				{
					removeList.add(adapter);
				}
			}
		}

		if(removeList != null)
		{
			for(MWAdNetAdapter adNetAdapter : removeList)
			{
				takeSourceOutOfService(adNetAdapter);
			}
		}

		if(removeList != null)
		{
			for(MWAdNetAdapter adNetAdapter : removeList)
			{
				takeSourceOutOfService(adNetAdapter);
			}
		}

		try
		{
			if(tiers != null)
			{
				for(int i = 0; i < tiers.size(); i++)
				{
					tiers.get(i).onResume();
				}
			}
			if(bannerTier != null)
			{
				bannerTier.onResume();
			}
			if(nativeTier != null)
			{
				nativeTier.onResume();
			}
			if(bidderTier != null)
			{
				bidderTier.onResume();
			}
		}
		catch(Throwable e)
		{
			logCriticalError("onResume exception", e);
		}
	}

	private boolean shouldReinitialize()
	{
		// A zero stopTime (never stopped, or just reinitialized) or a zero period disables
		// reinitialization.
		if(stopTime == 0)
		{
			return false;
		}

		if(reinitializePeriod == 0)
		{
			return false;
		}

		return ((System.currentTimeMillis() - stopTime) > reinitializePeriod);
	}

	private void reinitialize()
	{
		try { handler.removeCallbacks(null); } catch(Throwable ignored) {}

		startTime = System.currentTimeMillis();
		stopTime = 0;
		configError = null;
		criticalError = null;
		sources = null;
		sourcesByName = null;
		tiers = null;
		sourcesOutOfService = null;
		disabledNets = null;
		backupSource = null;
		rewardedTier = null;
		rewardedAdTiers = null;
		sourcesProcessed = false;
		amazonBidderAdapter = null;
		MWXSettings.startSessionSent = false;

		try
		{
			// The banner is cleared while bannerTier is still set; it is nulled just below.
			if(bannerTier != null)
			{
				if(unity)
				{
					UnityAdControl.instance.clearBanner();
				}
				else
				{
					clearBanner();
				}
			}
		}
		catch(Throwable ignored) {}

		bannerTier = null;
		nativeTier = null;
		bidderTier = null;
		offerwallTier = null;

		gotParams = false;
		ready = false;
		rapidAdDelay = 0;
		displayInternalCalled = 0;
		adsShown = 0;
		realAds = 0;
		retriedTiers = false;
		slotInterstitial = 1;
		slotRewarded = 1;
		slotBanner = 1;
		slotNative = 1;
		MWAdNetAdapter.amazonConfigured = false;

		// Clear out previous MAX AdUnitIds.
		MWMAXAdapter.adUnitIDs = null;

		initRapidAds();
		AdParams2 prev = adParams;
		adParams = new AdParams2(activity, paramsName);

		// Listeners from the previous params object carry over; only the first instance registers
		// this controller directly.
		if(prev != null)
		{
			adParams.setListeners(prev.getListeners());
			if(prev.listenerTimeoutValue > 0)
			{
				adParams.setListenerTimeout(prev.listenerTimeoutValue);
			}
		}
		else
		{
			adParams.addListener(this);
		}

		// Params that are already available are processed after 100 ms; otherwise ParamTask fires
		// after 5 seconds.
		if(adParams.ready)
		{
			handler.postDelayed(ParamTask, 100);
		}
		else
		{
			handler.postDelayed(ParamTask, 5000);
		}

		// Clear/Reset values
		eventSessionID = UUID.randomUUID().toString();
		MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER, 0);
		MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL, 0);
		MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED, 0);
		MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE, 0);
	}

	private void onStart()
	{
		// While adStopStart is set, this start is only noted so the matching onStop knows a full
		// stop/start pair has happened.
		if(adStopStart)
		{
			onStartSeen = true;
			return;
		}

		log("onStart");

		if(sources == null)
		{
			return;
		}

		// After a long enough background period the whole ad state is rebuilt instead of
		// forwarding onStart to the tiers.
		if(shouldReinitialize())
		{
			log("need to reinitialize");
			checkLimitAdTracking();
			reinitialize();
			return;
		}

		try
		{
			if(tiers != null)
			{
				for(int i = 0; i < tiers.size(); i++)
				{
					tiers.get(i).onStart();
				}
			}
			if(bannerTier != null)
			{
				bannerTier.onStart();
			}
			if(nativeTier != null)
			{
				nativeTier.onStart();
			}
			if(bidderTier != null)
			{
				bidderTier.onStart();
			}
		}
		catch(Throwable e)
		{
			logCriticalError("onStart exception", e);
		}
	}

	private void onStop()
	{
		stopTime = System.currentTimeMillis();

		if(adStopStart)
		{
			// An onStop without a preceding suppressed onStart is ignored; once both are seen the
			// suppression ends.
			if(!onStartSeen)
			{
				return;
			}
			else
			{
				adStopStart = false;
				onStartSeen = false;
			}
		}

		log("onStop");

		// Last ad nets are saved even when there are no sources.
		saveLastAdNets();
		if(sources == null)
		{
			return;
		}

		try
		{
			if(tiers != null)
			{
				for(int i = 0; i < tiers.size(); i++)
				{
					tiers.get(i).onStop();
				}
			}
			if(bannerTier != null)
			{
				bannerTier.onStop();
			}
			if(nativeTier != null)
			{
				nativeTier.onStop();
			}
			if(bidderTier != null)
			{
				bidderTier.onStop();
			}

			if(mwesControl)
			{
				eventCount = 0;
				MWESController.uploadEvents();
			}

			MWEventService.sharedInstance().appToBackgroundCallback();
		}
		catch(Throwable e)
		{
			logCriticalError("onStop exception", e);
		}
	}

}

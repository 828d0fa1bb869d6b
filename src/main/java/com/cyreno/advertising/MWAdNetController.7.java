package com.cyreno.advertising;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import com.ironsource.adqualitysdk.sdk.ISAdQualityConfig;
import com.ironsource.adqualitysdk.sdk.ISAdQualityLogLevel;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import com.cyreno.mwes.MWESController;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwes.mwes.MWEventService;
import com.cyreno.mwx2.MWXSettings;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MWAdNetController implements ParamListener,  MWCallback, Application.ActivityLifecycleCallbacks, ComponentCallbacks
	{
	protected AudioManager audio;

	public static AdParams2 adParams;
	private int minAdTime;
	private int minAdTimeReward;
	public int rapidAdDelay;
	protected int adDelayTime; // How long to wait to display an ad

	protected boolean adWasDisplayed;
	private boolean adWasDismissed;
	protected MWActivity mwActivity;
	protected Activity activity;

	protected long lastAdTime;		// regular ad
	protected long lastAdTimeReward;	// reward ad

	protected ArrayList<MWAdNetAdapter> backups;
	protected int backupIdx;
	protected MWAdNetBidderTier bidderTier;
	protected MWAdNetTier offerwallTier;
	public int adsShown;
	private int realAds;
	private int internalAds;
	protected boolean internalVideoShown;
	protected boolean MAXActive;
	private boolean internalClick;

	protected ArrayList<MWAdNetTier> tiers;
	private ArrayList<MWAdNetAdapter> activateRemoveSources;
	private boolean adNetInit;
	protected boolean verifyMode;
	private boolean mwesControl;

	private String adparams_build;
	private ArrayList<MWAdNetAdapter> sources;
	private HashMap<String, MWAdNetAdapter> sourcesByName;
	private String swTable;
	String appName;
	private String lastDisplayNet;
	private boolean rapidAdInProgress;
	private boolean hasMWXBidderAd;
	private double highestMWXBidPrice;
	private double highestPrice;
	private double secondPrice;
	private String isaq;
	private boolean aqInit;

	public String deviceAdvertisingID;
	private boolean displayAdCalled;
	protected HashMap<String, String> disabledNets;
	protected Handler handler;
	protected MWAdNetAdapter backupSource;
	protected MWAdNetTier rewardedTier;

	private void processBackup(JSONArray backups)
		{
		log("processBackup");

		this.backups = new ArrayList<MWAdNetAdapter>();
		backupIdx = 0;
		MWAdNetAdapter firstSource = null;

		try
			{
			for (int i = 0; i < backups.length(); i++)
				{
				String sourceName = backups.getString(i);

				MWAdNetAdapter nextSource = null;
				nextSource = sourcesByName.get(sourceName);
				if (nextSource == null)
					{
					logConfigError("Backup source not found: " + sourceName);
					continue;
					}


				// backup source can't be already owned by a tier
				if (nextSource.tiers != null && nextSource.tiers.size() > 0)
					{
					logConfigError("Backup source already owned by a Tier");
					backupSource = null;
					continue;
					}

				if (nextSource.unusable)
					{
					// remove source from the backup
					if (backupSource == nextSource)
						backupSource = null;
					continue;
					}

				// requestslot is cleared only when both bounds are nonzero; a single nonzero bound
				// is left unchanged.
				if (nextSource.requestSlotMin != 0 && nextSource.requestSlotMax != 0)
					{
					nextSource.requestSlotMin = 0;
					nextSource.requestSlotMax = 0;

					logConfigError(nextSource.sourceName + " backup source cannot use requestslot");
					}

				if (nextSource.netName.equals("MAX"))
					{
					MAXActive = true;
					}

				this.backups.add(nextSource);

				// Save the first backup source
				if (firstSource == null)
					{
					firstSource = nextSource;
					}
				}
			}
		catch (Throwable t)
			{
			logConfigError("Exception processBackup");
			}

		// Rapid ad info is kept only when the first listed backup is usable and rapidAdDelay is
		// positive. Otherwise rapidAdDelay is zeroed, so rapidAd() always returns false.
		if (firstSource != null && !firstSource.unusable && rapidAdDelay > 0)
			saveRapidAdInfo(firstSource);
		else
			{
			deleteRapidAdInfo();
			rapidAdDelay = 0;
			}

		// A backup source that is still set is kept; only when none is left does the first listed
		// entry become the backup.
		if (backupSource == null)
			backupSource = firstSource;

		if (backupSource != null)
			backupSource.backup = true;
		}

	private String getAppVersion()
		{
		try
			{
			Context context = activity.getApplicationContext();
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			}
		catch (Throwable t)
			{
			// On failure the version is "0", so only an "appv.0" entry would match.
			return "0";
			}
		}

	// Look through the Disable section and fill disabledNets
	private void processDisable(JSONArray disables)
		{
		String appv = getAppVersion();

		for (int i = 0; i < disables.length(); i++)
			{
			try
				{
				JSONObject disable = disables.getJSONObject(i);

				String version = disable.getString("version");

				Boolean match_appv = false;
				Boolean match_acv = false;
				if (version.startsWith("appv."))
					{
					// This strips the 5-character "appv." prefix and compares the rest with the
					// installed versionName.
					if (appv.equals(version.substring(5)))
						match_appv = true;
					}
				if (version.startsWith("acv."))
					{
					// An "acv." entry matches only the fixed version string written here.
					if ("3.2.9".equals(version.substring(4)))
						match_acv = true;
					}

				// Comparing model, manuf, os version or appv or acv
				if (
						version.equalsIgnoreCase(Build.MODEL)
							|| version.equalsIgnoreCase(Build.MANUFACTURER)
							|| version.equalsIgnoreCase(Build.VERSION.RELEASE)
							|| match_appv
							|| match_acv
					)
					{
					JSONArray nets = disable.getJSONArray("nets");

					if (disabledNets == null)
						disabledNets = new HashMap<String, String>();

					// In verifyMode, a matching entry still creates the map but adds no networks,
					// so nothing gets disabled.
					if (!verifyMode)
						{
						for (int k = 0; k < nets.length(); k++)
							{
							String netname = nets.getString(k);

							disabledNets.put(netname, "");
							}
						}

					} // if match device specs
				}
			catch (Throwable t)
				{
				t.printStackTrace();
				logConfigError("Exception processDisable");
				}
			} // for
		}

	private void verifyISM()
		{
		if (sources == null)
			return;

		try
			{
			// Look for an ISM source that will be started
			boolean foundISMMoveMode = false;

			for (int i = 0; i < sources.size(); i++)
				{
				MWAdNetAdapter adapter = sources.get(i);
				if (
						adapter.netName.equals("ISM") &&
								shouldStartSource(adapter)
					)
					{
					foundISMMoveMode = true;
					break;
					}
				}

			// Take every other started source out of service
			if (foundISMMoveMode)
				{
				for (int i = 0; i < sources.size(); i++)
					{
					MWAdNetAdapter adapter = sources.get(i);

					if (
							!adapter.netName.equals("ISM") &&
									shouldStartSource(adapter)
						)
						{
						// take the non ISM source out of service
						adapter.unusable = true;
						logConfigError("Non ISM source not allowed: " + adapter.sourceName);

						if (activateRemoveSources == null)
							activateRemoveSources = new ArrayList<MWAdNetAdapter>();

						if (adapter != null)
							activateRemoveSources.add(adapter);
						}
					}

				if (activateRemoveSources != null)
					{
					for (MWAdNetAdapter deactivate : activateRemoveSources)
						{
						takeSourceOutOfService(deactivate);
						}
					}
				}
			}
		catch (Throwable t)
			{
			}

		// The list is cleared on every path, so the next call starts empty.
		activateRemoveSources = null;
		}

	protected static String isaqID;
	protected static String getISAQID(Activity activity)
		{
		try
			{
			SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
			// The generated ID is stored in the "MWAds" preferences, so the same ID is reused on
			// later launches. If reading fails, the previous static value is returned, which may
			// be null.
			isaqID = prefs.getString("MWISAQID", null);
			if (isaqID == null)
				{
				isaqID = UUID.randomUUID().toString();

				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("MWISAQID", isaqID);
				edit.commit();
				}
			}
		catch (Throwable e){}

		return isaqID;
		}

	protected void startAdQuality()
		{
		try {
			if (isaq == null)
				return;
			// An isaq value shorter than three characters counts as not configured.
			if (isaq.length() < 3)
				return;
			if (aqInit)
				return;

			log("Starting ad quality");
			// This is set before initialization, so ad quality is attempted at most once, even if
			// initialize throws.
			aqInit = true;

			if (MWXSettings.context == null)
				MWXSettings.context = activity;

			String isaqID = getISAQID(activity);

			ISAdQualityConfig.Builder configBuilder = new ISAdQualityConfig.Builder();
			if (isaqID != null && isaqID.length() > 0)
				configBuilder.setUserId(MWAdNetController.isaqID);

			configBuilder.setTestMode(false);
			configBuilder.setLogLevel(ISAdQualityLogLevel.INFO);

			ISAdQualityConfig config = configBuilder.build();

			final IronSourceAdQuality instance = IronSourceAdQuality.getInstance();

			instance.initialize((Context)activity, this.isaq, config);
			instance.setUserConsent(true);
			} catch (Throwable e)
			{
				e.printStackTrace();
			}
		}

	protected void processParams()
		{
		log("processParams");

		adparams_build = adParams.getBuild();
		if (adparams_build == null)
			adparams_build = "0";

		JSONObject opt = adParams.getSectionObject("Options");
		if (opt != null)
			{
			processOptions(opt);
			}

		JSONArray disables = adParams.getSectionArray("Disable");
		if (disables != null)
			{
			processDisable(disables);
			}

		JSONArray sources_json = adParams.getSectionArray("Sources");
		if (sources_json == null)
			{
			logConfigError("No Sources found");
			// Without Sources nothing below runs, including MWES setup, the rapid-ad disable
			// check, verifyISM and ad quality.
			return;
			}
		// Sources must be processed before Tiers and Backup, because processBackup looks names up
		// in sourcesByName and checks which tiers own each source.
		processSources(sources_json);

		JSONArray tiers_json = adParams.getSectionArray("Tiers");
		if (tiers_json == null)
			logConfigError("No Tiers found");
		else
			processTiers(tiers_json);

		JSONArray backup = adParams.getSectionArray("Backup");
		if (backup == null)
			log("No Backup source found");
		else
			{
			processBackup(backup);
			if (backupSource != null)
				log("Backup source=" + backupSource.sourceName);
			}

		// MWES controller
		try
			{
			mwesControl = true;
			swTable = "ac2";
			appName = adParams.getString("appName", "ac2");

			// MWES is initialized only when no shared instance exists yet.
			if (MWEventService.sharedInstance == null)
				MWESController.initMWES(activity, "database", swTable, appName.replace(" ","_").toLowerCase(), this);

			deviceAdvertisingID = MWESController.getDeviceAdvertisingId();
			}
		catch (Throwable e)
			{
				swTable = MWEventService.sharedInstance().getDefaultTable();
			logError("AC2 MWES init error");
			}

		// Check for disabling rapid ad network
		try
			{
			// This check runs after processBackup, so a disabled rapid network is removed after it
			// has been chosen.
			if (backupSource != null && isNetDisabled(backupSource.netName))
				{
				log("Disable rapid ad network");
				takeSourceOutOfService(backupSource);
				deleteRapidAdInfo();
				rapidAdDelay = 0;
				}
			}
		catch (Throwable e)
			{
				e.printStackTrace();
			}

		verifyISM();

		startAdQuality();
		} // processParams

	private boolean privateDisplayAd(boolean guaranteed)
		{
		log("privateDisplayAd");

		if (!isNetAvail())
			{
			// Offline
			log("no network for displayAd");

			// The offline internal ad raises adsShown but not realAds, so realAds counts only
			// network ads.
			if (displayInternal())
				{
				lastAdTime = SystemClock.uptimeMillis();
				adsShown++;
				return true;
				}

			return false;
			}

		silence();

		// Find the highest and second highest price among the ready sources
		try
			{
			// These are reset on every call, so prices from an earlier display attempt never carry
			// over into this comparison.
			highestMWXBidPrice = 0;
			highestPrice = 0;
			secondPrice = 0;

			hasMWXBidderAd = false;

			if (tiers != null && tiers.size() > 0)
				{
				for (MWAdNetTier tier : tiers)
					{
					if (!tier.rewarded && !tier.banners && !tier.nativeAds)
						{
						MWAdNetAdapter adapter = tier.currentAdapter;

						handleParticipatingAdapters(adapter);
						}
					}
				}

			if (bidderTier != null)
				{
				for (MWAdNetAdapter adapter : bidderTier.otherSources)
					{
					handleParticipatingAdapters(adapter);
					}
				}

			MWAdNetAdapter adapter = backupSource;

			handleParticipatingAdapters(adapter);

			}
		catch (Throwable t)
			{
			t.printStackTrace();
			}

	  if (displayTiers())
			{
			lastAdTime = SystemClock.uptimeMillis();

			adsShown++;
			realAds++;
			return true;
			}
	  if (tryBidderTier())
		  {
		  lastAdTime = SystemClock.uptimeMillis();

		  adsShown++;
		  realAds++;
		  return true;
		  }
		if (displayBackup())
			{
			lastAdTime = SystemClock.uptimeMillis();

			adsShown++;
			realAds++;
			return true;
			}

		// The internal fallback runs only for guaranteed requests, and only while internalAds is
		// at most adsShown + 1. For example, with adsShown at 3, internalAds may be up to 4.
		if (internalAds <= adsShown + 1 && guaranteed)
			if (displayInternal())
			{
			lastAdTime = SystemClock.uptimeMillis();

			adsShown++;
			return true;
			}

		addSWNofillEvent("interstitial");
		return false;
		}

	private void handleParticipatingAdapters(MWAdNetAdapter adapter)
		{
		if (adapter == null || !adapter.enabled)
			return;

		if ( !adapter.isAdReady()
						|| adapter.rewarded
						|| adapter.banners
						|| adapter.nativeAds
			)
			return;

		double price = adapter.getAdPrice();
		if ( price <= 0 )
			return;

		if (adapter.netName.contains("MWX")
				&& adapter.bidder )
			{
			hasMWXBidderAd = true;

			if (price > highestMWXBidPrice)
				{
				highestMWXBidPrice = price;
				}
			}

		// Keeps the top two prices seen. For ready prices 2, 5, 3 this ends with highest 5 and
		// second 3. A second ad at 5 also makes the second price 5, because equal prices fall
		// through to the else branch.
		if ( price > highestPrice )
			{
			secondPrice = highestPrice;
			highestPrice = price;
			}
		else if (price > secondPrice)
			secondPrice = price;
		}

	public boolean isTimeForAd()
		{
		long now = SystemClock.uptimeMillis();
		// minAdTime is compared directly against uptime milliseconds, unlike the overload below,
		// which takes whole seconds.
		if (now - lastAdTime < minAdTime)
			return false;
		// The gap after a rewarded ad only applies when minAdTimeReward is positive.
		if (minAdTimeReward > 0 && now - lastAdTimeReward < minAdTimeReward)
			return false;
		return true;
		}

	public boolean isTimeForAd(int minAdTime)
		{
		long now = SystemClock.uptimeMillis();
		// minAdTime is in seconds here. For example, 30 becomes 30000 ms.
		return now - lastAdTime >= minAdTime*1000;
		}

	public boolean isInterstitialReady()
		{
		boolean bDoneLoading = false;

		try
			{
			// even if available, don't say InterstitialReady when it is too soon
			if (isTimeForAd() && isNetAvail())
				{
				if (tiers != null)
					{
					for (MWAdNetTier tier : tiers)
						{
						// A ready tier or backup answers true at once; the bidder tier decides
						// only when neither of them is ready.
						if (!tier.rewarded && !tier.banners && !tier.nativeAds)
							{
							if (tier.currentAdapter != null && tier.currentAdapter.isAdReady())
								{
								return true;
								}
							}
						}
					}
				// Local copies keep the null check and the call on the same object.
				MWAdNetAdapter backupSource = this.backupSource;
				if (backupSource != null && backupSource.isAdReady())
					{
					return true;
					}

				MWAdNetBidderTier bidderTier = this.bidderTier;
				if (bidderTier != null && bidderTier.currentAdapter != null)
					{
					if (bidderTier.currentAdapter.isAdReady())
					{
					bDoneLoading = true;
					}
					}

				}
			}
		catch (Throwable e)
			{
			e.printStackTrace();
			return false;
			}

		return bDoneLoading;
		} // isInterstitialReady

	private boolean rapidAd()
		{
		if (rapidAdDelay == 0 || backupSource == null)
			return false;
		if (!backupSource.enabled || backupSource.unusable)
			return false;

		if (!isNetAvail())
			return false;

		if (backupSource.isAdReady())
			{
			// This is set before displayBackup, so the flag is already up while the backup ad is
			// shown.
			rapidAdInProgress = true;
			if (displayBackup())
				{
				adWasDisplayed = true;
				mwActivity.adWasDisplayed();
				return true;
				}
			}

		return false;
		}

	public boolean continueAdDisplay()
		{
		// Now the display of the ad
		if (audio == null)
			try
				{
				audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
				}
			catch (Throwable e)
				{
				}

		displayAdCalled = true;
		log("adsShown=" + adsShown + " adParams.ready=" + adParams.ready + " adNetInit="+ adNetInit);

		// Cold boot with either no Options params, or no network
		if (adsShown == 0 && !adParams.ready && !adNetInit)
			{
			log("first ad nets not ready");

			if (rapidAd())
				{
				lastAdTime = SystemClock.uptimeMillis();
				return true;
				}

			// Use the cache values
			if (adParams.cacheReady)
				{
				paramsChanged();
				handler.postDelayed(DisplayTask, 1000);
				return true;
				}
			}

		// adDelayTime is in milliseconds. True is returned before anything is shown, because the
		// display happens later in DisplayTask.
		if (adDelayTime > 0)
			{
			handler.postDelayed(DisplayTask, adDelayTime);
			return true;
			}

		if (!privateDisplayAd(false))
			{
			// initial ad rapid backup ad
			if (adsShown == 0 && rapidAd())
				{
				lastAdTime = SystemClock.uptimeMillis();
				return true;
				}

			// This uses the same internal-ad limit as privateDisplayAd, but does not require the
			// guaranteed flag.
			if (internalAds <= adsShown + 1)
				if (displayInternal())
				{
				lastAdTime = SystemClock.uptimeMillis();
				adWasDisplayed = true;
				mwActivity.adWasDisplayed();

				adsShown++;

				return true;
				}

			adWasDisplayed = false;
			return false;
			}
		adWasDisplayed = true;
		mwActivity.adWasDisplayed();

		return true;
		} // continueAdDisplay

	public boolean displayAd(Boolean useTimer)
		{
		log("displayAd");

		// These flags are reset on every call, so a refused call never reports a previous ad.
		adWasDisplayed = false;
		adWasDismissed = false;
		rapidAdInProgress = false;

		if (useTimer && !isTimeForAd())
			{
			log("displayad: not time for ad");
			return false;	// do not display ad if it isn't time for one
			}

		return continueAdDisplay();
		}

	public boolean displayAdTime(int minTime)
		{
		log("displayAd");

		adWasDisplayed = false;
		adWasDismissed = false;
		rapidAdInProgress = false;

		if (!isTimeForAd(minTime))
			{
			log("displayAdTime: not time for ad");
			return false;	// do not display ad if it isn't time for one
			}

		return continueAdDisplay();
		}

	protected boolean isOfferwallAvailable()
		{
		if (offerwallTier == null)
			return false;
		if (!isNetAvail())
			return false;

		return offerwallTier.isAdReadyToDisplay();
		}

	protected boolean displayOfferwall()
		{
		if (offerwallTier == null)
			return false;

		if (!isNetAvail())
			return false;

		adWasDismissed = false;

		boolean displayed = offerwallTier.display();
		// displayAdCalled follows the result, so a failed offerwall leaves it false.
		displayAdCalled = displayed;
		adWasDisplayed = displayed;
		return adWasDisplayed;
		}

	protected String getLastDisplayAdNetworkName()
		{
		if (lastDisplayNet == null)
			return "(None)";
		return lastDisplayNet;
		}

	protected boolean displayRewardedAd()
		{
		adWasDisplayed = false;
		adWasDismissed = false;

		if (!_canActivateReward)
			activateReward();

		rewardedTier = retrieveRewardedTier(null);
		if (rewardedTier == null)
			return false;

		if (!isNetAvail())
			{
			log("no network unable to display rewarded");
			return false;
			}

		displayAdCalled = true;
		adWasDisplayed = rewardedTier.displayRewardedAd();

		if (adWasDisplayed)
			{
			internalClick = false;
			internalVideoShown = false;
			}
		else
			addSWNofillEvent("rewarded");

		return adWasDisplayed;
		}

	// return false if there is no tier for tierName, no network or no ad displayed
	protected boolean displayRewardedAd(String tierName)
		{
		adWasDisplayed = false;
		adWasDismissed = false;

		// rewardedTier is replaced even with null, and the no-argument isRewardedAdAvailable()
		// then uses whatever tier was looked up last.
		rewardedTier = retrieveRewardedTier(tierName);
		if (rewardedTier == null)
			{
			log("cannot display rewarded, no tier");
			return false;
			}

		if (!rewardedTier.activated)
			activateReward(rewardedTier.name);

		if (!isNetAvail())
			return false;

		displayAdCalled = true;
		adWasDisplayed = rewardedTier.displayRewardedAd();

		if (adWasDisplayed)
			{
			internalClick = false;
			internalVideoShown = false;
			}
		else
			addSWNofillEvent("rewarded");

		return adWasDisplayed;
		}

	protected String getLastRewardedAdNetworkName()
		{
		// After an internal video, the tier's last source is ignored.
		if (internalVideoShown)
			return "Internal";

		if (rewardedTier == null)
			return "(None)";
		if (rewardedTier.lastSourceDisplayed == null)
			return "(None)";
		return rewardedTier.lastSourceDisplayed.netName;
		}

	protected String getLastRewardedAdSourceName()
		{
		if (internalVideoShown)
			return "Internal";

		if (rewardedTier == null)
			return "(None)";
		if (rewardedTier.lastSourceDisplayed == null)
			return "(None)";
		return rewardedTier.lastSourceDisplayed.sourceName;
		}


	// whether the last displayed rewarded ad was clicked
	protected boolean getLastRewardedAdClicked()
		{
		if (internalVideoShown)
			return internalClick;

		if (rewardedTier == null)
			return false;
		if (rewardedTier.lastSourceDisplayed == null)
			return false;
		return rewardedTier.lastSourceDisplayed.clicked;
		}


	protected boolean isRewardedAdAvailable()
		{
		if (rewardedTier == null)
			return false;

		if (!isNetAvail())
			return false;

		if (!_canActivateReward)
			activateReward();

		return rewardedTier.isRewardedAdAvailable();
		}

	protected boolean isRewardedAdAvailable(String tierName)
		{
		// This overwrites rewardedTier, so later calls to getLastRewarded* report on this tier.
		rewardedTier = retrieveRewardedTier(tierName);
		if (rewardedTier == null)
			return false;

		if (!rewardedTier.activated)
			{
			activateReward(rewardedTier.name);
			}

		if (!isNetAvail())
			return false;

		return rewardedTier.isRewardedAdAvailable();
		}


	private boolean _canActivateReward = false;
	}

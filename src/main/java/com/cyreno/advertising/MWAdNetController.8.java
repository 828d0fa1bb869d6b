package com.cyreno.advertising;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.SystemClock;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Coordinates ad networks, adapters and tiers: ad lifecycle callbacks, audio silencing and restoring,
 * reward activation, request results, and the source lookup used in test mode.
 */
public class MWAdNetController implements ParamListener, Application.ActivityLifecycleCallbacks, ComponentCallbacks, MWCallback {
	public int rapidAdDelay;
	protected MWActivity mwActivity;
	protected Activity activity;
	private int minAdTime;
	protected boolean sounds;
	public int adsShown;
	protected boolean testMode;
	protected AdTestListener2 testListener;
	protected boolean unity;
	protected boolean haveISM;
	protected long lastAdTime, lastAdTimeReward;
	private boolean hasMWXBidderAd;
	private double secondPrice, highestPrice, highestMWXBidPrice;
	protected AudioManager audio;
	private ArrayList<MWAdNetAdapter> sources;
	private HashMap<String, MWAdNetAdapter> sourcesByName;
	private int internalAds, demoAd;
	private int realAds;
	protected long startTime;
	private List<String> eventList;
	private int swEvents;
	protected Handler handler;
	private int prevVolume;
	private boolean localMusic, musicPaused, volumeSilenced, forceSilence;
	private Object audioListener;
	private boolean adWasDismissed, displayAdCalled, internalClick;
	protected boolean internalAdShowing, internalVideoShowing, adWasDisplayed;
	private boolean activityActive;
	protected MWAdNetAdapter backupSource;
	protected int backupIdx;
	protected ArrayList<MWAdNetAdapter> backups;
	private boolean rapidAdInProgress;
	private String lastDisplayNet;
	private int displayInternalCalled;
	protected String placement;
	private HashMap<String, String> soundOffDSPs;
	public static AdParams2 adParams;
	protected MWAdNetBidderTier bidderTier;
	protected LinkedHashMap<String, MWAdNetTier> rewardedAdTiers;
	protected MWAdNetTier rewardedTier, offerwallTier;
	protected List<String> rewardedTiersThatHaveCalledActivate;
	private boolean _canActivateReward = false;
	private boolean _startRequestProcess = false;
	private MWAdNetAdapter saveISMAdapter;
	private boolean firstInterstitialLoaded = false;

	private Runnable RequestBackupTask = new Runnable() {
		@Override
		public void run() {
			try {
				// Removing its own pending posts means overlapping schedules collapse into one
				// backup request.
				handler.removeCallbacks(MWAdNetController.this.RequestBackupTask);
			} catch (Throwable t) {
			}
			requestBackup();
		}
	};

	private Runnable StartTierTask = new Runnable() {
		@Override
		public void run() {
			try {
				handler.removeCallbacks(MWAdNetController.this.StartTierTask);
			} catch (Throwable t) {
			}
			startTierProcessing();
		}
	};

	protected void activateReward() {
		// Runs once. The flag is set even when no rewarded tier exists yet.
		if (_canActivateReward) return;

		_canActivateReward = true;

		rewardedTier = retrieveRewardedTier(null);

		if (rewardedTier == null || !_startRequestProcess) return;

		// The rewarded tier starts only if the request process has already begun. Otherwise only
		// the flag is recorded.
		handler.postDelayed(this.StartRewardTierTask, 100);
	}

	protected void activateReward(String id) {
		log("activateReward: " + id);
		if (rewardedTiersThatHaveCalledActivate == null)
			rewardedTiersThatHaveCalledActivate = new ArrayList<>();

		MWAdNetTier tier = retrieveRewardedTier(id);
		rewardedTier = tier;
		if (rewardedTier == null) return;

		if (!rewardedTier.activated)
			rewardedTier.startRewardTierRequest();
		else
			log(rewardedTier.name + " already activated");

		if (!rewardedTiersThatHaveCalledActivate.contains(rewardedTier.name)) {
			rewardedTiersThatHaveCalledActivate.add(rewardedTier.name);
		}
	}

	protected synchronized void addRewardedTier(MWAdNetTier tier) {
		if (rewardedAdTiers == null)
			rewardedAdTiers = new LinkedHashMap<>();

		// The first tier ever added becomes the default rewarded tier.
		if (rewardedTier == null)
			rewardedTier = tier;

		rewardedAdTiers.put(tier.name, tier);
	}

	protected synchronized MWAdNetTier retrieveRewardedTier(String id) {
		if ((rewardedAdTiers == null || rewardedAdTiers.size() == 0)) return null;
		try {
			MWAdNetTier t = null;
			if (id == null || id.isEmpty()) {
				// With no id, the first tier added wins, because LinkedHashMap keeps insertion
				// order.
				String key = rewardedAdTiers.entrySet().iterator().next().getKey();
				t = rewardedAdTiers.get(key);
			} else {
				for (Map.Entry<String, MWAdNetTier> entry : rewardedAdTiers.entrySet()) {
					MWAdNetTier tier = entry.getValue();
					// Ids match by prefix. The first usable tier in insertion order is returned.
					if (tier.name.startsWith(id) && !tier.unusable) {
						t = tier;
						break;
					}
				}
			}
			return t;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	protected boolean isAdDisplaying() {
		if (!adWasDisplayed) return false;
		if (adWasDismissed) return false;

		if (internalAdShowing) return true;

		// An ad from an external network counts as showing while this activity is not in front.
		return !activityActive;
	}

	protected boolean isNetAvail() {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) return false;
			return true;
		} catch (Throwable t) {
			// If connectivity cannot be checked, the network is assumed available.
			return true;
		}
	}

	protected boolean isWifiAvail() {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			// Only a mobile connection counts as no wifi. Having no active network returns true.
			if (activeNetworkInfo != null && (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE)) return false;
			return true;
		} catch (Throwable t) {
			// Unlike isNetAvail, a failed check here reports no wifi.
			return false;
		}
	}

	private void sendOrderedAudioBroadcast(Intent intent, boolean sticky) {
		if (sticky)
			activity.sendOrderedBroadcast(intent, null);
		else
			activity.sendBroadcast(intent);
	}

	private void restoreVolume() {
		if (audio == null) return;

		if (musicPaused) {
			try {
				if (localMusic && !audio.isMusicActive()) {
					Intent intent = new Intent("com.android.music.musicservicecommand");
					intent.putExtra("command", "play");
					sendOrderedAudioBroadcast(intent, true);
				} else if (audioListener != null) audio.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener) audioListener);

				musicPaused = false;
			} catch (Throwable e) {
			}
		}

		// The saved volume is put back only when it was zeroed here and either this ad forced
		// silence or the user's sound setting is still off.
		if (volumeSilenced && (forceSilence || !mwActivity.isSoundOn())) {
			try {
				audio.setStreamVolume(AudioManager.STREAM_MUSIC, prevVolume, 0);
			} catch (Throwable t) {
			}

			volumeSilenced = false;
		}

		// Forced silence applies to one ad only and is cleared on every restore.
		forceSilence = false;
	}

	protected void updateSounds() {
		sounds = mwActivity.isSoundOn();
	}

	private void silence() {
		if (audio == null) return;

		try {
			// The volume is captured before the early return, but restoreVolume writes it back
			// only when volumeSilenced was set.
			prevVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		} catch (Throwable t) {
		}

		// The assignment also refreshes sounds. When sound is on and silence is not forced,
		// nothing is muted and both flags are cleared, so restoreVolume later has nothing to undo.
		if (!forceSilence && (sounds = mwActivity.isSoundOn())) {
			musicPaused = volumeSilenced = false;
			return;
		}

		try {
			if (!unity && audio.isMusicActive()) {
				musicPaused = localMusic = false;

				Intent intent = new Intent("com.android.music.musicservicecommand");
				intent.putExtra("command", "pause");
				sendOrderedAudioBroadcast(intent, false);
				// Blocks the calling thread for half a second so the player can react to the pause
				// before its state is checked again.
				Thread.sleep(500);

				// If music stopped, the pause command worked, so localMusic marks that
				// restoreVolume must send "play" rather than release audio focus.
				if (!audio.isMusicActive()) {
					musicPaused = localMusic = true;
					return;
				}

				audioListener = new AudioManager.OnAudioFocusChangeListener() {
					@Override
					public void onAudioFocusChange(int focusChange) {
					}
				};

				// Music that ignored the command is ducked with transient focus. It counts as
				// paused only when focus is granted.
				if (audio.requestAudioFocus((AudioManager.OnAudioFocusChangeListener) audioListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
					musicPaused = true;
			} else {
				try {
					audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
				} catch (Throwable t) {
				}

				volumeSilenced = true;
			}
		} catch (Throwable t) {
		}
	}

	protected void silenceForDSP(String campaigId, String adset) {
		if (soundOffDSPs == null || soundOffDSPs.size() == 0) return;
		if (campaigId == null) return;

		// Campaign ids are lowercased before lookup. Adset keys are used exactly as given.
		String tmp = soundOffDSPs.get(campaigId.toLowerCase());
		if (tmp != null && mwActivity.isSoundOn()) {
			forceSilence = true;
			silence();
		} else if (adset == null) return;
		else {
			tmp = soundOffDSPs.get(adset);
			if (tmp != null && mwActivity.isSoundOn()) {
				forceSilence = true;
				silence();
			}
		}
	}

	protected void reportClick(MWAdNetAdapter pActiveSource) {
		try {
			internalClick = false;
			if (mwActivity instanceof MWAdEvents) {
				if (pActiveSource == null)
				{
					internalClick = true;
					((MWAdEvents) mwActivity).adClick("Internal", "Internal", placement);
				} else {
					((MWAdEvents) mwActivity).adClick(pActiveSource.sourceName, pActiveSource.netName, placement);
				}
			}

			if (pActiveSource != null) {
				if (pActiveSource.rewarded)
					MWXContextualParamsUtil.incClick(MWXContextualParamsUtil.AdType.MWX_REWARDED);
				else if (pActiveSource.banners)
					MWXContextualParamsUtil.incClick(MWXContextualParamsUtil.AdType.MWX_BANNER);
				else if (pActiveSource.nativeAds)
					MWXContextualParamsUtil.incClick(MWXContextualParamsUtil.AdType.MWX_NATIVE);
				else
					MWXContextualParamsUtil.incClick(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
			}
		} catch (Throwable t) {
		}
	}

	protected void adExpired(MWAdNetAdapter adapter) {
		if (testMode) return;

		// Only an expired backup ad triggers a re-request here.
		if (adapter == backupSource) {
			handler.postDelayed(RequestBackupTask, 1000);
		}
	}

	private static String AD_OFFERWALL_CREDIT = "108";
	private static String AD_TYPE = "at";
	private static String AC2SWSERVICE = "ac2_events";

	protected void offerwallCredits(int credits, int totalCredits) {
		// A callback with no credits at all is dropped.
		if (credits == 0 && totalCredits == 0) return;

		mwActivity.offerwallCredits(credits, totalCredits);

		try {
			if (swEvents != 0 || (eventList != null && eventList.size() != 0 && eventList.contains("ad_offerwall_credit"))) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("mwes_session_event", AD_OFFERWALL_CREDIT);
				String adType = verifySWType("offerwall");
				params.put(AD_TYPE, adType);
				params.put("credits", String.valueOf(credits));
				params.put("totalcredits", String.valueOf(totalCredits));
				addMWESEvent(params, AC2SWSERVICE);
			}
		} catch (Throwable t) {
		}

	}

	protected void adDismissed(MWAdNetAdapter dismissSource, boolean forceRestore) {
		if (!forceRestore) {
			if (dismissSource == null) {
				// Offerwall dismissals update neither timestamp.
				if (internalVideoShowing)
					lastAdTimeReward = SystemClock.uptimeMillis();
				else
					lastAdTime = SystemClock.uptimeMillis();
			} else if (dismissSource.offerwall) {
			} else if (dismissSource.rewarded)
				lastAdTimeReward = SystemClock.uptimeMillis();
			else
				lastAdTime = SystemClock.uptimeMillis();
		}

		if (dismissSource != null) {
			if (dismissSource.clicked) {
				if (dismissSource.rewarded) {
					MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_REWARDED, 1);
				} else {
					MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL, 1);
				}
			} else {
				if (dismissSource.rewarded) {
					MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_REWARDED, 0);
				} else {
					MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL, 0);
				}

			}

		}

		// A dismissal without a matching display call is logged and ignored. Clearing the flag
		// below makes a second dismissal of the same ad take this path.
		if (!displayAdCalled) {
			if (dismissSource == null) logCriticalError("adDismissed without previous display call", null);
			else logCriticalError("adDismissed without previous display call source=" + dismissSource.sourceName, null);

			return;
		}

		displayAdCalled = false;

		restoreVolume();

		adWasDismissed = true;

		handler.postDelayed(NotifyDismissedTask, 50);

		clearCrashData();

		// A forced restore only restores audio and notifies. Timestamps, events and reloads are
		// skipped.
		if (forceRestore) return;

		if (demoAd > 0) loadDemoData();

		adDisplayEvent(dismissSource);

		if (dismissSource != null && dismissSource.offerwall) {
			addSWCloseEvent("offerwall", dismissSource);
		} else if (dismissSource != null && dismissSource.rewarded) {
			addSWImpressionEvent("rewarded", dismissSource);
		} else if (internalVideoShowing) {
			addSWImpressionEvent("rewarded", dismissSource);
		} else {
			addSWImpressionEvent("interstitial", dismissSource);
		}

		// Bid prices are reset after every normal dismissal so the next auction starts from zero.
		highestMWXBidPrice = highestPrice = secondPrice = 0;
		hasMWXBidderAd = false;

		internalVideoShowing = false;

		demoAd = 0;

		if (testMode) return;

		if (dismissSource == null) return;

		if (dismissSource.rewarded && dismissSource.activeTier != null) {
			dismissSource.activeTier.startRewardTierRequestDelay();
			return;
		}

		if (dismissSource.offerwall) {
			if (offerwallTier != null)
				offerwallTier.startRequests();
			return;
		}

		// Spaces reloads after a dismissal. For example, a minAdTime of 15000 gives 9000 - 5000 =
		// 4000 ms, 10000 gives 4000 - 3000 = 1000 ms, and 8000 stays at 2000 ms. Any minAdTime of
		// 6000 or less falls back to 1000 ms.
		int delayTime = minAdTime - 6000;
		if (delayTime > 5000) delayTime -= 5000;
		else if (delayTime > 3000) delayTime -= 3000;
		if (delayTime <= 0) delayTime = 1000;

		handler.postDelayed(StartBidderTierTask, (long) delayTime);

		// A bidder adapter shown from the bidder tier only needs the bidder tier restart posted
		// above.
		if (dismissSource.bidder && dismissSource.activeTier == bidderTier) return;

		if (dismissSource == backupSource) {
			handler.postDelayed(RequestBackupTask, delayTime);
			return;
		}

		try {
			// Adapter state is cleared only for adapters shared by more than one tier.
			if (dismissSource.tiers != null && dismissSource.tiers.size() > 1) {
				for (MWAdNetTier tier : dismissSource.tiers)
					tier.clearAdapterState(dismissSource);
			}
		} catch (Throwable e) {
		}

		handler.postDelayed(StartTierTask, delayTime);
	}

	protected void adRewarded(MWAdNetAdapter rewardSource) {
		try {
			// Both reward outcomes update the reward timestamp before the listener is notified.
			lastAdTimeReward = SystemClock.uptimeMillis();

			handler.postDelayed(NotifyRewardGoodTask, 60);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	protected void adRewardedError(MWAdNetAdapter rewardSource) {
		try {
			lastAdTimeReward = SystemClock.uptimeMillis();

			handler.postDelayed(NotifyRewardBadTask, 60);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	protected void requestError(MWAdNetAdapter errSource) {
		if (!errSource.offerwall) {
			if (errSource.rewarded)
				addSWRequestEvent(true, "rewarded", errSource);
			else
				addSWRequestEvent(true, "interstitial", errSource);
		}

		if (testMode) {

			if (testListener != null) testListener.requestFailed(errSource.sourceName, errSource.requestErrorMsg);
			return;
		}

		if (errSource == backupSource) {
			log("backup request error");
			rapidAdInProgress = false;

			// With several backups, the next one is tried after 2 s. A single backup is retried
			// after 15 s.
			if (backups != null && backups.size() > 1) {
				backupIdx++;
				handler.postDelayed(RequestBackupTask, 2000);
			} else {
				handler.postDelayed(RequestBackupTask, 15 * 1000);
			}
		} else if (haveISM) {
			// Only the most recent failing adapter is kept for ISMErrorTask.
			saveISMAdapter = errSource;
			handler.postDelayed(ISMErrorTask, 5000);
		} else {
			if (errSource.activeTier != null)
				errSource.activeTier.requestError(errSource);
			else
				log("activeTier is null adapter: " + errSource.sourceName);
		}
	}

	protected void requestSuccess(MWAdNetAdapter rdySource) {
		if (!rdySource.offerwall) {
			if (rdySource.rewarded)
				addSWRequestEvent(false, "rewarded", rdySource);
			else
				addSWRequestEvent(false, "interstitial", rdySource);
		}

		if (testMode) {
			if (testListener != null) testListener.requestSuccessfull(rdySource.sourceName);
			return;
		}
		if (rdySource == backupSource) {
			log("backup request success");

			// Rapid ad: no ad shown yet and the backup is now ready, so any pending display is
			// replaced by an immediate one.
			if (adsShown == 0 && rapidAdInProgress && rapidAdDelay > 0) {
				log("RapidAd display now");
				try {
					handler.removeCallbacks(DisplayTask);
				} catch (Throwable t) {
				}
				handler.postDelayed(DisplayTask, 10);
				return;

			} else if (displayInternalCalled > 0 && rapidAdInProgress) {
				HashMap<String, String> params = new HashMap<String, String>();
				// Whole seconds since startTime, counted by the wall clock.
				params.put("Seconds", String.valueOf((System.currentTimeMillis() - startTime) / 1000));
				if (adParams.getCountry() != null)
					params.put("Country", adParams.getCountry());
				else
					params.put("Country", "99");
				this.logEvent("RapidAdMiss", params);
			}
			rapidAdInProgress = false;
			return;
		}


		if (rdySource.activeTier != null) {
			rdySource.activeTier.requestSuccess(rdySource);

		} else
			log("activeTier is null adapter: " + rdySource.sourceName);

		// Fires at most once per controller, on the first successful non-rewarded load.
		if (!firstInterstitialLoaded && !rdySource.rewarded) {
			firstInterstitialLoaded = true;
			handler.postDelayed(FirstInterstitialTask, 20);
		}

	}


	/** Test Function to get all available Sources
	 * @return Source Names
	 */

	public ArrayList<String> getSourceNames() {
		if (sources == null) {
			ArrayList<String> arrayList = new ArrayList<String>();
			arrayList.add("InternalAd");
			return arrayList;
		}
		ArrayList<String> sourceList = new ArrayList<String>();
		for (MWAdNetAdapter adNetAdapter : sources) {
			if (!adNetAdapter.unusable && adNetAdapter.enabled && !adNetAdapter.banners && !adNetAdapter.nativeAds)
				sourceList.add(adNetAdapter.sourceName);
		}
		// "InternalAd" is always listed, even when no sources are configured.
		sourceList.add("InternalAd");
		return sourceList;
	}

	/** Test Function to Request Ad from specific source
	 * @param adNetSourceName as String
	 * @return true - if the request was made
	 * @return false - receive an error
	 */

	public boolean requestAdFromSource(String adNetSourceName) {
		if (!testMode) return false;
		if (adNetSourceName.equals("InternalAd")) {
			// The internal pseudo-source succeeds only when internal ads are configured.
			if (internalAds == 0) return false;

			if (testListener != null) testListener.requestSuccessfull("InternalAd");
			return true;
		}
		MWAdNetAdapter source = sourcesByName.get(adNetSourceName);
		if (source == null) {
			log("cannot find source");
			return false;
		}

		return source.preRequest(null);
	}

	/** Test Function to Display Ad from specific source
	 * @param adNetSourceName as String
	 * @return true - if ad display successfully
	 * @return false - receive an error
	 */

	public boolean displayAdFromSource(String adNetSourceName) {
		if (!testMode) return false;

		// Each test display starts with fresh state so isAdDisplaying and adDismissed track this
		// ad alone.
		adWasDismissed = adWasDisplayed = false;
		placement = "Test";

		displayAdCalled = true;

		if (adNetSourceName.equals("InternalAd")) {
			boolean didShow = displayInternal();
			if (didShow) {
				adsShown++;
				adWasDisplayed = true;
			}
			return didShow;
		}

		MWAdNetAdapter source = sourcesByName.get(adNetSourceName);
		if (source == null) {
			log("cannot find source");
			return false;
		}

		silence();

		if (source.preDisplay(null)) {
			lastDisplayNet = source.netName;
			adsShown++;
			realAds++;
			adWasDisplayed = true;
			return true;
		} else {
			// silence ran before the attempt, so a failed display must put the audio back.
			restoreVolume();
			return false;
		}
	}
}

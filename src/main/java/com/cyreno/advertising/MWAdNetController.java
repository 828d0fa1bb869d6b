/*
 * Coordinates ad loading and display for an Android app. Configuration comes through AdParams2,
 * and its Options, Disable, Sources, Tiers and Backup sections become adapter and tier objects.
 * Those adapters are then started in time-sliced passes on the UI thread, and each display request
 * picks which ready ad to show. A constructor posts ParamTask; paramsChanged runs processParams
 * once and posts ActivateOnUITask, whose activateSources starts adapters and schedules the first
 * tier, bidder, backup, rewarded and offerwall requests. Interstitials fall from price-compared
 * tiers to the bidder tier, the backup source and internal ads, and adapters report back through
 * requestSuccess, requestError, adDismissed and adRewarded. Static state (_instance, adParams,
 * slot counters) outlives one controller, and Application lifecycle callbacks drive pause, resume,
 * stop and timed reinitialization.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import com.cyreno.mwes.MWESController;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwes.mwes.MWEventService;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.MWX2OMManager;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import com.facebook.ads.AdSettings;
import com.facebook.ads.BidderTokenProvider;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ironsource.adqualitysdk.sdk.ISAdQualityConfig;
import com.ironsource.adqualitysdk.sdk.ISAdQualityLogLevel;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for configuration through ParamListener, follows the host activity through the
 * Application lifecycle and component callbacks, and receives MWES identifier results through
 * MWCallback. Most fields are shared with MWAdNetTier and MWAdNetAdapter objects, which read and
 * change them through the protected members below.
 */
@SuppressWarnings({"ComparatorCombinators", "WeakerAccess"})
public class MWAdNetController implements ParamListener, Application.ActivityLifecycleCallbacks, ComponentCallbacks, MWCallback {
	// Package names that isAdBLocking checks through isInstalled. Any match marks the device as
	// ad-blocking in the internal-ad analytics parameters; the list itself is never changed at run
	// time.
	private final static String[] ADBLOCKEAPPS = new String[] {
			"de.ub0r.android.adBlock",
            "org.adblockplus.android",
            "com.bigtincan.android.adfree",
            "org.adaway",
			"org.czzsunset.adblock",
			"com.pasvante.adblocker",
			"com.perlapps.MyInternetSecurity",
			"net.xdevelop.adblocker_t",
			"net.xdevelop.adblocker",
			"com.jrummy.apps.ad.blocker",
			"com.atejapps.advanishlite",
			"com.atejapps.advanish",
			"com.atejapps.norootadremover",
			"com.atejapps.litenorootadremover",
			"pl.adblocker.free",
            "de.resolution.blockit",
            "com.adblock.android",
            "org.blokada"
	};
	// Name of a private app file holding the first backup source's adapterParams JSON.
	// saveRapidAdInfo writes it after configuration and initRapidAds reads it on the next start,
	// so a backup network can begin loading before fresh parameters arrive.
	private final static String RapidAdInfoFile = "MWRapidAdInfo";

	// US privacy strings used by the CCPA methods below. createCCPAPrivacyString only trusts a
	// saved value of exactly four characters, so each of these constants must keep that length.
	public final static String ccpaNotSet = "1---";
	public final static String ccpaOptIn = "1YNN";
	public final static String ccpaOptOut = "1YYN";
	public final static String ccpaKey = "us_privacy";
	// Preference key that saveCCPA writes both to the default shared preferences and to the
	// activity's own preferences; loadCCPA reads only the default preferences.
	public final static String ccpaLocalKey = "IABUSPrivacy_String";

	// Set by both constructors. The static internalDismissed, internalVideoDismissed and
	// internalAdClicked entry points forward through it, so only the most recently built
	// controller receives internal-ad callbacks.
	protected static MWAdNetController _instance = null;

	// Milliseconds one activateSources pass may run before it yields and reposts itself 25 ms
	// later. E.g. if starting the fourth adapter pushes elapsed time to 3600 ms, the pass stops
	// after it and the next pass resumes at activateSourcesPosition.
	private static int activateLimit = 3500;
	// Static, so the value computed by the first controller stays in effect; the verify
	// constructor sets it from its tabletFlag instead. displayNewStyleInternalAd uses it to choose
	// tablet creatives.
	protected static boolean tablet;
	// Gates log(); the typical constructor forces it on whenever a test listener is supplied.
	public static boolean logging;

    // Static so one configuration loader can outlive a controller. The typical constructor reuses
    // it when it is not alive, and reinitialize replaces it while carrying over its listeners and
    // listener timeout.
    public static AdParams2 adParams;
	protected AdTestListener2 testListener;
	// True when a test listener is given or in verify mode. It skips rapid ads, backup requests
	// and automatic request scheduling, and sends request results to testListener instead of the
	// tiers.
	protected boolean testMode;
	private boolean allowDemoAds;
	// Set only by the verify constructor; ActivateTask then marks the controller ready without
	// starting any source, and processDisable records matching entries without disabling any net.
	protected boolean verifyMode; 
	// Set true by processOptions. processSources then swaps MWMWXAdapter and MWMWXNativeAdapter
	// class names for their MWX2 versions; processParams runs options before sources, so the swap
	// applies on the first pass.
	private boolean MWX2; 
	protected boolean unity;
	protected boolean supportV4;
	protected boolean supportV7;
	protected boolean supportV7Recycler;
	// Consent flags from the typical constructor. allowDemographicAds refuses demographic internal
	// ads only when the user is subject to GDPR and consent is missing.
	protected boolean consentObtained;
	protected boolean subjectToGDPR;
	// Copied from the IABTCF_TCString and IABTCF_AddtlConsent preferences by getTCFString; they
	// are pushed to MWXSettings only when subjectToGDPR is set.
	protected String tcfString;
	protected String addConsentString;
	protected boolean MAXActive;
	protected boolean AppLovinActive;
	
	// Epoch millis of the first recorded consent, stored as MWAC2ConsentTime in MWAds preferences;
	// 0 means none is recorded, and revokeConsent writes 0 back.
	protected long consentDate;

	// Created in the constructors on the constructing thread, so that thread needs a looper
	// (normally the UI thread); every Runnable task in this class is posted here.
	protected Handler handler;
	protected MWActivity mwActivity; // need for call to setCrashString
	protected Activity activity;
	// True while the host activity is started or resumed. isAdDisplaying treats an inactive host
	// as evidence that a full-screen ad covers it.
	private boolean activityActive;
	// Follows every started activity in the application, not only the host.
	public Activity currentActivity;

	protected static boolean dtInitialized;
	// Static random identifier persisted as MWISAQID. getISAQID creates it once, startAdQuality
	// passes it as the user id, and getLastAdNets appends it to its report.
	protected static String isaqID;
	// Key from the isaq option; startAdQuality starts only when it has at least three characters.
	private String isaq;
	// Keeps startAdQuality from initializing the ad-quality library more than once per controller.
	private boolean aqInit;
	// Filled by the background FBTokenThread; null until that thread finishes and stays null if
	// the token call returns nothing.
	protected String FBToken;

	// Configuration build id attached to events; "0" until processParams reads it or when
	// AdParams2 reports none.
	private String adparams_build;
	// When true, logError and logCriticalError also show an alert dialog.
	private boolean alertOnErrors;
	public String deviceAdvertisingID;
	// Filled on a background thread by TrackingEnabledTask. limitAdTrackingSet becomes true
	// whether or not the lookup succeeds, and paramsChanged waits for it before processing
	// configuration.
	protected boolean limitAdTracking;
	protected boolean limitAdTrackingSet;

	// Makes paramsChanged process each configuration only once; reinitialize clears it so the next
	// configuration is processed.
	protected boolean gotParams;

	// Set when any Sources entry names MWISMAdapter; requestError then routes non-backup failures
	// through the 5 s ISMErrorTask instead of calling the tier at once.
	protected boolean haveISM;
	protected String carrierName;
	protected String version;
	protected String unityVersion;
	// Milliseconds after processOptions converts the displaytimeout option from seconds; 0 when
	// unset.
	protected int unityDisplayTimeout;

	// Becomes true when activateSources finishes, or at once when there are no sources or in
	// verify mode; requestBackup only rotates through backups after this.
	public boolean ready;
	protected int adDelayTime; // How long to wait to display an ad
	// Ordinary interstitial tiers in configured priority order. Each tier's index is its position
	// in this list, which tierFinished uses to find the next tier.
	protected ArrayList<MWAdNetTier> tiers;

	// Rewarded tiers keyed by name in configuration order; the first entry is what
	// retrieveRewardedTier(null) returns as the default.
	protected LinkedHashMap<String, MWAdNetTier> rewardedAdTiers;

	// Reward Activation Stuff
	protected List<String> rewardedTiersThatHaveCalledActivate;
	// Single-instance tiers. processTiers keeps the first banner, native, bidder and offerwall
	// tier and logs a config error for any later one; tierFinished returns early for these since
	// they are not in tiers.
	protected MWAdNetTier bannerTier;
	protected MWAdNetTier rewardedTier;
	protected MWAdNetTier nativeTier;
	protected MWAdNetBidderTier bidderTier;
	// Allows startTierProcessing one delayed retry, 5 s later, when no tier could start; reset by
	// reinitialize.
	private boolean retriedTiers;
	protected MWAdNetTier offerwallTier;
	// Usable adapters in configuration order. sourcesByName also indexes adapters that init marked
	// unusable, so name lookups can return adapters missing from this list.
	private ArrayList<MWAdNetAdapter> sources;
	private HashMap<String, MWAdNetAdapter> sourcesByName = new HashMap<>();
	// Adapters disabled by takeSourceOutOfService; they stay in sources, but with enabled set to
	// false.
	protected ArrayList<MWAdNetAdapter> sourcesOutOfService;
	public String backupInternalURL;

	// Backup adapters in Backup-section order; requestError increments backupIdx to rotate through
	// them, and requestBackup wraps the index back to 0.
	protected ArrayList<MWAdNetAdapter> backups;
	// Backup adapter in use. initRapidAds may set it before any configuration arrives, and
	// processBackup keeps that one when it is set.
	protected MWAdNetAdapter backupSource;
	// Resume state for activateSources: the failed adapters to remove once every source has been
	// visited, and the index the next time slice continues from.
	private ArrayList<MWAdNetAdapter> activateRemoveSources;
	private int activateSourcesPosition;
	private boolean sourcesProcessed;              // All the sources have been processed
	protected int backupIdx;
	protected String placement;
	protected String placementBanner;
	protected String placementNative;
	// Milliseconds. Taken from bannerrefreshtime (below 5 s falls back to 25 s) unless
	// setBannerRefreshTime has already set it.
	protected int bannerRefreshTime;
	protected boolean noSupportAlert;
	protected double highestAdPrice;
	// secondHighestAdPrice is written by findSecondHighest. highestPrice, secondPrice and
	// highestMWXBidPrice are recomputed before each interstitial display and zeroed after its
	// dismissal.
	protected double secondHighestAdPrice;
	private double highestPrice;
	private double secondPrice;
	private double highestMWXBidPrice;
	private boolean hasMWXBidderAd;
	// Last value of mwActivity.isSoundOn() seen by silence or updateSounds.
	protected boolean sounds;
	// True only when the analytics option equals 2; both logEvent methods return at once
	// otherwise.
	protected boolean analytics;
    
    protected boolean internalAdShowing;           // An internal ad is showing
	// internalVideoShowing lasts while the internal rewarded video is up and is cleared on
	// dismissal. internalVideoShown stays set until the next rewarded display, so the
	// last-rewarded getters can report the internal video.
	protected boolean internalVideoShowing;
	protected boolean internalVideoShown;
	// Net names matched by the Disable section; only keys are read, values are empty strings.
	protected HashMap<String, String> disabledNets;
	// Set by setBannerRefreshTime so later configuration passes keep the app's chosen refresh
	// time.
	private boolean hasBannerRefreshTimeBeenSet;
	protected boolean ismSegment;
	protected String mwGender;
	protected String mwAgeRange;
	// Cached US privacy string; null until createCCPAPrivacyString or getCCPAPrivacyString loads
	// or sets it.
	private String ccpaPrivacyString = null;

	protected boolean googleBidding;
	protected boolean unityBidding;
	protected boolean vungleBidding;
	protected boolean rvBidding;
	protected int winloss;
	protected boolean admobBackgroundInit;
	protected boolean admobHybrid;
	protected boolean admobInitialized;
	protected boolean admobRwdBlocked;
	protected boolean admobIntBlocked;
	protected boolean admobStarted;
	// The single MWAmazonBidderAdapter source when configured; requestAmazonBid and
	// getAmazonKeywords forward to it, and shouldStartSource always starts it.
	protected MWAmazonBidderAdapter amazonBidderAdapter;
	// Round-robin index shared by resource-based and JSON-based internal ads; each successful
	// display advances it.
	private int internalAdNbr;
	// Index of the last internal video shown, persisted as internalVideoNbr so the rotation
	// continues across launches; -1 when nothing is stored.
	private int internalVideoNbr;
	private int currentInternalImageID;
	// Parallel lists filled by initNewStyleInternalAds from one JSON object per ad and read
	// together with the same internalAdNbr index.
	private ArrayList<String> internalCreative;
	private ArrayList<String> internalCreativeTablet;
	private ArrayList<String> newInternalImpressionURL;
	private ArrayList<String> newInternalClickURL;
	private ArrayList<String> newInternalAltClickURL;
	private ArrayList<String> newInternalKochavaURL;
	private ArrayList<String> internalCreativeLandscape;
	private ArrayList<String> internalCreativeTabletLandscape;
	// Parallel lists from mwinternalvideo.json, read together with the same internalVideoNbr
	// index.
	private ArrayList<String> internalVideoCreative;
	private ArrayList<String> internalVideoClickURL;
	private ArrayList<String> internalVideoImpressionURL ;
	private ArrayList<String> internalVideoKochavaURL;
	public String currentInternalKochavaURL;
	public String currentInternalURL;
	private boolean internalClick;
	// Epoch millis when the current internal ad was shown; adDisplayEvent reports it as
	// display_Time.
	private long internalDisplayTime;
	private int internalRewardedAds;
	// Counts displayInternal calls. requestSuccess treats a nonzero count during a rapid ad as a
	// miss, meaning an internal ad was already needed before the backup loaded.
	private int displayInternalCalled;

	// adWasDisplayed and adWasDismissed describe the current full-screen ad for isAdDisplaying;
	// displayAdCalled lets adDismissed reject a dismissal with no matching display call.
	protected boolean adWasDisplayed;
	private boolean adWasDismissed;
	private boolean displayAdCalled;
	// netName of the last displayed interstitial, a fixed label for internal ads, or ERROR when a
	// tier displayed without naming its source.
	private String lastDisplayNet;
	// Previous display entry; clearCrashData writes it to the crash string under prev when the
	// current ad clears.
	private String prevDispAdInfo;
	protected long lastAdTime;		// regular ad
	protected long lastAdTimeReward;	// reward ad
	// Milliseconds after a rewarded ad during which isTimeForAd refuses interstitials; 0 disables
	// the check.
	private int minAdTimeReward;
	protected long startTime;
	protected Random rand;
	// Rewarded requests start only after activateReward or the activatereward option sets this.
	// _startRequestProcess becomes true once activateSources has scheduled the normal requests.
	private boolean _canActivateReward = false;
	private boolean _startRequestProcess = false;
	// Ensures mwActivity.firstInterstitialLoaded is notified only for the first loaded
	// non-rewarded ad.
	private boolean firstInterstitialLoaded = false;
	protected AudioManager audio;
	// Kept as Object and cast where used. It holds the listener passed to requestAudioFocus, so
	// restoreVolume can abandon focus with that same instance.
	private Object audioListener;
	// Music stream volume saved by silence; restoreVolume writes it back when volumeSilenced is
	// set.
	private int prevVolume;
	private boolean volumeSilenced;
	// Forces silencing even when the app's sound is on; set by silenceForDSP and cleared at the
	// end of restoreVolume.
	private boolean forceSilence;
	// True when a pause broadcast stopped music, so restoreVolume sends a play broadcast instead
	// of abandoning audio focus.
	private boolean localMusic;
	private boolean musicPaused;
	// Lower-cased entries from the dspsoundoff option; only keys are read by silenceForDSP.
	private HashMap<String, String> soundOffDSPs;

	// Static next impression slots per ad type, reset to 1 by the constructors and reinitialize.
	// incNextSlot publishes the current value as impression depth and then advances it.
	private static int slotInterstitial = 0;
	private static int slotRewarded = 0;
	private static int slotBanner = 0;
	private static int slotNative = 0;
	// configError and criticalError collect newline-separated messages for later display;
	// reinitialize clears both.
	public StringBuffer configError;
	public StringBuffer criticalError;
	public static boolean AndroidGo;
	protected static boolean AmazonInitialised;
	// Milliseconds, from the deadman option (default 62 s); initRapidAds presets 62000 before any
	// configuration.
	protected int deadmanTime;
	String appName;
	String appURL;
	// 0 for a normal internal ad, 1 while asking gender, 2 while asking age; reset after each
	// dismissal.
	private int demoAd;
	// Network ads shown this session, excluding internal ads.
	private int realAds;
	// Event names from sweventslist; consulted only when swEvents is 0.
	private List<String> eventList;
	// Random id attached to every event; created lazily and regenerated on reinitialize.
	private String eventSessionID;
	// Set whenever the last-ad-net history changes, so saveLastAdNets writes only when something
	// is new.
	private boolean needSave;
	private boolean newDay;
	// Works with adStopStart so the stop and start caused by an internal ad activity do not pause,
	// stop or reinitialize the ad networks.
	private boolean onStartSeen;
	// Set by rapidAd before trying the backup and cleared by displayBackup on success. While still
	// set, a backup load success on the first ad reposts DisplayTask.
	private boolean rapidAdInProgress;
	// Created at most once by getFBToken.
	private FBTokenThread fbTokenThread;


	/** Constructor for typical use */ 
	public MWAdNetController(MWActivity mwAct, String pName, AdTestListener2 tstLstnr, boolean consent, boolean subject)
	{
		// Published before any other setup so the static internal-ad callbacks reach this
		// controller.
		_instance = this;
		startTime = System.currentTimeMillis();
		adparams_build = "0";
		
		alertOnErrors = false;
		testListener = tstLstnr;
		consentObtained = consent;
		subjectToGDPR = subject;
		sourcesProcessed = false;
		supportV4 = true;
		supportV7 = true;
		supportV7Recycler = true;
		// A non-null test listener switches on test mode and verbose logging.
		testMode = testListener != null;
		if (testMode)
			logging = true;
		// Starts the advertising-id lookup on its own thread early; paramsChanged later waits
		// about a second for it if it is still running.
		checkLimitAdTracking();

		verifyMode = false;
		allowDemoAds = false;
		paramsName = pName;
		mwActivity = mwAct;		
		activity = mwAct.getActivity();
		activityActive = true;
		currentActivity = activity;
		if (activity == null || !(activity instanceof Activity)) {
			logCriticalError("getActivity returned an invalid Activity object", null);
		}
		// Loads or creates the stored consent time only when consent was given.
		if (consentObtained)
			initConsentDate();
		// Defaults until processOptions replaces them: 15 s between interstitials, and internal
		// ads allowed from the first display.
		minAdTime = 15000;
		internalAds = 1;
		tablet = isTablet();
		// Every task below is posted to this handler.
		handler = new Handler();
		// Slot counters restart at 1 for each controller even though they are static.
		slotInterstitial = 1;
		slotRewarded = 1;
		slotBanner = 1;
		slotNative = 1;
		MWAdNetAdapter.amazonConfigured = false;
		alwaysFinishActivitiesOptionEnabled = isAlwaysFinishActivitiesOptionEnabled();
		// CrashFlag is set to 1 here and back to 0 in paramsChanged. A 1 still stored at startup
		// means the previous run ended before its parameters were processed, so rapid ads are
		// skipped this time.
		if(getCrashFlag() == 0)
		{
			setCrashFlag(1);
			initRapidAds();
		}
		AdParams2.userAgent = "3.2.9";

		// Reuses the static AdParams2 where possible. A live loader is replaced by a fresh
		// instance, and an idle one gets a new handler, this listener and a restart. Any exception
		// falls back to a fresh instance.
		if (adParams == null) {
			log("Create new AdParams object");
			adParams = new AdParams2(activity, paramsName);
			adParams.addListener(this);
		} else {
			log("AdParams object already created");
			try {
				if (adParams.isAlive()) {
					log("AdParams is alive must create new object");
					adParams = new AdParams2(activity, paramsName);
					adParams.addListener(this);
				} else {
					adParams.handler = new Handler();
					adParams.addListener(this);
					adParams.start();
				}
			} catch (Throwable e) {
				log("Exception create new AdParams object");
				adParams = new AdParams2(activity, paramsName);
				adParams.addListener(this);
			}
		}

		// ParamTask runs after 100 ms when configuration is already loaded and after 5 s
		// otherwise. AdParams2 may also call paramsChanged through the listener first; gotParams
		// stops the second call from reprocessing.
		if (adParams.ready)
			handler.postDelayed(ParamTask, 100);
		else
			handler.postDelayed(ParamTask, 5000);
		getCarrierName(activity);
		// History lists are created before loadLastAdNets, which appends saved banner and native
		// entries into these same instances.
		adDisplayRequestArray = new ArrayList<>();
		adDisplayArray = new ArrayList<>();
		lastBannerAdNet = new ArrayList<>();
		lastNativeAdNet = new ArrayList<>();
		MWXContextualParamsUtil.setStartTime(System.currentTimeMillis());
		MWXContextualParamsUtil.setIsUnity(unity);
		MWXSettings.countryISOCode = adParams.getCountry();

		loadLastAdNets();
		loadDemoData();
		setupLifecycleCallbacks();
		initNewStyleInternalAds();
		initInternalVideoAds();
		// Loads a saved four-character privacy string or creates and saves the default for this
		// user.
		createCCPAPrivacyString(false);
		getTCFString();
	}

	/** Constructor for verify mode */
	public MWAdNetController(MWActivity mwAct, String pName, Boolean tabletFlag, AdParams2 aPs) { 
		// Verify mode uses a caller-supplied tablet flag and an optional AdParams2. It never
		// starts sources, because ActivateTask only sets ready.
		_instance = this;
		startTime = System.currentTimeMillis();
		alertOnErrors = false;
		testMode = true;
		checkLimitAdTracking();
		adparams_build = "0";
		verifyMode = true;
		// Nulls static app ids held by several adapters so they are read again from this
		// configuration.
		clearForVerify();
		supportV4 = true;
		supportV7 = true;
		supportV7Recycler = true;
		tablet = tabletFlag;

		mwActivity = mwAct;
		activity = mwAct.getActivity();
		activityActive = true;
		handler = new Handler(); 
		MWAdNetAdapter.amazonConfigured = false;
		if (aPs == null)
			adParams = new AdParams2(activity, pName);
		else
			adParams = aPs;
		adParams.addListener(this);
		
		if (adParams.ready) 
			handler.postDelayed(ParamTask, 100);
		else
			handler.postDelayed(ParamTask, 5000); 
		MWXContextualParamsUtil.setStartTime(System.currentTimeMillis());
		MWXContextualParamsUtil.setIsUnity(unity);
	} 

	// Runs on a background thread because getAdvertisingIdInfo blocks and must not be called on
	// the main thread. limitAdTrackingSet is set even on failure so waiters stop.
	private Runnable TrackingEnabledTask = new Runnable() {
		public void run() {
			try {
				AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
				limitAdTracking = adInfo.isLimitAdTrackingEnabled();
				limitAdTrackingSet = true;
			} catch (Throwable e) {
				limitAdTrackingSet = true;
				e.printStackTrace();
			}
		}
	};

	// Drops any other pending copy before calling paramsChanged, which ignores repeat calls
	// anyway.
	private Runnable ParamTask = new Runnable() {
		public void run() {
			try {		
				handler.removeCallbacks(ParamTask);
			} catch (Throwable e1) {
			}
			paramsChanged();
		}
	};

	// Reached only through ActivateOnUITask, so activateSources runs on the UI thread.
	private Runnable ActivateTask = new Runnable() {
		public void run() {
			if (verifyMode) {
				ready = true;
				return;
			}
			activateSources();
		}
	};

	// Clears duplicate posts, then hops to runOnUiThread so adapter start calls happen on the UI
	// thread whatever looper the handler uses.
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

	// Removing pending copies first collapses several posts into one backup request.
	private Runnable RequestBackupTask = new Runnable() {
		@Override
		public void run() {
			try {
				handler.removeCallbacks(MWAdNetController.this.RequestBackupTask);
			} catch (Throwable t) {
			}
			requestBackup();
		}
	};

	// Removing pending copies first collapses several posts into one tier start.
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

	// Re-reads the default rewarded tier at run time and starts it only when reward activation is
	// allowed. activated is set only when startRequests reports success.
	private Runnable StartRewardTierTask = new Runnable() {
		public void run() {

			rewardedTier = retrieveRewardedTier(null);
			try {		
				handler.removeCallbacks(StartRewardTierTask);
			} catch (Throwable e1) {
			}
			
			if (rewardedTier == null || !_canActivateReward)
				return;
			
			boolean r = rewardedTier.startRequests();
			if (r) {
				rewardedTier.activated = true;
			}
		}
	};

	// Starts the bidder tier's requests if one was configured; also used after each dismissal to
	// refresh bids.
	private Runnable StartBidderTierTask = new Runnable() {
		public void run() {
			try {		
				handler.removeCallbacks(StartBidderTierTask);
			} catch (Throwable e1) {
			}
			if (bidderTier != null)
				bidderTier.startRequests();
		}
	};

	// Waits up to about one second for the limit-ad-tracking lookup before finishing the params update
	private Runnable DelayParamsTask = new Runnable() {
		// Polls every 50 ms. The loop breaks once i exceeds 20, so at most 21 sleeps (about 1.05
		// s) pass; finishParamsChanged then runs on this background thread.
		public void run() {
			try {
				int maxWait = 20;
				int i = 0;
				while (!limitAdTrackingSet) {
					if (i > maxWait) {
						log("DelayParamsTask wait exceeded");
						break;
					}
					Thread.sleep(50);
					i++;
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			finishParamsChanged();
		}
	};

	// Set when processParams sets up MWES; onStop then uploads pending events.
	private boolean mwesControl;
	// Milliseconds the app may stay stopped before onStart rebuilds everything; 0 disables
	// reinitialization.
	private long reinitializePeriod;
	// When true, events go onto mwesQueue for one background thread; otherwise they are added on
	// the caller's thread.
	private boolean mwesBackground;
	private LinkedBlockingQueue<HashMap<String, Object>> mwesQueue;
    // Service name for ad events; addMWESEvent adds the build, version and obv fields only for
    // this service.
    private static String AC2SWSERVICE = "ac2_events";


	// Short keys and numeric event codes written into event maps; values keyed by these are mostly
	// Base64 encoded.
	private static String AUCTION_DATA = "ad";
	private static String AD_BIDDER_NAME = "abn";
	private static String PARTNER_RESPONSE = "pr";
	private static String PRICE = "pc";
	private static String AC2_AUCTION = "103";
	private static String SDK_INIT = "110";

	private static String AD_TYPE = "at";
	private static String GAME_AD_PLACEMENT = "gap";
	private static String AD_OFFERWALL_CREDIT = "108";
	private static String AD_DISPLAY_ATTEMPT = "109";

	private static String SELECTED_AD_ASOURCE = "sas";

    // AD_* and SWSERVICE variables refer to the source and metrics of ads and bids.
    private static String AD_REQUEST = "101";
	private static String AD_IMPRESSION = "102";
	private static String AD_CLICK = "104";
	private static String AD_DISPLAY_ERROR = "105";
	private static String AD_DISPLAY_NOFIL = "106";
	private static String AD_CLOSE = "107";
	private static String AD_TIER = "ar";
	private static String AD_SOURCE = "as";
	private static String AD_IMP_DEPTH = "aid";
	private static String AD_SOURCEAD = "as";
	private static String AD_PRICE_FLOOR = "af";
	private static String AD_REQUESTED_FLOOR = "arf";
	private static String AD_PRICE = "ap";
	private static String AD_REFRESH_OLD_PRICE = "arop";
	// Set by setNoStartStop before launching an internal ad activity. The pause, stop, start and
	// resume that follow are skipped so the ad networks keep running.
	private boolean adStopStart;

	// Enables sendAC2Event debug events; cleared by any event-pipeline failure.
	private boolean ac2Events;
	// From the swevents option. Nonzero sends every ad event; 0 sends only events named in
	// eventList; -1, set after a pipeline failure, stops all events.
	private int swEvents;
	private String swTable;
	// How many times each demographic question may be asked; ask counts are persisted across
	// launches.
	private int allowedDemoAsks;
	private int ageAskCount;
	private int genderAskCount;

	// MWES Event Service
	private int eventCount;
	// Milliseconds between interstitials; processOptions enforces at least 6000.
	private int minAdTime;
	// Internal ads are allowed when internalAds <= adsShown + 1 and never when 0. E.g. 3 allows
	// them once two ads have already been shown.
	private int internalAds;
	// Cached result of isAdBLocking, valid once adBlockCalled is set.
	private boolean adBlock;
	private boolean adBlockCalled;
	// Ads shown this session, internal ones included.
	public int adsShown;

	// Mirrors the developer setting that destroys activities as soon as they are left;
	// processOptions then raises adDelayTime to at least 250 ms.
	protected boolean alwaysFinishActivitiesOptionEnabled;
	// Newest-first history strings of display requests (R) and displays (D), plus banner and
	// native loads; persisted in MWAds preferences.
	private ArrayList<String> adDisplayRequestArray;
	private ArrayList<String> adDisplayArray;
	private ArrayList<String> lastBannerAdNet;
	private ArrayList<String> lastNativeAdNet;


	// Consumer for mwesQueue. It blocks on take forever, so the thread ends only on an exception,
	// which also turns events off for the session.
	private Runnable MWESTask = new Runnable() {
		public void run() {
			try {
				log("MWESTask");
				while (true) {
					HashMap<String, Object> eventMap;
					eventMap = mwesQueue.take();
					addMWESEventReal(eventMap);
				}
			} catch (Throwable e) {
				swEvents = -1;
				ac2Events = false;
				logCriticalError("Exception in MWESTask", e);
			}
		}
	};

	// Deferred interstitial display with guaranteed set, so an internal ad may fill. On failure it
	// forces dismissal handling so volume is restored and the app still hears adDismissed.
	private Runnable DisplayTask = new Runnable() {
		public void run() {
			try		
			{ handler.removeCallbacks(DisplayTask); } 
			catch (Throwable e1) { }
			boolean r = privateDisplayAd(true);
			if (r) {
				lastAdTime = SystemClock.uptimeMillis();
				adWasDisplayed = true;
				mwActivity.adWasDisplayed();
			} else {
				adWasDisplayed = false;
				adDismissed(null, true);
			}
		}
	};

	// Delivers adDismissed to the app on the UI thread; exceptions from the app are printed and
	// swallowed so they do not break the ad flow.
	private Runnable NotifyDismissedTask = new Runnable() {
		public void run() {
			try {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							mwActivity.adDismissed();
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	};

	// Reports a granted reward with 0; NotifyRewardBadTask below reports 1 for a reward error.
	private Runnable NotifyRewardGoodTask = new Runnable() {
		public void run() {
			try {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							mwActivity.adRewarded(0);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	};

	private Runnable NotifyRewardBadTask = new Runnable() {
		public void run() {
			try {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							mwActivity.adRewarded(1);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	};

	// Holds one failing adapter for ISMErrorTask; a second error within 5 s replaces it before the
	// task runs.
	private MWAdNetAdapter saveISMAdapter;

	// Hands the saved adapter's failure to its active tier after the 5 s delay, or logs when it
	// has none.
	private Runnable ISMErrorTask = new Runnable() {
		public void run() {
			try 		
			{ handler.removeCallbacks(ISMErrorTask); } 
			catch (Throwable e1) { }
			if (saveISMAdapter != null) {
				if (saveISMAdapter.activeTier != null)
					saveISMAdapter.activeTier.requestError(saveISMAdapter);
				else 
					log("activeTier is null adapter: " + saveISMAdapter.sourceName);
			}
		}
	};
	// True when mwinternalads.json loaded; displayInternal then prefers those creatives over app
	// resources.
	private boolean newStyleInternalAd;
	// rapidAdInit records that initRapidAds started a backup network before configuration.
	// rapidAdDelay is the persisted rapidaddelay option, and nonzero means rapid ads are on.
	private boolean rapidAdInit;
	public int rapidAdDelay;
	// Set once finishParamsChanged has scheduled activation; continueAdDisplay uses it to
	// recognise a cold start.
	private boolean adNetInit;
	// Epoch millis of the last pause or stop; shouldReinitialize measures from it and reinitialize
	// resets it to 0.
	private long stopTime;

	// Notifies the app once the first non-rewarded ad has loaded; app exceptions are ignored.
	private Runnable FirstInterstitialTask = new Runnable() {
		public void run() {
			try 		
			{ handler.removeCallbacks(FirstInterstitialTask); } 
			catch (Throwable e1) { }
			
			try {
				mwActivity.firstInterstitialLoaded();
			} catch (Throwable e) {
			}
		}
	};
	// Configuration name passed to every AdParams2 created here.
	private String paramsName;

	// Milliseconds from bmrefreshdelay, default 5 s; bmMargin is the raw bmmargin option.
	protected int bmBidderDelay;

	protected int bmMargin;

	long getTotalDiskSpace () {
		return adParams.totalDiskSpaceMB;
	}
	long getAvailableDiskSpace () {
		return adParams.availableDiskSpaceMB;
	}

    // Reads the TCF strings that a consent tool stores in default shared preferences. Values of
    // one character or fewer are ignored, and MWXSettings receives them only for GDPR-subject
    // users.
    private void getTCFString() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity.getApplicationContext());
            String tcString = prefs.getString("IABTCF_TCString", "");
            if (tcString != null && tcString.length() > 1) {
                this.tcfString = tcString;
                if (this.subjectToGDPR) {
                    MWXSettings.tcfString = tcString;
                }
            }
            String addtlConsent = prefs.getString("IABTCF_AddtlConsent", "");
            if (addtlConsent != null && addtlConsent.length() > 1) {
                this.addConsentString = addtlConsent;
                if (this.subjectToGDPR) {
                    MWXSettings.addConsentString = addtlConsent;
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private void clearForVerify() {
        MWIronSourceAdapter.isAppID = null;
        MWVungleAdapter.vungleAppID = null;
        MWUnityAdapter.unityAppID = null;
        MWAmazonAdapter.amAppID = null;
    }

    // Clears consent in memory and storage, and asks each adapter to revoke. Every adapter whose
    // revokeConsent did not throw is then taken out of service in a second pass.
    protected void revokeConsent() {
        log("revokeConsent");
        try {
            SharedPreferences prefs = this.activity.getSharedPreferences("MWAds", 0);
            if (prefs == null) {
                return;
            }
            this.allowDemoAds = false;
            this.consentObtained = false;
            this.consentDate = 0L;
            SharedPreferences.Editor editPrefs = prefs.edit();
            editPrefs.putLong("MWAC2ConsentTime", this.consentDate);
            editPrefs.commit();
            ArrayList<MWAdNetAdapter> takeOutList = null;
            if (this.sources != null) {
                takeOutList = new ArrayList<>();
                for (int i = 0; i < this.sources.size(); i++) {
                    try {
                        MWAdNetAdapter source = this.sources.get(i);
                        source.revokeConsent();
                        takeOutList.add(source);
                    } catch (Throwable th) {
                    }
                }
            }
            if (takeOutList != null) {
                Iterator<MWAdNetAdapter> it = takeOutList.iterator();
                while (it.hasNext()) {
                    MWAdNetAdapter source2 = it.next();
                    takeSourceOutOfService(source2);
                }
            }
        } catch (Throwable t) {
            logCriticalError("exception with revokeConsent", t);
        }
    }

    // Keeps the first recorded consent time; it writes only when none is stored (0).
    private void initConsentDate() {
        try {
            SharedPreferences prefs = this.activity.getSharedPreferences("MWAds", 0);
            if (prefs == null) {
                return;
            }
            this.consentDate = prefs.getLong("MWAC2ConsentTime", 0L);
            if (this.consentDate == 0) {
                this.consentDate = System.currentTimeMillis();
                SharedPreferences.Editor editPrefs = prefs.edit();
                editPrefs.putLong("MWAC2ConsentTime", this.consentDate);
                editPrefs.commit();
            }
        } catch (Throwable t) {
            logCriticalError("exception with consentDate", t);
        }
    }

    // The string "phone" is Context.TELEPHONY_SERVICE. Falls back to the network operator name
    // when the SIM operator name is empty.
    private void getCarrierName(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService("phone");
            this.carrierName = manager.getSimOperatorName();
            if (this.carrierName == null || this.carrierName.length() == 0) {
                this.carrierName = manager.getNetworkOperatorName();
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    // Probes for the support library by calling into it; a missing class throws and is caught as
    // Throwable. The alert is skipped when nosupportalert is set or AdControl2.BuildType is 1.
    private void testForSupportV4() {
        try {
            LocalBroadcastManager.getInstance(this.activity);
            this.supportV4 = true;
        } catch (Throwable t) {
            logCriticalError("*** android support v4 is missing", t);
            this.supportV4 = false;
            if (!this.noSupportAlert && AdControl2.BuildType != 1) {
                errorAlert("The Android support V4 library is missing");
            }
        }
    }

    // Probes for recyclerview by constructing a PagerSnapHelper, with the same alert rules as the
    // v4 check.
    private void testForSupportV7Recycler() {
        try {
            new PagerSnapHelper();
            this.supportV7Recycler = true;
        } catch (Throwable t) {
            logCriticalError("*** android support recyclerview is missing or too low of a version", t);
            this.supportV7Recycler = false;
            if (!this.noSupportAlert && AdControl2.BuildType != 1) {
                errorAlert("The Android support recyclerview library is missing or not version 25.1.0 or later");
            }
        }
    }

    // Demographic internal ads are refused only for GDPR-subject users without consent.
    protected void allowDemographicAds() {
        if (this.subjectToGDPR && !this.consentObtained) {
            this.allowDemoAds = false;
        } else {
            this.allowDemoAds = true;
        }
    }
    // Loads optional internal ads from the mwinternalads.json asset into the parallel lists.
    // Missing landscape and tablet creatives fall back to the portrait creative, and missing
    // alternate-click, attribution and impression urls become empty strings so indexes line up.
    // Any failure, including a missing asset, leaves newStyleInternalAd false.
    private void initNewStyleInternalAds() {
        this.newStyleInternalAd = false;
        try {
            InputStream inputStream = this.activity.getAssets().open("mwinternalads.json");
            if (inputStream == null) {
                return;
            }
            String jsonString = AdParams2.getJSONString(inputStream);
            JSONObject newInternalObj = new JSONObject(jsonString);
            inputStream.close();
            JSONArray internalAdsArray = newInternalObj.getJSONArray("ads");
            if (internalAdsArray == null) {
                log("cannot find ads element in mwinternalads.json");
                return;
            }
            this.internalCreative = new ArrayList<>();
            this.internalCreativeLandscape = new ArrayList<>();
            this.internalCreativeTablet = new ArrayList<>();
            this.internalCreativeTabletLandscape = new ArrayList<>();
            this.newInternalClickURL = new ArrayList<>();
            this.newInternalAltClickURL = new ArrayList<>();
            this.newInternalKochavaURL = new ArrayList<>();
            this.newInternalImpressionURL = new ArrayList<>();
            for (int n = 0; n < internalAdsArray.length(); n++) {
                JSONObject internalAdObj = internalAdsArray.getJSONObject(n);
                if (internalAdObj.has("creative")) {
                    this.internalCreative.add(internalAdObj.getString("creative"));
                }
                if (internalAdObj.has("lcreative")) {
                    this.internalCreativeLandscape.add(internalAdObj.getString("lcreative"));
                } else {
                    this.internalCreativeLandscape.add(internalAdObj.getString("creative"));
                }
                if (internalAdObj.has("creativeTablet")) {
                    this.internalCreativeTablet.add(internalAdObj.getString("creativeTablet"));
                } else {
                    this.internalCreativeTablet.add(internalAdObj.getString("creative"));
                }
                if (internalAdObj.has("lcreativeTablet")) {
                    this.internalCreativeTabletLandscape.add(internalAdObj.getString("lcreativeTablet"));
                } else {
                    this.internalCreativeTabletLandscape.add(internalAdObj.getString("creative"));
                }
                if (internalAdObj.has("clickurl")) {
                    this.newInternalClickURL.add(internalAdObj.getString("clickurl"));
                }
                try {
                    String altClick = internalAdObj.getString("altclickurl");
                    this.newInternalAltClickURL.add(altClick);
                } catch (JSONException e) {
                    this.newInternalAltClickURL.add("");
                }
                try {
                    String kochavaURL = internalAdObj.getString("kochavaurl");
                    this.newInternalKochavaURL.add(kochavaURL);
                } catch (JSONException e2) {
                    this.newInternalKochavaURL.add("");
                }
                try {
                    String impURL = internalAdObj.getString("impurl");
                    this.newInternalImpressionURL.add(impURL);
                } catch (JSONException e3) {
                    this.newInternalImpressionURL.add("");
                }
            }
            this.newStyleInternalAd = true;
        } catch (Throwable th) {
            this.newStyleInternalAd = false;
        }
    }
    // Loads internal rewarded videos from mwinternalvideo.json in the same way and reloads
    // internalVideoNbr so the rotation continues. There is no success flag;
    // displayInternalRewardedAd instead checks for an empty creative list.
    private void initInternalVideoAds() {
        try {
            InputStream inputStream = this.activity.getAssets().open("mwinternalvideo.json");
            if (inputStream == null) {
                return;
            }
            String jsonString = AdParams2.getJSONString(inputStream);
            JSONObject internalVideoRoot = new JSONObject(jsonString);
            inputStream.close();
            JSONArray internalVideoArray = internalVideoRoot.getJSONArray("videos");
            if (internalVideoArray == null) {
                log("cannot find video elements in mwinternalvideo.json");
                return;
            }
            this.internalVideoCreative = new ArrayList<>();
            this.internalVideoClickURL = new ArrayList<>();
            this.internalVideoKochavaURL = new ArrayList<>();
            this.internalVideoImpressionURL = new ArrayList<>();
            for (int n = 0; n < internalVideoArray.length(); n++) {
                JSONObject internalVideoObj = internalVideoArray.getJSONObject(n);
                if (internalVideoObj.has("creative")) {
                    this.internalVideoCreative.add(internalVideoObj.getString("creative"));
                }
                if (internalVideoObj.has("clickurl")) {
                    this.internalVideoClickURL.add(internalVideoObj.getString("clickurl"));
                }
                try {
                    String kochavaURL = internalVideoObj.getString("kochavaurl");
                    this.internalVideoKochavaURL.add(kochavaURL);
                } catch (JSONException e) {
                    this.internalVideoKochavaURL.add("");
                }
                try {
                    String impURL = internalVideoObj.getString("impurl");
                    this.internalVideoImpressionURL.add(impURL);
                } catch (JSONException e2) {
                    this.internalVideoImpressionURL.add("");
                }
                SharedPreferences prefs = this.activity.getSharedPreferences("MWAds", 0);
                this.internalVideoNbr = prefs.getInt("internalVideoNbr", -1);
            }
        } catch (Throwable th) {
            log("mwinternalvideo.json error");
        }
    }

    // If the thread cannot start, the flag is set at once so paramsChanged does not wait.
    private void checkLimitAdTracking() {
        try {
            Thread limitAdThread = new Thread(this.TrackingEnabledTask);
            limitAdThread.setPriority(10);
            limitAdThread.start();
        } catch (Throwable t) {
            this.limitAdTrackingSet = true;
            t.printStackTrace();
        }
    }

    // Starts the last saved backup adapter before any configuration arrives, so a first ad can
    // load early. The file holds the adapter's params JSON, whose class name is resolved in this
    // package; AdMob classes are refused. A missing file is the normal first-run case and is
    // ignored; other failures clear backupSource and rapidAdDelay.
    private void initRapidAds() {
        try {
            if (this.testMode) {
                return;
            }
            InputStream inputStream = this.activity.openFileInput(RapidAdInfoFile);
            if (inputStream != null) {
                String jsonString = AdParams2.getJSONString(inputStream);
                inputStream.close();
                JSONObject rapidAdObj = new JSONObject(jsonString);
                log("initRapidAds: " + rapidAdObj.toString());
                String cn = rapidAdObj.getString("class");
                if (cn.contains("AdMob")) {
                    log("rapid ads cannot use AdMob");
                    return;
                }
                // Reflection: the class must exist in this package with a public no-argument
                // constructor.
                MWAdNetAdapter source = (MWAdNetAdapter) Class.forName("com.cyreno.advertising." + cn).newInstance();
                source.init(this, this.activity, rapidAdObj, false);
                if (source.unusable) {
                    return;
                }
                try {
                    SharedPreferences prefs = this.activity.getSharedPreferences("MWAds", 0);
                    this.rapidAdDelay = prefs.getInt("rapidaddelay", 0);
                } catch (Throwable th) {
                }
                log("rapidAdDelay=" + this.rapidAdDelay);
                this.backupSource = source;
                source.backup = true;
                // Starts fresh source collections holding only this adapter. processSources later
                // appends to them, and its duplicate check tolerates the backup appearing again.
                this.sources = new ArrayList<>();
                this.sourcesByName = new HashMap<>();
                this.sourcesByName.put(source.sourceName, source);
                boolean netStarted = source.startNet();
                if (netStarted) {
                    this.sources.add(source);
                    source.enabled = true;
                    this.deadmanTime = 62000;
                    this.rapidAdInit = true;
                    // Requests the backup ad now rather than waiting for activation.
                    requestBackup();
                }
            }
        } catch (FileNotFoundException e) {
        } catch (Throwable t) {
            t.printStackTrace();
            this.backupSource = null;
            this.rapidAdDelay = 0;
        }
    }

    public void setAlertOnErrors(boolean turnOn) {
        this.alertOnErrors = turnOn;
    }

    // Registers for every activity's lifecycle events; each callback compares against
    // this.activity, so only the host drives pause, resume, start and stop.
    private void setupLifecycleCallbacks() {
        try {
            Application application = this.activity.getApplication();
            application.registerActivityLifecycleCallbacks(this);
            application.registerComponentCallbacks(this);
        } catch (Throwable th) {
            logCriticalError("setupLifecycleCallbacks", th);
        }
    }

    // Only matters while a resource-based internal ad is showing; switchOrientation returns
    // otherwise.
    @Override // android.content.ComponentCallbacks
    public void onConfigurationChanged(Configuration newConfig) {
        switchOrientation(newConfig.orientation);
    }

    // Unregisters so a destroyed host stops receiving callbacks, then saves pending ad history.
    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityDestroyed(Activity activity) {
        if (activity == this.activity) {
            try {
                Application application = this.activity.getApplication();
                application.unregisterActivityLifecycleCallbacks(this);
                application.unregisterComponentCallbacks(this);
            } catch (Throwable th) {
            }
            adcDestroy(this.activity);
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityPaused(Activity activity) {
        if (activity == this.activity) {
            this.activityActive = false;
            adcPause();
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityResumed(Activity activity) {
        if (activity == this.activity) {
            this.activityActive = true;
            adcResume();
        }
    }

    // currentActivity is updated before the host check, so it follows every started activity.
    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityStarted(Activity activity) {
        this.currentActivity = activity;
        if (activity == this.activity) {
            this.activityActive = true;
            onStart();
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityStopped(Activity activity) {
        if (activity == this.activity) {
            this.activityActive = false;
            onStop();
        }
    }

    Handler getHandler() {
        return this.handler;
    }

    private void showAlert(String msg) {
        try {
            AlertDialog build = new AlertDialog.Builder(this.activity).setMessage(msg).setTitle("AdControl").setCancelable(true).setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override // android.content.DialogInterface.OnClickListener
                public void onClick(DialogInterface dialog, int id) {
                }
            }).create();
            build.show();
        } catch (Throwable th) {
        }
    }

    // Dialogs must be created on the main thread, so calls from other threads go through
    // runOnUiThread; all failures are ignored.
    protected void errorAlert(final String msg) {
        try {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                showAlert(msg);
            } else {
                this.activity.runOnUiThread(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        MWAdNetController.this.showAlert(msg);
                    }
                });
            }
        } catch (Throwable th) {
        }
    }

    protected void logConfigError(String error) {
        if (this.configError == null) {
            this.configError = new StringBuffer(error);
        } else {
            this.configError.append("\n" + error);
        }
        Log.e("CONFIGURATION ERROR", error);
    }

    // Logs, optionally alerts, and also sends a debug event when ac2Events is on.
    protected void logError(String error) {
        Log.e("MWAdNetController", error);
        if (this.alertOnErrors) {
            errorAlert(error);
        }
        sendAC2Event(error);
    }

    // Logs the message three times and appends it to criticalError. It prints the stack trace,
    // alerts in test mode or when alerts are on, and sends a debug event carrying the exception
    // message.
    public void logCriticalError(String error, Throwable t) {
        for (int n = 0; n < 3; n++) {
            Log.e("MWAdNetController", "*CRITICAL ERROR:" + error);
        }
        if (this.criticalError == null) {
            this.criticalError = new StringBuffer(error);
        } else {
            this.criticalError.append("\n" + error);
        }
        if (this.testMode || this.alertOnErrors) {
            if (t != null) {
                t.printStackTrace();
            }
            errorAlert(error);
        } else if (t != null) {
            t.printStackTrace();
        }
        if (t != null) {
            sendAC2Event("*CRITICAL ERROR:" + error + " - " + t.getMessage());
        } else {
            sendAC2Event("*CRITICAL ERROR:" + error);
        }
    }

    protected void log(String message) {
        if (logging) {
            Log.d("MWAdNetController", message);
        }
    }

    protected boolean isNetDisabled(String netName) {
        if (this.disabledNets == null || this.disabledNets.get(netName) == null) {
            return false;
        }
        return true;
    }

    // Longer side of the whole display in pixels, system bars included, so the value is the same
    // in both orientations. Before API 17 it calls the hidden getRawHeight by reflection; any
    // failure returns 0.
    public int getRawScreenHeight() {
        try {
            Display display = this.activity.getWindowManager().getDefaultDisplay();
            int height = 0;
            if (Build.VERSION.SDK_INT >= 17) {
                Point size = new Point();
                display.getRealSize(size);
                height = size.x > size.y ? size.x : size.y;
            } else {
                Method mGetRawH = Display.class.getMethod("getRawHeight", new Class[0]);
                Object currentScreenSizeObj = mGetRawH.invoke(display, new Object[0]);
                height = ((Integer) currentScreenSizeObj).intValue();
            }
            return height;
        } catch (Throwable t) {
            t.printStackTrace();
            return 0;
        }
    }

    // Shorter side of the whole display in pixels, read the same way; any failure returns 0.
    public int getRawScreenWidth() {
        try {
            Display display = this.activity.getWindowManager().getDefaultDisplay();
            int width = 0;
            if (Build.VERSION.SDK_INT >= 17) {
                Point size = new Point();
                display.getRealSize(size);
                width = size.x < size.y ? size.x : size.y;
            } else {
                Method mGetRawW = Display.class.getMethod("getRawWidth", new Class[0]);
                Object currentScreenSizeObj = mGetRawW.invoke(display, new Object[0]);
                width = ((Integer) currentScreenSizeObj).intValue();
            }
            return width;
        } catch (Throwable t) {
            t.printStackTrace();
            return 0;
        }
    }

    // Prefers the raw value and keeps the metrics height only when the raw value is 0, so on API
    // 17 and later this is the long side, not the current height.
    public int calculateHeight() {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int height = metrics.heightPixels;
            if (Build.VERSION.SDK_INT >= 11) {
                int rawHeight = getRawScreenHeight();
                if (rawHeight > 0) {
                    height = rawHeight;
                }
            }
            return height;
        } catch (Throwable th) {
            return 0;
        }
    }

    // Prefers the raw value, so on API 17 and later this is the short side whatever the
    // orientation.
    public int calculateWidth() {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            if (Build.VERSION.SDK_INT >= 11) {
                int rawWidth = getRawScreenWidth();
                if (rawWidth > 0) {
                    width = rawWidth;
                }
            }
            return width;
        } catch (Throwable th) {
            return 0;
        }
    }

    // Diagonal in inches using densityDpi for both axes. E.g. 1200 x 1920 at 240 dpi gives
    // sqrt(1440000 + 3686400) / 240 = 2264 / 240, about 9.4. Any failure returns -1, which
    // isTablet reads as not a tablet.
    public double calculateScreenDiagonal() {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            double dpi = metrics.densityDpi;
            int width = calculateWidth();
            int height = calculateHeight();
            return Math.sqrt((height * height) + (width * width)) / dpi;
        } catch (Throwable th) {
            return -1.0d;
        }
    }

    // A tablet needs a diagonal of at least 7 inches, a short side of at least 768 dp and a long
    // side of at least 90% of 1024 dp. E.g. at density 2.0, 1536 x 2048 passes: 1536 is not below
    // 1536 and 2048 is not below 1843.2.
    public boolean isTablet() {
        try {
            double diag = calculateScreenDiagonal();
            if (diag < 7.0d) {
                return false;
            }
            int width = calculateWidth();
            int height = calculateHeight();
            int shortSide = width;
            int longSide = height;
            if (width > height) {
                shortSide = height;
                longSide = width;
            }
            DisplayMetrics metrics = new DisplayMetrics();
            this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            if (shortSide < 768.0f * metrics.density) {
                return false;
            }
            if (longSide < metrics.density * 1024.0f * 0.9d) {
                return false;
            }
            return true;
        } catch (Throwable th) {
            return false;
        }
    }

    // A source is started only when something will use it: an active tier, any tier, the backup
    // role, the Amazon bidder role, the backup list, or test mode. Null or unusable sources are
    // never started.
    private boolean shouldStartSource(MWAdNetAdapter source) {
        if (source == null || source.unusable) {
            return false;
        }
        if (source.activeTier != null) {
            return true;
        }
        if (source.tiers != null && source.tiers.size() > 0) {
            return true;
        }
        if (source == this.backupSource) {
            return true;
        }
        if (source == this.amazonBidderAdapter) {
            return true;
        }
        if ((this.backups != null && this.backups.contains(source)) || this.testMode) {
            return true;
        }
        return false;
    }


	//
	// Life Cycle Stuff
	//
	public void activateSources()
	{
		// Starts each needed adapter through startNet in slices of at most activateLimit ms. When
		// a slice runs long it saves activateSourcesPosition, reposts ActivateOnUITask after 25 ms
		// and returns. Failed adapters are removed only after the last slice, and then, outside
		// test mode, the first requests are scheduled and ready is set.
		long startTime = System.currentTimeMillis();
		MWAdNetAdapter adapter = null;
		boolean success;

		log("activateSources");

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

			// Skipped sources still advance the position and count toward the time slice.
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
				// Already running, e.g. the rapid backup started by initRapidAds, so startNet is
				// not called again.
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

		// Staggered first requests: bidder at 20 ms, backup and tiers at 25 ms, default rewarded
		// tier at 1 s.
		if(!testMode)
		{
			_startRequestProcess = true;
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

			// Replays activateReward for tiers the app activated before sources were ready; a copy
			// is iterated because activateReward adds to the original list.
			if(rewardedTiersThatHaveCalledActivate != null)
			{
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


		// With analytics on, a limited-tracking user is reported once per activation with country
		// (99 when unknown), OS release and model.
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

		// Resets the resume state so the next activation pass starts from the first source.
		activateSourcesPosition = 0;
		activateRemoveSources = null;
		log("activateSources finished");
	}

	// Keeps the current backup if it already has or is loading an ad. Otherwise, once ready, it
	// picks backups[backupIdx], wrapping to 0 past the end, and requests an ad if that source is
	// enabled and idle. Before ready, only a backup preset by initRapidAds can be requested.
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

	// Starts requests on the first tier that accepts them, in priority order, and stops there;
	// later tiers are reached through tierFinished. If none starts, one retry is scheduled 5 s
	// later.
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

	// Moves to the tier after tryTier, wrapping to the first, and starts the first one that
	// accepts requests. It tries at most tiers.size() tiers; e.g. with three tiers, finishing
	// index 2 tries 0, then 1, then 2 again.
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

	// Disables the adapter and detaches it from its tiers and the backup list; it stays in
	// sources. The loop runs once per tier the adapter had, each time calling removeAdapter on
	// whichever tier is first in adNetAdapter.tiers, and skips calls once that list is empty.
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


	// May run on the UI thread or on the DelayParamsTask thread; activation is posted so it still
	// reaches the UI thread.
	private void finishParamsChanged()
	{
		log("finishParamsChanged");

		// check for new day
		initNewDay();
		processParams();
		// Discards any half-finished activation pass so the new configuration activates from the
		// first source.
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
		// Only the first call per configuration is processed, and the crash flag is cleared to
		// mark that parameters arrived. If the tracking lookup is still running, the rest moves to
		// DelayParamsTask on a new thread; if that thread cannot start, processing continues here.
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
		// Name lookups cover every configured adapter, unusable ones included; unknown names give
		// null.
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

	// Pretty-prints the adapter's params with a two-space indent; an unknown name, missing params
	// or failure gives (None).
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


	// stopTime is recorded even when the rest is skipped, so reinitialization timing always
	// measures from the latest pause. During an internal ad (adStopStart) adapters are left
	// running. Adapters whose onPause throws are taken out of service before every tier is paused.
	protected void adcPause()
	{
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

	// The first resume after an internal ad closes the adStopStart window and is skipped, matching
	// the skipped pause.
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

	// True only when the reinitialize option is on and the app stayed stopped longer than that
	// period; e.g. reinitialize 15 means more than 900000 ms.
	private boolean shouldReinitialize()
	{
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

	// Throws away sources, tiers and configuration-derived state and starts over with a new
	// AdParams2, as if freshly constructed. Pending handler tasks are cancelled first so none of
	// them run against cleared fields. The old loader's listeners and timeout move to the new one,
	// and impression depths restart at 0.
	private void reinitialize()
	{
		try { handler.removeCallbacksAndMessages(null); } catch(Throwable ignored) {}

		startTime = System.currentTimeMillis();
		stopTime = 0;
		configError = null;
		criticalError = null;
		sources = null;
		sourcesByName = new HashMap<>();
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
			if(bannerTier != null)
			{
				// Banner views are cleared through UnityAdControl for Unity builds and directly
				// otherwise, before the tier reference is dropped.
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

		// May restart the saved backup adapter right away, before the new parameters load.
		initRapidAds();
		AdParams2 prev = adParams;
		adParams = new AdParams2(activity, paramsName);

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

	// While an internal ad activity is up this is skipped but recorded, so onStop can tell the
	// window is closing. A stop longer than reinitializePeriod triggers a full reinitialize
	// instead of restarting tiers.
	private void onStart()
	{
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

	// A stop during adStopStart is ignored until an onStart has been seen; after that, this stop
	// ends the window and is handled normally.
	private void onStop()
	{
		stopTime = System.currentTimeMillis();

		if(adStopStart)
		{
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

		// History is written on every stop, not only when the host is destroyed.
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

			// Resets the batch counter and uploads pending events as the app goes to the
			// background.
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


    // Writes up to 8 request entries, 4 display entries and 3 banner and native entries under
    // indexed keys, and clears needSave before committing.
    protected void saveLastAdNets()
    {
        try {
            if (!needSave)
                return;
            SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            int max = adDisplayRequestArray.size();
            if (max > 8)
                max = 8;
            for (int i = 0; i < max; i++)
                editor.putString("LastAdNet" + i, adDisplayRequestArray.get(i));
            max = adDisplayArray.size();
            if (max > 4)
                max = 4;
            for (int i = 0; i < max; i++)
                editor.putString("LastDNet" + i, adDisplayArray.get(i));
            if (lastBannerAdNet != null && lastBannerAdNet.size() > 0) {
                max = lastBannerAdNet.size();
                if (max > 3)
                    max = 3;
                for (int i = 0; i < max; i++)
                    editor.putString("LastBannerNet" + i, lastBannerAdNet.get(i));
            }
            if (lastNativeAdNet != null && lastNativeAdNet.size() > 0) {
                max = lastNativeAdNet.size();
                if (max > 3)
                    max = 3;
                for (int i = 0; i < max; i++)
                    editor.putString("LastNativeNet" + i, lastNativeAdNet.get(i));
            }
            needSave = false;
            editor.commit();
        } catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    // Reads the indexed keys back and skips missing ones. lastBannerAdNet and lastNativeAdNet must
    // already exist; the constructor creates them before calling this.
    private void loadLastAdNets()
    {
        try
        {
            adDisplayRequestArray = new ArrayList<>();
            adDisplayArray = new ArrayList<>();
            SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            if (prefs == null)
                return;
            String str;
            for (int i = 0; i < 8; i++) {
                str = prefs.getString("LastAdNet"+i, null);
                if (str != null)
                    adDisplayRequestArray.add(str);
            }
            for (int i = 0; i < 4; i++) {
                str = prefs.getString("LastDNet" + i, null);
                if (str != null)
                    adDisplayArray.add(str);
            }
            for (int i = 0; i < 8; i++) {
                str = prefs.getString("LastBannerNet" + i, null);
                if (str != null)
                    lastBannerAdNet.add(str);
            }
            for (int i = 0; i < 8; i++) {
                str = prefs.getString("LastNativeNet" + i, null);
                if (str != null)
                    lastNativeAdNet.add(str);
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    private void setCrashFlag(int count)
    {
        try
        {
            SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("CrashFlag", count);
            editor.commit();
        }
        catch (Throwable e)
        {
        }
    }

    private int getCrashFlag()
    {
        int count = 0;
        try
        {
            SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            if (prefs == null)
                return count;
            count = prefs.getInt("CrashFlag", 0);
        }
        catch (Throwable e)
        {
        }
        return count;
    }

    // Forwards to the app only when analytics is on and the activity implements MWAdEvents; app
    // exceptions are swallowed.
    protected void logEvent(String event)
    {
        if (!analytics)
            return;
        try {
            if (mwActivity instanceof MWAdEvents)
                ((MWAdEvents)mwActivity).logAdEvent(event, null);
        }
        catch (Throwable e)
        {
        }

    }

    protected void logEvent(String event, HashMap eventDef)
    {
        if (!analytics)
            return;
        try {
            if (mwActivity instanceof MWAdEvents)
                ((MWAdEvents)mwActivity).logAdEvent(event, eventDef);
        }
        catch (Throwable e)
        {
        }

    }

    // Formats epoch millis in GMT as yyyy-MM-dd HH:mm:ss +0000; 0 means now, and any failure gives
    // a single space.
    private String formatDate(long time)
    {
        try
        {
            if (time == 0)
                time = System.currentTimeMillis();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date = new Date(time);
            return formatter.format(date);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            return " ";
        }

    }

    // Answers already in memory are kept; only missing gender and age are reloaded, while ask
    // counts always come from storage.
    private void loadDemoData()
    {
        try
        {
            SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            if (mwGender == null)
                mwGender = prefs.getString("MWGender", null);
            if (mwAgeRange == null)
                mwAgeRange = prefs.getString("MWAgeRange", null);
            genderAskCount = prefs.getInt("MWGenderAskCount", 0);
            ageAskCount = prefs.getInt("MWAgeAskCount", 0);
        }
        catch (Throwable e)
        {
        }

    }

    // MARK: - Util methods

    protected String getCachedAdInfo()
    {
        // Lists each source with a ready ad as source, ad id, response info and price when above
        // 0, each ending in "; ". A null sources list throws, and the exception message is
        // returned instead.
        StringBuilder builder = new StringBuilder();
        try
        {
            for (int i = 0; i < sources.size(); i++) {
                MWAdNetAdapter adt = sources.get(i);
                if (adt.isAdReady()) {
                    builder.append("source=" + adt.sourceName);
                    if (adt.adID != null)
                        builder.append(" ad id=" + adt.adID);
                    String info = adt.getAdResponseInfo();
                    if (info != null)
                        builder.append(" response info=" + info);
                    double price = adt.getAdPrice();
                    if (price > 0)
                        builder.append(" price=" + price);
                    builder.append("; ");
                }
            }
            return builder.toString();
        }
        catch (Throwable e)
        {
            return "Exception getting cache info:" + e.getLocalizedMessage();
        }
    }

    // Creates the queue and its single consumer thread at most once, only in background mode, and
    // never after events were turned off by a failure.
    private void setupMWESThread()
    {
        try {
            log("setupMWESThread");
            if (swEvents == -1)
                return;
            if (mwesQueue != null || !mwesBackground)
                return;
            mwesQueue = new LinkedBlockingQueue<>();
            Thread mwesThread = new Thread(MWESTask);
            mwesThread.setPriority(Thread.NORM_PRIORITY);
            mwesThread.start();
        } catch (Throwable e)
        {
            swEvents = -1;
            ac2Events = false;
            logCriticalError("Exception in setupMWESThread", e);
        }
    }

    // Event values are Base64 encoded from UTF-8 without line breaks; on failure the raw string is
    // returned.
    private String base64Encode(String str)
    {
        try
        {
            byte[] data = str.getBytes("UTF-8");
            return Base64.encodeToString(data, Base64.NO_WRAP);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            return str;
        }
    }

    // Stamps every event with service name and session id, plus build and version fields for the
    // ad service. It then queues the event for the background thread or adds it on the caller's
    // thread. Any exception turns ad and debug events off for the rest of the session.
    protected void addMWESEvent(HashMap<String,Object> params, String service)
    {
        try
        {
            if (mwesQueue == null && mwesBackground)
                setupMWESThread();
            if (swEvents == -1)
                return;
            params.put("mwes_service_name", service);
            if (eventSessionID == null)
                eventSessionID = UUID.randomUUID().toString();
            params.put("ac2_session_id", eventSessionID);
            if (service.equals(AC2SWSERVICE))
            {
                params.put("adparams_build", adparams_build);
                params.put("ac2_version", "3.2.9");
                params.put("obv", "1.1");
            }
            // Read once into a local so the null check and the put use the same queue.
            LinkedBlockingQueue<HashMap<String, Object>> queue = mwesQueue;
            if (queue != null && mwesBackground)
                queue.put(params);
            else
                addMWESEventReal(params);
        } catch (Throwable e)
        {
            swEvents = -1;
            ac2Events = false;
            logCriticalError("Exception in addMWESEvent", e);
        }
    }

    // Counts events and uploads after every 50; e.g. the 50th event resets eventCount to 0 and
    // calls uploadEvents.
    private void addMWESEventReal(HashMap<String,Object> params)
    {
        try
        {
            eventCount++;
            MWESController.addEvent(params, swTable);
            if (eventCount >= 50) {
                eventCount = 0;
                MWESController.uploadEvents();
            }
        }
        catch (Throwable e)
        {
            swEvents = -1;
            ac2Events = false;
            logCriticalError("Exception in addMWESEvent", e);
        }
    }

    // Accepts banner, native, rewarded, offerwall and interstitial. Other values are logged but
    // still encoded and sent, while null returns null.
    private String verifySWType(String type)
    {
        if (type == null)
        {
            logCriticalError("SW type is null", null);
            return null;
        }
        else if (!type.equals("banner") && !type.equals("native") && !type.equals("rewarded") && !type.equals("offerwall") && !type.equals("interstitial"))
            logCriticalError("SW invalid type: " + type, null);
        return base64Encode(type);
    }

    // With swEvents 0 an event is sent only if its name, here sdk_init, appears in eventList;
    // every event builder below applies the same filter.
    protected void addSWSDKInitEvent(MWAdNetAdapter src, String error, String name, String version)
    {
        try
        {
            if (swEvents == 0)
            {
                if (eventList == null || eventList.size() == 0)
                    return;
                if (!eventList.contains("sdk_init"))
                    return;
            }
            HashMap<String, Object> params = new HashMap<>();
            params.put("mwes_session_event", SDK_INIT);
            params.put("sdk_start_time", formatDate(src.sdkStartTime));
            params.put("partner_response_time", src.sdkInitTime);
            params.put("partner_sdk", name);
            params.put("partner_sdk_version", version);
            if (error != null)
                params.put("partner_response_error_code", error);
            addMWESEvent(params, AC2SWSERVICE);
        }
        catch (Throwable e)
        {
            logCriticalError("Exception in addSWImpressonEvent", e);
        }
    }

    // Builds an impression event with type, placement, source and tier (*INTERNAL for a null
    // source, *BACKUP for the backup), real price, floor and impression depth. Interstitial and
    // rewarded impressions also upload pending events right away.
    protected void addSWImpressionEvent(String adtype, MWAdNetAdapter src)
    {
        try
        {
            if (swEvents == 0)
            {
                if (eventList == null || eventList.size() == 0)
                    return;
                if (!eventList.contains("ad_impression"))
                    return;
            }
            HashMap<String, Object> params = new HashMap<>();
            params.put("mwes_session_event", AD_IMPRESSION);
            params.put(AD_TYPE, verifySWType(adtype));
            // Interstitial and rewarded share placement, while banner and native each have their
            // own placement field.
            if (placement != null && (adtype.equals("interstitial") || adtype.equals("rewarded")))
                params.put(GAME_AD_PLACEMENT, placement);
            if (placementBanner != null && adtype.equals("banner"))
                params.put(GAME_AD_PLACEMENT, placementBanner);
            if (placementNative != null && adtype.equals("native"))
                params.put(GAME_AD_PLACEMENT, placementNative);
            if (src == null) {
                params.put(AD_TIER, base64Encode("*INTERNAL"));
                params.put(AD_SOURCE, base64Encode("*INTERNAL"));
            }
            else {
                params.put("partner_sdk_version", src.getSDKVersion());
                params.put(AD_SOURCE, base64Encode(src.sourceName));
                if (src == backupSource)
                    params.put(AD_TIER, base64Encode("*BACKUP"));
                else if (src.activeTier != null)
                    params.put(AD_TIER, base64Encode(src.activeTier.name));
                else
                    params.put(AD_TIER, base64Encode("*UNKNOWN"));
                // Price is sent only when above 0; a floor of 0 or less is sent as "0.0".
                double price = src.getRealPrice();
                if (price > 0)
                    params.put(AD_PRICE, base64Encode(String.valueOf(price)));
                String priceFloor = src.priceFloorString;
                if (src.priceFloor > 0.0)
                    params.put(AD_PRICE_FLOOR, base64Encode(priceFloor));
                else
                    params.put(AD_PRICE_FLOOR, base64Encode("0.0"));
                // Depth is the slot most recently published by incNextSlot for this ad type;
                // offerwall and unknown types send 0.
                int impDepth = 0;
                switch (adtype) {
                    case "interstitial":
                        impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
                        break;
                    case "rewarded":
                        impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED);
                        break;
                    case "banner":
                        impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER);
                        break;
                    case "native":
                        impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE);
                        break;
                }
                params.put(AD_IMP_DEPTH, impDepth);
                src.addInfoToSWEvent(params);
            }
            addMWESEvent(params, AC2SWSERVICE);
            if ((adtype.equals("interstitial") || adtype.equals("rewarded")) && eventCount > 0) {
                eventCount = 0;
                MWESController.uploadEvents();
            }
        }
        catch (Throwable e)
        {
            logCriticalError("Exception in addSWImpressonEvent", e);
        }
    }

    // Like the impression event but sent before showing, without price, and with the bidder name
    // when the adapter reports one; only interstitial and rewarded placements are added.
    protected void addSWDisplayAttemptEvent(String adtype, MWAdNetAdapter src)
    {
        try
        {
            if (swEvents == 0)
            {
                if (eventList == null || eventList.size() == 0)
                    return;
                if (!eventList.contains("ad_display_attempt"))
                    return;
            }
            HashMap<String, Object> params = new HashMap<>();
            params.put("mwes_session_event", AD_DISPLAY_ATTEMPT);
            params.put(AD_TYPE, verifySWType(adtype));
            if (placement != null && (adtype.equals("interstitial") || adtype.equals("rewarded")))
                params.put(GAME_AD_PLACEMENT, placement);
            if (src == null) {
                params.put(AD_TIER, base64Encode("*INTERNAL"));
                params.put(AD_SOURCE, base64Encode("*INTERNAL"));
            }
            else {
                params.put("partner_sdk_version", src.getSDKVersion());
                params.put(AD_SOURCE, base64Encode(src.sourceName));
                if (src == backupSource)
                    params.put(AD_TIER, base64Encode("*BACKUP"));
                else if (src.activeTier != null)
                    params.put(AD_TIER, base64Encode(src.activeTier.name));
                else
                    params.put(AD_TIER, base64Encode("*UNKNOWN"));
                String priceFloor = src.priceFloorString;
                if (src.priceFloor > 0.0)
                    params.put(AD_PRICE_FLOOR, base64Encode(priceFloor));
                else
                    params.put(AD_PRICE_FLOOR, base64Encode("0.0"));
                int impDepth = 0;
                switch (adtype) {
                    case "interstitial":
                        impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
                        break;
                    case "rewarded":
                        impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED);
                        break;
                    case "banner":
                        impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER);
                        break;
                    case "native":
                        impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE);
                        break;
                }
                params.put(AD_IMP_DEPTH, impDepth);
                if (src != null)
                {
                    String bidderName = src.bidderName();
                    if (bidderName != null && bidderName.length() > 0)
                        params.put(AD_BIDDER_NAME, bidderName);
                }
                src.addInfoToSWEvent(params);
            }
            addMWESEvent(params, AC2SWSERVICE);
        }
        catch (Throwable e)
        {
            logCriticalError("Exception in addSWDisplayAttemptEvent", e);
        }
    }

    // Impression depth is added even for internal ads here, unlike in the impression and click
    // events.
    protected void addSWCloseEvent(String adtype, MWAdNetAdapter src)
    {
        try
        {
            if (swEvents == 0)
            {
                if (eventList == null || eventList.size() == 0)
                    return;
                if (!eventList.contains("ad_close"))
                    return;
            }
            HashMap<String, Object> params = new HashMap<>();
            params.put("mwes_session_event", AD_CLOSE);
            params.put(AD_TYPE, verifySWType(adtype));
            if (placement != null && (adtype.equals("interstitial") || adtype.equals("rewarded")))
                params.put(GAME_AD_PLACEMENT, placement);
            if (placementBanner != null && adtype.equals("banner"))
                params.put(GAME_AD_PLACEMENT, placementBanner);
            if (placementNative != null && adtype.equals("native"))
                params.put(GAME_AD_PLACEMENT, placementNative);
            if (src == null) {
                params.put(AD_TIER, base64Encode("*INTERNAL"));
                params.put(AD_SOURCE, base64Encode("*INTERNAL"));
            }
            else {
                params.put("partner_sdk_version", src.getSDKVersion());
                params.put(AD_SOURCE, base64Encode(src.sourceName));
                if (src == backupSource)
                    params.put(AD_TIER, base64Encode("*BACKUP"));
                else if (src.activeTier != null)
                    params.put(AD_TIER, base64Encode(src.activeTier.name));
                else
                    params.put(AD_TIER, base64Encode("*UNKNOWN"));
                double price = src.getRealPrice();
                if (price > 0)
                    params.put(AD_PRICE, base64Encode(String.valueOf(price)));
                src.addInfoToSWEvent(params);
            }
            int impDepth = 0;
            switch (adtype) {
                case "interstitial":
                    impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
                    break;
                case "rewarded":
                    impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED);
                    break;
                case "banner":
                    impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER);
                    break;
                case "native":
                    impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE);
                    break;
            }
            params.put(AD_IMP_DEPTH, impDepth);
            addMWESEvent(params, AC2SWSERVICE);
        }
        catch (Throwable e)
        {
            logCriticalError("Exception in addSWCloseEvent", e);
        }
    }

    // AD_REQUEST: sent for the result of an adapter's ad load.
    protected void addSWRequestEvent(boolean noFill, String type, MWAdNetAdapter adapter) {
        try {
            if (swEvents == 0 && (eventList == null || eventList.size() == 0 || !eventList.contains("ad_request"))) {
                return;
            }
            // No-fill results are not reported while offline, so lost connectivity is not counted
            // as no fill; ISM adapters never send request events.
            if (noFill && !isNetAvail()) {
                return;
            }
            if (adapter.netName.equals("ISM")) {
                return;
            }
            HashMap<String, Object> eventData = new HashMap<>();
            eventData.put("mwes_session_event", AD_REQUEST);
            eventData.put("partner_sdk_version", adapter.getSDKVersion());
            eventData.put("partner_response_time", adapter.responseTime);
            eventData.put(AD_TYPE, verifySWType(type));
            eventData.put(AD_SOURCE, base64Encode(adapter.sourceName));
            if (adapter == backupSource) {
                eventData.put(AD_TIER, base64Encode("*BACKUP"));
                eventData.put("ad_tier_select", "U");
            } else if (adapter.activeTier != null) {
                eventData.put(AD_TIER, base64Encode(adapter.activeTier.name));
                eventData.put("ad_tier_select", adapter.activeTier.select);
            } else {
                eventData.put(AD_TIER, base64Encode("*UNKNOWN"));
                eventData.put("ad_tier_select", "U");
            }
            // requestMsg defaults to NO_FILL or SUCCESS only when the adapter set nothing else, so
            // it is never null further down.
            if (noFill) {
                if (adapter.requestMsg == null) {
                    adapter.requestMsg = "NO_FILL";
                }
            } else {

                if (adapter.requestMsg == null) {
                    adapter.requestMsg = "SUCCESS";
                }
                double price = adapter.getRealPrice();
                // Price is sent for successful loads except AdMob banners.
                if (price > 0.0 && (!(type.equals("banner")) || !(adapter.netName.equalsIgnoreCase("AdMob")))) {
                    eventData.put(AD_PRICE, base64Encode(String.valueOf(price)));

                }
            }
            String priceFloorString = adapter.priceFloorString;
            if (adapter.priceFloor > 0.0) {
                eventData.put(AD_PRICE_FLOOR, base64Encode(priceFloorString));
            } else {
                eventData.put(AD_PRICE_FLOOR, base64Encode("0.0"));
            }
            eventData.put(PARTNER_RESPONSE, adapter.requestMsg);
            if (adapter.requestMsg.equals("ERROR") && adapter.requestMsgError != null) {
                eventData.put("partner_response_error_code", adapter.requestMsgError);
            }
            int impDepth = 0;
            switch (type) {
                case "interstitial":
                    impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
                    break;
                case "rewarded":
                    impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED);
                    break;
                case "banner":
                    impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER);
                    break;
                case "native":
                    impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE);
                    break;
            }
            eventData.put(AD_IMP_DEPTH, impDepth);
            if (adapter.swAdRequestFloor > 0.0) {
                eventData.put(AD_REQUESTED_FLOOR, base64Encode(String.valueOf(adapter.swAdRequestFloor)));
            }
            // Per-request fields are cleared after reading, so the adapter's next request starts
            // clean.
            adapter.swAdRequestFloor = 0.0;
            if (adapter.swRefresh) {
                eventData.put("ad_refresh", "1");
                if (adapter.swRefreshOldPrice > 0.0) {
                    eventData.put(AD_REFRESH_OLD_PRICE, base64Encode(String.valueOf(adapter.swRefreshOldPrice)));
                }
            }
            adapter.swRefresh = false;
            adapter.swRefreshOldPrice = 0.0;
            addMWESEvent(eventData, AC2SWSERVICE);
        } catch (Throwable ex) {
            logCriticalError("Exception in addSWRequestEvent", ex);
        }
    }

    // AD_DISPLAY_NOFIL: sent when there is no ad to display for the given type.
    protected void addSWNofillEvent(String type) {
        try {
            if (swEvents == 0 && (eventList == null || eventList.size() == 0 || !eventList.contains("ad_display_nofill"))) {
                return;
            }
            HashMap<String, Object> eventData = new HashMap<>();
            eventData.put("mwes_session_event", AD_DISPLAY_NOFIL);
            eventData.put(AD_TYPE, verifySWType(type));
            if (placement != null && (type.equals("interstitial") || type.equals("rewarded"))) {
                eventData.put(GAME_AD_PLACEMENT, placement);
            }
            if (placementBanner != null && type.equals("banner")) {
                eventData.put(GAME_AD_PLACEMENT, placementBanner);
            }
            if (placementNative != null && type.equals("native")) {
                eventData.put(GAME_AD_PLACEMENT, placementNative);
            }

            int impDepth = 0;
            switch (type) {
                case "interstitial":
                    impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
                    break;
                case "rewarded":
                    impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED);
                    break;
                case "banner":
                    impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER);
                    break;
                case "native":
                    impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE);
                    break;
            }
            eventData.put(AD_IMP_DEPTH, impDepth);
            addMWESEvent(eventData, AC2SWSERVICE);
        } catch (Throwable ex) {
            logCriticalError("Exception in addSWNoFillEvent", ex);
        }
    }

    // AD_DISPLAY_ERROR: sent when an adapter fails to display its ad; the adapter
    // supplies source, tier and price floor info.
    protected void addSWDisplayErrorEvent(String type, MWAdNetAdapter adapter, String value) {
        try {
            if (swEvents == 0 && (eventList == null || eventList.size() == 0 || !eventList.contains("ad_display_error"))) {
                return;
            }
            HashMap<String, Object> eventData = new HashMap<>();
            eventData.put("mwes_session_event", AD_DISPLAY_ERROR);
            eventData.put("partner_sdk_version", adapter.getSDKVersion());
            eventData.put(AD_TYPE, verifySWType(type));

            if (placement != null && (type.equals("interstitial") || type.equals("rewarded"))) {
                eventData.put(GAME_AD_PLACEMENT, placement);
            }
            if (placementBanner != null && type.equals("banner")) {
                eventData.put(GAME_AD_PLACEMENT, placementBanner);
            }
            if (placementNative != null && type.equals("native")) {
                eventData.put(GAME_AD_PLACEMENT, placementNative);
            }

            eventData.put(AD_SOURCE, base64Encode(adapter.sourceName));
            if (adapter == backupSource) {
                eventData.put(AD_TIER, base64Encode("*BACKUP"));
            } else if (adapter.activeTier != null) {
                eventData.put(AD_TIER, base64Encode(adapter.activeTier.name));
            } else {
                eventData.put(AD_TIER, base64Encode("*UNKNOWN"));
            }
            if (value != null) {
                eventData.put(PARTNER_RESPONSE, value);
            } else {
                eventData.put(PARTNER_RESPONSE, "ERROR");
            }
            String priceFloorString = adapter.priceFloorString;
            if (adapter.priceFloor > 0.0) {
                eventData.put(AD_PRICE_FLOOR, base64Encode(priceFloorString));
            } else {
                eventData.put(AD_PRICE_FLOOR, base64Encode("0.0"));
            }
            int impDepth = 0;
            switch (type) {
                case "interstitial":
                    impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
                    break;
                case "rewarded":
                    impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED);
                    break;
                case "banner":
                    impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER);
                    break;
                case "native":
                    impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE);
                    break;
            }

            eventData.put(AD_IMP_DEPTH, impDepth);

            adapter.addInfoToSWEvent(eventData);
            addMWESEvent(eventData, AC2SWSERVICE);
        } catch (Throwable ex) {
            logCriticalError("Exception in addSWDisplayErrorEvent", ex);
        }
    }
    // AD_CLICK: sent when an ad is clicked; a null adapter stands for an internal ad.
    protected void addSWClickEvent(String type, MWAdNetAdapter adapter) {
        try {
            if (swEvents == 0 && (eventList == null || eventList.size() == 0 || !eventList.contains("ad_click"))) {
                return;
            }
            HashMap<String, Object> eventData = new HashMap<>();
            eventData.put("mwes_session_event", AD_CLICK);
            eventData.put(AD_TYPE, verifySWType(type));
            if (placement != null && (type.equals("interstitial") || type.equals("rewarded"))) {
                eventData.put(GAME_AD_PLACEMENT, placement);
            }
            if (placementBanner != null && type.equals("banner")) {
                eventData.put(GAME_AD_PLACEMENT, placementBanner);
            }
            if (placementNative != null && type.equals("native")) {
                eventData.put(GAME_AD_PLACEMENT, placementNative);
            }
            if (adapter == null) {
                eventData.put(AD_TIER, base64Encode("*INTERNAL"));
                eventData.put(AD_SOURCE, base64Encode("*INTERNAL"));
            } else {
                eventData.put("partner_sdk_version", adapter.getSDKVersion());
                eventData.put(AD_SOURCE, base64Encode(adapter.sourceName));
                if (adapter == backupSource) {
                    eventData.put(AD_TIER, base64Encode("*BACKUP"));
                } else if (adapter.activeTier != null) {
                    eventData.put(AD_TIER, base64Encode(adapter.activeTier.name));
                } else {
                    eventData.put(AD_TIER, base64Encode("*UNKNOWN"));
                }
                double price = adapter.getRealPrice();
                if (price > 0.0) {
                    eventData.put(AD_PRICE, base64Encode(String.valueOf(price)));
                }
                String priceFloorString = adapter.priceFloorString;
                if (adapter.priceFloor > 0.0) {
                    eventData.put(AD_PRICE_FLOOR, base64Encode(priceFloorString));
                } else {
                    eventData.put(AD_PRICE_FLOOR, base64Encode("0.0"));
                }
                int impDepth = 0;
                switch (type) {
                    case "interstitial":
                        impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
                        break;
                    case "rewarded":
                        impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED);
                        break;
                    case "banner":
                        impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER);
                        break;
                    case "native":
                        impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE);
                        break;
                }

                eventData.put(AD_IMP_DEPTH, impDepth);
                adapter.addInfoToSWEvent(eventData);
            }
            addMWESEvent(eventData, AC2SWSERVICE);
        } catch (Throwable ex) {
            logCriticalError("Exception in addSWClickEvent", ex);
        }
    }


    // Records a two-way price comparison: swadapter is the chosen source and adUnitAdapter the
    // other. Each is written as a Base64 name and price inside a JSON string.
    protected void addSWAuctionEvent(MWAdNetAdapter swadapter, MWAdNetAdapter adUnitAdapter) {
        try {
            if (swEvents == 0 && (eventList == null || eventList.size() == 0 || !eventList.contains("ac2_auction"))) {
                return;
            }
            if (swadapter == null || adUnitAdapter == null){
                return;
            }
            JSONObject jsonObj = new JSONObject();
            jsonObj.put(SELECTED_AD_ASOURCE, base64Encode(swadapter.sourceName));
            JSONArray jsonArray = new JSONArray();
            // get details of auction participants
            JSONObject auction = new JSONObject();
            auction.put(AD_SOURCEAD, base64Encode(swadapter.sourceName));
            auction.put(PRICE, base64Encode(String.valueOf(swadapter.getAdPrice())));
            jsonArray.put(auction);
            auction = new JSONObject();
            auction.put(AD_SOURCEAD, base64Encode(adUnitAdapter.sourceName));
            auction.put(PRICE, base64Encode(String.valueOf(adUnitAdapter.getAdPrice())));
            jsonArray.put(auction);
            jsonObj.put("ad_sources",jsonArray);

            HashMap<String, Object> eventData = new HashMap<>();
            eventData.put("mwes_session_event", AC2_AUCTION);
            eventData.put(AUCTION_DATA, jsonObj.toString());
            int impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
            // Auction events always report the interstitial impression depth
            eventData.put(AD_IMP_DEPTH, impDepth);
            addMWESEvent(eventData, AC2SWSERVICE);
        } catch (Throwable ex) {
            logCriticalError("Exception in addSWAuctionEvent", ex);
        }
    }

    // Debug events go to a separate AC2DebugEvents service and only when the ac2events option is
    // 1.
    protected void sendAC2Event(String info) {
        try {
            if (!ac2Events) {
                return;
            }
            HashMap<String, Object> eventData = new HashMap<>();
            eventData.put("mwes_session_event", "AC2Event");
            eventData.put("adparams_build", adparams_build);
            eventData.put("ac2info", info);
            eventData.put("ac2ver", "3.2.9");
            addMWESEvent(eventData, "AC2DebugEvents");
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    // Builds the per-ad analytics map passed to the app's logAdData after dismissal. Network ads
    // add network, tier, timing and ad-id details; internal ads add click, demographic,
    // connectivity and ad-block details. Both add price data and lifetime totals.
    protected void adDisplayEvent(MWAdNetAdapter adapter) {
        try {
            if (!(mwActivity instanceof MWAdEvents)) {
                return;
            }
            HashMap<String, Object> map = new HashMap<>();
            if (adapter != null && adapter.banners) {
                map.put("td_session_event", "Banner");
            } else if (adapter != null && adapter.nativeAds) {
                map.put("td_session_event", "NativeAd");
            } else if (adapter != null && adapter.rewarded) {
                map.put("td_session_event", "Rewarded");
            } else if (internalVideoShowing) {
                map.put("td_session_event", "Rewarded");
            } else {
                map.put("td_session_event", "Ad");
            }
            if (deviceAdvertisingID != null) {
                if (limitAdTracking) {
                    map.put("limittracking", "1");
                } else {
                    map.put("limittracking", "0");
                }
            }
            if (isWifiAvail()) {
                map.put("wifi", "Y");
            } else {
                map.put("wifi", "N");
            }
            map.put("displayed", "Y");
            if (adParams.getCountry() == null) {
                map.put("country", "99");
            } else {
                map.put("country", adParams.getCountry());
            }
            if (carrierName != null && carrierName.length() > 0) {
                map.put("carrier", carrierName);
            }
            // Slot is adsShown after the display was counted, so the first interstitial reports 1.
            if (adapter != null && !adapter.banners && !adapter.nativeAds) {
                map.put("slot", String.valueOf(adsShown));
            }
            if (adapter != null) {
                map.put("network", adapter.netName);
                map.put("source", adapter.sourceName);
                map.put("response_time", adapter.responseTime);
                if (adapter.clicked) {
                    map.put("clicked", "Y");
                } else {
                    map.put("clicked", "N");
                }
                // When the adapter recorded no dismissal after its display, the current time is
                // used as the dismissal time.
                if (adapter.dismissTime < adapter.displayTime) {
                    adapter.dismissTime = System.currentTimeMillis();
                }
                map.put("dismiss_Time", formatDate(adapter.dismissTime));
                map.put("display_Time", formatDate(adapter.displayTime));
                if (adapter.adID != null) {
                    map.put("adid", adapter.adID);
                }
                if (backupSource == adapter) {
                    map.put("tier", "BACKUP");
                } else if (adapter.activeTier != null) {
                    map.put("tier", adapter.activeTier.name);
                    if (adapter.activeTier.select == null) {
                        map.put("tierselect", "U");
                    } else {
                        map.put("tierselect", adapter.activeTier.select);
                    }
                } else {
                    map.put("tier", "Unknown");
                }
                adapter.addInfoToEvent(map);
            } else {
                if (internalClick) {
                    map.put("clicked", "Y");
                } else {
                    map.put("clicked", "N");
                }
                map.put("slot", String.valueOf(adsShown));
                map.put("network", "Internal");
                map.put("source", "Internal");
                map.put("tier", "Internal");
                map.put("display_Time", formatDate(internalDisplayTime));
                map.put("dismiss_Time", formatDate(System.currentTimeMillis()));
                if (demoAd == 1) {
                    map.put("advertiser", "Gender");
                } else if (demoAd == 2) {
                    map.put("advertiser", "Age");
                }
                if (isNetAvail()) {
                    map.put("netavail", "Y");
                } else {
                    map.put("netavail", "N");
                }
                if (isAdBLocking()) {
                    map.put("adblock", "Y");
                } else {
                    map.put("adblock", "N");
                }
            }
            if (placement != null) {
                map.put("placement", placement);
            }

            // Log price floor information
            if (adapter != null && adapter.priceFloor > 0.0) {
                map.put("pricefloor", String.valueOf(adapter.priceFloor));
            }

            // Log the second price for MWX bidder ads, the highest lost MWX bid for other full-screen ads
            if (adapter != null && adapter.netName.contains("MWX") && adapter.bidder) {
                map.put("2ndprice", secondPrice);
            } else if (adapter != null && !adapter.netName.contains("MWX") && !adapter.rewarded && !adapter.banners && !adapter.nativeAds && hasMWXBidderAd) {
                map.put("mwxlostprice", highestMWXBidPrice);
            }

            // Log the TD Placement ID
            if (adapter != null && (adapter.getTdPlacementID() != null)) {
                map.put("placementid", adapter.getTdPlacementID());
            }

            map.put("totadrev", String.valueOf(getTotalAdsRevenue(null)));
            map.put("totaddisp", String.valueOf(getTotalAdsDisplayed(null)));

            ((MWAdEvents) mwActivity).logAdData(map);
        } catch (Throwable ex) {
            logCriticalError("Exception in adDisplayEvent", ex);
        }
    }

	private void clearCrashData() {
		mwActivity.setCrashString("ad", "");
		if (prevDispAdInfo != null) {
			mwActivity.setCrashString("prev", prevDispAdInfo);
		}
	}


	// Keeps the newest entry first with a GMT timestamp. Trimming only above 3 lets the list reach
	// 4 entries, of which saving and reporting use the first 3.
	public void storeLastBannerAdNet( String adNet ) {
		needSave = true;
		try {
			if ( lastBannerAdNet.size() > 3 ) {
				lastBannerAdNet.remove( lastBannerAdNet.size() - 1 );
			}
			SimpleDateFormat df = new SimpleDateFormat( "MM/dd/yy HH:mm" );
			df.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
			Date d = new Date();
			lastBannerAdNet.add( 0, adNet + " " + df.format( d ) );
		} catch ( Throwable ignored ) {
		}
	}

	public void storeLastNativeAdNet( String adNet ) {
		needSave = true;
		try {
			if ( lastNativeAdNet.size() > 3 ) {
				lastNativeAdNet.remove( lastNativeAdNet.size() - 1 );
			}
			SimpleDateFormat df = new SimpleDateFormat( "MM/dd/yy HH:mm" );
			df.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
			Date d = new Date();
			lastNativeAdNet.add( 0, adNet + " " + df.format( d ) );
		} catch ( Throwable ignored ) {
		}
	}

	// An action starting with R goes to the request history and one starting with D to the display
	// history, e.g. "D:Internal" followed by a MM/dd/yy HH:mm time. A D entry also becomes the
	// crash string and previous-ad info, and with analytics sends AdImp with the first word of
	// adNet.
	public void storeLastAdNet(String adNet, String action) {
		needSave = true;
		try {
			if (adDisplayRequestArray == null || adDisplayRequestArray.size() <= 0) {
				adDisplayRequestArray = new ArrayList<>();
			}
			if (adDisplayArray == null || adDisplayArray.size() <= 0) {
				adDisplayArray = new ArrayList<>();
			}
			SimpleDateFormat df = new SimpleDateFormat("MM/dd/yy HH:mm", Locale.getDefault());
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date d = new Date();
			if (action.startsWith("R")) {
				// Trimming happens only above 8 (or 4 for displays), so each list can hold one
				// more entry than is saved.
				if (adDisplayRequestArray.size() > 8) {
					adDisplayRequestArray.remove(adDisplayRequestArray.size() - 1);
				}
				adDisplayRequestArray.add(0, action + ":" + adNet + " " + df.format(d));
			} else if (action.startsWith("D")) {
				if (adDisplayArray.size() > 4) {
					adDisplayArray.remove(adDisplayArray.size() - 1);
				}
				adDisplayArray.add(0, action + ":" + adNet + " " + df.format(d));
			}
			if (action.startsWith("D")) {
				mwActivity.setCrashString("ad", adNet);
				prevDispAdInfo = adNet;
			}
		} catch (Throwable ignored) {
		}
		if (analytics && action.startsWith("D") && adNet != null) {
			try {
				HashMap<String, String> map = new HashMap<>();
				StringTokenizer st = new StringTokenizer(adNet);
				String n = st.nextToken();
				map.put("Net", n);
				if (placement != null) {
					map.put("Placement", placement);
				}
				logEvent("AdImp", map);
			} catch (Throwable ignored ) {
			}
		}
	}

	// Joins up to 4 displays, then up to 8 requests, then up to 3 banners prefixed B: and 3
	// natives prefixed N:, comma separated, with the isaqID on its own line.
	public String getLastAdNets() {
		if ((adDisplayRequestArray == null || adDisplayRequestArray.size() == 0) &&
				(adDisplayArray == null || adDisplayArray.size() == 0) &&
				(lastBannerAdNet == null || lastBannerAdNet.size() == 0) &&
				(lastNativeAdNet == null || lastNativeAdNet.size() == 0)) {
			if (isaqID != null) {
				return "isaqID=" + isaqID;
			}
			return "No ad";
		}
		StringBuilder sb = new StringBuilder();
		int numDisplays = adDisplayArray.size();
		final int maxDisplays = 4;
		final int maxRequests = 8;
		if (numDisplays > maxDisplays) {
			numDisplays = maxDisplays;
		}
		for (int i = 0; i < numDisplays; ++i) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(adDisplayArray.get(i));
		}
		if (sb.length() > 0) {
			sb.append(", ");
		}
		int numRequests = adDisplayRequestArray.size();
		if (numRequests > maxRequests) {
			numRequests = maxRequests;
		}
		for (int i = 0; i < numRequests; ++i) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(adDisplayRequestArray.get(i));
		}
		if (lastBannerAdNet != null && lastBannerAdNet.size() > 0) {
			int n = lastBannerAdNet.size();
			final int maxBanners = 3;
			if (n > maxBanners) {
				n = maxBanners;
			}
			for (int i = 0; i < n; ++i) {
				sb.append(", B:");
				sb.append(lastBannerAdNet.get(i));
			}
		}
		if (lastNativeAdNet != null && lastNativeAdNet.size() > 0) {
			int n = lastNativeAdNet.size();
			final int maxNatives = 3;
			if (n > maxNatives) {
				n = maxNatives;
			}
			for (int i = 0; i < n; ++i) {
				sb.append(", N:");
				sb.append(lastNativeAdNet.get(i));
			}
		}
		if (isaqID != null) {
			sb.append("\nisaqID=" + isaqID);
		}
		return sb.toString();
	}

	// Returns defaultVal when the key is missing or not an int. A negative value is logged as a
	// config error but still returned.
	private int getPositiveIntParam(JSONObject paramRoot, String s, int defaultVal) {
		int n = defaultVal;
		try {
			n = paramRoot.getInt(s);
			if (n < 0) {
				logConfigError("negative value for " + s);
			}
		} catch (Throwable ignored) {
		}
		return n;
	}

	// Compares today's day of year with LastAdDay in MWAds2 preferences; since only the day number
	// is stored, the same date a year later counts as the same day. Test mode always reports a new
	// day.
	private void initNewDay() {
		if (testMode) {
			newDay = true;
			return;
		}
		try {
			Calendar cal = Calendar.getInstance();
			int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
			SharedPreferences settings = activity.getSharedPreferences("MWAds2", 0);
			int lastDay = settings.getInt("LastAdDay", 0);
			if (lastDay == dayOfYear) {
				newDay = false;
			} else {
				newDay = true;
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("LastAdDay", dayOfYear);
				editor.commit();
			}
		} catch (Throwable ignored) {
		}
	}

	// Creates one adapter per Sources entry by class name, calls init, keeps usable ones in
	// sources and indexes every one by name. An unknown class is logged and skipped; a missing
	// name or other exception ends the loop, keeping the sources already added.
	private void processSources(JSONArray adNets) {
		log("processSources");
		unityBidding = false;
		vungleBidding = false;
		testForSupportV4();
		testForSupportV7Recycler();
		try {
			if (sources == null) {
				sources = new ArrayList<>();
			}
			if (sourcesByName == null) {
				sourcesByName = new HashMap<>();
			}
			for ( int i = 0; i < adNets.length(); i++ ) {
				JSONObject adNet = adNets.optJSONObject( i );
				MWAdNetAdapter adp;
				String n = null;
				try {
					n = adNet.getString( "class" );
					if ( n.equals( "MWISMAdapter" ) ) {
						haveISM = true;
					}
					// MWX2 was set by processOptions, which runs before this in processParams.
					if ( MWX2 ) {
						if ( n.equals( "MWMWXAdapter" ) ) {
							n = "MWMWX2Adapter";
						}
						if ( n.equals( "MWMWXNativeAdapter" ) ) {
							n = "MWMWX2NativeAdapter";
						}
					}
					Class<?> clazz = Class.forName( "com.cyreno.advertising." + n );
					adp = (MWAdNetAdapter) clazz.newInstance();
				} catch ( Throwable e ) {
					if ( n != null ) {
						logConfigError( "class not found, com.cyreno.advertising." + n );
					} else {
						logConfigError( "Source with no class" );
					}
					continue;
				}

				// a missing name throws and ends source processing
				String sn = adNet.getString( "name" );
				if ( sn != null && sourcesByName.get( sn ) != null ) {
					// the backup source may appear twice
					if ( backupSource == null || backupSource.sourceName == null || !backupSource.sourceName.equals( sn ) ) {
						logConfigError( "Duplicate source name: " + sn );
					}
				} else {
					adp.init( this, activity, adNet, testMode );
					if ( !adp.unusable ) {
						sources.add( adp );
					}
					if ( !adp.unusable && adp instanceof MWAmazonBidderAdapter ) {
						if ( amazonBidderAdapter == null ) {
							amazonBidderAdapter = (MWAmazonBidderAdapter) adp;
						} else {
							logConfigError( "Only allowed to have one MWAmazonBidderAdapter configured at a time." );
						}
					}
					sourcesByName.put( adp.sourceName, adp );
				}
			}
		} catch ( Throwable e ) {
			e.printStackTrace();
			logConfigError( "Exception processSources" );
		}
		sourcesProcessed = true;
	}

	// Reads the developer option from Settings.System; 1 means on, and any failure means off.
	private boolean isAlwaysFinishActivitiesOptionEnabled() {
		int flag = 0;
		try {
			if ( Build.VERSION.SDK_INT >= 17 ) {
				flag = Settings.System.getInt( activity.getApplicationContext().getContentResolver(),
						Settings.System.ALWAYS_FINISH_ACTIVITIES, 0 );
			} else {
				flag = Settings.System.getInt( activity.getApplicationContext().getContentResolver(),
						Settings.System.ALWAYS_FINISH_ACTIVITIES, 0 );
			}
		} catch (Throwable ignored) {
		}
		return flag == 1;
	}

	// An empty array leaves soundOffDSPs null; entries are stored lower-cased.
	private void processDSPSoundOff( JSONArray soArray ) {
		if ( soArray.length() == 0 ) {
			return;
		}
		soundOffDSPs = new HashMap<>();
		for ( int i = 0; i < soArray.length(); i++ ) {
			try {
				String so = soArray.getString( i );
				soundOffDSPs.put( so.toLowerCase(), "" );
			} catch ( Throwable ignored ) {
			}
		}
	}

	// Turns the Options section into fields, mostly converting seconds to milliseconds with
	// defaults. E.g. minadtime 4 becomes 4000 ms and is raised to 6000, and reinitialize 10 is
	// raised to 15 minutes, which is 900000 ms.
	private void processOptions(JSONObject opt) {
		log("processOptions");
		try {
			minAdTime = getPositiveIntParam(opt, "minadtime", 20);
			minAdTime *= 1000;
			if (minAdTime < 6000) {
				log("minadtime cannot be < 6");
				minAdTime = 6000;
			}
			minAdTimeReward = getPositiveIntParam(opt, "minadtimereward", 0);
			minAdTimeReward *= 1000;
			deadmanTime = getPositiveIntParam(opt, "deadman", 62);
			deadmanTime *= 1000;
			if (getPositiveIntParam(opt, "analytics", 0) == 2) {
				analytics = true;
			}
			internalAds = getPositiveIntParam(opt, "internalads", 1);
			internalRewardedAds = getPositiveIntParam(opt, "internalrewardedads", 1);
			adDelayTime = getPositiveIntParam(opt, "addelaytime", 0);
			// When the developer option is on, displays are always deferred by at least 250 ms.
			if (adDelayTime < 250 && alwaysFinishActivitiesOptionEnabled) {
				adDelayTime = 250;
				log("adDelayTime override");
			}
			reinitializePeriod = getPositiveIntParam(opt, "reinitialize", 0);
			if (reinitializePeriod > 0) {
				if (reinitializePeriod < 15) {
					reinitializePeriod = 15;
				}
				reinitializePeriod *= (60 * 1000);
			}
			unityDisplayTimeout = getPositiveIntParam(opt, "displaytimeout", 0);
			if (unityDisplayTimeout > 0) {
				unityDisplayTimeout = unityDisplayTimeout * 1000;
				log("unityDisplayTimeout=" + unityDisplayTimeout);
			}
			if (getPositiveIntParam(opt, "trackmopub", 0) == 1) {
				MWAdTrackMoPub.TrackMoPub = true;
			} else {
				MWAdTrackMoPub.TrackMoPub = false;
			}
			if (getPositiveIntParam(opt, "nosupportalert", 0) == 1) {
				noSupportAlert = true;
			} else {
				noSupportAlert = false;
			}
			allowedDemoAsks = adParams.getInt("alloweddemoasks", 0);
			if (!hasBannerRefreshTimeBeenSet) {
				bannerRefreshTime = getPositiveIntParam(opt, "bannerrefreshtime", 25);
				if (bannerRefreshTime < 5) {
					bannerRefreshTime = 25; // Set to default if too low
				}
				bannerRefreshTime *= 1000; // Convert to milliseconds
			}
			soundOffDSPs = null;
			JSONArray ja = null;
			try {
				ja = opt.getJSONArray( "dspsoundoff" );
			} catch (Throwable ignored) {
			}
			if ( ja != null ) {
				processDSPSoundOff( ja );
			}
			// rapidaddelay is persisted when it changes so initRapidAds can read it at the next
			// launch; 0 also deletes the saved rapid ad file.
			int n = getPositiveIntParam(opt, "rapidaddelay", 0);
			if ( rapidAdDelay != n ) {
				try {
					SharedPreferences settings = activity.getSharedPreferences( "MWAds", 0 );
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt( "rapidaddelay", n );
					editor.commit();
				} catch ( Throwable ignored ) {
				}
				rapidAdDelay = n;
			}
			if ( rapidAdDelay == 0 ) {
				deleteRapidAdInfo();
			}

			try {
				appName = opt.getString( "appname" );
			} catch ( Throwable e ) {
				appName = null;
			}
			if ( appName == null ) {
				logConfigError( "Missing appname" );
				appName = "";
			}
			try {
				appURL = opt.getString( "appurl" );
			} catch ( Throwable e ) {
				appURL = null;
			}
			// An app URL on the iOS store suggests the configuration belongs to another platform.
			if ( appURL != null && appURL.indexOf( "itunes.apple.com" ) != -1 ) {
				logConfigError( "Warning: These AdParams may not be for Android" );
			}
			if ( appURL == null ) {
				appURL = "";
			}

			if (getPositiveIntParam(opt, "activatereward", 0) == 1) {
				_canActivateReward = true;
			}

			MWX2 = true;
			MWX2OMManager.setEnableOMFromOptions(getPositiveIntParam(opt, "MWX2OM", 1) == 1);
			if ( getPositiveIntParam( opt, "ac2events", 0 ) == 1 ) {
				ac2Events = true;
			} else {
				ac2Events = false;
			}
			// sweventslist must be a plain comma-separated list; a value containing [ is rejected
			// as invalid.
			swEvents = getPositiveIntParam( opt, "swevents", 0 );
			if ( swEvents == 0 ) { // sweventslist can be used instead of swevents
				if ( opt.has( "sweventslist" ) ) {
					String s = opt.getString( "sweventslist" );
					if ( s.length() > 0 && !s.contains( "[" ) ) {
						eventList = Arrays.asList( s.split( "," ) );
					} else {
						logConfigError( "Invalid 'sweventslist' value." );
					}
				}
			}
			if ( getPositiveIntParam( opt, "admobbackground", 0 ) == 1 ) {
				admobBackgroundInit = true;
			} else {
				admobBackgroundInit = false;
			}
			if ( getPositiveIntParam( opt, "rvbid", 0 ) == 1 ) {
				rvBidding = true;
			} else {
				rvBidding = false;
			}
			try {
				isaq = opt.getString( "isaq" );
			} catch ( Throwable ignored ) {
				isaq = null;
			}
			try {
				MWXSettings.setMWXDelay( opt.getInt( "mwxdelay" ) );
			} catch (Throwable ignored) {
				MWXSettings.setMWXDelay( 0 );
			}
			if ( getPositiveIntParam( opt, "ismsegment", 0 ) == 1 ) {
				ismSegment = true;
			} else {
				ismSegment = false;
			}
			bmBidderDelay = getPositiveIntParam( opt, "bmrefreshdelay", 5 );
			bmBidderDelay *= 1000;
			bmMargin = getPositiveIntParam( opt, "bmmargin", 0 );
			if ( getPositiveIntParam( opt, "admobhybrid", 0 ) == 1 ) {
				admobHybrid = true;
			} else {
				admobHybrid = false;
			}

			if ( getPositiveIntParam( opt, "mwesbackground", 1 ) == 1 ) {
				mwesBackground = true;
			} else {
				mwesBackground = false;
			}
			winloss = getPositiveIntParam( opt, "winloss", 1 );


		} catch (Throwable e) {
			e.printStackTrace();
			logConfigError("Exception processOptions");
		}
	}

	// Builds MWAdNetTier objects and sorts them by kind. There is one banner, native, bidder and
	// offerwall tier at most, any number of rewarded tiers, and the rest as ordinary tiers indexed
	// by list position. Ordinary priorities must not decrease; an out-of-order tier is still added
	// but logged. A failing tier is logged with its message and skipped.
	private void processTiers(JSONArray tierArray) {
		log("processTiers");
		try {
			tiers = new ArrayList<>();
			int prevPriority = -1;
			for (int i = 0; i < tierArray.length(); i++) {
				JSONObject adNetTiers = tierArray.optJSONObject(i);
				try {
					MWAdNetTier tier = new MWAdNetTier(this, adNetTiers);
					if (tier.unusable) {
						continue;
					}
					if (tier.banners) { // banner tier
						if (bannerTier != null) {
							logConfigError("Only one banner Tier allowed");
						} else {
							bannerTier = tier;
						}
					} else if (tier.rewarded) { // rewarded tier
						addRewardedTier(tier);
					} else if (tier.nativeAds) { // native ads
						if (nativeTier != null) {
							logConfigError("Only one native Tier allowed");
						} else {
							nativeTier = tier;
						}
					} else if (tier.bidder) { // bidder tier
						if (bidderTier != null) {
							logConfigError("Only one bidder Tier allowed");
						} else {
							// The bidder tier is wrapped in an MWAdNetBidderTier after
							// cleanupAdapters; an unusable wrapper is dropped.
							MWAdNetBidderTier.cleanupAdapters( tier );
							MWAdNetBidderTier t = new MWAdNetBidderTier( tier );
							if (t.unusable) {
								continue;
							}
							bidderTier = t;
						}
					} else if (tier.offerwall) { // offerwall tier
						if (offerwallTier != null) {
							logConfigError("Only one offerwall Tier allowed");
						} else {
							offerwallTier = tier;
						}
					} else { // remaining tiers, expected in priority order
						if (tier.priority < prevPriority) {
							logConfigError("Tiers are not in priority order");
						} else {
							prevPriority = tier.priority;
						}
						tiers.add(tier);
						tier.index = tiers.size() - 1;
					}
				} catch (Throwable e) {
					String estr = e.getMessage();
					logConfigError( estr );
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			logConfigError("Exception processTiers");
		}
	}


	// Replaces the file with the adapter's params JSON in the platform default charset;
	// initRapidAds reads it back on the next start.
	private void saveRapidAdInfo(MWAdNetAdapter adp) {
		deleteRapidAdInfo();
		try (FileOutputStream os = activity.openFileOutput(RapidAdInfoFile, Context.MODE_PRIVATE)) {
			String adStr = adp.adapterParams.toString();
			os.write(adStr.getBytes());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void deleteRapidAdInfo() {
		try {
			activity.deleteFile(RapidAdInfoFile);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	// Resolves Backup names through sourcesByName, so Sources must be processed first. Names that
	// are unknown, already owned by a tier or unusable are skipped, and request slots are cleared
	// because backups cannot use them. The first accepted backup becomes backupSource when none is
	// set, and is saved for rapid ads when rapidAdDelay is on.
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

		if (firstSource != null && !firstSource.unusable && rapidAdDelay > 0)
			saveRapidAdInfo(firstSource);
		else
			{
			deleteRapidAdInfo();
			rapidAdDelay = 0;
			}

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
			return "0";
			}
		}

	// Look through the Disable section and fill disabledNets
	private void processDisable(JSONArray disables)
		{
		// An entry matches the device model, manufacturer or OS release case-insensitively, or
		// appv.<app version> or acv.<library version> exactly; e.g. "appv.2.1" matches a
		// versionName of 2.1. Matched nets are disabled unless in verify mode.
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
					if (appv.equals(version.substring(5)))
						match_appv = true;
					}
				if (version.startsWith("acv."))
					{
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

	// If any ISM source will be started, every other source that would start is marked unusable
	// and taken out of service, so ISM runs alone.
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

		activateRemoveSources = null;
		}
	// Reuses the stored id or creates and persists a random UUID; any failure returns whatever
	// value the static field holds.
	protected static String getISAQID(Activity activity)
		{
		try
			{
			SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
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

	// Starts the ad-quality library once, when isaq holds a key of three or more characters, with
	// the persistent random user id and user consent passed as true.
	protected void startAdQuality()
		{
		try {
			if (isaq == null)
				return;
			if (isaq.length() < 3)
				return;
			if (aqInit)
				return;

			log("Starting ad quality");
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

			instance.initialize(activity, this.isaq, config);
			instance.setUserConsent(true);
			} catch (Throwable e)
			{
				e.printStackTrace();
			}
		}

	// Order matters. Options come first because they set MWX2, rapid delay and event flags; then
	// Disable, Sources, Tiers that reference sources, and Backup, which checks tier ownership.
	// Event setup, the disabled-backup check, the ISM rule and ad quality follow. Without a
	// Sources section processing stops after Disable.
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
			return;
			}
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
			// The event service is initialized once per process with table ac2 and the lower-cased
			// app name with spaces turned into underscores.
			mwesControl = true;
			swTable = "ac2";
			appName = adParams.getString("appName", "ac2");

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
			// If the Disable section names the backup's net, the backup is removed and rapid ads
			// are turned off.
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

	// Tries, in order: ordinary tiers (each possibly overridden by a better bidder or backup
	// price), the bidder tier, the backup, and an internal ad when guaranteed and internalAds
	// allows. Offline, only an internal ad is tried. Music is silenced first when the app's sound
	// is off.
	private boolean privateDisplayAd(boolean guaranteed)
		{
		log("privateDisplayAd");

		if (!isNetAvail())
			{
			// Offline
			log("no network for displayAd");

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
			// Recomputed before every display, so the analytics map reports the second price and
			// lost MWX bid for this auction.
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
						handleParticipatingAdapters(tier.currentAdapter);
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

			handleParticipatingAdapters(backupSource);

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

		// Internal fallback only when guaranteed, i.e. from DisplayTask; continueAdDisplay does
		// its own fallback.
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

	// Adds one ready interstitial price to the running top two. E.g. prices 2.0, 5.0 and 3.0 leave
	// highest 5.0 and second 3.0.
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

		if ( price > highestPrice )
			{
			secondPrice = highestPrice;
			highestPrice = price;
			}
		else if (price > secondPrice)
			secondPrice = price;
		}

	// Uses uptimeMillis, so time asleep does not count. Both the interstitial gap and, when set,
	// the post-rewarded gap must have passed.
	public boolean isTimeForAd()
		{
		long now = SystemClock.uptimeMillis();
		if (now - lastAdTime < minAdTime)
			return false;
		if (minAdTimeReward > 0 && now - lastAdTimeReward < minAdTimeReward)
			return false;
		return true;
		}

	// Here minAdTime is in seconds, unlike the field; e.g. 30 needs 30000 ms since the last ad.
	public boolean isTimeForAd(int minAdTime)
		{
		long now = SystemClock.uptimeMillis();
		return now - lastAdTime >= minAdTime*1000;
		}

	// True only when it is time for an ad, the network is up, and an ordinary tier, the backup or
	// the bidder's current adapter has an ad ready.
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
						if (!tier.rewarded && !tier.banners && !tier.nativeAds)
							{
							if (tier.currentAdapter != null && tier.currentAdapter.isAdReady())
								{
								return true;
								}
							}
						}
					}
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

	// Shows the preloaded backup only when rapid ads are on, it is enabled and usable, the network
	// is up and its ad is ready.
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

	// On a cold start with nothing loaded, it tries the rapid backup, or processes cached
	// parameters and shows an ad 1 s later. With addelaytime set, the display is always deferred
	// to DisplayTask and true is returned. Otherwise it displays now, falling back to a rapid ad
	// on the first display and then to an internal ad.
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
				// Processes the cached configuration now, then DisplayTask shows the ad after
				// activation has had 1 s.
				paramsChanged();
				handler.postDelayed(DisplayTask, 1000);
				return true;
				}
			}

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

	// Uses the default rewarded tier; a failed display sends a rewarded no-fill event.
	protected boolean displayRewardedAd()
		{
		adWasDisplayed = false;
		adWasDismissed = false;

		// Displaying a rewarded ad also turns on rewarded requests if they were not yet allowed.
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


	// Checking availability also turns on rewarded requests if they were not yet allowed.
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

	// Runs once. If activation already finished, the default tier's requests are posted after 100
	// ms; otherwise activateSources starts them later.
	protected void activateReward() {
		if (_canActivateReward) return;

		_canActivateReward = true;

		rewardedTier = retrieveRewardedTier(null);

		if (rewardedTier == null || !_startRequestProcess) return;

		handler.postDelayed(this.StartRewardTierTask, 100);
	}

	// Starts the named tier if not yet activated and remembers its name so activateSources replays
	// it after each activation.
	protected void activateReward(String id) {
		log("activateReward: " + id);
		if (rewardedTiersThatHaveCalledActivate == null)
			rewardedTiersThatHaveCalledActivate = new ArrayList<>();

		rewardedTier = retrieveRewardedTier(id);
		if (rewardedTier == null) return;

		if (!rewardedTier.activated)
			rewardedTier.startRewardTierRequest();
		else
			log(rewardedTier.name + " already activated");

		if (!rewardedTiersThatHaveCalledActivate.contains(rewardedTier.name)) {
			rewardedTiersThatHaveCalledActivate.add(rewardedTier.name);
		}
	}

	// The first rewarded tier added becomes the default rewardedTier; a repeated name replaces the
	// entry but keeps its original position in the map.
	protected synchronized void addRewardedTier(MWAdNetTier tier) {
		if (rewardedAdTiers == null)
			rewardedAdTiers = new LinkedHashMap<>();

		if (rewardedTier == null)
			rewardedTier = tier;

		rewardedAdTiers.put(tier.name, tier);
	}

	// A null or empty id returns the first tier in insertion order, even if unusable. Otherwise it
	// returns the first usable tier whose name starts with id, so "rw" would match "rw_main".
	protected synchronized MWAdNetTier retrieveRewardedTier(String id) {
		if ((rewardedAdTiers == null || rewardedAdTiers.size() == 0)) return null;
		try {
			MWAdNetTier t = null;
			if (id == null || id.isEmpty()) {
				String key = rewardedAdTiers.entrySet().iterator().next().getKey();
				t = rewardedAdTiers.get(key);
			} else {
				for (Map.Entry<String, MWAdNetTier> entry : rewardedAdTiers.entrySet()) {
					MWAdNetTier tier = entry.getValue();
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

	// An ad counts as showing after a display and before its dismissal, when it is internal or the
	// host activity is no longer active.
	protected boolean isAdDisplaying() {
		if (!adWasDisplayed) return false;
		if (adWasDismissed) return false;

		if (internalAdShowing) return true;

		return !activityActive;
	}

	// A failure to query connectivity is treated as online.
	protected boolean isNetAvail() {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) return false;
			return true;
		} catch (Throwable t) {
			return true;
		}
	}

	// Anything but a mobile connection, including no connection, counts as wifi; a failure counts
	// as not.
	protected boolean isWifiAvail() {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			if (activeNetworkInfo != null && (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE)) return false;
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	private void sendOrderedAudioBroadcast(Intent intent, boolean ordered) {
		if (ordered)
			activity.sendOrderedBroadcast(intent, null);
		else
			activity.sendBroadcast(intent);
	}

	// Undoes silence: resumes broadcast-paused music or releases audio focus. The stream volume is
	// reset only when it was zeroed and sound is still off, or silencing was forced.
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

		if (volumeSilenced && (forceSilence || !mwActivity.isSoundOn())) {
			try {
				audio.setStreamVolume(AudioManager.STREAM_MUSIC, prevVolume, 0);
			} catch (Throwable t) {
			}

			volumeSilenced = false;
		}

		forceSilence = false;
	}

	protected void updateSounds() {
		sounds = mwActivity.isSoundOn();
	}

	// Changes nothing when sound is on and not forced. Otherwise, with music playing outside
	// Unity, it sends a pause broadcast and waits 500 ms, blocking the caller; if music stopped,
	// restoreVolume resumes it by broadcast, else transient focus is requested. Without music, the
	// music stream is set to 0 after its volume is saved.
	private void silence() {
		if (audio == null) return;

		try {
			prevVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		} catch (Throwable t) {
		}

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
				Thread.sleep(500);

				if (!audio.isMusicActive()) {
					musicPaused = localMusic = true;
					return;
				}

				audioListener = new AudioManager.OnAudioFocusChangeListener() {
					@Override
					public void onAudioFocusChange(int focusChange) {
					}
				};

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

		// The campaign id is matched lower-cased, while adset is looked up as given; the adset is
		// checked only when the campaign did not match.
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

	// A null source means an internal ad; the click counter for the source's ad type is increased.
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

	// An expired backup ad is replaced by a new backup request 1 s later; other expiries are left
	// to their tiers.
	protected void adExpired(MWAdNetAdapter adapter) {
		if (testMode) return;

		if (adapter == backupSource) {
			handler.postDelayed(RequestBackupTask, 1000);
		}
	}

	// Both values 0 mean nothing to report; otherwise the app is told and an offerwall credit
	// event may be sent.
	protected void offerwallCredits(int credits, int totalCredits) {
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

	// Central dismissal handler for every full-screen ad. It stamps the matching last-ad time
	// (none for offerwall), records click state, and rejects a dismissal with no preceding
	// display. It then restores volume, notifies the app after 50 ms and, unless forceRestore,
	// logs events and schedules the next requests.
	protected void adDismissed(MWAdNetAdapter dismissSource, boolean forceRestore) {
		if (!forceRestore) {
			if (dismissSource == null) {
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

		// Dismissals without a display call are reported and return before touching volume or
		// notifying the app.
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

		// forceRestore means no ad was actually shown, so no events or new requests follow.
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

		// The next requests wait roughly minAdTime minus 6 s, trimmed further. E.g. 20000 gives
		// 14000, then 9000; 10000 gives 4000, then 1000; 6000 gives 0, raised to 1000.
		int delayTime = minAdTime - 6000;
		if (delayTime > 5000) delayTime -= 5000;
		else if (delayTime > 3000) delayTime -= 3000;
		if (delayTime <= 0) delayTime = 1000;

		handler.postDelayed(StartBidderTierTask, delayTime);

		// An ad from the bidder tier needs only the bidder refresh posted above.
		if (dismissSource.bidder && dismissSource.activeTier == bidderTier) return;

		if (dismissSource == backupSource) {
			handler.postDelayed(RequestBackupTask, delayTime);
			return;
		}

		try {
			// An adapter shared by several tiers has its state cleared in each before the tiers
			// restart.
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

	// Reports the no-fill, then routes it. Test mode goes to the listener; a backup failure
	// rotates to the next backup after 2 s or retries the only one after 15 s. ISM setups wait 5
	// s, and other adapters hand the error to their active tier.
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

			// requestBackup wraps backupIdx back to 0 when it passes the end of the list.
			if (backups != null && backups.size() > 1) {
				backupIdx++;
				handler.postDelayed(RequestBackupTask, 2000);
			} else {
				handler.postDelayed(RequestBackupTask, 15 * 1000);
			}
		} else if (haveISM) {
			saveISMAdapter = errSource;
			handler.postDelayed(ISMErrorTask, 5000);
		} else {
			if (errSource.activeTier != null)
				errSource.activeTier.requestError(errSource);
			else
				log("activeTier is null adapter: " + errSource.sourceName);
		}
	}

	// For the backup, a load while the first ad still waits on a rapid ad reposts DisplayTask to
	// show it in 10 ms. If an internal ad was already needed, the late load is logged as
	// RapidAdMiss.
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

		// Only the first non-rewarded load notifies the app.
		if (!firstInterstitialLoaded && !rdySource.rewarded) {
			firstInterstitialLoaded = true;
			handler.postDelayed(FirstInterstitialTask, 20);
		}

	}


	/** Test Function to get all available Sources
	 * @return Source Names
	 */

	public ArrayList<String> getSourceNames() {
		// Lists enabled, usable, full-screen sources and always ends with InternalAd.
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
		sourceList.add("InternalAd");
		return sourceList;
	}

	/** Test Function to Request Ad from specific source
	 * @param adNetSourceName as String
	 * @return true - if the request was made
	 * @return false - receive an error
	 */

	public boolean requestAdFromSource(String adNetSourceName) {
		// Only works in test mode; InternalAd succeeds at once unless internal ads are disabled.
		if (!testMode) return false;
		if (adNetSourceName.equals("InternalAd")) {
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
		// Test-mode display from a named source, with placement forced to Test; volume is restored
		// if the display fails.
		if (!testMode) return false;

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
			restoreVolume();
			return false;
		}
	}

	// Names form the ADS_DISPLAYED_ and ADS_REVENUE_ preference keys, so renaming a constant
	// changes the stored keys.
	@SuppressWarnings("ReferenceEquality")
    public enum AdTypes {
		INTERSTITIAL,REWARDED,BANNER,NATIVE
	}

    // Prices are per thousand impressions, so each ad adds price / 1000 to revenue.
    private static final double CPM_RATE = 1000.0;



    // Counts as a rapid ad when rapidAd started it (Method 1) or when it is the first ad of a run
    // whose backup came from initRapidAds (Method 2).
    private boolean displayBackup() {
        if (backupSource!=null && backupSource.preDisplay(null)) {
            if (backupSource == null) {
                lastDisplayNet = "ERROR";
            }else{
                lastDisplayNet = backupSource.netName;
            }

            if (rapidAdInProgress || (rapidAdInit && adsShown == 0)) {
                HashMap<String, String> params = new HashMap<>();
                params.put("Seconds", String.valueOf((System.currentTimeMillis()-startTime)/1000L));
                if (adParams.getCountry() != null) {
                    params.put("Country", adParams.getCountry());
                }else{
                    params.put("Country", "99");
                }
                if (rapidAdInProgress) {
                    params.put("Method", "1");
                }else{
                    params.put("Method", "2");
                }
                log("RapidAd Event: "+ params.toString());
                logEvent("RapidAd", params);
            }
            rapidAdInProgress = false;
            incNextSlot(AdTypes.INTERSTITIAL);
            return true;
        }
        return false;
    }

    protected double getBidPrice() {
        if (bidderTier == null) {
            return 0.0;
        }
        return bidderTier.getAdPrice();
    }

    // Compares the tier's price with the better of the bidder and backup prices. If that is
    // strictly higher, the bidder or backup is shown instead and named auction winner; otherwise
    // the auction is logged with the tier as winner and false is returned. E.g. tier 3.0, bidder
    // 4.5, backup 2.0 shows the bidder.
    private boolean overrideOnPrice(MWAdNetTier tier) {

        double highPrice = 0.0;
        double backupPrice = 0.0;
        double bidderPrice = 0.0;
        double bidderHighPrice = 0.0;
        double backupHighPrice = 0.0;
        boolean result;

        if (backupSource != null) {
            backupPrice = backupSource.getAdPrice();
        }
        if (bidderTier != null) {
            bidderPrice = bidderTier.getAdPrice();
        }
        if (backupPrice == 0.0 && bidderPrice == 0.0) {
            return false;
        }
        // Equal bidder and backup prices favour the backup.
        if (bidderPrice > backupPrice) {
            highPrice = bidderPrice;
            bidderHighPrice = highPrice;
        } else {
            highPrice = backupPrice;
            backupHighPrice = highPrice;
        }
        double tierPrice = tier.getAdPrice();
        log("overrideOnPrice tierPrice=" + tierPrice + " highPrice=" + highPrice);
        if (tierPrice == 0.0 || highPrice == 0.0) {
            return false;
        }
        if (highPrice > tierPrice) {
            if (bidderHighPrice > 0.0) {
                log("overrideOnPrice try bidder");
                addSWAuctionEvent(bidderTier.currentAdapter, tier.currentAdapter);
                result = bidderTier.display();
                if (result) {
                    if (bidderTier.lastSourceDisplayed == null) {
                        lastDisplayNet = "ERROR";
                    }else{
                        lastDisplayNet = bidderTier.lastSourceDisplayed.netName;
                    }
                }
                return result;
            } else if (backupHighPrice > 0.0) {
                log("overrideOnPrice try backup");
                addSWAuctionEvent(backupSource, tier.currentAdapter);
                return displayBackup();
            }
        } else {
            if (bidderHighPrice != 0.0) {
                addSWAuctionEvent(tier.currentAdapter, bidderTier.currentAdapter);
            } else if (backupHighPrice != 0.0) {
                addSWAuctionEvent(tier.currentAdapter, backupSource);
            }
        }
        return false;
    }

    // Walks ordinary tiers in priority order and shows from the first with a ready ad, unless
    // overrideOnPrice shows something better. A failed tier display lets the loop continue.
    private boolean displayTiers() {
        try {
            if (tiers != null) {
                for (MWAdNetTier tier : tiers) {
                    if (!tier.isAdReadyToDisplay()) {
                        continue;
                    }
                    if (overrideOnPrice(tier)) {
                        return true;
                    }
                    boolean result = tier.display();
                    if (result) {
                        if (tier.lastSourceDisplayed == null) {
                            lastDisplayNet = "ERROR";
                        }else{
                            lastDisplayNet = tier.lastSourceDisplayed.netName;
                        }
                        return true;
                    }
                }
            }
        }catch (Throwable ignored) {

        }
        return false;
    }

    private boolean tryBidderTier() {
        if (bidderTier != null && bidderTier.display()) {
            if (bidderTier.lastSourceDisplayed == null) {
                lastDisplayNet = "ERROR";
            }else{
                lastDisplayNet = bidderTier.lastSourceDisplayed.netName;
            }
            return true;
        }
        return false;
    }

    protected void refreshBidderPrices() {
        if (bidderTier == null) {
            return;
        }
        bidderTier.findHighestBidder(false);
    }

    // Finds the highest price strictly below highestAdPrice among ready tiers, the backup and
    // bidder sources. E.g. highest 5.0 with others 5.0, 4.0 and 2.5 gives 4.0, since equal prices
    // are excluded.
    protected void findSecondHighest(double highestAdPrice) {
        try {
            double secondPrice = 0.0;
            if (tiers != null) {
                for (MWAdNetTier tier : tiers) {
                    if (!tier.isAdReadyToDisplay()) {
                        continue;
                    }
                    double price = tier.getAdPrice();
                    if (price < highestAdPrice && price > secondPrice) {
                        secondPrice = price;
                    }
                }
            }
            if (backupSource != null) {
                double price = backupSource.getAdPrice();
                if (price < highestAdPrice && price > secondPrice) {
                    secondPrice = price;
                }
            }
            if (bidderTier != null) {
                if (bidderTier.otherSources != null) {
                    for (MWAdNetAdapter source : bidderTier.otherSources) {
                        double price = source.getAdPrice();
                        if (price < highestAdPrice && price > secondPrice) {
                            secondPrice = price;
                        }
                    }
                }
            }
            secondHighestAdPrice = secondPrice;
        }catch(Throwable t){
            t.printStackTrace();
        }

    }

    // Adds one display and price / 1000 to persistent per-type totals; e.g. a 2.5 CPM adds 0.0025.
    // The revenue double is stored as raw long bits because SharedPreferences has no double type.
    // FIRST_REVENUE_DATE is written only once.
    protected void handleRevenueTracking(AdTypes adType, double basePrice) {
        try {
            SharedPreferences prefs = activity.getSharedPreferences("MWAds", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            String adsDisplayedKey = "ADS_DISPLAYED_" + adType.name();
            String adsRevenueKey = "ADS_REVENUE_" + adType.name();
            log(adType.name() + ", " + System.currentTimeMillis() + ", " + basePrice / CPM_RATE);
            int adsDisplayed = prefs.getInt(adsDisplayedKey, 0);
            // revenue is stored as the raw bits of a double
            double adsRevenue = Double.longBitsToDouble(prefs.getLong(adsRevenueKey, 0));
            editor.putInt(adsDisplayedKey, adsDisplayed + 1);
            editor.putLong(adsRevenueKey, Double.doubleToRawLongBits(adsRevenue + (basePrice / CPM_RATE)));
            if (prefs.getLong("FIRST_REVENUE_DATE", 0L) == 0) {
                editor.putLong("FIRST_REVENUE_DATE", System.currentTimeMillis());
            }
            editor.apply();
        }catch (Throwable t){
            t.printStackTrace();
        }
    }

    // A null type sums every AdTypes value.
    public int getTotalAdsDisplayed(AdTypes adType) {
        try {
            SharedPreferences prefs = activity.getSharedPreferences("MWAds", Activity.MODE_PRIVATE);
            if (adType != null) {
                return prefs.getInt("ADS_DISPLAYED_" + adType.name(), 0);
            }
            int total = 0;
            for (AdTypes type : AdTypes.values()) {
                total += prefs.getInt("ADS_DISPLAYED_" + type.name(), 0);
            }
            return total;
        }catch (Throwable t){
            t.printStackTrace();
        }
        return 0;
    }

    // A null type sums every AdTypes value; each total is read back from its stored long bits.
    public double getTotalAdsRevenue(AdTypes adType) {
        try {
            SharedPreferences prefs = activity.getSharedPreferences("MWAds", Activity.MODE_PRIVATE);
            if (adType != null) {
                return Double.longBitsToDouble(prefs.getLong("ADS_REVENUE_" + adType.name(), 0));
            }
            double total = 0.0;
            for (AdTypes type : AdTypes.values()) {
                total += Double.longBitsToDouble(prefs.getLong("ADS_REVENUE_" + type.name(), 0));
            }
            return total;
        }catch (Throwable t){
            t.printStackTrace();
        }

        return 0;
    }

    private void switchOrientation(int current) {
        try {
            if (!internalAdShowing) {
                return;
            }
            LinearLayout adLinearLayout = activity.findViewById(mwActivity.getInternalAdLayoutId());
            if (adLinearLayout != null) {
                if (current == Configuration.ORIENTATION_LANDSCAPE) {
                    adLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                } else {
                    adLinearLayout.setOrientation(LinearLayout.VERTICAL);
                }
            }
        }catch (Throwable ignored) {

        }
    }

    private boolean isInstalled(String packageName) {
        try {
            List<PackageInfo> installedList = activity.getPackageManager().getInstalledPackages(0);
            for(int i = 0; i < installedList.size(); i++) {
                PackageInfo p = installedList.get(i);
                if(p.packageName != null && p.packageName.equals(packageName)) {
                    return true;
                }
            }
        }catch (Throwable ignored) {

        }
        return false;
    }

    // Computed once and then cached. It is true if /etc/hosts mentions either of two ad-network
    // names or any ADBLOCKEAPPS package is installed; the package check is skipped for one
    // manufacturer named in the code.
    private boolean isAdBLocking() {
        if (adBlockCalled) {
            return adBlock;
        }

        try {
            adBlockCalled = true;
            BufferedReader bfr = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")));
            String stl;
            while ((stl = bfr.readLine()) != null) {
                if(stl.contains("admob") || stl.contains("mopub")) {
                    adBlock = true;
                    bfr.close();
                    return true;
                }
            }
            bfr.close();

        }catch (Throwable ignored){

        }
        try {
            if (Build.MANUFACTURER.equalsIgnoreCase("lenovo")) {
                return false;
            }

            for (String packageName: ADBLOCKEAPPS) {
                if (isInstalled(packageName)) {
                    adBlock = true;
                    return true;
                }
            }
        }catch (Throwable ignored){

        }
        adBlock = false;
        return false;
    }

    // Slot is the display about to happen (adsShown + 1); first-ad events report seconds since
    // start instead of the real-ad count.
    private void addEventParams(HashMap<String, String> params) {
                params.put("Slot", String.valueOf(adsShown+1));

                if (MWAdNetController.adParams.getCountry() != null) {
                    params.put("Country", MWAdNetController.adParams.getCountry());
                }else{
                    params.put("Country", "99");
                }
                if (adsShown > 0) {
                    params.put("RealAds", String.valueOf(realAds));
                }else{
                    params.put("Seconds", String.valueOf((System.currentTimeMillis()-startTime)/1000L));
                }
        params.put("AdBlock", String.valueOf(isAdBLocking()));
        params.put("Android", Build.VERSION.RELEASE);
        params.put("AdParams", MWAdNetController.adParams.status);
    }

    // Pulls the next resource-based internal ad from the app: at least four strings (image
    // resource id, click url, attribution url, backup url). The index wraps at getMaxInternalAds;
    // a short list or bad id resets it to 0 and fails.
    protected boolean getInternalInfo() {

        if (internalAdNbr >= mwActivity.getMaxInternalAds()) {
            internalAdNbr = 0;
        }
        ArrayList<String>adInfo = mwActivity.getInternalAdInfo(internalAdNbr);
        if (adInfo == null || adInfo.size() < 4) {
            internalAdNbr = 0;
            return false;
        }
        internalAdNbr++;
        try {
            currentInternalImageID = Integer.parseInt(adInfo.get(0));
        }catch(Throwable t){
            internalAdNbr = 0;
            return false;
        }

        currentInternalURL = adInfo.get(1);
        currentInternalKochavaURL = adInfo.get(2);
        backupInternalURL = adInfo.get(3);

        return true;
    }

    // Launches MWInternalAdActivity with the current JSON creative, choosing tablet or phone and
    // portrait or landscape variants with fallbacks, then advances the rotation. setNoStartStop
    // runs first so the host's stop and start while covered are ignored.
    private boolean displayNewStyleInternalAd() {
        try {
            demoAd = 0;
            if (internalAdNbr >= internalCreative.size()) {
                internalAdNbr = 0;
            }
            String creativeUrl = null;
            String creativeLandscapeUrl = null;
            String currentClickURL = null;

            if (internalAdNbr < internalCreative.size()) {
                currentInternalURL = currentClickURL = newInternalClickURL.get(internalAdNbr);
            }
            if (tablet) {
                if (internalCreativeTablet.size() > 0) {
                    creativeUrl = internalCreativeTablet.get(internalAdNbr);
                }
                if (internalCreativeTabletLandscape.size() > 0) {
                    creativeLandscapeUrl = internalCreativeTabletLandscape.get(internalAdNbr);
                }
            }else{
                if (internalCreative.size() > 0) {
                    creativeUrl = internalCreative.get(internalAdNbr);
                }
                if (internalCreativeLandscape.size() > 0) {
                    creativeLandscapeUrl = internalCreativeLandscape.get(internalAdNbr);
                }
            }

            // if no portrait internal ad
            if (creativeUrl == null || creativeUrl.isEmpty()) {
                creativeUrl = internalCreative.get(internalAdNbr); // use main internal ad
            }
            // if no landscape ad
            if (creativeLandscapeUrl == null || creativeLandscapeUrl.isEmpty()) {
                creativeLandscapeUrl = creativeUrl; // use same image ad
            }

            if (currentClickURL == null) {
                log("no click url for internal ad");
                return false;
            }

            internalDisplayTime = System.currentTimeMillis();
            setNoStartStop();

            Intent intent = new Intent(activity.getBaseContext(), MWInternalAdActivity.class);
            intent.putExtra("creative", creativeUrl);
            intent.putExtra("lcreative", creativeLandscapeUrl);
            intent.putExtra("clickurl", currentClickURL);
            intent.putExtra("altclickurl", newInternalAltClickURL.get(internalAdNbr));
            intent.putExtra("kochavaurl", newInternalKochavaURL.get(internalAdNbr));
            intent.putExtra("impurl", newInternalImpressionURL.get(internalAdNbr));
            intent.putExtra("advertisingid", deviceAdvertisingID);
            intent.putExtra("demoad", demoAd);

            activity.startActivity(intent);

            lastDisplayNet = "Internal";

            internalAdShowing = true;
            internalAdNbr++;

            if (!isNetAvail()) {
                try {
                    logEvent("IntAdNoNet");
                }catch(Throwable ignored) {

                }
            }else{
                HashMap<String, String> params = new HashMap<>();
                addEventParams(params);
                logEvent("IntAd", params);
            }

            lastAdTime = SystemClock.uptimeMillis();
            storeLastAdNet("Internal", "D");
            return true;
        }catch(Throwable t){
            t.printStackTrace();
            return false;
        }
    }

    // Advances the video index before use, so a stored -1 starts at 0 and each call shows the next
    // video; the new index is persisted.
    public boolean displayInternalRewardedAd() {
        log("displayInternalRewardedAd");
        displayAdCalled = true;
        internalClick = false;

        if (internalRewardedAds == 0) {
            return false;
        }

        if (internalVideoCreative == null || internalVideoCreative.size() <= 0) {
            return false;
        }

        try {
            internalVideoNbr++;

            if (internalVideoNbr >= internalVideoCreative.size()) {
                internalVideoNbr = 0;
            }

            if (internalVideoNbr >= internalVideoCreative.size()) {
                return false;
            }

            String currentClickURL = internalVideoClickURL.get(internalVideoNbr);
            String creativeUrl = internalVideoCreative.get(internalVideoNbr);

            currentInternalURL = currentClickURL;

            if (creativeUrl == null || creativeUrl.isEmpty() || currentClickURL.isEmpty()) {
                log("error displaying internal rewarded video");
                return false;
            }


            internalDisplayTime = System.currentTimeMillis();
            setNoStartStop();

            Intent intent = new Intent(activity.getBaseContext(), MWInternalVideoActivity.class);
            intent.putExtra("creative", creativeUrl);
            intent.putExtra("clickurl", currentClickURL);
            intent.putExtra("kochavaurl", internalVideoKochavaURL.get(internalVideoNbr));
            intent.putExtra("impurl", internalVideoImpressionURL.get(internalVideoNbr));
            activity.startActivity(intent);
            internalVideoShown = true;

            lastDisplayNet = "InternalVideo";
            storeLastAdNet("InternalVideo", "D");
            adWasDisplayed = true;
            internalAdShowing = true;
            internalVideoShowing = true;

            incNextSlot(AdTypes.REWARDED);

            SharedPreferences prefs = activity.getSharedPreferences("MWAds", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("internalVideoNbr", internalVideoNbr).apply();
            editor.apply();

            lastAdTime = SystemClock.uptimeMillis();

            return true;
        }catch(Throwable t){
            t.printStackTrace();
        }
        return false;
    }

    // Same activity as internal ads, but with only the demoad extra set.
    private boolean showInternalDemo() {
        internalDisplayTime = System.currentTimeMillis();
        setNoStartStop();

        Intent intent = new Intent(activity.getBaseContext(), MWInternalAdActivity.class);
        intent.putExtra("demoad", demoAd);

        activity.startActivity(intent);

        internalAdShowing = true;
        internalAdNbr++;

        if (!isNetAvail()) {
            try {
                logEvent("IntAdNoNet");
            }catch(Throwable ignored) {

            }
        }else{
            HashMap<String, String> params = new HashMap<>();
            addEventParams(params);
            logEvent("IntAd", params);
        }

        lastAdTime = SystemClock.uptimeMillis();
        storeLastAdNet("Internal", "D");
        return true;
    }

    // Asks gender first, then age, each at most allowedDemoAsks times across launches. It is
    // skipped without permission, when both answers exist, on API level 26 (O), or offline.
    private boolean displayInternalDemo() {
        try {

            if (!allowDemoAds) {
                return false;
            }
            if (allowedDemoAsks < 1) {
                return false;
            }

            if (mwGender != null && mwAgeRange != null) {
                return false;
            }

            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                return false;
            }

            if (!isNetAvail()) {
                return false;
            }

            if (mwGender == null && genderAskCount < allowedDemoAsks) {
                demoAd = 1;
                genderAskCount++;

                SharedPreferences prefs = activity.getSharedPreferences("MWAds", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("MWGenderAskCount", genderAskCount);
                editor.commit();

                return showInternalDemo();
            }

            if (mwAgeRange == null && ageAskCount < allowedDemoAsks) {
                demoAd = 2;
                ageAskCount++;

                SharedPreferences prefs = activity.getSharedPreferences("MWAds", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("MWAgeAskCount", ageAskCount);
                editor.commit();

                return showInternalDemo();
            }
        }catch (Throwable t){
            t.printStackTrace();
        }
        return false;
    }

	protected boolean displayInternal() {
		try {
			log("displayInternal");
			demoAd = 0;
			internalClick = false;
			displayInternalCalled++;
			if (internalAds == 0) {
				return false;
			}
			if (displayInternalDemo()) {
				lastDisplayNet = "Internal Demo";
				incNextSlot(AdTypes.INTERSTITIAL);
				return true;
			} else if (newStyleInternalAd) {
				boolean showing = displayNewStyleInternalAd();
				if (showing) {
					incNextSlot(AdTypes.INTERSTITIAL);
				}
				return showing;
			}

			if (!getInternalInfo()) {
				return false;
			} else if (currentInternalURL.startsWith("market://details?id=")) {
				// don't show if package is installed
				String packageName = currentInternalURL.substring(currentInternalURL.indexOf("=") + 1);
				if (isInstalled(packageName)) {
					lastAdTime = 0;
					logEvent("IntAdHidden");
					log("internal ad not shown, app is installed");
					return false;
				}
			}

			internalDisplayTime = System.currentTimeMillis();
			internalAdShowing = true;

			// This variant draws into the host activity itself rather than a separate activity.
			activity.setContentView(mwActivity.getInternalAdLayout());
			ImageButton adImage = activity.findViewById(mwActivity.getInternalAdButton());
			if (null != adImage) {
				adImage.setImageResource(currentInternalImageID);
			}

			switchOrientation(activity.getResources().getConfiguration().orientation);
			lastDisplayNet = "Internal";
			if (isNetAvail()) {
				HashMap<String, String> eventParams = new HashMap<>();
				addEventParams(eventParams);
				logEvent("IntAd", eventParams);
			} else {
			    try { logEvent("IntAdNoNet"); } catch (Throwable ignored) {}
			}
		} catch(Throwable t) {
			try {
				mwActivity.internalAdSkipAction(null);
			} catch (Throwable t1) {
				t1.printStackTrace();
			}
			return false;
		}
		lastAdTime = SystemClock.uptimeMillis();
		storeLastAdNet("Internal", "D");
		incNextSlot(AdTypes.INTERSTITIAL);
		return true;
	}


    protected View getBanner(Activity activity) {
		try {
			if (null == bannerTier) {
				return null;
			}
			return bannerTier.getBanner(activity);
		} catch (Throwable t) {
			logCriticalError("Exception in getBanner", t);
			return null;
		}
    }

	protected void clearBanner() {
		try {
			if (null != bannerTier) {
				bannerTier.clearBanner();
			}
		} catch (Throwable t) {
			logCriticalError("Exception in clearBanner", t);
		}
	}

	public boolean getNative(Activity activity, ACNativeAdRequest request) {
		try {
			if (null == nativeTier) {
				return false;
			}
			return nativeTier.getNative(activity, request);
		} catch (Throwable t) {
			logCriticalError("Exception in getNative", t);
			return false;
		}
    }

	// Returns rewarded tier names by ascending priority, with equal priorities kept in insertion
	// order. A repeated priority is visited twice, but the map keeps each name once.
	public synchronized List<String> getRewardedTierNames() {
		LinkedHashMap<String, MWAdNetTier> sortedRewardedAdTiers = new LinkedHashMap<>();
		ArrayList<Integer> sortedPriority = new ArrayList<>();
		if (null != rewardedAdTiers) {
			for (Map.Entry<String, MWAdNetTier> entry : rewardedAdTiers.entrySet()) {
				sortedPriority.add(entry.getValue().priority);
			}
			Collections.sort(sortedPriority, Integer::compareTo);

			for (Integer sp : sortedPriority) {
				for (Map.Entry<String, MWAdNetTier> entry : rewardedAdTiers.entrySet()) {
					if (entry.getValue().priority == sp) {
						sortedRewardedAdTiers.put(entry.getKey(), entry.getValue());
					}
				}
			}
		}
		return new ArrayList<>(sortedRewardedAdTiers.keySet());
	}

	// Static entry points for the internal ad activities; they do nothing before a controller
	// exists.
	protected static void internalDismissed() {
        if (_instance != null) {
            _instance.internalAdDismiss();
        }
    }

	protected static void internalVideoDismissed() {
        if (_instance != null) {
            _instance.internalVideoDismiss();
        }
    }

	protected static void internalAdClicked() {
        if (_instance != null) {
            _instance.internalAdClick();
        }
    }

	// Only the first click per internal ad sends a click event; internalClick is reset when an
	// internal ad is shown.
	@SuppressWarnings("unused")
    public void internalAdClick() {
		if (!internalClick) {
			addSWClickEvent("interstitial", null);
		}
		internalClick = true;
		reportClick(null);
	}
	
	public void internalAdDismiss() {
		internalAdShowing = false;
		adDismissed(null, false);
	}

	public void internalVideoDismiss() {
		internalAdShowing = false;
		adDismissed(null, false);
		adRewarded(null);
	}

	// Marks the coming stop and start as caused by an internal ad and tells the app the same.
	protected void setNoStartStop() {
		adStopStart = true;
		mwActivity.setNoStartStop();
	}

    public HashMap<String, MWAdNetAdapter> getSourcesByName() {
        return sourcesByName;
    }

    public Activity getActivity() {
        return activity;
    }

	public Boolean getNewDay() {
		return newDay;
	}

    public AdParams2 getAdParams() {
		return adParams;
	}

	public ArrayList<MWAdNetAdapter> getSources() {
		return sources;
	}

    public int getAdsShown() {
        return adsShown;
    }

    public int getRealAds() {
        return realAds;
    }

    public int getMinAdTime() {
        return minAdTime;
    }

	// A saved four-character string always wins. Otherwise GDPR users get ccpaNotSet, noSelect
	// gives ccpaOptOut and everyone else ccpaOptIn, and the choice is saved.
	public String createCCPAPrivacyString(boolean noSelect) {
		String savedString = loadCCPA();
		if ((null != savedString) && (4 == savedString.length())) {
			ccpaPrivacyString = savedString;
		} else {
			if (subjectToGDPR) {
				ccpaPrivacyString = ccpaNotSet;
			} else if (noSelect) {
				ccpaPrivacyString = ccpaOptOut;
			} else {
				ccpaPrivacyString = ccpaOptIn;
			}
			saveCCPA();
		}
		return ccpaPrivacyString;
	}

	public String getCCPAPrivacyString() {
		if (null == ccpaPrivacyString) {
			ccpaPrivacyString = loadCCPA();
		}
		return ccpaPrivacyString;
	}

    // Stores ccpaOptOut, or ccpaNotSet for GDPR users, who return early. It then takes every
    // enabled source flagged noSale out of service.
    public void optOutCCPASaleOfData() {
		log("optOutCCPASaleOfData");
		if (subjectToGDPR) {
			ccpaPrivacyString = ccpaNotSet;
			saveCCPA();
			return;
		} else if ((null == ccpaPrivacyString) || (!ccpaPrivacyString.equals(ccpaOptOut))) {
			ccpaPrivacyString = ccpaOptOut;
			saveCCPA();
		}

		try {
			if (sourcesProcessed) {
				for (MWAdNetAdapter source : sources) {
					if (source.enabled && source.noSale) {
						takeSourceOutOfService(source);
					}
				}
			}
		} catch (Throwable ignored) {
		}
	}

	public void optInCCPASaleOfData() {
		log("optInCCPASaleOfData");
		if (subjectToGDPR) {
			ccpaPrivacyString = ccpaNotSet;
			saveCCPA();
		} else if ((null == ccpaPrivacyString) || (!ccpaPrivacyString.equals(ccpaOptIn))) {
			ccpaPrivacyString = ccpaOptIn;
			saveCCPA();
		}
	}

	// Writes to the default preferences, which loadCCPA reads, and to the activity's own
	// preferences.
	private void saveCCPA() {
		try {
			SharedPreferences sdfSP = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
			SharedPreferences.Editor sdfPE = sdfSP.edit();
			sdfPE.putString(ccpaLocalKey, ccpaPrivacyString);
			sdfPE.commit();

			SharedPreferences cPref = activity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor cPrefEditor = cPref.edit();
			cPrefEditor.putString(ccpaLocalKey, ccpaPrivacyString);
			cPrefEditor.commit();
		} catch (Throwable t) {
			logCriticalError("problem saving CCPA string", t);
		}
	}

	private String loadCCPA() {
		SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		return sPref.getString(ccpaLocalKey, null);
	}

	void requestAmazonBid() {
		if (null != amazonBidderAdapter) {
			amazonBidderAdapter.requestAmazonBid();
		}
	}

	String getAmazonKeywords(double price) {
		if (null != amazonBidderAdapter) {
			return amazonBidderAdapter.getAmazonKeywords(price);
		}
		return null;
	}

	// Publishes the current slot as impression depth, then advances it; e.g. the first
	// interstitial sets depth 1 and the counter to 2.
	public void incNextSlot(AdTypes adType) {
		switch (adType) {
			case INTERSTITIAL:
				MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL, slotInterstitial);
				slotInterstitial++;
				break;
			case REWARDED:
				MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED, slotRewarded);
				slotRewarded++;
				break;
			case BANNER:
				MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER, slotBanner);
				slotBanner++;
				break;
			case NATIVE:
				MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE, slotNative);
				slotNative++;
				break;
		}
	}

	public int getNextSlot(AdTypes adType) {
		return switch (adType) {
			case INTERSTITIAL -> slotInterstitial;
			case REWARDED -> slotRewarded;
			case BANNER -> slotBanner;
			case NATIVE -> slotNative;
		};
	}


	// Creates the token thread once. Before that it sets data processing options: LDU with the
	// given country and state codes for opted-out users, or none.
	protected void getFBToken() {
		if (null == fbTokenThread) {
			try {
				// Ask FAN for Limited Data Use when the user has opted out of the sale of data
				String uspCA = getCCPAPrivacyString();
				if ((null != uspCA) && (4 == uspCA.length()) && uspCA.equals(ccpaOptOut)) {
					AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 1, 1000);
				} else {
					AdSettings.setDataProcessingOptions(new String[]{});
				}
			} catch (Throwable t) {
                t.printStackTrace();
			}

			fbTokenThread = new FBTokenThread(activity, this);
		}
    }

	// Takes seconds with a minimum of 3, so 1 becomes 3000 ms; a current value of 99999000 ms is
	// never changed.
	public void setBannerRefreshTime(int refreshTime) {
		if (99999000 == bannerRefreshTime) {
			return;
		}
		hasBannerRefreshTimeBeenSet = true;
		bannerRefreshTime = Math.max(refreshTime, 3) * 1000;
	}

	@Override
	public void onMWIDReceived(String MWID) {
		log("MWID: " + MWID);
	}

	@Override
	public void onSuccess() {
		log("MWID Success");
	}

	@Override
	public void onError() {
		log("MWID Error");
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	protected boolean onBackPressed() {
		return false;
	}

	@Override
	public void onLowMemory() {
	}

	// Starts itself in its constructor and fetches the bidder token once if none is set. Tokens
	// containing : or , are reported as critical errors.
	private static class FBTokenThread extends Thread {
		private Activity activity;
		private MWAdNetController controller;

		FBTokenThread(Activity activity, MWAdNetController controller) {
			this.activity = activity;
			this.controller = controller;
			try {
				setPriority(Thread.MAX_PRIORITY);
			} catch (Throwable e) {
			    e.printStackTrace();
			}
			start();
		}

		@Override
		public void run() {
			try {
				if (null == controller.FBToken) {
					controller.FBToken = BidderTokenProvider.getBidderToken(activity);
					if (null != controller.FBToken) {
						controller.log("FAN FBToken=" + controller.FBToken);
						if (controller.FBToken.contains(":")) {
							controller.logCriticalError("FBToken contains :", null);
						}
						if (controller.FBToken.contains(",")) {
							controller.logCriticalError("FBToken contains ,", null);
						}
					} else {
						controller.log("FBToken is null");
					}
				}
			} catch (Throwable e) {
			    e.printStackTrace();
			}
		}
	}
}

package com.cyreno.advertising;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.media.AudioManager;
import android.os.Handler;
import android.os.SystemClock;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Central ad controller: receives parameter updates, activity lifecycle and component callbacks,
 * and events through MWCallback. Each constructor stores itself in the static _instance, so the
 * most recently built controller is the one reachable statically.
 */
public class MWAdNetController implements ParamListener, Application.ActivityLifecycleCallbacks, ComponentCallbacks, MWCallback {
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
	private final static String RapidAdInfoFile = "MWRapidAdInfo";

	/**
	 * US Privacy strings: version 1 followed by notice, opt-out of sale and LSPA flags. "1---"
	 * means no value applies.
	 */
	public final static String ccpaNotSet = "1---";
	public final static String ccpaOptIn = "1YNN";
	public final static String ccpaOptOut = "1YYN";
	public final static String ccpaKey = "us_privacy";
	/**
	 * Standard IAB key under which the US Privacy string is stored locally.
	 */
	public final static String ccpaLocalKey = "IABUSPrivacy_String";
	
	protected static MWAdNetController _instance;
	private static int activateLimit = 3500;
	protected static boolean tablet;
	public static boolean logging;

	public static AdParams2 adParams;
	protected AdTestListener2 testListener;
	protected boolean testMode;
	private boolean allowDemoAds;
	protected boolean verifyMode; 
	private boolean MWX2; 
	protected boolean unity;
	protected boolean supportV4;
	protected boolean supportV7;
	protected boolean supportV7Recycler;
	protected boolean consentObtained;
	protected boolean subjectToGDPR;
	protected String tcfString;
	protected String addConsentString;
	protected boolean MAXActive;
	protected boolean AppLovinActive;
	
	protected long consentDate;

	protected Handler handler;
	protected MWActivity mwActivity;
	protected Activity activity;
	private boolean activityActive;
	public Activity currentActivity;

	protected static boolean dtInitialized;
	protected static String isaqID;
	private String isaq;
	private boolean aqInit;
	protected String FBToken;

	private String adparams_build;
	private boolean alertOnErrors;
	public String deviceAdvertisingID;
	protected boolean limitAdTracking;
	protected boolean limitAdTrackingSet;

	protected boolean gotParams;

	protected boolean haveISM;
	protected String carrierName;
	protected String version;
	protected String unityVersion;
	protected int unityDisplayTimeout;

	public boolean ready;
	protected int adDelayTime;
	protected ArrayList<MWAdNetTier> tiers;
	protected LinkedHashMap<String, MWAdNetTier> rewardedAdTiers;
	protected List<String> rewardedTiersThatHaveCalledActivate;
	protected MWAdNetTier bannerTier;
	protected MWAdNetTier rewardedTier;
	protected MWAdNetTier nativeTier;
	protected MWAdNetBidderTier bidderTier;
	private boolean retriedTiers;
	protected MWAdNetTier offerwallTier;
	private ArrayList<MWAdNetAdapter> sources;
	private HashMap<String, MWAdNetAdapter> sourcesByName;
	protected ArrayList<MWAdNetAdapter> sourcesOutOfService;
	public String backupInternalURL;
	protected ArrayList<MWAdNetAdapter> backups;
	protected MWAdNetAdapter backupSource;
	private ArrayList<MWAdNetAdapter> activateRemoveSources;
	private int activateSourcesPosition;
	private boolean sourcesProcessed;
	protected int backupIdx;
	protected String placement;
	protected String placementBanner;
	protected String placementNative;
	protected int bannerRefreshTime;
	protected boolean noSupportAlert;
	protected double highestAdPrice;
	protected double secondHighestAdPrice;
	private double highestPrice;
	private double secondPrice;
	private double highestMWXBidPrice;
	private boolean hasMWXBidderAd;
	protected boolean sounds;
	protected boolean analytics;
	protected boolean internalAdShowing;
	protected boolean internalVideoShowing;
	protected boolean internalVideoShown;
	protected HashMap<String, String> disabledNets;
	private boolean hasBannerRefreshTimeBeenSet;
	protected boolean ismSegment;
	protected String mwGender;
	protected String mwAgeRange;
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
	protected MWAmazonBidderAdapter amazonBidderAdapter;
	private int internalAdNbr;
	private int internalVideoNbr;
	private int currentInternalImageID;
	private ArrayList<String> internalCreative;
	private ArrayList<String> internalCreativeTablet;
	private ArrayList<String> newInternalImpressionURL;
	private ArrayList<String> newInternalClickURL;
	private ArrayList<String> newInternalAltClickURL;
	private ArrayList<String> newInternalKochavaURL;
	private ArrayList<String> internalCreativeLandscape;
	private ArrayList<String> internalCreativeTabletLandscape;
	private ArrayList<String> internalVideoCreative;
	private ArrayList<String> internalVideoClickURL;
	private ArrayList<String> internalVideoImpressionURL ;
	private ArrayList<String> internalVideoKochavaURL;
	public String currentInternalKochavaURL;
	public String currentInternalURL;
	private boolean internalClick;
	private long internalDisplayTime;
	private int internalRewardedAds;
	private int displayInternalCalled;
	
	protected boolean adWasDisplayed;
	private boolean adWasDismissed;
	private boolean displayAdCalled;
	private String lastDisplayNet;
	private String prevDispAdInfo;
	protected long lastAdTime;
	protected long lastAdTimeReward;
	private int minAdTimeReward;
	protected long startTime;
	protected Random rand;
	private boolean _canActivateReward = false;
	private boolean _startRequestProcess = false;
	private boolean firstInterstitialLoaded = false;
	protected AudioManager audio;
	private Object audioListener;
	private int prevVolume;
	private boolean volumeSilenced;
	private boolean forceSilence;
	private boolean localMusic;
	private boolean musicPaused;
	private HashMap<String, String> soundOffDSPs;
	private static int slotInterstitial;
	private static int slotRewarded;
	private static int slotBanner;
	private static int slotNative;
	public StringBuffer configError;
	public StringBuffer criticalError;
	public static boolean AndroidGo;
	protected static boolean AmazonInitialised;
	protected int deadmanTime;
	String appName;
	String appURL;
	private int demoAd;
	private int realAds;
	private List<String> eventList;
	private String eventSessionID;
	private boolean needSave;
	private boolean newDay;
	private boolean onStartSeen;
	private boolean rapidAdInProgress;
	private MWMWXAdapterAsync mwxAsync;


	/** Constructor for typical use */ 
	public MWAdNetController(MWActivity mwAct, String pName, AdTestListener2 tstLstnr, boolean consent, boolean subject)
	{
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
		// A test listener turns on test mode. logging is static and is never cleared here, so it
		// stays on for later controllers.
		testMode = testListener != null;
		if (testMode)
			logging = true;
		checkLimitAdTracking();

		verifyMode = false;
		allowDemoAds = false;
		paramsName = pName;
		mwActivity = mwAct;		
		activity = mwAct.getActivity();
		activityActive = true;
		currentActivity = activity;
		// This only records a critical error. Construction continues with the same activity value.
		if (activity == null || !(activity instanceof Activity)) {
			logCriticalError("getActivity returned an invalid Activity object", null);
		}
		// The consent date is initialised only when consent was given.
		if (consentObtained)
			initConsentDate();
		minAdTime = 15000;
		internalAds = 1;
		tablet = isTablet();
		// new Handler() binds to the calling thread's Looper, so this constructor must run on a
		// thread that has one, normally the UI thread.
		handler = new Handler();
		// The slot counters are static. This constructor resets them for every new controller, but
		// the verify constructor does not.
		slotInterstitial = 1;
		slotRewarded = 1;
		slotBanner = 1;
		slotNative = 1;
		MWAdNetAdapter.amazonConfigured = false;
		alwaysFinishActivitiesOptionEnabled = isAlwaysFinishActivitiesOptionEnabled();
		// The flag is set to 1 before initRapidAds runs. If the flag persists, a failure during
		// that initialisation stops later constructions from retrying it until the flag reads 0
		// again.
		if(getCrashFlag() == 0)
		{
			setCrashFlag(1);
			initRapidAds();
		}
		// Set before any AdParams2 is created or restarted below.
		AdParams2.userAgent = "3.2.9";

		// adParams is static and shared across controllers. A live object is replaced rather than
		// restarted. A stopped one gets a Handler for the current thread and is started again. Any
		// Throwable while reusing it falls back to a fresh object.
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

		// Parameters that are already loaded are processed after 100 ms. Otherwise the first check
		// waits 5000 ms.
		if (adParams.ready)
			handler.postDelayed(ParamTask, 100);
		else
			handler.postDelayed(ParamTask, 5000);
		getCarrierName(activity);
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
		createCCPAPrivacyString(false);
		getTCFString();
	}

	/** Constructor for verify mode */
	public MWAdNetController(MWActivity mwAct, String pName, Boolean tabletFlag, AdParams2 aPs) { 
		// Verify mode skips lifecycle callbacks, internal ads, CCPA and TCF setup and the display
		// lists. Those lists stay null on this path.
		_instance = this;
		startTime = System.currentTimeMillis();
		alertOnErrors = false;
		testMode = true;
		checkLimitAdTracking();
		adparams_build = "0";
		verifyMode = true;
		clearForVerify();
		supportV4 = true;
		supportV7 = true;
		supportV7Recycler = true;
		// Unboxing a null tabletFlag throws NullPointerException.
		tablet = tabletFlag;

		mwActivity = mwAct;
		activity = mwAct.getActivity();
		activityActive = true;
		handler = new Handler(); 
		MWAdNetAdapter.amazonConfigured = false;
		// A supplied AdParams2 replaces the shared static one.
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

	/**
	 * getAdvertisingIdInfo blocks and must not run on the main thread. limitAdTrackingSet is set
	 * on both the success and failure paths, so the wait in DelayParamsTask can end early either
	 * way.
	 */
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

	/**
	 * Removing its own pending posts first means several queued posts collapse into one
	 * paramsChanged run.
	 */
	private Runnable ParamTask = new Runnable() {
		public void run() {
			try {		
				handler.removeCallbacks(ParamTask);
			} catch (Throwable e1) {
			}
			paramsChanged();
		}
	};

	/**
	 * In verify mode this only marks the controller ready and never activates sources.
	 */
	private Runnable ActivateTask = new Runnable() {
		public void run() {
			if (verifyMode) {
				ready = true;
				return;
			}
			activateSources();
		}
	};

	/**
	 * runOnUiThread runs ActivateTask at once when already on the UI thread. Otherwise it queues
	 * it there.
	 */
	private Runnable ActivateOnUITask = new Runnable() {
		public void run() {
			try 		
			{ handler.removeCallbacks(ActivateOnUITask); } 
			catch (Throwable e1) { }
			activity.runOnUiThread(ActivateTask);
		}
	};

	private Runnable RequestBackupTask = new Runnable() {
		public void run() {
			try {		
				handler.removeCallbacks(RequestBackupTask);
			} catch (Throwable e1) {
			}
			requestBackup();
		}
	};

	private Runnable StartTierTask = new Runnable() {
		public void run() {
			try {		
				handler.removeCallbacks(StartTierTask);
			} catch (Throwable e1) {
			}
			startTierProcessing();
		}
	};

	/**
	 * rewardedTier is refreshed even when activation is not allowed. activated is set only when
	 * startRequests reports success.
	 */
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

	private boolean mwesControl;
	private long reinitializePeriod;
	private boolean mwesBackground;
	private LinkedBlockingQueue<HashMap<String, Object>> mwesQueue;
	private static String AC2SWSERVICE = "ac2_events";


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
	private boolean adStopStart;

	private boolean ac2Events;
	private int swEvents;
	private String swTable;
	private int allowedDemoAsks;
	private int ageAskCount;
	private int genderAskCount;
	private int eventCount;
	private int minAdTime;
	private int internalAds;
	private boolean adBlock;
	private boolean adBlockCalled;
	public int adsShown;

	protected boolean alwaysFinishActivitiesOptionEnabled;
	private ArrayList<String> adDisplayRequestArray;
	private ArrayList<String> adDisplayArray;
	private ArrayList<String> lastBannerAdNet;
	private ArrayList<String> lastNativeAdNet;


	/**
	 * Loops forever, blocking on take(), so it needs a thread of its own. Any Throwable, including
	 * an interrupt, ends the loop and turns event sending off through swEvents -1 and ac2Events
	 * false.
	 */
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

	/**
	 * On success the time is taken from uptimeMillis, which is unaffected by wall-clock changes. A
	 * failed display goes through the dismissed path so the app still gets its callback.
	 */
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

	/**
	 * App callbacks are always delivered on the UI thread. Exceptions they throw are printed and
	 * swallowed.
	 */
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

	/**
	 * Reward result code 0 is sent here and 1 by NotifyRewardBadTask.
	 */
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

	private MWAdNetAdapter saveISMAdapter;

	/**
	 * The error is only forwarded when the saved adapter still has an active tier. Otherwise it is
	 * only logged.
	 */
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
	private boolean newStyleInternalAd;
	private boolean rapidAdInit;
	public int rapidAdDelay;
	private boolean adNetInit;
	private long stopTime;

	/**
	 * Exceptions thrown by the app's firstInterstitialLoaded are ignored.
	 */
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
	private String paramsName;

	protected int bmBidderDelay;

	protected int bmMargin;

	/**
	 * Disk figures are in megabytes, as reported by adParams.
	 */
	long getTotalDiskSpace () {
		return adParams.totalDiskSpaceMB;
	}
	long getAvailableDiskSpace () {
		return adParams.availableDiskSpaceMB;
	}

}

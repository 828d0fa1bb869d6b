package com.cyreno.advertising;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.MWX2OMManager;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class MWAdNetController implements ParamListener, Application.ActivityLifecycleCallbacks, ComponentCallbacks, MWCallback {
	String appName;
	String appURL;
	private boolean ac2Events;
	protected Activity activity;
	protected MWActivity mwActivity; // need for call to setCrashString
	protected String placement;

	private boolean newDay;

	protected boolean analytics;

	private int minAdTime;
	private int minAdTimeReward;
	private boolean mwesBackground;

	private boolean needSave;

	private boolean MWX2;

	protected int deadmanTime;

	private boolean sourcesProcessed;

	private ArrayList<MWAdNetAdapter> sources;
	private HashMap<String, MWAdNetAdapter> sourcesByName;
	protected MWAmazonBidderAdapter amazonBidderAdapter;

	protected MWAdNetAdapter backupSource;

	protected ArrayList<MWAdNetTier> tiers;
	protected MWAdNetTier bannerTier;
	protected MWAdNetTier offerwallTier;
	protected MWAdNetTier nativeTier;
	protected MWAdNetBidderTier bidderTier;

	private ArrayList<String> adDisplayRequestArray;
	private ArrayList<String> adDisplayArray;
	private ArrayList<String> lastBannerAdNet;
	private ArrayList<String> lastNativeAdNet;
	private int allowedDemoAsks;

	private int internalAds;
	private int internalRewardedAds;
	protected int adDelayTime;

	private List<String> eventList;
	private int swEvents;
	protected static String isaqID;

	protected int bannerRefreshTime;
	private boolean hasBannerRefreshTimeBeenSet;
	public int rapidAdDelay;
	public static AdParams2 adParams;
	private boolean _canActivateReward = false;

	protected int unityDisplayTimeout;
	private long reinitializePeriod;

	private String prevDispAdInfo;

	protected boolean alwaysFinishActivitiesOptionEnabled;

	protected boolean noSupportAlert;

	protected boolean admobBackgroundInit;

	protected boolean rvBidding;

	protected boolean testMode;

	protected int winloss;

	protected boolean unityBidding;
	protected boolean vungleBidding;

	protected boolean ismSegment;
	protected int bmBidderDelay;
	protected int bmMargin;
	protected boolean admobHybrid;

	private String isaq;

	protected boolean haveISM;

	private HashMap<String, String> soundOffDSPs;

	/**
	 * Clears the current ad crash key but keeps the last displayed ad under "prev", so a crash
	 * report still names the ad that ran before.
	 */
	private void clearCrashData() {
		mwActivity.setCrashString("ad", "");
		if (prevDispAdInfo != null) {
			mwActivity.setCrashString("prev", prevDispAdInfo);
		}
	}


	/**
	 * Keeps the newest entries first and at most four: one is dropped only when more than three
	 * exist, then the new entry goes in at index 0. Times are in GMT.
	 */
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

	/**
	 * Same rule as the banner list: newest first, at most four entries, GMT time.
	 */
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

	/**
	 * Actions starting with "R" go to the request list (at most nine), actions starting with "D"
	 * go to the display list (at most five). Any other action only sets needSave.
	 */
	public void storeLastAdNet(String adNet, String action) {
		needSave = true;
		try {
			// An empty list is replaced as well as a null one, so both lists are always non-null
			// past this point.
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
			// Only displays update the crash string and prevDispAdInfo, which clearCrashData later
			// reports as "prev".
			if (action.startsWith("D")) {
				mwActivity.setCrashString("ad", adNet);
				prevDispAdInfo = adNet;
			}
		} catch (Throwable ignored) {
		}
		if (analytics && action.startsWith("D") && adNet != null) {
			try {
				HashMap<String, String> map = new HashMap<>();
				// Only the first whitespace-separated token of adNet is logged as the network
				// name. For example, "Foo banner1" logs Net=Foo.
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

	/**
	 * Shows at most 4 displays, 8 requests, 3 banners and 3 natives, newest first. The stored
	 * lists can hold one more than is shown.
	 */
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
		final int N1 = 4;
		final int N2 = 8;
		if (numDisplays > N1) {
			numDisplays = N1;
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
		if (numRequests > N2) {
			numRequests = N2;
		}
		for (int i = 0; i < numRequests; ++i) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(adDisplayRequestArray.get(i));
		}
		if (lastBannerAdNet != null && lastBannerAdNet.size() > 0) {
			int n = lastBannerAdNet.size();
			final int N = 3;
			if (n > N) {
				n = N;
			}
			for (int i = 0; i < n; ++i) {
				sb.append(", B:");
				sb.append(lastBannerAdNet.get(i));
			}
		}
		if (lastNativeAdNet != null && lastNativeAdNet.size() > 0) {
			int n = lastNativeAdNet.size();
			final int N3 = 3;
			if (n > N3) {
				n = N3;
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

	/**
	 * A missing or non-integer key returns defaultVal. A negative value is logged but still
	 * returned, so callers get it unchanged.
	 */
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

	/**
	 * Test mode always counts as a new day. Otherwise only the day of year is stored and compared,
	 * and it is saved on the first call of each new day.
	 */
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

	/**
	 * Each entry's "class" is loaded from this package with a no-argument constructor. An entry
	 * that fails to load is logged and skipped, and the other entries are still processed.
	 */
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
					// MWX2 is set in processOptions, so options must be processed before sources
					// for these renames to apply.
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
					// Unusable adapters are not added to sources but are still registered by name,
					// so a later entry with the same name is still reported as a duplicate.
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
		// Set even when processing stopped early on an exception.
		sourcesProcessed = true;
	}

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
		// Only a setting value of exactly 1 counts as enabled. A failed read gives false.
		return flag == 1;
	}

	/**
	 * An empty array returns early and leaves soundOffDSPs as the caller left it. Names are
	 * lowercased, and the map is used only for its keys.
	 */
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

	/**
	 * Config values are in seconds and are converted to milliseconds here. An exception stops the
	 * remaining options, and those fields keep their earlier values.
	 */
	private void processOptions(JSONObject opt2) {
		log("processOptions");
		try {
			minAdTime = getPositiveIntParam(opt2, "minadtime", 20);
			minAdTime *= 1000;
			// Floor of 6 s. The default of 20 gives 20000 ms.
			if (minAdTime < 6000) {
				log("minadtime cannot be < 6");
				minAdTime = 6000;
			}
			minAdTimeReward = getPositiveIntParam(opt2, "minadtimereward", 0);
			minAdTimeReward *= 1000;
			deadmanTime = getPositiveIntParam(opt2, "deadman", 62);
			deadmanTime *= 1000;
			if (getPositiveIntParam(opt2, "analytics", 0) == 2) {
				analytics = true;
			}
			internalAds = getPositiveIntParam(opt2, "internalads", 1);
			internalRewardedAds = getPositiveIntParam(opt2, "internalrewardedads", 1);
			adDelayTime = getPositiveIntParam(opt2, "addelaytime", 0);
			// Depends on alwaysFinishActivitiesOptionEnabled being set before this method runs.
			if (adDelayTime < 250 && alwaysFinishActivitiesOptionEnabled) {
				adDelayTime = 250;
				log("adDelayTime override");
			}
			reinitializePeriod = getPositiveIntParam(opt2, "reinitialize", 0);
			if (reinitializePeriod > 0) {
				// Given in minutes with a floor of 15. For example, 5 becomes 15, which is 900000
				// ms. A value of 0 stays 0.
				if (reinitializePeriod < 15) {
					reinitializePeriod = 15;
				}
				reinitializePeriod *= (60 * 1000);
			}
			unityDisplayTimeout = getPositiveIntParam(opt2, "displaytimeout", 0);
			if (unityDisplayTimeout > 0) {
				unityDisplayTimeout = unityDisplayTimeout * 1000;
				log("unityDisplayTimeout=" + unityDisplayTimeout);
			}
			if (getPositiveIntParam(opt2, "trackmopub", 0) == 1) {
				MWAdTrackMoPub.TrackMoPub = true;
			} else {
				MWAdTrackMoPub.TrackMoPub = false;
			}
			if (getPositiveIntParam(opt2, "nosupportalert", 0) == 1) {
				noSupportAlert = true;
			} else {
				noSupportAlert = false;
			}
			allowedDemoAsks = adParams.getInt("alloweddemoasks", 0);
			// Applied only while the refresh time has not been set elsewhere. A value below 5 s
			// falls back to 25 s, giving 25000 ms.
			if (!hasBannerRefreshTimeBeenSet) {
				bannerRefreshTime = getPositiveIntParam(opt2, "bannerrefreshtime", 25);
				if (bannerRefreshTime < 5) {
					bannerRefreshTime = 25; // Set to default if too low
				}
				bannerRefreshTime *= 1000; // Convert to milliseconds
			}
			soundOffDSPs = null;
			JSONArray ja = null;
			try {
				ja = opt2.getJSONArray( "dspsoundoff" );
			} catch (Throwable ignored) {
			}
			if ( ja != null ) {
				processDSPSoundOff( ja );
			}
			// Persisted to "MWAds" only when it changes. A value of 0 also removes any saved rapid
			// ad file.
			int n = getPositiveIntParam(opt2, "rapidaddelay", 0);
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
				appName = opt2.getString( "appname" );
			} catch ( Throwable e ) {
				appName = null;
			}
			if ( appName == null ) {
				logConfigError( "Missing appname" );
				appName = "";
			}
			try {
				appURL = opt2.getString( "appurl" );
			} catch ( Throwable e ) {
				appURL = null;
			}
			if ( appURL != null && appURL.indexOf( "itunes.apple.com" ) != -1 ) {
				logConfigError( "Warning: These AdParams may not be for Android" );
			}
			if ( appURL == null ) {
				appURL = "";
			}

			if (getPositiveIntParam(opt2, "activatereward", 0) == 1) {
				_canActivateReward = true;
			}

			MWX2 = true;
			MWX2OMManager.setEnableOMFromOptions(getPositiveIntParam(opt2, "MWX2OM", 1) == 1);
			if ( getPositiveIntParam( opt2, "ac2events", 0 ) == 1 ) {
				ac2Events = true;
			} else {
				ac2Events = false;
			}
			swEvents = getPositiveIntParam( opt2, "swevents", 0 );
			// A nonzero swevents makes sweventslist ignored. The list must be comma-separated
			// plain text, so a value containing "[" is rejected.
			if ( swEvents == 0 ) { // sweventslist can be used instead of swevents
				if ( opt2.has( "sweventslist" ) ) {
					String s = opt2.getString( "sweventslist" );
					if ( s.length() > 0 && !s.contains( "[" ) ) {
						eventList = Arrays.asList( s.split( "," ) );
					} else {
						logConfigError( "Invalid 'sweventslist' value." );
					}
				}
			}
			if ( getPositiveIntParam( opt2, "admobbackground", 0 ) == 1 ) {
				admobBackgroundInit = true;
			} else {
				admobBackgroundInit = false;
			}
			if ( getPositiveIntParam( opt2, "rvbid", 0 ) == 1 ) {
				rvBidding = true;
			} else {
				rvBidding = false;
			}
			try {
				isaq = opt2.getString( "isaq" );
			} catch ( Throwable ignored ) {
				isaq = null;
			}
			try {
				// Read directly, not through getPositiveIntParam, so a negative value passes
				// through unchanged. A missing or invalid key resets the delay to 0.
				MWXSettings.setMWXDelay( opt2.getInt( "mwxdelay" ) );
			} catch (Throwable ignored) {
				MWXSettings.setMWXDelay( 0 );
			}
			if ( getPositiveIntParam( opt2, "ismsegment", 0 ) == 1 ) {
				ismSegment = true;
			} else {
				ismSegment = false;
			}
			bmBidderDelay = getPositiveIntParam( opt2, "bmrefreshdelay", 5 );
			bmBidderDelay *= 1000;
			bmMargin = getPositiveIntParam( opt2, "bmmargin", 0 );
			if ( getPositiveIntParam( opt2, "admobhybrid", 0 ) == 1 ) {
				admobHybrid = true;
			} else {
				admobHybrid = false;
			}

			if ( getPositiveIntParam( opt2, "mwesbackground", 1 ) == 1 ) {
				mwesBackground = true;
			} else {
				mwesBackground = false;
			}
			winloss = getPositiveIntParam( opt2, "winloss", 1 );


		} catch (Throwable e) {
			e.printStackTrace();
			logConfigError("Exception processOptions");
		}
	}

	/**
	 * Banner, native, bidder and offerwall tiers are each limited to one. Any further tier of
	 * those kinds is logged and dropped, and rewarded tiers go to addRewardedTier.
	 */
	private void processTiers(JSONArray tras) {
		log("processTiers");
		try {
			tiers = new ArrayList<>();
			int prevPriority = -1;
			for (int i = 0; i < tras.length(); i++) {
				JSONObject adNetTiers = tras.optJSONObject(i);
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
							// A bidder tier that is still unusable after conversion is skipped,
							// and bidderTier stays null.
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
						// An out-of-order tier is still added. prevPriority stays at the highest
						// priority seen, so the tiers after it are compared against that value.
						if (tier.priority < prevPriority) {
							logConfigError("Tiers are not in priority order");
						} else {
							prevPriority = tier.priority;
						}
						tiers.add(tier);
						// index always equals the tier's position in tiers.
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


	/**
	 * Any previous file is deleted first, so the file holds only this adapter's params as JSON
	 * text.
	 */
	private void saveRapidAdInfo(MWAdNetAdapter adp) {
		deleteRapidAdInfo();
		try {
			FileOutputStream os = activity.openFileOutput("MWRapidAdInfo", Context.MODE_PRIVATE);
			String adStr = adp.adapterParams.toString();
			os.write(adStr.getBytes());
			os.close();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void deleteRapidAdInfo() {
		try {
			activity.deleteFile("MWRapidAdInfo");
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}

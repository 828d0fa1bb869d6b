package com.cyreno.advertising;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;

import com.facebook.ads.AdSettings;
import com.facebook.ads.BidderTokenProvider;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Ad Network Controller */

@SuppressWarnings("ComparatorCombinators")
public class MWAdNetController implements ParamListener, Application.ActivityLifecycleCallbacks, ComponentCallbacks, MWCallback {
	public static AdParams2 adParams;

	protected static MWAdNetController _instance = null;

	protected MWActivity mwActivity;
	protected Activity activity;
    private boolean sourcesProcessed;              // All the sources have been processed
    
    protected boolean internalAdShowing;           // An internal ad is showing

	protected LinkedHashMap<String, MWAdNetTier> rewardedAdTiers;
	private ArrayList<MWAdNetAdapter> sources;

	private String ccpaPrivacyString = null;
    protected boolean subjectToGDPR;

	private HashMap<String, MWAdNetAdapter> sourcesByName;

	private static int slotInterstitial = 0;
	private static int slotRewarded = 0;
	private static int slotBanner = 0;
	private static int slotNative = 0;
	
	private MWMWXAdapterAsync mwxAsync;

	protected MWAdNetTier bannerTier;
	private boolean hasBannerRefreshTimeBeenSet;
	protected int bannerRefreshTime;
	protected MWAdNetTier nativeTier;
	public int adsShown;
	private int realAds;
	protected long lastAdTime;
	private long internalDisplayTime;
	private int minAdTime;
	private int internalAds;
	private int demoAd;
	public String currentInternalURL;
	private boolean adStopStart;
	private String lastDisplayNet;
	private int currentInternalImageID;
	private boolean internalClick;
	private int displayInternalCalled;
	protected String FBToken;

	protected MWAmazonBidderAdapter amazonBidderAdapter;
	private boolean newStyleInternalAd;

	private boolean newDay;

	@SuppressWarnings("ReferenceEquality")
    public enum AdTypes {
		INTERSTITIAL,REWARDED,BANNER,NATIVE
	}

	protected boolean displayInternal() {
		try {
			log("displayInternal");
			// Per-display state is reset before any early return, so a click on a previous ad
			// never counts for this one.
			demoAd = 0;
			internalClick = false;
			displayInternalCalled++;
			// With no internal ads configured, nothing is shown and no slot is used.
			if (internalAds == 0) {
				return false;
			}
			// The demo and new-style paths return without updating lastAdTime or storing the last
			// ad network.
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
					// This clears lastAdTime so the skipped ad does not count toward ad timing.
					lastAdTime = 0;
					logEvent("IntAdHidden");
					log("internal ad not shown, app is installed");
					return false;
				}
			}

			// This uses wall-clock time, while lastAdTime below uses uptime. The two values cannot
			// be compared.
			internalDisplayTime = System.currentTimeMillis();
			internalAdShowing = true;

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
				// On any failure the activity is told to skip the internal ad, so its flow
				// continues.
				mwActivity.internalAdSkipAction(null);
			} catch (Throwable t1) {
				t1.printStackTrace();
			}
			return false;
		}
		lastAdTime = SystemClock.uptimeMillis();
		storeLastAdNet("Internal", "D");
		// The slot advances only after the ad has actually been shown.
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

	public synchronized List<String> getRewardedTierNames() {
		// Tiers come out in ascending priority order. Tiers with equal priority keep their order
		// in rewardedAdTiers, because putting a key that is already present does not move it in a
		// LinkedHashMap. For example, a=2, b=1 and c=2 give b, a, c.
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

	protected static void internalDismissed() {
        // With no live controller, the callback is dropped.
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

	@SuppressWarnings("unused")
    public void internalAdClick() {
		// The click event is logged once per displayed ad, but every click is reported.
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
		// Dismissal is handled before the reward is granted.
		adDismissed(null, false);
		adRewarded(null);
	}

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

	public String createCCPAPrivacyString(boolean noSelect) {
		// A stored 4-character string always wins. Otherwise a default is derived from GDPR and
		// noSelect, and it is persisted so later loads find it.
		String savedString = loadCCPA();
		if ((null != savedString) && (4 == savedString.length())) {
			ccpaPrivacyString = savedString;
		} else {
			if (subjectToGDPR) {
				ccpaPrivacyString = "1---";
			} else if (noSelect) {
				ccpaPrivacyString = "1YYN";
			} else {
				ccpaPrivacyString = "1YNN";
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

    public void optOutCCPASaleOfData() {
		log("optOutCCPASaleOfData");
		// Under GDPR this returns early, so no source is taken out of service.
		if (subjectToGDPR) {
			ccpaPrivacyString = "1---";
			saveCCPA();
			return;
		} else if ((null != ccpaPrivacyString) && (!ccpaPrivacyString.equals("1YYN"))) {
			ccpaPrivacyString = "1YYN";
			saveCCPA();
		}

		try {
			// Only enabled sources flagged noSale are removed, and only after all sources have
			// been processed. Failures here are swallowed so the opt-out itself still stands.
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

	/**
	 * This only changes the stored string. It does not restore sources an opt-out took out of
	 * service.
	 */
	public void optInCCPASaleOfData() {
		log("optInCCPASaleOfData");
		if (subjectToGDPR) {
			ccpaPrivacyString = "1---";
			saveCCPA();
		} else if ((null == ccpaPrivacyString) || (!ccpaPrivacyString.equals("1YNN"))) {
			ccpaPrivacyString = "1YNN";
			saveCCPA();
		}
	}

	private void saveCCPA() {
		try {
			// The string is written to both the default and the activity-private preferences, but
			// loadCCPA reads only the default ones. commit() writes synchronously.
			SharedPreferences sdfSP = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
			SharedPreferences.Editor sdfPE = sdfSP.edit();
			sdfPE.putString("IABUSPrivacy_String", ccpaPrivacyString);
			sdfPE.commit();

			SharedPreferences cPref = activity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor cPrefEditor = cPref.edit();
			cPrefEditor.putString("IABUSPrivacy_String", ccpaPrivacyString);
			cPrefEditor.commit();
		} catch (Throwable t) {
			logCriticalError("problem saving CCPA string", t);
		}
	}

	private String loadCCPA() {
		SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		return sPref.getString("IABUSPrivacy_String", null);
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

	public void incNextSlot(AdTypes adType) {
		switch (adType) {
			case INTERSTITIAL:
				// The depth reported is the value before the increment, so the first impression of
				// each type reports 0. The counters are static and shared by every controller.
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


	protected void getFBToken() {
		// Only the first call does any work. The data processing options are set before the token
		// thread starts, so the token request sees them.
		if (null == mwxAsync) {
			try {
				// Ask FAN for Limited Data Use when the user has opted out of the sale of data
				String uspCA = getCCPAPrivacyString();
				if ((null != uspCA) && (4 == uspCA.length()) && uspCA.equals("1YYN")) {
					AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 1, 1000);
				} else {
					AdSettings.setDataProcessingOptions(new String[]{});
				}
			} catch (Throwable t) {
                t.printStackTrace();
			}

			mwxAsync = new MWMWXAdapterAsync(activity, this);
		}
    }

	public void setBannerRefreshTime(int refreshTime) {
		// Once the refresh time is 99999000 it is final, and later calls leave it unchanged.
		if (99999000 == bannerRefreshTime) {
			return;
		}
		hasBannerRefreshTimeBeenSet = true;
		// Seconds become milliseconds, with a floor of 3 seconds: 1 becomes 3000 and 30 becomes
		// 30000.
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

	private static class MWMWXAdapterAsync extends Thread {
		private Activity activity;
		private MWAdNetController controller;

		MWMWXAdapterAsync(Activity activity, MWAdNetController controller) {
			this.activity = activity;
			this.controller = controller;
			try {
				setPriority(Thread.MAX_PRIORITY);
			} catch (Throwable e) {
			    e.printStackTrace();
			}
			// The thread starts from the constructor, so creating the object starts the fetch.
			start();
		}

		@Override
		public void run() {
			try {
				// The token is fetched at most once per controller. A null result is logged, and a
				// later thread may retry.
				if (null == controller.FBToken) {
					controller.FBToken = BidderTokenProvider.getBidderToken(activity);
					if (null != controller.FBToken) {
						controller.log("FAN FBToken=" + controller.FBToken);
						// Tokens containing ':' or ',' are reported as critical errors but are
						// still kept.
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

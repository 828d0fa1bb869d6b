/*
 * Connects the Facebook Audience Network SDK to the MWAdNetAdapter framework for interstitial,
 * rewarded and banner ads. adapterInit checks the platform and required libraries and can mark the
 * adapter unusable. startNet initializes the SDK once per process with CCPA data-processing
 * options. request then loads one full-screen ad, and the SDK callbacks report back to the base
 * class. isAdReady and display use the adReady flag, which onAdLoaded sets and display clears.
 * Banners follow their own path: getBanner loads an AdView, getBannerView hands it out, and
 * clearBanner removes and destroys it.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

import org.json.JSONObject;

import java.lang.reflect.Field;

public class MWFANAdapter extends MWAdNetAdapter implements InterstitialAdListener, RewardedVideoAdListener, AudienceNetworkAds.InitListener {
    /**
     * Static, so it is shared by every instance: SDK initialization and privacy options run only
     * once per process, however many adapters exist.
     */
    private static boolean started;
    private InterstitialAd ad;
    private RewardedVideoAd rad;
    /**
     * Set by onAdLoaded and cleared by display, so an ad that has already been shown is never
     * reported ready again.
     */
    private boolean adReady;
    /**
     * Holds a rewarded completion that arrived before the ad was dismissed, until
     * onRewardedVideoClosed pays it out.
     */
    private boolean needReward;
    /**
     * bannerView is a banner that is loading or loaded but not yet claimed; displayView is the one
     * handed out by getBannerView.
     */
    private AdView bannerView;
    private AdView displayView;
    /**
     * Counts banner load failures; only adapterInit resets it.
     */
    private int bannerErrors;
    /**
     * Kept so the anonymous banner listener can pass the adapter to activeTier, since this inside
     * the listener is the listener itself.
     */
    private MWFANAdapter instance;

    //----------------------------------------------------------------------------------
    @Override
    public void adapterInit(JSONObject config) {
        netName = "FAN";
        tdPlacementID = netID;
        instance = this;
        bannerErrors = 0;
        // Below API 15 the adapter is marked unusable and returns before the other checks run.
        if (Build.VERSION.SDK_INT < 15) {
            unusable = true;
            return;
        }

        // Each missing support library marks the adapter unusable, logs a config error and stops
        // initialization.
        if (!controller.supportV4) {
            unusable = true;
            controller.logConfigError("Source=" + sourceName + "disabled, android support v4 is missing ");
            return;
        }
        if (!controller.supportV7Recycler) {
            unusable = true;
            controller.logConfigError("Source=" + sourceName + "disabled, android support recyclerview missing ");
            return;
        }
        //  version we need at this time
        String sdk = getSDKVersion();
        String requiredVersion = "6.16.0";
        // A version mismatch is only logged and the adapter stays usable; an unreadable version
        // ("Unknown") also lands here.
        if (!sdk.equals(requiredVersion)) {
            controller.logConfigError("Source=" + sourceName + ", sdk version mismatch " + sdk);
        }
        checkUnity();
    }

    //----------------------------------------------------------------------------------
    @Override
    public void expireAd() {
        log("expireAd");
        // Destroying and nulling the interstitial makes the next request or startNet build a fresh
        // one.
        if (ad != null) ad.destroy();
        ad = null;
        adExpired();
    }

    //----------------------------------------------------------------------------------
    @Override
    public boolean startNet() {
        // Saved because SDK initialization or ad construction may replace the default
        // uncaught-exception handler; it is restored below if it changed.
        Thread.UncaughtExceptionHandler savEx = Thread.getDefaultUncaughtExceptionHandler();
        if (!started) {
            started = true;

            String str = controller.getCCPAPrivacyString();
            // A null string or one whose length is not 4 gives empty options; only "1YYN" enables
            // LDU with the fixed geography values shown; any other 4-character string also gives
            // empty options.
            if (str == null || str.length() != 4) {
                AdSettings.setDataProcessingOptions(new String[0]);
            } else if (str.equals("1YYN")) {
                //  only set to LDU when the CCPA string opts out of sale
                AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 1, 1000);
            } else {
                AdSettings.setDataProcessingOptions(new String[0]);
            }

            // initialize is skipped if the SDK is already up; onInitialized is empty, so startNet
            // returns true without waiting for the result.
            if (!AudienceNetworkAds.isInitialized(activity)) {
                AudienceNetworkAds.buildInitSettings(activity)
                        .withInitListener(this)
                        .initialize();
            }

        }
        // Created here and on demand in request, so whichever method runs first supplies the
        // object.
        if (ad == null) ad = new InterstitialAd(activity, netID);
        if (savEx != Thread.getDefaultUncaughtExceptionHandler()) {
            log("restoring default exception handler");
            Thread.setDefaultUncaughtExceptionHandler(savEx);
        }
        return true;
    }

    @Override
    public void onInitialized(AudienceNetworkAds.InitResult initResult) {
    }

    //----------------------------------------------------------------------------------
    @Override
    public String getSDKVersion() {
        String ver = "Unknown";
        try {
            // Reflection reads the SDK version; any failure leaves "Unknown".
            Class cls = Class.forName("com.facebook.ads.BuildConfig");
            Field f = cls.getField("VERSION_NAME");
            ver = (String) f.get(cls);
        } catch (Throwable t) {
        }
        return ver;
    }

    //----------------------------------------------------------------------------------
    @Override
    public boolean request() {
        Thread.UncaughtExceptionHandler savEx = Thread.getDefaultUncaughtExceptionHandler();
        // The rewarded flag chooses the format, and both register this adapter as listener, so
        // onError and onAdLoaded serve either one.
        if (rewarded) {
            if (rad == null) {
                rad = new RewardedVideoAd(activity, netID);
            }
            rad.loadAd(rad.buildLoadAdConfig().withAdListener(this).build());
        } else {
            if (ad == null) ad = new InterstitialAd(activity, netID);
            ad.loadAd(ad.buildLoadAdConfig().withAdListener(this).build());
        }
        if (savEx != Thread.getDefaultUncaughtExceptionHandler()) {
            log("restoring default exception handler");
            Thread.setDefaultUncaughtExceptionHandler(savEx);
        }
        return true;
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // Stored before requestError so the base class can read the message while handling the
        // failure.
        requestErrorMsg = adError.getErrorMessage();
        requestError();
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // Set before requestSuccess so isAdReady already answers true while that call runs.
        adReady = true;
        requestSuccess();
    }

    @Override
    public void onAdClicked(Ad ad) {
        reportClick();
    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

    //----------------------------------------------------------------------------------
    @Override
    public boolean isAdReady() {
        try {
            if (!adReady) return false;
            // Only the interstitial branch checks for invalidation; the rewarded branch relies on
            // isAdLoaded alone.
            if (rewarded) {
                if (rad == null) return false;
                return rad.isAdLoaded();
            } else {
                if (ad == null) return false;
                // An invalidated interstitial is destroyed through expireAd, so the next request
                // builds a new one.
                if (ad.isAdInvalidated()) {
                    log("ad is no longer valid");
                    expireAd();
                    return false;
                }
                return ad.isAdLoaded();
            }
        } catch (Throwable t) {
            // Any SDK exception counts as not ready rather than propagating.
            return false;
        }
    }

    //----------------------------------------------------------------------------------
    @Override
    public boolean doesNotifyOfReward() {
        return true;
    }

    @Override
    public boolean display() {
        if (!isAdReady()) return false;
        controller.setNoStartStop();
        // Cleared before showing, so if show returns false the ad stays not ready and a new
        // request is needed.
        adReady = false;
        if (rewarded) {
            // Reset so a completion left over from an earlier ad cannot grant a reward for this
            // one.
            needReward = false;
            rad.show();
        } else {
            // The silenceForDSP call is made only for interstitials.
            controller.silenceForDSP(netName, null);
            if (!ad.show()) {
                log("show returned false");
                return false;
            }
        }
        return true;
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        adDismissed();
    }

    @Override
    public void onRewardedVideoCompleted() {
        // If dismissal already happened, the reward is granted at once. Otherwise, completion
        // followed by close sets needReward, and the close then calls adDismissed and then
        // adRewarded.
        if (dismissed) {
            adRewarded();
        } else {
            needReward = true;
        }
    }

    @Override
    public void onRewardedVideoClosed() {
        adDismissed();
        if (needReward) adRewarded();
    }

    @Override
    public boolean supportsBanners() {
        return true;
    }

    @Override
    public View getBannerView() {
        // Hands ownership from bannerView to displayView; nulling bannerView keeps the next
        // getBanner from destroying the banner on screen.
        displayTime = System.currentTimeMillis();
        displayView = bannerView;
        bannerView = null;
        return displayView;
    }

    @Override
    public boolean getBanner(Activity activity) {
        try {
            log("getBanner");
            try {
                // An off-main-thread call is only logged as critical; loading still proceeds.
                if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                    controller.logCriticalError("getBanner should be called on main thread", null);
                }
            } catch (Throwable t) {
            }
            requestStartTime = System.currentTimeMillis();
            // A previously loaded but unclaimed banner is destroyed before it is replaced.
            if (bannerView != null) bannerView.destroy();
            // The tablet flag selects the 90-high size; otherwise the 50-high size is used.
            if (MWAdNetController.tablet) {
                bannerView = new AdView(activity, netID, AdSize.BANNER_HEIGHT_90);
            } else {
                bannerView = new AdView(activity, netID, AdSize.BANNER_HEIGHT_50);
            }

// Create listener
            AdListener adListener = new AdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    try {
                        if (adError != null) {
                            log("onError: " + adError.getErrorMessage());
                        }
                        responseTime = System.currentTimeMillis() - requestStartTime;
                        bannerErrors++;
                        // With attempts = 2, the first two failures only notify the tier, and the
                        // third disables the adapter.
                        if (bannerErrors > attempts) {
                            disableAdapter();
                        }
                        // activeTier may be null; when set, it is told of the failure whether or
                        // not the adapter was just disabled.
                        if (activeTier != null) {
                            activeTier.bannerLoadFailed(instance);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    try {
                        responseTime = System.currentTimeMillis() - requestStartTime;
                        if (activeTier != null) {
                            activeTier.bannerLoaded(instance);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Banner clicks only set the clicked flag; unlike interstitial clicks,
                    // reportClick is not called.
                    clicked = true;
                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }
            };

// Request an ad
            bannerView.loadAd(bannerView.buildLoadAdConfig().withAdListener(adListener).build());
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    @Override
    public void clearBanner() {
        try {
            log("clearBanner");
            // Acts only on a banner that was handed out: it detaches the banner from its parent,
            // destroys it, records dismissTime and reports the display event.
            if (displayView != null) {
                ViewGroup g = (ViewGroup) displayView.getParent();
                if (g != null) {
                    g.removeView(displayView);
                }
                displayView.destroy();
                displayView = null;
                dismissTime = System.currentTimeMillis();
                controller.adDisplayEvent(this);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            bannerView = null;
        }
    }

    @Override
    public int getAdExpirationTime() {
        // A fixed expiration value, the same for every ad format, in whatever unit the base class
        // uses.
        return 50;
    }
}

/*
 * Connects an in-house bidding ad server, reached through the MWX classes, to the mediation
 * controller for interstitial, rewarded and banner ads, and attaches bidding tokens from Unity
 * Ads, Vungle, Google query info and a FAN token to each request. adapterInit reads the JSON
 * config and decides which tokens to send. startNet starts the needed SDKs and the MWX session
 * once per process through static flags. request() leads to finishRequest, which builds a
 * parameter map, creates a fresh ad object and loads it, first waiting on an asynchronous Google
 * query when that token is on. Listener callbacks store the parsed response in info and report
 * success, failure or expiry to the base class. A refresh either throws the ready ad away or parks
 * it in the save fields until a replacement loads or fails, and banners use a separate path that
 * can keep a hidden banner precached on a timer.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.query.QueryInfo;
import com.google.android.gms.ads.query.QueryInfoGenerationCallback;
import com.cyreno.mwes.MWESController;
import com.cyreno.mwx2.MWXBanner;
import com.cyreno.mwx2.MWXBannerListener;
import com.cyreno.mwx2.MWXBidderInfo;
import com.cyreno.mwx2.MWXInterstitial;
import com.cyreno.mwx2.MWXInterstitialListener;
import com.cyreno.mwx2.MWXReward;
import com.cyreno.mwx2.MWXRewardable;
import com.cyreno.mwx2.MWXRewardableListener;
import com.cyreno.mwx2.MWXSettings;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.ads.InitializationListener;
import com.vungle.ads.VungleAds;
import com.vungle.ads.VungleError;
import com.vungle.ads.VunglePrivacySettings;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Implements the MWX listener interfaces for all three formats and the Unity init listener, so one
 * instance receives every callback for the ad objects it creates and is itself passed to
 * UnityAds.initialize.
 */
public class MWMWX2Adapter extends MWAdNetAdapter implements MWXBannerListener, MWXInterstitialListener, MWXRewardableListener, IUnityAdsInitializationListener
{
    /**
     * Set only by the SDK success callbacks and static, so they are shared by every adapter
     * instance; finishRequest and prepareBannerView add a Unity or Vungle token only once the
     * matching flag is true.
     */
    private static boolean VungleInitialized = false;
    private static boolean UnityInitialized = false;
    
    /**
     * initialized makes MWXSettings.startSession run once per process; the started flags stop a
     * second adapter from calling an SDK init again, even if the first init later fails.
     */
    protected static boolean initialized = false;
    protected static boolean mwxVungleStarted = false;
    protected static boolean mwxUnityStarted = false;
    
    /**
     * Ad objects for the full-screen formats; only the one matching rewarded is used. The save
     * fields hold the previous ready ad while a retain-old refresh runs.
     */
    private MWXInterstitial interstitial;
    private MWXInterstitial saveInterstitial;
    private MWXRewardable rewardedAd;
    private MWXRewardable saveRewardedAd;
    /**
     * bannerView is the banner being loaded, displayView the one handed out by getBannerView, and
     * precacheView a hidden banner loaded ahead of time while precaching.
     */
    private MWXBanner bannerView;
    private MWXBanner displayView;
    private MWXBanner precacheView;
    /**
     * info describes the current ad, saveInfo the parked ad during a refresh and precacheInfo the
     * precached banner; each is read from MWAdTrackMoPub after a load.
     */
    private MWMoPubAdInfo info;
    private MWMoPubAdInfo saveInfo;
    private MWMoPubAdInfo precacheInfo;
    
    private String appSignature;
    private String appID;
    private String unityGameID;
    private String unityPlacement;
    private String vungleAppID;
    private String vunglePlacement;
    private String googlePlacement;
    private String primaryHost;
    
    /**
     * sendUnityToken and sendFBToken are ints used as on/off flags (0 or 1) and the booleans do
     * the same for Vungle and Google; init and query failures reset them so later requests skip a
     * token that can't be produced.
     */
    private int sendUnityToken;
    private boolean sendVungleToken;
    private boolean sendGoogleToken;
    private int sendFBToken;
    /**
     * precacheFails lengthens the precache retry delay and stops growing at 15; bannerErrors
     * counts every banner failure and disables the adapter once it exceeds attempts.
     */
    private int precacheFails;
    private int bannerErrors;
    /**
     * precachingBanners decides, at callback time, whether banner callbacks act on the hidden
     * precache view or the direct banner; refreshInProgressRetainOld is true while an old ad is
     * parked and makes isAdReady report false.
     */
    private boolean precachingBanners;
    private boolean refreshInProgressRetainOld;
    /**
     * refreshed marks that the current full-screen ad came from a refresh; adReceived tells a late
     * failure of an already loaded ad from a failed request; firstRequest delays only the first
     * request.
     */
    private boolean refreshed;
    private boolean adReceived;
    private boolean firstRequest;
    
    /**
     * Passed to addSWSDKInitEvent by every SDK callback; set by whichever adapter last started an
     * SDK, so that adapter gets the init events.
     */
    private MWAdNetAdapter initInstance = null;
    
    /**
     * Each pair is set to the same moment at init start, and the callback logs the time elapsed
     * since then.
     */
    protected long UnitySdkStartTime, UnitySdkInitTime;
    protected long VungleSdkStartTime, VungleSdkInitTime;
    protected long GoogleSdkStartTime, GoogleSdkInitTime;
    
    /**
     * Runs initializeAdmob on the background thread started by startGoogle; catching Throwable
     * keeps a failure inside that thread.
     */
    private Runnable InitializeAdmobTask = new Runnable()
    {
        public void run()
        {
            try
            {
                log("InitializeAdmobTask");
                initializeAdmob();
            }
            catch (final Throwable e)
            {
                e.printStackTrace();
            }
        }
    };
    
    @Override
    public void adapterInit(final JSONObject json)
    {
        this.netName = "MWX2";
        this.tdPlacementID = this.netID;
        // Makes request() delay only the first request.
        this.firstRequest = true;
        
        try
        {
            // getString throws on a missing key, so every optional read below leaves its field
            // null when the key is absent.
            this.primaryHost = json.getString("primaryhost");
        }
        catch (final Throwable t)
        {
            this.primaryHost = null;
        }
        
        // Without primaryhost no request URL can be built, so the adapter is marked unusable.
        if (this.primaryHost == null)
        {
            this.controller.logConfigError("Source=" + this.sourceName + ", primaryhost missing");
            this.unusable = true;
        }
        
        // A netid of the wrong length is only logged; the adapter stays usable.
        if (this.netID.length() != 36)
        {
            this.controller.logConfigError("Source=" + this.sourceName + ", netid should be 36 characters");
        }
        
        this.sendFBToken = 0;
        
        // appid is read before appsignature, so when appid is missing appsignature is not read
        // either and stays null.
        try
        {
            this.appID = json.getString("appid");
            this.appSignature = json.getString("appsignature");
        }
        catch (final Throwable t)
        {
        }
        
        // zoneid and appid must come as a pair: either one alone still sets the FAN flag but marks
        // the adapter unusable.
        if (this.zoneID != null || this.appID != null)
        {
            this.sendFBToken = 1;
            
            if (this.zoneID == null)
            {
                this.controller.logConfigError("Source=" + this.sourceName + " zoneid must be configured if appid is configured");
                this.unusable = true;
            }
            if (this.appID == null)
            {
                this.controller.logConfigError("Source=" + this.sourceName + " appid must be configured if zoneid is configured");
                this.unusable = true;
            }
        }
        
        this.sendUnityToken = 0;
        
        // If unitygameid is missing the placement is not read, and both are needed to turn the
        // Unity token on.
        try {
            unityGameID = json.getString("unitygameid");
            unityPlacement = json.getString("unityplacement");
        } catch (Throwable t) {
        }
        
        if (unityGameID != null && unityPlacement != null) {
            this.sendUnityToken = 1;
        }
        
        this.sendVungleToken = false;
        
        try {
            vungleAppID = json.getString("vungleappid");
            vunglePlacement = json.getString("vungleplacement");
        } catch (Throwable t) {
        }
        
        if (vungleAppID != null && vunglePlacement != null) {
            this.sendVungleToken = true;
        }
        // Vungle bidding is off below Android API level 21, whatever the config says.
        if (Build.VERSION.SDK_INT < 21) {
            this.sendVungleToken = false;
        }
        
        this.sendGoogleToken = false;
        
        try {
            googlePlacement = json.getString("googleplacement");
        } catch (Throwable t) {
        }
        
        if (googlePlacement != null) {
            this.sendGoogleToken = true;
        }
        
        // Disable params are checked after the config, so they override any token the config
        // turned on.
        if (this.controller.isNetDisabled("Vungle")) {
            this.sendVungleToken = false;
            log("Vungle bidding disabled by Disable param");
        }
        
        if (this.controller.isNetDisabled("FAN")) {
            this.sendFBToken = 0;
            log("FAN bidding disabled by Disable param");
        }
        
        if (this.controller.isNetDisabled("Unity")) {
            this.sendUnityToken = 0;
            log("Unity bidding disabled by Disable param");
        }
        
        if (this.controller.isNetDisabled("AdMob")) {
            this.sendGoogleToken = false;
            log("Google bidding disabled by Disable param");
        }
        
        // Only a usable adapter raises the controller-wide bidding flags; an unusable one keeps
        // its local token flags but does not advertise them.
        if (!this.unusable)
        {
            if (this.sendUnityToken > 0)
            {
                this.controller.unityBidding = true;
            }
            if (this.sendVungleToken)
            {
                this.controller.vungleBidding = true;
            }
            if (this.sendGoogleToken)
            {
                this.controller.googleBidding = true;
            }
        }
        
    }
    
    @Override
    public boolean supportsBanners() {
        return true;
    }
    
    @Override
    public boolean supportsBannerPrecache() {
        return true;
    }
    
    @Override
    public boolean supportsBidder() {
        return true;
    }
    
    /**
     * Counts the enabled token sources and adds one more when any is on, or returns 0 at a floor
     * of 0.02 or more. Example: Google and Unity on with floor 0.01 gives 2 + 1 = 3; no tokens at
     * all gives 0.
     */
    @Override
    public int supportsRVBidder() {
        // No RV bidder support with a price floor of 2c or more
        if (this.priceFloor >= 0.02) {
            return 0;
        } else {
            int supportCount = 0;
            
            if (this.sendGoogleToken) {
                supportCount++;
            }
            
            if (this.sendVungleToken) {
                supportCount++;
            }
            
            if (this.sendUnityToken > 0) {
                supportCount++;
            }
            
            if (this.sendFBToken > 0) {
                supportCount++;
            }
            
            if (supportCount > 0) {
                supportCount++;
            }
            
            return supportCount;
        }
    }
    
    /**
     * Acts only once Unity has been started, since only Unity metadata is changed here; GDPR and
     * CCPA consent are each withdrawn on their own conditions, and Vungle and Google settings are
     * left as they are.
     */
    @Override
    public void revokeConsent()
    {
        if (!MWMWX2Adapter.mwxUnityStarted)
        {
            return;
        }
        
        final MetaData meta = new MetaData(this.activity);
        
        if (this.controller.subjectToGDPR)
        {
            meta.set("gdpr.consent", false);
            meta.commit();
        }
        
        final String ccpaPrivacyString = this.controller.getCCPAPrivacyString();
        if (ccpaPrivacyString != null && ccpaPrivacyString.length() == 4 && ccpaPrivacyString.equals("1YYN"))
        {
            meta.set("privacy.consent", false);
            meta.commit();
        }
    }
    
    /**
     * Runs once per process; the static flag is set before init, so a second call returns at once.
     * GDPR consent is pushed only when consent was obtained; otherwise the CCPA string "1YYN" sets
     * privacy consent false, "1YNN" sets it true, and any other string leaves Unity's privacy
     * metadata unset.
     */
    private void startUnity()
    {
        if (MWMWX2Adapter.mwxUnityStarted)
        {
            return;
        }
        MWMWX2Adapter.mwxUnityStarted = true;
        
        UnitySdkInitTime = UnitySdkStartTime = System.currentTimeMillis();
        initInstance = this;
        
        if (this.controller.subjectToGDPR && this.controller.consentObtained)
        {
            final MetaData meta = new MetaData(this.activity);
            meta.set("gdpr.consent", true);
            meta.commit();
        }
        else
        {
            final String ccpaPrivacyString = this.controller.getCCPAPrivacyString();
            if (ccpaPrivacyString != null && ccpaPrivacyString.length() == 4)
            {
                final MetaData meta = new MetaData(this.activity);
                
                if (ccpaPrivacyString.equals("1YYN"))
                {
                    meta.set("privacy.consent", false);
                    meta.commit();
                }
                else if (ccpaPrivacyString.equals("1YNN"))
                {
                    meta.set("privacy.consent", true);
                    meta.commit();
                }
            }
        }
        
        // The false argument is Unity's test-mode flag; this adapter receives
        // onInitializationComplete or onInitializationFailed.
        UnityAds.initialize(this.activity, unityGameID, false, this);
    }
    
    /**
     * Same once-only guard as startUnity. Privacy settings are applied inside onSuccess, after
     * init. On error only this instance's sendVungleToken is cleared, and since VungleInitialized
     * stays false no instance adds a Vungle token.
     */
    private void startVungle()
    {
        if (MWMWX2Adapter.mwxVungleStarted)
        {
            return;
        }
        MWMWX2Adapter.mwxVungleStarted = true;
        
        VungleSdkInitTime = VungleSdkStartTime = System.currentTimeMillis();
        initInstance = this;
        
        // Set before init so the SDK never publishes the Android ID.
        VunglePrivacySettings.setPublishAndroidId(false);
        
        VungleAds.init(this.activity.getApplicationContext(), this.vungleAppID, new InitializationListener() {
            @Override
            public void onSuccess()
            {
                log("Vungle initialized");
                MWMWX2Adapter.VungleInitialized = true;
                
                // GDPR status wins; the CCPA string is used only when GDPR does not apply, and
                // strings other than the two matched leave the CCPA status unset.
                if (controller.subjectToGDPR)
                {
                    if (controller.consentObtained)
                    {
                        VunglePrivacySettings.setGDPRStatus(true, "1.0.0");
                    }
                    else
                    {
                        VunglePrivacySettings.setGDPRStatus(false, "1.0.0");
                    }
                }
                else
                {
                    final String ccpaPrivacyString = controller.getCCPAPrivacyString();
                    if (ccpaPrivacyString != null && ccpaPrivacyString.length() == 4)
                    {
                        if (ccpaPrivacyString.equals("1YYN"))
                        {
                            VunglePrivacySettings.setCCPAStatus(false);
                        }
                        else if (ccpaPrivacyString.equals("1YNN"))
                        {
                            VunglePrivacySettings.setCCPAStatus(true);
                        }
                    }
                }
                
                // The shared timing fields are set on this adapter just before the init event is
                // logged.
                sdkStartTime = VungleSdkStartTime;
                sdkInitTime = System.currentTimeMillis() - VungleSdkInitTime;
                controller.addSWSDKInitEvent(initInstance, null, "Vungle", VungleAds.getSdkVersion());
            }
            
            @Override
            public void onError(VungleError vungleError)
            {
                log("Vungle init failed: " + vungleError.getLocalizedMessage());
                sendVungleToken = false;
                
                sdkStartTime = VungleSdkStartTime;
                sdkInitTime = System.currentTimeMillis() - VungleSdkInitTime;
                controller.addSWSDKInitEvent(initInstance, vungleError.getMessage(), "Vungle", VungleAds.getSdkVersion());
            }
            
        });
    }
    
    /**
     * May run on a background thread; the completion callback marks admobInitialized on the
     * controller and logs the Google init event.
     */
    private void initializeAdmob()
    {
        log("initializeAdmob");
        
        GoogleSdkInitTime = GoogleSdkStartTime = System.currentTimeMillis();
        initInstance = this;
        
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                log("AdMob initialization complete");
                controller.admobInitialized = true;
                
                sdkStartTime = GoogleSdkStartTime;
                sdkInitTime = System.currentTimeMillis() - GoogleSdkInitTime;
                controller.addSWSDKInitEvent(initInstance, null, "Google", MobileAds.getVersion().toString());
            }
        });
    }
    
    /**
     * The block flags are set on every call, before the once-only check: an adapter that is
     * neither banner nor rewarded sets admobIntBlocked, a rewarded one sets admobRwdBlocked. The
     * SDK itself starts once per controller through admobStarted, on a max-priority thread when
     * admobBackgroundInit is set.
     */
    public void startGoogle() {
        if (!this.banners && !this.rewarded) {
            this.controller.admobIntBlocked = true;
        }
        if (this.rewarded) {
            this.controller.admobRwdBlocked = true;
        }
        
        if (this.controller.admobStarted) {
            return;
        }
        
        this.controller.admobStarted = true;
        
        if (this.controller.admobBackgroundInit) {
            Thread thread = new Thread(InitializeAdmobTask);
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        } else {
            initializeAdmob();
        }
        
    }
    
    /**
     * Starts each enabled SDK first, which their own guards make safe to repeat, then opens the
     * MWX session once per process. Always returns true; request() returns false only until this
     * has run once.
     */
    @Override
    public boolean startNet()
    {
        this.precacheFails = 0;
        
        // The FAN token is asked of the controller once; request() keeps delaying until it
        // arrives.
        if (this.sendFBToken == 1 && !this.unusable && this.controller.FBToken == null) {
            this.controller.getFBToken();
        }
        
        if (this.sendUnityToken == 1) {
            this.startUnity();
        }
        
        if (this.sendVungleToken) {
            this.startVungle();
        }
        
        if (this.sendGoogleToken) {
            this.startGoogle();
        }
        
        if (MWMWX2Adapter.initialized) {
            return true;
        }
        
        MWXSettings.startSession(this.activity, primaryHost);
        
        MWMWX2Adapter.initialized = true;
        
        return true;
    }
    
    /**
     * Returns an empty string rather than null when no ad is ready or the response has no bidder.
     */
    @Override
    public String bidderName()
    {
        if (this.isAdReady() && this.info != null && this.info.bidderName != null)
        {
            return this.info.bidderName;
        }
        else
        {
            return "";
        }
    }
    
    /**
     * Copies only the non-null fields of the loaded response into the event map; nothing is added
     * when no response is held.
     */
    @Override
    public void addInfoToEvent(final HashMap<String, Object> data)
    {
        if (this.info == null)
        {
            return;
        }
        
        if (this.info.adDomain != null)
        {
            data.put("advertiser", this.info.adDomain);
        }
        
        if (this.info.bidderName != null)
        {
            data.put("bidder", this.info.bidderName);
        }
        
        if (this.info.bidPrice != null)
        {
            data.put("bid", this.info.bidPrice);
        }
        
        if (this.info.chargePrice != null)
        {
            data.put("price", this.info.chargePrice);
        }
        
        if (this.info.adType != null)
        {
            data.put("adtype", this.info.adType);
        }
    }

    @Override
    public String getAdResponseInfo() {
        if (info == null) {
            return null;
        }
        
        return info.toString();
    }
    
    /**
     * Charge price of the held response, or 0 when it is absent or unparsable; unlike getAdPrice
     * it ignores readiness and never falls back to the base class.
     */
    @Override
    public double getRealPrice()
    {
        if (info == null)
        {
            return 0;
        }
        
        if (info.chargePrice == null)
        {
            return 0;
        }

        try {
            return Double.parseDouble(info.chargePrice);
        } catch (Throwable e) {
        }
        
        return 0;
    }
    
    /**
     * Falls back to the base class price when there is no response, no charge price or a parse
     * error, but returns 0 when a priced response exists and the ad is not ready, such as while a
     * refresh has it parked.
     */
    @Override
    public double getAdPrice()
    {
        if (this.info == null)
        {
            return super.getAdPrice();
        }
        
        if (this.info.chargePrice == null)
        {
            return super.getAdPrice();
            
        }
        
        if (!this.isAdReady())
        {
            return 0;
        }
        
        try
        {
            return Double.parseDouble(this.info.chargePrice);
        }
        catch (final Throwable t)
        {
        }
        
        return super.getAdPrice();
    }
    
    /**
     * Asynchronously generates a Google query for the current format, adds it as a bidder entry on
     * the ad object finishRequest just built, then starts that object's load. finishRequest
     * returns right after calling this, so the load starts only from the callback. On failure the
     * load still goes ahead without the Google entry, and this adapter stops sending Google
     * queries.
     */
    private void sendSCARRequest()
    {
        final long st = System.currentTimeMillis();
        final Bundle bundle = new Bundle();
        bundle.putString("query_info_type", "requester_type_2");
        AdRequest adRequest = new AdRequest.Builder().setRequestAgent("gbid_for_inhouse").addNetworkExtrasBundle(AdMobAdapter.class, bundle)
            .build();
        AdFormat adFormat;
        // The format follows rewarded so the query matches the ad object that will carry it.
        if (MWMWX2Adapter.this.rewarded)
        {
            adFormat = AdFormat.REWARDED;
        }
        else
        {
            adFormat = AdFormat.INTERSTITIAL;
        }
        
        QueryInfo.generate(this.activity.getApplicationContext(), adFormat, adRequest, new QueryInfoGenerationCallback()
        {
            @Override
            public void onSuccess(QueryInfo queryInfo)
            {
                log("queryInfo request time=" + (System.currentTimeMillis() - st));
                // A disabled adapter drops the result and never loads.
                if (!enabled)
                {
                    return; // net is no longer listening
                }
                
                if (MWMWX2Adapter.this.rewarded)
                {
                    MWXBidderInfo bidderInfo = new MWXBidderInfo("google", queryInfo.getQuery(), googlePlacement, null);
                    bidderInfo.add("is_hybrid_setup", controller.admobHybrid);
                    MWMWX2Adapter.this.rewardedAd.addBidderInfo(bidderInfo);
                    // On the main thread loadAd is called directly; from any other thread
                    // loadAdFromActivity is used with the activity instead.
                    if (Looper.getMainLooper().getThread() == Thread.currentThread())
                    {
                        MWMWX2Adapter.this.rewardedAd.loadAd();
                    }
                    else
                    {
                        MWMWX2Adapter.this.rewardedAd.loadAdFromActivity(activity);
                    }
                }
                else
                {
                    MWXBidderInfo bidderInfo = new MWXBidderInfo("google", queryInfo.getQuery(), googlePlacement, null);
                    bidderInfo.add("is_hybrid_setup", controller.admobHybrid);
                    MWMWX2Adapter.this.interstitial.addBidderInfo(bidderInfo);
                    if (Looper.getMainLooper().getThread() == Thread.currentThread())
                    {
                        MWMWX2Adapter.this.interstitial.loadAd();
                    }
                    else
                    {
                        MWMWX2Adapter.this.interstitial.loadAdFromActivity(activity);
                    }
                }
            }
            
            @Override
            public void onFailure(String error)
            {
                log("SCAR error: " + error);
                // Cleared before the enabled check, so even a disabled adapter stops asking for
                // Google queries.
                sendGoogleToken = false;
                if (!enabled)
                {
                    return; // net is no longer listening
                }
                
                if (MWMWX2Adapter.this.rewarded)
                {
                    if (Looper.getMainLooper().getThread() == Thread.currentThread())
                    {
                        MWMWX2Adapter.this.rewardedAd.loadAd();
                    }
                    else
                    {
                        MWMWX2Adapter.this.rewardedAd.loadAdFromActivity(activity);
                    }
                }
                else
                {
                    if (Looper.getMainLooper().getThread() == Thread.currentThread())
                    {
                        MWMWX2Adapter.this.interstitial.loadAd();
                    }
                    else
                    {
                        MWMWX2Adapter.this.interstitial.loadAdFromActivity(activity);
                    }
                }
            }
        });
    }
    
    /**
     * Banner version of the Google query: the callback chooses the precache view or the direct
     * banner by precachingBanners when it fires, and does nothing if that view has since been
     * dropped, for example by stopBannerPrecache.
     */
    private void sendSCARBannerRequest()
    {
        final long st = System.currentTimeMillis();
        AdFormat adFormat;
        final Bundle bundle = new Bundle();
        bundle.putString("query_info_type", "requester_type_2");
        AdRequest adRequest = new AdRequest.Builder().setRequestAgent("gbid_for_inhouse").addNetworkExtrasBundle(AdMobAdapter.class, bundle)
            .build();
        adFormat = AdFormat.BANNER;
        
        QueryInfo.generate(this.activity.getApplicationContext(), adFormat, adRequest, new QueryInfoGenerationCallback()
        {
            @Override
            public void onSuccess(QueryInfo queryInfo)
            {
                log("queryInfo request time=" + (System.currentTimeMillis() - st));
                if (precachingBanners)
                {
                    if (!enabled || precacheView == null)
                    {
                        return;
                    }
                    MWXBidderInfo bidderInfo = new MWXBidderInfo("google", queryInfo.getQuery(), googlePlacement, null);
                    bidderInfo.add("is_hybrid_setup", controller.admobHybrid);
                    precacheView.addBidderInfo(bidderInfo);
                    precacheView.precacheAd();
                }
                else
                {
                    if (!enabled || bannerView == null)
                    {
                        return; // net is no longer listening
                    }
                    MWXBidderInfo bidderInfo = new MWXBidderInfo("google", queryInfo.getQuery(), googlePlacement, null);
                    bidderInfo.add("is_hybrid_setup", controller.admobHybrid);
                    bannerView.addBidderInfo(bidderInfo);
                    bannerView.loadAd();
                }
            }
            
            @Override
            public void onFailure(String error)
            {
                log("SCAR error: " + error);
                sendGoogleToken = false;
                if (precachingBanners)
                {
                    if (!enabled || precacheView == null)
                    {
                        return;
                    }
                    precacheView.precacheAd();
                }
                else
                {
                    if (!enabled || bannerView == null)
                    {
                        return; // net is no longer listening
                    }
                    bannerView.loadAd();
                }
            }
        });
    }
    
    /**
     * The floor is the highest of the controller bid price and the active prices of normal tiers,
     * plus 0.01; during a retain-old refresh a higher parked charge price plus 0.01 wins instead,
     * so the new ad must beat the one it replaces. Example: bid 0.50, a tier at 0.80 and a parked
     * 1.20 give 1.21; with the parked ad at 0.60 it is 0.81. On an exception the highest price
     * found so far still gets the cent.
     */
    private double getBidFloor() {
        double bidPrice = 0;
        try {
            bidPrice = controller.getBidPrice();
            // Look for a higher Price in bidders Tiers
            if (controller.tiers != null) {
                for (MWAdNetTier tier : controller.tiers) {
                    if (tier.isNormalTier()) {
                        final double tierPrice = tier.getActiveAdPrice();
                        if (tierPrice > bidPrice) {
                            bidPrice = tierPrice;
                        }
                    }
                }
            }
            
            if (refreshInProgressRetainOld && saveInfo != null && saveInfo.chargePrice != null) {
                double oldPrice = Double.parseDouble(saveInfo.chargePrice);
                if (oldPrice > bidPrice) {
                    return oldPrice + 0.01;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        
        bidPrice += 0.01; // add 1 cent for bid floor
        return bidPrice;
    }
    
    /**
     * Builds the parameters for one full-screen request, replaces the format's ad object with a
     * new one, adds Unity and Vungle tokens and then loads at once or hands off to
     * sendSCARRequest. During a refresh with refreshOpt 3, a network whose token won the parked ad
     * is left out of the new request.
     */
    private void finishRequest() {
        HashMap<String, String> customMap = new HashMap<String, String>();
        
        // The slot number is one past the ads already shown, e.g. 3 after two ads.
        customMap.put("mwadslot", String.valueOf(this.controller.getAdsShown() + 1));
        
        if (this.controller.subjectToGDPR) {
            customMap.put("gdpr", "1");
        } else {
            customMap.put("gdpr", "0");
        }
        
        if (this.controller.consentObtained) {
            customMap.put("consent", "1");
        } else {
            customMap.put("consent", "0");
        }
        
        if (this.bidder && this.controller.winloss > 0) {
            customMap.put("winloss", "1");
        }
        // Storage sizes are sent only when both are positive.
        final long totSpace = this.controller.getTotalDiskSpace();
        final long availSpace = this.controller.getAvailableDiskSpace();
        if (totSpace > 0 && availSpace > 0) {
            customMap.put("totstorage", String.valueOf(totSpace));
            customMap.put("availstorage", String.valueOf(availSpace));
        }
        
        if (this.sendFBToken > 0)
        {
            // With refreshOpt 3, a refresh whose parked interstitial came from FAN sends no FAN
            // token.
            if (this.refreshing && this.saveInterstitial != null && this.saveInterstitial.getAdResponse() != null &&
                this.saveInterstitial.getAdResponse().isFANAd() && this.refreshOpt == 3) {
                log("refresh request excluding FAN ads");
            } else {
                // The FAN keys are added only once the controller holds a token.
                if (this.controller.FBToken != null) {
                    customMap.put("fbtoken", this.controller.FBToken);
                    customMap.put("fbappid", this.appID);
                    if (this.appSignature != null) {
                        customMap.put("fbbusinessid", this.appSignature);
                    }
                    customMap.put("fbplacement", this.zoneID);
                }
            }
        }
        
        String privacy = this.controller.getCCPAPrivacyString();
        
        if (privacy != null && privacy.length() == 4) {
            customMap.put("us_privacy", privacy);
        }
        
        // The controller's consent date is in milliseconds and is sent in whole seconds, e.g. 1500
        // ms becomes 1.
        customMap.put("consentdate", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(controller.consentDate)));
        
        // Reset on every request so sendWin only uses a floor set by the request that produced the
        // ad.
        swAdRequestFloor = 0;
        
        // Bidders send the computed floor, and only a refreshing request keeps it in
        // swAdRequestFloor; non-bidders send the configured priceFloor when it is positive.
        if (this.bidder) {
            double minPrice = getBidFloor();
            if (minPrice > 0) {
                customMap.put("mwbidprice", String.valueOf(minPrice));
                if (refreshing) {
                    swAdRequestFloor = minPrice;
                    log("requesting refreshed ad with floor " + minPrice);
                }
            }
        } else {
            if (priceFloor > 0) {
                customMap.put("mwbidprice", String.valueOf(priceFloor));
            }
        }
        
        // The previous object is cleaned up before a new one replaces it; a parked ad was already
        // moved out by saveAdState, so it is not cleaned up here.
        if (this.rewarded)
        {
            if (this.rewardedAd != null)
            {
                this.rewardedAd.cleanup();
            }
            
            this.rewardedAd = MWXRewardable.getRewardable(this.activity, this.netID, customMap);
            this.rewardedAd.unityActivity = this.activity;
            this.rewardedAd.setListener(this);
            this.rewardedAd.setHostname("https://" + primaryHost + "/ads/adserver/m/ad");
            
            // The Unity token is added only after the SDK reported init; a null token just leaves
            // the entry out.
            if (this.sendUnityToken == 1 && MWMWX2Adapter.UnityInitialized) {
                if (this.refreshing && this.saveRewardedAd != null && this.saveRewardedAd.getAdResponse() != null &&
                    this.saveRewardedAd.getAdResponse().isUnityAd() && this.refreshOpt == 3) {
                    log("refresh request excluding Unity ads");
                } else {
                    final String unityToken = UnityAds.getToken();
                    if (unityToken != null) {
                        MWXBidderInfo bidderInfo = new MWXBidderInfo("unity", unityToken, unityPlacement, unityGameID);
                        this.rewardedAd.addBidderInfo(bidderInfo);
                    }
                }
            }
            
            if (this.sendVungleToken && MWMWX2Adapter.VungleInitialized) {
                if (this.refreshing && this.saveRewardedAd != null && this.saveRewardedAd.getAdResponse() != null &&
                    this.saveRewardedAd.getAdResponse().isVungleAd() && this.refreshOpt == 3) {
                    log("refresh request excluding Vungle ads");
                } else {
                    final String vungleToken = VungleAds.getBiddingToken(this.activity);
                    if (vungleToken != null) {
                        MWXBidderInfo bidderInfo = new MWXBidderInfo("vungle", vungleToken, vunglePlacement, vungleAppID);
                        bidderInfo.add("sdkver", VungleAds.getSdkVersion());
                        this.rewardedAd.addBidderInfo(bidderInfo);
                    }
                }
            }
            
            // Unless a refreshOpt 3 refresh is replacing a parked Google ad, the Google query is
            // requested and this method returns, leaving the load to the query callback.
            if (this.sendGoogleToken) {
                if (!this.refreshing) {
                    sendSCARRequest();
                    return;
                }
                
                boolean refreshExcluding = true;
                if (this.saveRewardedAd == null || this.saveRewardedAd.getAdResponse() == null) {
                    refreshExcluding = false;
                } else if (!this.saveRewardedAd.getAdResponse().isGoogleAd()) {
                    refreshExcluding = false;
                } else if (this.refreshOpt != 3) {
                    refreshExcluding = false;
                }
                
                if (!refreshExcluding) {
                    sendSCARRequest();
                    return;
                } else {
                    log("refresh request excluding Google ads");
                }
                
            }
            
            // Same main-thread check as in the query callbacks: direct load on the main thread,
            // loadAdFromActivity otherwise.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                this.rewardedAd.loadAd();
            } else {
                this.rewardedAd.loadAdFromActivity(this.activity);
            }
        } else {
            if (this.interstitial != null)
            {
                this.interstitial.cleanup();
            }
            
            this.interstitial = MWXInterstitial.getInterstitial(this.activity, this.netID, customMap);
            this.interstitial.unityActivity = this.activity;
            this.interstitial.setListener(this);
            this.interstitial.setHostname("https://" + primaryHost + "/ads/adserver/m/ad");
            
            if (this.sendUnityToken == 1 && MWMWX2Adapter.UnityInitialized) {
                if (this.refreshing && this.saveInterstitial != null && this.saveInterstitial.getAdResponse() != null &&
                    this.saveInterstitial.getAdResponse().isUnityAd() && this.refreshOpt == 3) {
                    log("refresh request excluding Unity ads");
                } else {
                    final String unityToken = UnityAds.getToken();
                    if (unityToken != null) {
                        MWXBidderInfo bidderInfo = new MWXBidderInfo("unity", unityToken, unityPlacement, unityGameID);
                        this.interstitial.addBidderInfo(bidderInfo);
                    }
                }
            }
            
            if (this.sendVungleToken && MWMWX2Adapter.VungleInitialized) {
                if (this.refreshing && this.saveInterstitial != null && this.saveInterstitial.getAdResponse() != null &&
                    this.saveInterstitial.getAdResponse().isVungleAd() && this.refreshOpt == 3) {
                    log("refresh request excluding Vungle ads");
                } else {
                    final String vungleToken = VungleAds.getBiddingToken(this.activity);
                    if (vungleToken != null) {
                        MWXBidderInfo bidderInfo = new MWXBidderInfo("vungle", vungleToken, vunglePlacement, vungleAppID);
                        bidderInfo.add("sdkver", VungleAds.getSdkVersion());
                        this.interstitial.addBidderInfo(bidderInfo);
                    }
                }
            }
            
            if (this.sendGoogleToken) {
                if (!this.refreshing) {
                    sendSCARRequest();
                    return;
                }
                
                boolean refreshExcluding = true;
                if (this.saveInterstitial == null || this.saveInterstitial.getAdResponse() == null) {
                    refreshExcluding = false;
                } else if (!this.saveInterstitial.getAdResponse().isGoogleAd()) {
                    refreshExcluding = false;
                } else if (this.refreshOpt != 3) {
                    refreshExcluding = false;
                }
                
                if (!refreshExcluding) {
                    sendSCARRequest();
                    return;
                } else {
                    log("refresh request excluding Google ads");
                }
                
            }
            
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                this.interstitial.loadAd();
            } else {
                this.interstitial.loadAdFromActivity(this.activity);
            }
        }
    }
    
    /**
     * Removes any other queued copies of itself before running, so several delayed posts from
     * request() end in a single finishRequest.
     */
    private Runnable RequestTask = new Runnable() {
        @Override
        public void run() {
            try {
                controller.getHandler().removeCallbacks(RequestTask);
            } catch (Throwable tt) {
            }
            
            try {
                finishRequest();
            } catch (final Throwable t) {
                t.printStackTrace();
            }
        }
    };
    
    /**
     * Returns false only before startNet has opened the session. Clears the previous response,
     * then delays 2 s while Unity isn't initialized or the FAN token is missing; those delays run
     * RequestTask, which calls finishRequest without checking again. The first request that passes
     * waits 200 ms, later ones run at once.
     */
    @Override
    public boolean request()
    {
        if (!MWMWX2Adapter.initialized)
        {
            return false;
        }
        
        // Copies the current id into the MWX settings before every request.
        MWXSettings.mwid = MWESController.getMWID();
        
        this.adReceived = false;
        this.info = null;
        
        if (sendUnityToken == 1 && !UnityInitialized) {
            log("Unity not yet initialized, delaying");
            this.controller.getHandler().postDelayed(this.RequestTask, 2000);
            return true;
        }
        
        if (this.sendFBToken > 0 && this.controller.FBToken == null) {
            log("FAN token not ready, delaying");
            this.controller.getHandler().postDelayed(this.RequestTask, 2000);
            return true;
        }
        
        if (this.firstRequest)
        {
            this.firstRequest = false;
            // The first request is sent after a short delay
            this.controller.getHandler().postDelayed(this.RequestTask, 200);
        }
        else
        {
            finishRequest();
        }
        
        return true;
    }
    
    /**
     * Parks the ready ad and its info and empties the current fields, so finishRequest builds a
     * new object without cleaning up the parked one.
     */
    private void saveAdState()
    {
        this.saveInterstitial = this.interstitial;
        this.saveRewardedAd = this.rewardedAd;
        this.saveInfo = this.info;
        this.interstitial = null;
        this.rewardedAd = null;
        this.info = null;
    }
    
    /**
     * Undoes saveAdState after a failed refresh; the save fields keep their references.
     */
    private void restoreAdState()
    {
        this.interstitial = this.saveInterstitial;
        this.rewardedAd = this.saveRewardedAd;
        this.info = this.saveInfo;
    }
    
    /**
     * Discards the parked ad once a replacement has loaded. With win/loss on, a parked
     * interstitial is told it lost at the controller's highest price, or with an empty price when
     * that is not positive; listeners are detached before cleanup so no late callback reaches this
     * adapter.
     */
    private void clearSavedState()
    {
        if (this.saveInterstitial != null)
        {
            if (this.controller.winloss > 0)
            {
                if (this.controller.highestAdPrice > 0) {
                    this.saveInterstitial.sendLoss(String.valueOf(this.controller.highestAdPrice));
                } else {
                    this.saveInterstitial.sendLoss("");
                }
            }
            this.saveInterstitial.setListener(null);
            this.saveInterstitial.cleanup();
            this.saveInterstitial = null;
        }
        
        if (this.saveRewardedAd != null)
        {
            this.saveRewardedAd.setListener(null);
            this.saveRewardedAd.cleanup();
            this.saveRewardedAd = null;
        }
        this.saveInfo = null;
    }
    
    /**
     * Ignored while a refresh is running or no attempts are left. refreshOpt 1 throws a ready ad
     * away, sending a loss when win/loss is on, and requests a new one; 2 and 3 park the ready ad
     * so a failed request can restore it, and 3 also leaves the parked ad's network out in
     * finishRequest. Any other value cancels the refresh.
     */
    @Override
    public void refresh()
    {
        log("refresh");
        
        if (this.refreshInProgressRetainOld || this.refreshing)
        {
            return;
        }
        
        if (this.attempts < 1)
        {
            log("no refresh attempts exceeded");
            return;
        }
        
        this.refreshed = false;
        this.refreshing = true;
        if (this.refreshOpt == 1)
        {
            if (isAdReady()) {
                // The old price is kept before the ad is thrown away or parked.
                this.swRefreshOldPrice = this.getRealPrice();
                if (this.info != null && this.info.chargePrice != null) {
                    log("refresh discarding ad worth " + this.info.chargePrice + " from " + this.bidderName());
                }
                if (this.controller.winloss != 0 && this.interstitial != null)
                {
                    if (this.controller.highestAdPrice > 0) {
                        this.interstitial.sendLoss(String.valueOf(this.controller.highestAdPrice));
                    } else {
                        this.interstitial.sendLoss("");
                    }
                }
                this.info = null;
                if (this.interstitial != null)
                {
                    this.interstitial.setListener(null);
                    this.interstitial.cleanup();
                    this.interstitial = null;
                }
                if (this.rewardedAd != null)
                {
                    this.rewardedAd.setListener(null);
                    this.rewardedAd.cleanup();
                    this.rewardedAd = null;
                }
                // The discarded ad is reported as expired before the replacement request starts.
                adExpired();
            }
            request();
        }
        else if (this.refreshOpt == 2 || this.refreshOpt == 3)
        {
            if (isAdReady()) {
                this.swRefreshOldPrice = this.getRealPrice();
                this.refreshInProgressRetainOld = true;
                this.saveAdState();
            }
            request();
        }
        else
        {
            this.refreshing = false;
        }
    }
    
    /**
     * False while a refresh has the ad parked, when there is no ad object, or when the MWX
     * readiness call throws.
     */
    @Override
    public boolean isAdReady() {
        if (this.refreshInProgressRetainOld) {
            return false;
        }
        if (this.rewarded) {
            if (this.rewardedAd == null) {
                return false;
            }
            try {
                return this.rewardedAd.isAdReady();
            } catch (final Throwable t) {
            }
        } else {
            if (this.interstitial == null) {
                return false;
            }
            try {
                return this.interstitial.isAdReady();
            } catch (final Throwable t) {
            }
        }
        
        return false;
    }
    
    /**
     * Must run on the main thread; display() arranges that.
     */
    private void mainDisplay()
    {
        if (this.rewarded)
        {
            this.rewardedAd.showAd();
        }
        else
        {
            this.interstitial.showAd();
        }
    }
    
    /**
     * Reports the win with our price and a minimum-to-win. MWX second bid 0.40 with controller
     * second price 0.30 gives 0.40; second bid 0.20 with 0.30 gives 0.30 if our price is at least
     * 0.30, blank otherwise. With no MWX second bid the controller price is used the same way, and
     * with neither the refresh floor from finishRequest is used. Skipped when winloss is 0;
     * exceptions are only printed.
     */
    private void sendWin()
    {
        try
        {
            if (this.controller.winloss == 0)
            {
                return;
            }
            String minBid = "";
            final double adPrice = this.getAdPrice();
            String secondBid = this.interstitial.getMinToWin();
            if (secondBid != null)
            {
                final double sb = Double.parseDouble(secondBid);
                if (this.controller.secondHighestAdPrice == 0 || sb > this.controller.secondHighestAdPrice)
                {
                    minBid = secondBid;
                }
                else
                {
                    if (this.controller.secondHighestAdPrice > adPrice)
                    {
                        // second highest price exceeds ours, leave minimum blank
                    }
                    else
                    {
                        minBid = String.valueOf(this.controller.secondHighestAdPrice);
                    }
                }
            }
            else if (this.controller.secondHighestAdPrice > 0)
            {
                if (this.controller.secondHighestAdPrice > adPrice)
                {
                    // second highest price exceeds ours, leave minimum blank
                }
                else
                {
                    minBid = String.valueOf(this.controller.secondHighestAdPrice);
                }
            }
            else if (this.swAdRequestFloor > 0)
            {
                minBid = String.valueOf(this.swAdRequestFloor);
            }
            this.interstitial.sendWin(String.valueOf(adPrice), minBid);
        }
        catch (final Throwable t)
        {
            t.printStackTrace();
        }
    }
    
    /**
     * Returns false without showing when nothing is ready. sendWin runs before the show call, and
     * off the main thread the show is posted to the UI thread, so this can return true before the
     * ad appears.
     */
    @Override
    public boolean display()
    {
        this.log("display()");
        
        if (!this.isAdReady())
        {
            return false;
        }
        
        this.controller.setNoStartStop();
        this.controller.silenceForDSP(this.netName, null);
        
        // The flag is cleared at display, so only the first show of a refreshed ad logs it.
        if (this.refreshed)
        {
            this.log("display of refreshed ad");
            this.refreshed = false;
        }
        
        this.sendWin();
        
        if (Looper.getMainLooper().getThread() == Thread.currentThread())
        {
            mainDisplay();
        }
        else
        {
            log("switching to main thread for display");
            this.activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mainDisplay();
                }
            });
        }
        return true;
    }
    
    /**
     * Hands the loaded banner to the host and moves it to displayView, so the next getBanner loads
     * into a new view; clicks are allowed one second later by AllowClickTask.
     */
    @Override
    public View getBannerView()
    {
        this.displayTime = System.currentTimeMillis();
        this.displayView = this.bannerView;
        this.bannerView = null;
        this.controller.getHandler().postDelayed(this.AllowClickTask, 1000);
        return this.displayView;
    }

    /**
     * Uses the system display density and truncates: 50 dp at density 2.75 is 137.5, giving 137
     * px.
     */
    private int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density);
    }
    
    /**
     * Same parse-with-fallback as getAdPrice, but with no readiness check.
     */
    @Override
    public double getBannerPrice()
    {
        if (this.info == null)
        {
            return super.getBannerPrice();
        }
        
        if (this.info.chargePrice == null)
        {
            return super.getBannerPrice();
            
        }
        
        try
        {
            return Double.parseDouble(this.info.chargePrice);
        }
        catch (final Throwable t)
        {
        }
        
        return super.getBannerPrice();
    }
    
    /**
     * Timer entry for precache retries and reloads; each run starts a whole new precache cycle.
     */
    private Runnable PrecacheTask = new Runnable() {
        @Override
        public void run() {
            try {
                startBannerPrecache();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    };
    
    /**
     * Cancels any pending timer and drops the previous hidden banner, detaching its listener,
     * before building a new one, so only one precache view is live. A disabled adapter turns
     * precaching off instead. With Google tokens on, the precache load starts from the query
     * callback.
     */
    @Override
    public void startBannerPrecache()
    {
        log("startBannerPrecache");
        try
        {
            this.controller.getHandler().removeCallbacks(this.PrecacheTask);
        }
        catch (Throwable t)
        {
        }
        this.precacheInfo = null;
        if (this.precacheView != null) {
            this.precacheView.setListener(null);
            this.precacheView = null;
        }
        if (!this.enabled) {
            // We have been disabled, don't do anything
            this.precachingBanners = false;
            return;
        }
        this.precachingBanners = true;
        this.precacheView = this.prepareBannerView(this.controller.activity);
        if (this.sendGoogleToken) {
            sendSCARBannerRequest();
        } else {
            this.precacheView.precacheAd();
        }
    }
    
    /**
     * The flag is cleared first so callbacks already in flight take the direct-banner path or
     * return.
     */
    @Override
    public void stopBannerPrecache()
    {
        log("stopBannerPrecache");
        this.precachingBanners = false;
        try
        {
            this.controller.getHandler().removeCallbacks(this.PrecacheTask);
        }
        catch (Throwable t)
        {
        }
        this.precacheInfo = null;
        if (this.precacheView != null)
        {
            this.precacheView.setListener(null);
            this.precacheView = null;
        }
    }
    
    /**
     * Returns 0 when nothing is precached or the price is missing or unparsable; onPrecacheLoaded
     * treats 0 as no usable ad.
     */
    @Override
    public double getPrecachePrice()
    {
        if (this.precacheInfo == null)
        {
            return 0;
        }
        
        if (this.precacheInfo.chargePrice == null)
        {
            return 0;
            
        }
        
        try
        {
            return Double.parseDouble(this.precacheInfo.chargePrice);
        }
        catch (final Throwable t)
        {
        }
        
        return 0;
    }
    
    /**
     * Builds a banner carrying privacy and floor parameters, the FAN token when available and a
     * Vungle token once Vungle is initialized; no Unity token is added to banners, and the Google
     * query is added later by sendSCARBannerRequest. Tablets get 728 by 90, others 320 by 50, in
     * dp for the layout and as raw sizes on the banner.
     */
    public MWXBanner prepareBannerView(final Activity activity)
    {
        
        HashMap<String, String> customMap = new HashMap<String, String>();
        
        if (controller.subjectToGDPR) {
            customMap.put("gdpr", "1");
        } else {
            customMap.put("gdpr", "0");
        }
        
        if (controller.consentObtained) {
            customMap.put("consent", "1");
        } else {
            customMap.put("consent", "0");
        }
        customMap.put("consentdate", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(controller.consentDate)));
        String privacy = controller.getCCPAPrivacyString();
        if (privacy != null && privacy.length() == 4) {
            customMap.put("us_privacy", privacy);
        }
        
        // Banners always use the configured priceFloor, never getBidFloor.
        if (priceFloor > 0) {
            customMap.put("mwbidprice", String.valueOf(priceFloor));
        }
        
        LinearLayout.LayoutParams params;
        if (this.controller.isTablet()) {
            params = new LinearLayout.LayoutParams(dpToPx(728), dpToPx(90));
        } else {
            params = new LinearLayout.LayoutParams(dpToPx(320), dpToPx(50));
        }
        params.gravity = Gravity.CENTER_HORIZONTAL;
        
        if (sendFBToken > 0 && controller.FBToken != null) {
            customMap.put("fbtoken", controller.FBToken);
            customMap.put("fbappid", appID);
            if (appSignature != null) {
                customMap.put("fbbusinessid", appSignature);
            }
            customMap.put("fbplacement", zoneID);
        }
        
        MWXBanner banner = MWXBanner.getBanner(activity, netID, 0, customMap);
        
        if (this.controller.isTablet()) {
            banner.height = 90;
            banner.width = 728;
        } else {
            banner.height = 50;
            banner.width = 320;
        }
        
        if (this.sendVungleToken && MWMWX2Adapter.VungleInitialized) {
            final String vungleToken = VungleAds.getBiddingToken(this.activity);
            if (vungleToken != null) {
                MWXBidderInfo bidderInfo = new MWXBidderInfo("vungle", vungleToken, vunglePlacement, vungleAppID);
                bidderInfo.add("sdkver", VungleAds.getSdkVersion());
                banner.addBidderInfo(bidderInfo);
            }
        }
        
        banner.activity = activity;
        banner.setLayoutParams(params);
        banner.setHostname("https://" + primaryHost + "/ads/adserver/m/ad");
        banner.setListener(this);
        return banner;
    }
    
    /**
     * While precaching, promotes the hidden banner to bannerView and finishes its load, returning
     * false if none exists; otherwise builds and loads a new banner. Off the main thread a
     * critical error is logged but loading still goes ahead; any exception returns false.
     */
    @Override
    public boolean getBanner(final Activity activity)
    {
        try
        {
            MWXSettings.mwid = MWESController.getMWID();
            
            this.log("getBanner");
            
            if (Looper.getMainLooper().getThread() != Thread.currentThread())
            {
                this.controller.logCriticalError("getBanner should be called on main thread", null);
            }
            
            this.info = null;
            
            if (this.precachingBanners)
            {
                if (this.precacheView != null)
                {
                    this.log("loading precache banner");
                    this.bannerView = this.precacheView;
                    // The promoted banner's onBannerLoaded takes its info from precacheInfo rather
                    // than reading the response again.
                    this.bannerView.precacheLoad();
                    // Cleared so the next precache cycle builds a fresh view instead of reusing
                    // the one now shown.
                    this.precacheView = null;
                    return true;
                }
                else
                {
                    return false;
                }
            }
            
            this.bannerView = this.prepareBannerView(activity);
            
            if (this.sendGoogleToken) {
                sendSCARBannerRequest();
            } else {
                this.bannerView.loadAd();
            }
            
            return true;
        }
        catch (final Throwable t)
        {
            this.log("Exception in getBanner");
            t.printStackTrace();
        }
        return false;
    }
    
    /**
     * Turns on clicks for the shown banner after the getBannerView delay; does nothing if the
     * banner was cleared first.
     */
    private Runnable AllowClickTask = new Runnable() {
        @Override
        public void run() {
            try {
                controller.getHandler().removeCallbacks(AllowClickTask);
            } catch (final Throwable tt) {
            }
            
            try {
                if (displayView != null) {
                    displayView.allowClicks();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };
    
    /**
     * Removes the shown banner from its parent, detaches its listener and clears it, then records
     * the dismiss time and a display event and resets the click flag for the next banner. Nothing
     * happens when no banner is shown.
     */
    @Override
    public void clearBanner()
    {
        try
        {
            this.log("clearBanner");
            if (this.displayView != null)
            {
                ViewGroup v = (ViewGroup)this.displayView.getParent();

                if (v != null) {
                    v.removeView(this.displayView);
                }
                this.displayView.setListener(null);
                this.displayView.clearBanner();
                this.displayView = null;
                this.dismissTime = System.currentTimeMillis();
                this.controller.adDisplayEvent(this);
                this.clicked = false;
            }
        }
        catch (final Throwable t)
        {
            t.printStackTrace();
            // On an exception only bannerView is dropped; displayView keeps its reference.
            this.bannerView = null;
        }
    }
    
    /**
     * Records the hidden banner's response; a result that arrives after precaching stopped, or
     * with no positive price, is dropped by clearing precacheInfo.
     */
    @Override
    public void onPrecacheLoaded(final MWXBanner banner)
    {
        try
        {
            MWAdTrackMoPub.trackResponse(banner.getAdResponse());
            this.precacheInfo = MWAdTrackMoPub.getResponse(this.netID);
            
            if (!this.precachingBanners)
            {
                precacheInfo = null;
                return;
            }
            
            double price = this.getPrecachePrice();
            if (price <= 0)
            {
                precacheInfo = null;
                this.log("onPrecacheLoaded no price");
                return;
            }
            
            this.log("onPrecacheLoaded price=" + price);
        }
        catch (final Throwable t)
        {
            t.printStackTrace();
        }
    }
    
    /**
     * Every failure counts towards disabling the adapter. While precaching, the next try comes
     * after 4 s plus 1 s per failure since startNet, with the count stopping at 15: first retry
     * after 5 s, the fifteenth and later after 19 s.
     */
    @Override
    public void onPrecacheFailed(final MWXBanner banner) {
        this.log("onPrecacheFailed");
        
        this.precacheInfo = null;
        
        // Pre-increment: with attempts 3 the fourth error disables the adapter.
        if (++this.bannerErrors > this.attempts) {
            this.disableAdapter();
        }
        
        // Once disabled, by this failure or earlier, no retry is scheduled.
        if (!this.enabled) {
            return;
        }
        
        if (this.precachingBanners) {
            if (this.precacheFails < 15) {
                ++this.precacheFails;
            }
            this.controller.getHandler().postDelayed(this.PrecacheTask, 4000 + 1000 * this.precacheFails);
        }
        
    }
    
    /**
     * While precaching, the info kept by onPrecacheLoaded becomes the shown banner's info;
     * otherwise the response is read afresh. The tier is told before the enabled check, and while
     * precaching the next hidden banner is started 5 s later.
     */
    @Override
    public void onBannerLoaded(final MWXBanner banner) {
        try {
            this.responseTime = System.currentTimeMillis() - this.requestStartTime;
            
            if (this.precachingBanners) {
                this.info = this.precacheInfo;
                this.precacheInfo = null;
            } else {
                MWAdTrackMoPub.trackResponse(banner.getAdResponse());
                this.info = MWAdTrackMoPub.getResponse(this.netID);
            }
            
            if (this.info != null && this.info.bidderName != null) {
                this.log("onBannerLoaded bidder=" + this.info.bidderName);
            } else {
                this.log("onBannerLoaded");
            }
            
            if (this.activeTier != null) {
                this.activeTier.bannerLoaded(this);
            }
            
            if (!this.enabled) {
                return;
            }
            
            if (!this.precachingBanners) {
                return;
            }
            
            this.controller.getHandler().postDelayed(this.PrecacheTask, 5000);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    /**
     * Drops any hidden banner, counts the error towards disabling, tells the tier, and while
     * precaching starts a new cycle after 2 s.
     */
    @Override
    public void onBannerFailed(final MWXBanner banner) {
        try {
            this.log("onBannerFailed");
            this.responseTime = System.currentTimeMillis() - this.requestStartTime;
            this.precacheInfo = null;
            if (this.precacheView != null) {
                this.precacheView.setListener(null);
                this.precacheView = null;
            }
            if (++this.bannerErrors > this.attempts) {
                this.disableAdapter();
            }
            if (this.activeTier != null) {
                this.activeTier.bannerLoadFailed(this);
            }
            if (!this.enabled) {
                return;
            }
            if (!this.precachingBanners) {
                return;
            }
            this.controller.getHandler().postDelayed(this.PrecacheTask, 2000);
        } catch (Throwable t) {
            this.log("onBannerFailed catch");
            t.printStackTrace();
        }
    }
    
    /**
     * Only the first click on a shown banner is reported; clearBanner resets the flag.
     */
    @Override
    public void onBannerClicked(MWXBanner banner) {
        if (!this.clicked) {
            this.controller.addSWClickEvent("banner", this);
        }
        this.clicked = true;
        this.controller.setNoStartStop();
    }

    @Override
    public void onBannerExpanded(MWXBanner banner) {
        this.log("onBannerExpanded");
    }
    
    @Override
    public void onBannerCollapsed(MWXBanner banner) {
        this.log("onBannerCollapsed");
    }
    
    /**
     * Records the response and creative id, then marks whether this load answered a refresh. A
     * parked ad is discarded through clearSavedState only now that a replacement exists.
     */
    @Override
    public void onInterstitialLoaded(MWXInterstitial interstitial) {
        this.log("onInterstitialLoaded");
        
        try {
            this.adReceived = true;
            MWAdTrackMoPub.trackResponse(interstitial.getAdResponse());
            String creativeId = interstitial.getAdResponse().getCreativeId();
            if (creativeId != null && !creativeId.isEmpty()) {
                this.log("creativeId=" + creativeId);
                this.adID = creativeId;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        
        // Read outside the try so info is updated even if tracking the response threw.
        this.info = MWAdTrackMoPub.getResponse(netID);
        
        if (this.refreshing) {
            this.swRefresh = true;
            this.refreshed = true;
            if (info != null && info.chargePrice != null) {
                if (info.bidderName != null) {
                    log("refresh obtained new ad worth " + info.chargePrice + " from " + info.bidderName);
                } else {
                    log("refresh obtained new ad worth " + info.chargePrice);
                }
            } else {
                log("refresh obtained new ad");
            }
            // A refreshed load sets requestInProgress before requestSuccess.
            this.requestInProgress = true;
        } else {
            this.refreshed = false;
        }
        this.refreshing = false;
        
        if (this.refreshInProgressRetainOld) {
            this.clearSavedState();
            this.refreshInProgressRetainOld = false;
        }
        
        this.requestSuccess();
    }
    
    /**
     * Three outcomes: a failed retain-old refresh restores the parked ad, uses one attempt and
     * logs a NO_FILL request event without calling requestError; a failure after an ad was
     * received and no request is in progress counts as that ad expiring; anything else is a failed
     * request.
     */
    @Override
    public void onInterstitialFailed(MWXInterstitial interstitial) {
        if (this.refreshing)
        {
            this.swRefresh = true;
            
            if (!this.refreshInProgressRetainOld)
            {
                this.log("refresh threw away ad with no replacement");
            }
            
            // A refresh failure sets requestInProgress, so it is handled as a failed request
            // rather than as expiry.
            this.requestInProgress = true;
        }
        
        this.refreshed = false;
        this.refreshing = false;
        
        if (this.refreshInProgressRetainOld) {
            this.log("refresh no new ad, restore old ad");
            // The failed object's listener is detached so it sends no further callbacks before the
            // parked ad comes back.
            if (interstitial != null) {
                interstitial.setListener(null);
            }
            this.restoreAdState();
            this.refreshInProgressRetainOld = false;
            this.controller.refreshBidderPrices();
            // A refresh that found no replacement still uses up one attempt, so repeated no-fills
            // stop refresh() once attempts reaches 0.
            --this.attempts;
            this.requestInProgress = false;
            this.responseTime = System.currentTimeMillis() - this.requestStartTime;
            this.requestMsg = "NO_FILL";
            if (this.rewarded) {
                this.controller.addSWRequestEvent(true, "rewarded", this);
            } else {
                this.controller.addSWRequestEvent(true, "interstitial", this);
            }
            return;
        }
        
        // A failure for an ad that already loaded, with no request running, clears both ad objects
        // and reports expiry.
        if (this.adReceived && !this.requestInProgress) {
            this.log("onInterstitialFailed not in progress");
            this.adReceived = false;
            this.rewardedAd = null;
            this.interstitial = null;
            this.adExpired();
            return;
        }
        
        this.adReceived = false;
        
        this.requestError();
    }
    
    @Override
    public void onInterstitialClicked(MWXInterstitial interstitial) {
        this.reportClick();
    }
    
    @Override
    public void onInterstitialDismissed(MWXInterstitial interstitial) {
        this.adDismissed();
    }
    
    /**
     * Same flow as onInterstitialLoaded, but the whole update sits inside the try; requestSuccess
     * runs even if handling the response threw.
     */
    @Override
    public void onRewardableLoaded(MWXRewardable rewardable) {
        try {
            this.adReceived = true;
            MWAdTrackMoPub.trackResponse(rewardable.getAdResponse());
            String creativeId = rewardable.getAdResponse().getCreativeId();
            if (creativeId != null && !creativeId.isEmpty()) {
                log("creativeId=" + creativeId);
                this.adID = creativeId;
            }
            
            this.info = MWAdTrackMoPub.getResponse(netID);
            
            if (this.refreshing) {
                this.swRefresh = true;
                this.refreshed = true;
                if (info != null && info.chargePrice != null) {
                    log("refresh obtained new ad worth " + info.chargePrice);
                } else {
                    log("refresh obtained new ad");
                }
                this.requestInProgress = true;
            } else {
                this.refreshed = false;
            }
            this.refreshing = false;
            
            if (this.refreshInProgressRetainOld) {
                this.clearSavedState();
                this.refreshInProgressRetainOld = false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        
        this.requestSuccess();
    }
    
    /**
     * Mirrors onInterstitialFailed for rewarded ads; the failed object is detached through
     * rewardedAd rather than the parameter, before the parked one is restored.
     */
    @Override
    public void onRewardableFailed(MWXRewardable rewardable) {
        if (this.refreshing)
        {
            this.swRefresh = true;
            
            if (!this.refreshInProgressRetainOld)
            {
                this.log("refresh threw away ad with no replacement");
            }
            
            this.requestInProgress = true;
        }
        
        this.refreshed = false;
        this.refreshing = false;
        
        if (this.refreshInProgressRetainOld) {
            this.log("refresh no new ad, restore old ad");
            if (this.rewardedAd != null) {
                this.rewardedAd.setListener(null);
                this.rewardedAd = null;
            }
            this.restoreAdState();
            this.refreshInProgressRetainOld = false;
            this.controller.refreshBidderPrices();
            --this.attempts;
            this.requestInProgress = false;
            this.responseTime = System.currentTimeMillis() - this.requestStartTime;
            this.requestMsg = "NO_FILL";
            if (this.rewarded) {
                this.controller.addSWRequestEvent(true, "rewarded", this);
            } else {
                this.controller.addSWRequestEvent(true, "interstitial", this);
            }
            return;
        }
        
        if (this.adReceived && !this.requestInProgress) {
            this.log("onRewardableFailed not in progress");
            this.adReceived = false;
            this.rewardedAd = null;
            this.interstitial = null;
            this.adExpired();
            return;
        }
        
        this.adReceived = false;
        
        this.requestError();
    }
    
    @Override
    public void onRewardableClicked(MWXRewardable rewardable) {
        this.reportClick();
    }
    
    @Override
    public void onRewardableDismissed(MWXRewardable rewardable) {
        this.adDismissed();
    }
    
    /**
     * The reward is granted only when the MWX reward carries a type.
     */
    @Override
    public void onRewardableRewardUser(MWXRewardable rewardable, MWXReward reward) {
        if (reward.getType() != null) {
            this.adRewarded();
        }
    }
    
    @Override
    public void onRewardableShow(MWXRewardable rewardable) {
    }
    
    @Override
    public void onRewardableShown(MWXRewardable rewardable) {
    }
    
    @Override
    public void onInterstitialShow(MWXInterstitial interstitial) {
    }
    
    @Override
    public void onInterstitialShown(MWXInterstitial interstitial) {
    }
    
    /**
     * True because onRewardableRewardUser reports each reward.
     */
    @Override
    public boolean doesNotifyOfReward() {
        return true;
    }
    
    @Override
    public String getSDKVersion() { return MWXSettings.SDK_VERSION; }
    
    /**
     * Unity callback for startUnity; sets the static flag that finishRequest checks before adding
     * a Unity token and logs the init time.
     */
    @Override
    public void onInitializationComplete() {
        log("Unity ads init complete");
        UnityInitialized = true;
        
        sdkStartTime = UnitySdkStartTime;
        sdkInitTime = System.currentTimeMillis() - UnitySdkInitTime;
        controller.addSWSDKInitEvent(initInstance, null, "Unity", UnityAds.getVersion());
    }
    
    /**
     * Clears only this adapter's Unity flag so its requests stop waiting for Unity;
     * UnityInitialized stays false for every instance.
     */
    @Override
    public void onInitializationFailed(UnityAds.UnityAdsInitializationError unityAdsInitializationError, String s) {
        log("Unity ads initialization failed: " + s);
        sendUnityToken = 0;
        
        sdkStartTime = UnitySdkStartTime;
        sdkInitTime = System.currentTimeMillis() - UnitySdkInitTime;
        controller.addSWSDKInitEvent(initInstance, s, "Unity", UnityAds.getVersion());
    }
}

/*
 * Connects the BidMachine SDK to the MWAdNetAdapter base so it can serve interstitial, rewarded
 * and banner ads. startNet sets up the SDK once per process with privacy and targeting settings.
 * request either runs finishRequest at once or posts RequestTask to the controller's handler.
 * finishRequest builds a request with a price floor and loads the ad, and the listener callbacks
 * report success, errors, expiry, dismissal and rewards to the base-class hooks. The auction
 * result of the loaded ad is kept in info and feeds the price getters and event parameters.
 * Banners move from getBanner (bannerView) to getBannerView (displayView) to clearBanner, which
 * destroys them.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import io.bidmachine.BidMachine;
import io.bidmachine.PriceFloorParams;
import io.bidmachine.TargetingParams;
import io.bidmachine.banner.BannerRequest;
import io.bidmachine.banner.BannerSize;
import io.bidmachine.banner.BannerView;
import io.bidmachine.banner.SimpleBannerListener;
import io.bidmachine.interstitial.InterstitialAd;
import io.bidmachine.interstitial.InterstitialListener;
import io.bidmachine.interstitial.InterstitialRequest;
import io.bidmachine.models.AuctionResult;
import io.bidmachine.rewarded.RewardedAd;
import io.bidmachine.rewarded.RewardedRequest;
import io.bidmachine.rewarded.SimpleRewardedListener;
import io.bidmachine.utils.BMError;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Interstitial loads use this class as their InterstitialListener, and the interstitial callbacks
 * are near the end of the class. Rewarded and banner ads use anonymous listeners created in
 * finishRequest and getBanner.
 */
public class MWBidMachineAdapter extends MWAdNetAdapter implements InterstitialListener
{
    /**
     * Static, so the SDK setup in startNet runs only once per process, however many adapter
     * instances call it.
     */
    protected static boolean bmInitialized=false;

    /**
     * The banner handed out by getBannerView stays here until clearBanner removes and destroys it.
     * bannerView holds the next banner while it loads.
     */
    private BannerView displayView;
    private BannerView bannerView;
    private InterstitialAd interstitialAd;
    private RewardedAd rewardedAd;

    /**
     * Holds a reward that arrived before the ad was dismissed, so onAdClosed can report it after
     * adDismissed.
     */
    private boolean bmReward;
    private boolean displaying;
    /**
     * Auction result of the currently loaded ad. When it is null, the price getters fall back and
     * addInfoToEvent adds nothing.
     */
    private AuctionResult info;

    private InterstitialRequest interstitialRequest;
    private RewardedRequest rewardedRequest;
    private BannerRequest bannerRequest;
    /**
     * Set to this in adapterInit so the anonymous banner listener can pass the adapter to the tier
     * callbacks.
     */
    private MWBidMachineAdapter instance;
    /**
     * Counts banner load failures. Once the count exceeds attempts, the adapter disables itself.
     */
    private int bannerErrors;

    public boolean shouldCheckNetID() { return false; }

    public boolean supportsBanners()
    {
        return true;
    }

    public boolean supportsBidder() {    return true; }

    public void adapterInit(JSONObject adData)
    {
        instance=this;
        netName = "BidMachine";
        tdPlacementID = netID;

        // A missing or empty appURL makes the adapter unusable, because startNet passes it to the
        // targeting params as the store URL.
        if ( controller.appURL == null || controller.appURL.length() == 0 ) {
            unusable = true;
            controller.logConfigError("appurl must be configured in the Options section source="+sourceName);
        }

        // This only logs an error. In refresh, any refreshOpt other than 1 just clears the
        // refreshing flag, and request defers only when refreshOpt is 1.
        if ( refreshOpt > 1 ) {
            controller.logConfigError("BidMachine only supports a refresh value of 1 source="+sourceName);
        }
        
        bannerErrors = 0;
    }

    /**
     * Returns 0 when the floor is 0.02 or more, and 1 otherwise. For example, a floor of 0.05
     * gives 0 and a floor of 0.01 gives 1.
     */
    public int supportsRVBidder() {
        if ( priceFloor >= 0.02 )
            return 0;

        return 1;
    }
    
    public boolean startNet()
    {
        if ( bmInitialized ) return true;

        // Only one privacy regime is applied. GDPR subjects get consent config only once consent
        // is obtained. Everyone else gets the US privacy string, and only when it is exactly four
        // characters long.
        if ( controller.subjectToGDPR ) {
            BidMachine.setSubjectToGDPR(true);
            if ( controller.consentObtained ) {
                BidMachine.setConsentConfig(true, controller.tcfString);
            }
        } else {
            String ccpaString = controller.getCCPAPrivacyString();
            if ( ccpaString != null && ccpaString.length() == 4 ) {
                BidMachine.setUSPrivacyString(ccpaString);
            }
        }

        // Targeting params are set after initialize and apply SDK-wide, not per request.
        BidMachine.initialize(this.activity, netID);

        // Set Targeting Params
        TargetingParams targetingParams = new TargetingParams();
        targetingParams.setPaid(false);
        targetingParams.setStoreUrl(controller.appURL);
        targetingParams.setStoreCategory("games");

        targetingParams.addBlockedAdvertiserIABCategory("IAB7-39");
        targetingParams.addBlockedAdvertiserIABCategory("IAB11");
        targetingParams.addBlockedAdvertiserIABCategory("IAB23");
        targetingParams.addBlockedAdvertiserIABCategory("IAB25");
        targetingParams.addBlockedAdvertiserIABCategory("IAB26");

        BidMachine.setTargetingParams(targetingParams);
        bmInitialized = true;
        return true;
    }

    public String getSDKVersion() { return "2.5.2"; }

    /**
     * Returns the text form of the last auction result, or null when no ad is priced.
     */
    public String getAdResponseInfo() {
        if ( info == null )
            return null;
        return info.toString();
    }
    
    public void addInfoToEvent( HashMap<String, Object> parameters )
    {
        if ( info == null )
            return;
        
        // Only the first advertiser domain is reported.
        if ( info.getAdDomains() != null && info.getAdDomains().length > 0 ) {
            parameters.put("advertiser", info.getAdDomains()[0]);
        }

        if ( info.getDemandSource() != null ) {
            parameters.put("bidder", info.getDemandSource());
        }

        parameters.put("price", String.valueOf(info.getPrice()));
    }

    public double getRealPrice() {
        if ( info == null )
            return 0.0;

        return  info.getPrice();
    }
    
    /**
     * With no auction result, the base-class price is used. With a result for an ad that is no
     * longer ready (for example expired), 0.0 is returned so a stale price is not counted.
     */
    public double getAdPrice() {
        if ( info == null )
            return  super.getAdPrice();

        if ( !isAdReady() )
            return 0.0;
    
        return info.getPrice();
    }
    
    /**
     * Wraps one floor value into the SDK's floor params. The value is logged only in bidder mode.
     */
    private PriceFloorParams setupPricefloor(double floor)
    {
        if ( bidder )
            log("setupPricefloor "+floor);
        
        PriceFloorParams priceFloorParams = new PriceFloorParams();
        priceFloorParams.addPriceFloor(floor);
        return priceFloorParams;
    }
    
    /**
     * Starts from the controller's bid price and raises it to the highest active price among the
     * normal tiers. An exception keeps whatever floor was reached and prints the stack trace. A
     * fixed margin of 0.01 is added, unless bmMargin is positive and refreshOpt is 1, in which
     * case the margin is that percentage of the floor. For example, a floor of 2.00 with bmMargin
     * 5 gives 2.00 + 0.10 = 2.10, and with bmMargin 0 it gives 2.01.
     */
    private double getBidFloor() 
    {
        double floor=0.0;
        
        try {
            floor = controller.getBidPrice();

            if ( controller.tiers != null ) {
                for ( MWAdNetTier tier: controller.tiers ) {
                    if ( tier.isNormalTier() ) {
                        double adPrice = tier.getActiveAdPrice();
                        if ( adPrice > floor )
                            floor = adPrice;
                    }
                }
            }
        } catch (Throwable t ) { t.printStackTrace(); }
        
        double margin = 0.01;
        
        if ( controller.bmMargin > 0 && refreshOpt == 1 ) {
            margin = floor * (controller.bmMargin/100.0);
            log("floor "+floor+" margin "+margin);
        }
        
        return floor + margin;
    }

    /**
     * Only refreshOpt 1 refreshes: a ready ad is discarded, with its price saved in
     * swRefreshOldPrice, and a new request is made. The refreshing flag stays set until an
     * interstitial load callback clears it, so overlapping refreshes are ignored.
     */
    public void refresh()
    {
        log("refresh");

        if (refreshing) 
            return;

        // With no attempts left, refresh does nothing and the refreshing flag is not set.
        if ( attempts < 1 ) {
            log("no refresh attempts exceeded");
            return;
        }

        refreshing = true;
        
        if ( refreshOpt == 1 ) {
            if ( isAdReady() ) {
                swRefreshOldPrice = getRealPrice();
                log("refresh discarding ad worth "+swRefreshOldPrice);
                // Only the interstitial object is torn down here. info is cleared so the discarded
                // ad's price is no longer reported.
                if ( interstitialAd != null ) {
                    interstitialAd.setListener(null);
                    interstitialAd.destroy();
                    interstitialAd = null;
                }
                info = null;
                adExpired();
            }

            request();
        } else { 
            refreshing=false;
        }
    }
                
    /**
     * Removes any other pending posts of itself first, so several delayed requests collapse into
     * one finishRequest run. Exceptions are printed, not thrown, because this runs on the handler.
     */
    private Runnable RequestTask = new Runnable() {
        public void run()
        {
            try {
                controller.getHandler().removeCallbacks(RequestTask);
            } catch (Throwable t) {}
            
            try {
                finishRequest();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    };
    
    private void finishRequest()
    {
        // Clears reward state and the old auction result before loading, so the price getters do
        // not report the previous ad while the new one loads.
        bmReward=false;
        info=null;
        
        // If the SDK is still not initialized when this runs, the request fails at once and is not
        // rescheduled.
        if ( !BidMachine.isInitialized() ) {
            requestMsg = "ERROR";
            requestMsgError = "SDK not init";
            requestError();
            return;
        }
        
        if ( rewarded ) {
            if ( rewardedAd != null ) {
                rewardedAd.setListener(null);
                rewardedAd.destroy();
                rewardedAd = null;
            }
            
            // zoneID is optional. Without it the request carries no placement id.
            if ( zoneID != null ) {
                rewardedRequest = new RewardedRequest.Builder()
                        .setPriceFloorParams(setupPricefloor(priceFloor))
                        .setPlacementId(zoneID)
                        .build();
            } else {
                rewardedRequest = new RewardedRequest.Builder()
                        .setPriceFloorParams(setupPricefloor(priceFloor))
                        .build();
            }

            rewardedAd = new RewardedAd(activity);
            rewardedAd.setListener(new SimpleRewardedListener() {
                @Override
                public void onAdLoaded(RewardedAd ad) {
                    // The auction result is read from the request when the ad finishes loading,
                    // and it sets the price of this ad.
                    info = rewardedRequest.getAuctionResult();
                    requestSuccess();
                }

                @Override
                public void onAdLoadFailed(RewardedAd ad, BMError error) {
                    requestError();
                }

                @Override
                public void onAdShowFailed(RewardedAd ad, BMError error) {
                    MWBidMachineAdapter.this.onAdShowFailed(null, error);
                }

                @Override
                public void onAdExpired(RewardedAd ad) {
                    adExpired();
                    if (rewardedAd != null) {
                        rewardedAd.setListener(null);
                        rewardedAd.destroy();
                        rewardedAd = null;
                    }
                }

                @Override
                public void onAdRewarded(RewardedAd ad) {
                    // A reward that arrives while the ad is still showing is deferred to
                    // onAdClosed. If dismissal already happened, the reward is reported at once.
                    if (dismissed)
                        adRewarded();
                    else
                        bmReward = true;
                }

                @Override
                public void onAdClosed(RewardedAd ad, boolean finished) {
                    displaying = false;
                    adDismissed();
                    // Dismissal is always reported before the deferred reward.
                    if (bmReward) {
                        adRewarded();
                        bmReward = false;
                    }
                }

                @Override
                public void onAdClicked(RewardedAd ad) {
                    reportClick();
                }
            });
            rewardedAd.load(rewardedRequest);
        } else {
            if ( interstitialAd != null ) {
                interstitialAd.setListener(null);
                interstitialAd.destroy();
                interstitialAd = null;
            }

            // Interstitial floor: the configured priceFloor, raised in bidder mode to getBidFloor
            // and recorded in swAdRequestFloor. For example, priceFloor 1.00 with getBidFloor 2.01
            // requests at 2.01.
            double floor = priceFloor;

            if ( bidder ) {
                floor = priceFloor;
                double bidFloor = getBidFloor();
                if (bidFloor > floor)
                    floor = bidFloor;

                swAdRequestFloor = floor;
            }

            if ( zoneID != null ) {
                interstitialRequest = new InterstitialRequest.Builder()
                        .setPriceFloorParams(setupPricefloor(floor))
                        .setPlacementId(zoneID).build();
            } else {
                interstitialRequest = new InterstitialRequest.Builder()
                        .setPriceFloorParams(setupPricefloor(floor))
                        .build();
            }

            interstitialRequest.request(activity);

            interstitialAd = new InterstitialAd(activity);
            // The load outcome arrives in onAdLoaded or onAdLoadFailed below, which complete the
            // request and any pending refresh.
            interstitialAd.setListener(this);
            interstitialAd.load(interstitialRequest);
        }
    }

    public boolean request()
    {
        // Bidder mode with refreshOpt 1 always defers by bmBidderDelay. An uninitialized SDK gets
        // one retry after 2000 ms, and finishRequest fails it if the SDK is still not ready.
        // Neither deferred path resets displaying.
        if ( bidder && refreshOpt == 1 ) {
            controller.getHandler().postDelayed(RequestTask, controller.bmBidderDelay);
            return true;
        }
        
        if ( !BidMachine.isInitialized() ) {
            controller.getHandler().postDelayed(RequestTask, 2000);
            return true;
        }
        
        displaying = false;

        finishRequest();
        
        return true;
    }

    /**
     * An expired ad is reported through adExpired and destroyed, so later checks return false
     * until a new load. Any exception also gives false.
     */
    public boolean isAdReady()
    {
        try {
            if ( !BidMachine.isInitialized() )
                return false;

            if (rewarded) {
                if (rewardedAd == null)
                    return false;
                if (rewardedAd.isExpired()) {
                    adExpired();
                    rewardedAd.setListener(null);
                    rewardedAd.destroy();
                    rewardedAd = null;
                    return false;
                }
                return rewardedAd.canShow();
            } else {
                if (interstitialAd == null)
                    return false;
                if (interstitialAd.isExpired()) {
                    adExpired();
                    interstitialAd.setListener(null);
                    interstitialAd.destroy();
                    interstitialAd = null;
                    return false;
                }
            }

            return interstitialAd.canShow();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return false;
    }

    public boolean display()
    {
        log("display()");

        if ( !isAdReady() )
            return false;

        // Start/stop handling and DSP silencing are set up before show is called. displaying marks
        // that a show is in progress for onAdShowFailed.
        controller.setNoStartStop();

        controller.silenceForDSP(netName, null);

        displaying = true;

        if ( rewarded )
            rewardedAd.show();
        else
            interstitialAd.show();
        return true;
    }

    /**
     * Hands the loaded banner over to displayView and clears bannerView. A second call before the
     * next getBanner returns null.
     */
    public View getBannerView()
    {
        displayTime = System.currentTimeMillis();
        displayView = bannerView;
        bannerView = null;
        
        return displayView;
    }

    public boolean getBanner(Activity parent)
    {
        try {
            if ( !BidMachine.isInitialized() )
                return false;

            // Tablets request 728x90 banners and other devices request 320x50.
            if ( controller.isTablet() ) {
                if ( zoneID != null ) {
                    bannerRequest = new BannerRequest.Builder()
                            .setPriceFloorParams(setupPricefloor(priceFloor))
                            .setSize(BannerSize.Size_728x90)
                            .setPlacementId(zoneID).build();
                } else {
                    bannerRequest = new BannerRequest.Builder()
                            .setPriceFloorParams(setupPricefloor(priceFloor))
                            .setSize(BannerSize.Size_728x90)
                            .build();
                }
            } else {
                if ( zoneID != null ) {
                    bannerRequest = new BannerRequest.Builder()
                            .setPriceFloorParams(setupPricefloor(priceFloor))
                            .setSize(BannerSize.Size_320x50)
                            .setPlacementId(zoneID).build();
                } else {
                    bannerRequest = new BannerRequest.Builder()
                            .setPriceFloorParams(setupPricefloor(priceFloor))
                            .setSize(BannerSize.Size_320x50)
                            .build();
                }
            }

            // A loaded banner that was never handed out is destroyed before being replaced.
            if ( bannerView != null )
                bannerView.destroy();
            bannerView = new BannerView(activity);
            bannerView.setListener(new SimpleBannerListener() {
                @Override
                public void onAdLoaded(BannerView v) {
                    // Loads that finish with no active tier are ignored, and info is not updated.
                    if ( activeTier == null )
                        return;
                    
                    if ( bannerView == null ) {
                        log("banerView is null");
                        return;
                    }
                    
                    try {
                        info = bannerView.getAuctionResult();
                    } catch (Throwable t ) {
                        t.printStackTrace();
                        info = null; // backstop in case getAuctionResult fails
                    }
                    
                    activeTier.bannerLoaded(instance);
                }

                @Override
                public void onAdLoadFailed(BannerView v, BMError error) {
                    try {
                        // Failures accumulate across requests. Nothing in this class resets the
                        // count after adapterInit.
                        bannerErrors++;
                        if ( bannerErrors > attempts )
                            disableAdapter();
                        
                        if ( activeTier != null )
                            activeTier.bannerLoadFailed(instance);
                    }
                    catch (Throwable t) { t.printStackTrace(); }
                }
            });
            bannerView.load(bannerRequest);
            return true;
        }
        catch (Throwable t) {
            log( "Exception in getBanner");
            t.printStackTrace();
            return false;
        }
    }

    public void clearBanner()
    {
        try {
            log("clearBanner");
            // Acts only on a banner that was handed out. It detaches and destroys the banner, then
            // records the dismiss time and sends the display event.
            if ( displayView != null ) {
                ViewGroup parent = (ViewGroup) displayView.getParent();
                if ( parent != null ) {
                    parent.removeView(displayView);
                }
                displayView.setListener(null);
                displayView.destroy();
                displayView = null;
                dismissTime = System.currentTimeMillis();
                controller.adDisplayEvent(this);
                clicked = false;
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
            return;
        }
    }

    @Override
    public void onAdLoaded(InterstitialAd interstitialAd) {
        // info comes from the request that started this load, and it is null-guarded in case no
        // request is stored.
        if ( interstitialRequest != null )
            info = interstitialRequest.getAuctionResult();
        
        // A load that completes a refresh marks it as a refresh result and clears the refreshing
        // flag, so refresh can run again.
        if ( refreshing ) {
            swRefresh = true;
            requestInProgress = true;
            refreshing = false;
            log("refresh obtained new ad worth "+getRealPrice());
        }

        requestSuccess();
    }

    @Override
    public void onAdLoadFailed(InterstitialAd interstitialAd, BMError error) {
        // A failed refresh is marked the same way, so refresh is not stuck in the refreshing
        // state.
        if ( refreshing ) {
            swRefresh = true;
            requestInProgress = true;
            refreshing = false;
        }

        requestError();
    }

    @Override
    public void onAdImpression(InterstitialAd interstitialAd) {

    }

    @Override
    public void onAdExpired(InterstitialAd ad) {
        // Reports expiry first, then releases the interstitial so isAdReady returns false.
        adExpired();
        try {
            if (interstitialAd != null) {
                interstitialAd.setListener(null);
                interstitialAd.destroy();
                interstitialAd = null;
            }
        } catch (Throwable t) { t.printStackTrace(); }
    }

    public void onAdShown(InterstitialAd interstitialAd) {

    }

    @Override
    public void onAdShowFailed(InterstitialAd interstitialAd, BMError error) {
        log("onAdShowFailed");
        // The display error event and dismissal are reported only if a show was in progress, but
        // the adapter is disabled in every case.
        if ( displaying ) {
            displaying = false;
            adDismissed();
            
            if ( rewarded ) {
                controller.addSWDisplayErrorEvent("rewarded", this, error.getMessage());
            } else {
                controller.addSWDisplayErrorEvent("interstitial", this, error.getMessage());
            }
        }
        disableAdapter();
    }

    @Override
    public void onAdClicked(InterstitialAd interstitialAd) {
        reportClick();
    }

    @Override
    public void onAdClosed(InterstitialAd interstitialAd, boolean b) {
        // Clears the in-progress show so a later onAdShowFailed does not report a second
        // dismissal.
        displaying = false;
        adDismissed();
    }

    /**
     * Returns true, and rewards are reported through adRewarded in the rewarded listener.
     */
    public boolean doesNotifyOfReward()
    {
        return true;
    }
}

/*
 * Loads the bid into an Audience Network rewarded video or interstitial, chosen by the inherited
 * rewarded flag, and reports the outcome through loadSuccess or loadError from the SDK listener.
 * display shows the loaded ad and records in shown whether show succeeded, and shown later decides
 * whether an SDK error counts as a display or a load failure. Clicks, video completion and closing
 * are forwarded as click, grantReward and dismiss. processPayload has to run first, and display
 * returns false until the ad has loaded.
 */
package com.cyreno.mwx2.internal;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

// Renders an Audience Network bid: the payload is the bid loaded for the placement.
public class MWXFANFullScreen extends MWXFullScreenBidder {

    private InterstitialAd interstitialAd;
    private RewardedVideoAd rewardedVideoAd;
    /**
     * Written only by display; false until a show call returns true.
     */
    private boolean shown;

    // An error after the ad was shown is a display error, before that a load error.
    private void error(AdError adError) {
        if (shown) {
            displayError(adError.getErrorMessage());
        } else {
            loadError(adError.getErrorMessage());
        }
    }

    @Override
    public boolean processPayload() {
        // activity, placement, payload and rewarded are inherited from MWXFullScreenBidder.
        try {
            if (rewarded) {
                rewardedVideoAd = new RewardedVideoAd(activity, placement);
                rewardedVideoAd.loadAd(rewardedVideoAd.buildLoadAdConfig().withAdListener(new RewardedVideoAdListener() {
                    @Override
                    public void onError(Ad ad, AdError adError) {
                        error(adError);
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        // Load results arrive later on the SDK listener, so true from
                        // processPayload only means the request started.
                        loadSuccess();
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        click();
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                    }

                    @Override
                    public void onRewardedVideoCompleted() {
                        // The reward is granted on completion, whether or not the user then closes
                        // the video.
                        grantReward();
                    }

                    @Override
                    public void onRewardedVideoClosed() {
                        dismiss();
                    }
                }).withBid(payload).build());
            } else {
                interstitialAd = new InterstitialAd(activity, placement);
                interstitialAd.loadAd(interstitialAd.buildLoadAdConfig().withAdListener(new InterstitialAdListener() {
                    @Override
                    public void onError(Ad ad, AdError adError) {
                        error(adError);
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        loadSuccess();
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        click();
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                    }

                    @Override
                    public void onInterstitialDisplayed(Ad ad) {
                    }

                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                        dismiss();
                    }
                }).withBid(payload).build());
            }
            return true;
        } catch (Throwable t) {
            // A synchronous failure is reported both ways: loadError to the owner and false to the
            // caller.
            loadError(t.getMessage());
            return false;
        }
    }

    @Override
    public boolean display() {
        try {
            if (rewarded) {
                // A missing, not yet loaded or invalidated ad is not shown, and shown keeps its
                // earlier value.
                if (rewardedVideoAd == null || !rewardedVideoAd.isAdLoaded() || rewardedVideoAd.isAdInvalidated()) {
                    return false;
                }
                shown = rewardedVideoAd.show();
            } else {
                if (interstitialAd == null || !interstitialAd.isAdLoaded() || interstitialAd.isAdInvalidated()) {
                    return false;
                }
                shown = interstitialAd.show();
            }
            return shown;
        } catch (Throwable t) {
            // A thrown exception gives false and leaves shown unchanged.
            t.printStackTrace();
            return false;
        }
    }
}

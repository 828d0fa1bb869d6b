/*
 * Loads and plays a Vungle full-screen ad, building a RewardedAd or an InterstitialAd depending on
 * the inherited rewarded flag. One listener passes the load and play events on to the inherited
 * loadSuccess, loadError, click, dismiss, displayError and grantReward hooks. The payload is
 * handed to load, and the load finishes asynchronously. display has no readiness flag of its own
 * and plays the stored ad only when the SDK reports that it can be played.
 */
package com.cyreno.mwx2.internal;

import com.vungle.ads.AdConfig;
import com.vungle.ads.BaseAd;
import com.vungle.ads.InterstitialAd;
import com.vungle.ads.RewardedAd;
import com.vungle.ads.RewardedAdListener;
import com.vungle.ads.VungleError;

// Renders a Vungle bid: the payload is the ad markup loaded for the placement.
public class MWXVungleFullScreen extends MWXFullScreenBidder {

    private BaseAd ad;

    @Override
    public boolean processPayload() {
        try {
            if (rewarded) {
                ad = new RewardedAd(activity, placement, new AdConfig());
            } else {
                ad = new InterstitialAd(activity, placement, new AdConfig());
            }
            // The listener is attached before load is called, so no load callback can be missed.
            ad.setAdListener(new RewardedAdListener() {
                @Override
                public void onAdLoaded(BaseAd baseAd) {
                    loadSuccess();
                }

                @Override
                public void onAdFailedToLoad(BaseAd baseAd, VungleError adError) {
                    loadError(adError.getMessage());
                }

                @Override
                public void onAdStart(BaseAd baseAd) {
                }

                @Override
                public void onAdClicked(BaseAd baseAd) {
                    click();
                }

                @Override
                public void onAdEnd(BaseAd baseAd) {
                    dismiss();
                }

                @Override
                public void onAdFailedToPlay(BaseAd baseAd, VungleError adError) {
                    displayError(adError.getMessage());
                }

                @Override
                public void onAdRewarded(BaseAd baseAd) {
                    grantReward();
                }
            });
            // Loading is asynchronous, so true means only that the request was started.
            ad.load(payload);
            return true;
        } catch (Throwable t) {
            loadError(t.getMessage());
            return false;
        }
    }

    @Override
    public boolean display() {
        try {
            // ad is null before processPayload has run or when construction threw; canPlayAd
            // leaves the question of readiness to the SDK.
            if (ad == null || !ad.canPlayAd()) {
                return false;
            }
            ad.play();
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }
}

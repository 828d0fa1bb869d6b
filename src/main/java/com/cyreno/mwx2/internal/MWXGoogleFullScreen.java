/*
 * Builds a Google AdRequest from the bid's ad string and loads a rewarded or interstitial ad for
 * the placement, as the inherited rewarded flag chooses. A successful load keeps the ad, attaches
 * the shared content callback that forwards clicks, dismissal and show failures, and calls
 * loadSuccess; a failed load calls loadError. display shows the kept ad once and drops it, so a
 * second call returns false. Rewards come from the listener passed to show, not from the content
 * callback.
 */
package com.cyreno.mwx2.internal;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

// Renders a Google bid: the payload is the ad string loaded for the placement (ad unit id).
public class MWXGoogleFullScreen extends MWXFullScreenBidder {

    private InterstitialAd interstitialAd;
    private RewardedAd rewardedAd;

    /**
     * One callback serves either kind of ad, since both ad classes accept the same callback type.
     */
    private final FullScreenContentCallback contentCallback = new FullScreenContentCallback() {
        @Override
        public void onAdClicked() {
            click();
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            dismiss();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError error) {
            displayError(error.getMessage());
        }
    };

    @Override
    public boolean processPayload() {
        try {
            AdRequest request = new AdRequest.Builder().setAdString(payload).build();
            if (rewarded) {
                RewardedAd.load(activity, placement, request, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        // The ad is stored before loadSuccess, so a display called from within
                        // that report already finds it.
                        rewardedAd = ad;
                        ad.setFullScreenContentCallback(contentCallback);
                        loadSuccess();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        loadError(error.getMessage());
                    }
                });
            } else {
                InterstitialAd.load(activity, placement, request, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                        ad.setFullScreenContentCallback(contentCallback);
                        loadSuccess();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        loadError(error.getMessage());
                    }
                });
            }
            // True only means loading started; the result comes later through the load callback.
            return true;
        } catch (Throwable t) {
            // A synchronous failure reaches the owner as loadError and the caller as false.
            loadError(t.getMessage());
            return false;
        }
    }

    @Override
    public boolean display() {
        try {
            if (rewarded) {
                // Null before a load completes, after a failed load, or after an earlier display.
                if (rewardedAd == null) {
                    return false;
                }
                rewardedAd.show(activity, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        grantReward();
                    }
                });
                // Dropped right after show so this ad object is not shown again; its later
                // callbacks still arrive through contentCallback.
                rewardedAd = null;
            } else {
                if (interstitialAd == null) {
                    return false;
                }
                interstitialAd.show(activity);
                interstitialAd = null;
            }
            // True only means show was called; a show failure arrives afterwards through
            // onAdFailedToShowFullScreenContent.
            return true;
        } catch (Throwable t) {
            // If show throws, the reference is not cleared, so a later display tries the same ad
            // again.
            t.printStackTrace();
            return false;
        }
    }
}

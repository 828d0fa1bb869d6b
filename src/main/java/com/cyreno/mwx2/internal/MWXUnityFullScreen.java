/*
 * Loads and shows a Unity full-screen ad through the UnityAds load/show API, using the inherited
 * payload, placement and activity. processPayload only starts the load and returns at once; the
 * result arrives later through the inherited loadSuccess or loadError hooks. display is allowed
 * only after the load callback has set loaded, and it clears that flag before showing, so each
 * load is shown at most once. Show callbacks are passed on to the inherited click, grantReward,
 * dismiss and displayError hooks, and a reward is given only for a completed view.
 */
package com.cyreno.mwx2.internal;

import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsLoadOptions;

// Renders a Unity bid: the payload is the ad markup loaded for the placement.
public class MWXUnityFullScreen extends MWXFullScreenBidder {

    /**
     * Set only by the load-success callback and cleared by display, so true means one loaded ad
     * that has not been shown yet.
     */
    private boolean loaded;

    @Override
    public boolean processPayload() {
        try {
            UnityAdsLoadOptions options = new UnityAdsLoadOptions();
            options.setAdMarkup(payload);
            // The listener fires after this method has returned, so true only means the request
            // was started, not that an ad is ready.
            UnityAds.load(placement, options, new IUnityAdsLoadListener() {
                @Override
                public void onUnityAdsAdLoaded(String placementId) {
                    // Set before loadSuccess so that a display call made from inside loadSuccess
                    // already sees the ad as ready.
                    loaded = true;
                    loadSuccess();
                }

                @Override
                public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                    loadError(message);
                }
            });
            return true;
        } catch (Throwable t) {
            // A throw while building the options or calling load goes through the same loadError
            // path as an asynchronous failure, and false tells the caller that nothing was
            // started.
            loadError(t.getMessage());
            return false;
        }
    }

    @Override
    public boolean display() {
        if (!loaded) {
            return false;
        }
        // Cleared before show, so a second display call returns false instead of showing the same
        // markup again, even when show throws.
        loaded = false;
        try {
            UnityAds.show(activity, placement, new IUnityAdsShowListener() {
                @Override
                public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                    displayError(message);
                }

                @Override
                public void onUnityAdsShowStart(String placementId) {
                }

                @Override
                public void onUnityAdsShowClick(String placementId) {
                    click();
                }

                @Override
                public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                    // A skipped or otherwise incomplete view still dismisses but grants no reward.
                    if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
                        grantReward();
                    }
                    dismiss();
                }
            });
            return true;
        } catch (Throwable t) {
            // A throw from show is only printed; displayError is called only from the show-failure
            // callback.
            t.printStackTrace();
            return false;
        }
    }
}

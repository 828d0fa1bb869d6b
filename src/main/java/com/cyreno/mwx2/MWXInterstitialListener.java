// Callbacks of an MWXInterstitial.
package com.cyreno.mwx2;

/**
 * Each callback receives the interstitial it concerns, so one listener can serve several ads; show
 * and shown are separate callbacks.
 */
public interface MWXInterstitialListener {
    void onInterstitialLoaded(MWXInterstitial interstitial);

    void onInterstitialFailed(MWXInterstitial interstitial);

    void onInterstitialShow(MWXInterstitial interstitial);

    void onInterstitialShown(MWXInterstitial interstitial);

    void onInterstitialClicked(MWXInterstitial interstitial);

    void onInterstitialDismissed(MWXInterstitial interstitial);
}

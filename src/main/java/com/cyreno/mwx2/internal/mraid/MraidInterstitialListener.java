// Callbacks of a full-screen MRAID ad (MraidInterstitialViewController).
package com.cyreno.mwx2.internal.mraid;

/**
 * Adds the full-screen show, click and dismiss callbacks to the load, failure and bridge callbacks
 * inherited from MraidListener, with the type fixed to MraidInterstitialViewController.
 */
public interface MraidInterstitialListener extends MraidListener<MraidInterstitialViewController> {
    void onShow(MraidInterstitialViewController controller);

    void onShown(MraidInterstitialViewController controller);

    void onClick(MraidInterstitialViewController controller);

    void onDismiss(MraidInterstitialViewController controller);

    void onDismissed(MraidInterstitialViewController controller);
}

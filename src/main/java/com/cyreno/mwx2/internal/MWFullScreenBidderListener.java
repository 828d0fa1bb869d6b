/*
 * Failures carry a message and are split into load and display errors, while success, click,
 * dismissal and reward carry no data.
 */
package com.cyreno.mwx2.internal;

// What a full-screen bid renderer (MWXFullScreenBidder) reports to the ad that owns it.
public interface MWFullScreenBidderListener {
    void fullScreenClick();

    void fullScreenDismiss();

    void fullScreenDisplayError(String message);

    void fullScreenLoadError(String message);

    void fullScreenLoadSuccess();

    void fullScreenReward();
}

/*
 * Base for full-screen ad bidders: init stores the listener, activity, payload, placement and
 * reward flag, and subclasses parse the payload and show the ad. The protected helpers forward
 * each outcome to the listener, and each does nothing once cleanup has cleared it.
 */
package com.cyreno.mwx2.internal;

import android.app.Activity;

public abstract class MWXFullScreenBidder {

    protected String placement;
	protected String payload;		// data handled by processPayload()

    protected MWFullScreenBidderListener listener;
	protected boolean rewarded;
    protected String appID;
	protected Activity activity;

    /**
     * appID is not set here and keeps whatever value it had before.
     */
    public void init(MWFullScreenBidderListener listener, Activity activity, String payload, String placement, boolean rewarded) {
        this.payload = payload;
		this.placement = placement;
		this.listener = listener;
		this.rewarded = rewarded;
		this.activity = activity;
	}

    // Cleanup: Just reset listener, preserving other data
    public void cleanup() {
        listener = null;
    }

    abstract public boolean processPayload();
	
	abstract public boolean display();

    protected void dismiss() {
        if (listener != null) {
            listener.fullScreenDismiss();
        }
    }
	
	protected void click() {
        if (listener != null) {
            listener.fullScreenClick();
        }
	}

	protected void loadError(String messsage) {
        if (listener != null) {
            listener.fullScreenLoadError(messsage);
        }
	}

	protected void loadSuccess() {
        if (listener != null) {
            listener.fullScreenLoadSuccess();
        }
	}

    protected void displayError(String message) {
        if (listener != null) {
            listener.fullScreenDisplayError(message);
        }
    }

	/**
	 * Forwards only when init was given rewarded as true.
	 */
	protected void grantReward() {
        if (listener != null && rewarded) {
            listener.fullScreenReward();
        }
	}
	
	

}

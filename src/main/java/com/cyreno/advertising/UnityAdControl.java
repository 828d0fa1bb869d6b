/*
 * Both callbacks only log, and only while controller logging is on; clearBanner forwards to the
 * controller instance and does nothing before one exists.
 */
package com.cyreno.advertising;

// Unity bridge: told of banner results and asked to clear the banner when the game runs under Unity.

import android.util.Log;

public class UnityAdControl {

	public static UnityAdControl instance;

	public void onBannerLoaded() {
		if (MWAdNetController.logging)
			Log.d("UnityAdControl", "onBannerLoaded");
	}

	public void onBannerFailed() {
		if (MWAdNetController.logging)
			Log.d("UnityAdControl", "onBannerFailed");
	}

	public void clearBanner() {
		if (MWAdNetController._instance != null)
			MWAdNetController._instance.clearBanner();
	}
}

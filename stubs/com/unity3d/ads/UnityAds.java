// Stand-in for Unity Ads (com.unity3d.ads), not the real SDK: initialisation reports success; a load reports a fill (or no fill
// when StandInAds.noFill); show() reports start, then complete; each posted. The token is Base64 of
// the game id and the time.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.cyreno.standin.StandInAds;

public class UnityAds {
	private static String gameId;

	public enum UnityAdsInitializationError {
		INTERNAL_ERROR
	}

	public enum UnityAdsLoadError {
		NO_FILL
	}

	public enum UnityAdsShowError {
		NOT_READY
	}

	public enum UnityAdsShowCompletionState {
		COMPLETED, SKIPPED
	}

	public static void initialize(Context context, String gameId, boolean testMode, final IUnityAdsInitializationListener listener) {
		UnityAds.gameId = gameId;
		if (listener == null) {
			return;
		}
		StandInAds.post(new Runnable() {
			@Override
			public void run() {
				listener.onInitializationComplete();
			}
		});
	}

	public static String getVersion() {
		return "4.9.0";
	}

	public static String getToken() {
		if (gameId == null) {
			return null;
		}
		return Base64.encodeToString((gameId + ":" + System.currentTimeMillis()).getBytes(), Base64.NO_WRAP);
	}

	/**
	 * The options, including any ad markup, are ignored.
	 */
	public static void load(final String placementId, UnityAdsLoadOptions options, final IUnityAdsLoadListener listener) {
		final boolean noFill = StandInAds.noFill;
		StandInAds.post(new Runnable() {
			@Override
			public void run() {
				if (noFill) {
					listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "No fill");
				} else {
					listener.onUnityAdsAdLoaded(placementId);
				}
			}
		});
	}

	/**
	 * Reports start then COMPLETED even for a placement never loaded, whereas Unity Ads reports
	 * onUnityAdsShowFailure with NOT_READY there.
	 */
	public static void show(Activity activity, final String placementId, final IUnityAdsShowListener listener) {
		StandInAds.post(new Runnable() {
			@Override
			public void run() {
				listener.onUnityAdsShowStart(placementId);
			}
		});
		StandInAds.post(new Runnable() {
			@Override
			public void run() {
				listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
			}
		});
	}
}

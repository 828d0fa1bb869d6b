// Stand-in for Vungle Ads (com.vungle.ads), not the real SDK: initialisation reports success, posted; the bidding token is
// Base64 of the package, the app id and the time.
package com.vungle.ads;

import android.content.Context;
import android.util.Base64;

import com.cyreno.standin.StandInAds;

public class VungleAds {
	private static String appId;

	/**
	 * Always succeeds, even for an invalid app id, which Vungle reports through onError.
	 */
	public static void init(Context context, String appId, final InitializationListener listener) {
		VungleAds.appId = appId;
		StandInAds.post(new Runnable() {
			@Override
			public void run() {
				listener.onSuccess();
			}
		});
	}

	public static String getSdkVersion() {
		return "7.1.0";
	}

	public static String getBiddingToken(Context context) {
		String raw = context.getPackageName() + ":" + appId + ":" + System.currentTimeMillis();
		return Base64.encodeToString(raw.getBytes(), Base64.NO_WRAP);
	}
}

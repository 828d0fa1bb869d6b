// Stand-in for Google Mobile Ads (com.google.android.gms.ads), not the real SDK: initialisation reports success, posted.
package com.google.android.gms.ads;

import android.content.Context;

import com.cyreno.standin.StandInAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
	public static void initialize(Context context, final OnInitializationCompleteListener listener) {
		if (listener == null) {
			return;
		}
		StandInAds.post(new Runnable() {
			@Override
			public void run() {
				listener.onInitializationComplete(new InitializationStatus());
			}
		});
	}

	public static VersionInfo getVersion() {
		return new VersionInfo(23, 0, 0);
	}
}

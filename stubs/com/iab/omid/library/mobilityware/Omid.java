// Stand-in for the OM SDK build (com.iab.omid.library.mobilityware), not the real SDK: activation only.
package com.iab.omid.library.mobilityware;

import android.content.Context;

public final class Omid {
	private static boolean active;

	public static void activate(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Application Context cannot be null");
		}
		active = true;
	}

	public static boolean isActive() {
		return active;
	}

	public static String getVersion() {
		return "1.3.0-standin";
	}
}

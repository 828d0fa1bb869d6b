// Stand-in for the Audience Network SDK's BidderTokenProvider (not the real SDK): a bidding token made
// from the app's package name and the time.
package com.facebook.ads;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class BidderTokenProvider {
	public static String getBidderToken(Context context) {
		String raw = context.getPackageName() + "|" + System.currentTimeMillis();
		return Base64.getUrlEncoder().withoutPadding().encodeToString(raw.getBytes(StandardCharsets.UTF_8));
	}
}

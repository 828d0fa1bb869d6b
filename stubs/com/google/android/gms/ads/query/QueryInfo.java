// Stand-in for Google Mobile Ads (com.google.android.gms.ads), not the real SDK: a bidding query string, Base64 of the app package, the format and the time,
// handed to the callback posted.
package com.google.android.gms.ads.query;

import android.content.Context;
import android.util.Base64;

import com.cyreno.standin.StandInAds;
import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;

public class QueryInfo {
	private final String query;

	private QueryInfo(String query) {
		this.query = query;
	}

	public String getQuery() {
		return query;
	}

	/**
	 * onFailure is never called here, unlike the real SDK, which reports a failed generation
	 * through it.
	 */
	public static void generate(Context context, AdFormat format, AdRequest request, final QueryInfoGenerationCallback callback) {
		String raw = context.getPackageName() + ":" + format + ":" + request.getRequestAgent() + ":" + System.currentTimeMillis();
		final QueryInfo info = new QueryInfo(Base64.encodeToString(raw.getBytes(), Base64.NO_WRAP));
		StandInAds.post(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess(info);
			}
		});
	}
}

// Stand-in for Google Mobile Ads (com.google.android.gms.ads), not the real SDK: what a query generation reports.
package com.google.android.gms.ads.query;

public abstract class QueryInfoGenerationCallback {
	public void onSuccess(QueryInfo queryInfo) {
	}

	public void onFailure(String error) {
	}
}

// Stand-in for the IronSource Ad Quality SDK's IronSourceAdQuality (not the real SDK): one instance that
// keeps the app key, config and user consent it was given.
package com.ironsource.adqualitysdk.sdk;

import android.content.Context;

public class IronSourceAdQuality {
	private static final IronSourceAdQuality INSTANCE = new IronSourceAdQuality();

	public volatile boolean initialized;
	public volatile String appKey;
	public volatile ISAdQualityConfig config;
	public volatile boolean userConsent;

	public static IronSourceAdQuality getInstance() {
		return INSTANCE;
	}

	public void initialize(Context context, String appKey, ISAdQualityConfig config) {
		this.appKey = appKey;
		this.config = config;
		initialized = true;
	}

	public void setUserConsent(boolean consent) {
		userConsent = consent;
	}
}

// Stand-in for the OM SDK build (com.iab.omid.library.mobilityware), not the real SDK: what a session measures (an HTML web view or native content with its scripts).
package com.iab.omid.library.mobilityware.adsession;

import android.webkit.WebView;

import java.util.List;

public final class AdSessionContext {
	public final Partner partner;
	public final WebView webView;
	public final String omidJsScriptContent;
	public final List<VerificationScriptResource> verificationScriptResources;
	public final String customReferenceData;

	private AdSessionContext(Partner partner, WebView webView, String omidJsScriptContent, List<VerificationScriptResource> resources, String customReferenceData) {
		this.partner = partner;
		this.webView = webView;
		this.omidJsScriptContent = omidJsScriptContent;
		this.verificationScriptResources = resources;
		this.customReferenceData = customReferenceData;
	}

	/**
	 * A null partner or web view is accepted here, while OM SDK throws IllegalArgumentException
	 * for them.
	 */
	public static AdSessionContext createHtmlAdSessionContext(Partner partner, WebView webView, String customReferenceData) {
		return new AdSessionContext(partner, webView, null, null, customReferenceData);
	}

	public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJsScriptContent, List<VerificationScriptResource> verificationScriptResources, String customReferenceData) {
		return new AdSessionContext(partner, null, omidJsScriptContent, verificationScriptResources, customReferenceData);
	}
}

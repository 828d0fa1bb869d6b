// Stand-in for the OM SDK build (com.iab.omid.library.mobilityware), not the real SDK: a verification script's vendor, URL and parameters.
package com.iab.omid.library.mobilityware.adsession;

import java.net.URL;

public final class VerificationScriptResource {
	public final String vendorKey;
	public final URL resourceUrl;
	public final String parameters;

	private VerificationScriptResource(String vendorKey, URL resourceUrl, String parameters) {
		this.vendorKey = vendorKey;
		this.resourceUrl = resourceUrl;
		this.parameters = parameters;
	}

	/**
	 * Accepts null or empty arguments, which OM SDK rejects with IllegalArgumentException.
	 */
	public static VerificationScriptResource createVerificationScriptResourceWithParameters(String vendorKey, URL resourceUrl, String parameters) {
		return new VerificationScriptResource(vendorKey, resourceUrl, parameters);
	}
}

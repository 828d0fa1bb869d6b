// Stand-in for the BidMachine SDK's BidMachine entry point (not the real SDK): keeps the privacy,
// seller and targeting settings in static fields; initialize() succeeds at once.
package io.bidmachine;

import android.content.Context;

public class BidMachine {
	public static volatile boolean subjectToGDPR;
	public static volatile boolean consentGiven;
	public static volatile String consentString;
	public static volatile String usPrivacyString;
	public static volatile String sellerId;
	public static volatile TargetingParams targetingParams;
	private static volatile boolean initialized;

	public static void setSubjectToGDPR(boolean subject) {
		subjectToGDPR = subject;
	}

	public static void setConsentConfig(boolean hasConsent, String consent) {
		consentGiven = hasConsent;
		consentString = consent;
	}

	public static void setUSPrivacyString(String usPrivacy) {
		usPrivacyString = usPrivacy;
	}

	public static void initialize(Context context, String seller) {
		sellerId = seller;
		initialized = true;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static void setTargetingParams(TargetingParams params) {
		targetingParams = params;
	}
}

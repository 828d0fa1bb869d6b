// Stand-in for Vungle Ads (com.vungle.ads), not the real SDK: keeps the privacy values set.
package com.vungle.ads;

public class VunglePrivacySettings {
	private static boolean publishAndroidId = true;
	private static Boolean gdprOptIn;
	private static String gdprMessageVersion;
	private static Boolean ccpaOptIn;

	public static void setPublishAndroidId(boolean publish) {
		publishAndroidId = publish;
	}

	public static void setGDPRStatus(boolean optIn, String messageVersion) {
		gdprOptIn = optIn;
		gdprMessageVersion = messageVersion;
	}

	public static void setCCPAStatus(boolean optIn) {
		ccpaOptIn = optIn;
	}
}

// Stand-in for Google Mobile Ads (com.google.android.gms.ads), not the real SDK: ad formats the code uses.
package com.google.android.gms.ads;

public enum AdFormat {
	BANNER, INTERSTITIAL, REWARDED
}

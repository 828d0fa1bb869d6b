// Stand-in for the Audience Network SDK's AdSize (not the real SDK): the banner sizes.
package com.facebook.ads;

public class AdSize {
	public static final AdSize BANNER_HEIGHT_50 = new AdSize();
	public static final AdSize BANNER_HEIGHT_90 = new AdSize();

	private AdSize() {
	}
}

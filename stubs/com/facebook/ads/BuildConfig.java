// Stand-in for the Audience Network SDK's BuildConfig (not the real SDK): the version the adapter reads by reflection.
package com.facebook.ads;

public final class BuildConfig {
	public static final String VERSION_NAME = "6.16.0";
}

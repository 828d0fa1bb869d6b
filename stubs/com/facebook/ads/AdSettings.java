// Stand-in for the Audience Network SDK's AdSettings (not the real SDK): keeps the data processing
// (Limited Data Use) options in static fields a test can read.
package com.facebook.ads;

public class AdSettings {
	public static volatile String[] dataProcessingOptions;
	public static volatile int dataProcessingCountry;
	public static volatile int dataProcessingState;

	public static void setDataProcessingOptions(String[] options) {
		setDataProcessingOptions(options, 0, 0);
	}

	public static void setDataProcessingOptions(String[] options, int country, int state) {
		dataProcessingOptions = options;
		dataProcessingCountry = country;
		dataProcessingState = state;
	}
}

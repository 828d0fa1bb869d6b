package com.cyreno.advertising;

// Build settings of the ad control.

public class AdControl2 {

	public static int BuildType;
}

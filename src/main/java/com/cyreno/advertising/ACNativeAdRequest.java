package com.cyreno.advertising;

// The game's native ad request; the game subclasses it to hear nativeAdError().

import android.app.Activity;

public class ACNativeAdRequest {

	public Activity activity;
	public boolean error;
	public Object nativeAdMWX2;

	public void nativeAdError() {
	}
}

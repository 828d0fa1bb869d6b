// Stand-in for Google Mobile Ads (com.google.android.gms.ads), not the real SDK: the initialisation listener.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
	void onInitializationComplete(InitializationStatus initializationStatus);
}

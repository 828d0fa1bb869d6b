package com.cyreno.advertising;

// Interface the game implements so the controller can reach its activity and report ad events.

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;

public interface MWActivity {

	Activity getActivity();

	void adWasDisplayed();

	void adDismissed();

	void adRewarded(int result);

	void firstInterstitialLoaded();

	void offerwallCredits(int credits, int totalCredits);

	boolean isSoundOn();

	void setCrashString(String key, String value);

	void setNoStartStop();

	int getMaxInternalAds();

	ArrayList<String> getInternalAdInfo(int index);

	int getInternalAdLayout();

	int getInternalAdLayoutId();

	int getInternalAdButton();

	// the internal ad's skip button handler
	void internalAdSkipAction(View v);
}

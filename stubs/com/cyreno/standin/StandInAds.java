// Stand-in switchboard shared by the ad SDK stand-ins in stubs/: not a real SDK. A test's own code
// sets noFill to make every stand-in load report no fill, and showFails to make a BidMachine rewarded
// show fail; the stand-ins post their callbacks here.
package com.cyreno.standin;

import android.os.Handler;
import android.os.Looper;

public class StandInAds {
	public static volatile boolean noFill;
	public static volatile boolean showFails;

	public static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}

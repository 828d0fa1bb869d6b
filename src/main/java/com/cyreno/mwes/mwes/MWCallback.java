// Told how the event service's start went: the device's MWID, then success or error.
package com.cyreno.mwes.mwes;

public interface MWCallback {
	/**
	 * initMWES calls this first, then onSuccess; onError comes when setup throws.
	 */
	void onMWIDReceived(String mwid);
	void onSuccess();
	void onError();
}

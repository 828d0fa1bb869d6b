// Static front of the event service: opens the event store, keeps the device's MWID, adds and uploads events.
package com.cyreno.mwes;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwes.mwes.MWEventService;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.HashMap;
import java.util.UUID;

public class MWESController {

	// The events endpoint, set by the app; while null nothing is uploaded.
	public static String eventsUrl;

	/**
	 * Volatile because a background thread writes it while any thread may read it; null until the
	 * lookup succeeds.
	 */
	private static volatile String deviceAdvertisingId;

	public static void initMWES(Context context, String dbName, String table, String appName, MWCallback callback) {
		try {
			final Context app = context.getApplicationContext();
			SharedPreferences prefs = app.getSharedPreferences("MWES", Context.MODE_PRIVATE);
			String mwid = prefs.getString("mwid", null);
			// Made once and kept in the MWES preferences, so every later start reuses the same
			// MWID.
			if (mwid == null) {
				mwid = UUID.randomUUID().toString();
				prefs.edit().putString("mwid", mwid).commit();
			}
			// Opened before the callbacks, so events added after onSuccess reach the store.
			MWEventService.sharedInstance().open(app, dbName, table, appName, mwid);
			new Thread(new Runnable() {
				public void run() {
					try {
						// The lookup blocks, so it runs on its own thread; a failure leaves the id
						// null.
						deviceAdvertisingId = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
					} catch (Throwable e) {
					}
				}
			}).start();
			// The callbacks run on the caller's thread, possibly before the advertising id is
			// known.
			if (callback != null) {
				callback.onMWIDReceived(mwid);
				callback.onSuccess();
			}
		} catch (Throwable e) {
			Log.w("MWESController", "initMWES failed: " + e);
			if (callback != null)
				callback.onError();
		}
	}

	public static void addEvent(HashMap<String, Object> params, String table) {
		// A null table means the default table.
		MWEventService.store(params, table);
	}

	public static void uploadEvents() {
		MWEventService s = MWEventService.sharedInstance;
		// Before initMWES there is no instance, so this does nothing and getMWID returns null.
		if (s != null)
			s.upload();
	}

	public static String getMWID() {
		MWEventService s = MWEventService.sharedInstance;
		return s == null ? null : s.getMWID();
	}

	public static String getDeviceAdvertisingId() {
		return deviceAdvertisingId;
	}
}

// The device's Google advertising id, looked up once off the main thread.
package com.cyreno.mwx2.internal.util;

import android.os.Looper;

import com.cyreno.mwx2.MWXSettings;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class AdvertisingInfoUtil {
    /**
     * Set before the lookup, so a lookup that throws is never tried again. A call on the main
     * thread, or one made before MWXSettings.context exists, leaves it false so that a later call
     * can still look the id up.
     */
    private static boolean fetched;
    private static String advertisingId;
    private static boolean limitAdTracking;

    /**
     * Null until a lookup off the main thread has found one (none where Google Play services is
     * absent).
     */
    public static synchronized String getGoogleAdvertisingID() {
        // getAdvertisingIdInfo blocks, so the main thread only reads the cached value and may get
        // null.
        if (!fetched && MWXSettings.context != null && Looper.myLooper() != Looper.getMainLooper()) {
            fetched = true;
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(MWXSettings.context.getApplicationContext());
                advertisingId = info.getId();
                limitAdTracking = info.isLimitAdTrackingEnabled();
            } catch (Throwable t) {
                // limitAdTracking keeps its earlier value, which is false unless a lookup
                // succeeded.
                advertisingId = null;
            }
        }
        return advertisingId;
    }

    /**
     * Meaningful only after getGoogleAdvertisingID has succeeded once off the main thread; false
     * before that.
     */
    public static synchronized boolean isLimitAdTrackingEnabled() {
        return limitAdTracking;
    }
}

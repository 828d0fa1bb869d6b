// Per-app device facts for the ad request URL; one shared instance.
package com.cyreno.mwx2.internal;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;

import com.cyreno.mwx2.internal.util.AdvertisingInfoUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A process-wide singleton that holds the application context. Every getter reads its value live
 * at call time, except the user agent, which setUserAgent caches in a static field.
 */
public class RequestData {
    private static RequestData instance;
    /**
     * Static, so it can be set before getInstance is first called; it stays null until
     * setUserAgent runs.
     */
    private static String userAgent;

    private final Context context;

    private RequestData(Context context) {
        // The application context lives as long as the process, so the singleton holds no
        // reference to the activity or service it was created from.
        this.context = context.getApplicationContext();
    }

    /**
     * The first caller's context is kept and later contexts are ignored; synchronized ensures that
     * concurrent first calls create only one instance.
     */
    public static synchronized RequestData getInstance(Context context) {
        if (instance == null) {
            instance = new RequestData(context);
        }
        return instance;
    }

    /**
     * Takes the system WebView's user agent, or the VM's when that cannot be had.
     */
    public static void setUserAgent(Context context) {
        try {
            userAgent = WebSettings.getDefaultUserAgent(context);
        } catch (Throwable t) {
            userAgent = null;
        }
        // A failed or empty WebView result falls back to the http.agent system property, which may
        // itself be null.
        if (userAgent == null || userAgent.isEmpty()) {
            userAgent = System.getProperty("http.agent");
        }
    }

    public String getUserAgent() {
        // If setUserAgent never ran, the property is read again on every call instead of being
        // cached.
        if (userAgent == null) {
            return System.getProperty("http.agent");
        }
        return userAgent;
    }

    public Context getContext() {
        return context;
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    public String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Throwable t) {
            // Returns an empty string rather than null when the package info cannot be read.
            return "";
        }
    }

    /**
     * Read fresh on every call, so the width and height in pixels follow rotation and
     * configuration changes.
     */
    private DisplayMetrics metrics() {
        return context.getResources().getDisplayMetrics();
    }

    public int getScreenWidth() {
        return metrics().widthPixels;
    }

    public int getScreenHeight() {
        return metrics().heightPixels;
    }

    public float getDensity() {
        return metrics().density;
    }

    /**
     * "p" portrait, "l" landscape, "u" unknown.
     */
    public String getOrientation() {
        int o = context.getResources().getConfiguration().orientation;
        if (o == Configuration.ORIENTATION_PORTRAIT) {
            return "p";
        } else if (o == Configuration.ORIENTATION_LANDSCAPE) {
            return "l";
        }
        return "u";
    }

    public String getUserIdentifier() {
        String id = AdvertisingInfoUtil.getGoogleAdvertisingID();
        // A null advertising id becomes an empty string, so callers never get null from this
        // method.
        return id == null ? "" : id;
    }

    public boolean isDoNotTrack() {
        return AdvertisingInfoUtil.isLimitAdTrackingEnabled();
    }

    public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getDeviceProduct() {
        return Build.PRODUCT;
    }

    /**
     * This may be null; the three getters below catch any resulting exception and return null, not
     * an empty string.
     */
    private TelephonyManager telephony() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public String getNetworkOperator() {
        try {
            return telephony().getNetworkOperator();
        } catch (Throwable t) {
            return null;
        }
    }

    public String getNetworkOperatorName() {
        try {
            return telephony().getNetworkOperatorName();
        } catch (Throwable t) {
            return null;
        }
    }

    public String getIsoCountryCode() {
        try {
            return telephony().getNetworkCountryIso();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Wi-Fi is checked first, then Ethernet, then cellular, so a network with several transports
     * reports the first match; for example, Wi-Fi together with cellular gives WIFI.
     */
    public NetworkType getNetworkType() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = cm.getActiveNetwork();
            NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
            if (caps != null) {
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return NetworkType.WIFI;
                } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    return NetworkType.ETHERNET;
                } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return NetworkType.MOBILE;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return NetworkType.UNKNOWN;
    }

    /**
     * The UTC offset as "+hhmm" / "-hhmm".
     */
    public String getTimeZone() {
        // The "Z" pattern gives the offset at the current instant, so it follows daylight saving;
        // for example, UTC+5:30 gives "+0530". Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("Z", Locale.US).format(new Date());
    }
}

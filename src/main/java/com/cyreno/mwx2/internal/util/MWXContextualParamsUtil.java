// Session and device context sent with each ad request: per-ad-type click and impression figures,
// the last VAST skip/click, the session length and readings of the device's state.
package com.cyreno.mwx2.internal.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.json.JSONArray;

/**
 * All state is static and read or written only in synchronized static methods, so it shares the
 * class lock and lives as long as the process. The device readings take no lock, keep no state and
 * ask the system again on every call.
 */
public class MWXContextualParamsUtil {

    /**
     * The ordinal of each constant is its slot in the per-type arrays. The arrays are sized from
     * values(), so a new constant gets a slot with no other change, and NONE has a slot of its
     * own.
     */
    public enum AdType {
        NONE,
        MWX_INTERSTITIAL,
        MWX_REWARDED,
        MWX_BANNER,
        MWX_NATIVE
    }

    private static final int TYPES = AdType.values().length;
    /**
     * Starts at 0 and only grows; there is no reset, and a count past Integer.MAX_VALUE wraps to
     * negative.
     */
    private static final int[] clickCount = new int[TYPES];
    /**
     * Holds whatever setLastClick stored, 0 before any call.
     */
    private static final int[] lastClicked = new int[TYPES];
    /**
     * Stored as given by setImpDepth; 0 before any call.
     */
    private static final int[] impDepth = new int[TYPES];
    /**
     * Null until set, and null again when set from a URL without a host.
     */
    private static final String[] lastDomain = new String[TYPES];

    /**
     * The -1 start values mark that nothing has been recorded; the setters store any int as given.
     */
    private static int lastVastSkip = -1;
    private static int lastVastClickType = -1;
    /**
     * Compared with System.currentTimeMillis, so callers must pass milliseconds from the same
     * clock; 0 means not set.
     */
    private static long startTime;
    private static boolean unity;

    // region per ad type

    public static synchronized void incClick(AdType type) {
        // A null type throws NullPointerException at ordinal(), as it does in every per-type
        // method.
        clickCount[type.ordinal()]++;
    }

    public static synchronized int getClickCount(AdType type) {
        return clickCount[type.ordinal()];
    }

    /**
     * 1 when the last ad of this type was clicked, 0 when not.
     */
    public static synchronized void setLastClick(AdType type, int clicked) {
        // Nothing limits the value to 0 or 1; it is stored as passed.
        lastClicked[type.ordinal()] = clicked;
    }

    public static synchronized int getLastClicked(AdType type) {
        return lastClicked[type.ordinal()];
    }

    public static synchronized void setImpDepth(AdType type, int depth) {
        impDepth[type.ordinal()] = depth;
    }

    public static synchronized int getImpDepth(AdType type) {
        return impDepth[type.ordinal()];
    }

    /**
     * Keeps the host of the click-through URL (null when there is none).
     */
    public static synchronized void setLastDomain(AdType type, String clickUrl) {
        String host = null;
        if (clickUrl != null) {
            // Uri.parse does not validate. A string without a scheme and "//", such as a bare
            // path, has a null host, and that null is stored just as for a missing URL.
            host = Uri.parse(clickUrl).getHost();
        }
        // The previous domain is always overwritten, so an ad without a click URL clears the one
        // kept before.
        lastDomain[type.ordinal()] = host;
    }

    public static synchronized String lastDomain(AdType type) {
        return lastDomain[type.ordinal()];
    }

    // endregion

    // region VAST, session

    public static synchronized void setLastVastSkip(int skip) {
        lastVastSkip = skip;
    }

    /**
     * -1 when none is recorded.
     */
    public static synchronized int lastSkip() {
        return lastVastSkip;
    }

    public static synchronized void setLastVastClickType(int type) {
        lastVastClickType = type;
    }

    /**
     * -1 when none is recorded.
     */
    public static synchronized int lastVastClickType() {
        return lastVastClickType;
    }

    public static synchronized void setStartTime(long time) {
        startTime = time;
    }

    /**
     * Seconds since setStartTime; 0 before it.
     */
    public static synchronized long getSessionDuration() {
        // 0 is the marker for "not started", so a start time of exactly 0 cannot be told apart
        // from none.
        if (startTime == 0) {
            return 0;
        }
        // Integer division truncates: 2999 ms elapsed gives 2. A start time in the future gives a
        // negative duration.
        return (System.currentTimeMillis() - startTime) / 1000;
    }

    public static synchronized void setIsUnity(boolean isUnity) {
        unity = isUnity;
    }

    public static synchronized boolean isUnity() {
        return unity;
    }

    // endregion

    // region device readings

    /**
     * Bytes.
     */
    public static long getTotalInternalMemorySize() {
        // Any failure gives 0 instead of throwing, so a caller cannot tell a failure from an empty
        // volume.
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            // Both factors are long. For example, 1,000,000 blocks of 4096 bytes give
            // 4,096,000,000, which would overflow an int product.
            return stat.getBlockCountLong() * stat.getBlockSizeLong();
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Bytes.
     */
    public static long getAvailableInternalMemorySize() {
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            // Counts the blocks that apps may use, which can be fewer than the free blocks.
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch (Throwable t) {
            return 0;
        }
    }

    public static int getBatteryPercentage(Context context) {
        try {
            BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            // Capacity is the remaining charge as a percentage. The -1 covers any failure,
            // including a null context or a missing service.
            return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } catch (Throwable t) {
            return -1;
        }
    }

    public static boolean isDeviceCharging(Context context) {
        try {
            BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            // Reports the charging state as BatteryManager reports it; false also covers any
            // failure.
            return bm.isCharging();
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isDeviceInPowerSaveMode(Context context) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return pm.isPowerSaveMode();
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isDeviceNightModeEnabled(Context context) {
        // Keeps only the night bits of uiMode, so UI_MODE_NIGHT_UNDEFINED counts as not night.
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Shared by the four audio readings. On any failure it returns an empty array, so those
     * readings answer false or an empty JSON array instead of throwing.
     */
    private static AudioDeviceInfo[] audioDevices(Context context, int flags) {
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            return am.getDevices(flags);
        } catch (Throwable t) {
            return new AudioDeviceInfo[0];
        }
    }

    public static boolean isHeadsetPluggedIn(Context context) {
        for (AudioDeviceInfo d : audioDevices(context, AudioManager.GET_DEVICES_OUTPUTS)) {
            int type = d.getType();
            // The first matching output ends the search. Output types outside these four, for
            // example Bluetooth SCO, count as no headset.
            if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                return true;
            }
        }
        return false;
    }

    /**
     * Names of the audio output devices.
     */
    public static JSONArray getAudioOutputs(Context context) {
        JSONArray a = new JSONArray();
        for (AudioDeviceInfo d : audioDevices(context, AudioManager.GET_DEVICES_OUTPUTS)) {
            CharSequence name = d.getProductName();
            // A missing product name becomes "", so the array still has one entry per device.
            a.put(name == null ? "" : name.toString());
        }
        return a;
    }

    /**
     * AudioDeviceInfo types of the audio output devices.
     */
    public static JSONArray getAudioOutputTypes(Context context) {
        JSONArray a = new JSONArray();
        for (AudioDeviceInfo d : audioDevices(context, AudioManager.GET_DEVICES_OUTPUTS)) {
            a.put(d.getType());
        }
        return a;
    }

    /**
     * AudioDeviceInfo types of the audio input devices.
     */
    public static JSONArray getAudioInputTypes(Context context) {
        JSONArray a = new JSONArray();
        for (AudioDeviceInfo d : audioDevices(context, AudioManager.GET_DEVICES_INPUTS)) {
            a.put(d.getType());
        }
        return a;
    }

    public static boolean isInAirplaneMode(Context context) {
        try {
            // Read with a default of 0, so a missing setting means not in airplane mode.
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isInDoNotDisturbNode(Context context) {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            int filter = nm.getCurrentInterruptionFilter();
            // Any filter other than ALL and UNKNOWN counts, so PRIORITY, ALARMS and NONE all
            // return true.
            return filter != NotificationManager.INTERRUPTION_FILTER_ALL && filter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The ringer mode: 0 silent, 1 vibrate, 2 normal; -1 when unknown.
     */
    public static int getRingMuteStatus(Context context) {
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // -1 covers any failure, such as a null context or a missing audio service.
            return am.getRingerMode();
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * "wifi", "ethernet", "cellular", or "" when not connected or unknown.
     */
    public static String networkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = cm.getActiveNetwork();
            // getActiveNetwork is null when there is no default network, and capabilities are
            // asked only for a network that exists.
            NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
            if (caps != null) {
                // The order breaks ties: a network that has both Wi-Fi and cellular transports
                // reports "wifi". A network with none of the three transports, for example a VPN
                // alone, falls through to "".
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return "wifi";
                } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    return "ethernet";
                } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return "cellular";
                }
            }
        } catch (Throwable t) {
            // A failure such as a missing network-state permission is only printed, and the method
            // still returns "".
            t.printStackTrace();
        }
        return "";
    }

    /**
     * The cellular generation ("2G" … "5G"); "" when unknown or not permitted.
     */
    public static String radio(Context context) {
        int type;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing phone-state permission throws here and gives "" before the switch is
            // reached.
            type = tm.getDataNetworkType();
        } catch (Throwable t) {
            return "";
        }
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            // IWLAN is counted with LTE.
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            // NETWORK_TYPE_UNKNOWN and any type not listed above give "".
            default:
                return "";
        }
    }

    // endregion
}

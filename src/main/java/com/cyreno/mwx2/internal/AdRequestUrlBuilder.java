/*
 * Builds an ad server request URL from device and app data read from the RequestData singleton and
 * from the ids held in MWXSettings. Each value is URL-encoded and appended as a query parameter.
 * Every call to getAdRequestUrl reads fresh RequestData, so repeated calls reflect current device
 * state. The constructor fixes the endpoint, ad unit and keywords, and setExtraParams must be
 * called before getAdRequestUrl for those parameters to appear. MWXSettings.startSession uses it
 * with a start-session endpoint and null ad unit and keywords.
 */
package com.cyreno.mwx2.internal;

import android.content.Context;
import android.net.Uri;

import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.util.AdvertisingInfoUtil;

import java.util.Locale;
import java.util.Map;

/**
 * The AdRequestUrlBuilder will build a well formed request URL using the given context, hostname,
 * adUnitId and keywords.
 */
public final class AdRequestUrlBuilder {

    /**
     * If mwid equals either of these constants, mwxid is left out of the URL and the
     * advertising-id/asid branch runs instead.
     */
    private static final String MW_MWX_ID_ONES = "11111111-1111-1111-1111-111111111111";
    private static final String MW_MWX_ID_ZEROS = "00000000-0000-0000-0000-000000000000";

    private Context context;
    private String hostname;
    private String adUnitId;
    private String keywords;
    /**
     * Optional; a null or empty map adds nothing, and the entries are appended last, in the map's
     * iteration order.
     */
    private Map<String, String> extraParams;

    /**
     * context must be non-null, since getApplicationContext is called on it.
     */
    public AdRequestUrlBuilder(Context context, String hostname, String adUnitId, String keywords) {
        // Keep from leaking the activity if it is passed in.
        this.context = context.getApplicationContext();
        this.hostname = hostname;
        this.adUnitId = adUnitId;
        this.keywords = keywords;
    }

    public synchronized String getAdRequestUrl() {
        // Retrieve latest instance from RequestData.
        final RequestData r = RequestData.getInstance(this.context);

        final StringBuilder sb = new StringBuilder();

        final String packageName = r.getPackageName();

        final String sdkVersion = MWXSettings.SDK_VERSION;

        final String apiVersion = MWXSettings.API_VERSION;
        final String appVersion = r.getAppVersion();

        // metadata fields
        final int screenWidth = r.getScreenWidth();
        final int screenHeight = r.getScreenHeight();

        final float density = r.getDensity();

        final String udid = r.getUserIdentifier();
        final String orientation = r.getOrientation();

        // The network operator holds the MCC in its first three digits, followed by the MNC.
        final String networkOperator = r.getNetworkOperator();
        // For example, "310260" gives mcc "310" and mnc "260", and "31" gives mcc "31" and an
        // empty mnc. A null operator makes both empty, so neither parameter is sent.
        final String mcc = networkOperator == null ? "" : networkOperator
                .substring(0, Math.min(3, networkOperator.length()));
        final String mnc = networkOperator == null ? "" : networkOperator
                .substring(Math.min(3, networkOperator.length()));

        final int dnt = r.isDoNotTrack() ? 1 : 0;
        final String dn = String.format(Locale.US, "%s,%s,%s", r.getDeviceManufacturer(),
                r.getDeviceModel(), r.getDeviceProduct());
        // Only WIFI maps to "2"; every other network type, including unknown, maps to "3".
        final String ct = r.getNetworkType() == NetworkType.WIFI ? "2" : "3";
        final String cn = r.getNetworkOperatorName();
        final String iso = r.getIsoCountryCode();
        final String tz = r.getTimeZone();

        String asid = MWXSettings.appSetID;
        String gadid = AdvertisingInfoUtil.getGoogleAdvertisingID();
        String mwxid = MWXSettings.mwid;

        // A null or empty hostname falls back to the built-in endpoint. Because hostname already
        // holds the path, the query starts with "?", and the fixed mr=1 follows the three version
        // values.
        sb.append(String.format(Locale.US,"%s?v=%s&nv=%s&av=%s&mr=1",
                (this.hostname != null && !"".equals(hostname)) ? hostname : "https://api.prod.adnetwork.example/ads/adserver/m/ad",
                apiVersion, sdkVersion, appVersion));

        // Omitted for a null ad unit id, as in the start-session request.
        if (this.adUnitId != null) {
            sb.append(String.format(Locale.US, "&id=%s", Uri.encode(this.adUnitId)));
        }

        sb.append(String.format(Locale.US, "&udid=%s", Uri.encode(udid)));
        sb.append(String.format(Locale.US, "&dnt=%s", Uri.encode(String.valueOf(dnt))));
        sb.append(String.format(Locale.US, "&dn=%s", Uri.encode(dn)));
        sb.append(String.format(Locale.US, "&ct=%s", Uri.encode(ct)));
        if (cn != null && cn.length() > 0) {
            sb.append(String.format(Locale.US, "&cn=%s", Uri.encode(cn)));
        }
        if (iso != null && iso.length() > 0) {
            sb.append(String.format(Locale.US, "&iso=%s", Uri.encode(iso)));
        }

        // An empty mnc or mcc, for example from a null operator, leaves the parameter out
        // entirely.
        if (mnc.length() > 0) {
            sb.append(String.format(Locale.US, "&mnc=%s", Uri.encode(mnc)));
        }
        if (mcc.length() > 0) {
            sb.append(String.format(Locale.US, "&mcc=%s", Uri.encode(mcc)));
        }

        sb.append(String.format(Locale.US, "&w=%s", Uri.encode(String.valueOf(screenWidth))));
        sb.append(String.format(Locale.US, "&h=%s", Uri.encode(String.valueOf(screenHeight))));
        // String.valueOf of the float density gives values such as "2.0" for a density of 2.
        sb.append(String.format(Locale.US, "&sc=%s", Uri.encode(String.valueOf(density))));

        sb.append(String.format(Locale.US, "&o=%s", Uri.encode(orientation)));
        sb.append(String.format(Locale.US, "&bundle=%s", Uri.encode(packageName)));
        sb.append(String.format(Locale.US, "&z=%s", Uri.encode(tz)));

        // A valid MWX id is preferred; the app set id is only sent when no advertising id is available.
        if(mwxid != null && mwxid.length() > 0 && !mwxid.equals(MW_MWX_ID_ZEROS) && !mwxid.equals(MW_MWX_ID_ONES)){
            sb.append(String.format(Locale.US, "&mwxid=%s", Uri.encode(mwxid)));
        }else{
            // Trace: mwid null, gadid null and asid "abc" gives &asid=abc. A gadid that is
            // non-null and not the zeros constant sends no id here.
            if(gadid == null || gadid.equals(MW_MWX_ID_ZEROS)){
                if(asid != null && asid.length() > 0) {
                    sb.append(String.format(Locale.US, "&asid=%s", Uri.encode(asid)));
                }
            }
        }

        if (this.keywords != null) {
            // A non-null empty keywords string still appends "&q=".
            sb.append(String.format(Locale.US, "&q=%s",
                    Uri.encode(this.keywords == null ? "" : this.keywords)));
        }

        if (this.extraParams != null && !this.extraParams.isEmpty()) {
            // Keys and values are both encoded, and a null value becomes an empty string, so
            // "k"→null yields "&k=".
            for (final String key : this.extraParams.keySet()) {
                final String value = this.extraParams.get(key);
                sb.append(String.format(Locale.US, "&%s=%s", Uri.encode(key),
                        Uri.encode(value == null ? "" : value)));
            }
        }

        return sb.toString();
    }

    protected void setExtraParams(Map<String, String> p){
        extraParams = p;
    }

}

// One ad server response with the values parsed from its headers and body.
package com.cyreno.mwx2.internal;

import com.cyreno.mwx2.MWXErrorCode;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import org.json.JSONObject;

/**
 * A value holder: setters store their argument as given, except the timeout, rewarded-currency and
 * OM-viewability setters, which convert it, and getPlacement parses on read.
 */
public class DefaultAdResponse implements AdResponse {
    private String url;
    /**
     * Null means success; AdRequestHandler routes the response on this field alone.
     */
    private MWXErrorCode errorCode;
    private Throwable exception;
    private String response;
    private String creativeId;
    private String clickTrackingUrl;
    private String impressionTrackingUrl;
    /**
     * Held in milliseconds, converted from the seconds given to setMWX2AdTimeout.
     */
    private long mwx2AdTimeout;
    private String mwx2FailUrl;
    private String mwx2TrackerUrl;
    /**
     * Stored raw and read only through getPlacement, which extracts the placement from it.
     */
    private String customData;
    private String adType;
    /**
     * Kept apart from omVendorValues, with its own setter; neither is derived from the other.
     */
    private String mwx2OMVendorValues;
    private String omVendorValues;
    private boolean precacheRequired;
    /**
     * The four network flags are independent booleans, and nothing here stops more than one being
     * true.
     */
    private boolean googleAd;
    private boolean unityAd;
    private boolean vungleAd;
    private boolean fanAd;
    private boolean vastVideoPlayer;
    private boolean rewardedVideo;
    private String lurl;
    private String nurl;
    private String mtw;
    private String rewardedCurrencyType;
    /**
     * Both currency fields are written only by setRewardedCurrencyData and stay null until it
     * parses something.
     */
    private String rewardedCurrencyAmount;
    private String mwxNativeBrowserClick;
    private boolean mwx2EnableOMViewability;
    /**
     * Set directly as a boolean, independent of mwx2EnableOMViewability, which is derived from a
     * string flag.
     */
    private boolean omEnabled;

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public MWXErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public void setErrorCode(MWXErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public Throwable getException() {
        return exception;
    }

    @Override
    public void setException(Throwable t) {
        this.exception = t;
    }

    @Override
    public String getResponse() {
        return response;
    }

    @Override
    public void setResponse(String response) {
        this.response = response;
    }

    @Override
    public String getCreativeId() {
        return creativeId;
    }

    @Override
    public void setCreativeId(String creativeId) {
        this.creativeId = creativeId;
    }

    @Override
    public String getClickTrackingUrl() {
        return clickTrackingUrl;
    }

    @Override
    public void setClickTrackingUrl(String clickTrackingUrl) {
        this.clickTrackingUrl = clickTrackingUrl;
    }

    @Override
    public String getImpressionTrackingUrl() {
        return impressionTrackingUrl;
    }

    @Override
    public void setImpressionTrackingUrl(String impressionTrackingUrl) {
        this.impressionTrackingUrl = impressionTrackingUrl;
    }

    @Override
    public long getMWX2AdTimeout() {
        return mwx2AdTimeout;
    }

    /**
     * The header gives seconds; a missing or unreadable value takes the default of the ad type.
     */
    @Override
    public void setMWX2AdTimeout(String timeout, MWXContextualParamsUtil.AdType adType) {
        long seconds;
        try {
            // A null timeout throws NullPointerException on trim and is caught below like text
            // that is not a number, so both cases get the default.
            seconds = Long.parseLong(timeout.trim());
        } catch (Throwable t) {
            // Rewarded ads default to 15 seconds; every other type, including a null adType,
            // defaults to 10.
            seconds = (adType == MWXContextualParamsUtil.AdType.MWX_REWARDED) ? 15 : 10;
        }
        // Examples: " 30 " gives 30000, and null for a rewarded ad gives 15000; no range check is
        // made, so "-2" gives -2000.
        mwx2AdTimeout = seconds * 1000;
    }

    @Override
    public String getMWX2FailUrl() {
        return mwx2FailUrl;
    }

    @Override
    public void setMWX2FailUrl(String failUrl) {
        this.mwx2FailUrl = failUrl;
    }

    @Override
    public String getMWX2TrackerUrl() {
        return mwx2TrackerUrl;
    }

    @Override
    public void setMWX2TrackerUrl(String trackerUrl) {
        this.mwx2TrackerUrl = trackerUrl;
    }

    /**
     * The custom data is either the placement itself or a JSON object holding it under
     * "placement" or "placement_id".
     */
    @Override
    public String getPlacement() {
        // Without custom data there is no placement.
        if (customData == null) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(customData);
            // "placement" wins over "placement_id": {"placement":"a","placement_id":"b"} gives
            // "a", {"placement_id":"b"} gives "b", and an object with neither key gives null.
            return o.optString("placement", o.optString("placement_id", null));
        } catch (Throwable t) {
            // Text that is not a JSON object, such as "12345" or an array, is taken whole as the
            // placement.
            return customData;
        }
    }

    @Override
    public void setCustomData(String customData) {
        this.customData = customData;
    }

    @Override
    public String getAdType() {
        return adType;
    }

    @Override
    public void setAdType(String adType) {
        this.adType = adType;
    }

    @Override
    public String getMWX2OMVendorValues() {
        return mwx2OMVendorValues;
    }

    @Override
    public void setMWX2OMVendorValues(String omVendorValues) {
        this.mwx2OMVendorValues = omVendorValues;
    }

    @Override
    public String getOMVendorValues() {
        return omVendorValues;
    }

    @Override
    public void setOMVendorValues(String value) {
        this.omVendorValues = value;
    }

    @Override
    public boolean getPrecacheRequired() {
        return precacheRequired;
    }

    @Override
    public void setPrecacheRequired(boolean b) {
        this.precacheRequired = b;
    }

    @Override
    public boolean isGoogleAd() {
        return googleAd;
    }

    @Override
    public void setGoogleAd(boolean isGoogleAd) {
        this.googleAd = isGoogleAd;
    }

    @Override
    public boolean isUnityAd() {
        return unityAd;
    }

    @Override
    public void setUnityAd(boolean isUnityAd) {
        this.unityAd = isUnityAd;
    }

    @Override
    public boolean isVungleAd() {
        return vungleAd;
    }

    @Override
    public void setVungleAd(boolean isVungleAd) {
        this.vungleAd = isVungleAd;
    }

    @Override
    public boolean isFANAd() {
        return fanAd;
    }

    @Override
    public void setFANAd(boolean b) {
        this.fanAd = b;
    }

    @Override
    public boolean getVASTVideoPlayer() {
        return vastVideoPlayer;
    }

    @Override
    public void setVASTVideoPlayer(boolean b) {
        this.vastVideoPlayer = b;
    }

    public void setRewardedVideo(boolean b) {
        this.rewardedVideo = b;
    }

    public boolean isRewardedVideo() {
        return rewardedVideo;
    }

    @Override
    public String getlurl() {
        return lurl;
    }

    @Override
    public void setlurl(String url) {
        this.lurl = url;
    }

    @Override
    public String getnurl() {
        return nurl;
    }

    @Override
    public void setnurl(String url) {
        this.nurl = url;
    }

    @Override
    public String getMTW() {
        return mtw;
    }

    @Override
    public void setMTW(String value) {
        this.mtw = value;
    }

    @Override
    public String getRewardedCurrencyType() {
        return rewardedCurrencyType;
    }

    @Override
    public String getRewardedCurrencyAmount() {
        return rewardedCurrencyAmount;
    }

    /**
     * Either {"rewards":[{"name":TYPE,"amount":AMOUNT}]} (the first reward is used) or
     * "TYPE:AMOUNT". Anything else leaves both null.
     */
    @Override
    public void setRewardedCurrencyData(String rewardedCurrencyData) {
        // Both are cleared first, so a call with bad data never leaves the previous reward in
        // place.
        rewardedCurrencyType = null;
        rewardedCurrencyAmount = null;
        // Null, empty or whitespace-only data leaves both null.
        if (rewardedCurrencyData == null || rewardedCurrencyData.trim().isEmpty()) {
            return;
        }
        String data = rewardedCurrencyData.trim();
        try {
            if (data.startsWith("{")) {
                // A missing or empty "rewards" array throws here, before any assignment, so both
                // stay null; rewards after the first are ignored.
                JSONObject reward = new JSONObject(data).getJSONArray("rewards").getJSONObject(0);
                rewardedCurrencyType = reward.optString("name", null);
                // A reward lacking "name" or "amount" sets only the other field, and a numeric
                // amount comes back as text, so 10 becomes "10".
                rewardedCurrencyAmount = reward.optString("amount", null);
            } else {
                // The split is at the first colon: "coins: 5" gives "coins" and "5", "a:b:c" gives
                // "a" and "b:c", and text with no colon leaves both null.
                int i = data.indexOf(':');
                if (i != -1) {
                    rewardedCurrencyType = data.substring(0, i).trim();
                    rewardedCurrencyAmount = data.substring(i + 1).trim();
                }
            }
        } catch (Throwable t) {
            // Parse failures are only printed; the caller sees nothing but the null fields.
            t.printStackTrace();
        }
    }

    @Override
    public String getMWXNativeBrowserClick() {
        return mwxNativeBrowserClick;
    }

    @Override
    public void setMWXNativeBrowserClick(String value) {
        this.mwxNativeBrowserClick = value;
    }

    @Override
    public boolean getMWX2EnableOMViewability() {
        return mwx2EnableOMViewability;
    }

    /**
     * Only "1" enables it.
     */
    @Override
    public void setMWX2EnableOMViewability(String enableOMViewability) {
        // Comparing from the literal keeps null false without a check; "true", " 1" and "01" are
        // false as well.
        this.mwx2EnableOMViewability = "1".equals(enableOMViewability);
    }

    @Override
    public boolean isOMEnabled() {
        return omEnabled;
    }

    @Override
    public void setOMEnabled(boolean value) {
        this.omEnabled = value;
    }
}

/*
 * Defines the contract for a parsed ad server response. It covers the request URL and raw body,
 * the error code or exception, tracking and failure URLs, timeout, creative, placement and ad
 * type, OM viewability vendor data, rewarded currency and flags for mediated networks. Most
 * members pair a setter with a getter. Several setters take strings whose getters return booleans
 * or a long, so implementations must convert them.
 */
package com.cyreno.mwx2.internal;

import com.cyreno.mwx2.MWXErrorCode;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

public interface AdResponse {

    String getUrl();

    MWXErrorCode getErrorCode();

    Throwable getException();

    void setException(Throwable t);

    String getResponse();

    String getCreativeId();

    String getClickTrackingUrl();

    String getImpressionTrackingUrl();

    long getMWX2AdTimeout();

    String getMWX2FailUrl();

    String getMWX2TrackerUrl();

    String getPlacement();

    String getAdType();

    String getMWX2OMVendorValues();

    String getOMVendorValues();

    boolean getPrecacheRequired();

    boolean isGoogleAd();

    boolean isUnityAd();

    boolean isVungleAd();

    String getlurl();

    String getnurl();

    boolean isFANAd();

    boolean getVASTVideoPlayer();

    void setGoogleAd(boolean isGoogleAd);

    void setUnityAd(boolean isUnityAd);

    void setlurl(String url);

    String getRewardedCurrencyAmount();

    void setnurl(String url);

    String getRewardedCurrencyType();


    void setVASTVideoPlayer(boolean b);

    void setFANAd(boolean b);

    void setPrecacheRequired(boolean b);

    void setUrl(String url);

    void setVungleAd(boolean isVungleAd);

    /**
     * This takes one string, while the amount and the type are read through separate getters.
     */
    void setRewardedCurrencyData(String rewardedCurrencyData);

    void setResponse(String response);

    /**
     * No getter for custom data is declared in this interface.
     */
    void setCustomData(String customData);

    void setClickTrackingUrl(String clickTrackingUrl);

    void setImpressionTrackingUrl(String impressionTrackingUrl);

    /**
     * The timeout arrives as a string together with the ad type and is read back as a long from
     * getMWX2AdTimeout.
     */
    void setMWX2AdTimeout(String timeout, MWXContextualParamsUtil.AdType adType);

    void setErrorCode(MWXErrorCode errorCode);

    void setMWX2FailUrl(String failUrl);

    void setMTW(String value);

    String getMTW();

    void setMWX2TrackerUrl(String trackerUrl);

    void setAdType(String adType);

    void setCreativeId(String creativeId);

    void setMWX2OMVendorValues(String omVendorValues);

    /**
     * This takes a string, while getMWX2EnableOMViewability returns a boolean.
     */
    void setMWX2EnableOMViewability(String enableOMViewability);

    void setOMVendorValues(String value);

    void setMWXNativeBrowserClick(String value);

    String getMWXNativeBrowserClick();

    boolean getMWX2EnableOMViewability();

    void setOMEnabled(boolean value);

    boolean isOMEnabled();

}

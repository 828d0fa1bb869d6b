/*
 * Sends ad requests over HTTP and turns each reply into a DefaultAdResponse. httpGet fetches a
 * prebuilt URL, while httpPost builds a JSON body and posts it. That body holds device and session
 * signals from MWXContextualParamsUtil, consent strings from MWXSettings and any bidder entries
 * given through setBidderInfo. Both methods check the X-Adtype header and the status code for no
 * fill, then hand the open connection to processResponse, which reads the body and copies the
 * tracking and rendering headers onto the response. processResponse also stores the click-through
 * URL as the last domain for the ad type, which the next POST for that type sends back as
 * lastdomain.
 */
package com.cyreno.mwx2.internal;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.cyreno.mwx2.MWXBidderInfo;
import com.cyreno.mwx2.MWXErrorCode;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.util.HttpUtil;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultRequestHandler extends AdRequestHandler {
    /**
     * Fixed at construction. NONE makes httpPost a fire-and-forget call and leaves out the
     * per-type click, impression-depth and bidder fields.
     */
    private MWXContextualParamsUtil.AdType adType;
    /**
     * Set through setBidderInfo before a POST, and null means no bidder keys are added. The
     * reference is stored as given, so later changes the caller makes to the list show up in the
     * next request.
     */
    private ArrayList<MWXBidderInfo> bidderInfo;

    public DefaultRequestHandler(AdRequestUrlBuilder requestBuilder, AdResponseHandler responseHandler, MWXContextualParamsUtil.AdType adType) {
        super(requestBuilder, responseHandler);

        this.adType = adType;
    }

    public void setBidderInfo(ArrayList<MWXBidderInfo> bidderInfo) {
        this.bidderInfo = bidderInfo;
    }

    /**
     * Returns NO_FILL when X-Adtype is clear or the status is 204. Otherwise it defers to
     * processResponse, which treats any status other than 200 as SERVER_ERROR. Any exception,
     * including one thrown while opening the connection, becomes INTERNAL_ERROR with the exception
     * attached, whereas httpPost reports SERVER_ERROR and only prints the trace.
     */
    @Override
    public AdResponse httpGet(RequestData requestData, String url) {
        HttpURLConnection connection = null;
        DefaultAdResponse adResponse = new DefaultAdResponse();
        String sAdType = null;

        try {



            adResponse.setUrl(url);

            // The header read just below comes before the status code. Reading a header makes
            // HttpURLConnection connect and receive the reply, so the later getResponseCode call
            // reuses that same response.
            connection = HttpUtil.getHttpUrlConnection(url, requestData.getUserAgent());

            // check if there's a fill or not
            sAdType = connection.getHeaderField("X-Adtype");

            if (sAdType != null && sAdType.equals("clear")) {
                adResponse.setErrorCode(MWXErrorCode.NO_FILL);
                return adResponse;
            } else if (connection.getResponseCode() == 204) {
                adResponse.setErrorCode(MWXErrorCode.NO_FILL);
                return adResponse;
            }

            //
            // check if this is an ad for a Rewarded Video
            //
            if (sAdType != null && sAdType.equals("rewarded_video")) {
                // The flag is set before the body is read, so it stays on even if processResponse
                // later marks the reply NO_FILL or SERVER_ERROR.
                adResponse.setRewardedVideo(true);
            }

            return processResponse(connection, adResponse, sAdType);

        } catch (Exception e) {
            adResponse.setException(e);
            adResponse.setErrorCode(MWXErrorCode.INTERNAL_ERROR);

            return adResponse;
        } finally {
            // Runs after every return above, so the connection is released whether the result came
            // from a header check, from processResponse or from the catch.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Builds the JSON body, posts it and sorts the reply: a clear X-Adtype or status 204 gives
     * NO_FILL, any other non-200 status gives SERVER_ERROR, and 200 goes to processResponse. For
     * NONE the result is null on success. If anything throws for NONE, the empty response object
     * is returned with no error code set.
     */
    @Override
    public AdResponse httpPost(RequestData requestData, String url) {
        HttpURLConnection connection = null;
        DefaultAdResponse adResponse = new DefaultAdResponse();

        try {
            if (adType != MWXContextualParamsUtil.AdType.NONE) {
                adResponse.setUrl(url);
            }

            JSONArray ia = new JSONArray();
            // Collects the lowercased language code of each system locale, in preference order,
            // and sends them as inputlanguage. Resources.getSystem() gives the device-wide
            // configuration rather than this app's own.
            LocaleListCompat localeList = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());

            for (int i=0; i < localeList.size(); i++) {
                ia.put(localeList.get(i).getLanguage().toLowerCase());
            }

            Context context = requestData.getContext();

            // ext holds the device and session signals. Keys with no known value are left out
            // rather than sent empty, as the checks below show.
            JSONObject ext = new JSONObject();
            ext.put("apilevel", Build.VERSION.SDK_INT);
            ext.put("devicename", Build.MODEL);
            ext.put("totaldisk", MWXContextualParamsUtil.getTotalInternalMemorySize());
            ext.put("diskspace", MWXContextualParamsUtil.getAvailableInternalMemorySize());
            ext.put("headset", MWXContextualParamsUtil.isHeadsetPluggedIn(context));
            ext.put("batterylevel", MWXContextualParamsUtil.getBatteryPercentage(context));
            ext.put("charging", MWXContextualParamsUtil.isDeviceCharging(context));
            ext.put("batterysaver", MWXContextualParamsUtil.isDeviceInPowerSaveMode(context));
            ext.put("darkmode", MWXContextualParamsUtil.isDeviceNightModeEnabled(context));
            ext.put("sessionduration", MWXContextualParamsUtil.getSessionDuration());
            ext.put("fmwname", (MWXContextualParamsUtil.isUnity() ? "unity" : "native"));

            // Click count, last click and impression depth are looked up per ad type, so they are
            // only added when a real type is set.
            if (adType != MWXContextualParamsUtil.AdType.NONE) {
                ext.put("clickrate", MWXContextualParamsUtil.getClickCount(adType));
                ext.put("lastclick", MWXContextualParamsUtil.getLastClicked(adType));
                ext.put("impdepth", MWXContextualParamsUtil.getImpDepth(adType));
            }

            ext.put("airplane", MWXContextualParamsUtil.isInAirplaneMode(context));
            ext.put("dnd", MWXContextualParamsUtil.isInDoNotDisturbNode(context));
            ext.put("ringmute", MWXContextualParamsUtil.getRingMuteStatus(context));
            ext.put("inputlanguage", ia);

            String radio = MWXContextualParamsUtil.radio(context);
            if (radio != null && radio.length() > 0) {
                ext.put("radio", radio);
            }

            String networkType = MWXContextualParamsUtil.networkType(context);
            if (networkType != null && networkType.length() > 0) {
                ext.put("networktype", networkType);
            }

            String lastDomain = MWXContextualParamsUtil.lastDomain(adType);
            if (lastDomain != null && lastDomain.length() > 0) {
                ext.put("lastdomain", lastDomain);
            }

            // -1 is treated as no recorded value and leaves the key out of ext, the same as for
            // lastclicktype below.
            int skip = MWXContextualParamsUtil.lastSkip();
            if (skip != -1) {
                ext.put("lastskip", skip);
            }

            int type = MWXContextualParamsUtil.lastVastClickType();
            if (type != -1) {
                ext.put("lastclicktype", type);
            }

            JSONArray outputs = MWXContextualParamsUtil.getAudioOutputs(context);
            if (outputs != null && outputs.length() > 0) {
                ext.put("audiooutputs", outputs);
            }

            JSONArray outputTypes = MWXContextualParamsUtil.getAudioOutputTypes(context);
            if (outputTypes != null && outputTypes.length() > 0) {
                ext.put("audiooutputtypes", outputTypes);
            }

            JSONArray inputs = MWXContextualParamsUtil.getAudioInputTypes(context);

            if (inputs != null && inputs.length() > 0) {
                ext.put("audioinputtypes", inputs);
            }

            JSONObject jPayload = new JSONObject();
            jPayload.put("osver", Build.VERSION.RELEASE);

            // The offset for the current instant includes daylight saving. It is turned into whole
            // minutes with an explicit sign: -18000000 ms gives 300 minutes, sent as "-300",
            // 19800000 ms gives "+330", and zero gives "+0".
            long msOffset = TimeZone.getDefault().getOffset(new Date().getTime());
            int minOffset = (int) (Math.abs((msOffset / (1000 * 60))));
            String val = (msOffset >= 0 ? "+" : "-") + minOffset;
            jPayload.put("utcoffset", val);

            // The consent strings come from static MWXSettings fields. Each request sends whatever
            // values are set when it is built and leaves them out while they are null.
            if (MWXSettings.tcfString != null) {
                jPayload.put("tcfstring", MWXSettings.tcfString);
            }

            if(MWXSettings.addConsentString != null) {
                jPayload.put("addtl_consent", MWXSettings.addConsentString);
            }

            jPayload.put("ext", ext);

            // Each bidder's name becomes a top-level key holding its values. JSONObject.put
            // replaces an existing key, so a repeated name keeps only the last entry, and a name
            // such as ext or osver would replace that field.
            if (adType != MWXContextualParamsUtil.AdType.NONE) {
                if (bidderInfo != null) {
                    for (MWXBidderInfo bInfo : bidderInfo) {
                        jPayload.put(bInfo.name, bInfo.values);
                    }
                }
            }

            URL obj = new URL(url);

            connection = (HttpURLConnection)obj.openConnection();
            // setDoOutput has to be called before getOutputStream, or writing the body is refused.
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; utf-8");
            connection.setDoOutput(true);

            OutputStream os = connection.getOutputStream();
            // The payload is encoded as UTF-8 to match the Content-Type header, so non-ASCII
            // values such as device names keep their encoding.
            byte[] input = jPayload.toString().getBytes("utf-8");
            os.write(input, 0, input.length);

            // NONE means fire-and-forget: the method returns null after reading the response code
            // (which sends the request) and ignores it, so callers must accept null for that type.
            if (adType == MWXContextualParamsUtil.AdType.NONE) {
                /* we are fire-and-forget, no response expected */
                connection.getResponseCode();
                return null;
            }

            // Reading the status completes the request and receives the reply headers used below.
            int responseCode = connection.getResponseCode();

            String sAdType = connection.getHeaderField("X-Adtype");

            // clear is checked before the status code, so a clear header on a 200 reply still
            // yields NO_FILL.
            if (sAdType != null && sAdType.equals("clear")) {
                adResponse.setErrorCode(MWXErrorCode.NO_FILL);
                return adResponse;
            } else if (responseCode == 204) {
                adResponse.setErrorCode(MWXErrorCode.NO_FILL);
                return adResponse;
            } else if (responseCode != 200) {
                Log.e("MWX2", "http response code =" + responseCode);
                adResponse.setErrorCode(MWXErrorCode.SERVER_ERROR);
                return adResponse;
            }

            //
            // check if this is an ad for a Rewarded Video
            //
            if (sAdType != null && sAdType.equals("rewarded_video")) {
                adResponse.setRewardedVideo(true);
            }

            // The connection is still open here. The finally block disconnects it only after
            // processResponse has read the body.
            return processResponse(connection, adResponse, sAdType);

        } catch (Throwable t) {
            // Catches Throwable, so errors as well as exceptions from building, writing or reading
            // end up here, and the stack trace is printed rather than attached to the response.
            if (adType != MWXContextualParamsUtil.AdType.NONE) {
                adResponse.setErrorCode(MWXErrorCode.SERVER_ERROR);
            }
            t.printStackTrace();
        } finally {
            if (connection != null) {
                // A failure in disconnect is swallowed so it cannot replace the result already
                // chosen.
                try {
                    connection.disconnect();
                } catch (Throwable t) {
                    // discard
                }
            }
        }

        return adResponse;
    }

    /**
     * Reads the body and copies the headers only for status 200 when a response handler is
     * present. For a 200 reply with no handler, adResponse is returned unchanged. The adType
     * parameter is the X-Adtype header string and shadows the field, which is why the enum field
     * is written this.adType below.
     */
    private DefaultAdResponse processResponse(HttpURLConnection connection, DefaultAdResponse adResponse, String adType) {
        BufferedInputStream in = null;

        try {
            if (connection.getResponseCode() == 200 && getResponseHandler() != null) {

                String sCTUrl = connection.getHeaderField("X-Clickthrough");
                String sITUrl = connection.getHeaderField("X-Imptracker");
                String sOWBUrl = connection.getHeaderField("X-MWX-Tracker");
                String sFailUrl = connection.getHeaderField("X-Failurl");
                String sAdTimeout = connection.getHeaderField("X-AdTimeout");
                String sPrecacheRequired = connection.getHeaderField("X-Precacherequired");
                String sVideoPlayer = connection.getHeaderField("X-Vastvideoplayer");
                String sCustomEvent = connection.getHeaderField("X-Custom-Event-Class-Name");
                String sCustomData = connection.getHeaderField("X-Custom-Event-Class-Data");
                String sCreativeId = connection.getHeaderField("X-CreativeId");
                String sRewaredCurrency = connection.getHeaderField("x-rewarded-currencies");
                String sNativeBrowserClick = connection.getHeaderField("MWX-Native-Browser-Click");
                String smwEnableViewability = connection.getHeaderField("X-MWX-Enable-Om-Viewability");
                String smwViewabilityVendorValue = connection.getHeaderField("X-MWX-Om-Vendor-Values");
                String slurl = connection.getHeaderField("X-lurl");
                String snurl = connection.getHeaderField("X-nurl");
                String sMinToWin = connection.getHeaderField("X-AUCTION_MIN_TO_WIN");

                // All four flags stay false when the custom event header is absent. Each is set by
                // an exact string match, so at most one of them can be true.
                boolean fan = false;
                boolean google = false;
                boolean unity = false;
                boolean vungle = false;

                if (sCustomEvent != null) {
                    fan = (sCustomEvent.equals("com.cyreno.mwx.FacebookInterstitial") || sCustomEvent.equals("com.mopub.mobileads.FacebookInterstitial"));

                    unity = sCustomEvent.equals("unity");
                    vungle = sCustomEvent.equals("vungle");
                    google = sCustomEvent.equals("google");
                }

                // These read the same two headers as smwEnableViewability and
                // smwViewabilityVendorValue. The earlier values are passed on raw, while this copy
                // becomes a boolean that is true only for exactly "1".
                String enableOMViewability = connection.getHeaderField("X-MWX-Enable-Om-Viewability");
                String OMViewabilityVendorValues = connection.getHeaderField("X-MWX-Om-Vendor-Values");

                // The bytes are decoded once at the end, so a character split between reads stays whole.
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[8092];

                in = new BufferedInputStream(connection.getInputStream());

                // read returns -1 at end of stream. A zero-length read writes nothing and the loop
                // reads again.
                while (true) {
                    int len = in.read(buf);

                    if (len == -1) {
                        break;
                    } else if (len > 0) {
                        body.write(buf, 0, len);
                    }
                }

                // An empty body on a 200 reply counts as no fill, and in that case none of the
                // headers are copied onto the response.
                if (body.size() == 0) {
                    adResponse.setErrorCode(MWXErrorCode.NO_FILL);
                } else {
                    // Whitespace around the body is trimmed before it is stored.
                    adResponse.setResponse(body.toString("utf-8").trim());
                    adResponse.setClickTrackingUrl(sCTUrl);
                    adResponse.setImpressionTrackingUrl(sITUrl);
                    adResponse.setMWX2TrackerUrl(sOWBUrl);
                    adResponse.setMWX2FailUrl(sFailUrl);
                    // Timeout handling receives the handler's ad type enum, not the header string.
                    adResponse.setMWX2AdTimeout(sAdTimeout, this.adType);
                    adResponse.setAdType(adType);
                    adResponse.setFANAd(fan);
                    adResponse.setUnityAd(unity);
                    adResponse.setVungleAd(vungle);
                    adResponse.setGoogleAd(google);
                    adResponse.setCustomData(sCustomData);
                    adResponse.setCreativeId(sCreativeId);
                    adResponse.setRewardedCurrencyData(sRewaredCurrency);
                    adResponse.setMWXNativeBrowserClick(sNativeBrowserClick);
                    adResponse.setMWX2EnableOMViewability(smwEnableViewability);
                    adResponse.setMWX2OMVendorValues(smwViewabilityVendorValue);
                    adResponse.setlurl(slurl);
                    adResponse.setnurl(snurl);
                    adResponse.setMTW(sMinToWin);
                    if(enableOMViewability != null && enableOMViewability.equals("1")) {
                        adResponse.setOMEnabled(true);
                    } else {
                        adResponse.setOMEnabled(false);
                    }

                    adResponse.setOMVendorValues(OMViewabilityVendorValues);

                    if (sPrecacheRequired != null && sPrecacheRequired.equals("1")) {
                        adResponse.setPrecacheRequired(true);
                    } else {
                        adResponse.setPrecacheRequired(false);
                    }

                    if (sVideoPlayer != null && sVideoPlayer.equals("1")) {
                        adResponse.setVASTVideoPlayer(true);
                    } else {
                        adResponse.setVASTVideoPlayer(false);
                    }

                    // Stores the click-through URL for this ad type, passing a null header on as
                    // it is. The next httpPost for the same type reads it through lastDomain and
                    // sends it as lastdomain.
                    MWXContextualParamsUtil.setLastDomain(this.adType, sCTUrl);
                }
            } else if (connection.getResponseCode() != 200) {
                adResponse.setErrorCode(MWXErrorCode.SERVER_ERROR);
            }
        } catch (Throwable t) {
            // A failed read, such as a connection dropped inside the body, is a failed load.
            adResponse.setErrorCode(MWXErrorCode.SERVER_ERROR);
            t.printStackTrace();
        } finally {
            // Closing the input stream is separate from disconnecting, which both callers do in
            // their own finally blocks.
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }

        return adResponse;
    }
}

/*
 * Wraps one interstitial ad: it gets an ad either by a network request (loadAd) or from a JSON
 * payload handed in (loadAdPayload), then routes the response to a full-screen bidder object or to
 * an MRAID view controller that loads the HTML. Load, show, click, dismiss and failure callbacks
 * from both paths come back into this object, which fires tracking URLs, drives the OM session and
 * forwards events to the app's MWXInterstitialListener. The fields adResponse, adReady,
 * mraidInterstitialViewController and fullScreenBidder are shared state, mostly changed inside
 * synchronized(this) blocks. The expected order is load, then onLoaded sets adReady, then showAd,
 * then dismissal or failure clears the state for the next load. Bidding support fills macros in
 * the response's nurl to report one auction win or loss.
 */
package com.cyreno.mwx2.internal;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.cyreno.mwx2.MWXInterstitial;
import com.cyreno.mwx2.MWXInterstitialListener;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.mraid.MraidInterstitialListener;
import com.cyreno.mwx2.internal.mraid.MraidInterstitialViewController;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both callback interfaces so the MRAID controller and the bidder objects report to the
 * same instance and share one adResponse.
 */
public class Interstitial extends MWXInterstitial implements MraidInterstitialListener, MWFullScreenBidderListener {

    /**
     * Stores the context exactly as given in the global MWXSettings.context; only the instance
     * field is narrowed to the application context.
     */
    public static Interstitial getInterstitial(Context context, String adUnitId, Map<String, String> parameters) {
        MWXSettings.context = context;
        return new Interstitial(context, adUnitId, parameters);
    }

    /**
     * Holds the application context taken in the constructor, so this object does not keep the
     * caller's Activity alive.
     */
    private final Context context;
    private String adUnitId;
    /**
     * Set true only in onLoaded. It is cleared by onFailed, onDismiss, onDismissed and cleanup.
     */
    private boolean adReady;
    private String hostname;
    private MWXInterstitialListener listener;
    private Map<String, String> parameters;
    /**
     * Created fresh by each loadAd, or lazily by loadAdPayload. onFailed and onDismiss destroy it
     * and set it to null, and several callbacks treat null as "no ad in progress".
     */
    private MraidInterstitialViewController mraidInterstitialViewController;
    private DefaultRequestHandler requestHandler;
    /**
     * The response currently being shown or loaded; null means no ad. Tracking and fail handling
     * read their URLs from it.
     */
    private AdResponse adResponse;
    /**
     * Once true, sendWin and sendLoss return early. Nothing in this class sets it back to false,
     * so an instance fires at most one win or loss URL.
     */
    private boolean winLossSent;
    /**
     * Gets the original context, not the application context. cleanup sets it to null, which is
     * why every use checks for null first.
     */
    MWX2OMManager omManager;

    public Interstitial(Context context, String adUnitId, Map<String, String> parameters) {
        // Only the application context is kept, so the instance can outlive the Activity that
        // created it.
        this.context = context.getApplicationContext();
        this.adUnitId = adUnitId;
        this.parameters = parameters;
        omManager = new MWX2OMManager(context);
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setListener(MWXInterstitialListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isAdReady() {
        // Both conditions are needed: onDismiss and onFailed null adResponse, so after a dismissal
        // this returns false even if adReady were left set.
        if (adResponse == null) {
            return false;
        }

        return adReady;
    }

    public void cleanup() {
        // Drops every reference and lets the bidder release its own resources. Afterwards listener
        // is null, so later callbacks reach no one. winLossSent and parameters are kept.
        if (fullScreenBidder != null) {
            fullScreenBidder.cleanup();
            fullScreenBidder = null;
        }
        mraidInterstitialViewController = null;
        listener = null;
        requestHandler = null;
        adResponse = null;
        omManager = null;
        adReady = false;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public void loadAd() {
        try {
            // Any Throwable is swallowed here, including one thrown by a listener called from
            // onFailed during the load.
            loadAd(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void loadAdFromActivity(Activity activity) {
        // Runs the load on the activity's UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        });
    }

    /**
     * When non-null, the ad goes through a bidder object: showAd and showAdFromActivity check it
     * before the MRAID path.
     */
    private MWXFullScreenBidder fullScreenBidder;

    /**
     * fullScreenBidder must already be set; processAd calls this right after init. The try only
     * covers posting the Runnable, so an exception inside processPayload is not caught here.
     */
    public void loadBidderPayload(final Activity activity) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fullScreenBidder.processPayload();
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Each array element must be a one-key JSON object, and only its first key is read. For
     * example [{"X-Adtype":"html"},{"X-CreativeId":"42"}] gives a map with those two entries, and
     * a repeated key keeps the later value. A JSONException stops the loop and returns the entries
     * read so far. A non-object element throws ClassCastException, which reaches loadAdPayload's
     * catch.
     */
    private HashMap convertjsonArrayToMap(JSONArray jsonArray){
        HashMap hashMap = new HashMap();

        try {
            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonItem = (JSONObject) jsonArray.get(i);
                String key = jsonItem.keys().next();
                hashMap.put(key, jsonItem.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return hashMap;
    }

    private String getMapValue(HashMap<String, String >m, String key) {
        // A missing header becomes "", so the equals checks below never see null.
        String t = m.get(key);
        if (t == null) {
            t = "";
        }
        return t;
    }

    /**
     * Expects {"ads":[{"headers":[...],"payload":"..."}]} and uses only the first ad. An existing
     * controller is reused rather than replaced.
     */
    public void loadAdPayload(String payload) {
        try {
            if(mraidInterstitialViewController == null) {
                mraidInterstitialViewController = new MraidInterstitialViewController(context, this, omManager);
            }

            JSONObject jsonPayload = new JSONObject(payload);
            DefaultAdResponse defaultAdResponse = new DefaultAdResponse();
            JSONArray arr = jsonPayload.getJSONArray("ads");
            JSONObject one = arr.getJSONObject(0);
            JSONArray headers = one.getJSONArray("headers");

            HashMap map = convertjsonArrayToMap(headers);

            // An empty URL is stored because there is no request URL on this path. processAd still
            // parses it for the base URL's host.
            defaultAdResponse.setUrl("");
            defaultAdResponse.setClickTrackingUrl(getMapValue(map, "X-Clickthrough"));
            defaultAdResponse.setImpressionTrackingUrl(getMapValue(map, "X-Imptracker"));
            defaultAdResponse.setMWX2TrackerUrl(getMapValue(map, "X-MWX-Tracker"));
            defaultAdResponse.setMWX2FailUrl(getMapValue(map, "X-Failurl"));
            defaultAdResponse.setMWX2AdTimeout(getMapValue(map, "X-AdTimeout"), MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
            defaultAdResponse.setAdType(getMapValue(map, "X-Adtype"));

            // The flag is true only for the exact string "1"; any other value, including "" for a
            // missing header, gives false.
            if (getMapValue(map, "X-Precacherequired").equals("1")) {
                defaultAdResponse.setPrecacheRequired(true);
            } else {
                defaultAdResponse.setPrecacheRequired(false);
            }

            if (getMapValue(map, "X-Vastvideoplayer").equals("1")) {
                defaultAdResponse.setVASTVideoPlayer(true);
            } else {
                defaultAdResponse.setVASTVideoPlayer(false);
            }

            defaultAdResponse.setMWXNativeBrowserClick(getMapValue(map, "MWX-Native-Browser-Click"));
            // The FAN flag is set when the custom event class header matches either of two class
            // names. The custom data header is copied only in that case.
            if (getMapValue(map, "X-Custom-Event-Class-Name").equals("com.cyreno.mwx.FacebookInterstitial") ||
                    getMapValue(map, "X-Custom-Event-Class-Name").equals("com.mopub.mobileads.FacebookInterstitial") ) {
                defaultAdResponse.setFANAd(true);
                defaultAdResponse.setCustomData(getMapValue(map, "X-Custom-Event-Class-Data"));
            } else {
                defaultAdResponse.setFANAd(false);
            }

            defaultAdResponse.setCreativeId(getMapValue(map, "X-CreativeId"));
            defaultAdResponse.setRewardedCurrencyData(getMapValue(map, "x-rewarded-currencies"));
            if (getMapValue(map, "X-MWX-Enable-Om-Viewability").equals("1")) {
                defaultAdResponse.setOMEnabled(true);
            } else {
                defaultAdResponse.setOMEnabled(false);
            }
            defaultAdResponse.setOMVendorValues(getMapValue(map, "X-MWX-Om-Vendor-Values"));
            if (getMapValue(map, "X-Precacherequired").equals("1")) {
                defaultAdResponse.setPrecacheRequired(true);
            } else {
                defaultAdResponse.setPrecacheRequired(false);
            }
            // optString gives "" when the payload key is absent, so the HTML path can get an empty
            // creative.
            defaultAdResponse.setResponse(one.optString("payload"));


            processAd(defaultAdResponse);

        } catch (Throwable e) {
            // Any parse failure, such as a missing "ads" key or an empty array, goes through
            // onFailed. That destroys the controller even if it was just created here, and tells
            // the listener.
            onFailed(mraidInterstitialViewController);
            e.printStackTrace();
        }
    }

    private void processAd(AdResponse response) {
        try {
            Log.d("MWX2", String.format(Locale.US, "requested interstitial ad %s", response.getUrl()));
            // Stored before routing so the trackers and fail() used by the bidder callbacks can
            // read the response's URLs.
            adResponse = response;

            Uri baseUrl = Uri.parse(response.getUrl());

            // The order sets priority when several flags are true: FAN, then Unity, Vungle,
            // Google. A bidder from an earlier load is dropped first, so an HTML response takes
            // the MRAID path.
            fullScreenBidder = null;
            if (response.isFANAd()) {
                fullScreenBidder = new MWXFANFullScreen();
            } else if (response.isUnityAd()) {
                fullScreenBidder = new MWXUnityFullScreen();
            } else if (response.isVungleAd()) {
                fullScreenBidder = new MWXVungleFullScreen();
            } else if (response.isGoogleAd()) {
                fullScreenBidder = new MWXGoogleFullScreen();
            }

            if (fullScreenBidder != null) {
                // The bidder reports back through the fullScreen* methods below. Its load result
                // arrives as fullScreenLoadSuccess or fullScreenLoadError.
                fullScreenBidder.init(this, unityActivity, response.getResponse(), response.getPlacement(), false);
                loadBidderPayload(unityActivity);
                return;
            }


            // The HTML path needs a controller created by loadAd or loadAdPayload. Without one it
            // returns with no listener callback.
            if (mraidInterstitialViewController == null) {
                Log.d("MWX2", "mraidInterstitialViewController is null");
                return;
            }
            mraidInterstitialViewController.setMwxNativeBrowserClick(response.getMWXNativeBrowserClick());
            // The base URL always uses the https scheme with the host of the response URL. The
            // fail URL, timeout and precache flag let the controller decide on its own when
            // loading has failed.
            mraidInterstitialViewController.loadHtml(response.getResponse(), String.format(Locale.US, "%s://%s", "https", baseUrl.getHost()),
                    response.getMWX2FailUrl(), response.getMWX2AdTimeout(),  response.getPrecacheRequired());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void loadAd(Map<String, String> extraParams) {
        // Below KitKat the load fails at once. onFailed then only notifies the listener and resets
        // nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            onFailed(null);
            return;
        }

        synchronized (this) {

            // An existing handler is only logged; the assignment below replaces it.
            if (requestHandler != null) {
                Log.e("MWX2", "interstitial requestHandler is not null");
            }

            // Flattens the parameters as key:value pairs joined by commas. For example {age=30,
            // g=m} becomes "age:30,g:m", in the map's key iteration order. A null map gives "".
            StringBuilder stringBuilder = new StringBuilder();
            if (parameters != null) {
                for (String key : parameters.keySet()) {
                    stringBuilder.append(String.format(Locale.US, "%s%s:%s", stringBuilder.length() > 0 ? "," : "", key, parameters.get(key)));
                }
            }

            AdRequestUrlBuilder builder = new AdRequestUrlBuilder(context, hostname, adUnitId, stringBuilder.toString());
            builder.setExtraParams(extraParams);

            // Each request gets a new controller, replacing any earlier reference held in the
            // field.
            mraidInterstitialViewController = new MraidInterstitialViewController(context, this, omManager);

            // The anonymous subclass overrides both methods. The base
            // InterstitialAdResponseHandler only logs, so these overrides are what connect the
            // request to processAd and onFailed.
            requestHandler = new DefaultRequestHandler(builder, new InterstitialAdResponseHandler() {
                @Override
                public void processResponse(AdResponse response) {
                    processAd(response);
                }

                @Override
                public void processError(AdResponse response) {
                    Log.d("MWX2", String.format(Locale.US, "failed to request ad %s", response.getUrl()));
                    // Passes the field as it is when the error arrives, not the controller created
                    // for this request.
                    onFailed(mraidInterstitialViewController);
                }
            }, MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
            // Cleared before the request runs, so isAdReady stays false while the request is in
            // flight.
            adResponse = null;
            // bidderInfo is passed to the handler before execute.
            requestHandler.setBidderInfo(bidderInfo);
            requestHandler.execute(RequestData.getInstance(context));
        }
    }

    @Override
    public AdResponse getAdResponse() {
        return adResponse;
    }

    public void showAd() {
        synchronized (this) {
            // On the bidder path, display() returning true counts as an impression and false as an
            // immediate dismissal.
            if (fullScreenBidder != null) {
                if (fullScreenBidder.display()) {
                    impression();
                } else {
                    dismissed();
                }
                return;
            }

            // On the MRAID path nothing happens unless onLoaded has marked the ad ready, and no
            // callback reports the skipped show.
            if (adReady) {
                mraidInterstitialViewController.show();
            }
        }
    }

    public void showAdFromActivity(Activity activity) {
        // Unlike showAd this takes no lock. It checks the fields on the calling thread, then runs
        // display or show on the activity's UI thread.
        if (fullScreenBidder != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (fullScreenBidder.display()) {
                        impression();
                    } else {
                        dismissed();
                    }
                }
            });
            return;
        }
        if (adReady) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mraidInterstitialViewController.show();
                }
            });
        }
    }

    public MraidInterstitialViewController getMraidViewController() {
        return mraidInterstitialViewController;
    }

    @Override
    public void onLoaded(MraidInterstitialViewController mraidInterstitialViewController) {
        synchronized (this) {
            // A load callback that arrives after onFailed or onDismiss dropped the controller is
            // ignored. Bidder loads also pass through here through fullScreenLoadSuccess, so they
            // reach the listener only while a controller exists. Both loadAd and loadAdPayload
            // create one.
            if (this.mraidInterstitialViewController == null) {
                return;
            }

            // Calls stopFailTimer before marking the ad ready.
            this.mraidInterstitialViewController.stopFailTimer();
            adReady = true;
            if (listener != null) {
                listener.onInterstitialLoaded(this);
            }
        }

        // OM setup runs outside the lock and only when the response enabled OM viewability. A VAST
        // video response gets a video session that also registers the close button. Any other
        // response gets a display session.
        if (adResponse != null && adResponse.getMWX2EnableOMViewability()) {
            if (omManager != null) {
                omManager.setOmEnabled(adResponse.getMWX2EnableOMViewability());
                omManager.setVendorValues(adResponse.getOMVendorValues());
                omManager.setAdType(adResponse.getAdType());
                omManager.activate();
                if (adResponse.getVASTVideoPlayer()) {
                    omManager.createVideoSession(this.mraidInterstitialViewController.getWebView(),
                            this.mraidInterstitialViewController.getCloseButton(),
                            MWXSettings.SDK_VERSION);
                    omManager.startVideoSession();
                } else {
                    omManager.createDisplaySession(this.mraidInterstitialViewController.getWebView(), MWXSettings.SDK_VERSION);
                    omManager.startDisplaySession(this.mraidInterstitialViewController.getWebView(), this.mraidInterstitialViewController.getCloseButton());
                }
            }
        }
    }

    @Override
    public void onFailed(MraidInterstitialViewController mraidInterstitialViewController) {
        // Errors from stopFailTimer are swallowed so the failure still reaches the listener.
        try {
            if (this.mraidInterstitialViewController != null) {
                this.mraidInterstitialViewController.stopFailTimer();
            }
        } catch (Throwable e) {
        }

        // The method's parameter is ignored; the field is what gets destroyed. Below KitKat only
        // the listener is told and no state is reset.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (this.listener != null) {
                this.listener.onInterstitialFailed(this);
            }
            return;
        }

        // Destroys the controller and clears the request, response and ready flag before
        // notifying, so isAdReady is false inside onInterstitialFailed.
        synchronized (this) {
            if (this.mraidInterstitialViewController != null) {
                this.mraidInterstitialViewController.destroy();
                this.mraidInterstitialViewController = null;
            }
            requestHandler = null;
            adResponse = null;
            adReady = false;
            if (listener != null) {
                listener.onInterstitialFailed(this);
            }
        }
    }

    @Override
    public void onShow(MraidInterstitialViewController mraidInterstitialViewController) {
        if (listener != null) {
            listener.onInterstitialShow(this);
        }
    }

    @Override
    public void onShown(MraidInterstitialViewController mraidInterstitialViewController) {

        // A call off the main thread is only logged; processing continues.
        if (Looper.getMainLooper().getThread().getId() != Thread.currentThread().getId()) {
            Log.d("MWX2", "onShown not on main thread");
        }

        if (adResponse != null) {
            // Fires the impression tracker with the shared user agent. A tracker failure is only
            // logged.
            final String impressionTracker = adResponse.getImpressionTrackingUrl();
            TrackerRequestHandler.track(impressionTracker, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                @Override
                public void processTrackerResponse(String response) {
                    // nothing to do here
                }

                @Override
                public void processTrackerError(Throwable error) {
                    Log.d("MWX2", String.format(Locale.US, "failed to log impression %s", impressionTracker));
                }
            });

            if(omManager != null) {
                // The OM impression type follows the same VAST flag that chose the session type in
                // onLoaded.
                if (adResponse.getVASTVideoPlayer()) {
                    omManager.recordNativeImpressionEvent();
                } else {
                    omManager.recordWebImpressionEvent();
                }
            }

            if(adResponse.getVASTVideoPlayer()) {
                MWXContextualParamsUtil.setLastVastClickType(0);
                MWXContextualParamsUtil.setLastVastSkip(1);
            }
        }

        // Uses the parameter, not the field. impression() passes null, so bidder impressions fire
        // the trackers but do not call onInterstitialShown.
        if (listener != null && mraidInterstitialViewController != null) {
            listener.onInterstitialShown(Interstitial.this);
        }
    }

    @Override
    public void onClick(MraidInterstitialViewController mraidInterstitialViewController) {
        // The click tracker fires whenever a response exists, whichever path is in use.
        if (adResponse != null) {
            final String clickTracker = adResponse.getClickTrackingUrl();
            TrackerRequestHandler.track(clickTracker, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                @Override
                public void processTrackerResponse(String response) {
                    // nothing to do
                }

                @Override
                public void processTrackerError(Throwable error) {
                    Log.d("MWX2", String.format(Locale.US, "failed to log click tracker %s", clickTracker));
                }
            });
        }

        // As in onShown, click() passes null, so bidder clicks are tracked but not forwarded to
        // the listener.
        if (listener != null && mraidInterstitialViewController != null) {
            listener.onInterstitialClicked(Interstitial.this);
        }
    }

    @Override
    public void onDismiss(MraidInterstitialViewController mraidInterstitialViewController) {
        if (adResponse != null) {
            // Only null is skipped. An empty tracker value, such as the "" loadAdPayload stores
            // for a missing header, is still passed to track.
            if (adResponse.getMWX2TrackerUrl() != null) {
                final String mwx2Tracker = adResponse.getMWX2TrackerUrl();
                TrackerRequestHandler.track(mwx2Tracker, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                    @Override
                    public void processTrackerResponse(String response) {
                        // nothing to do
                    }

                    @Override
                    public void processTrackerError(Throwable error) {
                        Log.d("MWX2", String.format(Locale.US, "failed to dismiss %s", mwx2Tracker));
                    }
                });
            }
        }

        // Resets the state under the lock so a show or load on another thread does not see a
        // half-cleared ad.
        synchronized (this) {
            adReady = false;

            if (this.mraidInterstitialViewController != null) {
                this.mraidInterstitialViewController.destroy();
                this.mraidInterstitialViewController = null;
            }

            requestHandler = null;
            adResponse = null;
        }
    }

    @Override
    public void onDismissed(MraidInterstitialViewController mraidInterstitialViewController) {
        // Listener notification happens here. dismissed() calls onDismiss first, so the tracker
        // reads adResponse before onDismiss clears it.
        adReady = false;
        if (listener != null) {
            listener.onInterstitialDismissed(this);
        }
    }

    @Override
    public void onBridge(MraidInterstitialViewController mraidViewController, String bridgeType, Map<String, String> bridgeDictionary) {
        // Only these two bridge types change the close button; any other type is ignored.
        if (bridgeType.equals("MNHideClose")) {
            mraidViewController.hideCloseButton();
        } else if (bridgeType.equals("MNUnhideClose")) {
            mraidViewController.showCloseButton();
        }
    }

    public void impression() {
        // Routes a bidder impression through onShown with a null controller.
        onShown(null);
    }

    public void click() {
        onClick(null);
    }

    public void dismissed() {
        // Runs both halves of the MRAID dismissal in the order the controller would.
        onDismiss(null);
        onDismissed(null);
    }

    public void fail(String reason) {
        try {
            // With no response there is no fail URL. It returns early without calling onFailed, so
            // the listener is not told.
            if (adResponse == null) {
                Log.e("MWX2", "adResponse is null handling fail");
                return;
            }

            final String mwx2Fail = adResponse.getMWX2FailUrl();
            if (mwx2Fail != null && !mwx2Fail.isEmpty()) {
                String failUrl = mwx2Fail;
                // The reason is URL-encoded and appended with "&". For example "no fill" adds
                // "&failreason=no%20fill".
                if (reason != null) {
                    failUrl += "&failreason=" + Uri.encode(reason);
                }

                TrackerRequestHandler.track(failUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                    @Override
                    public void processTrackerResponse(String response) {
                        // nothing to do
                    }

                    @Override
                    public void processTrackerError(Throwable error) {
                        Log.e("MWX2", "Error sending fail url: " + error.toString());
                    }
                });
            }
            // Called whether or not a fail URL was present, so state is reset and the listener
            // gets onInterstitialFailed.
            onFailed(null);

        } catch(Throwable t) {
            t.printStackTrace();
        }
    }


    // full screen codes
    public void fullScreenDismiss() {
        try {
            dismissed();
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    public void fullScreenClick() {
        try {
            click();
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    public void fullScreenReward() {
        // nothing for non rewarded ads
    }

    public void fullScreenLoadError(String message) {
        // Bidder load errors go through fail() so the fail URL is tracked with the message as the
        // reason.
        fail(message);
    }

    public void fullScreenLoadSuccess() {
        // Passes the current controller so onLoaded's null check decides whether the load counts.
        onLoaded(mraidInterstitialViewController);
    }

    public void fullScreenDisplayError(String message) {
        try {
            // The message is ignored; a display error is treated as a dismissal.
            dismissed();
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Placeholder handler that only logs; loadAd's anonymous subclass overrides both methods.
     */
    private class InterstitialAdResponseHandler implements AdResponseHandler {
        @Override
        public void processResponse(AdResponse response) {
            Log.e("MWX2", "failed to overrride processResponse");
        }

        @Override
        public void processError(AdResponse response) {
            Log.e("MWX2", "failed to overrride processError");
        }
    }

    //
    // Bidding support
    //

    private void fireURL(String url) {
        try {
            // Suspected unreplaced macros are only logged; the URL is still fired.
            if (anyMacros(url)) {
                Log.e("MWX2", "*** possible unreplaced macros detected");
            }

            TrackerRequestHandler.track(url, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                @Override
                public void processTrackerResponse(String s) {
                }

                @Override
                public void processTrackerError(Throwable throwable) {
                    Log.e("MWX2", "*** Error sending url: " + throwable.toString());
                }
            });

        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    private String replaceMacro(String inurl, String key, String macro) {
        String macroReplace = "${" + key + "}";
        // Replaces every "${key}" with the URL-encoded value. For example "p=${AUCTION_PRICE}"
        // with "1.25" gives "p=1.25".
        return inurl.replace(macroReplace, Uri.encode(macro));
    }

    private boolean anyMacros(String inurl) {
        // Checks only that "${" and "}" each appear somewhere, not that they form a pair. "a}b${"
        // also returns true.
        return inurl.indexOf("${") != -1 && inurl.indexOf("}") != -1;
    }

    public void sendLoss(String price) {
        try {
            Log.i("MWX2", "*** sendLoss price=" + price);

            if (winLossSent) {
                Log.e("MWX2","duplicate loss");
                return;
            }

            // A loss is reported only for a ready ad with a response.
            if (!isAdReady()) {
                Log.e("MWX2","loss ad not ready");
                return;
            }

            // Set before the nurl check, so a response without an nurl still uses up the one
            // allowed notice.
            winLossSent = true;

            if (adResponse != null) {
                String nurl = adResponse.getnurl();
                if (nurl == null) {
                    return;
                }

                // Fills the loss macros: fixed loss code 102, and the given price used both as the
                // auction price and as the minimum to win.
                nurl = replaceMacro(nurl, "AUCTION_LOSS", "102");
                nurl = replaceMacro(nurl, "AUCTION_MBR", "1");
                nurl = replaceMacro(nurl, "AUCTION_PRICE", price);
                nurl = replaceMacro(nurl, "AUCTION_MIN_TO_WIN", price);
                nurl = replaceMacro(nurl, "AUCTION_CURRENCY", "USD");

                fireURL(nurl);
            }

        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    public void sendWin(String price, String minToWin) {
        try {
            Log.i("MWX2", "*** sendWin price=" + price + " mtw=" + minToWin);

            if (winLossSent) {
                Log.e("MWX2","duplicate win");
                return;
            }

            // Same checks as sendLoss, and it shares the same one-time flag.
            if (!isAdReady()) {
                Log.e("MWX2","win ad not ready");
                return;
            }

            winLossSent = true;

            if (adResponse != null) {
                String nurl = adResponse.getnurl();
                if (nurl == null) {
                    return;
                }

                // A win sets the loss macro to "0". Unlike sendLoss, the minimum to win comes from
                // its own argument.
                nurl = replaceMacro(nurl, "AUCTION_LOSS", "0");
                nurl = replaceMacro(nurl, "AUCTION_MBR", "1");
                nurl = replaceMacro(nurl, "AUCTION_PRICE", price);
                nurl = replaceMacro(nurl, "AUCTION_MIN_TO_WIN", minToWin);
                nurl = replaceMacro(nurl, "AUCTION_CURRENCY", "USD");

                fireURL(nurl);
            }


        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    public String getMinToWin() {
        // Returns the response's MTW value, or null when no response is held.
        if (adResponse != null) {
            return adResponse.getMTW();
        }

        return null;
    }
}

/*
 * Loads and shows a rewarded full-screen ad for one ad unit, and reports progress to an
 * MWXRewardableListener. loadAd requests an ad, and loadAdPayload parses a ready JSON payload into
 * a DefaultAdResponse. Either way the response goes to one of two paths: a full-screen bidder,
 * chosen by flags on the response, or an MRAID interstitial controller that loads the HTML body.
 * Callbacks from the controller and from the bidder meet in onLoaded, onFailed, onShown, onClick
 * and onDismissed. These fire trackers, update the shared adReady, adResponse and controller
 * fields, and pay the reward stored in rewardType and rewardAmount when the ad is dismissed. A
 * listener set before loading receives every callback, and showAd does something only after a
 * bidder exists or onLoaded has set adReady.
 */
package com.cyreno.mwx2.internal;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.cyreno.mwx2.MWXReward;
import com.cyreno.mwx2.MWXRewardable;
import com.cyreno.mwx2.MWXRewardableListener;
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

@SuppressWarnings("unused")
public class Rewardable extends MWXRewardable implements MraidInterstitialListener, MWFullScreenBidderListener {

    /**
     * Holder class whose map is created by the JVM the first time getRewardable or exists touches
     * it; it keeps one instance per ad unit id.
     */
    private static class Singleton {
        private static final Map<String, Rewardable> rewardableMap = new HashMap<>();
    }

    /**
     * Always builds a new instance and stores the passed context globally in MWXSettings first. A
     * second call with the same id replaces the earlier map entry, and this class never removes
     * entries.
     */
    public static Rewardable getRewardable(Context activityContext, String adUnitId, Map<String, String> parameters) {
        MWXSettings.context = activityContext;

        Rewardable rewardable = new Rewardable(activityContext, adUnitId, parameters);
        Singleton.rewardableMap.put(adUnitId, rewardable);
        return rewardable;
    }

    /**
     * True for any id ever passed to getRewardable, because the map is never cleared here.
     */
    public static boolean exists(String id) {
        return Singleton.rewardableMap.containsKey(id);
    }

    /**
     * Holds the application context, so the instance keeps no reference to the calling activity;
     * omManager still gets the context that was passed in.
     */
    private final Context context;
    private String adUnitId;
    private MWXFullScreenBidder fullScreenBidder;
    private AdResponse adResponse;
    private MWXRewardableListener listener;
    private DefaultRequestHandler requestHandler;
    private Map<String, String> parameters;
    /**
     * Pending reward, paid in onDismissed when rewardType is non-null and then cleared. It is set
     * by the HTML default in processResponse, by the MWX2Reward bridge message or by
     * fullScreenReward.
     */
    private String rewardType;
    private String rewardAmount;
    /**
     * True only between onLoaded and the next failure, dismissal or cleanup; it gates showing on
     * the MRAID path.
     */
    private boolean adReady;
    private MraidInterstitialViewController mraidInterstitialViewController;
    private String hostname;
    private boolean video;
    MWX2OMManager omManager;
    /**
     * Set to this in loadAd so that the anonymous response handler can pass this instance to the
     * bidder's init.
     */
    private Rewardable loadInstance;

    /**
     * Does not register the instance in the map; only getRewardable does.
     */
    public Rewardable(Context context, String adUnitId, Map<String, String> parameters) {
        this.context = context.getApplicationContext();
        this.adUnitId = adUnitId;
        this.parameters = parameters;
        omManager = new MWX2OMManager(context);
    }

    @Override
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public void setListener(MWXRewardableListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isAdReady() {
        return adReady;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    /**
     * Any Throwable thrown synchronously by the load is printed rather than passed to the caller.
     */
    @Override
    public void loadAd() {
        try {
            loadAd(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void loadAdFromActivity(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        });
    }

    /**
     * Expects every element to be a one-key object, for example
     * [{"X-Adtype":"html"},{"X-CreativeId":"42"}], which becomes two map entries. Only the first
     * key of each object is read, and a repeated key overwrites the earlier value. A JSONException
     * stops the loop and returns the pairs collected so far.
     */
    private HashMap convertjsonArrayToMap(JSONArray jsonArray){

        HashMap returnObj = new HashMap<String, String>();
        JSONObject obj;
        String key;

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                obj = (JSONObject) jsonArray.get(i);

                key = obj.keys().next();
                returnObj.put(key, obj.getString(key));
            }

        }catch (JSONException e) {
            e.printStackTrace();
        }
        return returnObj;
    }

    /**
     * A missing header becomes "", so the equals checks and setters in loadAdPayload never get
     * null from this lookup.
     */
    private String getMapValue(HashMap<String, String> map, String key){
        String returnValue = map.get(key);
        if(returnValue == null) returnValue = "";
        return returnValue;
    }


    /**
     * processPayload needs fullScreenBidder to be set already. It runs later on the UI thread, so
     * the try here only guards posting the task.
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
     * Only the first entry of "ads" is used, and header names are matched exactly as they appear
     * in the JSON. A missing "ads" or "headers" array throws, which reaches the catch below.
     */
    @Override
    public void loadAdPayload(String payload) {
        try {
            // Reuses an existing controller and creates one only when none exists yet.
            if(mraidInterstitialViewController == null)
                mraidInterstitialViewController = new MraidInterstitialViewController(context, this, omManager);

            JSONObject adResponsePayload = new JSONObject(payload);
            DefaultAdResponse defaultAdResponse = new DefaultAdResponse();
            JSONArray adsJSONArray = adResponsePayload.getJSONArray("ads");
            JSONObject firstAdJSON = adsJSONArray.getJSONObject(0);
            HashMap <String,String> adResponseJSONHeadersMap = convertjsonArrayToMap(firstAdJSON.getJSONArray("headers"));

            // The URL is empty, so processAd derives the base URL for loadHtml from an empty Uri.
            defaultAdResponse.setUrl("");

            defaultAdResponse.setClickTrackingUrl(getMapValue(adResponseJSONHeadersMap,"X-Clickthrough"));
            defaultAdResponse.setImpressionTrackingUrl(getMapValue(adResponseJSONHeadersMap,"X-Imptracker"));
            defaultAdResponse.setMWX2TrackerUrl(getMapValue(adResponseJSONHeadersMap,"X-MWX-Tracker"));

            defaultAdResponse.setMWX2FailUrl(getMapValue(adResponseJSONHeadersMap,"X-Failurl"));

            defaultAdResponse.setMWX2AdTimeout(getMapValue(adResponseJSONHeadersMap,"X-AdTimeout"), MWXContextualParamsUtil.AdType.MWX_REWARDED);

            defaultAdResponse.setAdType(getMapValue(adResponseJSONHeadersMap,"X-Adtype"));

            // Only the exact string "1" enables a flag; an absent header, read as "", leaves it
            // false. The same rule applies to the other "1" checks below.
            if((getMapValue(adResponseJSONHeadersMap,"X-Precacherequired").equals("1")))
                defaultAdResponse.setPrecacheRequired(true);
            else
                defaultAdResponse.setPrecacheRequired(false);

            if((getMapValue(adResponseJSONHeadersMap,"X-Vastvideoplayer").equals("1")))
                defaultAdResponse.setVASTVideoPlayer(true);
            else
                defaultAdResponse.setVASTVideoPlayer(false);

            defaultAdResponse.setMWXNativeBrowserClick(getMapValue(adResponseJSONHeadersMap,"MWX-Native-Browser-Click"));

            // Either custom event class name marks the response with setFANAd, and only then is
            // the class data header copied as custom data.
            if(getMapValue(adResponseJSONHeadersMap,"X-Custom-Event-Class-Name").equals("com.cyreno.mwx.FacebookInterstitial") ||
                    getMapValue(adResponseJSONHeadersMap,"X-Custom-Event-Class-Name").equals("com.mopub.mobileads.FacebookInterstitial")){
                defaultAdResponse.setFANAd(true);
                defaultAdResponse.setCustomData(getMapValue(adResponseJSONHeadersMap,"X-Custom-Event-Class-Data"));
            }
            else {
                defaultAdResponse.setFANAd(false);
            }

            defaultAdResponse.setCreativeId(getMapValue(adResponseJSONHeadersMap,"X-CreativeId"));

            defaultAdResponse.setRewardedCurrencyData(getMapValue(adResponseJSONHeadersMap,"x-rewarded-currencies"));

            if(getMapValue(adResponseJSONHeadersMap,"X-MWX-Enable-Om-Viewability").equals("1")) {
                defaultAdResponse.setOMEnabled(true);
            } else {
                defaultAdResponse.setOMEnabled(false);
            }

            defaultAdResponse.setOMVendorValues(getMapValue(adResponseJSONHeadersMap,"X-MWX-Om-Vendor-Values"));

            if((getMapValue(adResponseJSONHeadersMap,"X-Precacherequired").equals("1")))
                defaultAdResponse.setPrecacheRequired(true);
            else
                defaultAdResponse.setPrecacheRequired(false);

            // optString yields "" when the ad has no "payload" key.
            defaultAdResponse.setResponse(firstAdJSON.optString("payload"));
            // Routes the built response to a bidder or to the controller, the same way a network
            // response is routed.
            processAd(defaultAdResponse);
        } catch (Throwable e) {
            // Reached mainly on parse errors, because processAd catches its own exceptions;
            // onFailed tears down the controller and notifies the listener.
            onFailed(mraidInterstitialViewController);
            e.printStackTrace();
        }
    }

    @Override
    public void loadAd(Map<String, String> extraParams) {
        // Below KitKat the load fails at once through onFailed, which on that branch only notifies
        // the listener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            onFailed(null);
            return;
        }
        synchronized (this) {
            // An existing handler is only logged; the assignment below replaces it.
            if (requestHandler != null) {
                android.util.Log.e("MWX2", "rewardable requestHandler is not null");
            }
            // Joins parameters as "key:value" pairs separated by commas, for example {age=30, g=m}
            // gives "age:30,g:m" in the map's iteration order. A comma goes before an entry only
            // when the builder is not empty.
            StringBuilder sb = new StringBuilder();
            if (parameters != null) {
                for (String key : parameters.keySet()) {
                    sb.append(
                            String.format(
                                    Locale.US,
                                    "%s%s:%s",
                                    (sb.length() > 0) ? "," : "",
                                    key,
                                    parameters.get(key)));
                }
            }
            AdRequestUrlBuilder adRequestUrlBuilder = new AdRequestUrlBuilder(
                    context,
                    hostname,
                    adUnitId,
                    sb.toString());

            adRequestUrlBuilder.setExtraParams(extraParams);

            loadInstance = this;

            // Every load replaces the controller reference with a new one flagged as rewarded.
            mraidInterstitialViewController = new MraidInterstitialViewController(context, this, omManager);
            mraidInterstitialViewController.rewarded = true;

            requestHandler = new DefaultRequestHandler(
                    adRequestUrlBuilder,
                    new AdResponseHandler() {
                        @Override
                        public void processResponse(AdResponse adResponse) {
                            try {
                                android.util.Log.d("MWX2", String.format(Locale.US, "requested rewarded ad %s", adResponse.getUrl()));
                                // Stored so that trackers, OM setup and reward lookup later read
                                // this response.
                                Rewardable.this.adResponse = adResponse;

                                video = adResponse.getVASTVideoPlayer();

                                // Plain HTML ads, which are neither video nor a bidder type, get a
                                // default reward of "Dollar"/"1" at once, so dismissal pays it
                                // even without a bridge message. Video and bidder ads wait for
                                // MWX2Reward or fullScreenReward.
                                if(!video && !adResponse.isFANAd() && !adResponse.isUnityAd() &&
                                    !adResponse.isVungleAd() && !adResponse.isGoogleAd()) {

                                    rewardType = "Dollar";
                                    rewardAmount = "1";
                                }

                                // Cleared first, then at most one bidder is chosen in the fixed
                                // order FAN, Unity, Vungle, Google.
                                fullScreenBidder = null;
                                if (adResponse.isFANAd()) {
                                    fullScreenBidder = new MWXFANFullScreen();
                                }
                                else if (adResponse.isUnityAd()) {
                                    fullScreenBidder = new MWXUnityFullScreen();
                                }
                                else if (adResponse.isVungleAd()) {
                                    fullScreenBidder = new MWXVungleFullScreen();
                                }
                                else if (adResponse.isGoogleAd()) {
                                    fullScreenBidder = new MWXGoogleFullScreen();
                                }

                                if(fullScreenBidder != null) {
                                    // The bidder gets this instance, unityActivity, the response
                                    // body and the placement. Its outcome comes back through the
                                    // fullScreen callbacks below.
                                    fullScreenBidder.init(loadInstance, unityActivity, adResponse.getResponse(), adResponse.getPlacement(), true);
                                    loadBidderPayload(unityActivity);
                                }
                                else {
                                    Uri uri = Uri.parse(adResponse.getUrl());

                                    // The controller may have been cleared by onFailed, onDismiss
                                    // or cleanup before the response arrives; the response is then
                                    // dropped with only a log line.
                                    if(mraidInterstitialViewController == null) {
                                        android.util.Log.d("MWX2", "mraidInterstitialViewController is null");
                                        return;
                                    }

                                    mraidInterstitialViewController.setMwxNativeBrowserClick(adResponse.getMWXNativeBrowserClick());

                                    // The controller reports the result later through onLoaded or
                                    // onFailed, using the fail URL, timeout and precache flag
                                    // given here.
                                    mraidInterstitialViewController.loadHtml(adResponse.getResponse(),
                                            String.format(Locale.US, "%s://%s:%s", uri.getScheme(), uri.getHost(), uri.getPort()),
                                            adResponse.getMWX2FailUrl(), adResponse.getMWX2AdTimeout(), adResponse.getPrecacheRequired());
                                }

                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void processError(AdResponse adResponse) {
                            android.util.Log.d("MWX2", String.format(Locale.US, "failed to request ad %s", adResponse.getUrl()));
                            // Passes the current controller, but onFailed ignores its argument and
                            // works on the field.
                            onFailed(mraidInterstitialViewController);
                        }
                    }, MWXContextualParamsUtil.AdType.MWX_REWARDED);

            // Cleared before the request runs, so getAdResponse returns null until processResponse
            // stores the new response.
            adResponse = null;

            requestHandler.setBidderInfo(bidderInfo);
            requestHandler.execute(RequestData.getInstance(context));
        }
    }

    /**
     * Releases the bidder and drops the other references; the controller is not destroyed here,
     * only set to null. Later OM calls check omManager for null and are skipped.
     */
    @Override
    public void cleanup() {
        if(fullScreenBidder != null) {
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

    @Override
    public AdResponse getAdResponse() {
        return adResponse;
    }

    /**
     * Bidder path: a successful display counts as an impression, and a failed display is treated
     * as a dismissal, which pays any pending reward. MRAID path: nothing happens unless adReady is
     * set.
     */
    @Override
    public void showAd() {
        synchronized (this) {
            if(fullScreenBidder != null) {
                if(fullScreenBidder.display())
                    impression();
                else
                    dismissed();
            } else {
                if (adReady) {
                    mraidInterstitialViewController.show();
                }
            }
        }
    }

    /**
     * Same branching as showAd, but display runs on the UI thread. The adReady check runs on the
     * calling thread without taking the lock.
     */
    public void showAdFromActivity(final Activity activity) {

        if(fullScreenBidder != null) {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (fullScreenBidder.display())
                        impression();
                    else
                        dismissed();

                }
            });

        }
        else {
            if (adReady) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mraidInterstitialViewController.show();
                    }
                });
            }
        }
    }

    /**
     * Routes a response the same way processResponse does. It sets no default reward, so payload
     * ads are rewarded only through a bridge message or fullScreenReward.
     */
    private void processAd(final AdResponse adResponse) {
        try {
            android.util.Log.d("MWX2", String.format(Locale.US, "requested rewarded ad %s", adResponse.getUrl()));
            this.adResponse = adResponse;
            Uri uri = Uri.parse(adResponse.getUrl());

            fullScreenBidder = null;
            if (adResponse.isFANAd()) {
                fullScreenBidder = new MWXFANFullScreen();
            }
            else if (adResponse.isUnityAd()) {
                fullScreenBidder = new MWXUnityFullScreen();
            }
            else if (adResponse.isVungleAd()) {
                fullScreenBidder = new MWXVungleFullScreen();
            }
            else if (adResponse.isGoogleAd()) {
                fullScreenBidder = new MWXGoogleFullScreen();
            }

            if(fullScreenBidder != null) {
                fullScreenBidder.init(this, unityActivity, adResponse.getResponse(), adResponse.getPlacement(), true);
                loadBidderPayload(unityActivity);
            }
            else {
                if(mraidInterstitialViewController == null) {
                    android.util.Log.d("MWX2", "mraidInterstitialViewController is null");
                    return;
                }

                mraidInterstitialViewController.setMwxNativeBrowserClick(adResponse.getMWXNativeBrowserClick());
                mraidInterstitialViewController.loadHtml(adResponse.getResponse(),
                            String.format(Locale.US, "%s://%s:%s", uri.getScheme(), uri.getHost(), uri.getPort()),
                            adResponse.getMWX2FailUrl(), adResponse.getMWX2AdTimeout(), adResponse.getPrecacheRequired());
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public MraidInterstitialViewController getMraidViewController() {
        return mraidInterstitialViewController;
    }

    /**
     * Stops the fail timer and marks the ad ready, then notifies the listener before any OM setup.
     * OM starts only if the response enables viewability and a controller still exists. A VAST
     * video gets a video session and any other ad a display session, both on the controller's web
     * view and close button. fullScreenLoadSuccess also ends up here.
     */
    @Override
    public void onLoaded(final MraidInterstitialViewController mraidInterstitialViewController) {
        try {

            synchronized (this) {
                if (Rewardable.this.mraidInterstitialViewController != null) {
                    Rewardable.this.mraidInterstitialViewController.stopFailTimer();
                }

                adReady = true;
                if (listener != null) {
                    listener.onRewardableLoaded(Rewardable.this);
                }

                if(Rewardable.this.mraidInterstitialViewController == null)
                    return;

                if (adResponse != null && adResponse.getMWX2EnableOMViewability()) {

                    if (omManager != null) {
                        omManager.setOmEnabled(adResponse.getMWX2EnableOMViewability());
                        omManager.setVendorValues(adResponse.getOMVendorValues());
                        omManager.setAdType(adResponse.getAdType());
                        omManager.activate();
                        if (adResponse.getVASTVideoPlayer()) {
                            omManager.createVideoSession(Rewardable.this.mraidInterstitialViewController.getWebView(), Rewardable.this.mraidInterstitialViewController.getCloseButton(), MWXSettings.SDK_VERSION);
                            omManager.startVideoSession();
                        } else {
                            omManager.createDisplaySession(Rewardable.this.mraidInterstitialViewController.getWebView(), MWXSettings.SDK_VERSION);
                            omManager.startDisplaySession(Rewardable.this.mraidInterstitialViewController.getWebView(), Rewardable.this.mraidInterstitialViewController.getCloseButton());
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignores its argument. Stopping the timer is best effort, and an error there is swallowed so
     * that the listener is still notified.
     */
    @Override
    public void onFailed(MraidInterstitialViewController mraidInterstitialViewController) {
        try {
            if (Rewardable.this.mraidInterstitialViewController != null) {
                Rewardable.this.mraidInterstitialViewController.stopFailTimer();
            }
        } catch (Throwable ignored) {
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (listener != null) {
                listener.onRewardableFailed(Rewardable.this);
            }
            return;
        }
        // Under the same lock as loading and showing, destroys the controller and clears the
        // request, response and ready state before reporting the failure.
        synchronized (Rewardable.this) {
            if (Rewardable.this.mraidInterstitialViewController != null) {
                Rewardable.this.mraidInterstitialViewController.destroy();
                Rewardable.this.mraidInterstitialViewController = null;
            }
            requestHandler = null;
            adResponse = null;
            adReady = false;

            if (listener != null) {
                listener.onRewardableFailed(Rewardable.this);
            }
        }
    }

    @Override
    public void onShow(MraidInterstitialViewController mraidInterstitialViewController) {
        if (listener != null) {
            listener.onRewardableShow(Rewardable.this);
        }
    }

    /**
     * Also reached through impression() on the bidder path, with a null argument. The listener is
     * notified even when no response is stored.
     */
    @Override
    public void onShown(MraidInterstitialViewController mraidInterstitialViewController) {
        // Log the impression
        if (adResponse != null) {
            final String impressionUrl = adResponse.getImpressionTrackingUrl();
            TrackerRequestHandler.track(impressionUrl,
                    RequestData.getInstance(context).getUserAgent(),
                    new TrackerResponseHandler() {
                        @Override
                        public void processTrackerResponse(String response) {
                            android.util.Log.d("MWX2", String.format(Locale.US, "logged impression %s", impressionUrl));
                        }

                        @Override
                        public void processTrackerError(Throwable e) {
                            android.util.Log.d("MWX2", String.format(Locale.US, "failed to log impression %s", impressionUrl));
                        }
                    });

            if(this.omManager != null) {
                if (adResponse.getVASTVideoPlayer()) {
                    // VAST video ads record a native impression and all other ads a web
                    // impression, matching the session type chosen in onLoaded.
                    this.omManager.recordNativeImpressionEvent();
                } else {
                    this.omManager.recordWebImpressionEvent();
                }
            }

            if (adResponse.getVASTVideoPlayer()) {
                // After a VAST impression, stores 0 as the last click type and 1 as the skip value
                // in MWXContextualParamsUtil.
                MWXContextualParamsUtil.setLastVastClickType(0);
                MWXContextualParamsUtil.setLastVastSkip(1);
            }
        }

        // listener callback
        if (listener != null) {
            listener.onRewardableShown(Rewardable.this);
        }
    }

    @Override
    public void onClick(MraidInterstitialViewController mraidInterstitialViewController) {
        // Log the click tracker
        if (adResponse != null) {
            final String clickTrackingUrl = adResponse.getClickTrackingUrl();
            // Click tracker failures are only logged, and a success does nothing.
            TrackerRequestHandler.track(clickTrackingUrl,
                    RequestData.getInstance(context).getUserAgent(),
                    new TrackerResponseHandler() {
                        @Override
                        public void processTrackerResponse(String response) {
                        }

                        @Override
                        public void processTrackerError(Throwable e) {
                            android.util.Log.d("MWX2", String.format(Locale.US, "failed to log click tracker %s", clickTrackingUrl));
                        }
                    });
        }

        // listener callback
        if (listener != null) {
            listener.onRewardableClicked(Rewardable.this);
        }
    }

    /**
     * Clears state under the lock but neither notifies the listener nor touches the reward;
     * onDismissed does both. Whichever of the two runs first destroys the controller, and the
     * other then finds null.
     */
    @Override
    public void onDismiss(MraidInterstitialViewController mraidInterstitialViewController) {
        synchronized (Rewardable.this) {
            adReady = false;
            if (Rewardable.this.mraidInterstitialViewController != null) {
                Rewardable.this.mraidInterstitialViewController.destroy();
                Rewardable.this.mraidInterstitialViewController = null;
            }
            requestHandler = null;
            adResponse = null;
        }
    }

    /**
     * The listener gets the dismissal first and then the reward. Clearing the reward afterwards
     * pays it at most once per load; for example, the HTML default pays MWXReward("Dollar", "1").
     */
    @Override
    public void onDismissed(MraidInterstitialViewController mraidInterstitialViewController) {
        adReady = false;
        if (listener != null) {
            // listener callback
            listener.onRewardableDismissed(Rewardable.this);

            // Award the user with the reward, if the ad earned one. Return a reward.
            if (rewardType != null) {
                listener.onRewardableRewardUser(Rewardable.this, new MWXReward(rewardType, rewardAmount));
            }
        }

        rewardType = null;
        rewardAmount = null;
        if (Rewardable.this.mraidInterstitialViewController != null) {
            Rewardable.this.mraidInterstitialViewController.destroy();
            Rewardable.this.mraidInterstitialViewController = null;
        }
        requestHandler = null;
        adResponse = null;
    }

    /**
     * MNHideClose and MNUnhideClose act on the controller passed in. MNReward pays the listener at
     * once with the params "type" and "amount". MWX2Reward only records the reward from the stored
     * response, to be paid on dismissal.
     */
    @Override
    public void onBridge(MraidInterstitialViewController mraidInterstitialViewController, String message, Map<String, String> params) {
        if (message.equals("MNHideClose")) {
            mraidInterstitialViewController.hideCloseButton();
        } else if (message.equals("MNUnhideClose")) {
            mraidInterstitialViewController.showCloseButton();
        } else if (message.equals("MNReward")) {
            if (params != null) {
                if (listener != null) {
                    listener.onRewardableRewardUser(Rewardable.this, new MWXReward(
                            params.get("type"),
                            params.get("amount")));
                }
            }
        } else if (message.equals("MWX2Reward")) {
            // Clears the controller's rewarded flag once the creative reports that the reward was
            // earned.
            if(mraidInterstitialViewController != null) mraidInterstitialViewController.rewarded = false;
            rewardType = adResponse.getRewardedCurrencyType();
            rewardAmount = adResponse.getRewardedCurrencyAmount();
            // let's set rewardType if nothing is set
            if(rewardType == null || rewardType.isEmpty()){
                 rewardType = "Dollar";
            }

            // let's set rewardAmount if nothing is set
            if(rewardAmount == null || rewardAmount.isEmpty()){
                rewardAmount = "1";
            }
        }
    }

    /**
     * Lets bidder callbacks reuse the controller handlers, which accept a null controller.
     */
    public void impression() {
        onShown(null);
    }

    public void click() {
        onClick(null);
    }

    public void dismissed() {
        onDismissed(null);
    }

    /**
     * With no stored response, returns after logging and never calls onFailed. Otherwise fires the
     * fail URL tracker when it is non-empty, ignores the tracker's outcome and then fails the
     * load.
     */
    public void fail() {
        try {
            if (adResponse == null) {
                android.util.Log.e("MWX2", "adResponse is null handling fail");
                return;
            }
            String mwx2FailUrl = adResponse.getMWX2FailUrl();
            if (mwx2FailUrl != null && !mwx2FailUrl.isEmpty()) {
                TrackerRequestHandler.track(mwx2FailUrl,
                        RequestData.getInstance(context).getUserAgent(),
                        new TrackerResponseHandler() {
                            @Override
                            public void processTrackerResponse(String response) {
                            }

                            @Override
                            public void processTrackerError(Throwable e) {
                            }
                        });
            }
            onFailed(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void fullScreenDismiss() {

        try {
            dismissed();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void fullScreenClick() {

        try {
            click();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void fullScreenLoadError(String message) {

        // A bidder load error takes the same route as a failure reported by the ad, including the
        // fail URL tracker.
        fail();
    }

    @Override
    public void fullScreenLoadSuccess() {

        // Passes the controller field, which may still be set from loadAd, so onLoaded can also
        // run the OM setup on the bidder path.
        onLoaded(mraidInterstitialViewController);
    }

    @Override
    public void fullScreenDisplayError(String message) {

        try {
            // A display error counts as a dismissal, so any recorded reward is still paid.
            dismissed();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a stored response, the earlier values are kept. Empty or null values fall back to
     * defaults, for example type "" with amount "5" becomes ("Dollar", "5").
     */
    @Override
    public void fullScreenReward() {
        if(adResponse != null) {
            rewardType = adResponse.getRewardedCurrencyType();
            rewardAmount = adResponse.getRewardedCurrencyAmount();
        }

        // let's set rewardType if nothing is set
        if(rewardType == null || rewardType.isEmpty()){
            rewardType = "Dollar";
        }

        // let's set rewardAmount if nothing is set
        if(rewardAmount == null || rewardAmount.isEmpty()){
            rewardAmount = "1";
        }
    }
}

/*
 * Keeps OMID sessions for one ad: activate() turns OMID on once per process, and the download task
 * fills the shared JavaScript that native video sessions need. A display ad goes
 * createDisplaySession, startDisplaySession, recordWebImpressionEvent, endDisplaySession, with the
 * stored context and configuration carrying data from the first call to the second. A video ad
 * goes createVideoSession, startVideoSession, recordNativeImpressionEvent and fireVideoEvent, then
 * endVideoSession, all sharing the session, mediaEvents and the playback flags. The activation
 * flag, the downloaded script and the options switch are static, so they are shared by every
 * instance.
 */
package com.cyreno.mwx2.internal;

import android.content.Context;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.iab.omid.library.mobilityware.Omid;
import com.iab.omid.library.mobilityware.adsession.AdEvents;
import com.iab.omid.library.mobilityware.adsession.AdSession;
import com.iab.omid.library.mobilityware.adsession.AdSessionConfiguration;
import com.iab.omid.library.mobilityware.adsession.AdSessionContext;
import com.iab.omid.library.mobilityware.adsession.CreativeType;
import com.iab.omid.library.mobilityware.adsession.FriendlyObstructionPurpose;
import com.iab.omid.library.mobilityware.adsession.ImpressionType;
import com.iab.omid.library.mobilityware.adsession.Owner;
import com.iab.omid.library.mobilityware.adsession.Partner;
import com.iab.omid.library.mobilityware.adsession.VerificationScriptResource;
import com.iab.omid.library.mobilityware.adsession.media.InteractionType;
import com.iab.omid.library.mobilityware.adsession.media.MediaEvents;
import com.iab.omid.library.mobilityware.adsession.media.Position;
import com.iab.omid.library.mobilityware.adsession.media.VastProperties;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Reports ad viewability through OMID for HTML display ads and native video. Every operation but
 * ending a running video session is a no-op unless isEnabled() holds. A failure while creating or
 * starting a session clears the instance flag, so later calls on this manager do nothing else.
 */
public class MWX2OMManager {

    /**
     * Skip offset handed to OMID for every ad type other than rewarded_video.
     */
    private static final int DEFAULT_SKIP_TIME = 5;
    private static final String TAG = "MWX2OMManager";
    private static final String OM_JS_URL = "https://om.sdk-host.example/v1.3/Service/omsdk-v1.js";
    /**
     * Shared by all instances; set only by activate(), which calls into OMID again only while this
     * is false.
     */
    private static boolean sActivated;
    /**
     * Written by GetJavascriptFromNetworkTask.onPostExecute; createVideoSession builds a context
     * only while this holds non-empty text.
     */
    static String omidJS;

    private AdEvents adEvents;
    private AdSession videoAdSession;
    private AdSession webAdSession;
    private AdSessionConfiguration webAdSessionConfiguration;
    /**
     * Not cleared by endVideoSession, so when omidJS is empty a later createVideoSession uses the
     * context left from an earlier call.
     */
    private AdSessionContext videoAdSessionContext;
    private AdSessionContext webAdSessionContext;
    private Context context;
    private MediaEvents mediaEvents;
    private SettingsContentObserver settingsContentObserver;
    private String adType;
    private String vendorValues;
    private VastProperties vProps;
    /**
     * The three quartile flags let each quartile be reported at most once between a start and an
     * end of the video session.
     */
    private boolean firstQuartileViewed;
    private boolean midpointViewed;
    private boolean isEnabled;
    private boolean thirdQuartileViewed;
    private boolean hasStarted;
    private boolean isPaused;
    private boolean isComplete;

    /**
     * Global switch read by isEnabled() on every call, defaulting to on.
     */
    private static boolean enableOMFromOptions = true;

    /**
     * OM stays off for this instance until setOmEnabled(true) is called, whatever the activation
     * state.
     */
    MWX2OMManager(Context context) {
        this.webAdSessionContext = null;
        this.webAdSessionConfiguration = null;
        this.videoAdSessionContext = null;
        this.webAdSession = null;
        this.videoAdSession = null;
        this.vProps = null;
        this.mediaEvents = null;
        this.isEnabled = false;
        this.firstQuartileViewed = false;
        this.midpointViewed = false;
        this.thirdQuartileViewed = false;
        this.context = context;
    }

    /**
     * The ids are not read in this class; only the names are used, in log lines.
     */
    public enum VideoEvent {
        AD_LOADED(1, "LoadedEvent"),
        AD_STARTED(2, "StartedEvent"),
        AD_FIRST_QUARTILE(3, "FirstQuartileEvent"),
        AD_MIDPOINT(4, "MidpointEvent"),
        AD_THIRD_QUARTILE(5, "ThirdQuartileEvent"),
        AD_COMPLETE(6, "CompleteEvent"),
        AD_PAUSED(7, "PausedEvent"),
        AD_RESUMED(8, "ResumeEvent"),
        AD_SKIPPED(9, "SkippedEvent"),
        AD_CLICKED(10, "ClickEvent"),
        AD_VOLUME_CHANGED(11, "VolumeChangeEvent");

        private VideoEvent(Integer id, String eventName) {
            this.id = id;
            this.eventName = eventName;
        }

        private Integer id;
        private String eventName;

        public String getEventName() {
            return this.eventName;
        }

        public Integer getId() {
            return this.id;
        }

    }

    public static void setEnableOMFromOptions(boolean enableOMFromOptions) {
        MWX2OMManager.enableOMFromOptions = enableOMFromOptions;
    }

    /**
     * Failures in create or start calls set this back to false, so a caller must call it again to
     * turn this instance on.
     */
    void setOmEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    /**
     * Uses the application context; after a success later calls return true without calling OMID,
     * while a thrown exception or an inactive result leaves the flag false so the next call tries
     * again.
     */
    boolean activate() {
        try {
            if (!sActivated) {
                Omid.activate(context.getApplicationContext());
                sActivated = Omid.isActive();

                logEvent("activate", sActivated);
            }
        } catch (Exception e) {
            sActivated = false;

            logEvent("activate", false);
        }
        return sActivated;
    }

    /**
     * Must be set before createVideoSession makes a session, because adType.equals is called there
     * and a null type throws, which turns OM off.
     */
    public void setAdType(String adType) {
        this.adType = adType;
    }

    /**
     * Expected as a JSON object with vendorKey and vendorURL and an optional params; null or empty
     * makes createVideoSession turn OM off.
     */
    void setVendorValues(String vendorValues) {
        this.vendorValues = vendorValues;
    }

    /**
     * Only prepares the context and configuration; the AdSession itself is created by
     * startDisplaySession from these stored fields.
     */
    public void createDisplaySession(WebView displayWebView, String version) {
        if (!isEnabled()) return;

        if (sActivated) {
            try {

                Partner partner = Partner.createPartner("AdPartner", version);

                webAdSessionContext = AdSessionContext.createHtmlAdSessionContext(partner, displayWebView, "");

                // Native code owns the impression and no one owns media events, as an HTML display
                // ad has none; the last argument leaves verification scripts not isolated.
                webAdSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(CreativeType.HTML_DISPLAY,
                        ImpressionType.BEGIN_TO_RENDER, Owner.NATIVE, Owner.NONE, false);

                logEvent("createDisplaySession", true);
            } catch (Exception e) {
                isEnabled = false;

                logEvent("createDisplaySession", false);
            }
        }
    }

    /**
     * A session left from an earlier call is reused, so a repeated call registers the views and
     * starts that same session again.
     */
    void startDisplaySession(WebView displayWebView, ImageButton closeButton) {
        if (!isEnabled()) return;

        try {
            if (webAdSession == null) {
                webAdSession = AdSession.createAdSession(webAdSessionConfiguration, webAdSessionContext);
            }

            // The close button is reported as an obstruction for closing the ad, so covering part
            // of the ad does not count against its viewability.
            if (closeButton != null) {
                webAdSession.addFriendlyObstruction(closeButton, FriendlyObstructionPurpose.CLOSE_AD, null);
            }
            webAdSession.registerAdView(displayWebView);
            webAdSession.start();

            logEvent("startDisplaySession", true);
        } catch (Exception e) {
            isEnabled = false;

            logEvent("startDisplaySession", false);
        }
    }

    /**
     * Makes new AdEvents on each call and sends loaded before the impression; a failure is only
     * logged and leaves OM on.
     */
    void recordWebImpressionEvent() {
        if (!isEnabled()) return;

        try {
            if (webAdSession != null) {
                AdEvents adEvents = AdEvents.createAdEvents(webAdSession);
                adEvents.loaded();
                adEvents.impressionOccurred();
            }

            logEvent("recordWebImpressionEvent", true);
        } catch (Exception e) {
            logEvent("recordWebImpressionEvent", false);
        }
    }

    /**
     * Skipped once OM is off; the stored context and configuration stay, so startDisplaySession
     * can build a new session from them.
     */
    public void endDisplaySession() {
        if (!isEnabled()) return;

        try {
            if (webAdSession != null) {
                webAdSession.finish();
                webAdSession = null;

                logEvent("endDisplaySession", true);
            }
        } catch (Exception e) {
            logEvent("endDisplaySession", false);
        }
    }

    /**
     * Makes at most one video session: while videoAdSession is set, the call parses the vendor
     * data again but creates nothing new.
     */
    public void createVideoSession(View surfaceView, ImageButton closeButton, String mbwSdkVersion) {
        if (!isEnabled()) return;

        if (sActivated && vendorValues != null && !vendorValues.isEmpty()) {
            try {
                Partner partner = Partner.createPartner("AdPartner", mbwSdkVersion);

                List<VerificationScriptResource> verificationScriptResourceList = new ArrayList<VerificationScriptResource>();
                JSONObject vendorObject = new JSONObject(vendorValues);
                // A missing vendorKey or vendorURL throws here, is caught below and turns OM off.
                String vendorKey = vendorObject.getString("vendorKey");
                String params = "{}";
                // A missing params key throws JSONException, which is swallowed, so params stays
                // the empty JSON object.
                try {
                    params = vendorObject.getString("params");
                } catch (Throwable t) {
                    // Do nothing
                }

                String urlAsString = vendorObject.getString("vendorURL");
                // Only a vendor URL containing this text adds a verification script; otherwise the
                // context is built with an empty list.
                if (urlAsString.contains("validation-verification")) {
                    VerificationScriptResource verificationScriptResource =
                            VerificationScriptResource.createVerificationScriptResourceWithParameters(vendorKey,
                                    new URL(urlAsString), params);
                    verificationScriptResourceList.add(verificationScriptResource);
                }

                // Requires downloadJavascript to have finished; otherwise no new context is built
                // and, with no earlier one, no session is created.
                if (omidJS != null && !omidJS.isEmpty()) {
                    videoAdSessionContext = AdSessionContext.createNativeAdSessionContext(partner, omidJS,
                            verificationScriptResourceList, null);
                }

                // Native code owns both impressions and media events for video.
                AdSessionConfiguration adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(CreativeType.VIDEO,
                        ImpressionType.BEGIN_TO_RENDER, Owner.NATIVE,
                        Owner.NATIVE, false);

                if (videoAdSession == null && videoAdSessionContext != null) {
                    videoAdSession = AdSession.createAdSession(adSessionConfiguration, videoAdSessionContext);

                    videoAdSession.registerAdView(surfaceView);

                    videoAdSession.addFriendlyObstruction(closeButton, FriendlyObstructionPurpose.CLOSE_AD, null);

                    // Rewarded video is non-skippable; every other type is skippable after
                    // DEFAULT_SKIP_TIME, and both are marked as autoplay.
                    if (adType.equals("rewarded_video")) {
                        vProps = VastProperties.createVastPropertiesForNonSkippableMedia(true, Position.STANDALONE);
                    } else {
                        vProps = VastProperties.createVastPropertiesForSkippableMedia(DEFAULT_SKIP_TIME,
                                true,
                                Position.STANDALONE);
                    }
                    // fireVideoEvent does nothing until this is set.
                    mediaEvents = MediaEvents.createMediaEvents(videoAdSession);

                    logEvent("createVideoSession", true);
                }
            } catch (Exception e) {
                logEvent("createVideoSession", false);
                isEnabled = false;
            }
        } else {
            isEnabled = false;

            logEvent("createVideoSession - Invalid vendorValues", false);
        }
    }

    /**
     * Clears the quartile flags first, so a new playback can report them again.
     */
    void startVideoSession() {
        if (!isEnabled()) return;

        try {
            firstQuartileViewed = false;
            midpointViewed = false;
            thirdQuartileViewed = false;

            // If createVideoSession produced no session, this throws and disables OM before the
            // observer is registered.
            videoAdSession.start();
            // new Handler() needs a Looper on the calling thread, or it throws and OM is disabled.
            // Observing all Settings.System descendants means any system setting change triggers a
            // volume report. A repeated start keeps the observer already registered.
            if (settingsContentObserver == null) {
                settingsContentObserver = new SettingsContentObserver(new Handler());
                context.getApplicationContext().getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, settingsContentObserver);
            }

            logEvent("startVideoSession", true);
        } catch (Exception e) {
            isEnabled = false;

            logEvent("startVideoSession", false);
        }
    }


    /**
     * Keeps the AdEvents in a field; the video load is reported separately, through
     * fireVideoEvent(AD_LOADED).
     */
    void recordNativeImpressionEvent() {
        if (!isEnabled()) return;

        try {
            if (videoAdSession != null) {
                adEvents = AdEvents.createAdEvents(videoAdSession);
                adEvents.impressionOccurred();
            }

            logEvent("recordNativeImpressionEvent", true);
        } catch (Exception e) {
            logEvent("recordNativeImpressionEvent", false);
        }
    }

    /**
     * Always reports volume 1, not the device volume; called for AD_VOLUME_CHANGED and by the
     * settings observer, and a failure is only printed.
     */
    private void fireEventAdjustVolume() {
        if (!isEnabled()) return;

        try {
            float newVolume = 1;
            if (mediaEvents != null) {
                mediaEvents.volumeChange(newVolume);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Trace: AD_RESUMED with isPaused and hasStarted both false calls this method again with
     * AD_STARTED, which sets hasStarted, sends start, and logs StartedEvent before the outer call
     * logs ResumeEvent.
     */
    public void fireVideoEvent(VideoEvent videoEvent) {
        if (!isEnabled()) return;

        if (mediaEvents != null) {
            try {
                switch (videoEvent) {
                    case AD_LOADED:
                        mediaEvents.loaded(vProps);
                        break;
                    case AD_STARTED:
                        // Not guarded, so each AD_STARTED sends start again; it also clears
                        // isComplete so a skip can be reported in the new playback.
                        hasStarted = true;
                        isComplete = false;

                        // Fixed values, not read from the player.
                        float startDuration = 1;
                        float startVolume = 1;
                        mediaEvents.start(startDuration, startVolume);
                        break;
                    case AD_FIRST_QUARTILE:
                        if (!firstQuartileViewed) {
                            mediaEvents.firstQuartile();
                            firstQuartileViewed = true;
                        }
                        break;
                    case AD_MIDPOINT:
                        if (!midpointViewed) {
                            mediaEvents.midpoint();
                            midpointViewed = true;
                        }
                        break;
                    case AD_THIRD_QUARTILE:
                        if (!thirdQuartileViewed) {
                            mediaEvents.thirdQuartile();
                            thirdQuartileViewed = true;
                        }
                        break;
                    case AD_COMPLETE:
                        // Set before complete() so a later AD_SKIPPED is dropped even if
                        // complete() throws.
                        isComplete = true;

                        mediaEvents.complete();
                        break;
                    case AD_PAUSED:
                        // Pauses are dropped once the third quartile was seen, and isPaused then
                        // stays false, so a later AD_RESUMED only sends start when playback never
                        // began.
                        if (!isPaused && !thirdQuartileViewed) {
                            mediaEvents.pause();
                            isPaused = true;
                        }
                        break;
                    case AD_RESUMED:
                        if (isPaused) {
                            mediaEvents.resume();
                            isPaused = false;
                        } else if (!hasStarted) {
                            fireVideoEvent(VideoEvent.AD_STARTED);
                        }
                        break;
                    case AD_SKIPPED:
                        if (!isComplete) {
                            mediaEvents.skipped();
                        }
                        break;
                    case AD_CLICKED:
                        mediaEvents.adUserInteraction(InteractionType.CLICK);
                        break;
                    case AD_VOLUME_CHANGED:
                        fireEventAdjustVolume();
                        break;
                    default:
                        Log.d(TAG, "Unexpected video event: " + videoEvent.getEventName());
                        break;
                }

                // Logged as successful even when a guard above dropped the event.
                logEvent("fireVideoEvent: " + videoEvent.getEventName(), true);
            } catch (Exception e) {
                // Errors here are logged with their message but leave OM on.
                logEvent("fireVideoEvent: " + videoEvent.getEventName() + " : " + e.getMessage(), false);
            }
        }
    }

    /**
     * Unregisters the volume observer. A running session is ended even after OM was disabled.
     * hasStarted, isPaused and isComplete keep their values into the next session.
     */
    public void endVideoSession() {
        try {
            if (videoAdSession != null) {
                videoAdSession.finish();
                videoAdSession = null;
                adEvents = null;
                mediaEvents = null;
                firstQuartileViewed = false;
                midpointViewed = false;
                thirdQuartileViewed = false;
                // Runs after the session fields are cleared, so a failure here still leaves the
                // manager ready for a new video session.
                context.getApplicationContext().getContentResolver().unregisterContentObserver(settingsContentObserver);
                settingsContentObserver = null;

                logEvent("endVideoSession", true);
            }
        } catch (Exception e) {
            logEvent("endVideoSession", false);
        }
    }

    /**
     * For example, ("activate", true) logs "activate: SUCCESSFUL.", formatted with Locale.US.
     */
    private void logEvent(String eventName, boolean result) {
        String success = result ? "SUCCESSFUL" : "FAILED";
        String logMsg = String.format(Locale.US, "%s: %s.", eventName, success);
        Log.d(TAG, logMsg);
    }

    /**
     * Inner class, so its callbacks act on the manager that registered it; onChange runs on the
     * thread of the Handler given by startVideoSession.
     */
    public class SettingsContentObserver extends ContentObserver {

        SettingsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // Checked again here because the observer stays registered after OM is turned off and
            // reports nothing then.
            if (isEnabled()) {
                fireEventAdjustVolume();
            }
        }

    }

    /**
     * All three must hold: with the option and the instance flag on but OMID not activated, this
     * returns false.
     */
    public boolean isEnabled() {
        return enableOMFromOptions && isEnabled && sActivated;
    }

    /**
     * Downloads the OM SDK JavaScript. Lines are joined with newlines. Returns null on
     * failure, and onPostExecute stores that null too.
     */
    static class GetJavascriptFromNetworkTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... ignored) {
            try {
                URL url = new URL(OM_JS_URL);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                StringBuilder stringBuilder = new StringBuilder();

                // The reader closes the stream, and the connection is let go either way.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    String inputLine;
                    // Every line, the last included, gets a trailing newline.
                    while ((inputLine = reader.readLine()) != null)
                        stringBuilder.append(inputLine).append('\n');
                } finally {
                    conn.disconnect();
                }

                return stringBuilder.toString();
            } catch (Exception e) {
                Log.d("MBW", "Failed to download Omid JS", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String js) {
            // Runs on the main thread and overwrites omidJS, also with null after a failed
            // download.
            MWX2OMManager.omidJS = js;
        }

    }

    /**
     * AsyncTask.execute must be called on the main thread; calls made before a running download
     * finishes find omidJS still empty and start another task.
     */
    static void downloadJavascript() {
        //pre-load OMSDK javascript
        if (omidJS == null || omidJS.isEmpty()) {
            new GetJavascriptFromNetworkTask().execute();
        }
    }
}

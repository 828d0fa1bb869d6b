// Banner ad view: requests an MWX_BANNER ad and shows its HTML in an inline MraidView of width x height dp.
package com.cyreno.mwx2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import com.cyreno.mwx2.internal.AdRequestUrlBuilder;
import com.cyreno.mwx2.internal.AdResponse;
import com.cyreno.mwx2.internal.AdResponseHandler;
import com.cyreno.mwx2.internal.DefaultRequestHandler;
import com.cyreno.mwx2.internal.MWX2DeepLink;
import com.cyreno.mwx2.internal.RequestData;
import com.cyreno.mwx2.internal.TrackerRequestHandler;
import com.cyreno.mwx2.internal.TrackerResponseHandler;
import com.cyreno.mwx2.internal.mraid.MraidPlacementType;
import com.cyreno.mwx2.internal.mraid.MraidView;
import com.cyreno.mwx2.internal.mraid.MraidViewListener;
import com.cyreno.mwx2.internal.util.IntentUtil;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One ad per request: request() clears the old ad, fetches a response, renders its HTML in an
 * MraidView and reports through MWXBannerListener. A precache load reports onPrecache* and waits
 * for precacheLoad() before showing and counting an impression.
 */
public class MWXBanner extends FrameLayout implements MraidViewListener {

    /**
     * LOADING lasts from request() until onLoaded, onFailed, a request error or the timeout; only
     * LOADING accepts those results.
     */
    private static final int IDLE = 0, LOADING = 1, LOADED = 2, FAILED = 3;

    public Activity activity;
    /**
     * Size in dp, converted to pixels in render(), so set it before loading.
     */
    public int width = 320;
    public int height = 50;

    private final String adUnitId;
    private final HashMap<String, String> parameters;
    /**
     * Sent with every request and never cleared, so entries add up across loads.
     */
    private final ArrayList<MWXBidderInfo> bidderInfo = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String hostname;
    private MWXBannerListener listener;
    private AdResponse adResponse;
    private MraidView mraidView;
    private int state = IDLE;
    private int request;        // counts requests, so a response to a replaced or cleared one is dropped
    private boolean precache;   // the current load reports onPrecache*, until precacheLoad() asks to show it
    private boolean clicksAllowed;
    private boolean impressionSent;
    private boolean expanded;

    // refresh: the caller passes 0; this view never refreshes by itself.
    public static MWXBanner getBanner(Activity activity, String adUnitId, int refresh, HashMap<String, String> parameters) {
        // Sets the SDK-wide MWXSettings.context to this activity.
        MWXSettings.context = activity;
        MWXBanner banner = new MWXBanner(activity, adUnitId, parameters);
        banner.activity = activity;
        return banner;
    }

    MWXBanner(Activity activity, String adUnitId, HashMap<String, String> parameters) {
        super(activity);
        this.adUnitId = adUnitId;
        this.parameters = parameters;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setListener(MWXBannerListener listener) {
        this.listener = listener;
    }

    public void addBidderInfo(MWXBidderInfo info) {
        bidderInfo.add(info);
    }

    public AdResponse getAdResponse() {
        return adResponse;
    }

    public void allowClicks() {
        clicksAllowed = true;
    }

    public void loadAd() {
        // Both loads clear the current ad first, so calling either during a load replaces it.
        request(false);
    }

    public void precacheAd() {
        request(true);
    }

    // Shows the precached ad: onBannerLoaded (posted) once it is loaded, onBannerFailed when it failed.
    public void precacheLoad() {
        // Cleared first so a load still running reports onBannerLoaded when it finishes; in
        // LOADING nothing is posted here.
        precache = false;
        if (state == LOADED) {
            handler.post(new Runnable() {
                public void run() {
                    // Rechecked because the state may change before the post runs.
                    if (state == LOADED) {
                        loaded();
                    }
                }
            });
        } else if (state != LOADING) {
            handler.post(new Runnable() {
                public void run() {
                    failed();
                }
            });
        }
    }

    public void clearBanner() {
        // Bumping the counter voids any response still in flight, and removing callbacks drops the
        // timeout and any posted loaded or failed call.
        request++;
        handler.removeCallbacksAndMessages(null);
        removeMraidView();
        adResponse = null;
        state = IDLE;
    }

    private void request(final boolean precache) {
        clearBanner();
        this.precache = precache;
        this.impressionSent = false;
        state = LOADING;
        // Taken after clearBanner's increment, so it matches only this request.
        final int thisRequest = request;

        StringBuilder keywords = new StringBuilder();
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                // Example: {age=25, sex=m} gives "age:25,sex:m", in HashMap order, which is
                // unspecified.
                keywords.append(String.format(Locale.US, "%s%s:%s", keywords.length() > 0 ? "," : "", key, parameters.get(key)));
            }
        }

        AdRequestUrlBuilder builder = new AdRequestUrlBuilder(getContext(), hostname, adUnitId, keywords.toString());
        DefaultRequestHandler requestHandler = new DefaultRequestHandler(builder, new AdResponseHandler() {
            @Override
            public void processResponse(AdResponse response) {
                if (thisRequest == request) {
                    render(response);
                }
            }

            @Override
            public void processError(AdResponse response) {
                if (thisRequest == request) {
                    Log.d("MWX2", String.format(Locale.US, "failed to request banner %s", response.getUrl()));
                    // FAILED is set before reporting so a later precacheLoad sees it.
                    state = FAILED;
                    failed();
                }
            }
        }, MWXContextualParamsUtil.AdType.MWX_BANNER);
        requestHandler.setBidderInfo(bidderInfo);
        requestHandler.execute(RequestData.getInstance(getContext()));
    }

    private void render(AdResponse response) {
        adResponse = response;
        float density = getResources().getDisplayMetrics().density;
        // Example: 320 x 50 dp at density 2 gives a 640 x 100 pixel frame.
        Rect frame = new Rect(0, 0, (int) (width * density), (int) (height * density));
        mraidView = new MraidView(getContext(), frame, MraidPlacementType.INLINE, null);
        mraidView.setListener(this);
        mraidView.preCacheRequired = response.getPrecacheRequired();
        addView(mraidView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The timeout starts as the HTML load begins; onLoaded or onFailed cancels it.
        handler.postDelayed(timeout, response.getMWX2AdTimeout());
        Uri baseUrl = Uri.parse(response.getUrl());
        mraidView.webView.loadDataWithBaseUrl(String.format(Locale.US, "%s://%s", "https", baseUrl.getHost()),
                response.getResponse(), "text/html", "utf-8", null);
    }

    // The ad did not load in time: fire the fail URL with the reason, then fail.
    private final Runnable timeout = new Runnable() {
        public void run() {
            // Uses the MraidView's own reason when it set one, else Timeout.
            String reason = mraidView != null && mraidView.failReason != null ? mraidView.failReason : "Timeout";
            String failUrl = adResponse != null ? adResponse.getMWX2FailUrl() : null;
            if (failUrl != null && !failUrl.isEmpty()) {
                // Example: reason Timeout appends &failreason=Timeout to the fail URL.
                track(failUrl + "&failreason=" + Uri.encode(reason), "X-Failurl");
            }
            // Goes through onFailed with the current view so its guards apply; if the state
            // already left LOADING nothing more happens.
            onFailed(mraidView);
        }
    };

    private void removeMraidView() {
        if (mraidView != null) {
            removeView(mraidView);
            mraidView.destroy();
            mraidView = null;
        }
    }

    private void loaded() {
        if (listener != null) {
            listener.onBannerLoaded(this);
        }
        // An ad not yet on screen gets its impression later from onAttachedToWindow.
        if (isAttachedToWindow()) {
            impression();
        }
    }

    private void failed() {
        // Without a listener a failure goes unreported.
        if (listener == null) {
            return;
        }
        if (precache) {
            listener.onPrecacheFailed(this);
        } else {
            listener.onBannerFailed(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A precached ad is not counted until precacheLoad clears precache and loaded() runs.
        if (state == LOADED && !precache) {
            impression();
        }
    }

    // Fires the impression tracker the first time the loaded ad is on screen.
    private void impression() {
        // impressionSent is reset per request, so each loaded ad counts once.
        if (impressionSent || adResponse == null) {
            return;
        }
        impressionSent = true;
        if (mraidView != null) {
            mraidView.setIsVisible(true);
        }
        track(adResponse.getImpressionTrackingUrl(), "impression");
    }

    private void track(final String url, final String what) {
        if (url == null || url.isEmpty()) {
            return;
        }
        TrackerRequestHandler.track(url, RequestData.getInstance(getContext()).getUserAgent(), new TrackerResponseHandler() {
            @Override
            public void processTrackerResponse(String response) {
            }

            @Override
            public void processTrackerError(Throwable error) {
                Log.d("MWX2", String.format(Locale.US, "banner %s tracker %s failed", what, url));
            }
        });
    }

    // region MraidViewListener

    public void onLoaded(MraidView view) {
        // Ignores an old view's callbacks and any after the state left LOADING, such as a load
        // that finishes after the timeout failed it.
        if (view != mraidView || state != LOADING) {
            return;
        }
        // Cancelled so the timeout cannot fail an ad that loaded.
        handler.removeCallbacks(timeout);
        state = LOADED;
        if (precache) {
            if (listener != null) {
                listener.onPrecacheLoaded(this);
            }
        } else {
            loaded();
        }
    }

    public void onFailed(MraidView view) {
        if (view != mraidView || state != LOADING) {
            return;
        }
        handler.removeCallbacks(timeout);
        state = FAILED;
        // The failed view is removed but adResponse is kept until the next clear.
        removeMraidView();
        failed();
    }

    public void onBridge(MraidView view, String name, Map<String, String> params) {
    }

    public void onClose(MraidView view) {
        // A close reports onBannerCollapsed only after an expand.
        if (expanded) {
            expanded = false;
            if (listener != null) {
                listener.onBannerCollapsed(this);
            }
        }
    }

    // A click: ignored until allowClicks(); then the click tracker, onBannerClicked, and the URL is opened.
    public void onOpen(MraidView view, Uri uri) {
        if (!clicksAllowed) {
            Log.d("MWX2", "banner click ignored before allowClicks");
            return;
        }
        // The tracker and onBannerClicked run even when no activity or uri lets the url open.
        if (adResponse != null) {
            track(adResponse.getClickTrackingUrl(), "click");
        }
        if (listener != null) {
            listener.onBannerClicked(this);
        }
        if (activity == null || uri == null) {
            return;
        }
        try {
            // A null scheme becomes empty and falls through to the system intent.
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
            String url = uri.toString();
            // deeplink+ goes to MWX2DeepLink; other http(s) links open in MWXBrowser unless they
            // are Google Play links or the response sets native browser click to "1"; everything
            // else, such as market: links, goes to ACTION_VIEW.
            if (scheme.equals("deeplink+")) {
                new MWX2DeepLink(activity, uri).open();
            } else if (scheme.startsWith("http") && !IntentUtil.isGooglePlayUrl(url)
                    && !(adResponse != null && "1".equals(adResponse.getMWXNativeBrowserClick()))) {
                // The url is decoded before it reaches the browser.
                MWXBrowser.open(activity, Uri.decode(url));
            } else {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        } catch (Throwable t) {
            // Failures such as no handling activity are only printed; the click was already
            // tracked.
            t.printStackTrace();
        }
    }

    public void onExpand(MraidView view, Uri uri) {
        // Recorded so the next onClose reports a collapse.
        expanded = true;
        if (listener != null) {
            listener.onBannerExpanded(this);
        }
    }

    public void onResize(MraidView view) {
    }

    public void onReorient(MraidView view) {
    }
    // endregion
}

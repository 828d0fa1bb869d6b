/*
 * Drives a full-screen MRAID interstitial. It builds an MraidView sized to the device's real
 * display, loads ad HTML into it under a fail timer, and then either hands itself to
 * MraidInterstitialActivity through MraidData or leaves display to a supplied ViewGroup. The
 * activity calls onCreate, onConfigurationChanged, onWindowFocusChanged, onBackPressed and
 * onDestroy. These bind the controller to that activity, push orientation angles into the ad's
 * JavaScript and tear everything down. MraidView calls back through onReorient, onOpen and
 * onClose, which act on the screen only while an activity is bound and relay show, click and
 * dismiss events to the listener.
 */
package com.cyreno.mwx2.internal.mraid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.cyreno.mwx2.MWXBrowser;
import com.cyreno.mwx2.internal.MWX2DeepLink;
import com.cyreno.mwx2.internal.MWX2OMManager;
import com.cyreno.mwx2.internal.util.ActivityUtil;
import com.cyreno.mwx2.internal.util.IntentUtil;

import java.util.Locale;

public class MraidInterstitialViewController extends MraidViewController<MraidInterstitialListener> {

    /**
     * Hides the base class's viewGroup field; when it is set, show() does not launch
     * MraidInterstitialActivity.
     */
    private ViewGroup viewGroup;
    /**
     * Hides the base class's listener field, so setListener replaces only this one; onLoaded,
     * onFailed and onBridge in the base class still go to the listener given at construction.
     */
    private MraidInterstitialListener listener;
    /**
     * Set by onCreate and cleared by onDestroy; while it is null, orientation requests and URL
     * opening do nothing.
     */
    private Activity activity;
    MWX2DeepLink deeplink;
    public boolean rewarded;

    /**
     * When it is "1", every URL that reaches the fourth routing branch goes to the system
     * ACTION_VIEW handler; setMwxNativeBrowserClick turns null into "0".
     */
    private String mwxNativeBrowserClick;

    /**
     * The frame and the MraidView are built from the application context by the other constructor;
     * the ViewGroup only marks that the caller hosts the ad itself.
     */
    public MraidInterstitialViewController(ViewGroup viewGroup, MraidInterstitialListener listener, MWX2OMManager omManager) {
        this(viewGroup.getContext().getApplicationContext(), listener, omManager);
        this.viewGroup = viewGroup;
    }

    public MraidInterstitialViewController(Context context, MraidInterstitialListener listener, MWX2OMManager omManager) {
        super(context, listener);

        this.listener = listener;

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics pixelMetrics = new DisplayMetrics();
        display.getRealMetrics(pixelMetrics);

        // getRealMetrics includes the system bar areas, so on a 1080x2340 panel the frame is
        // Rect(0, 0, 1080, 2340) whatever the app window occupies.
        Rect r = new Rect(0, 0, pixelMetrics.widthPixels, pixelMetrics.heightPixels);
        mraidView = new MraidView(context, r, MraidPlacementType.INTERSTITIAL, omManager);
        // The controller becomes the view's listener and receives its load, failure, bridge, open,
        // close and reorient callbacks.
        mraidView.setListener(this);
    }

    public void setListener(MraidInterstitialListener listener) {
        this.listener = listener;
    }

    public void loadHtml(String html, String baseUrl, String failUrl, long timeout, boolean isPreCached) {

        try {
            this.failUrl = failUrl;
            // The timer starts before loading, so the timeout covers the whole page load; when it
            // runs out, the base class reports failure and calls failUrl.
            startFailTimer(timeout);
            // Set before loadDataWithBaseUrl so the view already has the flag while the page
            // loads.
            mraidView.preCacheRequired = isPreCached;
            try {
                mraidView.webView.loadDataWithBaseUrl(baseUrl, html, "text/html", "utf-8", null);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    public void show() {
        // onShow fires before the activity starts, so it always comes before onShown from
        // onCreate.
        if (listener != null)
            listener.onShow(this);

        if (viewGroup == null) {
            Intent intent = new Intent(context, MraidInterstitialActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed because context is the application context, not an
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The extra carries the value MraidData returns for this controller; onDestroy removes
            // the same entry.
            intent.putExtra("interstitial", MraidData.getInstance().set(this));
            context.startActivity(intent);
       }
    }

    public void updateOrientation() {

        try {
            if (activity != null) {

                boolean orientationLocked = MraidInterstitialActivity.getOrientationLocked(activity);
                boolean allowOrientationChange = mraidView.allowOrientationChange;
                MraidOrientation forceOrientation = mraidView.forceOrientation;

                // If the activity is locked, or the ad neither allows change nor forces one, the
                // current orientation is kept. Landscape or reverse landscape pins
                // SENSOR_LANDSCAPE and anything else pins SENSOR_PORTRAIT, so the device can still
                // flip 180 degrees.
                if (orientationLocked || (!allowOrientationChange && forceOrientation == MraidOrientation.NONE)) {
                    int orientation = ActivityUtil.getScreenOrientation(activity);

                    switch (orientation) {
                        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE: {
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                            break;
                        }
                        default: {
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        }
                    }
                } else {
                    // Otherwise forceOrientation decides, and NONE with change allowed lets the
                    // screen follow the sensor in all four directions.
                    if (forceOrientation == MraidOrientation.PORTRAIT) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    } else if (forceOrientation == MraidOrientation.LANDSCAPE) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    // region MraidViewListener
    public void onReorient(MraidView mraidView) {

        updateOrientation();
    }

    @Override
    public void onClose(MraidView mraidView) {
        if (listener != null)
            listener.onDismiss(this);

        // Only a bound MraidInterstitialActivity is finished; with a host ViewGroup only the
        // listener is told.
        if (activity != null && activity instanceof MraidInterstitialActivity) {
            activity.finish();
        }
    }

    public void onOpen(MraidView mraidView, Uri uri) {
        // isVisible becomes true in onCreate, so clicks from an ad not yet shown are dropped
        // before the listener hears of them.
        if (!mraidView.isVisible) {
            Log.e("MWX2", "attempt URL open from non visible ad");
            return;
        }
        if (listener != null) {
            listener.onClick(this);
        }

        try {
            // With no bound activity nothing opens, although onClick has already been sent.
            if (activity != null) {
                String url = uri.toString();
                // Routing order matters: Play Store URLs first, then deeplink+ (any case), then
                // mopubnativebrowser, then the system handler, and last the in-app MWXBrowser.
                if (IntentUtil.isGooglePlayUrl(url)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivity(intent);
                } else if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("deeplink+")) {
                    try {
                        deeplink = new MWX2DeepLink(activity, uri);
                        deeplink.open();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                } else if (uri.getScheme() != null && uri.getScheme().equals("mopubnativebrowser")) {
                    // getQueryParameter has already decoded the target once.
                    String ulnkUrl = uri.getQueryParameter("url");
                    // The nested url parameter is opened by the system.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ulnkUrl));
                    activity.startActivity(intent);
                } else if (mwxNativeBrowserClick != null && mwxNativeBrowserClick.equals("1") || !uri.getScheme().toLowerCase().startsWith("http") && !uri.getScheme().toLowerCase().startsWith("intent")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivity(intent);
                }  else {
                    // The whole URL string is decoded once before MWXBrowser gets it, and the zero
                    // transition shows the browser without animation.
                    MWXBrowser.open(activity, Uri.decode(uri.toString()));
                    activity.overridePendingTransition(0, 0);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void onExpand(MraidView mraidView, Uri url) {

    }

    public void onResize(MraidView mraidView) {

    }
    // endregion

    public void setMwxNativeBrowserClick(String mwxNativeBrowserClick) {
        // Null is stored as "0", so only an exact "1" changes routing.
        this.mwxNativeBrowserClick = mwxNativeBrowserClick;
        if (this.mwxNativeBrowserClick == null)
            this.mwxNativeBrowserClick = "0";
    }

    /**
     * Binds the controller to the hosting activity and shows the ad in it. Returns true only when
     * the activity is an MraidInterstitialActivity, mraidView is still set and no step throws; the
     * activity stays bound even when false is returned.
     */
    public boolean onCreate(Activity activity) {

        this.activity = activity;

        if (activity != null) {
            try {
                if (activity instanceof MraidInterstitialActivity) {
                    if (mraidView != null) {


                        // Android requires requestWindowFeature before setContentView, so this
                        // call must stay ahead of it.
                        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        // On API 28 and later, no layout limits plus SHORT_EDGES cutout mode let
                        // the ad draw under a display cutout.
                        if (android.os.Build.VERSION.SDK_INT >= 28) {
                            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                        }


                        activity.setContentView(mraidView);
                        // Orientation is requested only after the view is attached.
                        updateOrientation();

                        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                        DisplayMetrics pixelMetrics = new DisplayMetrics();
                        display.getRealMetrics(pixelMetrics);

                        Rect r = new Rect(0, 0, pixelMetrics.widthPixels, pixelMetrics.heightPixels);
                        // The frame is measured again because the display may have changed since
                        // construction.
                        mraidView.setFrame(r);
                        int orientation = ActivityUtil.getScreenOrientation(activity);

                        // Maps the activity's orientation to the angle passed to
                        // mraid.orientation.set: portrait 0, landscape 90, reverse portrait 180,
                        // reverse landscape -90, anything else 0. For example, REVERSE_LANDSCAPE
                        // injects mraid.orientation.set(-90).
                        switch (orientation) {
                            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE: {
                                mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 90));
                                break;
                            }
                            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT: {
                                mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 0));
                                break;
                            }
                            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT: {
                                mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 180));
                                break;
                            }
                            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE: {
                                mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", -90));
                                break;
                            }
                            default: {
                                mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 0));
                            }
                        }

                        // Marking the view visible is what lets onOpen act on clicks.
                        mraidView.setIsVisible(true);


                        if (listener != null) {
                            listener.onShown(this);
                        }

                        return true;
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        return false;
    }

    public void onDestroy(Activity activity) {


        // Clearing activity and mraidView turns later onConfigurationChanged and updateOrientation
        // calls into no-ops; the view is dropped here, not destroyed.
        this.activity = null;
        mraidView = null;

        // Removes the entry that show() placed in MraidData.
        MraidData.getInstance().remove(this);

        // Both onDismiss and onDismissed fire here, so a listener that already got onDismiss from
        // onClose gets it again.
        if (listener != null) {
            listener.onDismiss(this);
            listener.onDismissed(this);
        }
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        try {
            if (mraidView != null) {
                Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                DisplayMetrics pixelMetrics = new DisplayMetrics();
                display.getRealMetrics(pixelMetrics);

                int orientation = ActivityUtil.getScreenOrientation(activity);

                // Same angle mapping as onCreate; the angle is injected before the new frame is
                // set.
                switch (orientation) {
                    case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE: {
                        mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 90));
                        break;
                    }
                    case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT: {
                        mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 0));
                        break;
                    }
                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT: {
                        mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 180));
                        break;
                    }
                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE: {
                        mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", -90));
                        break;
                    }
                    default: {
                        mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 0));
                    }
                }

                Rect r = new Rect(0, 0, pixelMetrics.widthPixels, pixelMetrics.heightPixels);
                mraidView.setFrame(r);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Back always finishes the interstitial activity without consulting the ad.
     */
    void onBackPressed(Activity activity) {
        if (activity != null && activity instanceof MraidInterstitialActivity) {
            activity.finish();
        }
    }

    void onWindowFocusChanged() {
        if (activity != null && activity instanceof MraidInterstitialActivity) {
            // Hides the status and navigation bars with IMMERSIVE_STICKY, so a swipe shows them
            // only briefly; this runs on every focus change so the bars are hidden again when
            // focus returns.
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}

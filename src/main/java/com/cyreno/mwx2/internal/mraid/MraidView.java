// A FrameLayout holding the ad WebView with an injected mraid JavaScript object, and a close button.
package com.cyreno.mwx2.internal.mraid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.cyreno.mwx2.internal.MWX2OMManager;
import com.cyreno.mwx2.internal.WebView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Load state moves from loading to page finished, and then to either loaded or failed. loaded and
 * failed exclude each other and never reset, so the listener hears onLoaded or onFailed at most
 * once and never both. Page calls reach the listener through onMain, WebViewClient callbacks
 * through the WebView's UI thread, and the close button on the main thread, so listener calls
 * happen there.
 */
public class MraidView extends FrameLayout {

    /**
     * The name under which the Bridge is exposed to page JavaScript; the injected script reads
     * window.mraidBridge to pass its calls on.
     */
    static final String BRIDGE_NAME = "mraidBridge";

    // The page's mraid object. Creative -> Java: close(), open(url), expand([url]), resize(),
    // setOrientationProperties({allowOrientationChange, forceOrientation}), bridge(name, {params}),
    // precacheComplete(). Java -> page: orientation.set(deg), setFrame(x, y, w, h), setViewable(b), ready().
    private static final String MRAID_JS = "(function(){if(window.mraid)return;"
            + "var b=window." + BRIDGE_NAME + ",ls={},st='loading',vis=false,pt='%s',fr={x:0,y:0,width:%d,height:%d},"
            + "op={allowOrientationChange:true,forceOrientation:'none'};"
            + "function fire(e){var a=Array.prototype.slice.call(arguments,1),l=(ls[e]||[]).slice();"
            + "for(var i=0;i<l.length;i++){try{l[i].apply(null,a);}catch(x){}}}"
            + "var m=window.mraid={"
            + "getVersion:function(){return '2.0';},"
            + "getState:function(){return st;},"
            + "getPlacementType:function(){return pt;},"
            + "isViewable:function(){return vis;},"
            + "supports:function(){return false;},"
            + "addEventListener:function(e,f){(ls[e]=ls[e]||[]).push(f);},"
            + "removeEventListener:function(e,f){var l=ls[e];if(!l)return;if(!f){ls[e]=[];return;}var i=l.indexOf(f);if(i>=0)l.splice(i,1);},"
            + "getCurrentPosition:function(){return fr;},"
            + "getDefaultPosition:function(){return fr;},"
            + "getMaxSize:function(){return {width:fr.width,height:fr.height};},"
            + "getScreenSize:function(){return {width:fr.width,height:fr.height};},"
            + "getOrientationProperties:function(){return op;},"
            + "setOrientationProperties:function(p){p=p||{};op={allowOrientationChange:p.allowOrientationChange!==false,"
            + "forceOrientation:String(p.forceOrientation||'none')};b.setOrientationProperties(op.allowOrientationChange,op.forceOrientation);},"
            + "getExpandProperties:function(){return {width:fr.width,height:fr.height,useCustomClose:false,isModal:true};},"
            + "setExpandProperties:function(){},"
            + "useCustomClose:function(){},"
            + "close:function(){b.close();},"
            + "open:function(u){b.open(String(u));},"
            + "expand:function(u){b.expand(u?String(u):'');},"
            + "resize:function(){b.resize();},"
            + "bridge:function(n,p){b.bridge(String(n),JSON.stringify(p||{}));},"
            + "precacheComplete:function(){b.precacheComplete();},"
            + "orientation:{value:0,set:function(v){m.orientation.value=v;}},"
            + "setFrame:function(x,y,w,h){fr={x:x,y:y,width:w,height:h};fire('sizeChange',w,h);},"
            + "setViewable:function(v){vis=v;fire('viewableChange',v);},"
            + "ready:function(){st='default';fire('stateChange',st);fire('ready');}"
            + "};})();";

    public final WebView webView;
    public final ImageButton closeButton;
    public final Bridge bridge = new Bridge();
    public final Client client = new Client();
    /**
     * The last error text: set by loadFailed, and also by sub-resource errors that arrive while
     * the ad is not yet loaded.
     */
    public String failReason;
    /**
     * Both orientation fields are updated from the page's setOrientationProperties before
     * onReorient is called, so the listener reads the new values there.
     */
    public boolean allowOrientationChange = true;
    public MraidOrientation forceOrientation = MraidOrientation.NONE;
    /**
     * Mirrors the last value given to setIsVisible; the page learns it through mraid.setViewable.
     */
    public boolean isVisible;
    // When set, the creative says it is ready with mraid.precacheComplete() instead of at page finished.
    public boolean preCacheRequired;

    private final MraidPlacementType placementType;
    private final MWX2OMManager omManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MraidViewListener listener;
    /**
     * In pixels; it is converted to dp before being sent to the page, and null gives a zero frame.
     */
    private Rect frame;
    /**
     * Each of these three flags only ever goes from false to true, so pageFinished, loaded and
     * loadFailed each take effect at most once.
     */
    private boolean pageFinished;
    private boolean loaded;
    private boolean failed;

    public MraidView(Context context, Rect frame, MraidPlacementType placementType, MWX2OMManager omManager) {
        super(context);
        this.placementType = placementType;
        this.omManager = omManager;
        this.frame = frame;

        // The WebView subclass adds the head script to HTML passed to loadDataWithBaseUrl, so
        // mraid exists before the creative's own scripts run.
        webView = new WebView(context);
        // Registered before any content is loaded, so window.mraidBridge already exists when the
        // mraid script runs.
        webView.addJavascriptInterface(bridge, BRIDGE_NAME);
        webView.setWebViewClient(client);
        webView.setHeadScript(mraidScript());
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Sizes are dp multiplied by density; at density 2.0 the button is 80 px wide with a 16 px
        // top and end margin and a 4 px stroke.
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.argb(160, 0, 0, 0));
        circle.setStroke((int) (2 * density), Color.WHITE);
        closeButton = new ImageButton(context);
        closeButton.setImageDrawable(circle);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setContentDescription("Close");
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through close(), so a tap only notifies the listener; this view hides and
                // removes nothing by itself.
                close();
            }
        });
        int size = (int) (40 * density);
        LayoutParams lp = new LayoutParams(size, size, Gravity.TOP | Gravity.END);
        lp.setMargins(0, (int) (8 * density), (int) (8 * density), 0);
        addView(closeButton, lp);
        // The inline placement hides the close button, so for an inline view a close can only come
        // from the page's mraid.close().
        closeButton.setVisibility(placementType == MraidPlacementType.INLINE ? View.GONE : View.VISIBLE);
    }

    public void setListener(MraidViewListener listener) {
        this.listener = listener;
    }

    /**
     * Runs the script in the current page without waiting for a result; any exception is printed
     * rather than thrown. WebView requires that callers are on the main thread.
     */
    public void inject(String js) {
        try {
            webView.evaluateJavascript(js, null);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Refreshes the head script so that a later load starts with the new size, then updates the
     * current page, which fires sizeChange; for example, a 1080×1920 px frame at density 3.0 is
     * sent as 360,640.
     */
    public void setFrame(Rect frame) {
        this.frame = frame;
        webView.setHeadScript(mraidScript());
        int[] f = frameDp();
        inject(String.format(Locale.US, "mraid.setFrame(%d,%d,%d,%d)", f[0], f[1], f[2], f[3]));
    }

    public void setIsVisible(boolean visible) {
        isVisible = visible;
        // %b formats as true or false, which are also valid JavaScript literals.
        inject(String.format(Locale.US, "mraid.setViewable(%b)", visible));
    }

    /**
     * Clearing the listener and every runnable posted through onMain means no callback reaches the
     * owner after destroy; the OM display session ends before the WebView is torn down.
     */
    public void destroy() {
        listener = null;
        handler.removeCallbacksAndMessages(null);
        try {
            if (omManager != null) {
                omManager.endDisplaySession();
            }
            removeAllViews();
            webView.stopLoading();
            webView.destroy();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * The float-to-int casts truncate, so a 1081 px width at density 2.0 gives 540 dp.
     */
    private int[] frameDp() {
        float density = getResources().getDisplayMetrics().density;
        if (frame == null) {
            return new int[]{0, 0, 0, 0};
        }
        return new int[]{(int) (frame.left / density), (int) (frame.top / density), (int) (frame.width() / density), (int) (frame.height() / density)};
    }

    private String mraidScript() {
        int[] f = frameDp();
        // The arguments fill the script's placement type, width and height; x and y start at 0
        // until setFrame. Because the script goes through String.format, any literal percent sign
        // added to it must be doubled.
        return String.format(Locale.US, MRAID_JS, placementType == MraidPlacementType.INLINE ? "inline" : "interstitial", f[2], f[3]);
    }

    // Runs r on the main thread: at once when already there, else posted.
    private void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    void close() {
        // Does nothing once destroy has cleared the listener.
        if (listener != null) {
            listener.onClose(this);
        }
    }

    // Page finished: the mraid object becomes ready; the ad counts as loaded now unless it must report precacheComplete.
    void pageFinished() {
        // Stops repeated page-finished callbacks from sending ready again, and keeps a page that
        // has already failed from being reported as loaded.
        if (pageFinished || failed) {
            return;
        }
        pageFinished = true;
        // Moves the page's mraid state from "loading" to "default" and fires stateChange and ready
        // before the owner hears onLoaded.
        inject("mraid.ready()");
        if (!preCacheRequired) {
            loaded();
        }
    }

    void loaded() {
        // Reached from pageFinished, or from the page's precacheComplete; a precacheComplete that
        // arrives before the page has finished still counts as loaded.
        if (loaded || failed) {
            return;
        }
        loaded = true;
        if (listener != null) {
            listener.onLoaded(this);
        }
    }

    void loadFailed(String reason) {
        // A failure after loading is ignored, so a late error cannot turn a loaded ad into a
        // failed one.
        if (loaded || failed) {
            return;
        }
        failed = true;
        failReason = reason;
        if (listener != null) {
            listener.onFailed(this);
        }
    }

    // The page's calls; the WebView calls these on its own thread, each is handed to the listener on the main thread.
    public class Bridge {
        @JavascriptInterface
        public void close() {
            onMain(new Runnable() {
                public void run() {
                    MraidView.this.close();
                }
            });
        }

        @JavascriptInterface
        public void open(final String url) {
            onMain(new Runnable() {
                public void run() {
                    // A null url is dropped; the script passes String(u), so an undefined url
                    // arrives as the text "undefined".
                    if (listener != null && url != null) {
                        listener.onOpen(MraidView.this, Uri.parse(url));
                    }
                }
            });
        }

        @JavascriptInterface
        public void expand(final String url) {
            onMain(new Runnable() {
                public void run() {
                    if (listener != null) {
                        // An empty url, which the script sends when expand is called without one,
                        // is passed to the listener as null.
                        listener.onExpand(MraidView.this, url == null || url.isEmpty() ? null : Uri.parse(url));
                    }
                }
            });
        }

        @JavascriptInterface
        public void resize() {
            onMain(new Runnable() {
                public void run() {
                    if (listener != null) {
                        listener.onResize(MraidView.this);
                    }
                }
            });
        }

        @JavascriptInterface
        public void setOrientationProperties(final boolean allow, final String force) {
            onMain(new Runnable() {
                public void run() {
                    allowOrientationChange = allow;
                    // Matching ignores case, and any other value, such as "none" or a misspelling,
                    // becomes NONE.
                    if ("portrait".equalsIgnoreCase(force)) {
                        forceOrientation = MraidOrientation.PORTRAIT;
                    } else if ("landscape".equalsIgnoreCase(force)) {
                        forceOrientation = MraidOrientation.LANDSCAPE;
                    } else {
                        forceOrientation = MraidOrientation.NONE;
                    }
                    if (listener != null) {
                        listener.onReorient(MraidView.this);
                    }
                }
            });
        }

        // A bridge message such as MNHideClose, MNUnhideClose, MNReward {type, amount} or MWX2Reward; params is a JSON object.
        @JavascriptInterface
        public void bridge(final String name, final String params) {
            // The map is built on the calling thread before posting, and optString turns each
            // value into text; for example, {"amount":5} gives "5".
            final Map<String, String> map = new HashMap<>();
            try {
                JSONObject json = new JSONObject(params);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, json.optString(key));
                }
            } catch (Throwable t) {
                // When the params are not a JSON object, the message is still delivered, with an
                // empty map.
                Log.d("MWX2", "bridge params not a JSON object: " + params);
            }
            onMain(new Runnable() {
                public void run() {
                    // A message with a null name is dropped.
                    if (listener != null && name != null) {
                        listener.onBridge(MraidView.this, name, map);
                    }
                }
            });
        }

        @JavascriptInterface
        public void precacheComplete() {
            onMain(new Runnable() {
                public void run() {
                    loaded();
                }
            });
        }
    }

    public class Client extends WebViewClient {
        @Override
        public void onPageFinished(android.webkit.WebView view, String url) {
            pageFinished();
        }

        // Before API 23: called for main-frame errors only.
        @Override
        public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
            // When there is no description, the reason falls back to the numeric code, for example
            // "Error -2".
            loadFailed(description != null ? description : "Error " + errorCode);
        }

        // API 23+: a main-frame error fails the load; another one is only kept as failReason (reported if the load times out).
        @Override
        public void onReceivedError(android.webkit.WebView view, WebResourceRequest request, WebResourceError error) {
            String reason = error.getDescription() != null ? error.getDescription().toString() : "Error " + error.getErrorCode();
            if (request.isForMainFrame()) {
                loadFailed(reason);
            } else if (!loaded) {
                // Only the latest such reason is kept, and sub-resource errors never fail the load
                // by themselves.
                failReason = reason;
            }
        }

        // A navigation of the loaded ad is a click: it goes to onOpen instead of replacing the ad.
        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
            // Until the page has finished, false lets the WebView follow the navigation itself,
            // for example a redirect during the load.
            if (!pageFinished) {
                return false;
            }
            if (listener != null) {
                listener.onOpen(MraidView.this, Uri.parse(url));
            }
            // Returns true even when there is no listener, so once the page has finished, the ad
            // page itself is never navigated away.
            return true;
        }
    }
}

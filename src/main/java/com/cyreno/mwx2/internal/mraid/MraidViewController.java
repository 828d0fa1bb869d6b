/*
 * Shared base for MRAID controllers. It holds the MraidView and a listener fixed at construction,
 * forwards load, failure and bridge events to that listener, and runs a fail timer that reports a
 * timeout to failUrl. Subclasses set failUrl and then start the timer from their load method.
 * destroy sets destroyed, cancels the timer and releases the view, after which close-button and
 * bridge calls are ignored.
 */
package com.cyreno.mwx2.internal.mraid;

import android.content.Context;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.cyreno.mwx2.internal.RequestData;
import com.cyreno.mwx2.internal.TrackerRequestHandler;
import com.cyreno.mwx2.internal.TrackerResponseHandler;
import com.cyreno.mwx2.internal.WebView;

import java.util.Locale;
import java.util.Map;

abstract public class MraidViewController<T extends MraidListener> implements MraidViewListener {

    protected final Context context;
    final protected T listener;
    protected MraidView mraidView;
    protected ViewGroup viewGroup;
    /**
     * Never reset once set; it guards close-button changes and bridge forwarding.
     */
    protected boolean destroyed;
    /**
     * Called on timeout with "&failreason=" appended, so it is expected to already carry a query
     * string.
     */
    String failUrl;
    private CountDownTimer failTimer;

    public MraidViewController(Context context, T listener) {

        this.context = context;
        this.listener = listener;
    }


    public void showCloseButton() {
        try {
            if (destroyed)
                return;

            // Any exception, such as a missing view, is swallowed without logging.
            mraidView.closeButton.setVisibility(View.VISIBLE);
        } catch (Throwable t) {
        }
    }

    public void hideCloseButton() {
        try {
            if (destroyed)
                return;

            mraidView.closeButton.setVisibility(View.GONE);
        } catch (Throwable t) {
        }
    }

    // region MraidViewListener

    public void onLoaded(MraidView view) {
        if (listener != null)
            listener.onLoaded(this);
    }

    public void onFailed(MraidView view) {
        if (listener != null)
            listener.onFailed(this);
    }

    public void onBridge(MraidView view, String name, Map<String, String> params) {
        if (destroyed)
            return;

        if (listener != null) {
            listener.onBridge(this, name, params);
        }
    }
    // endregion

    final public void destroy() {
        destroyed = true;
        stopFailTimer();

        if (mraidView != null) {
            mraidView.destroy();
            mraidView = null;
        }
    }

    void startFailTimer(long timeout) {
        // Only onFinish acts; the one-second tick does nothing.
        failTimer = new CountDownTimer(timeout, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                onFailTimerFinished();
            }
        }.start();
    }

    public void stopFailTimer() {

        try {
            if (failTimer != null) {
                failTimer.cancel();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void onFailTimerFinished() {

        try {
            // Wrapped in try because mraidView may already be null after destroy.
            mraidView.webView.stopLoading();
        } catch (Throwable t) {

        }

        // Defaults to "Timeout" unless the view has set its own failReason.
        String failreason = "Timeout";

        if (mraidView != null && mraidView.failReason != null)
            failreason  = mraidView.failReason;

        onFailed(mraidView);
        if (failUrl != null && !failUrl.isEmpty()) {

            if (failreason != null) {
                // For example, a failUrl ending in "?id=1" with reason "Timeout" becomes
                // "?id=1&failreason=Timeout"; Uri.encode escapes spaces and symbols in the reason.
                failUrl += "&failreason=" + Uri.encode(failreason);
            }

            // Sent with the user agent from RequestData; success and failure are only logged.
            TrackerRequestHandler.track(failUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                public void processTrackerResponse(String response) {
                    Log.d("MWX2", String.format(Locale.US, "X-Failurl called %s successfully", failUrl));
                }

                public void processTrackerError(Throwable t) {
                    Log.d("MWX2", String.format(Locale.US, "X-Failurl call to %s failed", failUrl));
                }
            });
        }
    }

    /**
     * Reads through mraidView, so it needs a controller that has not been destroyed.
     */
    public WebView getWebView() {
        return mraidView.webView;
    }

    public ImageButton getCloseButton() {
        return mraidView.closeButton;
    }
}

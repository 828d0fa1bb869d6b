// Fires a tracker URL with a GET off the main thread and reports the result on the main thread.
package com.cyreno.mwx2.internal;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.cyreno.mwx2.internal.util.HttpUtil;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Stateless; each call to track runs exactly one request on the shared AsyncTask thread pool.
 */
public class TrackerRequestHandler {

    public static void track(final String url, final String userAgent, final TrackerResponseHandler handler) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String body = null;
                Throwable error = null;
                HttpURLConnection connection = null;
                try {
                    connection = HttpUtil.getHttpUrlConnection(url, userAgent);
                    int code = connection.getResponseCode();
                    // Any status outside 200 to 299 becomes an error, so a 404 reaches
                    // processTrackerError with a message that names the code, and the body is
                    // never read.
                    if (code < 200 || code >= 300) {
                        throw new IOException("tracker response code " + code);
                    }
                    body = HttpUtil.readBody(connection);
                } catch (Throwable t) {
                    // Catching Throwable means every failure, including a malformed URL, reaches
                    // the handler as an error instead of escaping on the pool thread.
                    error = t;
                } finally {
                    if (connection != null) {
                        // Runs on success and on failure alike, so the connection is released
                        // before the result is delivered.
                        connection.disconnect();
                    }
                }

                // With a null handler the call is fire-and-forget: the request still runs, but no
                // result is posted.
                if (handler == null) {
                    return;
                }
                // Copied into final locals so that the posted Runnable can capture them.
                final String fBody = body;
                final Throwable fError = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (fError != null) {
                            handler.processTrackerError(fError);
                        } else {
                            handler.processTrackerResponse(fBody);
                        }
                    }
                });
            }
        });
    }
}

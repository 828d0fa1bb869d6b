// Runs one ad request off the main thread and hands the response to its handler on the main thread.
package com.cyreno.mwx2.internal;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

/**
 * Subclasses supply the HTTP calls; execute only ever calls httpPost, with the URL taken from the
 * builder.
 */
public abstract class AdRequestHandler {
    private final AdRequestUrlBuilder requestBuilder;
    private final AdResponseHandler responseHandler;

    public AdRequestHandler(AdRequestUrlBuilder requestBuilder, AdResponseHandler responseHandler) {
        this.requestBuilder = requestBuilder;
        this.responseHandler = responseHandler;
    }

    public abstract AdResponse httpGet(RequestData requestData, String url);

    public abstract AdResponse httpPost(RequestData requestData, String url);

    public AdResponseHandler getResponseHandler() {
        return responseHandler;
    }

    public void execute(final RequestData requestData) {
        // Work goes to the shared AsyncTask pool, so several requests can run at once and their
        // results may come back in any order.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final AdResponse response = httpPost(requestData, requestBuilder.getAdRequestUrl());

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // With no handler or a null response the outcome is dropped, and neither
                        // processResponse nor processError runs.
                        if (responseHandler == null || response == null) {
                            return;
                        }
                        // The error code alone decides the route, so a response that carries an
                        // exception but no code still goes to processResponse.
                        if (response.getErrorCode() == null) {
                            responseHandler.processResponse(response);
                        } else {
                            responseHandler.processError(response);
                        }
                    }
                });
            }
        });
    }
}

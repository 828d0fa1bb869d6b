// Receives the outcome of an ad request on the main thread.
package com.cyreno.mwx2.internal;

/**
 * AdRequestHandler calls one of these per response, chosen by its error code.
 */
public interface AdResponseHandler {
    void processResponse(AdResponse response);

    void processError(AdResponse response);
}

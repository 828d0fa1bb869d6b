// Receives the outcome of a tracker request on the main thread.
package com.cyreno.mwx2.internal;

public interface TrackerResponseHandler {
    /**
     * For each request with a non-null handler, exactly one of these two methods is called: this
     * one with the body of a 2xx response, or processTrackerError.
     */
    void processTrackerResponse(String response);

    void processTrackerError(Throwable error);
}

// Intent and URL helpers.
package com.cyreno.mwx2.internal.util;

import android.net.Uri;

public class IntentUtil {

    /**
     * True for market: URLs and Play Store web links.
     */
    public static boolean isGooglePlayUrl(String url) {
        if (url == null) {
            return false;
        }
        // Scheme and host are compared without regard to case. A market URL matches with any host,
        // while http and https need one of the two hosts exactly, so a subdomain of either returns
        // false.
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if ("market".equalsIgnoreCase(scheme)) {
            return true;
        }
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && host != null
                && (host.equalsIgnoreCase("play.google.com") || host.equalsIgnoreCase("market.android.com"));
    }
}

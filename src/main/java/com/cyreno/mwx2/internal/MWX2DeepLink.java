// Opens a deeplink+:// URL: its primaryUrl when some app handles it, else its fallbackUrl; fires the matching trackers.
package com.cyreno.mwx2.internal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.cyreno.mwx2.MWXBrowser;
import com.cyreno.mwx2.internal.util.IntentUtil;

import java.util.List;
import java.util.Locale;

public class MWX2DeepLink {
    private final Activity activity;
    private final Uri uri;

    public MWX2DeepLink(Activity activity, Uri uri) {
        this.activity = activity;
        this.uri = uri;
    }

    /**
     * Only one set of trackers fires: primaryTrackingUrl after the primary launch succeeds,
     * otherwise fallbackTrackingUrl after the fallback launch succeeds.
     */
    public void open() {
        String primaryUrl = uri.getQueryParameter("primaryUrl");
        if (primaryUrl != null && !primaryUrl.isEmpty()) {
            try {
                // When no app handles the primary URL, startActivity throws
                // ActivityNotFoundException, and that is how the code falls through to the
                // fallback.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(primaryUrl)));
                // getQueryParameters returns every value of the repeated key, so each tracking URL
                // given is hit.
                track(uri.getQueryParameters("primaryTrackingUrl"));
                return;
            } catch (ActivityNotFoundException e) {
                Log.d("MWX2", String.format(Locale.US, "deeplink primary %s not handled", primaryUrl));
            }
        }

        String fallbackUrl = uri.getQueryParameter("fallbackUrl");
        if (fallbackUrl == null || fallbackUrl.isEmpty()) {
            // With no usable fallback nothing opens and no tracker fires.
            return;
        }
        try {
            Uri fallback = Uri.parse(fallbackUrl);
            String scheme = fallback.getScheme() == null ? "" : fallback.getScheme().toLowerCase(Locale.US);
            // startsWith("http") admits both http and https, so an https page opens in MWXBrowser
            // while a Google Play link or any other scheme goes to an outside app.
            if (scheme.startsWith("http") && !IntentUtil.isGooglePlayUrl(fallbackUrl)) {
                MWXBrowser.open(activity, fallbackUrl);
            } else {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, fallback));
            }
            // Reached only when the launch above did not throw.
            track(uri.getQueryParameters("fallbackTrackingUrl"));
        } catch (ActivityNotFoundException e) {
            Log.d("MWX2", String.format(Locale.US, "deeplink fallback %s not handled", fallbackUrl));
        }
    }

    private void track(List<String> urls) {
        // An empty list fires nothing; each URL is tracked on its own, and a failure is only
        // logged.
        for (final String url : urls) {
            TrackerRequestHandler.track(url, RequestData.getInstance(activity).getUserAgent(), new TrackerResponseHandler() {
                @Override
                public void processTrackerResponse(String response) {
                }

                @Override
                public void processTrackerError(Throwable error) {
                    Log.d("MWX2", String.format(Locale.US, "deeplink tracker %s failed", url));
                }
            });
        }
    }
}

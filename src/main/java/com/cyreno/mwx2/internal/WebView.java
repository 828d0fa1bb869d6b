// The ad WebView: android.webkit.WebView with JavaScript on; it can put a script into the HTML it loads.
package com.cyreno.mwx2.internal;

import android.content.Context;

import java.util.Locale;

public class WebView extends android.webkit.WebView {
    /**
     * While this is null, loadDataWithBaseUrl passes the data through unchanged.
     */
    private String headScript;

    public WebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }

    // Script placed at the top of the document given to loadDataWithBaseUrl, so it runs before the page's own scripts.
    public void setHeadScript(String js) {
        headScript = js;
    }

    public void loadDataWithBaseUrl(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        if (headScript != null && data != null) {
            // after <head ...>, else after <html ...>, else after a leading <!doctype ...>, else first
            String lower = data.toLowerCase(Locale.US);
            int at = lower.indexOf("<head");
            if (at < 0) {
                at = lower.indexOf("<html");
            }
            if (at < 0 && lower.trim().startsWith("<!doctype")) {
                at = lower.indexOf("<!doctype");
            }
            // pos is just past the '>' that closes the matched tag; for "<html><head><title>", at
            // is 6, the '>' is at 11 and pos is 12, so the script goes right after <head>. When no
            // tag is found, pos is 0 and the script is put first.
            int pos = at < 0 ? 0 : lower.indexOf('>', at) + 1;
            data = data.substring(0, pos) + "<script>" + headScript + "</script>" + data.substring(pos);
        }
        // Hands off to the platform method, whose name ends in "URL"; only this class's "Url"
        // method adds the script.
        loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
}

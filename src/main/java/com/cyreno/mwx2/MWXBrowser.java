// In-app browser for ad clicks: a WebView under a "Close" button, built in code.
package com.cyreno.mwx2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cyreno.mwx2.internal.WebView;

import java.util.Locale;

/**
 * open starts this activity with the page in the EXTRA_URL extra, and onCreate reads it back and
 * loads it.
 */
public class MWXBrowser extends Activity {
    static final String EXTRA_URL = "url";

    WebView webView;

    public static void open(Activity activity, String url) {
        Intent intent = new Intent(activity, MWXBrowser.class);
        intent.putExtra(EXTRA_URL, url);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The button is full width and only as tall as its text, which leaves the rest of the
        // screen for the WebView.
        layout.addView(close, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {
            // http(s) pages stay in this browser; other schemes (market:, intent:, app links) go to the app that handles them.
            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
                if (scheme.equals("http") || scheme.equals("https")) {
                    // Returning false lets the WebView load the page itself.
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    // When no app handles the scheme, the error is printed and the current page
                    // stays as it is.
                    e.printStackTrace();
                }
                return true;
            }
        });
        // Height 0 with weight 1 gives the WebView all the height the button leaves.
        layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);

        String url = getIntent().getStringExtra(EXTRA_URL);
        // Without the extra nothing loads, and the screen shows only the Close button over a blank
        // view.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page history and closes the browser only when no history is left.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
            // Nulling the field keeps onBackPressed from touching a destroyed WebView.
            webView = null;
        }
        super.onDestroy();
    }
}

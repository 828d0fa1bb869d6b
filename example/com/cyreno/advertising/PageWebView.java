package com.cyreno.advertising;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric has no browser engine: this shadow stands in for the page, finishing every load
 * that is handed to a WebView (the ad's script calls are made by the caller through the bridge).
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
	@Implementation
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		finish(baseUrl);
	}

	@Implementation
	protected void loadUrl(String url) {
		super.loadUrl(url);
		finish(url);
	}

	private void finish(final String url) {
		final WebView view = realView();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				WebViewClient client = shadowOf(view).getWebViewClient();
				if (client != null)
					client.onPageFinished(view, url);
			}
		});
	}

	private WebView realView() {
		return (WebView) org.robolectric.util.ReflectionHelpers.getField(this, "realWebView");
	}
}

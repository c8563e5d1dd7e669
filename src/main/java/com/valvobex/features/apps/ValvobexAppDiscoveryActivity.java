/*
 * onCreate either hands the click address straight to openUrl or loads it in a JavaScript-enabled
 * web view. Its client sends every non-http(s) link to openUrl, which always finishes the screen.
 */
package com.valvobex.features.apps;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valvobex.features.ValvobexFeatureActivity;

/**
 * Follows the "clickUrl" of an app ad inside a web view. The first address that is not a web page
 * (the app's store page) goes to the system viewer and this screen closes.
 */
public class ValvobexAppDiscoveryActivity extends ValvobexFeatureActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String clickUrl = getIntent().getStringExtra("clickUrl");
		// A null or non-web address skips the web view; openUrl has already finished the screen.
		if (!isWebUrl(clickUrl)) {
			openUrl(clickUrl);
			return;
		}

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (isWebUrl(url)) {
					// False lets the web view follow http and https links itself.
					return false;
				}
				openUrl(url);
				return true;
			}
		});
		setContentView(webView);
		webView.loadUrl(clickUrl);
	}

	private static boolean isWebUrl(String url) {
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	private void openUrl(String url) {
		// For a null or empty address nothing is started, but the screen still closes.
		if (url != null && !url.equals("")) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
		finish();
	}
}

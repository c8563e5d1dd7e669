/*
 * Runs the OAuth sign-in in three steps. A background thread gets a request token, and the UI
 * thread then loads that token's authentication page. The web view client catches the callback and
 * hands the verifier to a second thread, which trades it for an access token. twitter and
 * requestToken are shared across these threads and are set before the page loads, so the callback
 * always finds them. Every ending goes through close, which moves to the UI thread to set the
 * result and finish.
 */
package com.valvobex.twitter;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexLogger;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * The Twitter sign-in screen, started for a result with the boolean extra "replaceDetails": the
 * Twitter sign-in page in a web view. When the page comes back to CALLBACK_URL, the agent saves
 * the user's details and the screen closes with RESULT_OK; a refused sign-in closes it with
 * RESULT_CANCELED.
 */
public class ValvobexTwitterActivity extends Activity {
	private static final String CALLBACK_URL = "valvobex-twitter://callback";

	private Twitter twitter;
	private RequestToken requestToken;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_twitter"));
		webView = (WebView) findViewById(ValvobexResources.getResourceId("id/valvobexTwitterWebView"));
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Other pages load normally; returning true below keeps the callback URL itself
				// from ever loading.
				if (!url.startsWith(CALLBACK_URL))
					return false;
				String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
				// A callback without oauth_verifier means no access was granted, so the screen
				// cancels.
				if (verifier == null)
					close(RESULT_CANCELED);
				else
					getAccessToken(verifier);
				return true;
			}
		});
		// The progress bar stays up until the authentication page is ready to load.
		ValvobexDisplayUtils.setProgressBar(this, true);
		twitter = new TwitterFactory().getInstance();
		new Thread() {
			@Override
			public void run() {
				try {
					requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ValvobexDisplayUtils.setProgressBar(ValvobexTwitterActivity.this, false);
							webView.loadUrl(requestToken.getAuthenticationURL());
						}
					});
				} catch (TwitterException e) {
					// A failed token request still closes the screen, so the caller always gets a
					// result.
					ValvobexLogger.e("Twitter: cannot start the sign-in", e);
					close(RESULT_CANCELED);
				}
			}
		}.start();
	}

	private void getAccessToken(final String verifier) {
		ValvobexDisplayUtils.setProgressBar(this, true);
		new Thread() {
			@Override
			public void run() {
				try {
					AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
					// replaceDetails defaults to true when the extra is missing; the screen closes
					// with RESULT_OK only once the agent's listener reports the details saved.
					ValvobexTwitterAgent.instance.saveDetails(twitter, accessToken, getIntent().getBooleanExtra("replaceDetails", true), new ValvobexTwitterAgent.ValvobexTwitterAgentListener() {
						@Override
						public void onUserDetailsSaved() {
							close(RESULT_OK);
						}
					});
				} catch (TwitterException e) {
					// This catch also covers showUser inside saveDetails, so a failed profile read
					// cancels as well.
					ValvobexLogger.e("Twitter: cannot complete the sign-in", e);
					close(RESULT_CANCELED);
				}
			}
		}.start();
	}

	/**
	 * Callable from any thread; setResult must come before finish for the result to reach the
	 * caller.
	 */
	private void close(final int resultCode) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setResult(resultCode);
				finish();
			}
		});
	}
}

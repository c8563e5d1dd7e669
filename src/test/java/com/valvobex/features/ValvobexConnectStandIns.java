/*
 * Shared helpers for feature tests. The first call starts a local Valvobex server and a social
 * network server and points system properties at them; every call points the SDK at the Valvobex
 * server, resets the SDK singletons and waits for an anonymous user and app data. Other helpers
 * create more app users with network ids through server commands, build profile bridge intents and
 * run a bridge until it closes, going through the sign-in page for the twitter network. waitFor
 * runs the main looper so that posted callbacks complete.
 */
package com.valvobex.features;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.controller.ValvobexHelper;
import com.valvobex.controller.ValvobexSuggestionsController;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.features.profile.ValvobexProfileBridge;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.server.SocialNetworkServer;
import com.valvobex.server.ValvobexServer;
import com.valvobex.service.ValvobexService;
import com.valvobex.twitter.ValvobexTwitterActivity;
import com.valvobex.twitter.ValvobexTwitterAgent;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/**
 * The Valvobex and social network stand-ins, started once for the tests of a JVM (twitter4j reads
 * its settings once), and the SDK started afresh for each test with a new anonymous user.
 */
public class ValvobexConnectStandIns {
	/**
	 * Static and started once per JVM; later startSdk calls reuse both servers.
	 */
	public static ValvobexServer valvobex;
	public static SocialNetworkServer social;
	/**
	 * Counter for unique ids; nextId pre-increments, so the first value it returns is 1001.
	 */
	private static long nextId = 1000;

	public static void startSdk() throws Exception {
		if (valvobex == null) {
			valvobex = ValvobexServer.start(0);
			social = SocialNetworkServer.start(0);
			// System properties are set only on the first run, while both servers are being
			// started.
			System.setProperty("facebook.graphUrl", social.facebookGraphUrl);
			for (String name : social.twitterProperties().stringPropertyNames())
				System.setProperty(name, social.twitterProperties().getProperty(name));
		}
		// Set on every call, because a test may have pointed the SDK at another address.
		ValvobexHelper.setServerAddress(valvobex.address);
		// The screens bind the polling service; they get its binder without the service polling.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(RuntimeEnvironment.getApplication(), ValvobexService.class),
				Robolectric.buildService(ValvobexService.class).get().onBind(null));
		// Fresh singletons before init, so each test starts with no in-memory state from the
		// previous one.
		ValvobexController.instance = new ValvobexController();
		ValvobexFacebookAgent.instance = new ValvobexFacebookAgent();
		ValvobexTwitterAgent.instance = new ValvobexTwitterAgent();
		ValvobexFriendsController.instance = new ValvobexFriendsController();
		ValvobexSuggestionsController.instance = new ValvobexSuggestionsController();
		ValvobexController.init(RuntimeEnvironment.getApplication());
		// Returns only once both the user id and the app name are stored.
		waitFor(() -> ValvobexPreferences.instance.user.userId != null && ValvobexPreferences.instance.applicationData.appName != null);
	}

	public static long nextId() {
		return ++nextId;
	}

	public static int id(String name) {
		// Looks the view id up by name through the SDK's resource table, as "id/<name>".
		return ValvobexResources.getResourceId("id/" + name);
	}

	/** Runs the main looper until the condition holds, for at most 10 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idles before the first check, so a condition already met by posted work returns
			// without sleeping.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// Fails the test once 10 s have passed.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** A Valvobex server command, as the SDK sends it; its JSON reply. */
	public static JSONObject command(String command) throws Exception {
		InputStream in = new URL(valvobex.address + command).openStream();
		// The \A delimiter makes next() return the whole stream as a single token.
		JSONObject reply = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		in.close();
		return reply;
	}

	/** Another user of the app, connected to the networks whose ids are not 0. */
	public static String addAppUser(String firstName, String lastName, long facebookId, long twitterId) throws Exception {
		// Uses the app id held in preferences, so the new user belongs to the app the SDK started
		// with.
		String app = "&appId=" + ValvobexPreferences.appId;
		String userId = command("createUser" + app + "&clientVersion=1").getString("userId");
		// Names are URL-encoded, and a network id of 0 leaves that parameter out, so the user is
		// not connected to that network.
		command("setUserData" + app + "&userId=" + userId + "&firstName=" + URLEncoder.encode(firstName, "UTF-8") + "&lastName=" + URLEncoder.encode(lastName, "UTF-8")
				+ (facebookId != 0 ? "&facebookId=" + facebookId : "") + (twitterId != 0 ? "&twitterId=" + twitterId : ""));
		return userId;
	}

	public static Intent bridgeIntent(String network) {
		return new Intent(RuntimeEnvironment.getApplication(), ValvobexProfileBridge.class).putExtra("network", network);
	}

	/**
	 * Runs the bridge the intent starts until it closes, signing in on the Twitter page as the
	 * user would.
	 */
	public static void connect(Intent intent) throws Exception {
		// Only create() runs; waitFor then keeps idling until the bridge finishes.
		final ValvobexProfileBridge bridge = Robolectric.buildActivity(ValvobexProfileBridge.class, intent).create().get();
		if ("twitter".equals(intent.getStringExtra("network"))) {
			// For the twitter network the bridge starts a sign-in activity for result; its intent
			// is taken here and run separately.
			Intent twitterIntent = shadowOf(bridge).getNextStartedActivityForResult().intent;
			final ValvobexTwitterActivity twitter = Robolectric.buildActivity(ValvobexTwitterActivity.class, twitterIntent).create().get();
			final WebView webView = (WebView) twitter.findViewById(id("valvobexTwitterWebView"));
			waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
			HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
			// Redirects are not followed, so the page's Location header can be passed to the web
			// view client as the navigation a user's sign-in would cause.
			page.setInstanceFollowRedirects(false);
			shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page.getHeaderField("Location"));
			waitFor(twitter::isFinishing);
			// The sign-in activity's result code is delivered back to the bridge with no data
			// intent.
			shadowOf(bridge).receiveResult(twitterIntent, shadowOf(twitter).getResultCode(), null);
		}
		waitFor(bridge::isFinishing);
	}

	public static void click(View view) {
		// performClick returns true only when a click listener ran, so a view without a handler
		// fails the test.
		assertTrue(view.performClick());
	}
}

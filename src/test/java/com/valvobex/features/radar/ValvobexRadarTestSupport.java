/*
 * Starts a local server, points the SDK at it, and brings the SDK up with a new user, for the
 * tests that use it. It also sends raw commands to that server and seeds other users on it.
 * startSdk must run first, because call and newUser use the static server it sets; tests stop that
 * server after each run. waitFor is how tests let the SDK's asynchronous work finish, by advancing
 * Robolectric's main looper.
 */
package com.valvobex.features.radar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.valvobex.controller.ValvobexAppAdsController;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexFeedController;
import com.valvobex.controller.ValvobexHelper;
import com.valvobex.controller.ValvobexInboxController;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.server.ValvobexServer;
import com.valvobex.service.ValvobexService;
import com.valvobex.utils.ValvobexUserRepository;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * For the radar, inbox, push and apps tests: a Valvobex server stand-in on 127.0.0.1 and the SDK
 * started against it with a new user, as a host app's first launch does.
 */
public class ValvobexRadarTestSupport {

	/**
	 * Replaced by every startSdk call, so each test gets its own server, unlike the panel host's
	 * single shared one.
	 */
	public static ValvobexServer server;
	public static ValvobexService service;

	public static void startSdk() throws Exception {
		startSdk(0);
	}

	/** The same, the stand-in's app with that androidAppVendor. */
	public static void startSdk(int appVendor) throws Exception {
		// The server has to be up before its address can be handed to the SDK, and that must
		// happen before any controller is made.
		server = ValvobexServer.start(0, ValvobexServer.DEFAULT_APP_ID, "Valvobex Example", appVendor);
		ValvobexHelper.setServerAddress(server.address);
		// the SDK's singletons made anew on the main thread, whose looper their handlers take
		ValvobexController.instance = new ValvobexController();
		ValvobexFeedController.instance = new ValvobexFeedController();
		ValvobexAppAdsController.instance = new ValvobexAppAdsController();
		ValvobexInboxController.instance = new ValvobexInboxController();
		ValvobexUserRepository.instance = new ValvobexUserRepository();
		// Startup is asynchronous; the wait holds until the user id and the application data have
		// both arrived.
		ValvobexController.init(RuntimeEnvironment.getApplication());
		waitFor(() -> ValvobexPreferences.instance.user.userId != null
				&& ValvobexController.isGotApplicationData());
		// what bindService hands the screens' agents: the SDK's polling service
		service = Robolectric.buildService(ValvobexService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), ValvobexService.class), service.onBind(null));
	}

	/** A server command as the protocol sends it, e.g. "createUser&appId=x"; its JSON reply. */
	public static JSONObject call(String command) throws Exception {
		// The command is appended to the address without encoding, so callers must pass values
		// that need no URL encoding.
		try (InputStream in = new URL(server.address + command).openStream()) {
			return (JSONObject) JSONValue.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Another user of the app, signed in with Facebook, last seen at the given place. */
	public static String newUser(String firstName, long facebookId, double latitude, double longitude) throws Exception {
		String app = "&appId=" + ValvobexServer.DEFAULT_APP_ID;
		// Seeding takes three requests: create the user, set its profile, then report a position
		// with changeNumber 0.
		String userId = (String) call("createUser" + app).get("userId");
		call("setUserData" + app + "&userId=" + userId + "&firstName=" + firstName + "&facebookId=" + facebookId);
		call("update" + app + "&userId=" + userId + "&changeNumber=0&longitude=" + longitude + "&latitude=" + latitude);
		return userId;
	}

	/**
	 * Runs the main looper, its clock going 200 ms a turn so that polls come round, until the
	 * condition holds; for at most 10 s.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The 10 s limit is wall-clock time, not looper time: each turn advances the looper 200 ms
		// but also costs real time.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			if (condition.getAsBoolean()) {
				return;
			}
			// The deadline is checked after the condition, so a condition met on the last turn
			// still passes.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}

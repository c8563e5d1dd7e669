/*
 * Builds a fresh SDK context around a plain Robolectric activity for each test, against one local
 * server that is started on first use and shared by the whole JVM. The constructor resets the
 * controllers and the stored user and binds the service's binder without creating the service. It
 * then waits until init has stored a matching user and loaded the application data; start
 * afterwards runs the host's onStart. Static helpers let tests send server requests as other
 * devices, seed users with posts, run the main looper until a condition holds, lay out an
 * activity, and measure text contrast.
 */
package com.valvobex.panel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.valvobex.Valvobex;
import com.valvobex.controller.ValvobexAppAdsController;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexFeedController;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.controller.ValvobexHelper;
import com.valvobex.controller.ValvobexInboxController;
import com.valvobex.controller.ValvobexSuggestionsController;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.server.ValvobexServer;
import com.valvobex.service.ValvobexService;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * A host activity that embeds Valvobex as the example host does, against one Valvobex server
 * stand-in on 127.0.0.1 for the whole JVM. The SDK's singletons are made anew for each test, so
 * each test starts with a new anonymous user.
 */
public class ValvobexPanelHost {
	/**
	 * Created on first use and never stopped by this class, so data from earlier tests stays on
	 * it; each test seeds its own new users.
	 */
	private static ValvobexServer server;

	public Activity activity;
	public Valvobex valvobex;

	/**
	 * Synchronized so that two callers cannot both see null and start two servers.
	 */
	public static synchronized ValvobexServer server() throws Exception {
		if (server == null) {
			server = ValvobexServer.start(0);
		}
		return server;
	}

	public ValvobexPanelHost() throws Exception {
		ValvobexController.instance = new ValvobexController();
		ValvobexFeedController.instance = new ValvobexFeedController();
		ValvobexAppAdsController.instance = new ValvobexAppAdsController();
		ValvobexFriendsController.instance = new ValvobexFriendsController();
		ValvobexSuggestionsController.instance = new ValvobexSuggestionsController();
		ValvobexInboxController.instance = new ValvobexInboxController();
		// Clearing the user lets init create a new one, and lets the wait below tell the new user
		// apart from the old.
		ValvobexPreferences.instance.user = null;
		ValvobexHelper.setServerAddress(server().address);

		// The SDK binds to its service on start; under Robolectric the binding is handed the
		// service's own binder. The service is not created, so its 10 s poll (which these tests do
		// without) never runs: a poll landing mid-test would reread the feed and followed flags.
		ValvobexService service = Robolectric.buildService(ValvobexService.class).get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), ValvobexService.class), service.onBind(new Intent()));
		// A plain Activity plays the host app that Valvobex is attached to.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		valvobex = new Valvobex(activity);
		valvobex.init();
		// The new user's id must also match userInfo, so both records agree before any test reads
		// the current user id.
		waitFor(() -> ValvobexPreferences.instance.user != null && ValvobexPreferences.instance.user.userId != null
				&& ValvobexPreferences.instance.user.userId.equals(ValvobexPreferences.instance.userInfo.userId)
				&& ValvobexController.isGotApplicationData());
	}

	/** The host's onStart: Valvobex starts with it, and the panel loads the feed. */
	public void start() throws Exception {
		valvobex.onStart();
		// idle runs only the work that is due now, without moving the clock forward.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, 50 ms of clock at a time, until the condition holds (30 s at most). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// A 30 s wall-clock limit; each turn advances the looper 50 ms and then sleeps 10 ms of
		// real time.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("condition not reached");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		// One last idle runs any work that is already due once the condition holds.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the given time pass on the main looper. */
	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lays the activity out on a 480x800 screen, as a device would before showing it. */
	public static void layout(Activity activity) {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		// Measure comes before layout because views get their sizes from it; without both, views
		// stay at zero size.
		root.layout(0, 0, 480, 800);
	}

	/**
	 * The least contrast ratio, 1 to 21, of a text's colour to the first opaque colours behind it:
	 * its own background's, a parent's, or the window's (a gradient's ends).
	 */
	public static double contrast(TextView text) {
		// Walks up through the parents until one has an opaque colour behind it; a parent that is
		// not a View ends the walk.
		for (View v = text; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			// getCurrent gives the drawable in use for the current state, for example in a state
			// list.
			Drawable behind = v.getBackground() == null ? null : v.getBackground().getCurrent();
			int[] colors = behind instanceof ColorDrawable ? new int[] { ((ColorDrawable) behind).getColor() }
					: behind instanceof GradientDrawable ? ((GradientDrawable) behind).getColors() : null;
			// Only the first colour's alpha decides opacity; a translucent background is skipped
			// and the walk continues upward.
			if (colors != null && Color.alpha(colors[0]) == 255) {
				double least = 21;
				float a = Color.luminance(text.getCurrentTextColor());
				for (int color : colors) {
					float b = Color.luminance(color);
					// The ratio is (lighter luminance + 0.05) / (darker + 0.05), so white on black
					// gives 1.05 / 0.05 = 21. For a gradient, the lower of its end ratios is kept.
					least = Math.min(least, (Math.max(a, b) + 0.05) / (Math.min(a, b) + 0.05));
				}
				return least;
			}
		}
		throw new AssertionError("no colour behind the text");
	}

	/** A request of another device to the server, e.g. call("createUser", "appId", "valvobex-example"). */
	public static JSONObject call(String command, String... keysAndValues) throws Exception {
		StringBuilder url = new StringBuilder(server().address + command);
		// Keys and values come in pairs and only the values are URL-encoded, so an odd number of
		// arguments throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			url.append('&').append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
		}
		try (InputStream in = new URL(url.toString()).openStream()) {
			return (JSONObject) JSONValue.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Another user of the app, signed in with Facebook, who has posted the given messages. */
	public static String otherUser(String firstName, long facebookId, String... posts) throws Exception {
		String appId = ValvobexServer.DEFAULT_APP_ID;
		String userId = (String) call("createUser", "appId", appId).get("userId");
		call("setUserData", "appId", appId, "userId", userId, "firstName", firstName, "lastName", "Tester",
				"city", "Lyon", "facebookId", "" + facebookId);
		for (String post : posts) {
			// The server keeps times to the second: a second apart, the posts' order is known.
			Thread.sleep(post == posts[0] ? 0 : 1100);
			call("sendFeed2", "appId", appId, "userId", userId, "message", post);
		}
		return userId;
	}
}

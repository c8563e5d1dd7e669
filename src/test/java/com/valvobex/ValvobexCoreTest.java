/*
 * Drives the example activity and its bound polling service against a local server. It checks user
 * creation and persistence, the polling of feed, inbox and followers, location upload, likes,
 * posting, debug-mode suggestions, log filtering and the welcome popup. start() resets the
 * controller singletons and wires a fresh service into the application's bind lookup before
 * resuming the activity. Tests act as a second client through call(), advance the main looper with
 * idle or idleFor so the SDK's timers and callbacks fire, and poll conditions with waitFor.
 */
package com.valvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtavio.android.R;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexFeedController;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.controller.ValvobexHelper;
import com.valvobex.controller.ValvobexInboxController;
import com.valvobex.controller.ValvobexSuggestionsController;
import com.valvobex.example.ValvobexExampleActivity;
import com.valvobex.features.feed.ValvobexFeedItem;
import com.valvobex.features.feed.ValvobexFeedMessageItem;
import com.valvobex.features.feed.ValvobexLikeObjectItem;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.panel.ValvobexPanelHost;
import com.valvobex.server.ValvobexServer;
import com.valvobex.service.ValvobexService;
import com.valvobex.utils.ValvobexLogger;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The example host against the Valvobex server stand-in on 127.0.0.1. Each start of the example is
 * a new process: the SDK's singletons start over and only what it stored is kept.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ValvobexCoreTest {
	/**
	 * Query suffix that every command here appends, so each request addresses the server's default
	 * app.
	 */
	private static final String APP = "&appId=" + ValvobexServer.DEFAULT_APP_ID;
	/**
	 * Static, so the server started by the first test is reused by the others, and users created
	 * earlier stay on it.
	 */
	private static ValvobexServer server;
	/**
	 * Every service that start() creates is kept here so that tearDown can destroy it.
	 */
	private final List<ServiceController<ValvobexService>> services = new ArrayList<ServiceController<ValvobexService>>();

	@Before
	public void setUp() throws Exception {
		// Port 0 picks a free port; server.address then holds the base URL that commands are
		// appended to.
		if (server == null)
			server = ValvobexServer.start(0);
		// Restored before every test because one test points this property at another address.
		System.setProperty("valvobex.serverAddress", server.address);
		// Debug mode and log level are global, so they are reset here to undo changes made by the
		// debug-mode test.
		Valvobex.setDebugMode(false);
		ValvobexLogger.setLogLevel(ValvobexLogger.ValvobexLogLevel.VALVOBEX_LOG_LEVEL_INFO);
	}

	/** Its polls end with the test, so none reaches the next one. */
	@After
	public void tearDown() {
		for (ServiceController<ValvobexService> service : services)
			service.destroy();
	}

	/** Starts the example as a new process would, the system binding its service on onStart. */
	private ActivityController<ValvobexExampleActivity> start() {
		// Replacing each singleton drops the in-memory state of the previous start, while
		// ValvobexPreferences.instance is kept; that is what makes a second start behave like a
		// new process.
		ValvobexController.instance = new ValvobexController();
		ValvobexFeedController.instance = new ValvobexFeedController();
		ValvobexInboxController.instance = new ValvobexInboxController();
		ValvobexFriendsController.instance = new ValvobexFriendsController();
		ValvobexSuggestionsController.instance = new ValvobexSuggestionsController();
		// Only create() runs here; the later start() binds the service, so the binding must be
		// registered first.
		ActivityController<ValvobexExampleActivity> activity = Robolectric.buildActivity(ValvobexExampleActivity.class).create();
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<ValvobexService> created = Robolectric.buildService(ValvobexService.class).create();
		services.add(created);
		ValvobexService service = created.get();
		// Maps the service's component to this instance's binder, so the activity's bindService
		// connects to it.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ValvobexService.class), service.onBind(null));
		// Resumes with no saved state and attaches the activity to a window, so its views can be
		// clicked.
		return activity.start().postCreate(null).resume().visible();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// A 20 s limit; each failed check idles the main looper and then sleeps 20 ms so network
		// threads can answer.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private static String waitForUser() throws Exception {
		// Waits until both the stored user and its info have ids; the info id is what server
		// commands use.
		waitFor(() -> ValvobexPreferences.instance.user.userId != null && ValvobexPreferences.instance.userInfo.userId != null);
		return ValvobexPreferences.instance.userInfo.userId;
	}

	/** A request of another client of the server. */
	private static JSONObject call(String command) throws Exception {
		// Plain HTTP GET on the base address plus the command; the whole body is parsed as one
		// JSON object.
		try (InputStream in = new URL(server.address + command).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void initCreatesTheUserOnceAndKeepsItAndTheAppData() throws Exception {
		start();
		String userId = waitForUser();
		// App data arrives separately from the user, so the app name is waited for as well.
		waitFor(() -> "Valvobex Example".equals(ValvobexPreferences.instance.applicationData.appName));

		// The second start points at an address the test expects to fail, so the id and app name
		// asserted next can only come from what the first start stored.
		System.setProperty("valvobex.serverAddress", "http://127.0.0.1:9/Server2/api?command=");
		start();
		// Read right after start() with no waiting, so the value must already be loaded from
		// storage.
		assertEquals(userId, ValvobexPreferences.instance.userInfo.userId);
		assertEquals("Valvobex Example", ValvobexPreferences.instance.applicationData.appName);
	}

	@Test
	public void pollingBringsFeedMessagesFollowersAndSendsTheLocationEveryTenSeconds() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The permission, an enabled GPS provider and a last known location are all set before
		// start, so the service finds them on its first poll.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(32.08);
		location.setLongitude(34.78);
		location.setTime(System.currentTimeMillis());
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		ActivityController<ValvobexExampleActivity> activity = start();
		String me = waitForUser();
		// A second user created as another client; with favorites in both directions, me's
		// follower count is expected to be 1.
		String other = call("createUser" + APP).getString("userId");
		call("favoriteAdd" + APP + "&userId=" + me + "&otherAppId=" + ValvobexServer.DEFAULT_APP_ID + "&otherUserId=" + other);
		call("favoriteAdd" + APP + "&userId=" + other + "&otherAppId=" + ValvobexServer.DEFAULT_APP_ID + "&otherUserId=" + me);
		call("sendFeed2" + APP + "&userId=" + other + "&message=first");
		call("sendMessage&senderAppId=" + ValvobexServer.DEFAULT_APP_ID + "&senderUserId=" + other + APP + "&userId=" + me + "&message=hi");

		// Advances the emulated clock by ten seconds so the service's timed poll comes due;
		// waitFor then lets its replies arrive.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		waitFor(() -> ValvobexFeedController.instance.getNewMessagesNumber() == 1);
		assertEquals(1, ValvobexInboxController.instance.getNewChatsNumber());
		assertEquals(1, ValvobexPreferences.instance.user.numFollowers);
		// Read back from the server as another client, showing that polling sent the latitude set
		// above.
		JSONObject at = call("getUserData" + APP + "&userId=" + me).getJSONObject("user").getJSONObject("location");
		assertEquals(32.08, at.getDouble("latitude"), 0.001);

		// A second post needs another ten-second advance before the count reaches 2, which shows
		// that polling repeats.
		call("sendFeed2" + APP + "&userId=" + other + "&message=second");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		waitFor(() -> ValvobexFeedController.instance.getNewMessagesNumber() == 2);

		// Stopping the activity is expected to unbind the service, leaving exactly one recorded
		// unbound connection.
		activity.pause().stop();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	/** Posts of one second keep the server's newest-first order; a post liked only by its sender counts once. */
	@Test
	public void theFeedKeepsPostsOfOneSecondNewestFirstAndCountsNoSelfLike() throws Exception {
		start();
		String me = waitForUser();
		call("sendFeed2" + APP + "&userId=" + me + "&message=first");
		call("sendFeed2" + APP + "&userId=" + me + "&message=second");
		// Index 0 of the server's feed is the newest post, "second"; its id names both the liked
		// object and the feed entry.
		int second = call("getFeed2" + APP + "&userId=" + me).getJSONArray("messages").getJSONObject(0).getInt("id");
		call("like" + APP + "&userId=" + me + "&object=post" + second + "&objectType=POST&feedId=" + second);
		boolean[] built = new boolean[1];
		// A fresh controller, so the feed is built once by the explicit getFeed call; the observer
		// flags when that is done.
		ValvobexFeedController.instance = new ValvobexFeedController();
		ValvobexFeedController.registerObserver(() -> built[0] = true);
		ValvobexFeedController.instance.getFeed();
		waitFor(() -> built[0]);
		List<String> texts = new ArrayList<String>();
		for (ValvobexFeedItem item : ValvobexFeedController.instance.getItems())
			texts.add(((ValvobexFeedMessageItem) item).message.message);
		assertEquals(Arrays.asList("second", "first"), texts);
		// Both posts count as new, and the self-like adds nothing to the count.
		assertEquals(2, ValvobexFeedController.instance.getNewMessagesNumber());
	}

	/** The user ids of the likers in the feed's first like row. */
	private static List<String> likers() {
		List<String> ids = new ArrayList<String>();
		List<ValvobexFeedItem> items = ValvobexFeedController.instance.getItems();
		// Items are null before any feed is built; iteration holds the list's monitor so it does
		// not overlap code that locks the same list.
		if (items != null)
			synchronized (items) {
				// The ids.isEmpty() check stops collecting after the first like item, so only that
				// row's likers are returned.
				for (ValvobexFeedItem item : items)
					if (item instanceof ValvobexLikeObjectItem && ids.isEmpty())
						for (ValvobexUser user : ((ValvobexLikeObjectItem) item).object.users)
							ids.add(user.userId);
			}
		return ids;
	}

	@Test
	public void aPollAddsTheNewLikersToTheOnesTheFeedHolds() throws Exception {
		start();
		String me = waitForUser();
		// Two more users, both followed by me, so their likes are expected to show in me's feed.
		String ben = call("createUser" + APP).getString("userId"), dana = call("createUser" + APP).getString("userId");
		for (String other : new String[] { ben, dana })
			call("favoriteAdd" + APP + "&userId=" + me + "&otherAppId=" + ValvobexServer.DEFAULT_APP_ID + "&otherUserId=" + other);
		call("like" + APP + "&userId=" + ben + "&object=sunset&objectType=IMAGE");
		// Each check first advances the clock by one second, so a poll comes due well within the
		// 20 s limit.
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return likers().equals(Arrays.asList(ben));
		});

		call("like" + APP + "&userId=" + dana + "&object=sunset&objectType=IMAGE");
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return likers().size() > 1;
		});
		// The newer liker comes first and the earlier one is kept, so the poll merged its likers
		// into the existing row instead of replacing them.
		assertEquals(Arrays.asList(dana, ben), likers());
	}

	@Test
	public void sendFeedPostsToTheFollowersFeeds() throws Exception {
		ActivityController<ValvobexExampleActivity> activity = start();
		String me = waitForUser();
		String other = call("createUser" + APP).getString("userId");
		// Here other follows me, so a post by me should reach other's feed.
		call("favoriteAdd" + APP + "&userId=" + other + "&otherAppId=" + ValvobexServer.DEFAULT_APP_ID + "&otherUserId=" + me);

		// numFeeds is checked right after the click without waiting, so it is counted before the
		// server answers.
		activity.get().findViewById(R.id.valvobexExampleSendFeed).performClick();
		assertEquals(1, ValvobexPreferences.instance.user.numFeeds);
		// Delivery is asynchronous, so the follower's feed is polled until it holds the post.
		waitFor(() -> call("getFeed2" + APP + "&userId=" + other).getJSONArray("messages").length() == 1);
		JSONObject post = call("getFeed2" + APP + "&userId=" + other).getJSONArray("messages").getJSONObject(0);
		assertEquals("is trying the example", post.getString("message"));
		assertEquals("example-post", post.getString("actionId"));
		assertEquals(me, post.getJSONObject("sender").getString("userId"));
	}

	@Test
	public void likeButtonShowsTheCountLikesUnlikesAndKeepsTheLikedState() throws Exception {
		// A like from another user before start guarantees that the shown count is at least 1.
		String liker = call("createUser" + APP).getString("userId");
		call("like" + APP + "&userId=" + liker + "&object=example-photo&objectType=IMAGE");
		ValvobexLikeButton button = start().get().findViewById(R.id.valvobexExampleLikeButton);
		TextView number = button.findViewById(R.id.valvobexLikeNumber);
		ImageView image = button.findViewById(R.id.valvobexLikeImage);
		waitForUser();
		// The button stays disabled until its like state has loaded.
		waitFor(() -> button.isEnabled());
		int likes = Integer.parseInt(number.getText().toString());
		assertTrue(likes >= 1);
		// The count text must keep a contrast ratio of at least 4.5 against its background.
		assertTrue(ValvobexPanelHost.contrast(number) >= 4.5);
		assertEquals(R.drawable.valvobex_like_off, shadowOf(image.getDrawable()).getCreatedFromResId());

		// A like raises the shown count by one once the button is enabled again after the request.
		button.performClick();
		waitFor(() -> button.isEnabled());
		assertEquals("" + (likes + 1), number.getText().toString());

		// A new start rebuilds the singletons; the "on" image and the raised count show the liked
		// state was kept.
		ValvobexLikeButton again = start().get().findViewById(R.id.valvobexExampleLikeButton);
		waitFor(() -> again.isEnabled());
		ImageView againImage = again.findViewById(R.id.valvobexLikeImage);
		assertEquals(R.drawable.valvobex_like_on, shadowOf(againImage.getDrawable()).getCreatedFromResId());
		assertEquals("" + (likes + 1), ((TextView) again.findViewById(R.id.valvobexLikeNumber)).getText().toString());
		// Tapping a liked button unlikes it, bringing the count back to its original value.
		again.performClick();
		waitFor(() -> again.isEnabled());
		assertEquals("" + likes, ((TextView) again.findViewById(R.id.valvobexLikeNumber)).getText().toString());

		// Offline, a tap fails: the button comes back with the count it had.
		ValvobexHelper.setServerAddress("http://127.0.0.1:9/Server2/api?command=");
		again.performClick();
		waitFor(() -> again.isEnabled());
		assertEquals("" + likes, ((TextView) again.findViewById(R.id.valvobexLikeNumber)).getText().toString());
	}

	@Test
	public void postActionReachesTheHostOnItsNextStart() throws Exception {
		ActivityController<ValvobexExampleActivity> activity = start();
		// The event is fired while the activity is running; its text is checked only after stop,
		// restart and resume.
		ValvobexController.instance.firePostEvent("example-post");
		activity.pause().stop().restart().resume();
		assertEquals("Post action: example-post", ((TextView) activity.get().findViewById(R.id.valvobexExampleEvent)).getText().toString());
		assertTrue(ValvobexPanelHost.contrast((TextView) activity.get().findViewById(R.id.valvobexExampleEvent)) >= 4.5);
	}

	@Test
	public void debugModeShowsTestUsersAndLogLevelFiltersTheLog() throws Exception {
		// A test user with a network id; the suggestions list is expected to include it only in
		// debug mode.
		String tester = call("createUser" + APP + "&test=1").getString("userId");
		call("setUserData" + APP + "&userId=" + tester + "&facebookId=77");
		// ERROR level is set before start, so info messages naming the new user id must not be
		// logged.
		ValvobexLogger.setLogLevel(ValvobexLogger.ValvobexLogLevel.VALVOBEX_LOG_LEVEL_ERROR);
		start();
		String me = waitForUser();
		assertFalse(ShadowLog.getLogsForTag("Valvobex").stream().anyMatch(l -> l.msg.contains(me)));

		// The old reference is kept so the wait can detect the list being replaced, even when the
		// reply is empty.
		List<ValvobexUser> before = ValvobexSuggestionsController.instance.users;
		ValvobexSuggestionsController.instance.doGetSuggestions(false);
		waitFor(() -> ValvobexSuggestionsController.instance.users != before);
		assertTrue(ValvobexSuggestionsController.instance.users.isEmpty());
		Valvobex.setDebugMode(true);
		ValvobexSuggestionsController.instance.doGetSuggestions(false);
		waitFor(() -> !ValvobexSuggestionsController.instance.users.isEmpty());
		// With debug mode on, the test user is the first suggestion.
		assertEquals(tester, ValvobexSuggestionsController.instance.users.get(0).userId);

		ValvobexLogger.setLogLevel(ValvobexLogger.ValvobexLogLevel.VALVOBEX_LOG_LEVEL_INFO);
		// Back at INFO, a restart logs messages containing the same stored user id.
		start();
		waitForUser();
		assertTrue(ShadowLog.getLogsForTag("Valvobex").stream().anyMatch(l -> l.msg.contains(me)));
	}

	@Test
	public void welcomePopupShowsOnceWhenTheAppDataIsIn() throws Exception {
		ActivityController<ValvobexExampleActivity> activity = start();
		waitFor(() -> ValvobexController.isGotApplicationData());
		// Three seconds of emulated time let the popup appear, attached to the activity's content
		// view.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNotNull(ValvobexController.instance.welcomePopup);
		assertSame(activity.get().findViewById(android.R.id.content), ValvobexController.instance.welcomePopup.getParent());
		// One more second, and the popup is recorded as displayed in preferences.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(ValvobexPreferences.instance.welcomeDisplayed);

		start();
		waitFor(() -> ValvobexController.isGotApplicationData());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// The stored flag keeps the second start from showing the popup again.
		assertNull(ValvobexController.instance.welcomePopup);
	}
}

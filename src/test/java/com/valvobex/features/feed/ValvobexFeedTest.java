/*
 * Exercises the feed screens through a panel host. Each test builds a `ValvobexPanelHost` and
 * creates other users, posts, likes and follows with direct server commands. It then starts the
 * host so `ValvobexFeedController` loads, opens `ValvobexFeedActivity` from the panel's first row
 * or from a built intent, and reads the row views back. The server, the controller singletons and
 * the preferences are shared by all the helpers, so order matters. Every follow and post must
 * exist before `host.start()` triggers the load that `openOwnFeed` waits for. `h1000dp` gives a
 * tall screen because `rows()` can only see the children the `ListView` has actually laid out.
 */
package com.valvobex.features.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galtavio.android.R;
import com.valvobex.ValvobexEventHandler;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexFeedController;
import com.valvobex.features.ValvobexFollowButton;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.features.profile.ValvobexProfileBridge;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.panel.ValvobexPanelHost;
import com.valvobex.server.ValvobexServer;
import com.valvobex.utils.ValvobexUserRepository;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * NATIVE graphics also gives these classes a Robolectric sandbox of their own: the SDK's static
 * singletons, and any request still running from another part's tests, stay apart from them.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ValvobexFeedTest {
	/**
	 * One app id serves both sides of every server command, so the current user and the users
	 * created here all belong to the same app.
	 */
	private static final String APP = ValvobexServer.DEFAULT_APP_ID;

	/** The host with the user following a new user who has posted the given messages. */
	private static ValvobexPanelHost hostFollowing(String name, long facebookId, String... posts) throws Exception {
		// The host is built first; every helper below works against the user and server state it
		// sets up.
		ValvobexPanelHost host = new ValvobexPanelHost();
		String other = ValvobexPanelHost.otherUser(name, facebookId, posts);
		// `favoriteAdd` makes the current user follow the new user. That is why the new user's
		// posts show up in the own feed once the host loads it.
		ValvobexPanelHost.call("favoriteAdd", "appId", APP, "userId", me(), "otherAppId", APP, "otherUserId", other);
		return host;
	}

	private static String me() {
		// This is the current user's server id, read from preferences. Other users' follow lists
		// and like counts are checked against it.
		return ValvobexPreferences.instance.userInfo.userId;
	}

	private static void signIn() throws Exception {
		// `nanoTime() % 100000` gives a different Facebook id on each call, so repeated sign-ins
		// in one run do not reuse an account. The empty callback is there because the wait below
		// checks the result instead.
		ValvobexController.instance.updateFacebookUser(true, System.nanoTime() % 100000, "Dee", "Mora", "female", "Nice", null, () -> { });
		// The update is asynchronous, so the sign-in only counts as done once the stored user
		// stops being anonymous.
		ValvobexPanelHost.waitFor(() -> !ValvobexPreferences.instance.user.isAnonymous());
	}

	/** Opens the own feed from the panel's first row. */
	private static ActivityController<ValvobexFeedActivity> openOwnFeed(ValvobexPanelHost host, int items) throws Exception {
		host.start();
		// The test waits for the exact item count before opening the menu. Otherwise the feed
		// could open on a list that is still empty or only partly loaded.
		ValvobexPanelHost.waitFor(() -> ValvobexFeedController.instance.getItems() != null && ValvobexFeedController.instance.getItems().size() == items);
		host.valvobex.openMenu();
		// `performItemClick` below needs the first row's child view, and it only exists after this
		// layout pass.
		ValvobexPanelHost.layout(host.activity);
		ListView rows = (ListView) host.activity.findViewById(R.id.valvobexPanelAll);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		Intent intent = shadowOf(host.activity).getNextStartedActivity();
		// Robolectric records started activities but does not launch them. So the feed is built by
		// hand from the intent the panel row sent.
		ActivityController<ValvobexFeedActivity> feed = Robolectric.buildActivity(ValvobexFeedActivity.class, intent).setup();
		ValvobexPanelHost.layout(feed.get());
		return feed;
	}

	/** The row views of a feed list, the header left out. */
	private static List<View> rows(Activity activity, int listId) {
		ValvobexPanelHost.layout(activity);
		ListView list = (ListView) activity.findViewById(listId);
		List<View> rows = new ArrayList<View>();
		// Rows start after the header children. With one header and first visible position 0, the
		// loop starts at child 1. If the list were scrolled to position 1, the header would be off
		// screen and the loop would start at child 0.
		for (int i = list.getHeaderViewsCount() - list.getFirstVisiblePosition(); i < list.getChildCount(); i++) {
			rows.add(list.getChildAt(i));
		}
		return rows;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void ownFeedNewestFirstMarkedSeenAndAnotherUsersFeed() throws Exception {
		ValvobexPanelHost host = hostFollowing("Ben", 4001, "first post", "second post");
		ActivityController<ValvobexFeedActivity> feed = openOwnFeed(host, 2);
		List<View> rows = rows(feed.get(), R.id.valvobexFeedList);
		assertEquals(2, rows.size());
		// Newest first: the second post comes before the first. The row text starts with the
		// poster's first name and last initial.
		assertEquals("Ben T. second post", text(rows.get(0), R.id.valvobexFeedItemPostText));
		assertEquals("Ben T. first post", text(rows.get(1), R.id.valvobexFeedItemPostText));
		// Both posts count as new while the feed is in front. Pausing it marks them seen, so the
		// count drops from 2 to 0. The resume lets the activity take the clicks that follow.
		assertEquals(2, ValvobexFeedController.instance.getNewMessagesNumber());
		feed.pause();
		assertEquals(0, ValvobexFeedController.instance.getNewMessagesNumber());
		feed.resume();

		// Ben's profile, then his posts from its posts count.
		rows.get(0).findViewById(R.id.valvobexFeedItemUserImage).performClick();
		Intent profileIntent = shadowOf(feed.get()).getNextStartedActivity();
		ValvobexProfileActivity profile = Robolectric.buildActivity(ValvobexProfileActivity.class, profileIntent).setup().get();
		profile.findViewById(R.id.valvobexPostsLayout).performClick();
		// The posts count on the profile opens a feed for that user alone, separate from the own
		// feed.
		ValvobexFeedActivity bensFeed = Robolectric.buildActivity(ValvobexFeedActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
		// The other user's feed is loaded on its own request, so the test polls its rows rather
		// than reading the controller.
		ValvobexPanelHost.waitFor(() -> rows(bensFeed, R.id.valvobexFeedList).size() == 2);
		assertEquals("Ben T. second post", text(rows(bensFeed, R.id.valvobexFeedList).get(0), R.id.valvobexFeedItemPostText));
	}

	@Test
	public void anotherUsersPostsOfTheSameSecondStayNewestFirst() throws Exception {
		// The host is only constructed, never started. Its setup is enough for the server commands
		// below.
		new ValvobexPanelHost();
		String ida = ValvobexPanelHost.otherUser("Ida", 4007, "older post");
		// `sendFeed2` follows the post made while the user was created, close enough that both can
		// share one second. Even so, the later post must come first.
		ValvobexPanelHost.call("sendFeed2", "appId", APP, "userId", ida, "message", "newer post");
		// A `user` extra opens that user's feed instead of the own one.
		Intent intent = new Intent().putExtra("user", new ValvobexUserIdentifier(ValvobexUserRepository.instance.getOrCreateUser(APP, ida)));
		ValvobexFeedActivity feed = Robolectric.buildActivity(ValvobexFeedActivity.class, intent).setup().get();
		ValvobexPanelHost.waitFor(() -> rows(feed, R.id.valvobexFeedList).size() == 2);
		assertEquals("Ida T. newer post", text(rows(feed, R.id.valvobexFeedList).get(0), R.id.valvobexFeedItemPostText));
	}

	@Test
	public void ownFeedOpenedBeforeTheFirstLoadFillsWhenItComes() throws Exception {
		ValvobexPanelHost host = hostFollowing("Ned", 4006, "early post");
		// Built with no extra, this is the own feed, opened before `host.start()`; the controller
		// has nothing loaded yet, hence zero rows.
		ValvobexFeedActivity feed = Robolectric.buildActivity(ValvobexFeedActivity.class).setup().get();
		assertEquals(0, rows(feed, R.id.valvobexFeedList).size());
		host.start();
		// Rows appear in the open feed once the first load lands, with no reopening. The feed
		// picks up the controller's later update.
		ValvobexPanelHost.waitFor(() -> rows(feed, R.id.valvobexFeedList).size() == 1);
		assertEquals("Ned T. early post", text(rows(feed, R.id.valvobexFeedList).get(0), R.id.valvobexFeedItemPostText));
	}

	@Test
	public void rowActionsLikeActionAndFollow() throws Exception {
		ValvobexPanelHost host = hostFollowing("Eli", 4002);
		// `direction` 1 with the current user on both sides lists the users the current user
		// follows. Here that is only the one just followed, so entry 0 is that user's id.
		String eli = (String) ((JSONObject) ((JSONArray) ValvobexPanelHost.call("getOtherFavorites", "appId", APP, "userId", me(),
				"otherAppId", APP, "otherUserId", me(), "direction", "1").get("users")).get(0)).get("userId");
		// The liked object is an image URL on the test server, made by swapping the api path for
		// an image path.
		String photo = ValvobexPanelHost.server().address.replace("/Server2/api?command=", "/img/sunset.png");
		ValvobexPanelHost.call("like", "appId", APP, "userId", eli, "object", photo, "objectType", "IMAGE", "objectDesc", "the sunset");
		// Each event is separated by over a second, so their timestamps differ and the
		// newest-first order asserted below is fixed.
		Thread.sleep(1100);
		ValvobexPanelHost.call("sendFeed2", "appId", APP, "userId", eli, "message", "set a record", "actionVerb", "Race", "actionId", "race-7");
		String fay = ValvobexPanelHost.otherUser("Fay", 4003);
		Thread.sleep(1100);
		ValvobexPanelHost.call("favoriteAdd", "appId", APP, "userId", eli, "otherAppId", APP, "otherUserId", fay, "publish", "1");
		Thread.sleep(1100);
		// Collects the action ids that the host's event handler receives after a post's action is
		// clicked.
		final List<String> postEvents = new ArrayList<String>();
		host.valvobex.setEventHandler(new ValvobexEventHandler() {
			public void onMenuItemClicked(String eventId) {
			}

			public void onPostItemClicked(String actionId) {
				postEvents.add(actionId);
			}
		});
		// The sign-in adds the user's own "joined" event, making four feed items: joined, follow,
		// post and like.
		signIn();
		ActivityController<ValvobexFeedActivity> feed = openOwnFeed(host, 4);
		List<View> rows = rows(feed.get(), R.id.valvobexFeedList);

		// Newest first: the user's own joined post, Eli's follow event, his post, his like.
		assertEquals("Dee M. just joined Valvobex Example", text(rows.get(0), R.id.valvobexFeedItemEventText));
		// No follow button is shown on the user's own event.
		assertFalse(rows.get(0).findViewById(R.id.valvobexFeedItemEventFollow).isShown());
		assertEquals("Eli T. started following Fay T.", text(rows.get(1), R.id.valvobexFeedItemEventText));
		final ValvobexFollowButton follow = (ValvobexFollowButton) rows.get(1).findViewById(R.id.valvobexFeedItemEventFollow);
		// Following the user named in the follow event raises the current user's follow count from
		// 1 to 2 on the server.
		follow.performClick();
		ValvobexPanelHost.waitFor(() -> "Following".equals(text(follow, R.id.valvobexFollowText)));
		assertEquals(2, ((JSONArray) ValvobexPanelHost.call("getOtherFavorites", "appId", APP, "userId", me(),
				"otherAppId", APP, "otherUserId", me(), "direction", "1").get("users")).size());

		View post = rows(feed.get(), R.id.valvobexFeedList).get(2);
		post.findViewById(R.id.valvobexFeedItemPostLike).performClick();
		// Controller item 2 backs row 2. Its message's `originalId` is the object the server
		// stores likes under.
		ValvobexFeedMessageItem item = (ValvobexFeedMessageItem) ValvobexFeedController.instance.getItems().get(2);
		ValvobexPanelHost.waitFor(() -> ((Number) ValvobexPanelHost.call("getLikes", "appId", APP, "userId", me(),
				"object", "" + item.message.originalId).get("numLikes")).intValue() == 1);
		// The row is fetched again because the like refreshes the list and the old view may no
		// longer show current data.
		assertEquals("1", text(rows(feed.get(), R.id.valvobexFeedList).get(2), R.id.valvobexFeedItemPostLikeNumber));

		View like = rows(feed.get(), R.id.valvobexFeedList).get(3);
		assertEquals("Eli T. Likes the sunset", text(like, R.id.valvobexFeedItemLikeText));
		like.findViewById(R.id.valvobexFeedItemLikeLike).performClick();
		// The followed user already liked this image, so the current user's like brings the count
		// to 2.
		ValvobexPanelHost.waitFor(() -> ((Number) ValvobexPanelHost.call("getLikes", "appId", APP, "userId", me(),
				"object", photo).get("numLikes")).intValue() == 2);
		rows(feed.get(), R.id.valvobexFeedList).get(3).findViewById(R.id.valvobexFeedItemLikeShare).performClick();
		Intent share = shadowOf(feed.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		// Share opens a chooser; the wrapped intent carries the liked image URL as its text.
		assertEquals(photo, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		// The action closes Valvobex; the host hears of it when it starts again.
		rows(feed.get(), R.id.valvobexFeedList).get(2).findViewById(R.id.valvobexFeedItemPostAction).performClick();
		assertTrue(feed.get().isFinishing());
		host.valvobex.onStop();
		host.valvobex.onStart();
		assertEquals("[race-7]", postEvents.toString());
	}

	@Test
	public void unsignedHeaderThenSuggestionsWithFollowAll() throws Exception {
		ValvobexPanelHost host = new ValvobexPanelHost();
		ValvobexPanelHost.otherUser("Gus", 4004);
		// Anonymous and following no one, so the own feed loads zero items and shows the unsigned
		// header.
		ActivityController<ValvobexFeedActivity> feed = openOwnFeed(host, 0);
		assertTrue(feed.get().findViewById(R.id.valvobexUnsignedInternal).isShown());
		assertEquals("Welcome to Valvobex Example!", text(feed.get().findViewById(R.id.valvobexUnsignedInternal), R.id.valvobexAppName));
		feed.get().findViewById(R.id.valvobexConnectFacebook).performClick();
		Intent connect = shadowOf(feed.get()).getNextStartedActivity();
		assertEquals(ValvobexProfileBridge.class.getName(), connect.getComponent().getClassName());
		// The Facebook button starts the profile bridge with `network` set to `facebook`.
		assertEquals("facebook", connect.getStringExtra("network"));

		// Once signed in, the header suggests the app's other users.
		signIn();
		// The suggestions view may not exist until the header switches after sign-in, so the wait
		// checks for null before `isShown`.
		ValvobexPanelHost.waitFor(() -> feed.get().findViewById(R.id.valvobexSuggest) != null && feed.get().findViewById(R.id.valvobexSuggest).isShown());
		// The number of suggested users is captured now, so the server's follow count can be
		// compared against it after Follow All.
		int suggested = ((android.view.ViewGroup) feed.get().findViewById(R.id.valvobexSuggestUsersLayout)).getChildCount();
		assertTrue(suggested > 0);
		feed.get().findViewById(R.id.valvobexFollowAll).performClick();
		// Follow All hides the suggestions at once, before the server calls behind it finish.
		assertFalse(feed.get().findViewById(R.id.valvobexSuggest).isShown());
		ValvobexPanelHost.waitFor(() -> ((JSONArray) ValvobexPanelHost.call("getOtherFavorites", "appId", APP, "userId", me(),
				"otherAppId", APP, "otherUserId", me(), "direction", "1").get("users")).size() == suggested);
	}

	@Test
	public void anonymousUserIsAskedToSignInToLikeFollowOrChat() throws Exception {
		// No `signIn()` is made in this test, so the user stays anonymous throughout.
		ValvobexPanelHost host = hostFollowing("Hal", 4005, "hello");
		String hal = (String) ((JSONObject) ((JSONArray) ValvobexPanelHost.call("getOtherFavorites", "appId", APP, "userId", me(),
				"otherAppId", APP, "otherUserId", me(), "direction", "1").get("users")).get(0)).get("userId");
		ActivityController<ValvobexFeedActivity> feed = openOwnFeed(host, 1);
		rows(feed.get(), R.id.valvobexFeedList).get(0).findViewById(R.id.valvobexFeedItemPostLike).performClick();
		// An anonymous like only opens a sign-in dialog; each action has its own message.
		assertEquals("Connect with Facebook or Twitter to like this activity and others", signInMessage());

		Intent intent = new Intent().putExtra("user", new ValvobexUserIdentifier(com.valvobex.utils.ValvobexUserRepository.instance.getUser(APP, hal)));
		ValvobexProfileActivity profile = Robolectric.buildActivity(ValvobexProfileActivity.class, intent).setup().get();
		profile.findViewById(R.id.valvobexFollow).performClick();
		assertEquals("Connect with Facebook or Twitter to follow this user", signInMessage());
		profile.findViewById(R.id.valvobexChat).performClick();
		assertEquals("Connect with Facebook or Twitter to message this user", signInMessage());
		ShadowDialog.getLatestDialog().findViewById(R.id.valvobexConnectTwitter).performClick();
		// The dialog's Twitter button starts the bridge for a result, with `network` set to
		// `twitter`.
		assertEquals("twitter", shadowOf(profile).getNextStartedActivityForResult().intent.getStringExtra("network"));
	}

	private static String signInMessage() {
		// The latest dialog must be showing, or the message would come from an older, already
		// dismissed one.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return ((TextView) dialog.findViewById(R.id.valvobexSigninMessage)).getText().toString();
	}
}

/*
 * Drives the profile screens end to end under Robolectric against the local server shared with the
 * panel host: viewing another user, following and unfollowing, blocking and reporting, editing the
 * bio, and browsing the followers and following lists. Most tests start from signedInProfileOf. It
 * builds a fresh host with new SDK singletons, seeds another user through direct server calls,
 * signs the local user in, and opens that user's profile once its posts are loaded. Server state
 * is then checked with the host's call helper, and UI state through views and the latest
 * Robolectric dialog. Every asynchronous step is awaited with the host's waitFor, which advances
 * the main looper's clock.
 */
package com.valvobex.features.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galtavio.android.R;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexController;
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
import org.robolectric.shadows.ShadowDialog;

/**
 * NATIVE graphics also gives these classes a Robolectric sandbox of their own: the SDK's static
 * singletons, and any request still running from another part's tests, stay apart from them.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ValvobexProfileTest {
	/**
	 * Every seeded user and every repository lookup uses the server's default app, so the (APP,
	 * userId) keys match what the SDK stores.
	 */
	private static final String APP = ValvobexServer.DEFAULT_APP_ID;
	private ValvobexPanelHost host;

	/** A signed-in user who follows a new user with two posts of one second; that user's profile is opened. */
	private ValvobexProfileActivity signedInProfileOf(String name, long facebookId) throws Exception {
		// The host is made first because its constructor resets the SDK's singletons and waits for
		// a new user; me() is only meaningful after that.
		host = new ValvobexPanelHost();
		// Only one post is passed here; the second one is sent directly just below.
		String other = ValvobexPanelHost.otherUser(name, facebookId, "hi");
		ValvobexPanelHost.call("sendFeed2", "appId", APP, "userId", other, "message", "hi again");
		// The follow is stored under the current user id before the Facebook sign-in below; the
		// later "Following" label and follower count of 1 rely on it carrying over.
		ValvobexPanelHost.call("favoriteAdd", "appId", APP, "userId", me(), "otherAppId", APP, "otherUserId", other);
		// The local user's Facebook id is the other user's plus 50000, e.g. 5001 gives 55001, so
		// the two never collide.
		ValvobexController.instance.updateFacebookUser(true, facebookId + 50000, "Kim", "Ono", "female", "Oslo", null, () -> { });
		// Sign-in completes asynchronously; the user stops being anonymous only once it has.
		ValvobexPanelHost.waitFor(() -> !ValvobexPreferences.instance.user.isAnonymous());
		host.start();
		// The panel's feed load fills the repository, and the other user has to be there before an
		// identifier can be built from it.
		ValvobexPanelHost.waitFor(() -> ValvobexUserRepository.instance.getUser(APP, other) != null);
		Intent intent = new Intent().putExtra("user", new ValvobexUserIdentifier(ValvobexUserRepository.instance.getUser(APP, other)));
		ValvobexProfileActivity profile = Robolectric.buildActivity(ValvobexProfileActivity.class, intent).setup().get();
		// The profile reads the user's posts first; the user acts once they are shown.
		ValvobexPanelHost.waitFor(() -> !profile.findViewById(R.id.valvobexProgress).isShown());
		return profile;
	}

	/**
	 * Read on every call rather than cached, so it always follows whatever userInfo holds at that
	 * moment.
	 */
	private static String me() {
		return ValvobexPreferences.instance.userInfo.userId;
	}

	/**
	 * Asks the server, as the current user, for userId's favorites. Used with me() and direction
	 * "1", it lists whom the local user follows: 1 after a follow, 0 after an unfollow.
	 */
	private static JSONArray favorites(String userId, String direction) throws Exception {
		return (JSONArray) ValvobexPanelHost.call("getOtherFavorites", "appId", APP, "userId", me(),
				"otherAppId", APP, "otherUserId", userId, "direction", direction).get("users");
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String dialogText(int id) {
		// Looks only at Robolectric's latest dialog; an id that is not in that dialog gives a
		// NullPointerException here.
		Dialog dialog = ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** The text of the check dialog shown last, or null. */
	private static String checkText() {
		// Unlike dialogText, a missing view yields null, so waitFor can keep polling while a
		// different dialog is still the latest.
		TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.valvobexCheckText);
		return text == null ? null : text.getText().toString();
	}

	@Test
	public void profileShowsTheUserAndFollowUnfollowShowsTheNewState() throws Exception {
		ValvobexProfileActivity profile = signedInProfileOf("Ivy", 5001);
		// The name shown is the first name plus the last name's initial: Ivy and Tester become
		// "Ivy T.". Both the last name and the city Lyon come from otherUser.
		assertEquals("Ivy T.", text(profile, R.id.valvobexUserName));
		assertEquals("Lyon", text(profile, R.id.valvobexUserLocation));
		// The one follower is the local user, from the favoriteAdd in signedInProfileOf.
		assertEquals("1", text(profile, R.id.valvobexFollowers));
		assertEquals("Following", text(profile, R.id.valvobexFollowText));
		// The feed shows the later of the two posts first.
		ListView feed = (ListView) profile.findViewById(R.id.valvobexList);
		// ListView only creates its rows during layout; without this call getChildAt would return
		// null.
		ValvobexPanelHost.layout(profile);
		// A row reads name, space, message. Indexing from getHeaderViewsCount() skips any header
		// rows to reach the first post.
		assertEquals("Ivy T. hi again", ((TextView) feed.getChildAt(feed.getHeaderViewsCount()).findViewById(R.id.valvobexFeedItemPostText)).getText().toString());

		// Each tap toggles the state: Following becomes Follow, then Following again, while the
		// server's list goes 1 to 0 to 1.
		profile.findViewById(R.id.valvobexFollow).performClick();
		ValvobexPanelHost.waitFor(() -> "Follow".equals(text(profile, R.id.valvobexFollowText)));
		assertEquals(0, favorites(me(), "1").size());
		profile.findViewById(R.id.valvobexFollow).performClick();
		ValvobexPanelHost.waitFor(() -> "Following".equals(text(profile, R.id.valvobexFollowText)));
		assertEquals(1, favorites(me(), "1").size());

		// A poll's reply that lands between the tap and its reply has set the new state already.
		ValvobexUserIdentifier ivy = (ValvobexUserIdentifier) profile.getIntent().getSerializableExtra("user");
		profile.findViewById(R.id.valvobexFollow).performClick();
		// Clearing isFavorite on the cached user right after the tap, before the reply arrives,
		// mimics that poll. The screen must still end on Follow and the server on 0, rather than
		// toggling a second time.
		ValvobexUserRepository.instance.getUser(APP, ivy.userId).isFavorite = false;
		// The test treats the button becoming enabled again as the sign that the request has
		// finished.
		ValvobexPanelHost.waitFor(() -> profile.findViewById(R.id.valvobexFollow).isEnabled());
		assertEquals("Follow", text(profile, R.id.valvobexFollowText));
		assertEquals(0, favorites(me(), "1").size());
	}

	@Test
	public void blockAndReportFromTheMoreMenu() throws Exception {
		ValvobexProfileActivity profile = signedInProfileOf("Jay", 5002);
		// The repository's copy of the followed user is kept so its isBlocked and isReported flags
		// can be checked after the dialogs.
		ValvobexUser jay = ValvobexUserRepository.instance.getUser(APP, (String) ((JSONObject) favorites(me(), "1").get(0)).get("userId"));

		profile.findViewById(R.id.valvobexMore).performClick();
		assertEquals("Block user", dialogText(R.id.valvobexBlock));
		// Block first asks for confirmation; tapping Yes sends it, and a check dialog reading
		// Blocked confirms it.
		ShadowDialog.getLatestDialog().findViewById(R.id.valvobexBlock).performClick();
		assertEquals("Are you sure?", dialogText(R.id.valvobexYesNoString));
		ShadowDialog.getLatestDialog().findViewById(R.id.valvobexYesNoYes).performClick();
		ValvobexPanelHost.waitFor(() -> "Blocked".equals(checkText()));
		assertTrue(jay.isBlocked);

		profile.findViewById(R.id.valvobexMore).performClick();
		// Once the user is blocked, the same item reads Unblock user; the test picks Report
		// instead, which also needs a Yes.
		assertEquals("Unblock user", dialogText(R.id.valvobexBlock));
		ShadowDialog.getLatestDialog().findViewById(R.id.valvobexReport).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.valvobexYesNoYes).performClick();
		ValvobexPanelHost.waitFor(() -> "Reported".equals(checkText()));
		assertTrue(jay.isReported);
	}

	@Test
	public void editBioCountsDownAsksBeforeDiscardingAndSaves() throws Exception {
		// This test edits the panel's own profile rather than opening another user's, so it builds
		// and starts the host directly.
		host = new ValvobexPanelHost();
		host.start();
		ValvobexController.instance.updateFacebookUser(true, 55555, "Kim", "Ono", "female", "Oslo", null, () -> { });
		host.valvobex.openMenu();
		ValvobexPanelHost.waitFor(() -> host.activity.findViewById(R.id.valvobexPanelProfileBioEdit).isShown());
		host.activity.findViewById(R.id.valvobexPanelProfileBioEdit).performClick();
		// The panel's tap only records the edit screen's intent, so the test builds that activity
		// itself from the intent.
		ActivityController<ValvobexProfileEditBio> edit = Robolectric.buildActivity(ValvobexProfileEditBio.class,
				shadowOf(host.activity).getNextStartedActivity()).setup();
		// The counter shows the characters left out of 140: "Trail runner" has 12 characters, so
		// 140 - 12 = 128.
		assertEquals("140", text(edit.get(), R.id.valvobexBioChars));
		((EditText) edit.get().findViewById(R.id.valvobexBioEditText)).setText("Trail runner");
		assertEquals("128", text(edit.get(), R.id.valvobexBioChars));

		// Going back with unsaved text asks first, and answering No keeps the screen open.
		edit.get().onBackPressed();
		assertEquals("Discard Changes", dialogText(R.id.valvobexYesNoTitle));
		ShadowDialog.getLatestDialog().findViewById(R.id.valvobexYesNoNo).performClick();
		assertFalse(edit.get().isFinishing());

		// Done saves and finishes the screen; the bio is stored in the server's customString1
		// field and shown again on the panel.
		edit.get().findViewById(R.id.valvobexDone).performClick();
		ValvobexPanelHost.waitFor(() -> edit.get().isFinishing());
		JSONObject user = (JSONObject) ValvobexPanelHost.call("getUserData", "appId", APP, "userId", me()).get("user");
		assertEquals("Trail runner", user.get("customString1"));
		assertEquals("Trail runner", ((TextView) host.activity.findViewById(R.id.valvobexPanelProfileBio)).getText().toString());
	}

	@Test
	public void followersAndFollowingLists() throws Exception {
		ValvobexProfileActivity profile = signedInProfileOf("Lea", 5003);
		String lea = (String) ((JSONObject) favorites(me(), "1").get(0)).get("userId");
		// Max and Lea then follow each other, so Lea has two followers (the local user and Max)
		// and follows one user (Max).
		String max = ValvobexPanelHost.otherUser("Max", 5004);
		ValvobexPanelHost.call("favoriteAdd", "appId", APP, "userId", max, "otherAppId", APP, "otherUserId", lea);
		ValvobexPanelHost.call("favoriteAdd", "appId", APP, "userId", lea, "otherAppId", APP, "otherUserId", max);

		profile.findViewById(R.id.valvobexFollowersLayout).performClick();
		// The profile starts the list for a result, and the followers extra selects which list is
		// shown.
		Intent followersIntent = shadowOf(profile).getNextStartedActivityForResult().intent;
		assertTrue(followersIntent.getBooleanExtra("followers", false));
		ValvobexFollowersActivity followers = Robolectric.buildActivity(ValvobexFollowersActivity.class, followersIntent).setup().get();
		ListView list = (ListView) followers.findViewById(R.id.valvobexList);
		// The list fills asynchronously, so the wait runs until both followers are in.
		ValvobexPanelHost.waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("Followers", text(followers, R.id.valvobexTitleText));

		profile.findViewById(R.id.valvobexFollowingLayout).performClick();
		ValvobexFollowersActivity following = Robolectric.buildActivity(ValvobexFollowersActivity.class,
				shadowOf(profile).getNextStartedActivityForResult().intent).setup().get();
		ListView followingList = (ListView) following.findViewById(R.id.valvobexList);
		ValvobexPanelHost.waitFor(() -> followingList.getAdapter().getCount() == 1);
		ValvobexPanelHost.layout(following);
		// The row shows the first name plus an initial, then the city and the follower count;
		// Max's single follower is Lea, hence "1 follower".
		assertEquals("Max T.", ((TextView) followingList.getChildAt(0).findViewById(R.id.valvobexUserItemUserName)).getText().toString());
		assertEquals("Lyon, 1 follower", ((TextView) followingList.getChildAt(0).findViewById(R.id.valvobexUserItemDistance)).getText().toString());
	}
}

/*
 * Tests the find-friends, suggestions and invite screens, with the SDK started before each test.
 * The statically imported helpers create app users and simulated Facebook and Twitter accounts,
 * and `connect` completes a bridge intent as if the user had signed in. Each test sets up its
 * accounts first, then opens a screen and checks the rows its adapter builds. Follows are
 * confirmed on the server through `followed()`. `nextId()` gives every account a fresh id, so
 * accounts created by different tests do not clash.
 */
package com.valvobex.features.invite;

import static com.valvobex.features.ValvobexConnectStandIns.addAppUser;
import static com.valvobex.features.ValvobexConnectStandIns.bridgeIntent;
import static com.valvobex.features.ValvobexConnectStandIns.click;
import static com.valvobex.features.ValvobexConnectStandIns.command;
import static com.valvobex.features.ValvobexConnectStandIns.connect;
import static com.valvobex.features.ValvobexConnectStandIns.id;
import static com.valvobex.features.ValvobexConnectStandIns.nextId;
import static com.valvobex.features.ValvobexConnectStandIns.social;
import static com.valvobex.features.ValvobexConnectStandIns.startSdk;
import static com.valvobex.features.ValvobexConnectStandIns.waitFor;
import static com.valvobex.panel.ValvobexPanelHost.contrast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valvobex.api.ValvobexUser;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.panel.ValvobexPanelHost;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ValvobexInviteTest {

	@Before
	public void setUp() throws Exception {
		startSdk();
	}

	/** Two Facebook friends who use the app and one who does not; the device's account last. */
	private long facebookWithFriends() throws Exception {
		long ann = nextId(), bob = nextId(), cid = nextId(), me = nextId();
		addAppUser("Ann", "Lee", ann, 0);
		addAppUser("Bob", "Stone", bob, 0);
		social.addFacebookAccount(ann, "Ann", "Lee", "female", null);
		social.addFacebookAccount(bob, "Bob", "Stone", "male", null);
		social.addFacebookAccount(cid, "Cid", "Moss", "male", null);
		// The trailing arguments are the ids of this account's friends, which is why they were
		// created first.
		social.addFacebookAccount(me, "Fay", "Hart", "female", "Rome", ann, bob, cid);
		return me;
	}

	private static View row(ListView list, int position) {
		// Rows come straight from the adapter, with no layout pass.
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void findAndInviteMenuShowsTheFriendsBadgeOnceConnected() throws Exception {
		facebookWithFriends();
		ValvobexFindFriendsRootActivity root = Robolectric.buildActivity(ValvobexFindFriendsRootActivity.class).setup().get();
		assertEquals("Invite Friends", ((TextView) root.findViewById(id("valvobexTitleText"))).getText().toString());
		View badge = root.findViewById(id("valvobexFindFriends")).findViewById(id("valvobexBadge"));
		// Before any connection, the friends badge and the suggestions row stay hidden.
		assertEquals(View.GONE, badge.getVisibility());
		assertEquals(View.GONE, root.findViewById(id("valvobexSuggestions")).getVisibility());

		View facebook = root.findViewById(id("valvobexFacebook"));
		click(facebook.findViewById(id("valvobexFollow")));
		connect(shadowOf(root).getNextStartedActivityForResult().intent);

		waitFor(() -> badge.getVisibility() == View.VISIBLE);
		// The badge counts only friends who use the app: two of the three.
		assertEquals("2", ((TextView) badge).getText().toString());
		assertEquals(View.VISIBLE, root.findViewById(id("valvobexSuggestions")).getVisibility());
		assertEquals(View.GONE, facebook.findViewById(id("valvobexFollow")).getVisibility());
		// Twitter is still unconnected, so its row keeps the connect button.
		assertEquals(View.VISIBLE, root.findViewById(id("valvobexTwitter")).findViewById(id("valvobexFollow")).getVisibility());

		click(facebook.findViewById(id("valvobexListItemLayout")));
		Intent invite = shadowOf(root).getNextStartedActivityForResult().intent;
		assertEquals(ValvobexInviteActivity.class.getName(), invite.getComponent().getClassName());
		// The connected Facebook row opens the invite screen with `network` set to `facebook`.
		assertEquals("facebook", invite.getStringExtra("network"));
		click(root.findViewById(id("valvobexSuggestions")).findViewById(id("valvobexListItemLayout")));
		assertEquals(ValvobexSuggestionsActivity.class.getName(), shadowOf(root).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void findFriendsListsSearchesAndFollowsFacebookFriendsInTheApp() throws Exception {
		facebookWithFriends();
		connect(bridgeIntent("facebook"));
		ValvobexFindFriendsActivity findFriends = Robolectric.buildActivity(ValvobexFindFriendsActivity.class).setup().get();
		ListView list = (ListView) findFriends.findViewById(id("valvobexList"));
		// Facebook header, Ann and Bob, Twitter header.
		waitFor(() -> list.getAdapter().getCount() == 4);
		assertEquals("Follow All", ((TextView) row(list, 0).findViewById(id("valvobexUserSectionSectionButton"))).getText().toString());
		// The Twitter header offers Connect because only Facebook is connected.
		assertEquals("Connect", ((TextView) row(list, 3).findViewById(id("valvobexUserSectionSectionButton"))).getText().toString());

		((EditText) findFriends.findViewById(id("valvobexSearch"))).setText("st");
		// Filtering happens as the text changes, with no wait. "st" matches only the second
		// friend's last name, so one row is left.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Bob S.", ((TextView) row(list, 0).findViewById(id("valvobexUserItemUserName"))).getText().toString());
		assertTrue(contrast((TextView) row(list, 0).findViewById(id("valvobexUserItemUserName"))) >= 4.5);
		click(row(list, 0).findViewById(id("valvobexUserItemFollow")));
		// The follow is confirmed on the server, not in the row's state.
		waitFor(() -> followed().size() == 1);

		((EditText) findFriends.findViewById(id("valvobexSearch"))).setText("");
		// With the search cleared, row 0 is the Facebook header again. Its Follow All adds the
		// remaining friend, so the server lists two.
		click(row(list, 0).findViewById(id("valvobexUserSectionSectionButton")));
		waitFor(() -> followed().size() == 2);
		// The users are marked once the server's replies are in.
		waitFor(() -> ValvobexFacebookAgent.instance.appUsers.stream().allMatch(user -> user.isFavorite));
	}

	/** The first names of the users the user follows, from the server. */
	private static List<String> followed() {
		List<String> names = new ArrayList<String>();
		try {
			String me = "&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId;
			// The current user is made the "other" side too. For example, `&appId=A&userId=U`
			// becomes `&otherAppId=A&otherUserId=U`, and with `direction` 1 the result lists whom
			// the user follows.
			JSONArray users = command("getOtherFavorites" + me + me.replace("&a", "&otherA").replace("&u", "&otherU") + "&direction=1").getJSONArray("users");
			for (int i = 0; i < users.length(); i++)
				names.add(users.getJSONObject(i).getString("firstName"));
		} catch (Exception e) {
			// A wrapping exception is thrown so that the helper can be called inside `waitFor`
			// lambdas.
			throw new RuntimeException(e);
		}
		return names;
	}

	@Test
	public void suggestionsListUsersToFollow() throws Exception {
		String gil = addAppUser("Gil", "Noor", 0, nextId());
		ValvobexSuggestionsActivity suggestions = Robolectric.buildActivity(ValvobexSuggestionsActivity.class).setup().get();
		ListView list = (ListView) suggestions.findViewById(id("valvobexList"));
		waitFor(() -> list.getAdapter().getCount() > 0);
		List<String> userIds = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			userIds.add(((ValvobexUser) adapter.getItem(i)).userId);
		// The app user just added must be among those suggested.
		assertTrue(userIds.contains(gil));
		assertEquals(View.VISIBLE, suggestions.findViewById(id("valvobexSuggestionsLayout")).getVisibility());
		assertEquals(View.GONE, suggestions.findViewById(id("valvobexSuggestionsNoUsersLayout")).getVisibility());
		// The contrast check reads a laid-out child, so layout has to run first.
		ValvobexPanelHost.layout(suggestions);
		// The user name must meet the 4.5 contrast ratio used throughout these tests.
		assertTrue(contrast((TextView) list.getChildAt(0).findViewById(id("valvobexUserItemUserName"))) >= 4.5);
	}

	@Test
	public void inviteScreenSendsTheAppsTwitterInviteToAFriend() throws Exception {
		long cara = nextId(), dev = nextId();
		social.addTwitterAccount(cara, "Cara Moss", "cara", null);
		social.addTwitterAccount(dev, "Dev Patel", "dev", null);
		// The device's Twitter account lists the two earlier accounts as friends, and it is the
		// one the bridge connects.
		social.addTwitterAccount(nextId(), "Hal Ito", "hal", "Kyoto", cara, dev);
		connect(bridgeIntent("twitter"));

		ValvobexInviteActivity invite = Robolectric.buildActivity(ValvobexInviteActivity.class, new Intent().putExtra("network", "twitter")).setup().get();
		ListView list = (ListView) invite.findViewById(id("valvobexSendToList"));
		// Both Twitter friends are listed before the search narrows them down.
		waitFor(() -> list.getAdapter().getCount() == 2);
		((EditText) invite.findViewById(id("valvobexSendToSearch"))).setText("de");
		assertEquals(1, list.getAdapter().getCount());
		View friend = row(list, 0);
		assertEquals("Dev Patel", ((TextView) friend.findViewById(id("valvobexUserItemUserName"))).getText().toString());
		// On the invite screen the row's button reads Invite instead of Follow.
		assertEquals("Invite", ((TextView) friend.findViewById(id("valvobexFollowText"))).getText().toString());

		click(friend.findViewById(id("valvobexUserItemFollow")));
		waitFor(() -> !social.received("twitter", dev).isEmpty());
		String text = ValvobexPreferences.instance.applicationData.twitterInviteDescription + " " + ValvobexPreferences.instance.applicationData.twitterInviteLink;
		// The friend receives the app's Twitter invite: its description, a space, then its link.
		assertEquals(text, social.received("twitter", dev).get(0));
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		// A confirmation dialog naming the friend follows the send.
		assertEquals("Invitation sent to Dev Patel", ((TextView) ShadowDialog.getLatestDialog().findViewById(id("valvobexCheckText"))).getText().toString());
	}
}

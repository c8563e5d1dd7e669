/*
 * Tests the inbox and chat screens. Before each test the SDK starts, a second user is created, and
 * a message from that user is sent to the current user through the server. The test then waits
 * until the inbox controller's poll counts one new chat. The inbox test reads the unread badge,
 * opens the chat, deletes it, and checks that the deletion survives a fresh controller until a new
 * message arrives. The chat test opens a chat from the profile, sends a message, and checks that a
 * polled reply counts as read because its chat is open. Views are found by resource name through
 * `ValvobexResources`.
 */
package com.valvobex.features.inbox;

import static com.valvobex.features.radar.ValvobexRadarTestSupport.call;
import static com.valvobex.features.radar.ValvobexRadarTestSupport.newUser;
import static com.valvobex.features.radar.ValvobexRadarTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexInboxController;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.features.radar.ValvobexRadarTestSupport;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.server.ValvobexServer;
import com.valvobex.utils.ValvobexUserRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Another user writes to this one; the service's poll brings the message in.
 */
@RunWith(RobolectricTestRunner.class)
public class ValvobexInboxTest {

	private static final String APP = ValvobexServer.DEFAULT_APP_ID;
	private String annId;

	@Before
	public void messageFromAnn() throws Exception {
		ValvobexRadarTestSupport.startSdk();
		annId = newUser("Ann", 101, 52.52, 13.40);
		annWrites("Hello");
		// Each test starts with the message already polled in, so the inbox and chat have
		// something to show.
		waitFor(() -> ValvobexInboxController.instance.getNewChatsNumber() == 1);
	}

	@After
	public void stopServer() {
		ValvobexRadarTestSupport.server.stop();
	}

	private void annWrites(String message) throws Exception {
		// The receiver is the current user, read from preferences at call time.
		call("sendMessage&senderAppId=" + APP + "&senderUserId=" + annId + "&appId=" + APP + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&message=" + message);
	}

	private static View find(android.app.Activity activity, String name) {
		return activity.findViewById(ValvobexResources.getResourceId(name));
	}

	@Test
	public void inboxShowsUnreadCountOpensAndDeletesChat() throws Exception {
		ValvobexInboxActivity inbox = Robolectric.buildActivity(ValvobexInboxActivity.class).setup().get();
		ListView list = (ListView) find(inbox, "id/valvobexList");
		waitFor(() -> list.getAdapter().getCount() == 1);
		// The adapter builds the row directly, so no layout pass is needed to read it.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Hello", ((TextView) row.findViewById(ValvobexResources.getResourceId("id/valvobexMessage"))).getText().toString());
		TextView badge = (TextView) row.findViewById(ValvobexResources.getResourceId("id/valvobexBadge"));
		assertEquals(View.VISIBLE, badge.getVisibility());
		// The badge shows the chat's unread count: one message, not yet opened.
		assertEquals("1", badge.getText().toString());

		list.performItemClick(row, 0, 0);
		Intent chat = shadowOf(inbox).getNextStartedActivity();
		assertEquals(ValvobexChatActivity.class.getName(), chat.getComponent().getClassName());
		// A row click opens the chat with the sender's identifier in the `user` extra.
		assertEquals(annId, ((ValvobexUserIdentifier) chat.getSerializableExtra("user")).userId);

		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A long click asks for confirmation; Yes removes the chat from the list and brings up the
		// empty-inbox layout.
		dialog.findViewById(ValvobexResources.getResourceId("id/valvobexYesNoYes")).performClick();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, find(inbox, "id/valvobexInboxNoMessagesLayout").getVisibility());

		// deleted until Ann writes again, also after the app starts anew
		ValvobexController.instance = new ValvobexController();
		ValvobexController.init(RuntimeEnvironment.getApplication());
		ValvobexInboxActivity again = Robolectric.buildActivity(ValvobexInboxActivity.class).setup().get();
		// The progress view going away shows the load is finished, so the zero count is a result
		// and not an empty start.
		waitFor(() -> find(again, "id/valvobexProgress").getVisibility() == View.GONE);
		assertEquals(0, ((ListView) find(again, "id/valvobexList")).getAdapter().getCount());
		// A new message from the same sender brings the deleted chat back in a freshly opened
		// inbox.
		annWrites("Still there?");
		ValvobexInboxActivity later = Robolectric.buildActivity(ValvobexInboxActivity.class).setup().get();
		waitFor(() -> ((ListView) find(later, "id/valvobexList")).getAdapter().getCount() == 1);
	}

	@Test
	public void chatFromProfileSendsAndReceivesByPolling() throws Exception {
		// Giving the user a Facebook id makes the profile's chat button open a chat, where the
		// feed tests show anonymous users get a sign-in dialog.
		ValvobexPreferences.instance.user.facebookId = 100L;
		Intent forAnn = new Intent().putExtra("user",
				new ValvobexUserIdentifier(ValvobexUserRepository.instance.getUser(APP, annId)));
		ValvobexProfileActivity profile = Robolectric.buildActivity(ValvobexProfileActivity.class, forAnn).setup().get();
		find(profile, "id/valvobexChat").performClick();
		Intent chatIntent = shadowOf(profile).getNextStartedActivity();
		assertEquals(ValvobexChatActivity.class.getName(), chatIntent.getComponent().getClassName());

		ValvobexChatActivity chat = Robolectric.buildActivity(ValvobexChatActivity.class, chatIntent).setup().get();
		ListView list = (ListView) find(chat, "id/valvobexChatList");
		waitFor(() -> list.getAdapter().getCount() == 1);
		// Opening the chat marks its message read, so the new-chats count drops to 0.
		assertEquals(0, ValvobexInboxController.instance.getNewChatsNumber());

		((EditText) find(chat, "id/valvobexChatEditText")).setText("Hi Ann");
		find(chat, "id/valvobexChatSend").performClick();
		waitFor(() -> list.getAdapter().getCount() == 2);
		View mine = list.getAdapter().getView(1, null, list);
		// Own messages use the right-hand layout of the chat row.
		assertEquals(View.VISIBLE, mine.findViewById(ValvobexResources.getResourceId("id/valvobexChatItemRightLayout")).getVisibility());
		assertEquals("Hi Ann", ((TextView) mine.findViewById(ValvobexResources.getResourceId("id/valvobexChatItemMessage2"))).getText().toString());

		// The service's poll brings it too, and counts it as read: its chat is open.
		int before = ValvobexPreferences.instance.userInfo.messagesChangeNumber;
		annWrites("Fine");
		waitFor(() -> ValvobexPreferences.instance.userInfo.messagesChangeNumber > before);
		Thread.sleep(100); // the poll's reply is handled on the fetcher's thread
		// The reply came in while its chat was open, so it is not counted as new.
		assertEquals(0, ValvobexInboxController.instance.getNewChatsNumber());
		waitFor(() -> list.getAdapter().getCount() == 3);
	}
}

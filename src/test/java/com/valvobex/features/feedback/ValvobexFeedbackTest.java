/*
 * Tests the feedback menu and the feedback compose screen, with the SDK started before each test.
 * The statically imported helpers provide the server commands, the simulated social accounts, and
 * the click, connect and wait utilities. The menu test follows each row to the intent it starts:
 * talk to us, rate in the store, tweet, and connect then share on Facebook. The compose tests send
 * a rated message and check that it reaches the owner's chat. They also check that a screen
 * discarded while its send is under way shows no dialog when the send ends.
 */
package com.valvobex.features.feedback;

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
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valvobex.api.ValvobexApplicationData;
import com.valvobex.features.profile.ValvobexProfileBridge;
import com.valvobex.general.ValvobexPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ValvobexFeedbackTest {

	@Before
	public void setUp() throws Exception {
		startSdk();
	}

	@Test
	public void feedbackMenuTalksRatesAndShares() throws Exception {
		ValvobexFeedbackRootActivity root = Robolectric.buildActivity(ValvobexFeedbackRootActivity.class).setup().get();
		assertEquals("Feedback", ((TextView) root.findViewById(id("valvobexTitleText"))).getText().toString());

		click(root.findViewById(id("valvobexFeedbackRootTalkToUs")).findViewById(id("valvobexListItemLayout")));
		// Talk to us opens the compose screen for a result; the compose test below shows it
		// returns `RESULT_OK`.
		assertEquals(ValvobexFeedbackActivity.class.getName(), shadowOf(root).getNextStartedActivityForResult().intent.getComponent().getClassName());

		click(root.findViewById(id("valvobexFeedbackRootRateUs")).findViewById(id("valvobexListItemLayout")));
		// The store link is built from the host app's own package name.
		assertEquals("market://details?id=" + root.getPackageName(), shadowOf(root).getNextStartedActivity().getDataString());

		ValvobexApplicationData appData = ValvobexPreferences.instance.applicationData;
		click(root.findViewById(id("valvobexFeedbackRootTwitter")).findViewById(id("valvobexListItemLayout")));
		// The Twitter row starts a chooser; the tweet is the intent wrapped in its `EXTRA_INTENT`.
		Intent tweet = shadowOf(root).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(appData.twitterInviteDescription + " " + appData.twitterInviteLink, tweet.getStringExtra(Intent.EXTRA_TEXT));

		// Not connected to Facebook: the row offers to connect.
		View facebook = root.findViewById(id("valvobexFeedbackRootFacebook"));
		click(facebook.findViewById(id("valvobexFollow")));
		Intent connectIntent = shadowOf(root).getNextStartedActivityForResult().intent;
		assertEquals(ValvobexProfileBridge.class.getName(), connectIntent.getComponent().getClassName());
		// The account is registered before `connect` completes the bridge intent, so the
		// connection finds it.
		long facebookId = nextId();
		social.addFacebookAccount(facebookId, "Eli", "Stone", "male", "Oslo");
		connect(connectIntent);

		// Connected: the row shares on the user's Facebook feed.
		waitFor(() -> facebook.findViewById(id("valvobexFollow")).getVisibility() == View.GONE);
		click(facebook.findViewById(id("valvobexListItemLayout")));
		waitFor(() -> !social.received("facebook", facebookId).isEmpty());
		// Only the start of the post is checked: the invite description, then " | ", then the
		// invite title.
		assertTrue(social.received("facebook", facebookId).get(0).startsWith(appData.facebookInviteDescription + " | " + appData.facebookInviteTitle));
	}

	@Test
	public void sendingRatedFeedbackReachesTheOwnerAndOffersTheStore() throws Exception {
		ValvobexFeedbackActivity feedback = Robolectric.buildActivity(ValvobexFeedbackActivity.class).setup().get();
		click(feedback.findViewById(id("valvobexRateUsStar5")));
		((EditText) feedback.findViewById(id("valvobexFeedbackEditText"))).setText("Lovely app");
		// 4.5 is the WCAG contrast minimum for normal text; the typed text must meet it.
		assertTrue(contrast((EditText) feedback.findViewById(id("valvobexFeedbackEditText"))) >= 4.5);
		click(feedback.findViewById(id("valvobexDone")));

		// The rate dialog appears only after the send completes, hence the wait.
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("In the meantime, we'll be happy if you could rate us in Google Play", ((TextView) dialog.findViewById(id("valvobexMessage"))).getText().toString());
		assertEquals("Later", ((TextView) dialog.findViewById(id("valvobexClose"))).getText().toString());

		// The current user is the other side of the owner's chat, so this suffix picks that chat.
		String me = "&otherAppId=" + ValvobexPreferences.appId + "&otherUserId=" + ValvobexPreferences.instance.userInfo.userId;
		// Reading the chat as `_OWNER` shows what the owner received; the first message is the one
		// just sent.
		JSONObject message = command("getChat&appId=" + ValvobexPreferences.appId + "&userId=_OWNER" + me).getJSONObject("chat").getJSONArray("messages").getJSONObject(0);
		assertEquals("Lovely app", message.getString("message"));
		assertEquals(4, message.getInt("messageType"));

		click(dialog.findViewById(id("valvobexClose")));
		assertTrue(feedback.isFinishing());
		// Closing the dialog finishes the screen with `RESULT_OK` for the menu that started it.
		assertEquals(Activity.RESULT_OK, shadowOf(feedback).getResultCode());
	}

	@Test
	public void feedbackDiscardedWhileSendingShowsNoDialogWhenTheSendEnds() throws Exception {
		ValvobexFeedbackActivity feedback = Robolectric.buildActivity(ValvobexFeedbackActivity.class).setup().get();
		((EditText) feedback.findViewById(id("valvobexFeedbackEditText"))).setText("Never mind");
		// Back asks first; the send is under way when the user says yes.
		feedback.onBackPressed();
		// The discard dialog is captured before Done starts the send, so both are open together.
		Dialog discard = ShadowDialog.getLatestDialog();
		click(feedback.findViewById(id("valvobexDone")));
		click(discard.findViewById(id("valvobexYesNoYes")));
		assertTrue(feedback.isFinishing());
		// `messageSent` turns true when the send finishes. Idling the main looper then runs
		// anything the finished send posted.
		waitFor(() -> feedback.messageSent);
		shadowOf(Looper.getMainLooper()).idle();
		// The latest dialog is still the discard one: a finishing screen shows no rate dialog when
		// its send ends.
		assertSame(discard, ShadowDialog.getLatestDialog());
	}
}

/*
 * Drives the Valvobex side panel inside a host activity under Robolectric. Each test builds a
 * ValvobexPanelHost, starts it, opens or swipes the panel, then checks views, started intents and
 * the server's event logs. Asynchronous results such as the welcome popup, feed loading, ad
 * impressions and the Facebook profile update are awaited with ValvobexPanelHost.waitFor before
 * any assertion. State is read through shared instances such as ValvobexController.instance and
 * ValvobexPreferences.instance, so the current user's id always comes from preferences. The
 * private helpers at the end find the apps row, filter logs by type and user, fake an edge swipe
 * and read where a fade animation ends.
 */
package com.valvobex.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtavio.android.R;
import com.valvobex.Valvobex;
import com.valvobex.ValvobexActivationButton;
import com.valvobex.ValvobexEventHandler;
import com.valvobex.controller.ValvobexController;
import com.valvobex.features.feed.ValvobexFeedActivity;
import com.valvobex.features.feedback.ValvobexFeedbackRootActivity;
import com.valvobex.features.inbox.ValvobexInboxActivity;
import com.valvobex.features.invite.ValvobexFindFriendsRootActivity;
import com.valvobex.features.profile.ValvobexProfileBridge;
import com.valvobex.features.profile.ValvobexProfileEditBio;
import com.valvobex.features.radar.ValvobexRadarActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.server.ValvobexServer;

import net.minidev.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * NATIVE graphics also gives these classes a Robolectric sandbox of their own: the SDK's static
 * singletons, and any request still running from another part's tests, stay apart from them.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ValvobexPanelTest {

	/**
	 * Checks that the panel is hidden after start, shown by openMenu and hidden by closeMenu or
	 * back. onBackPressed returns true only while it closes an open panel.
	 */
	@Test
	public void openCloseBackAndTheWelcomePopupHides() throws Exception {
		ValvobexPanelHost host = new ValvobexPanelHost();
		host.start();
		View panel = host.activity.findViewById(R.id.valvobexPanelLayoutParent);
		// The panel is already in the activity's view tree after start but stays GONE until it is
		// opened.
		assertEquals(View.GONE, panel.getVisibility());

		// The welcome popup comes after its delay and goes when the panel opens.
		ValvobexPanelHost.waitFor(() -> ValvobexController.instance.welcomePopup != null);
		View popupBody = ValvobexController.instance.welcomePopup.findViewById(R.id.valvobexWelcomePopupLayout);
		host.valvobex.openMenu();
		assertTrue(panel.isShown());
		// The popup fades instead of vanishing at once: run past its end, its animation must leave
		// it fully transparent.
		assertEquals(0f, endAlpha(popupBody.getAnimation()), 0f);
		// Opening the panel once is recorded in preferences.
		assertTrue(ValvobexPreferences.instance.everDisplayedValvobex);

		host.valvobex.closeMenu();
		assertFalse(panel.isShown());
		host.valvobex.openMenu();
		assertTrue(host.valvobex.onBackPressed());
		assertFalse(panel.isShown());
		// With the panel already closed, back is left unhandled and returns false.
		assertFalse(host.valvobex.onBackPressed());
	}

	/**
	 * Checks the seven panel rows. The feed row carries an unread badge, and rows 0 to 4 start
	 * their feature screens in order. The row at 6 goes to the host's event handler and closes the
	 * panel; row 5 is not clicked here.
	 */
	@Test
	public void rowsShowBadgesAndOpenTheirScreens() throws Exception {
		ValvobexPanelHost host = new ValvobexPanelHost();
		final List<String> menuEvents = new ArrayList<String>();
		// Records every menu eventId so the test can see what reached the host; post clicks are
		// ignored.
		host.valvobex.setEventHandler(new ValvobexEventHandler() {
			public void onMenuItemClicked(String eventId) {
				menuEvents.add(eventId);
			}

			public void onPostItemClicked(String actionId) {
			}
		});
		// The user follows someone with two posts, so the feed row shows two new items.
		String other = ValvobexPanelHost.otherUser("Ben", 2001, "first post", "second post");
		// This runs before host.start, so the first feed load already sees the follow.
		ValvobexPanelHost.call("favoriteAdd", "appId", ValvobexServer.DEFAULT_APP_ID, "userId", ValvobexPreferences.instance.userInfo.userId,
				"otherAppId", ValvobexServer.DEFAULT_APP_ID, "otherUserId", other);
		host.start();
		// feedItemCount gives -1 until the feed controller has a list, so this waits for the load
		// as well as the count.
		ValvobexPanelHost.waitFor(() -> feedItemCount() == 2);

		host.valvobex.openMenu();
		// ListView creates its row views only during layout, so without this pass getChildAt would
		// find nothing.
		ValvobexPanelHost.layout(host.activity);
		ListView rows = (ListView) host.activity.findViewById(R.id.valvobexPanelAll);
		assertEquals(7, rows.getCount());
		View feedRow = rows.getChildAt(0);
		assertEquals("Activity", ((TextView) feedRow.findViewById(R.id.valvobexPanelItemText)).getText().toString());
		assertEquals("2", ((TextView) feedRow.findViewById(R.id.valvobexPanelItemBadge)).getText().toString());
		assertTrue(feedRow.findViewById(R.id.valvobexPanelItemBadge).isShown());

		Class<?>[] screens = { ValvobexFeedActivity.class, ValvobexInboxActivity.class, ValvobexRadarActivity.class,
				ValvobexFindFriendsRootActivity.class, ValvobexFeedbackRootActivity.class };
		for (int i = 0; i < screens.length; i++) {
			// Each click must start the activity at the same index of screens, read from the
			// shadow's queue of started activities.
			rows.performItemClick(rows.getChildAt(i), i, 0);
			assertEquals(screens[i].getName(), shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());
		}
		// the stand-in's app has a row of its own: its eventId goes to the host
		rows.performItemClick(rows.getChildAt(6), 6, 0);
		// Only one event was recorded, so none of the five earlier clicks reached the handler.
		assertEquals("[open-shop]", menuEvents.toString());
		// Handing a click to the host also closes the panel.
		assertFalse(host.activity.findViewById(R.id.valvobexPanelLayoutParent).isShown());
	}

	/**
	 * Starts with no signed-in user, then feeds a Facebook sign-in through the controller. It
	 * checks the signed-in header, and that bio edit and Twitter connect start their screens.
	 */
	@Test
	public void profileSectionShowsTheUserAndOpensBioEditAndConnect() throws Exception {
		ValvobexPanelHost host = new ValvobexPanelHost();
		host.start();
		host.valvobex.openMenu();
		assertTrue(host.activity.findViewById(R.id.valvobexPanelUnsignedUser).isShown());
		assertFalse(host.activity.findViewById(R.id.valvobexPanelSignedUserLayout).isShown());
		assertTrue(host.activity.findViewById(R.id.valvobexPanelProfileFacebookConnect).isShown());

		// Facebook reports a connected user; the SDK saves it and the panel shows it.
		ValvobexController.instance.updateFacebookUser(true, 3001, "Ana", "Lopez", "female", "Porto", null, () -> { });
		// The signed-in layout is awaited because the call is not assumed to have applied the
		// update by the time it returns.
		ValvobexPanelHost.waitFor(() -> host.activity.findViewById(R.id.valvobexPanelSignedUserLayout).isShown());
		// The name shows as the first name plus the last name's initial: "Ana" and "Lopez" give
		// "Ana L.".
		assertEquals("Ana L.", text(host, R.id.valvobexPanelUserName));
		assertEquals("Porto", text(host, R.id.valvobexPanelUserLocation));
		// A newly signed-in user starts with zero followers.
		assertEquals("0", text(host, R.id.valvobexPanelFollowers));
		assertFalse(host.activity.findViewById(R.id.valvobexPanelProfileFacebookConnect).isShown());
		// Once Facebook is connected, its connect button hides and the signed line shows the first
		// name.
		assertEquals("Facebook: Ana", text(host, R.id.valvobexPanelProfileFacebookSignedText));

		host.activity.findViewById(R.id.valvobexPanelProfileBioEdit).performClick();
		assertEquals(ValvobexProfileEditBio.class.getName(), shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());
		host.activity.findViewById(R.id.valvobexPanelProfileTwitterConnect).performClick();
		Intent connect = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(ValvobexProfileBridge.class.getName(), connect.getComponent().getClassName());
		// The bridge learns which network to connect from the "network" extra.
		assertEquals("twitter", connect.getStringExtra("network"));
	}

	/**
	 * Checks that a custom activation button opens the panel and that setIcon swaps its drawable.
	 * The left-edge swipe opens the panel only while swiping is not paused.
	 */
	@Test
	public void activationButtonIconAndSwipe() throws Exception {
		ValvobexPanelHost host = new ValvobexPanelHost();
		host.start();
		View panel = host.activity.findViewById(R.id.valvobexPanelLayoutParent);
		// A null AttributeSet, since the button is built in code rather than inflated.
		ValvobexActivationButton button = new ValvobexActivationButton(host.activity, null);
		host.valvobex.setActivationButton(button);
		button.performClick();
		assertTrue(panel.isShown());
		host.valvobex.closeMenu();

		host.valvobex.setIcon(Valvobex.ValvobexIcon.THREE_LINES);
		ImageView icon = (ImageView) button.findViewById(R.id.valvobexIcon);
		// THREE_LINES must map to activation_icon_2, checked through the resource id the shadow
		// recorded for the drawable.
		assertEquals(R.drawable.valvobex_activation_icon_2, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// The panel opens to the right, so it is pulled from the left edge.
		host.valvobex.pauseSwipe();
		// A drag from x=5 to x=100 moves right from the left edge. While swiping is paused it must
		// leave the panel closed.
		swipe(host, 5, 100);
		assertFalse(panel.isShown());
		host.valvobex.resumeSwipe();
		swipe(host, 5, 100);
		assertTrue(panel.isShown());
	}

	/**
	 * Ads log one impression each per user however often the panel opens, and a tap logs a click
	 * and opens the store link. appsRow searches only the rows the ListView has created, and the
	 * tall h1000dp screen keeps the apps row among them.
	 */
	@Test
	@Config(qualifiers = "h1000dp")
	public void appAdsRowLogsImpressionsOnceAndClicks() throws Exception {
		ValvobexPanelHost host = new ValvobexPanelHost();
		host.start();
		host.valvobex.openMenu();
		// Impression logs reach the server after opening, so their count of two is awaited.
		ValvobexPanelHost.waitFor(() -> impressions().size() == 2);
		View appsRow = appsRow(host);
		ViewGroup ads = (ViewGroup) appsRow.findViewById(R.id.valvobexPanelAppsLayout);
		assertEquals(2, ads.getChildCount());
		assertEquals("Puzzle Garden", ((TextView) ads.getChildAt(0).findViewById(R.id.valvobexAppName)).getText().toString());
		// Sorted through a TreeSet so the check does not depend on the order in which the two logs
		// arrive.
		assertEquals("[VENDOR0_101, VENDOR0_102]", new TreeSet<String>(impressions()).toString());

		// Scrolling and opening again show the same ads: no second impression.
		appsRow.findViewById(R.id.valvobexPanelApps).scrollTo(100, 0);
		host.valvobex.closeMenu();
		host.valvobex.openMenu();
		// Leaves time for a second impression to reach the server before the count is checked
		// again.
		ValvobexPanelHost.idleFor(500);
		assertEquals(2, impressions().size());

		// A tap on the second ad must log its id as adClick and send an ACTION_VIEW intent for its
		// market link.
		ads.getChildAt(1).performClick();
		ValvobexPanelHost.waitFor(() -> logs("adClick").size() == 1);
		assertEquals("VENDOR0_102", logs("adClick").get(0));
		Intent open = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("market://details?id=other-app-2", open.getDataString());

		// With no app for the link, the tap opens nothing.
		shadowOf(host.activity.getApplication()).checkActivities(true);
		ads.getChildAt(0).performClick();
		assertEquals(null, shadowOf(host.activity).getNextStartedActivity());
	}

	/**
	 * Returns the first created row whose apps section is shown, or null when none is; rows not
	 * yet laid out are never seen.
	 */
	private static View appsRow(ValvobexPanelHost host) {
		ListView rows = (ListView) host.activity.findViewById(R.id.valvobexPanelAll);
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (rows.getChildAt(i).findViewById(R.id.valvobexPanelAppsParent).isShown()) {
				return rows.getChildAt(i);
			}
		}
		return null;
	}

	private static List<String> impressions() throws Exception {
		return logs("adImpress");
	}

	/**
	 * Collects the "logs" field of every server event log of this type that belongs to the current
	 * user. Logs of any other user are left out of the count.
	 */
	private static List<String> logs(String type) throws Exception {
		List<String> logs = new ArrayList<String>();
		for (JSONObject log : ValvobexPanelHost.server().eventLogs()) {
			if (type.equals(log.get("type")) && ValvobexPreferences.instance.userInfo.userId.equals(log.get("userId"))) {
				logs.add((String) log.get("logs"));
			}
		}
		return logs;
	}

	/**
	 * The edge view is the last direct child of the content frame whose class is exactly View;
	 * subclasses do not match. It gets a down at fromX and a move to toX 10 ms later, both at
	 * y=400. The host must have added such a child, otherwise edge stays null.
	 */
	private static void swipe(ValvobexPanelHost host, float fromX, float toX) {
		ViewGroup content = (ViewGroup) host.activity.findViewById(android.R.id.content);
		View edge = null;
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i).getClass() == View.class) {
				edge = content.getChildAt(i);
			}
		}
		// A hidden edge takes no swipe, so the caller sees the panel still closed, as it does
		// while swiping is paused.
		if (!edge.isShown()) {
			return;
		}
		edge.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 400, 0));
		// No ACTION_UP follows, so the move alone has to open the panel.
		edge.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, 400, 0));
	}

	private static String text(ValvobexPanelHost host, int id) {
		return ((TextView) host.activity.findViewById(id)).getText().toString();
	}

	/**
	 * -1 keeps "no list yet" apart from an empty feed, which gives 0.
	 */
	private static int feedItemCount() {
		List<?> items = com.valvobex.controller.ValvobexFeedController.instance.getItems();
		return items == null ? -1 : items.size();
	}

	/**
	 * Returns the alpha the animation gives 1 ms past its duration, which is the alpha it ends on;
	 * a fade to 0 gives 0.
	 */
	private static float endAlpha(Animation animation) {
		Transformation transformation = new Transformation();
		// Starting the clock at 0 makes the time passed below count from the animation's start.
		animation.setStartTime(0);
		animation.getTransformation(animation.getDuration() + 1, transformation);
		return transformation.getAlpha();
	}
}

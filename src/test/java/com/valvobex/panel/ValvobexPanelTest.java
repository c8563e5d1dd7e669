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
import com.valvobex.api.ValvobexApplicationData;
import com.valvobex.controller.ValvobexController;
import com.valvobex.features.feed.ValvobexFeedActivity;
import com.valvobex.features.profile.ValvobexProfileBridge;
import com.valvobex.features.profile.ValvobexProfileEditBio;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.server.ValvobexServer;

import net.minidev.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ValvobexPanelTest {

	@Test
	public void openCloseBackAndTheWelcomePopupHides() throws Exception {
		ValvobexPanelHost host = new ValvobexPanelHost();
		host.start();
		View panel = host.activity.findViewById(R.id.valvobexPanelLayoutParent);
		assertEquals(View.GONE, panel.getVisibility());

		// The welcome popup comes after its delay and goes when the panel opens.
		ValvobexPanelHost.waitFor(() -> ValvobexController.instance.welcomePopup != null);
		View popupBody = ValvobexController.instance.welcomePopup.findViewById(R.id.valvobexWelcomePopupLayout);
		host.valvobex.openMenu();
		assertTrue(panel.isShown());
		assertEquals(0f, endAlpha(popupBody.getAnimation()), 0f);
		assertTrue(ValvobexPreferences.instance.everDisplayedValvobex);

		host.valvobex.closeMenu();
		assertFalse(panel.isShown());
		host.valvobex.openMenu();
		assertTrue(host.valvobex.onBackPressed());
		assertFalse(panel.isShown());
		assertFalse(host.valvobex.onBackPressed());
	}

	@Test
	public void rowsShowBadgesAndOpenTheirScreens() throws Exception {
		ValvobexPanelHost host = new ValvobexPanelHost();
		final List<String> menuEvents = new ArrayList<String>();
		host.valvobex.setEventHandler(new ValvobexEventHandler() {
			public void onMenuItemClicked(String eventId) {
				menuEvents.add(eventId);
			}

			public void onPostItemClicked(String actionId) {
			}
		});
		// The user follows someone with two posts, so the feed row shows two new items.
		String other = ValvobexPanelHost.otherUser("Ben", 2001, "first post", "second post");
		ValvobexPanelHost.call("favoriteAdd", "appId", ValvobexServer.DEFAULT_APP_ID, "userId", ValvobexPreferences.instance.userInfo.userId,
				"otherAppId", ValvobexServer.DEFAULT_APP_ID, "otherUserId", other);
		ValvobexApplicationData.ValvobexFeature custom = new ValvobexApplicationData.ValvobexFeature();
		custom.id = "shop";
		custom.name = "Shop";
		custom.eventId = "open-shop";
		custom.custom = true;
		ValvobexPreferences.instance.applicationData.enabledFeatures.add(custom);
		host.start();
		ValvobexPanelHost.waitFor(() -> ValvobexFeedControllerItems() == 2);

		host.valvobex.openMenu();
		ValvobexPanelHost.layout(host.activity);
		ListView rows = (ListView) host.activity.findViewById(R.id.valvobexPanelAll);
		assertEquals(7, rows.getCount());
		View feedRow = rows.getChildAt(0);
		assertEquals("Activity", ((TextView) feedRow.findViewById(R.id.valvobexPanelItemText)).getText().toString());
		assertEquals("2", ((TextView) feedRow.findViewById(R.id.valvobexPanelItemBadge)).getText().toString());
		assertTrue(feedRow.findViewById(R.id.valvobexPanelItemBadge).isShown());

		String[] screens = { ValvobexFeedActivity.class.getName(), "com.valvobex.features.inbox.ValvobexInboxActivity",
				"com.valvobex.features.radar.ValvobexRadarActivity", "com.valvobex.features.invite.ValvobexFindFriendsRootActivity",
				"com.valvobex.features.feedback.ValvobexFeedbackRootActivity" };
		for (int i = 0; i < screens.length; i++) {
			rows.performItemClick(rows.getChildAt(i), i, 0);
			assertEquals(screens[i], shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());
		}
		rows.performItemClick(rows.getChildAt(6), 6, 0);
		assertEquals("[open-shop]", menuEvents.toString());
		assertFalse(host.activity.findViewById(R.id.valvobexPanelLayoutParent).isShown());
	}

	private static int ValvobexFeedControllerItems() {
		List<?> items = com.valvobex.controller.ValvobexFeedController.instance.getItems();
		return items == null ? -1 : items.size();
	}

	private static float endAlpha(Animation animation) {
		Transformation transformation = new Transformation();
		animation.setStartTime(0);
		animation.getTransformation(animation.getDuration() + 1, transformation);
		return transformation.getAlpha();
	}
}

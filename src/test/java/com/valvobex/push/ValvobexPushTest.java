/*
 * Checks the app's GCM push path under Robolectric. The SDK's registration request is delivered to
 * ValvobexGCMIntentService, whose token must reach the test server. A chat push must then post a
 * notification only when the sender's chat screen is not in front. deliver plays Android's part:
 * it resolves the intent to the service, starts the service once and waits for it to stop itself.
 * The shared server from ValvobexRadarTestSupport is stopped after each test.
 */
package com.valvobex.push;

import static com.valvobex.features.radar.ValvobexRadarTestSupport.newUser;
import static com.valvobex.features.radar.ValvobexRadarTestSupport.server;
import static com.valvobex.features.radar.ValvobexRadarTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.valvobex.features.inbox.ValvobexChatActivity;
import com.valvobex.features.inbox.ValvobexInboxActivity;
import com.valvobex.features.radar.ValvobexRadarTestSupport;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.server.ValvobexServer;
import com.valvobex.utils.ValvobexUserRepository;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ValvobexPushTest {

	/**
	 * Sender and receiver share the default app id, so the push comes from a user of the same app.
	 */
	private static final String APP = ValvobexServer.DEFAULT_APP_ID;

	@After
	public void stopServer() {
		server.stop();
	}

	/** Hands the intent to the app's GCM service as Android does and waits until it is done. */
	private static void deliver(Intent intent) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Resolving first proves that the manifest routes this intent to the GCM service, beyond
		// the class merely being buildable.
		assertEquals(ValvobexGCMIntentService.class.getName(),
				app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
		ServiceController<ValvobexGCMIntentService> controller = Robolectric.buildService(ValvobexGCMIntentService.class, intent);
		// startCommand(0, 1) gives start id 1. The wait relies on the service stopping itself when
		// its work is done, as an IntentService does.
		ValvobexGCMIntentService service = controller.create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void registrationSendsDeviceTokenAndPushNotifiesUnlessChatIsOpen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.RECEIVE");
		ValvobexRadarTestSupport.startSdk();
		String me = ValvobexPreferences.instance.userInfo.userId;

		Intent[] registration = new Intent[1];
		// The registration request is the next service intent the app started; the one-element
		// array lets the lambda keep what it read.
		waitFor(() -> (registration[0] = shadowOf(app).getNextStartedService()) != null);
		deliver(registration[0]);
		// Once the intent is delivered, GCMRegistrar holds the registration id, and the SDK must
		// pass it on to the server for this user.
		String token = GCMRegistrar.getRegistrationId(app);
		waitFor(() -> token.equals(server.deviceToken(APP, me)));

		String annId = newUser("Ann", 101, 52.52, 13.40);
		// Built as GCM hands a push over: addressed to this package, with messageType, the
		// sender's app and user ids, the app name and the text.
		Intent push = new Intent(GCMBaseIntentService.ACTION_RECEIVE).setPackage(app.getPackageName())
				.putExtra("messageType", "1").putExtra("fromAppId", APP).putExtra("fromUserId", annId)
				.putExtra("appName", "Valvobex Example").putExtra("message", "Ann: Hello");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent forAnn = new Intent().putExtra("user",
				new ValvobexUserIdentifier(ValvobexUserRepository.instance.getOrCreateUser(APP, annId)));
		// Ann's chat is opened first, and a push from the user whose chat is open must raise no
		// notification.
		ActivityController<ValvobexChatActivity> chat = Robolectric.buildActivity(ValvobexChatActivity.class, forAnn).setup();
		deliver(push);
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());

		// Pausing and stopping take the chat out of the foreground, so the same push must now
		// notify.
		chat.pause().stop();
		deliver(push);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		// Tapping the notification opens the inbox, not the chat.
		assertEquals(ValvobexInboxActivity.class.getName(), opens.getComponent().getClassName());
		assertTrue(shadowOf(notification.contentIntent).isImmutable()); // as Android 12+ asks
	}
}

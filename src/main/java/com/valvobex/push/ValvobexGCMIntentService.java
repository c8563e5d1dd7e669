/*
 * Handles push callbacks from the GCM base service: registration passes the new token to the
 * protocol wrapper, and errors and unregistration are only logged. Each incoming message may
 * become a status-bar notification. For message types "1" and "2", onMessage briefly starts a
 * ValvobexAgent and asks the bound service whether any observer already has the sender's chat
 * open. It then triggers an immediate update and stops the agent; an open chat suppresses the
 * notification. Other types skip that check, and tapping the notification opens
 * ValvobexInboxActivity.
 */
package com.valvobex.push;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gcm.GCMBaseIntentService;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.features.inbox.ValvobexInboxActivity;
import com.valvobex.general.ValvobexResources;
import com.valvobex.service.ValvobexAgent;
import com.valvobex.utils.ValvobexLogger;

public class ValvobexGCMIntentService extends GCMBaseIntentService {

	public ValvobexGCMIntentService() {
		// The string array is handed to GCMBaseIntentService as its sender ids.
		super(new String[] { "valvobex" });
	}

	@Override
	protected void onError(Context ctx, String error) {
		ValvobexLogger.d("GCM Error: " + error);
	}

	/**
	 * Called when a push is received. Check the message type and show a
	 * notification.
	 */
	@Override
	protected void onMessage(Context ctx, Intent intent) {
		ValvobexLogger.d("GCM Message: " + intent.getExtras());
		String messageType = intent.getStringExtra("messageType");
		String appId = intent.getStringExtra("fromAppId");
		String userId = intent.getStringExtra("fromUserId");
		if (messageType != null && (messageType.equals("1") || messageType.equals("2"))) {

			// Briefly bind to the service to find out whether the sender's chat is open
			ValvobexAgent valvobexAgent = new ValvobexAgent();
			valvobexAgent.start(this);
			try {
				// Binding is asynchronous, so this pause gives the connection time to arrive. If
				// it has not arrived, the agent's binder is still null, the query below returns
				// false and the notification is shown.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			boolean shouldShowAsNotification = false;
			if (!valvobexAgent.queryIsInChatWithUser(appId, userId)) {
				shouldShowAsNotification = true;
			}
			
			// When connected, the service polls at once instead of waiting for its next scheduled
			// update.
			valvobexAgent.updateNow();
			valvobexAgent.stop();

			ValvobexLogger.d("Message from: " + appId + ", " + userId + ", " + messageType);

			if (!shouldShowAsNotification) {
				return;
			}
		}
		
		Context context = getApplicationContext();

		int iconId = getResources().getIdentifier("drawable/valvobex_push_notification_icon", null,
										   getPackageName());
		// getIdentifier returns 0 when the app has no drawable of that name, so resource ids are
		// initialised and the default icon is used instead.
		if (iconId == 0) {
			ValvobexResources.instance.initResourceIds(context);
			iconId = ValvobexResources.getResourceId("drawable/valvobex_default_push_notification_icon");
		}
		
		String name = intent.getStringExtra("appName");
		String text = intent.getStringExtra("message");
		
		CharSequence ticker = "New message from " + name;
		CharSequence title = name;
		CharSequence message = text;

		long when = System.currentTimeMillis();

		// prepare intent which is triggered if the
		// notification is selected

		Intent notificationIntent = new Intent(this, ValvobexInboxActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

		// build notification
		Notification notification = new Notification(iconId, ticker, when);

		notification.defaults |= Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND;

		// DEFAULT_VIBRATE is added only when this process holds the VIBRATE permission.
		int res = checkCallingOrSelfPermission(Manifest.permission.VIBRATE);
		if (res == PackageManager.PERMISSION_GRANTED) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		// Auto-cancel removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		notification.setLatestEventInfo(context, title, message, contentIntent);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed id means each new push replaces the previous notification instead of stacking a
		// new one.
		notificationManager.notify(2141414, notification);
	}

	@Override
	protected void onRegistered(Context ctx, String regId) {
		ValvobexLogger.d("GCM Registered: " + regId);
		// The wrapper is built with a null listener, so nothing here reacts to the outcome of
		// sending the token.
		ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(null);
		protocolWrapper.setDeviceToken(regId);
	}

	@Override
	protected void onUnregistered(Context ctx, String regId) {
		ValvobexLogger.d("GCM Unregistered: " + regId);
	}
}

// Stand-in for the GCM client library's GCMBaseIntentService: hands registrations and messages to the app.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * The app's push service for the given senders: a REGISTRATION intent reaches onRegistered (or
 * onError when it carries an error), a RECEIVE intent onMessage.
 */
public abstract class GCMBaseIntentService extends IntentService {

	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_ERROR = "error";

	protected GCMBaseIntentService(String... senderIds) {
		// The sender ids are ignored here, unlike in the library.
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		// Unlike the library, an unregistration never reaches onUnregistered here.
		if (ACTION_REGISTRATION.equals(intent.getAction())) {
			if (intent.getStringExtra(EXTRA_ERROR) != null) {
				onError(context, intent.getStringExtra(EXTRA_ERROR));
			} else {
				onRegistered(context, intent.getStringExtra(EXTRA_REGISTRATION_ID));
			}
		} else if (ACTION_RECEIVE.equals(intent.getAction())) {
			onMessage(context, intent);
		}
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);
}

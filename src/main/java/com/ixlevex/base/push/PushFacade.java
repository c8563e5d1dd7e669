/*
 * Stores the two ids in static fields and asks GCM for a registration the first time.
 */
package com.ixlevex.base.push;

import android.app.Activity;

import com.google.android.gcm.GCMRegistrar;

/**
 * Registers the device for Pushwoosh pushes through GCM and keeps the ids.
 */
public class PushFacade
{
	public static String PushwooshAppId;
	public static String GcmSenderId;

	public static void setPushWooshId(Activity activity, String pushwooshAppId, String gcmSenderId)
	{
		PushwooshAppId = pushwooshAppId;
		GcmSenderId = gcmSenderId;
		// Registers only while GCMRegistrar holds no registration id for the app.
		if (GCMRegistrar.getRegistrationId(activity).equals(""))
		{
			GCMRegistrar.register(activity, gcmSenderId);
		}
	}
}

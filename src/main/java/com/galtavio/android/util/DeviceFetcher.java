/*
 * Works out the id once, then returns it from the settings on every later call.
 */
package com.galtavio.android.util;

import android.content.Context;
import android.provider.Settings;

import com.bridanex.ads.util.UtilSettings;

import java.util.UUID;

/**
 * The device's id: Android's ANDROID_ID, or a random one kept in the settings where the device
 * has none.
 */
public class DeviceFetcher {

	public static String getDeviceId(Context context) {
		String id = UtilSettings.loadSettingsString(context, "KEY_DEVICE_ID");
		// A stored id is returned without asking the system again.
		if (id == null) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// A random UUID is used only when the system gives no ANDROID_ID; it is saved, so the
			// same value comes back later.
			if (id == null)
				id = UUID.randomUUID().toString();
			UtilSettings.saveSettingsString(context, "KEY_DEVICE_ID", id);
		}
		return id;
	}
}

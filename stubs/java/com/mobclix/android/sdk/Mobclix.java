// Stand-in for the Mobclix SDK: keeps the application id the ad views are served for.
package com.mobclix.android.sdk;

import android.app.Activity;

public class Mobclix {
	static String applicationId;

	public static void onCreateWithApplicationId(Activity activity, String id) {
		applicationId = id;
	}
}

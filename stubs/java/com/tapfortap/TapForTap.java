// Stand-in for the Tap for Tap SDK: keeps the API key the ad views are served for.
package com.tapfortap;

import android.content.Context;

public class TapForTap {
	static String apiKey;

	public static void initialize(Context ctx, String key) {
		apiKey = key;
	}
}

// Stand-in for the AppLovin SDK: the per-app SDK instance the ad views are built from.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
	private static AppLovinSdk _instance;

	private AppLovinSdk() {
	}

	public static synchronized AppLovinSdk getInstance(Context ctx) {
		if (_instance == null)
			_instance = new AppLovinSdk();
		return _instance;
	}
}

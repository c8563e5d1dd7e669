// Stand-in for the AppLovin SDK: shows a full-screen placeholder ad (AppLovinInterstitialActivity).
package com.applovin.adview;

import android.app.Activity;
import android.content.Intent;

public class AppLovinInterstitialAd {
	public static void show(Activity activity) {
		activity.startActivity(new Intent(activity, AppLovinInterstitialActivity.class));
	}
}

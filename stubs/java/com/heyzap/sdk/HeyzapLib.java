// Stand-in for the Heyzap SDK: placeholder full-screen ads, check-ins and achievements shown to the user.
package com.heyzap.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.LinkedHashSet;
import java.util.List;

public class HeyzapLib {
	private static boolean _loaded;
	private static boolean _adsEnabled;
	private static LinkedHashSet<String> _achievements = new LinkedHashSet<String>();

	public static void load(Context ctx, boolean showGetHeyzapPrompt) {
		_loaded = true;
	}

	public static void enableAds(Context ctx) {
		_adsEnabled = true;
	}

	public static boolean isSupported(Context ctx) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	public static void showAd(Activity activity) {
		if (_loaded && _adsEnabled)
			activity.startActivity(new Intent(activity, HeyzapAdActivity.class));
	}

	public static void checkin(Context ctx, String placeName) {
		Toast.makeText(ctx, "Checked in at " + placeName, Toast.LENGTH_SHORT).show();
	}

	public static void unlockAchievement(Context ctx, List<String> achievementIds) {
		for (String id : achievementIds) {
			if (_achievements.add(id))
				Toast.makeText(ctx, "Achievement unlocked: " + id, Toast.LENGTH_SHORT).show();
		}
	}

	public static void showAchievements(Context ctx) {
		new AlertDialog.Builder(ctx)
				.setTitle("Achievements")
				.setMessage(_achievements.isEmpty() ? "None yet" : TextUtils.join("\n", _achievements))
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}

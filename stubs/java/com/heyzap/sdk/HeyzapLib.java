// Stand-in for the Heyzap SDK: full-screen placeholder ads, check-ins and achievements kept on
// the device and shown to the user.
package com.heyzap.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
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
		return Build.VERSION.SDK_INT >= 8;
	}

	public static void showAd(Activity activity) {
		if (!_loaded || !_adsEnabled)
			return;
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		TextView view = new TextView(activity);
		view.setText("Heyzap");
		view.setGravity(Gravity.CENTER);
		view.setTextColor(Color.WHITE);
		view.setBackgroundColor(0xffef6c00);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.show();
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

package com.valvobex.facebook;

import android.app.Activity;
import android.content.Intent;

import com.valvobex.api.ValvobexUser;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.utils.ValvobexLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's Facebook connection and the Facebook friends who use the app. Callers lock appUsers
 * while they read it.
 */
public class ValvobexFacebookAgent {
	public static ValvobexFacebookAgent instance = new ValvobexFacebookAgent();

	public List<ValvobexUser> appUsers = new ArrayList<ValvobexUser>();

	/**
	 * Signs in to Facebook and saves the user's details. The Facebook sign-in is not part of the
	 * SDK core, so until it is added the listener is not called.
	 */
	public void connectAndSaveDetails(Activity activity, boolean replaceDetails, ValvobexFacebookListener listener) {
		ValvobexLogger.e("Facebook sign-in is not available");
	}

	/**
	 * Hands the result of the Facebook sign-in screen on to the sign-in.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Lets the user share the app's Facebook invite.
	 */
	public void share(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, ValvobexPreferences.instance.applicationData.facebookInviteTitle);
		intent.putExtra(Intent.EXTRA_TEXT, ValvobexPreferences.instance.applicationData.facebookInviteDescription + " " + ValvobexPreferences.instance.applicationData.facebookInviteTitleLink);
		activity.startActivity(Intent.createChooser(intent, "Share"));
	}
}

package com.valvobex.twitter;

import android.app.Activity;
import android.content.Intent;

import com.valvobex.api.ValvobexUser;
import com.valvobex.general.ValvobexPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's Twitter connection and the Twitter friends who use the app. Callers lock appUsers
 * while they read it.
 */
public class ValvobexTwitterAgent {
	public static ValvobexTwitterAgent instance = new ValvobexTwitterAgent();

	public List<ValvobexUser> appUsers = new ArrayList<ValvobexUser>();

	/**
	 * Told once the Twitter user's details have been saved.
	 */
	public interface ValvobexTwitterAgentListener {
		void onUserDetailsSaved();
	}

	/**
	 * Lets the user share the app's Twitter invite.
	 */
	public void share(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, ValvobexPreferences.instance.applicationData.twitterInviteDescription + " " + ValvobexPreferences.instance.applicationData.twitterInviteLink);
		activity.startActivity(Intent.createChooser(intent, "Share"));
	}
}

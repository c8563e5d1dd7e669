/*
 * Connects a social network account chosen by the "network" extra, then asks the friends
 * controller for unfollowed friends and closes. Facebook connects through the agent's listener,
 * while Twitter runs in its own activity whose result ends the flow. A missing network finishes at
 * once, and replaceDetails defaults to true before it is passed on.
 */
package com.valvobex.features.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.facebook.ValvobexFacebookListener;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.twitter.ValvobexTwitterActivity;

public class ValvobexProfileBridge extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		boolean replaceDetails = getIntent().getBooleanExtra("replaceDetails", true);
		String network = getIntent().getStringExtra("network");
		if (network == null) {
			finish();
			return;
		}
		if (network.equals("facebook")) {
			ValvobexFacebookAgent.instance.connectAndSaveDetails(this, replaceDetails, new ValvobexFacebookListener() {
				@Override
				public void onConnected() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onDone();
						}});
				}});
		} else if (network.equals("twitter")) {
			Intent intent = new Intent(this, ValvobexTwitterActivity.class);
			intent.putExtra("replaceDetails", replaceDetails);
			startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_TWITTER_REQUEST_CODE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result for the Twitter request ends the flow, whatever its result code. Other
		// results go to the Facebook agent to complete its authorization.
		if (requestCode == ValvobexFeatureActivity.VALVOBEX_TWITTER_REQUEST_CODE) {
			onDone();
		} else {
			ValvobexFacebookAgent.instance.authorizeCallback(requestCode, resultCode, data);
		}

	}

	private void onDone() {
		ValvobexFriendsController.instance.getUnfollowedFriends();
		finish();
	}
}

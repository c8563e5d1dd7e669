/*
 * One lazily made Facebook object carries the token saved in ValvobexPreferences. Sign-in stores a
 * new token and pushes the profile to ValvobexController, and every graph read or post runs on a
 * new thread. Results reach callers through ValvobexEventListener or ValvobexFacebookListener on
 * those threads, so UI work must be posted back, as share does. authorizeCallback must be given
 * the sign-in screen's result for authorize to finish.
 */
package com.valvobex.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.Facebook;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexSocialNetworkUser;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's Facebook connection and the Facebook friends who use the app. Callers lock appUsers
 * while they read it. Graph requests run on threads of their own.
 */
public class ValvobexFacebookAgent {
	public static ValvobexFacebookAgent instance = new ValvobexFacebookAgent();

	/**
	 * Permissions asked for on each authorize call.
	 */
	private static final String[] PERMISSIONS = {"email", "user_location", "publish_stream"};

	public List<ValvobexUser> appUsers = new ArrayList<ValvobexUser>();

	/**
	 * Made on first use by getFacebook; the sign-in listener reads this field directly, which
	 * works because authorize runs on the object getFacebook just set.
	 */
	private Facebook facebook;

	/**
	 * The connection of the app's Facebook app id, with the token kept from the last sign-in.
	 */
	private Facebook getFacebook() {
		// Built once, with the stored token and expiry, so graph requests can use a session from
		// an earlier sign-in.
		if (facebook == null) {
			facebook = new Facebook(ValvobexPreferences.instance.applicationData.facebookAppId);
			facebook.setAccessToken(ValvobexPreferences.instance.userInfo.facebookAuthToken);
			facebook.setAccessExpires(ValvobexPreferences.instance.userInfo.facebookAuthExpires);
		}
		return facebook;
	}

	/**
	 * Signs in to Facebook, keeps the token, reads the user's Facebook profile and saves it with
	 * ValvobexController.updateFacebookUser, which tells the listener.
	 */
	public void connectAndSaveDetails(Activity activity, final boolean replaceDetails, final ValvobexFacebookListener listener) {
		getFacebook().authorize(activity, PERMISSIONS, new Facebook.DialogListener() {
			@Override
			public void onComplete(Bundle values) {
				// Token and expiry are written to preferences first, so a later getFacebook picks
				// them up.
				ValvobexPreferences.instance.userInfo.facebookAuthToken = facebook.getAccessToken();
				ValvobexPreferences.instance.userInfo.facebookAuthExpires = facebook.getAccessExpires();
				ValvobexPreferences.instance.write();
				// Facebook.request blocks on the network, so the profile read runs off the calling
				// thread.
				new Thread() {
					@Override
					public void run() {
						try {
							JSONObject me = new JSONObject(facebook.request("me"));
							JSONObject location = me.optJSONObject("location");
							// The id is required: a profile without it throws and nothing is
							// saved, while name, gender, place and picture may each be null.
							ValvobexController.instance.updateFacebookUser(replaceDetails, me.getLong("id"), me.optString("first_name", null),
									me.optString("last_name", null), me.optString("gender", null),
									location == null ? null : location.optString("name", null), getPictureUrl(me), listener);
						} catch (Exception e) {
							ValvobexLogger.e("Facebook: cannot read the user", e);
						}
					}
				}.start();
			}

			@Override
			public void onCancel() {
				// Only logged: the listener never hears of a cancelled sign-in.
				ValvobexLogger.e("Facebook sign-in did not complete");
			}
		});
	}

	/**
	 * Reads picture.data.url, so {"picture":{"data":{"url":"u"}}} gives u; any missing level gives
	 * null.
	 */
	private static String getPictureUrl(JSONObject user) {
		JSONObject picture = user.optJSONObject("picture");
		if (picture == null || picture.optJSONObject("data") == null)
			return null;
		return picture.optJSONObject("data").optString("url", null);
	}

	/**
	 * Hands the result of the Facebook sign-in screen on to the sign-in.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		// Before any sign-in there is no object, and the result is dropped.
		if (facebook != null)
			facebook.authorizeCallback(requestCode, resultCode, data);
	}

	/**
	 * Refreshes appUsers with the Facebook friends who use the app, then tells the friends
	 * observers.
	 */
	public void getAppUsers() {
		getFriends(new ValvobexEventListener() {
			@Override
			public void gotSocialNetworkUsers(List<ValvobexSocialNetworkUser> users) {
				// Friends are matched under the network name "facebook", with appUsers handed over
				// as the list to refresh.
				ValvobexFriendsController.getAppUsers("facebook", users, appUsers);
			}
		});
	}

	/**
	 * The user's Facebook friends, to listener.gotSocialNetworkUsers.
	 */
	public void getFriends(final ValvobexEventListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					// Each entry needs an id; one entry without it fails the whole list with
					// onError.
					JSONArray data = new JSONObject(getFacebook().request("me/friends")).getJSONArray("data");
					List<ValvobexSocialNetworkUser> users = new ArrayList<ValvobexSocialNetworkUser>();
					for (int i = 0; i < data.length(); i++) {
						ValvobexSocialNetworkUser user = new ValvobexSocialNetworkUser();
						user.id = data.getJSONObject(i).getLong("id");
						user.firstName = data.getJSONObject(i).optString("first_name", null);
						user.lastName = data.getJSONObject(i).optString("last_name", null);
						user.photoUrl = getPictureUrl(data.getJSONObject(i));
						users.add(user);
					}
					// An exception thrown inside gotSocialNetworkUsers is caught here too, and
					// onError then follows.
					listener.gotSocialNetworkUsers(users);
				} catch (Exception e) {
					ValvobexLogger.e("Facebook: cannot read the friends", e);
					listener.onError();
				}
			}
		}.start();
	}

	/**
	 * Posts the app's Facebook invite to the friend's feed, then listener.onDone.
	 */
	public void invite(ValvobexSocialNetworkUser user, ValvobexEventListener listener) {
		// The friend's numeric id names the profile whose feed is posted to.
		post(String.valueOf(user.id), listener);
	}

	/**
	 * Posts the app's Facebook invite to the user's own feed, and says so when done.
	 */
	public void share(final Activity activity) {
		post("me", new ValvobexEventListener() {
			@Override
			public void onDone() {
				// post calls back on its worker thread, so the dialog is moved to the UI thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ValvobexDisplayUtils.displayCheckDialog(activity, "Shared on Facebook");
					}
				});
			}
		});
	}

	private void post(final String profileId, final ValvobexEventListener listener) {
		new Thread() {
			@Override
			public void run() {
				Bundle params = new Bundle();
				// All fields come from the app's Facebook invite settings; message and description
				// take the same value.
				params.putString("message", ValvobexPreferences.instance.applicationData.facebookInviteDescription);
				params.putString("name", ValvobexPreferences.instance.applicationData.facebookInviteTitle);
				params.putString("link", ValvobexPreferences.instance.applicationData.facebookInviteTitleLink);
				params.putString("caption", ValvobexPreferences.instance.applicationData.facebookInviteCaption);
				params.putString("description", ValvobexPreferences.instance.applicationData.facebookInviteDescription);
				params.putString("picture", ValvobexPreferences.instance.applicationData.facebookInvitePicture);
				try {
					// Success means a response with an id. Any other response or an exception
					// falls through to onError, and the return keeps onDone from being followed by
					// onError.
					if (new JSONObject(getFacebook().request(profileId + "/feed", params, "POST")).has("id")) {
						listener.onDone();
						return;
					}
				} catch (Exception e) {
					ValvobexLogger.e("Facebook: cannot post", e);
				}
				listener.onError();
			}
		}.start();
	}
}

/*
 * Keeps one lazily built twitter4j client that friend lookup and invites share. It is seeded from
 * the token saved in ValvobexPreferences, or replaced by the signed-in client that saveDetails
 * receives. getFriends and invite each run on a new thread and report through
 * ValvobexEventListener on that thread, never on the UI thread. getAppUsers chains onto getFriends
 * and passes the result to ValvobexFriendsController together with appUsers. share needs no
 * network and only builds a send intent.
 */
package com.valvobex.twitter;

import android.app.Activity;
import android.content.Intent;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexSocialNetworkUser;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.utils.ValvobexLogger;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;

/**
 * The user's Twitter connection and the Twitter friends who use the app. Callers lock appUsers
 * while they read it. twitter4j takes its consumer and addresses from its own settings
 * (twitter4j.properties or the twitter4j.* system properties); Twitter requests run on threads of
 * their own.
 */
public class ValvobexTwitterAgent {
	public static ValvobexTwitterAgent instance = new ValvobexTwitterAgent();

	public List<ValvobexUser> appUsers = new ArrayList<ValvobexUser>();

	private Twitter twitter;

	/**
	 * Told once the Twitter user's details have been saved.
	 */
	public interface ValvobexTwitterAgentListener {
		void onUserDetailsSaved();
	}

	/**
	 * The connection with the token kept from the last sign-in.
	 */
	private Twitter getTwitter() {
		// Built on first use; without a saved token, no access token is set on the client.
		if (twitter == null) {
			twitter = new TwitterFactory().getInstance();
			// The secret is read only together with the token, so both must be stored together, as
			// saveDetails does.
			if (ValvobexPreferences.instance.userInfo.twitterAuthToken != null)
				twitter.setOAuthAccessToken(new AccessToken(ValvobexPreferences.instance.userInfo.twitterAuthToken, ValvobexPreferences.instance.userInfo.twitterAuthSecret));
		}
		return twitter;
	}

	/**
	 * Keeps the signed-in connection and its token, reads the user's Twitter profile and saves it
	 * with ValvobexController.updateTwitterUser, which tells the listener. Called off the UI thread.
	 */
	public void saveDetails(Twitter twitter, AccessToken accessToken, boolean replaceDetails, ValvobexTwitterAgentListener listener) throws TwitterException {
		// Replacing the client makes later getTwitter calls use this sign-in instead of a client
		// built from an older token.
		this.twitter = twitter;
		ValvobexPreferences.instance.userInfo.twitterAuthToken = accessToken.getToken();
		ValvobexPreferences.instance.userInfo.twitterAuthSecret = accessToken.getTokenSecret();
		// The token is written before showUser runs, so it stays stored even if reading the
		// profile throws.
		ValvobexPreferences.instance.write();
		// showUser is a network call that throws TwitterException to the caller, which is why this
		// must run off the UI thread.
		ValvobexController.instance.updateTwitterUser(replaceDetails, listener, accessToken, twitter.showUser(accessToken.getUserId()));
	}

	/**
	 * Refreshes appUsers with the Twitter friends who use the app, then tells the friends
	 * observers.
	 */
	public void getAppUsers() {
		getFriends(new ValvobexEventListener() {
			@Override
			public void gotSocialNetworkUsers(List<ValvobexSocialNetworkUser> users) {
				// Runs on getFriends' thread; on failure getFriends calls onError instead, and
				// this method is not reached.
				ValvobexFriendsController.getAppUsers("twitter", users, appUsers);
			}
		});
	}

	/**
	 * The users the user follows on Twitter, to listener.gotSocialNetworkUsers.
	 */
	public void getFriends(final ValvobexEventListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					List<ValvobexSocialNetworkUser> users = new ArrayList<ValvobexSocialNetworkUser>();
					// Cursor -1 asks for the first page of the list only, using the user's saved
					// twitterId.
					for (User friend : getTwitter().getFriendsList(ValvobexPreferences.instance.user.twitterId, -1)) {
						ValvobexSocialNetworkUser user = new ValvobexSocialNetworkUser();
						// Only the id, the display name (stored as firstName) and the photo are
						// kept.
						user.id = friend.getId();
						user.firstName = friend.getName();
						user.photoUrl = friend.getProfileImageURL();
						users.add(user);
					}
					listener.gotSocialNetworkUsers(users);
				} catch (TwitterException e) {
					ValvobexLogger.e("Twitter: cannot read the friends", e);
					listener.onError();
				}
			}
		}.start();
	}

	/**
	 * Sends the app's Twitter invite to the friend as a direct message, then listener.onDone.
	 */
	public void invite(final ValvobexSocialNetworkUser user, final ValvobexEventListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					// The text is the invite description and link joined by one space, the same
					// text that share sends.
					getTwitter().sendDirectMessage(user.id, ValvobexPreferences.instance.applicationData.twitterInviteDescription + " " + ValvobexPreferences.instance.applicationData.twitterInviteLink);
					listener.onDone();
				} catch (TwitterException e) {
					ValvobexLogger.e("Twitter: cannot send the invite", e);
					listener.onError();
				}
			}
		}.start();
	}

	/**
	 * Lets the user share the app's Twitter invite.
	 */
	public void share(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, ValvobexPreferences.instance.applicationData.twitterInviteDescription + " " + ValvobexPreferences.instance.applicationData.twitterInviteLink);
		// createChooser shows the picker every time instead of using a default app.
		activity.startActivity(Intent.createChooser(intent, "Share"));
	}
}

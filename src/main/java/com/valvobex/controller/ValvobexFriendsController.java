/*
 * A single shared instance holds the observer list and the nearby cache, and the static helpers
 * work on that instance. A follow change updates the stored user's count, saves it, and starts a
 * refresh of the unfollowed friends. The refresh goes through the Facebook and Twitter agents,
 * which call back into getAppUsers. getAppUsers and getUnfollowedUsersNumber both lock each
 * agent's appUsers list, so the count never sees a list halfway through replacement. The nearby
 * count is cached for a minute and refreshed in the background when it is read.
 */
package com.valvobex.controller;

import android.os.Handler;
import android.os.Looper;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexLocation;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexSocialNetworkUser;
import com.valvobex.api.ValvobexUser;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.twitter.ValvobexTwitterAgent;
import com.valvobex.utils.ValvobexLocationUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the follow count, the Facebook and Twitter friends in the app not followed yet, and the
 * number of users nearby. Observers are told on the thread that made the change.
 */
public class ValvobexFriendsController {

	public static ValvobexFriendsController instance = new ValvobexFriendsController();

	/**
	 * The radius asked for in getNearbyUsers, and how long a nearby count is kept before it is
	 * fetched again.
	 */
	private static final long NEARBY_METERS = 20000;
	private static final long NEARBY_TIMEOUT = 60 * 1000;

	/**
	 * Observers stay registered until unregisterObserver is called, and every notify reaches each
	 * of them.
	 */
	private List<ValvobexFriendsControllerObserver> controllerObservers = new ArrayList<ValvobexFriendsControllerObserver>();
	/**
	 * The last count from the server; 0 until the first fetch ends.
	 */
	private int nearByUsersNumber = 0;
	/**
	 * Starting at 0 makes the first read older than the timeout, so the first read fetches.
	 */
	private long lastNearbyTime = 0;

	public static void registerObserver(ValvobexFriendsControllerObserver observer) {
		instance.controllerObservers.add(observer);
	}

	public static void unregisterObserver(ValvobexFriendsControllerObserver observer) {
		instance.controllerObservers.remove(observer);
	}

	public static void notifyFollowersObservers() {
		for (ValvobexFriendsControllerObserver observer : instance.controllerObservers) {
			observer.gotFollowers();
		}
	}

	/**
	 * Called once a follow of user has been done.
	 */
	public void addFollowing(ValvobexUser user) {
		// The stored user's count is changed locally and saved; it is not read back from the
		// server.
		++ValvobexPreferences.instance.user.numFollowing;
		ValvobexPreferences.instance.write();
		// The friends lists are then refreshed, so they reflect the change once the agents reply.
		getUnfollowedFriends();
	}

	/**
	 * Called once an unfollow of user has been done.
	 */
	public void removeFollowing(ValvobexUser user) {
		--ValvobexPreferences.instance.user.numFollowing;
		ValvobexPreferences.instance.write();
		getUnfollowedFriends();
	}

	/**
	 * Tells the observers that the friends not followed may have changed, and has the agents of the
	 * connected networks fetch them again; each tells the observers once more when its friends are in.
	 */
	public void getUnfollowedFriends() {
		// Only the networks the user is connected to are asked.
		if (ValvobexPreferences.isConnectedToFacebook())
			ValvobexFacebookAgent.instance.getAppUsers();
		if (ValvobexPreferences.isConnectedToTwitter())
			ValvobexTwitterAgent.instance.getAppUsers();
		// Observers hear now, before the agents answer, and again from getAppUsers.
		notifyUnfollowedFriendsObservers();
	}

	/**
	 * Replaces a network agent's appUsers with the friends who use the app, on the UI thread that
	 * lists read them from, then tells the friends observers.
	 */
	public static void getAppUsers(String network, List<ValvobexSocialNetworkUser> friends, final List<ValvobexUser> appUsers) {
		// E.g. friends with ids 5 and 9 give "5,9"; an empty friends list gives an empty string.
		String friendIds = "";
		for (ValvobexSocialNetworkUser user : friends)
			friendIds += (friendIds.equals("") ? "" : ",") + user.id;
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void gotUsers(final List<ValvobexUser> users) {
				// The list is replaced on the main thread, where the lists read it.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// Locked so that getUnfollowedUsersNumber never counts a half-filled list.
						synchronized (appUsers) {
							appUsers.clear();
							appUsers.addAll(users);
						}
						notifyUnfollowedFriendsObservers();
					}
				});
			}
		}).getSocialNetworkFriends(network, friendIds);
	}

	public static void notifyUnfollowedFriendsObservers() {
		for (ValvobexFriendsControllerObserver observer : instance.controllerObservers) {
			observer.gotUnfollowedFriends();
		}
	}

	public int getUnfollowedUsersNumber() {
		int number = 0;
		// E.g. three Facebook users with one favorite and two Twitter users with none give 2 + 2 =
		// 4.
		synchronized (ValvobexFacebookAgent.instance.appUsers) {
			for (ValvobexUser user : ValvobexFacebookAgent.instance.appUsers) {
				if (!user.isFavorite)
					number++;
			}
		}
		synchronized (ValvobexTwitterAgent.instance.appUsers) {
			for (ValvobexUser user : ValvobexTwitterAgent.instance.appUsers) {
				if (!user.isFavorite)
					number++;
			}
		}
		return number;
	}

	/**
	 * The number of users found near the device by the last fetch. A fetch starts when the last
	 * one is over a minute old and the device knows its location; observers hear gotNearby when it
	 * ends.
	 */
	public int getNearByUsersNumber() {
		// A fetch starts only when the count is over a minute old and a context is known.
		if (System.currentTimeMillis() - lastNearbyTime > NEARBY_TIMEOUT && ValvobexController.instance.context != null) {
			ValvobexLocation location = ValvobexLocationUtils.getCurrentLocation(ValvobexController.instance.context);
			if (location != null) {
				// Stamped before the request, so reads in the next minute start no second fetch,
				// even if this one never answers.
				lastNearbyTime = System.currentTimeMillis();
				new ValvobexProtocolWrapper(new ValvobexEventListener() {
					@Override
					public void gotUsers(List<ValvobexUser> users) {
						// Only the size of the reply is kept.
						nearByUsersNumber = users.size();
						for (ValvobexFriendsControllerObserver observer : controllerObservers) {
							observer.gotNearby();
						}
					}
				}).getNearbyUsers(location.longitude, location.latitude, NEARBY_METERS);
			}
		}
		// Returns the cached count at once; a fetch started above updates it later.
		return nearByUsersNumber;
	}
}

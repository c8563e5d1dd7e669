/*
 * Callbacks for arriving friends lists: unfollowed friends, followers and nearby users.
 */
package com.valvobex.controller;

public interface ValvobexFriendsControllerObserver {
	void gotUnfollowedFriends();
	void gotFollowers();
	void gotNearby();
}

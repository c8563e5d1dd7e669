/*
 * Identity is appId plus userId: equals and hashCode use only these two fields, so two copies of
 * one user with different counts or profile fields compare equal. isMe checks against the
 * signed-in user kept in ValvobexPreferences, and isSystem checks against the owner id in
 * ValvobexConstants.
 */
package com.valvobex.api;

import com.valvobex.general.ValvobexConstants;
import com.valvobex.general.ValvobexPreferences;

import java.io.Serializable;

/**
 * A user of any Valvobex app, known by appId and userId. Fields left unset stay null or 0.
 */
public class ValvobexUser implements Serializable {
	private static final long serialVersionUID = 1L;

	public String appId;
	public String userId;
	public String firstName;
	public String lastName;
	public String photoUrl;
	public String email;
	public String city;
	public String state;
	public String country;
	public String zipcode;
	public String customString1;
	public String customString2;
	public String customString3;
	public String gender;
	public String data;
	public int numFollowers;
	public int numFollowing;
	public int numFeeds;
	public int age;
	public Long facebookId;
	public Long twitterId;
	public double customFloat1;
	public double customFloat2;
	public double customFloat3;
	public ValvobexLocation location;
	public boolean isReported;
	public boolean isBlocked;
	public boolean isFavorite;

	public ValvobexUser() {
	}

	/**
	 * A user not connected to Facebook or Twitter.
	 */
	public boolean isAnonymous() {
		// A null id and a 0 id both mean the account is not linked.
		return (facebookId == null || facebookId == 0) && (twitterId == null || twitterId == 0);
	}

	public boolean isMe() {
		// False until ValvobexPreferences holds user info.
		return appId != null && appId.equals(ValvobexPreferences.appId)
				&& ValvobexPreferences.instance.userInfo != null
				&& userId != null && userId.equals(ValvobexPreferences.instance.userInfo.userId);
	}

	public boolean isSystem() {
		// The constant goes first, so a null userId gives false.
		return ValvobexConstants.VALVOBEX_OWNER_USER_ID.equals(userId);
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ValvobexUser))
			return false;
		ValvobexUser other = (ValvobexUser) o;
		// Two null ids match each other.
		return (appId == null ? other.appId == null : appId.equals(other.appId))
				&& (userId == null ? other.userId == null : userId.equals(other.userId));
	}

	@Override
	public int hashCode() {
		// Built from the same two fields as equals, so equal users hash alike.
		return (appId == null ? 0 : appId.hashCode()) * 31 + (userId == null ? 0 : userId.hashCode());
	}
}

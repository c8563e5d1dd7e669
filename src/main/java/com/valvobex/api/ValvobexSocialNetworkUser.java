/*
 * id is the user's id on that network; ValvobexFriendsController joins these ids into its lookup.
 */
package com.valvobex.api;

/**
 * A friend on a social network.
 */
public class ValvobexSocialNetworkUser {
	public static enum Network { FACEBOOK, TWITTER };

	public long id;
	public String firstName;
	public String lastName;
	public String photoUrl;

	public String getPhotoUrl() {
		return photoUrl;
	}
}

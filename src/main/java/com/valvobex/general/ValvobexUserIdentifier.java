/*
 * Identifies a user by app id and user id, built from a ValvobexUser. Value equality and a
 * matching hash let it key maps, and being Serializable lets it travel as the "user" Intent extra.
 */
package com.valvobex.general;

import com.valvobex.api.ValvobexUser;

import java.io.Serializable;

/**
 * Names a user by appId and userId, as a map key or an Intent extra.
 */
public class ValvobexUserIdentifier implements Serializable {
	private static final long serialVersionUID = 1L;

	public String appId;
	public String userId;

	public ValvobexUserIdentifier(ValvobexUser user) {
		// Copies the two id strings, so the identifier keeps them even if the user object's fields
		// are later reassigned.
		this.appId = user.appId;
		this.userId = user.userId;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ValvobexUserIdentifier))
			return false;
		ValvobexUserIdentifier other = (ValvobexUserIdentifier) o;
		return (appId == null ? other.appId == null : appId.equals(other.appId))
				&& (userId == null ? other.userId == null : userId.equals(other.userId));
	}

	@Override
	public int hashCode() {
		return (appId == null ? 0 : appId.hashCode()) * 31 + (userId == null ? 0 : userId.hashCode());
	}
}

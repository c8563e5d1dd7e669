/*
 * Hands out one shared ValvobexUser per appId and userId pair, from a map keyed by the two joined
 * with "/", so every caller asking for the same pair gets the same object.
 */
package com.valvobex.utils;

import com.valvobex.api.ValvobexUser;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one ValvobexUser object per appId and userId. Replies are parsed on fetcher threads, so
 * every access is synchronized.
 */
public class ValvobexUserRepository {
	public static ValvobexUserRepository instance = new ValvobexUserRepository();

	private Map<String, ValvobexUser> users = new HashMap<String, ValvobexUser>();

	/**
	 * Returns null for a pair never created, since only getOrCreateUser adds entries.
	 */
	public synchronized ValvobexUser getUser(String appId, String userId) {
		return users.get(appId + "/" + userId);
	}

	public synchronized ValvobexUser getOrCreateUser(String appId, String userId) {
		ValvobexUser user = users.get(appId + "/" + userId);
		if (user == null) {
			user = new ValvobexUser();
			user.appId = appId;
			user.userId = userId;
			users.put(appId + "/" + userId, user);
		}
		return user;
	}
}

/*
 * One boolean query, isInChatWithUser, keyed by an app id and a user id.
 */
package com.valvobex.service;

public interface ValvobexMessagesObserver {
	boolean isInChatWithUser(String appId, String userId);
}

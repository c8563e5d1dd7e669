/*
 * Callback that receives a batch of new feed messages and a list of like objects in one call.
 */
package com.valvobex.service;

import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.api.ValvobexLikeObject;

import java.util.List;

public interface ValvobexFeedMessagesObserver {
	void onNewFeedMessages(List<ValvobexFeedMessage> messages, List<ValvobexLikeObject> likes);
}

/*
 * Wraps a like object as a feed item. It copies the object's time and like count and reads the
 * local liked state from stored user info, using the feed message for posts and the object itself
 * for any other type.
 */
package com.valvobex.features.feed;

import com.valvobex.ValvobexLikeButton;
import com.valvobex.api.ValvobexLikeObject;
import com.valvobex.general.ValvobexPreferences;

public class ValvobexLikeObjectItem extends ValvobexFeedItem {
	
	public ValvobexLikeObject object;
	
	public ValvobexLikeObjectItem(ValvobexLikeObject object) {
		this.object = object;
		
		this.time = object.time;
		this.numLikes = object.numLikes;
		
		if (object.type == ValvobexLikeButton.ValvobexLikeObjectType.POST) {
			this.localIsLike = ValvobexPreferences.instance.userInfo.getFeedLiked(object.feedMessage);
		}
		else {
			this.localIsLike = ValvobexPreferences.instance.userInfo.getItemLiked(object);			
		}
	}
}

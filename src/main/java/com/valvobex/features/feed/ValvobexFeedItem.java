package com.valvobex.features.feed;

import java.util.Date;

/**
 * One row of a feed: a post or a like, with its time, like count and the user's own like.
 */
public abstract class ValvobexFeedItem {
	public Date time;
	public int numLikes;
	public boolean localIsLike;
}

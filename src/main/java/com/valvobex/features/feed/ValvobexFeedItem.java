/*
 * Fields shared by feed rows: time, like count and whether this user liked the row.
 */
package com.valvobex.features.feed;

import java.util.Date;

/**
 * One row of a feed list: a feed message or a like object. The list is sorted by time, newest
 * first.
 */
public abstract class ValvobexFeedItem {
	public Date time;
	public int numLikes;
	public boolean localIsLike;
}

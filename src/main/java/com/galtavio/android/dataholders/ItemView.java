/*
 * Item record with its owner, rating type, counters, type, link, description and tags, plus the
 * owner's nick.
 */
package com.galtavio.android.dataholders;

import java.util.Date;

public class ItemView extends BaseDataHolder
{
	public int ItemId;
	public Date Created;
	public int AppUserId;
	public boolean IsActive;
	public int RatingTypeId;
	public String ItemName;
	public int Views;
	public int Comments;
	public int Ups;
	public int Downs;
	public int Favs;
	public int Flags;
	public int ItemTypeId;
	public String LinkUrl;
	public String ItemDesc;
	public String ItemTags;
	public String Nick;
}

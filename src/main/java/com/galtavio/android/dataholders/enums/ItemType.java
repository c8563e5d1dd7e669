/*
 * Static item type ids and builder of selectable type lists.
 */
package com.galtavio.android.dataholders.enums;

import com.galtavio.android.util.LevelWrapper;

import java.util.ArrayList;

public class ItemType {
	public static int Image = 1;
	public static int Link = 2;
	public static int Meme = 3;
	public static int Post = 4;

	/**
	 * Returns a flat array alternating id and label; for example, with addAll false and links not
	 * allowed it gives {1, "Image", 4, "Post"}.
	 */
	public static Object[] generateList(boolean addAll) {

		// The addAll variant puts a 0 "all" entry first and always includes Link.
		if (addAll)
			return new Object[] { 0, "(All Types of Uploads)", Image, "Image",
					Link, "Link", Post, "Post" };
		ArrayList<Object> itemTypeList = new ArrayList<Object>();

		itemTypeList.add(Image);
		itemTypeList.add("Image");
		if (LevelWrapper.inst.itemTypeLinkAllowed()) {
			itemTypeList.add(Link);
			itemTypeList.add("Link");
		}
		itemTypeList.add(Post);
		itemTypeList.add("Post");

		return itemTypeList.toArray();
	}
}

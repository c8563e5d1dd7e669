/*
 * Stores items in an insertion-ordered map keyed by ItemId and passes each added item to one
 * static list listener, if one is set. Setting a new listener first clears the list of the
 * previous one.
 */
package com.galtavio.android.adapters;

import com.galtavio.android.dataholders.ItemView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ItemViewAdapter {
	private LinkedHashMap<Integer, ItemView> mItems = new LinkedHashMap<Integer, ItemView>();

	public ItemView getItem(int itemId) {
		return mItems.get(itemId);
	}

	public void addDataToSource(ArrayList<ItemView> items) {
		for (ItemView item : items) {
			// A repeated ItemId replaces the stored item but keeps its first position, and the
			// listener still receives the item again.
			mItems.put(item.ItemId, item);
			//propagate into list
			if (mItemList != null) {
				mItemList.addItemToList(item);
			}
		}
	}

	private static IListItem mItemList;

	public static void setItemList(IListItem itemList, boolean regainFocus) {
		if (mItemList != null) {
			mItemList.clearList();
		}
		mItemList = itemList;
	}

	interface IListItem {
		void addItemToList(ItemView item);

		void removeItemFromList(int itemId);

		void clearList();
	}

	interface IDetailItem {
		//no method....
	}

	private static IDetailItem mItemDetail;
}

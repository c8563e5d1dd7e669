/*
 * Item row using the view_item_single_1 layout and its subtitle layout, with all behaviour
 * inherited from ItemSingleBaseView.
 */
package com.galtavio.android.views;

import android.content.Context;

import com.galtavio.android.R;
import com.galtavio.android.dataholders.ItemView;

public class ItemSingle1View extends ItemSingleBaseView {

	public ItemSingle1View(Context ctx, ItemView data, String imageOnServer, boolean openSingleView) {
		super(ctx, R.layout.view_item_single_1, data, imageOnServer, openSingleView);
		
		mSubtitleLayoutToInflate = R.layout.view_item_single_1_subtitle;
	}
	
}

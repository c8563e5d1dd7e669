package com.galtavio.android.views;

import android.content.Context;
import android.view.View;

import com.galtavio.android.R;
import com.galtavio.android.dataholders.ItemView;

public class ItemSingle4View extends ItemSingleBaseView {

	/**
	 * Same layout handling as the other item views; the subtitle layout is set only after
	 * super(...).
	 */
	public ItemSingle4View(Context ctx, ItemView data, String imageOnServer, boolean openSingleView) {
		super(ctx, R.layout.view_item_single_4, data, imageOnServer, openSingleView);

		mSubtitleLayoutToInflate = R.layout.view_item_single_4_subtitle;
	}

	@Override
	public void initControls() {
		if(mOpenSingleView) {
			// Clickable only when opening the single view is enabled;
			// otherwise touch events are left to the containing list
			setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
						goToDetailPage(v);					
				}
			});
		}
		
		// Runs after the optional listener is set, so the base setup sees it.
		super.initControls();
	};

}

package com.galtavio.android.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.galtavio.android.R;
import com.galtavio.android.dataholders.ItemView;

public class ItemSingle2View extends ItemSingleBaseView {

	public ItemSingle2View(Context ctx, ItemView data, String imageOnServer,
			boolean openSingleView) {
		super(ctx, R.layout.view_item_single_2, data, imageOnServer,
				openSingleView);

		mSubtitleLayoutToInflate = R.layout.view_item_single_2_subtitle;
		
		// Set after the base constructor, like the subtitle layout, so the base constructor sees
		// the default.
		this.mExpandImage = false;
		
	}

	@Override
	public void initControls() {
		
		// The whole row is clickable. With mOpenSingleView off, a tap acts like an image tap.
		setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mOpenSingleView) {
					// Open the detail page, otherwise behave like an image tap
					goToDetailPage(v);
				} else {
					onImageClick(v);
				}
			}
		});
		super.initControls();
	};
	
	@Override
	public void onImageClick(View v) {
		/*
		 * Launch web browser with the link of the item, unless the parent
		 * handles the selection
		 */
		if (!(mParent != null
				&& mParent.onItemSelected(this.getViewRoot(), mData))) {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(mData.LinkUrl));
			v.getContext().startActivity(intent);
		}
		
	}
}

/*
 * Shows two buttons for an empty item list. The constructor calls initControls itself, so the
 * buttons are wired as soon as the view exists, and loadData has nothing to fill. "Search again"
 * opens a new SearchFragment. "Newest" pops the back stack to its root with no tags, item type 0
 * and newest-first order.
 */
package com.galtavio.android.views;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.galtavio.android.R;
import com.galtavio.android.dataholders.Enums;
import com.galtavio.android.fragments.SearchFragment;

/**
 * When item list is empty, this view is shown as the last child, to offer user
 * navigation back
 * 
 */
public class ItemListNoResultsView extends BaseView implements
		View.OnClickListener {

	private Button btnItemListSearchAgain;

	private Button btnItemListNewest;

	public ItemListNoResultsView(Context context) {
		super(context, R.layout.view_item_list_noresults);
		initControls();
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.btnItemListSearchAgain) {
			getBaseViewActivity().addFragmentNew(new SearchFragment(), null);
		} else if (v.getId() == R.id.btnItemListNewest) {
			// When popBackStackUntilRoot returns false, the current top fragment gets gainingFocus
			// with the activity, so the tap still reaches a fragment.
			if (!getBaseViewActivity().popBackStackUntilRoot(null, "tags",
					null, "itemTypeId", 0, "orderBy",
					Enums.SortOrder.Newest)) {
				getBaseViewActivity().getTopFragment().gainingFocus(getBaseViewActivity());
			}
		}
	}

	@Override
	public void loadData() {

	}

	@Override
	public void initControls() {
		btnItemListSearchAgain = (Button) findViewById(R.id.btnItemListSearchAgain);
		btnItemListSearchAgain.setOnClickListener(this);
		btnItemListNewest = (Button) findViewById(R.id.btnItemListNewest);
		btnItemListNewest.setOnClickListener(this);
	}

}

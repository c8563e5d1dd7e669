package com.galtavio.android.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galtavio.android.R;
import com.galtavio.android.activities.BaseActivity;
import com.galtavio.android.fragments.ItemListFragment;

/**
 * Prev/next and thumbs buttons that drive navigation in the most recent ItemListFragment.
 */
public class VotingNavigationBarView extends BaseView implements View.OnClickListener  {
	
	private ImageView btnVotNavPrev, btnVotNavNext;
	private ImageView btnVotNavThumbsUp, btnVotNavThumbsDown;

	public VotingNavigationBarView(ViewGroup root) {
		super(root);
		// Controls are wired immediately, so the root must contain all four buttons.
		initControls();
	}

	@Override
	public void initControls() {
		btnVotNavPrev = (ImageView) findViewById(R.id.btnVotNavPrev);
		btnVotNavPrev.setOnClickListener(this);
		btnVotNavNext = (ImageView) findViewById(R.id.btnVotNavNext);
		btnVotNavNext.setOnClickListener(this);
		
		btnVotNavThumbsUp = (ImageView) findViewById(R.id.btnVotNavThumbsUp);
		btnVotNavThumbsUp.setOnClickListener(this);
		btnVotNavThumbsDown = (ImageView) findViewById(R.id.btnVotNavThumbsDown);
		btnVotNavThumbsDown.setOnClickListener(this);
	}

	@Override
	public void loadData() { 
	}
	
	@Override
	public void onClick(View v) {

		BaseActivity act = getBaseViewActivity();
		// The list is looked up at click time; with no ItemListFragment a click does nothing.
		ItemListFragment mParent = act.getLastFragmentOfType(ItemListFragment.class);
		
		if (mParent != null) {
			
			if (v.getId() == R.id.btnVotNavPrev) {
				// The first argument is the step and the second the vote: 0 for plain moves, +1 or
				// -1 for the thumbs, which also step forward.
				mParent.navigateItem(-1, 0);
			}
			else if (v.getId() == R.id.btnVotNavNext) {
				mParent.navigateItem(+1, 0);
			}
			else if (v.getId() == R.id.btnVotNavThumbsUp) {
				mParent.navigateItem(+1, 1);
			}
			else if (v.getId() == R.id.btnVotNavThumbsDown) {
				mParent.navigateItem(+1, -1);
			}
			
			prevNextVisibility(mParent);
		}
	}

	private void prevNextVisibility(ItemListFragment mParent) {
		// INVISIBLE keeps the button's space so the others do not shift.
		btnVotNavPrev.setVisibility(mParent.navigationHasPrev() ? View.VISIBLE : View.INVISIBLE);
		btnVotNavNext.setVisibility(mParent.navigationHasNext() ? View.VISIBLE : View.INVISIBLE);
	}
	
	public void showView(boolean show) {

		BaseActivity act = getBaseViewActivity();
		ItemListFragment mParent = act.getLastFragmentOfType(ItemListFragment.class);
		
        // Show navigation only if we have navigation items
		if (mParent != null && (mParent.navigationHasPrev() || mParent.navigationHasNext())) {

			// The thumbs are set by ItemDetailFragment.loadFragmentData for the item shown.
			prevNextVisibility(mParent);
			
			this.getViewRoot().setVisibility(show ? View.VISIBLE : View.GONE);
		}
        else {
            this.getViewRoot().setVisibility(View.GONE);
        }
	}
}

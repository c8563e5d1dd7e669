/*
 * Wires the previous, next and thumbs buttons of a navigation bar to the most recent
 * ItemListFragment on the activity. Each click moves the list's navigation one step, passing a
 * vote for the thumbs buttons, then refreshes the prev/next arrows. showView shows the bar only
 * when that list has a neighbor in either direction. initControls runs in the constructor, so the
 * wrapped root must already hold all four buttons.
 */
package com.galtavio.android.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galtavio.android.R;
import com.galtavio.android.activities.BaseActivity;
import com.galtavio.android.fragments.ItemListFragment;

public class VotingNavigationBarView extends BaseView implements View.OnClickListener  {
	
	private ImageView btnVotNavPrev, btnVotNavNext;
	private ImageView btnVotNavThumbsUp, btnVotNavThumbsDown;

	public VotingNavigationBarView(ViewGroup root) {
		super(root);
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
		// When no list fragment is present, clicks do nothing.
		ItemListFragment list = act.getLastFragmentOfType(ItemListFragment.class);
		
		if (list != null) {
			
			if (v.getId() == R.id.btnVotNavPrev) {
				// The first argument is the direction, the second a vote: 0 for plain prev/next, 1
				// for thumbs up, -1 for thumbs down; both thumbs buttons also move forward.
				list.navigateItem(-1, 0);
			}
			else if (v.getId() == R.id.btnVotNavNext) {
				list.navigateItem(+1, 0);
			}
			else if (v.getId() == R.id.btnVotNavThumbsUp) {
				list.navigateItem(+1, 1);
			}
			else if (v.getId() == R.id.btnVotNavThumbsDown) {
				list.navigateItem(+1, -1);
			}
			
			// Refreshed after moving because the new position may be at either end of the list.
			prevNextVisibility(list);
		}
	}

	private void prevNextVisibility(ItemListFragment list) {
		// INVISIBLE keeps the button's space so the others do not shift.
		btnVotNavPrev.setVisibility(list.navigationHasPrev() ? View.VISIBLE : View.INVISIBLE);
		btnVotNavNext.setVisibility(list.navigationHasNext() ? View.VISIBLE : View.INVISIBLE);
	}
	
	public void showView(boolean show) {

		BaseActivity act = getBaseViewActivity();
		ItemListFragment list = act.getLastFragmentOfType(ItemListFragment.class);
		
        // Show navigation only if we have navigation items
		if (list != null && (list.navigationHasPrev() || list.navigationHasNext())) {

			// The thumbs are set by ItemDetailFragment.loadFragmentData for the item shown.
			prevNextVisibility(list);
			
			// The show flag only applies when navigation is possible.
			this.getViewRoot().setVisibility(show ? View.VISIBLE : View.GONE);
		}
        else {
            this.getViewRoot().setVisibility(View.GONE);
        }
	}
}

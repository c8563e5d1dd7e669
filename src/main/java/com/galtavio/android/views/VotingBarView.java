/*
 * Binds the favorites, comments, thumbs and author widgets of a voting bar to one ItemView.
 * initControls looks up the views, hands the thumbs views to VoteUpDownThumbs, fills them through
 * loadData and only then attaches click listeners; loadData can run again to refresh from the same
 * item. Favorite state is kept per item and logged-in user in local int settings, toggled on click
 * with the count adjusted locally and a remote call sent. Comment and author clicks push the
 * detail or profile fragment.
 */
package com.galtavio.android.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridanex.ads.util.UtilSettings;
import com.galtavio.android.R;
import com.galtavio.android.activities.BaseActivity;
import com.galtavio.android.dataholders.ItemView;
import com.galtavio.android.fragments.AppUserProfileFragment;
import com.galtavio.android.fragments.ItemDetailFragment;
import com.galtavio.android.remoting.Communicator;
import com.galtavio.android.remoting.IRemoteCallback;
import com.galtavio.android.remoting.RemoteCallHolder;
import com.galtavio.android.views.uipatterns.VoteUpDownThumbs;

public class VotingBarView extends BaseView implements View.OnClickListener, IRemoteCallback {

	private ImageView imgItemThumbsUp, imgItemThumbsDown;
	private TextView txtItemThumbsUp, txtItemThumbsDown;

	private ImageView imgItemFavorites, imgItemComments;
	private TextView txtItemFavorites, txtItemComments;

	private TextView txtItemAuthorNick;

	private VoteUpDownThumbs mThumbs;

	private ItemView mData;

	public VoteUpDownThumbs getThumbs() {
		return mThumbs;
	}
	
	/**
	 * Inflates the voting bar layout itself.
	 */
	public VotingBarView(Context ctx, ItemView data) {
		super(ctx, R.layout.view_voting_bar);
		mData = data;
	}
	
	/**
	 * Wraps an already inflated view tree instead of inflating the voting bar layout.
	 */
	public VotingBarView(ViewGroup root, ItemView data, boolean openSingleView) {
		super(root);
		mData = data;
	}

	@Override
	public void initControls() {
		txtItemFavorites = (TextView) findViewById(R.id.txtItemFavorites);
	    txtItemComments = (TextView) findViewById(R.id.txtItemComments);
		txtItemThumbsUp = (TextView) findViewById(R.id.txtItemThumbsUp);
		txtItemThumbsDown = (TextView) findViewById(R.id.txtItemThumbsDown);
		txtItemAuthorNick = (TextView) findViewById(R.id.txtItemAuthorNick);
		
		imgItemFavorites = (ImageView) findViewById(R.id.imgItemFavorites);
		imgItemComments = (ImageView) findViewById(R.id.imgItemComments);
		imgItemThumbsUp = (ImageView) findViewById(R.id.imgItemThumbsUp);
		imgItemThumbsDown = (ImageView) findViewById(R.id.imgItemThumbsDown);

		mThumbs = new VoteUpDownThumbs(mData, imgItemThumbsUp, imgItemThumbsDown,
			txtItemThumbsUp, txtItemThumbsDown);
		
		// loadData uses mThumbs, so it must run after mThumbs is built; listeners are attached
		// only after the views are filled.
		loadData();
		
		txtItemAuthorNick.setOnClickListener(this);
		imgItemFavorites.setOnClickListener(this);
		imgItemComments.setOnClickListener(this);
	}
	
	@Override
	public void loadData() {
		txtItemComments.setText(String.valueOf(mData.Comments));
		txtItemAuthorNick.setText(mData.Nick);
		// The tag carries the author id that the nick click later passes to the profile fragment.
		txtItemAuthorNick.setTag(mData.AppUserId);

		loadDataFav();
		
		mThumbs.loadDataThumbs();
	}
	
	private void loadDataFav() {
		txtItemFavorites.setText(String.valueOf(mData.Favs));
		
		int state = itemFavGet();
		// Only a stored zero counts as not favorited; any other value shows the active icon.
		if (state == 0) {
			imgItemFavorites.setImageResource(R.drawable.vote_favorite);
		}
		else {
			imgItemFavorites.setImageResource(R.drawable.vote_favorite_on);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.imgItemImageView) {
			// Open detail page.
			BaseActivity act = getBaseViewActivity();
			act.addFragmentNew(new ItemDetailFragment(), mData);
		}
		else if (v.getId() == R.id.imgItemFavorites) {
			int favState = itemFavGet();
			// Toggle example: Favs 5 while not favorited gives 5 - 0 + 1 = 6; tapping again gives
			// 6 - 1 + 0 = 5.
			int newFavState = favState != 0 ? 0 : 1;
			mData.Favs -= favState;
			mData.Favs += newFavState;
			
			// onResult is empty, so the server's reply does not change the local state or count
			// set here.
			Communicator.inst.facadeItemFav(this, mData.ItemId, newFavState);
			itemFavSet(newFavState);
			
			loadDataFav();
		}
		else if (v.getId() == R.id.imgItemComments) {
			BaseActivity act = getBaseViewActivity();
			// Passes the item plus a focusComments flag set to true.
			act.addFragmentNew(new ItemDetailFragment(), mData,
                    "focusComments", Boolean.valueOf(true));
		}
		else if (v.getId() == R.id.txtItemAuthorNick) {
			// Navigate to author view
			BaseActivity act = getBaseViewActivity();
			act.addFragmentNew(new AppUserProfileFragment(), null,
                    "appUserId", v.getTag());
		}
	}

	@Override
	public void onResult(RemoteCallHolder rch) {
	}

	private int itemFavGet() {
		// The key joins item id and current user id so each user has their own flag per item; the
		// context comes from a thumbs view, so initControls must have run first.
		String key =  mData.ItemId + "_" + Communicator.getLoginData().UserId + "_fav";
		return UtilSettings.loadSettingsInt(imgItemThumbsUp.getContext(), key);
	}

	private void itemFavSet(int vote) {
		String key =  mData.ItemId + "_" + Communicator.getLoginData().UserId + "_fav";
		UtilSettings.saveSettingsInt(imgItemThumbsUp.getContext(), key, vote);
	}
}

/*
 * Applies the vote toggle to an item, keeping counts in ItemView's Ups and Downs and the user's
 * thumb in settings under itemId_userId_thumb. The constructor hides both images when LevelWrapper
 * reports a self vote, and removes the down image when downvoting is not allowed. A static read
 * and write pair keyed the same way lets other code read an item's stored thumb with only a
 * Context.
 */
package com.galtavio.android.views.uipatterns;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridanex.ads.util.UtilSettings;
import com.galtavio.android.R;
import com.galtavio.android.dataholders.ItemView;
import com.galtavio.android.remoting.Communicator;
import com.galtavio.android.util.LevelWrapper;

public class VoteUpDownThumbs extends VoteUpDownBase {

	private ItemView mData;

	public VoteUpDownThumbs(ItemView data, //
			ImageView aImgUp, ImageView aImgDown,//
			TextView txtUp, TextView txtDown) {
		mData = data;
		imgUp = aImgUp;
		this.txtUp = txtUp;
		this.txtDown = txtDown;
		imgDown = aImgDown;
		aImgUp.setOnClickListener(this);
		aImgDown.setOnClickListener(this);
		if (LevelWrapper.inst.selfVoteCheck(mData.AppUserId)) {
			// INVISIBLE keeps the images' space in the layout, while GONE below frees the down
			// image's space.
			aImgUp.setVisibility(View.INVISIBLE);
			aImgDown.setVisibility(View.INVISIBLE);
		}
		if (!LevelWrapper.inst.downvotingAllowed()) {
			aImgDown.setVisibility(View.GONE);
		}
	}

	@Override
	protected void upsChange(int aDiff) {
		mData.Ups += aDiff;
	}

	@Override
	protected void downsChange(int aDiff) {
		mData.Downs += aDiff;
	}

	@Override
	protected void thumbsProcess(int aThumb) {
		// On a self vote the send, store and redraw are skipped, though the base processVote has
		// already changed the counts in mData.
		if (!LevelWrapper.inst.selfVoteCheck(mData.AppUserId)) {
			processVote(imgUp.getContext(), mData.ItemId, aThumb);
			loadDataThumbs();
		}
	}

	@Override
	protected int itemThumbGet() {
		return itemThumbGet(imgUp.getContext(), mData.ItemId);
	}

	/**
	 * The key must match the one written in the static processVote, or a stored vote would not be
	 * found.
	 */
	public static int itemThumbGet(Context ctx, int itemId) {
		String key = itemId + "_" + Communicator.getLoginData().UserId + "_thumb";
		return UtilSettings.loadSettingsInt(ctx, key);
	}

	private static void processVote(Context ctx, int itemId, int aThumb) {
		// The vote is sent before being stored; loadDataThumbs, called right after, reads the
		// stored value to pick the highlighted image.
		Communicator.inst.facadeItemVote(null, itemId, aThumb);
		String key = itemId + "_" + Communicator.getLoginData().UserId + "_thumb";
		UtilSettings.saveSettingsInt(ctx, key, aThumb);
	}

	public void loadDataThumbs() {
		txtUp.setText("" + mData.Ups);
		txtDown.setText("" + mData.Downs);

		int itemThumb = itemThumbGet();
		imgUp.setImageResource(R.drawable.vote_thumb_up);
		imgDown.setImageResource(R.drawable.vote_thumb_down);

		if (itemThumb == 1) {
			imgUp.setImageResource(R.drawable.vote_thumb_up_on);
		} else if (itemThumb == -1) {
			imgDown.setImageResource(R.drawable.vote_thumb_down_on);
		}
	}

}

/*
 * Binds the vote toggle to a comment. Counts live in the CommentView's Plus and Minus fields, and
 * the user's own thumb is kept in settings under a key built from the comment id, the user id and
 * "_comment". Each change is sent through Communicator and stored before the texts and images are
 * redrawn. The constructor registers this object as click listener on both images.
 */
package com.galtavio.android.views.uipatterns;

import android.widget.ImageView;
import android.widget.TextView;

import com.bridanex.ads.util.UtilSettings;
import com.galtavio.android.R;
import com.galtavio.android.dataholders.CommentView;
import com.galtavio.android.remoting.Communicator;

public class VoteUpDownComment extends VoteUpDownBase {

	private CommentView mData;

	public VoteUpDownComment(CommentView data, //
			ImageView aImgUp, ImageView aImgDown,//
			TextView txtUp, TextView txtDown) {
		mData = data;
		imgUp = aImgUp;
		imgDown = aImgDown;
		this.txtUp = txtUp;
		this.txtDown = txtDown;
		aImgUp.setOnClickListener(this);
		aImgDown.setOnClickListener(this);
	}

	@Override
	protected void upsChange(int aDiff) {
		mData.Plus += aDiff;
	}

	@Override
	protected void downsChange(int aDiff) {
		mData.Minus += aDiff;
	}

	@Override
	protected void thumbsProcess(int aThumb) {
		// Storing must come before loadDataThumbs, which reads the thumb back from settings.
		Communicator.inst.facadeCommentVote(null, mData.CommentId, aThumb);
		itemThumbSet(aThumb);
		loadDataThumbs();
	}

	@Override
	protected int itemThumbGet() {
		// For comment 12 and user 7 the key is "12_7_comment"; itemThumbSet builds the same
		// string.
		String key = mData.CommentId + "_" + Communicator.getLoginData().UserId + "_comment";
		return UtilSettings.loadSettingsInt(imgUp.getContext(), key);
	}

	protected void itemThumbSet(int aThumb) {
		String key = mData.CommentId + "_" + Communicator.getLoginData().UserId + "_comment";
		UtilSettings.saveSettingsInt(imgUp.getContext(), key, aThumb);
	}

	public void loadDataThumbs() {
		txtUp.setText("" + mData.Plus);
		txtDown.setText("" + mData.Minus);

		int itemThumb = itemThumbGet();
		// Both images are reset to the plain drawables first, so only the stored choice shows
		// highlighted and a stored 0 leaves both plain.
		imgUp.setImageResource(R.drawable.vote_thumb_plus);
		imgDown.setImageResource(R.drawable.vote_thumb_minus);

		if (itemThumb == 1) {
			imgUp.setImageResource(R.drawable.vote_thumb_plus_on);
		} else if (itemThumb == -1) {
			imgDown.setImageResource(R.drawable.vote_thumb_minus_on);
		}
	}
}

/*
 * Shows one comment: author nick, relative creation time, text and vote counts. initControls finds
 * the views and hides controls by ownership and level. It builds the VoteUpDownComment helper over
 * the thumb views, fills the data and only then attaches click listeners. A tap on the nick opens
 * that user's profile. A tap on reply is forwarded to the listener given through setReplyListener.
 */
package com.galtavio.android.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtavio.android.R;
import com.galtavio.android.dataholders.CommentView;
import com.galtavio.android.fragments.AppUserProfileFragment;
import com.galtavio.android.remoting.Communicator;
import com.galtavio.android.util.DateTimeCustom;
import com.galtavio.android.util.LevelWrapper;
import com.galtavio.android.views.uipatterns.VoteUpDownComment;

public class CommentSingle extends BaseView implements View.OnClickListener {

	private TextView txtNick;
	private TextView txtCommentCreated;
	private TextView txtCommentPlus;
	private TextView txtCommentMinus;
	private TextView txtComment;
	private ImageView imgCommentPlus;
	private ImageView imgCommentMinus;
	private TextView txtCommentReply;
	private TextView txtCommentReplyMiddot;

	private View.OnClickListener mReplyListener;
	private CommentView mData;
	private VoteUpDownComment mVoting;
	
	
	public CommentSingle(Context ctx, CommentView data) {
		super(ctx, R.layout.view_comment_single);
		mData = data;
	}

	@Override
	public void initControls() {
		txtNick = (TextView) findViewById(R.id.txtNick);
		txtCommentCreated = (TextView) findViewById(R.id.txtCommentCreated);

		txtComment = (TextView) findViewById(R.id.txtComment);
		txtCommentReply = (TextView) findViewById(R.id.txtCommentReply);
		txtCommentReplyMiddot = (TextView) findViewById(R.id.txtCommentReplyMiddot);
		imgCommentPlus = (ImageView) findViewById(R.id.imgCommentPlus);
		txtCommentPlus = (TextView) findViewById(R.id.txtCommentPlus);
		imgCommentMinus = (ImageView) findViewById(R.id.imgCommentMinus);
		txtCommentMinus = (TextView) findViewById(R.id.txtCommentMinus);
		
		// The own-comment check wins, so the level check only applies to other users' comments.
		// The vote count texts stay visible in both branches; only the icons are hidden.
		if ( mData.AppUserId == Communicator.getLoginData().UserId ) {
			// No replying or voting for own comments
			txtCommentReplyMiddot.setVisibility(View.GONE);
			txtCommentReply.setVisibility(View.GONE);
			imgCommentPlus.setVisibility(View.GONE);
			imgCommentMinus.setVisibility(View.GONE);
		} else if ( !LevelWrapper.inst.commentVotingAllowed() ) {
			
			imgCommentPlus.setVisibility(View.GONE);
			imgCommentMinus.setVisibility(View.GONE);
		}
		
		// This must come before loadData, which calls mVoting.loadDataThumbs.
		mVoting = new VoteUpDownComment(mData, imgCommentPlus, imgCommentMinus, txtCommentPlus, txtCommentMinus);

		loadData();

		txtNick.setOnClickListener(this);
		txtCommentReply.setOnClickListener(this);

	}

	@Override
	public void loadData() {
		txtNick.setText(mData.Nick);
		// The author id is kept on the view so onClick can pass it as "appUserId" straight from
		// the clicked view.
		txtNick.setTag(mData.AppUserId);
		txtCommentCreated.setText(DateTimeCustom.toDateString(mData.Created));

		txtComment.setText(mData.CommentName);

		// The reply listener receives this view, so it can read the nick being replied to from the
		// tag.
		txtCommentReply.setTag(mData.Nick);
		mVoting.loadDataThumbs();
	}

	@Override
	public void onClick(View v) {
		// Without a reply listener, reply taps do nothing, because the nick branch does not match
		// this id.
		if (v.getId() == R.id.txtCommentReply && mReplyListener != null) {
			mReplyListener.onClick(v);
		} else if(v.getId() == R.id.txtNick) {
			getBaseViewActivity().addFragmentNew(new AppUserProfileFragment(), null, "appUserId", v.getTag());
		}
	}

	/**
	 * The listener is read at click time, so this may be called before or after initControls.
	 */
	public void setReplyListener(View.OnClickListener listener) {
		mReplyListener = listener;
	}

}

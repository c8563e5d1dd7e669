/*
 * Shows one user notice as a tappable row with formatted text and a relative time. The constructor
 * inflates the layout and keeps the data. initControls finds the views, attaches the click handler
 * and then calls loadData, which fills the text from the notice template. A tap opens the related
 * item or an in-app page, depending on the action type.
 */
package com.galtavio.android.views;

import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtavio.android.R;
import com.galtavio.android.dataholders.AppUserNoticeView;
import com.galtavio.android.dataholders.BaseDataHolder;
import com.galtavio.android.dataholders.Enums;
import com.galtavio.android.fragments.ItemDetailFragment;
import com.galtavio.android.remoting.Communicator;
import com.galtavio.android.util.DateTimeCustom;

import java.text.MessageFormat;

public class AppUserNoticeSingle extends BaseView implements View.OnClickListener {

	private TextView txtAppUserNoticeName;

	private TextView txtAppUserNoticeTime;

	private AppUserNoticeView mData;

	private LinearLayout llNoticeSingleRoot;

	public AppUserNoticeSingle(Context ctx, BaseDataHolder data) {
		super(ctx, R.layout.view_appusernoticesingle);
		// Any holder that is not an AppUserNoticeView throws ClassCastException here.
		mData = (AppUserNoticeView) data;
	}

	@Override
	public void initControls() {
		txtAppUserNoticeName = (TextView) findViewById(R.id.txtAppUserNoticeName);
		txtAppUserNoticeTime = (TextView) findViewById(R.id.txtAppUserNoticeTime);
		llNoticeSingleRoot = (LinearLayout) findViewById(R.id.llNoticeSingleRoot);
		llNoticeSingleRoot.setOnClickListener(this);
		// loadData uses llNoticeSingleRoot and both text views, so it can only run after they are
		// looked up.
		loadData();
	}

	@Override
	public void loadData() {
		// Only an active notice (IsActive == 1) gets the unread background; otherwise the layout's
		// own background stays.
		if ( mData.IsActive == 1 ) {
			llNoticeSingleRoot.setBackgroundColor(
					llNoticeSingleRoot.getResources().getColor(R.color.notice_bg_unread));
		}
		// Each placeholder becomes an escaped, link-coloured value, while the template's own
		// markup is kept as HTML. For example, "{NickFrom} liked {ItemName}" with NickFrom "a&b"
		// starts with "<font color=...>a&amp;b</font>". {Experience} comes from the logged-in
		// user, not from the notice. "\r\n" becomes "<br />" because Html.fromHtml would otherwise
		// collapse the break.
		String text = mData.AppUserNoticeName
				.replace("{Nick}", formatString(mData.Nick))
				.replace("{ItemName}", formatString(mData.ItemName))
				.replace("{NickFrom}", formatString(mData.NickFrom))
				.replace("{Experience}", formatString((Communicator.getLoginData().Experience)+""))
				.replace("{TapHere}", formatString("(Tap Here)"))
				.replace("\r\n", "<br />");
		Spanned toSet = Html.fromHtml(text);
		txtAppUserNoticeName.setText(toSet); 
		txtAppUserNoticeTime.setText(DateTimeCustom.toDateString(mData.Created));

	}

	/**
	 * A null value yields "", so its placeholder simply disappears. For a colour string
	 * "#ff3366cc", substring(3) gives "3366cc", so the result is "#3366cc".
	 */
	private CharSequence formatString(String value) {
		// Link color without the alpha part, e.g. "#rrggbb"
		String hex = "#" + llNoticeSingleRoot.getResources().getString(R.color.link_foreground).substring(3);

		return value == null ? "" : MessageFormat.format("<font color=\"{0}\">{1}</font>", hex, TextUtils.htmlEncode(value));
	}
	
	@Override
	public void onClick(View v) {
		if ( v.getId() == llNoticeSingleRoot.getId() ) {
			if ( mData.ActionTypeId == Enums.ActionType.Comment ) {
				getBaseViewActivity().addFragmentNew(new ItemDetailFragment(), null, "itemId", mData.ItemId,"focusComments",true);
			} else if (mData.ActionTypeId >= Enums.ActionType.Up && mData.ActionTypeId <= Enums.ActionType.Fav ){
				getBaseViewActivity().addFragmentNew(new ItemDetailFragment(), null, "itemId", mData.ItemId,"focusComments",true);
			} else if (mData.ActionTypeParam != null && mData.ActionTypeParam.startsWith("awall://")) {
				Uri uri = Uri.parse(mData.ActionTypeParam);
				getBaseViewActivity().navigateToPage(uri);
			}

		} 
		
	}

}

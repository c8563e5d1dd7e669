package com.galtavio.android.fragments;

import android.app.NotificationManager;
import android.content.Context;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galtavio.android.R;
import com.galtavio.android.activities.BaseActivity;
import com.galtavio.android.dataholders.AppUserNoticeView;
import com.galtavio.android.dataholders.Const;
import com.galtavio.android.remoting.Communicator;
import com.galtavio.android.remoting.RemoteCallHolder;
import com.galtavio.android.views.AppUserNoticeSingle;

import java.util.ArrayList;

/**
 * Lists the user's notices. Showing the list marks them all read and clears notification 1.
 */
public class AppUserNoticeFragment extends BaseGenericListFragment {

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// mark all as read and cancel the mNotificationManager. sets the
		// unread to 0 so when listing the
		// messages unread can be checked and its action icon changed to normal
		// state.
		Communicator.getLoginData().Unread = 0;
		// Runs after the reset so the messages icon is redrawn with zero unread.
		getBaseActivity().loadMenuItemData();

		// init the mNotificationManager
		NotificationManager mNotificationManager = (NotificationManager) getBaseActivity()
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// cancel the new messages notification
		mNotificationManager.cancel(Const.Pages.INTENT_NOTIFICATION_ID);

		// show the settings button
		getBaseActivity().menuGetItem(R.id.bar_settings).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);

		// hide messages btn
		getBaseActivity().menuItemsVisibility(false, R.id.bar_messages);

	}

	@Override
	public void loadListDataProcess() {
		Communicator.inst.facadeAppUserNoticeList(this, skipNo,
				this.getStarterId());
	}

	@Override
	public void refocused(BaseActivity baseActivity) {
		super.refocused(baseActivity);
		// Reloads when the user returns, so notices that arrived in the meantime appear.
		this.refreshList();
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	public void onResultProcess(RemoteCallHolder rch) {

		super.onResultProcess(rch);

		if (rch.method == "Facade/AppUserNoticeList") {

			ArrayList<AppUserNoticeView> items = (ArrayList<AppUserNoticeView>) rch.parsedResult;
			for (final AppUserNoticeView item : items) {
				AppUserNoticeSingle noticeView = new AppUserNoticeSingle(
						getBaseActivity(), item);
				addObjectView(noticeView, -1, item.AppUserNoticeId);
			}
			afterListLoaded(items);
		}
	}

	@Override
	public void gainingFocus(BaseActivity baseActivity) {
		super.gainingFocus(baseActivity);
	}

	@Override
	public void losingFocus(BaseActivity baseActivity) {
		// Reverses the always-shown settings button set in onPrepareOptionsMenu, so other
		// fragments find it back in the overflow.
		super.losingFocus(baseActivity);

		// move the settings button back out of the action bar
		getBaseActivity().menuGetItem(R.id.bar_settings).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_NEVER);
	}

}

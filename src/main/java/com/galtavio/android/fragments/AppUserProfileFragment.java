/*
 * Shows a user's profile, taken either from a remote fetch by id or from JSON passed in the
 * arguments. setArguments starts the fetch, or parses mData straight away. onCreateView inflates
 * the root view and either fills it at once or shows a loading state until onResultProcess stores
 * mData and fills it. Filling appends name/value rows to three lists and hides the private section
 * for other users' profiles. Action-bar items are toggled by whether the profile is the logged-in
 * user's, and tapping some rows or menu items opens item lists, registration or private messaging.
 */
package com.galtavio.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galtavio.android.R;
import com.galtavio.android.activities.BaseActivity;
import com.galtavio.android.dataholders.AppUserProfileDataHolder;
import com.galtavio.android.dataholders.BaseDataHolder;
import com.galtavio.android.dataholders.Enums;
import com.galtavio.android.remoting.Communicator;
import com.galtavio.android.remoting.RemoteCallHolder;
import com.galtavio.android.util.DateTimeCustom;
import com.galtavio.android.util.EncrypterWrapper;
import com.galtavio.android.util.LevelWrapper;

public class AppUserProfileFragment extends BaseFragment implements
		View.OnClickListener {

	/**
	 * A positive id selects the remote fetch; otherwise the profile comes from the "mData" JSON
	 * argument.
	 */
	private int appUserId;
	/**
	 * Null until the profile is parsed or fetched; the filling and click code dereferences it, so
	 * it runs only after it is set.
	 */
	private AppUserProfileDataHolder mData;

	/**
	 * @param args
	 *            Possible arguments: "appUserId" as an int id of the user to
	 *            load, or "mData" as the json text of an
	 *            AppUserProfileDataHolder
	 */
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// [start]initializeVariables
		appUserId = this.getInt(args, "appUserId");
		if (appUserId > 0)
			Communicator.inst.facadeAppUserProfileGet(this, appUserId);
		else {
			String data = args.getString("mData");
			mData = BaseDataHolder.parseJson(data,
					AppUserProfileDataHolder.class);
		}
		// [end]initializeVariables
	}

	@Override
	public void gainingFocus(BaseActivity baseActivity) {
		// Reapplies the register item's visibility whenever the fragment regains focus.
		super.gainingFocus(baseActivity);
		barItemsVisibility();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// change the action icon back to its original forms
		getBaseActivity().menuGetItem(R.id.bar_settings).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_NEVER);
		// Settings is both demoted and hidden while a profile is shown.
		getBaseActivity().menuGetItem(R.id.bar_settings).setVisible(false);

		getBaseActivity().menuItemsVisibility(false, R.id.bar_profile);

		// private message sending when another user's profile is shown
		if (((this.mData == null) && (appUserId != Communicator.getLoginData().UserId))
				|| ((this.mData != null) && (mData.User.AppUserId != Communicator
						.getLoginData().UserId))) {
			// Runs only for another user's profile, judged by appUserId before data arrives and by
			// the loaded user id after; the private message item then follows the LevelWrapper
			// permission.
			getBaseActivity().menuItemsVisibility(
					LevelWrapper.inst.privateMessageAllowed(),
					R.id.bar_private_message);

			// hide the messages button on other users' profiles
			getBaseActivity().menuGetItem(R.id.bar_messages).setVisible(false);
		}

		// the menu is made anew on each invalidation, so the register item is set again
		this.barItemsVisibility();
	}

	/**
	 * Root view kept from onCreateView so initViewAfterLoading can look up controls later, when
	 * the asynchronous result arrives.
	 */
	private View v;
	private LinearLayout llProfileList1;
	private LinearLayout llProfileInfo;
	private TextView txtProfileInfo;
	private LinearLayout llProfileList2;
	private TextView txtProfileNick;
	private LinearLayout llProfileListGiven;
	private LinearLayout llProfileListReceived;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		v = inflater.inflate(R.layout.fragment_appuser_profile, container,
				false);

		// mData already set means the JSON path was used, so the view is filled now; otherwise
		// loading runs until onResultProcess ends it.
		if (mData != null)
			this.initViewAfterLoading();
		else
			getBaseActivity().loadingStart();

		return v;
	}

	/**
	 * Needs both v and mData set; it binds the controls, hides the info section for other users,
	 * fills the rows and returns the root view.
	 */
	public View initViewAfterLoading() {
		// [start]initializeControls
		txtProfileNick = (TextView) v.findViewById(R.id.txtProfileNick);
		llProfileList1 = (LinearLayout) v.findViewById(R.id.llProfileList1);
		llProfileInfo = (LinearLayout) v.findViewById(R.id.llProfileInfo);
		txtProfileInfo = (TextView) v.findViewById(R.id.txtProfileInfo);
		llProfileList2 = (LinearLayout) v.findViewById(R.id.llProfileList2);
		if (Communicator.getLoginData().UserId != mData.User.AppUserId) {
			llProfileInfo.setVisibility(View.GONE);
		}
		llProfileListGiven = (LinearLayout) v
				.findViewById(R.id.llProfileListGiven);
		llProfileListReceived = (LinearLayout) v
				.findViewById(R.id.llProfileListReceived);

		// [end]initializeControls

		// [start]loadFragmentData

		this.loadFragmentData();

		// [end]loadFragmentData

		return v;
	}

	public void loadFragmentData() {
		// Rows are appended without clearing, so each call adds a full set to the lists.
		txtProfileNick.setText(mData.User.Nick);

		// set up profile list
		inflateNew(llProfileList1, "Experience (XP)", mData.User.Experience);
		inflateNew(llProfileList1, "Level", mData.User.LevelId);
		inflateNew(llProfileList1, "Joined",
				DateTimeCustom.toDateString(mData.User.Created));

		// Email, birth date and gender are listed only on the user's own profile, and Dob or
		// Gender are skipped when null; a true Gender shows "Male".
		if (Communicator.getLoginData().UserId == mData.User.AppUserId) {

			inflateNew(llProfileList2, "Email", mData.User.AppUserName);
			if (mData.User.Dob != null)
				inflateNew(llProfileList2, "Born",
						DateTimeCustom.toDateShortStringUtc(mData.User.Dob));
			if (mData.User.Gender != null)
				inflateNew(llProfileList2, "Gender",
						mData.User.Gender ? "Male" : "Female");
		} else {
			llProfileInfo.setVisibility(View.GONE);
		}

		// set up given list
		inflateNew(llProfileListGiven, "Uploaded", mData.Uploading.Uploads,
				R.style.NickFont).setOnClickListener(AppUserProfileFragment.this);
		// These four given-rows, Uploaded through Disliked, use NickFont and this fragment as
		// click listener; onClick turns their tags into search queries.
		inflateNew(llProfileListGiven, "Favorited", mData.Commenting.Favs,
				R.style.NickFont).setOnClickListener(AppUserProfileFragment.this);
		inflateNew(llProfileListGiven, "Liked", mData.Commenting.Ups,
				R.style.NickFont).setOnClickListener(AppUserProfileFragment.this);
		inflateNew(llProfileListGiven, "Disliked", mData.Commenting.Downs,
				R.style.NickFont).setOnClickListener(AppUserProfileFragment.this);

		// The remaining rows use the default style and take no clicks.
		inflateNew(llProfileListGiven, "Commented", mData.Commenting.Comments);
		inflateNew(llProfileListGiven, "Comments upped",
				mData.Uploading.GivenPlus);
		inflateNew(llProfileListGiven, "Comments burried",
				mData.Uploading.GivenMinus);
		inflateNew(llProfileListGiven, "Flags accepted", mData.Commenting.Flags);

		// set up received list
		inflateNew(llProfileListReceived, "Favorites", mData.Uploading.Favs);
		inflateNew(llProfileListReceived, "Likes", mData.Uploading.Ups);
		inflateNew(llProfileListReceived, "Dislikes", mData.Uploading.Downs);
		inflateNew(llProfileListReceived, "Comments", mData.Uploading.Comments);

		inflateNew(llProfileListReceived, "Comment pluses",
				mData.Commenting.ReceivedPlus);
		inflateNew(llProfileListReceived, "Comment minuses",
				mData.Commenting.ReceivedMinus);

		// Needed because onPrepareOptionsMenu may have run while mData was null, when
		// barItemsVisibility changes nothing.
		this.barItemsVisibility();
	}

	/**
	 * Registration button visibility
	 */
	private void barItemsVisibility() {
		if (mData != null) {
			// The register item shows only on the user's own profile while the account's IsActive
			// is ActiveAuto.
			if ((mData.User.AppUserId == Communicator.getLoginData().UserId)
					&& (Communicator.getLoginData().IsActive == Enums.AppUserIsActive.ActiveAuto)) {
				// register button is only shown to default active accounts,
				// otherwise you have been registered
				getBaseActivity().menuGetItem(R.id.bar_profile_register)
						.setVisible(true);
			} else {
				// hide the register icon otherwise
				getBaseActivity().menuGetItem(R.id.bar_profile_register)
						.setVisible(false);
			}

		}
	};

	/**
	 * Uses NormalTextViewStyle as the value style.
	 */
	private View inflateNew(LinearLayout root, String name, Object value) {
		return inflateNew(root, name, value, R.style.NormalTextViewStyle);
	}

	/**
	 * Reuses the notice row layout as a name/value pair, setting the name text and a styled value
	 * text. The row is added to root and returned so callers can attach a click listener. When the
	 * tag is set, it holds the row's name, which onClick compares.
	 */
	private View inflateNew(LinearLayout root, String name, Object value,
			int resourceId) {
		View rowView = this.getLayoutInflater(null).inflate(
				R.layout.view_appusernoticesingle, root, false);
		TextView nameView = (TextView) rowView.findViewById(R.id.txtAppUserNoticeName);
		nameView.setText(name);
		TextView valueView = (TextView) rowView
				.findViewById(R.id.txtAppUserNoticeTime);
		valueView.setTextAppearance(getActivity(), resourceId);
		// String concatenation shows a null value as "null".
		valueView.setText(""+value);
		root.addView(rowView);
		if (value != Integer.valueOf(0))
			rowView.setTag(name);
		return rowView;
	}

	@Override
	public void onResultProcess(RemoteCallHolder rch) {
		if (rch.method == "Facade/AppUserProfileGet") {
			// The remoting layer has already parsed the result into the profile holder; filling
			// the view happens before the loading indicator is ended.
			mData = (AppUserProfileDataHolder) rch.parsedResult;
			this.initViewAfterLoading();
			getBaseActivity().loadingEnded();
		}
	}

	@Override
	public boolean onOptionsItemSelectedProcess(MenuItem item) {

		// True tells the caller the item was handled; any other item returns false.
		boolean isActionTaken = true;

		if (item.getItemId() == R.id.bar_profile_register) {
			// setting the stored user name before registering
			this.mData.User.AppUserName = EncrypterWrapper.inst.loadString(
					getBaseActivity(), "KEY_USR_NAME");
			// AppUserName has just been replaced with the stored KEY_USR_NAME value before the
			// user is passed on under "registerOrEdit".
			getBaseActivity().addFragmentNew(new AppUserRegisterFragment(),
					this.mData.User, "registerOrEdit", true);

		} else if (item.getItemId() == R.id.bar_private_message
				&& mData != null) {
			// Opens only once mData is loaded, so the User passed is never read from null.
			getBaseActivity().addFragmentNew(new PrivateMessageFragment(),
					this.mData.User);
		} else {
			isActionTaken = false;
		}

		return isActionTaken;
	}

	@Override
	public void onClick(View v) {
		// Stays null for rows other than the four clickable ones, so those taps do nothing.
		String query = null;

		if (v.getTag() == "Uploaded") {
			// For example, user 42's Uploaded row gives "authored:42", listed newest first.
			query = "authored:" + mData.User.AppUserId;
		} else if (v.getTag() == "Favorited") {
			query = "favorited:" + mData.User.AppUserId;
		} else if (v.getTag() == "Liked") {
			query = "liked:" + mData.User.AppUserId;
		} else if (v.getTag() == "Disliked") {
			query = "disliked:" + mData.User.AppUserId;
		}

		if (query != null) {
			getBaseActivity().addFragmentNew(new ItemListFragment(), null, "query",
					query, "orderBy", Enums.SortOrder.Newest);

		}

	}

}

/*
 * Shows a registration form, submits it to the server and switches to an activation notice once
 * the server accepts it. setArguments parses the JSON user record into mData, and onCreateView
 * builds the controls and fills them from it. Submitting from the layout button or the action bar
 * item runs validateForm, which copies every field back into mData. If validation passes,
 * processSubmitClick saves the credentials, hides the submit item and sends the request with this
 * fragment as callback. The reply comes back through onResultProcess, which either marks the
 * fields the server rejected or stores the activation state and shows the second panel.
 */
package com.galtavio.android.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bridanex.ads.util.UtilSettings;
import com.galtavio.android.R;
import com.galtavio.android.controls.ScrollViewExt;
import com.galtavio.android.controls.TextBox;
import com.galtavio.android.dataholders.AppUserView;
import com.galtavio.android.dataholders.BaseDataHolder;
import com.galtavio.android.dataholders.Enums;
import com.galtavio.android.dataholders.holders.RegisterResult;
import com.galtavio.android.remoting.Communicator;
import com.galtavio.android.remoting.RemoteCallHolder;
import com.galtavio.android.util.DateTimeCustom;
import com.galtavio.android.util.DeviceFetcher;
import com.galtavio.android.util.EncrypterWrapper;

import java.util.Date;

public class AppUserRegisterFragment extends BaseFragment implements View.OnClickListener {

	private AppUserView mData;
	private boolean registerOrEdit;
	private boolean actionBarButton;
	private ScrollViewExt svGenericRoot;
	private LinearLayout llRegisterStep1;
	private LinearLayout llRegisterStep2;
	private TextBox txtRegisterNick;
	private TextBox txtRegisterEmail;
	private TextBox txtRegisterPassword;
	private TextBox txtRegisterPasswordConfirm;
	private TextBox txtRegisterBirthday;
	private TextBox txtRegisterFullname;
	private TextBox txtRegisterGender;
	private TextView txtRegisterActivate;

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// mData is parsed only while null, so a later setArguments call keeps the instance that
		// validateForm has already filled.
		if (mData == null)
		{
			String data = args.getString("mData");
			mData = BaseDataHolder.parseJson(data, AppUserView.class);
		}
		// getBoolean reads the flag as a string, so a missing key gives false.
		registerOrEdit = getBoolean(args, "registerOrEdit");
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		
		// When the host menu has a bar_submit item, that item is used for submitting and the
		// layout button is hidden; INVISIBLE keeps the button's space in the layout.
		actionBarButton = getBaseActivity().menuGetItem(R.id.bar_submit) != null; 
		if (actionBarButton)
		{
			mActions.add(R.id.bar_submit);
			// This assumes onCreateView has already run, because btnRegisterSubmit is only
			// assigned there.
			btnRegisterSubmit.setVisibility(View.INVISIBLE);
		}
		
		super.onPrepareOptionsMenu(menu);
		// After the super call, which shows the always-visible items again.
		if (actionBarButton)
			getBaseActivity().menuItemsVisibility(false, R.id.bar_profile);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) { 
		
		// The view is kept in a field so that initViewAfterLoading can look its controls up.
		v = getBaseActivity().getLayoutInflater().inflate(R.layout.fragment_appuser_register, container, false);
		initViewAfterLoading();
		return v;
	}

	private Button btnRegisterSubmit;
	private View v;
	
	public View initViewAfterLoading()
	{
			svGenericRoot = (ScrollViewExt) v.findViewById(R.id.slItemSingleRoot);
			
			llRegisterStep1 = (LinearLayout) v.findViewById(R.id.llRegisterStep1);
			llRegisterStep2 = (LinearLayout) v.findViewById(R.id.llRegisterStep2);
			
			txtRegisterNick = (TextBox) v.findViewById(R.id.txtRegisterNick);
			txtRegisterEmail = (TextBox) v.findViewById(R.id.txtRegisterEmail);
			txtRegisterPassword = (TextBox) v.findViewById(R.id.txtRegisterPassword);
			txtRegisterPasswordConfirm = (TextBox) v.findViewById(R.id.txtRegisterPasswordConfirm);
			txtRegisterBirthday = (TextBox) v.findViewById(R.id.txtRegisterBirthday);
			txtRegisterGender = (TextBox) v.findViewById(R.id.txtRegisterGender);
			txtRegisterFullname = (TextBox) v.findViewById(R.id.txtRegisterFullname);
			txtRegisterActivate = (TextView) v.findViewById(R.id.txtRegisterActivate);
			
			// The gender combo maps false to "Female" and true to "Male", and validateForm reads
			// the choice back as a Boolean.
			txtRegisterGender.setDataSource(false, "Female", true, "Male");

			btnRegisterSubmit = (Button) v.findViewById(R.id.btnRegisterSubmit);
			btnRegisterSubmit.setOnClickListener(this);

		// Filling the fields reads mData, so setArguments must have supplied "mData" before the
		// view is created.
		loadFragmentData();
		return v;
	}
	
	public void loadFragmentData()
	{
		txtRegisterNick.setText(mData.Nick);
		txtRegisterEmail.setText(mData.AppUserName);
		// With no birthday on record, the hint shows the expected date format instead.
		if (mData.Dob != null)
			txtRegisterBirthday.setText(DateTimeCustom.toDateShortString(mData.Dob));
		else
			txtRegisterBirthday.setHint("Birthday (" + DateTimeCustom.dateShortFormat() + ") [+20 xp]");
		txtRegisterGender.setComboId(mData.Gender);
		txtRegisterFullname.setText(mData.Fullname);
		
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnRegisterSubmit)
			processSubmitClick();
	}

	
	@Override
	public void onResultProcess(RemoteCallHolder rch) {
		// Only the reply to the register call is handled; any other method falls through
		// untouched.
		if (rch.method == "Login/UserRegister")
		{
			RegisterResult res = (RegisterResult) rch.parsedResult;
			// A null result or an ActivationId of 0 counts as failure, and the submit item hidden
			// in processSubmitClick is shown again so the user can retry.
			if (res == null || res.ActivationId == 0)
			{
				submitSetVisibility(true);
				if (res != null && !res.IsEmailValid)
					txtRegisterEmail.setError("Email is already taken, please provide another one");
				if (res != null && !res.IsNickValid)
					txtRegisterNick.setError("Nick is already taken, please provide another one");
			}
			else
			{
				// The entered email is put into the long_activation_text format string, and the
				// result is rendered as HTML.
				String activationText = String.format(getString(R.string.long_activation_text), txtRegisterEmail.getText());
				Spanned htmlToSet = Html.fromHtml(activationText);
				txtRegisterActivate.setText(htmlToSet);
				
				
				// The registered flag, the activation id and the current date are stored in
				// settings, so they outlive this fragment.
				EncrypterWrapper.inst.saveBoolean(getBaseActivity(), "KEY_USR_REGISTERED_ACCOUNT", true);
				EncrypterWrapper.inst.saveInteger(getBaseActivity(), "KEY_USR_ACTIVATION_ID", res.ActivationId);
				UtilSettings.saveSettingsDate(getBaseActivity(), "KEY_USR_ACTIVATION_DATE", new Date());
				Communicator.getLoginData().IsActive = Enums.AppUserIsActive.Activating;
				
				llRegisterStep1.setVisibility(View.GONE);
				llRegisterStep2.setVisibility(View.VISIBLE);
			}

			// loadingEnded runs on both branches, pairing with the loadingStart in
			// processSubmitClick.
			getBaseActivity().loadingEnded();
		}
	}
	
	private void submitSetVisibility(boolean visible)
	{
		// If the action bar has no submit item, this does nothing.
		MenuItem mi = getBaseActivity().menuGetItem(R.id.bar_submit);
		if (mi != null)
			mi.setVisible(visible);
	}


	@Override
	public boolean onOptionsItemSelectedProcess(MenuItem item) {
		boolean success = false;
		// It returns true only for bar_submit, so BaseFragment passes every other item on to the
		// default handling.
		if(item.getItemId() == R.id.bar_submit) { 
			processSubmitClick();
			success = true;
		}
		return success;
	}

	private void processSubmitClick() {
		if (validateForm())
		{
			getBaseActivity().loadingStart();
			//save initial login data until next attempt
			EncrypterWrapper.inst.saveString(getBaseActivity(), "KEY_USR_NAME", mData.AppUserName);
			EncrypterWrapper.inst.saveString(getBaseActivity(), "KEY_USR_PASS", mData.AppUserPassword);
			// The request carries the JSON record, the device id and the current UserId, or 0 when
			// nobody is logged in.
			String deviceId = DeviceFetcher.getDeviceId(getBaseActivity());
			submitSetVisibility(false);
			Communicator.inst.userAppUserRegister(this, mData.toJson(), deviceId, Communicator.isLoggedIn() ? Communicator.getLoginData().UserId : 0);
		}
	}

	private boolean validateForm() {
		// TextBox.IsValid is a static flag shared by all text boxes. It is reset here, and every
		// getter below runs unconditionally, so each field is checked even after an earlier one
		// fails.
		TextBox.IsValid = true;
		
		// A nick must be 4 to 12 characters and a password 6 to 50.
		mData.Nick = txtRegisterNick.getTextMinMax("Nick", 4, 12);
		mData.AppUserName = txtRegisterEmail.getTextEmail();
		mData.AppUserPassword = txtRegisterPassword.getTextMinMax("Password", 6, 50);
		// The confirmation is compared only when a password was entered; its return value is
		// ignored and only the shared flag counts.
		if (!TextUtils.isEmpty(mData.AppUserPassword))
			txtRegisterPasswordConfirm.getTextEqual(mData.AppUserPassword, "Passwords do not match");
		mData.Dob = txtRegisterBirthday.getTextDate(); 
		mData.Gender = (Boolean) txtRegisterGender.getTextComboId();
		mData.Fullname = txtRegisterFullname.getText().toString();		
		
		return TextBox.IsValid;
	}
}

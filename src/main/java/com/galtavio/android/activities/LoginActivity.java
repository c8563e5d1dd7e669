/*
 * Runs the splash and login screen. On the first resume it loads stored credentials and either
 * logs in automatically or shows the login form. Typed, guest and automatic logins all go through
 * processLogin, which saves the credentials and sends a remote call. Replies arrive through
 * onResult, keyed by the remote method name, and either finish the activity with RESULT_OK, ask
 * for an update, or clear the saved credentials and show an error. The loading spinner and the
 * login form are swapped against each other while a remote call is pending.
 */
package com.galtavio.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridanex.ads.util.UtilFunctions;
import com.galtavio.android.R;
import com.galtavio.android.controls.TextBox;
import com.galtavio.android.dataholders.AppUserView;
import com.galtavio.android.dataholders.Enums;
import com.galtavio.android.fragments.AppUserRegisterFragment;
import com.galtavio.android.remoting.Communicator;
import com.galtavio.android.remoting.IRemoteCallback;
import com.galtavio.android.remoting.RemoteCallHolder;
import com.galtavio.android.util.DeviceFetcher;
import com.galtavio.android.util.EncrypterWrapper;
import com.util.errorHandling.Reporter;

/**
 * Implements IRemoteCallback so Communicator calls made with this activity report back to
 * onResult, and handles clicks for all three buttons.
 */
public class LoginActivity extends BaseActivity implements IRemoteCallback,
		View.OnClickListener {

	private View splashLoading;
	private TextBox txtLoginUser;
	private TextBox txtLoginPass;
	private TextView txtLoginError;
	private Button btnLoginSubmit;
	private LinearLayout llLogin;
	private Button btnLoginGuest;
	/**
	 * Guards onResume so loading stored credentials and auto-login happen once per instance, not
	 * on every return to the foreground.
	 */
	private boolean mStarted;
	private TextView txtLoginAlternativelly;

	/**
	 * Static, so it outlives this instance; set on any login reply and on exit.
	 */
	public static boolean launched;

	public static boolean exit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.splash);
		backStackCountModifier = -1;
		splashLoading = findViewById(R.id.splash_loading);
		llLogin = (LinearLayout) findViewById(R.id.llLogin);
		btnLoginSubmit = (Button) findViewById(R.id.btnLoginSubmit);
		txtLoginError = (TextView) findViewById(R.id.txtLoginError);
		txtLoginAlternativelly = (TextView) findViewById(R.id.txtLoginAlternativelly);
		btnLoginGuest = (Button) findViewById(R.id.btnLoginGuest);
		txtLoginUser = (TextBox) findViewById(R.id.txtLoginUser);
		txtLoginPass = (TextBox) findViewById(R.id.txtLoginPass);
		findViewById(R.id.btnLoginOther).setOnClickListener(this);
		btnLoginSubmit.setOnClickListener(this);
		btnLoginGuest.setOnClickListener(this);
		// Starts with no error text and no spinner; onResume then decides between auto-login and
		// the form.
		txtLoginError.setText("");
		splashLoading.setVisibility(View.GONE);
		// Guest login uses the device account email, so it is hidden below API level 5 (Eclair) or
		// when no such email is found.
		if (!UtilFunctions.androidMinimum(Build.VERSION_CODES.ECLAIR))
			hideGuestLogin();
		else if (UtilFunctions.getAccountEmail(this) == null)
			hideGuestLogin();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!mStarted) {
			Reporter.addToLog("Starting later");
			mStarted = true;
			Boolean autologin = EncrypterWrapper.inst.loadBoolean(
					this, "KEY_USR_AUTO_LOGIN");
			String email = EncrypterWrapper.inst.loadString(this,
					"KEY_USR_NAME");
			String password = EncrypterWrapper.inst.loadString(this,
					"KEY_USR_PASS");
			txtLoginUser.setText(email);
			txtLoginPass.setText(password);
			// Auto-login needs both the stored flag and a stored email; otherwise the form is
			// shown, pre-filled with whatever was loaded.
			if (autologin && email != null) {
				processLogin(email, password);
			} else
				showLogin();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Saves the credentials before the call, so they are the ones loaded on the next start; failed
	 * logins later wipe them in onResult.
	 */
	private void processLogin(String email, String password) {

		splashLoading.setVisibility(View.VISIBLE);
		llLogin.setVisibility(View.INVISIBLE);
		txtLoginError.setText("");

		EncrypterWrapper.inst.saveString(this, "KEY_USR_NAME", email);
		EncrypterWrapper.inst.saveString(this, "KEY_USR_PASS", password);

		String deviceId = DeviceFetcher.getDeviceId(this);
		String deviceEmail = UtilFunctions.getAccountEmail(this);

		Communicator.inst.userLogin(this, UtilFunctions.getVersionCode(this),
				deviceId + "\n" + deviceEmail, email, password);

	}

	@Override
	public void onResult(final RemoteCallHolder rch) {
		// Dispatches on the remote method name; the two branches handle login and password-reset
		// replies.
		if (rch.method == "Login/UserLogin") {
			launched = true;

			// On success the caller receives RESULT_OK, and the activity finishes after a 100 ms
			// pause.
			if (Communicator.getLoginData().Result == Enums.LoginResult.Success) {
				Log.d("LoginActivity", "LoginActivity.onResult");
				this.setResult(RESULT_OK);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				finish();
			} else {

				// UpdateRequired keeps the saved credentials; every other failure wipes them so
				// auto-login does not retry them, and results not listed below leave the error
				// text empty.
				if (Communicator.getLoginData().Result == Enums.LoginResult.UpdateRequired) {
					requestUpdate();
				} else {
					EncrypterWrapper.inst.saveString(this, "KEY_USR_NAME",
							null);
					EncrypterWrapper.inst.saveString(this, "KEY_USR_PASS",
							null);
					if (Communicator.getLoginData().Result == Enums.LoginResult.WrongPassword) {
						txtLoginError.setText("Invalid login credentials");
					} else if (Communicator.getLoginData().Result == Enums.LoginResult.Disabled) {
						txtLoginError.setText("Your account is disabled");
					} else if (Communicator.getLoginData().Result == Enums.LoginResult.Activating) {
						txtLoginError
								.setText("Please complete account activation (check email)");
					} else if (Communicator.getLoginData().Result == Enums.LoginResult.TemporaryBan) {
						txtLoginError
								.setText("Your account is temporarily banned. We'll email you when and if we lift suspension.");
					}
				}

				// Every failure, UpdateRequired included, clears the password field and returns to
				// the form.
				txtLoginPass.setText("");
				txtLoginPass.requestFocus();
				showLogin();
			}
		} else if (rch.method == "Login/UserForgottenPassword") {
			showLogin();
			// A null or false reply is treated as an unknown email.
			Boolean res = (Boolean) rch.parsedResult;
			if (res != null && res) {
				UtilFunctions
						.ShowMessageBox(
								this,
								"Email sent",
								"We've sent you email with instructions on how to reset your password.",
								"OK, checking my Inbox",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}, null, null);
			} else {
				UtilFunctions
						.ShowMessageBox(
								this,
								"Invalid Email",
								"We couldn't find account with email address you've specified.",
								"OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}, null, null);
			}
		}

	}

	@Override
	public boolean onExitClick() {
		launched = true;
		return super.onExitClick();
	}

	/**
	 * The dialog's only button leads to requestUpdateProcess.
	 */
	private void requestUpdate() {

		UtilFunctions
				.ShowMessageBox(
						this,
						"Update Required",
						"You need to update application in order to access the system.",
						"Download Update", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								requestUpdateProcess();
							}
						}, null, null);

	}

	protected void requestUpdateProcess() {
		// Opens the UpdateUrl from the last login reply with ACTION_VIEW, so any app that handles
		// that URL can take it.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Communicator
				.getLoginData().UpdateUrl));
		startActivity(intent);
	}

	/**
	 * Swaps the spinner for the form; once an account has been registered on this device, guest
	 * login stays hidden.
	 */
	private void showLogin() {
		splashLoading.setVisibility(View.INVISIBLE);
		llLogin.setVisibility(View.VISIBLE);

		boolean alreadyRegistered = EncrypterWrapper.inst
				.loadBoolean(this, "KEY_USR_REGISTERED_ACCOUNT");
		if (alreadyRegistered)
			hideGuestLogin();
	}

	private void hideGuestLogin() {
		txtLoginAlternativelly.setVisibility(View.INVISIBLE);
		btnLoginGuest.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.btnLoginSubmit) {
			// TextBox.IsValid is a shared static flag: it is reset before both getters run and
			// checked after, so login proceeds only if it is still true.
			TextBox.IsValid = true;
			String email = txtLoginUser.getTextEmail();
			String pass = txtLoginPass.getTextNotNull("Password");
			if (TextBox.IsValid)
				processLogin(email, pass);
		} else if (v.getId() == R.id.btnLoginGuest) {
			String email = UtilFunctions.getAccountEmail(this);
			// Guest login sends the device account email with a null password.
			processLogin(email, null);
		} else if (v.getId() == R.id.btnLoginOther) {
			// The dialog handler below maps item indexes 0 to 2 to the order of this array.
			final CharSequence[] items = { "Register", "Forgotten Password",
					"Contact Us" };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Select Option");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					if (item == 0)
						register();
					else if (item == 1)
						forgottenPassword();
					else if (item == 2)
						contactUs();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	public void register() {
		// Clears field errors before opening the registration fragment in the splash fragment
		// host.
		txtLoginUser.setError(null);
		txtLoginPass.setError(null);
		btnLoginSubmit.requestFocus();

		this.addFragmentNew(R.id.splashFragmentHost,
				new AppUserRegisterFragment(), new AppUserView(),
				"registerOrEdit", true);
	}

	private void forgottenPassword() {
		// Uses the email in the user field; if it passes the same IsValid check, the spinner stays
		// up until onResult handles the reply and calls showLogin.
		TextBox.IsValid = true;
		String email = txtLoginUser.getTextEmail();
		if (TextBox.IsValid) {
			splashLoading.setVisibility(View.VISIBLE);
			llLogin.setVisibility(View.INVISIBLE);
			Communicator.inst.userForgottenPassword(this, email);
		}
	}

	private void contactUs() {
		// Delegates to MainActivity's static handler with this activity as context.
		MainActivity.contactUs(this);
	}
}

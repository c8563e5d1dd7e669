/*
 * Exercises LoginActivity's and MainActivity's account flows against a seeded Server started once
 * for the class. Before each test pointAt aims the app at that server; the unreachable-service
 * test aims it at a closed port instead. Replies arrive off the main thread and the UI changes
 * through posted work, so waitFor idles the main looper until a condition holds or 10 seconds
 * pass. submit and otherOption fill and click the form the way a user does.
 */
package com.galtavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.galtavio.android.R;
import com.galtavio.android.dataholders.Enums;
import com.galtavio.android.remoting.Communicator;
import com.galtavio.service.Server;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

/**
 * The account screens of LoginActivity and MainActivity against the service stand-in in this JVM
 * (seeded: alice@mail.example / alice123, bob@mail.example / bob12345).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private static Server service;

	@BeforeClass
	public static void startService() throws Exception {
		service = Server.start(0);
		service.seed();
	}

	@AfterClass
	public static void stopService() {
		service.stop();
	}

	@Before
	public void pointAppAtService() {
		// Reset before every test because a test may point the app at another port.
		pointAt(service.port());
	}

	/** As at a process start: GameApp reads the service address again. */
	private static void pointAt(int port) {
		System.setProperty("galtavio.serviceUrl", "http://127.0.0.1:" + port + "/");
		Communicator.mFromApp = null;
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// The condition is checked first, so one already true returns without idling; the assert
		// inside the loop fails with "timed out".
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static AlertDialog waitForDialog(String title) throws InterruptedException {
		// String.valueOf turns a missing title into "null" instead of throwing, so a dialog
		// without a title just keeps the wait going.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static LoginActivity loginForm() {
		// Without an intent, as if opened directly rather than by MainActivity.
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	private static void submit(LoginActivity login, String email, String password) {
		((TextView) login.findViewById(R.id.txtLoginUser)).setText(email);
		((TextView) login.findViewById(R.id.txtLoginPass)).setText(password);
		login.findViewById(R.id.btnLoginSubmit).performClick();
	}

	/** btnLoginOther: 0 Register, 1 Forgotten Password, 2 Contact Us. */
	private static void otherOption(LoginActivity login, int item) {
		login.findViewById(R.id.btnLoginOther).performClick();
		// The options appear in the latest dialog, the one the click just before opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void setText(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	@Test
	public void logInAfterWrongPasswordThenAutoLoginAtNextStart() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// MainActivity starts the login for a result; building LoginActivity from that intent
		// pairs the two.
		Intent loginIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();

		submit(login, "alice@mail.example", "wrong-one");
		TextView error = (TextView) login.findViewById(R.id.txtLoginError);
		// The error text fills in once the reply arrives, and the form stays visible for another
		// try.
		waitFor(() -> error.getText().length() > 0);
		assertEquals("Invalid login credentials", error.getText().toString());
		assertEquals(View.VISIBLE, login.findViewById(R.id.llLogin).getVisibility());

		submit(login, "alice@mail.example", "alice123");
		// A successful login finishes the form with RESULT_OK.
		waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

		// MainActivity goes on: the status check fills the menu (XP on the profile item) and
		// tells of the unread notice (bob's comment on her item)
		shadowOf(main).receiveResult(loginIntent, Activity.RESULT_OK, null);
		// A local copy, since main is reassigned below and a lambda needs an effectively final
		// variable.
		MainActivity started = main;
		waitFor(() -> {
			MenuItem profile = started.menuGetItem(R.id.bar_profile);
			// The profile item's title is the value the status check fills in from the seeded
			// data; until then the item may be missing.
			return profile != null && "120".equals(String.valueOf(profile.getTitle()));
		});
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());

		// the next start logs in with the stored credentials, without the form
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		login = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		// On a start with stored credentials the form stays hidden while the login runs.
		assertEquals(View.INVISIBLE, login.findViewById(R.id.llLogin).getVisibility());
		waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("alice", Communicator.getLoginData().Nick);
	}

	@Test
	public void guestLoginWithDeviceAccount() throws Exception {
		// Guest login uses the device account added above, and the result is an automatically
		// activated user.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("guest@mail.example", "com.google"));
		LoginActivity login = loginForm();
		login.findViewById(R.id.btnLoginGuest).performClick();
		waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(Enums.AppUserIsActive.ActiveAuto, Communicator.getLoginData().IsActive);
	}

	@Test
	public void forgottenPassword() throws Exception {
		LoginActivity login = loginForm();
		// The address typed in the user field is what the reset is asked for: a known one gets
		// "Email sent", an unknown one "Invalid Email".
		setText(login, R.id.txtLoginUser, "bob@mail.example");
		otherOption(login, 1);
		waitForDialog("Email sent");

		setText(login, R.id.txtLoginUser, "nobody@mail.example");
		otherOption(login, 1);
		waitForDialog("Invalid Email");
	}

	@Test
	public void registerValidationTakenNickThenActivationStep() throws Exception {
		LoginActivity login = loginForm();
		otherOption(login, 0);
		TextView nick = (TextView) login.findViewById(R.id.txtRegisterNick);
		setText(login, R.id.txtRegisterNick, "abc");
		setText(login, R.id.txtRegisterEmail, "carol@mail.example");
		setText(login, R.id.txtRegisterPassword, "carol123");
		setText(login, R.id.txtRegisterPasswordConfirm, "carol123");
		login.findViewById(R.id.btnRegisterSubmit).performClick();
		// A three-letter nick fails on the device before any call, so the error is set at once
		// with no wait.
		assertEquals("Nick must be between 4 and 12 chars long", String.valueOf(nick.getError()));

		setText(login, R.id.txtRegisterNick, "alice");
		login.findViewById(R.id.btnRegisterSubmit).performClick();
		// A nick of valid length goes to the server, which answers that it is taken, so this error
		// comes later.
		waitFor(() -> "Nick is already taken, please provide another one".equals(String.valueOf(nick.getError())));

		setText(login, R.id.txtRegisterNick, "carol");
		login.findViewById(R.id.btnRegisterSubmit).performClick();
		// An accepted registration moves to the second step, whose text names the address given.
		waitFor(() -> login.findViewById(R.id.llRegisterStep2).getVisibility() == View.VISIBLE);
		TextView activate = (TextView) login.findViewById(R.id.txtRegisterActivate);
		assertTrue(activate.getText().toString().contains("carol@mail.example"));
	}

	@Test
	public void updateRequiredOpensUpdateUrl() throws Exception {
		// Raising the service's minimum version makes the login answer with Update Required; the
		// finally puts it back since the service is shared by the whole class.
		service.minVersionCode = 2;
		try {
			LoginActivity login = loginForm();
			submit(login, "bob@mail.example", "bob12345");
			// The positive button opens the service's update URL in a viewer.
			waitForDialog("Update Required").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent view = shadowOf(login).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(service.updateUrl, view.getDataString());
		} finally {
			service.minVersionCode = 0;
		}
	}

	@Test
	public void contactUsOpensEmail() {
		LoginActivity login = loginForm();
		otherOption(login, 2);
		// The started intent carries the mail intent in EXTRA_INTENT.
		Intent mail = shadowOf(login).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertNotNull(mail);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals(BaseActivity.appContactUsEmail, mail.getData().getSchemeSpecificPart());
	}

	@Test
	public void unreachableServiceDialogYesRetries() throws Exception {
		int port;
		// Binding port 0 finds a free port; closing the socket leaves nothing listening there, so
		// the app's call fails.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = free.getLocalPort();
		}
		pointAt(port);
		LoginActivity login = loginForm();
		submit(login, "bob@mail.example", "bob12345");
		AlertDialog error = waitForDialog("Cannot reach Server");

		// A server started on that same port makes the retry succeed; it is seeded before Yes is
		// pressed so the login is known.
		Server late = Server.start(port);
		try {
			late.seed();
			error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor(login::isFinishing);
			assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		} finally {
			// Stopped even when the test fails, so the port is released.
			late.stop();
		}
	}
}

/*
 * Drives a launch end to end on Robolectric with native graphics: a class-wide seeded Server
 * answers the app, MainActivity starts LoginActivity for a result, the form's fields and buttons
 * must be shown, the form is drawn to a PNG, and a cancelled login must finish MainActivity.
 */
package com.galtavio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.bridanex.ads.util.UtilSettings;
import com.galtavio.android.activities.LoginActivity;
import com.galtavio.android.activities.MainActivity;
import com.galtavio.android.dataholders.meek.RequestCodes;
import com.galtavio.android.remoting.Communicator;
import com.galtavio.service.Server;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android does (the launcher activity on a device with a Google account), follows
 * it to the login form and writes target/login-screen.png of what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

	private static Server service;

	/** The app's own service: the stand-in on this machine, with its seed. */
	@BeforeClass
	public static void startService() throws Exception {
		service = Server.start(0);
		service.seed();
		// The property must be set before the app reads its service address; clearing mFromApp
		// makes it read the address again.
		System.setProperty("galtavio.serviceUrl", "http://127.0.0.1:" + service.port() + "/");
		Communicator.mFromApp = null;
	}

	@AfterClass
	public static void stopService() {
		service.stop();
	}

	@Test
	public void launchReachesLoginFormAndCancelledLoginClosesApp() throws Exception {
		// Adds a device account of type "com.google" to the shadow AccountManager before the app
		// starts.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
				.addAccount(new Account("player@mail.example", "com.google"));
		// a later start: the first one logs in at once as the device's guest
		UtilSettings.saveSettingsBoolean(RuntimeEnvironment.getApplication(), "XXX_IS_ALREADY_STARTED", true);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The login screen is started for a result with LOGIN_ACTIVITY, which is how MainActivity
		// later learns the outcome.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(RequestCodes.LOGIN_ACTIVITY, started.requestCode);

		// Built from the same intent MainActivity sent, so it sees the same extras.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
		for (int id : new int[] { R.id.txtLoginUser, R.id.txtLoginPass, R.id.btnLoginSubmit, R.id.btnLoginGuest, R.id.btnLoginOther }) {
			// isShown is true only when the view and all its ancestors are visible.
			View v = login.findViewById(id);
			assertNotNull(v);
			assertTrue(v.isShown());
		}

		View root = login.getWindow().getDecorView();
		// Exact measure specs and a layout at 480 by 800 give the drawing a fixed size, whatever
		// the emulated screen.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// Native graphics mode makes this a real rendering of the views into the bitmap.
		root.draw(new Canvas(shot));
		// Creates the target directory in case it does not exist yet.
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/login-screen.png")) {
			// PNG is lossless, so the quality value has no effect.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		// BACK on the login form cancels it, and the app closes with it
		login.onExitClick();
		// The cancel has to be delivered by hand, since Robolectric does not pass results between
		// these activities.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
	}
}

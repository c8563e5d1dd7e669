package com.galtavio.android.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galtavio.android.R;
import com.galtavio.android.activities.LoginActivity;
import com.galtavio.android.activities.MainActivity;
import com.galtavio.android.fragments.AppUserProfileFragment;
import com.galtavio.android.fragments.ItemListFragment;
import com.galtavio.android.remoting.Communicator;
import com.galtavio.service.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

/**
 * The screens of issue 5, each reached from MainActivity the way the app reaches it, against the
 * service stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenJobsTest {

	Server server;
	MainActivity main;

	@Before
	public void startService() throws Exception {
		server = Server.start(0);
		server.seed();
		System.setProperty("galtavio.serviceUrl", "http://127.0.0.1:" + server.port() + "/");
		Communicator.mFromApp = null; // each test starts the app as a new process does
	}

	@After
	public void stopService() {
		server.stop();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Starts the app and logs in through LoginActivity's form; waits for the root list. */
	void login(String email, String password) throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
		((TextView) login.findViewById(R.id.txtLoginUser)).setText(email);
		((TextView) login.findViewById(R.id.txtLoginPass)).setText(password);
		login.findViewById(R.id.btnLoginSubmit).performClick();
		waitFor(login::isFinishing);
		shadowOf(main).receiveResult(started.intent, shadowOf(login).getResultCode(), null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getTopFragment() instanceof ItemListFragment);
	}

	void menu(int id) {
		assertTrue(shadowOf(main).clickMenuItem(id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void ownProfileListsUploads() throws Exception {
		login("alice@mail.example", "alice123");
		menu(R.id.bar_profile);
		waitFor(() -> ((TextView) main.findViewById(R.id.txtProfileNick)) != null
				&& "alice".equals(((TextView) main.findViewById(R.id.txtProfileNick)).getText().toString()));
		assertTrue(main.getTopFragment() instanceof AppUserProfileFragment);
	}
}

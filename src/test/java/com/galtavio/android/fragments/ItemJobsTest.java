package com.galtavio.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.bridanex.ads.util.UtilSettings;
import com.galtavio.android.R;
import com.galtavio.android.activities.LoginActivity;
import com.galtavio.android.activities.MainActivity;
import com.galtavio.android.dataholders.ItemView;
import com.galtavio.android.remoting.Communicator;
import com.galtavio.android.remoting.RemoteCallHolder;
import com.galtavio.android.views.ItemSingle1View;
import com.galtavio.android.views.ItemSingle2View;
import com.galtavio.android.views.ItemSingle4View;
import com.galtavio.service.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * The item jobs, from the launcher against the service stand-in on 127.0.0.1: each test logs in
 * through LoginActivity's form and works the screens MainActivity shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemJobsTest {

	Server server;
	ActivityController<MainActivity> controller;
	MainActivity main;
	ShadowActivity.IntentForResult loginIntent;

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

	@Test
	public void listRowsByTypePagingAndNoResults() throws Exception {
		logIn("alice@mail.example", "alice123");
		for (int i = 0; i < 5; i++)
			upload("Wall " + i, "wallpaper", 1, null);
		upload("A link", "cool", 2, "http://127.0.0.1:" + server.port() + "/page");
		// remembered from an earlier run: a tag nothing has
		UtilSettings.saveSettingsString(main, "KEY_ITEMLIST_TAGS", "nothing-here");
		ItemListFragment list = showRoot();
		assertEquals(0, list.mDataSource.size());
		list.llGenericList.findViewById(R.id.btnItemListNewest).performClick();
		waitFor(() -> list.mDataSource.size() == 8);
		list.onEndReached(list.svGenericRoot);
		waitFor(() -> list.mDataSource.size() == 9);
		ArrayList<Class<?>> types = new ArrayList<>();
		for (Object row : list.mDataSource)
			types.add(row.getClass());
		assertTrue(types.contains(ItemSingle1View.class) && types.contains(ItemSingle2View.class) && types.contains(ItemSingle4View.class));
		assertEquals("A link", ((TextView) list.mDataSource.get(0).findViewById(R.id.txtItemTitle)).getText().toString());

		list.onEndReached(list.svGenericRoot); // the short page ended paging
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(9, list.llGenericList.getChildCount());
	}

	void logIn(String email, String password) throws Exception {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		loginIntent = shadowOf(main).getNextStartedActivityForResult();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent.intent).setup().get();
		((TextView) login.findViewById(R.id.txtLoginUser)).setText(email);
		((TextView) login.findViewById(R.id.txtLoginPass)).setText(password);
		login.findViewById(R.id.btnLoginSubmit).performClick();
		waitFor(login::isFinishing);
	}

	ItemListFragment showRoot() throws Exception {
		shadowOf(main).receiveResult(loginIntent.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		ItemListFragment list = (ItemListFragment) main.getTopFragment();
		waitFor(() -> !list.endReached || list.llGenericList.getChildCount() > 0 && list.llGenericList.findViewById(R.id.btnItemListNewest) != null);
		return list;
	}

	/** Uploads an item as the logged-in user through the app's own call. */
	void upload(String name, String tags, int type, String link) throws Exception {
		ItemView iv = new ItemView();
		iv.ItemName = name;
		iv.ItemTags = tags;
		iv.ItemTypeId = type;
		iv.RatingTypeId = 1;
		iv.LinkUrl = link;
		RemoteCallHolder[] done = new RemoteCallHolder[1];
		Communicator.inst.facadeItemAdd(rch -> done[0] = rch, new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2 }, iv);
		waitFor(() -> done[0] != null);
		assertEquals(1, done[0].parsedResult);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}

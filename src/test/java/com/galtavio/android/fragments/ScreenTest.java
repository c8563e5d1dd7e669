/*
 * Drives MainActivity under Robolectric through its screens against a local Server that each test
 * starts and seeds, and checks the panels, dialogs, toasts, intents and profile rows the app
 * shows. Each test first calls login(), then moves with menu clicks, taps and view intents. Remote
 * work finishes on other threads, so results are awaited with waitFor, which pumps the main looper
 * until a condition holds. Some preconditions are set straight through Communicator.inst facade
 * calls, wrapped by call() so their callback result comes back as a return value. startService
 * must run before login, because it sets the service URL property and clears
 * Communicator.mFromApp.
 */
package com.galtavio.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galtavio.android.R;
import com.galtavio.android.activities.LoginActivity;
import com.galtavio.android.activities.MainActivity;
import com.galtavio.android.controls.TextBox;
import com.galtavio.android.dataholders.ItemView;
import com.galtavio.android.dataholders.enums.ItemType;
import com.galtavio.android.remoting.Communicator;
import com.galtavio.android.remoting.IRemoteCallback;
import com.galtavio.android.remoting.RemoteCallHolder;
import com.galtavio.android.util.EncrypterWrapper;
import com.galtavio.android.views.BaseView;
import com.galtavio.service.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The upload, flag, image, profile, message, notice and leaderboard screens, each reached from
 * MainActivity the way the app reaches it, against the service stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenTest {

	/**
	 * Replaced for every test by startService and stopped by stopService, so seeded data never
	 * carries over between tests.
	 */
	Server server;
	/**
	 * Both fields are overwritten on every login call, so a test that logs in twice continues on
	 * the second activity only.
	 */
	ActivityController<MainActivity> controller;
	MainActivity main;

	@Before
	public void startService() throws Exception {
		server = Server.start(0);
		server.seed();
		// The port is read back from the server rather than fixed, and the property is set before
		// login builds any activity, so anything reading it at app start sees this test's server.
		System.setProperty("galtavio.serviceUrl", "http://127.0.0.1:" + server.port() + "/");
		Communicator.mFromApp = null; // each test starts the app as a new process does
	}

	@After
	public void stopService() {
		server.stop();
	}

	/**
	 * Polls done until it is true, failing with "timed out" once 10000 ms have passed. A condition
	 * that is already true returns at once, with no idling.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Runs callbacks that background work posted to the main thread; Robolectric's looper
			// does not run them on its own, so results would never arrive.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * Starts the app and logs in through LoginActivity's form, or with no password as the guest of
	 * the device's account (the first start's auto-login); the root list is shown.
	 */
	void login(String email, String password) throws Exception {
		// Only the guest path adds a "com.google" account to the shadow AccountManager, and it
		// must exist before the activity is built so the first start finds it.
		if (password == null)
			shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(email, "com.google"));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		// MainActivity's setup starts LoginActivity for result. The same intent is used to build
		// LoginActivity and later to route its result back.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
		if (password != null) {
			((TextView) login.findViewById(R.id.txtLoginUser)).setText(email);
			((TextView) login.findViewById(R.id.txtLoginPass)).setText(password);
			login.findViewById(R.id.btnLoginSubmit).performClick();
		}
		// Login completes asynchronously, so wait until LoginActivity finishes before reading its
		// result code.
		waitFor(login::isFinishing);
		// Robolectric does not hand one activity's result to another, so the code is forwarded by
		// hand with no data Intent.
		shadowOf(main).receiveResult(started.intent, shadowOf(login).getResultCode(), null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getTopFragment() instanceof ItemListFragment);
	}

	/**
	 * A lambda cannot assign a local, so the RemoteCallHolder is captured in a one-element array.
	 * The caller casts parsedResult to the type that facade returns.
	 */
	Object call(Consumer<IRemoteCallback> call) throws Exception {
		RemoteCallHolder[] done = new RemoteCallHolder[1];
		call.accept(rch -> done[0] = rch);
		waitFor(() -> done[0] != null);
		return done[0].parsedResult;
	}

	ItemView find(String query) throws Exception {
		// Takes the first row of the facade's list for the query; an empty list throws
		// IndexOutOfBoundsException from get(0).
		return ((List<ItemView>) call(cb -> Communicator.inst.facadeItemList(cb, query, null, 0, 0, 0, 0, Integer.MAX_VALUE))).get(0);
	}

	/** Opens the detail of the root list's row with that title, as a tap on its image does. */
	void openDetail(String title) throws Exception {
		while (!(main.getTopFragment() instanceof ItemListFragment))
			main.getSupportFragmentManager().popBackStackImmediate();
		ItemListFragment list = (ItemListFragment) main.getTopFragment();
		View[] image = new View[1];
		// Rows load asynchronously, so this rescans the list's data source until a title matches.
		// If several rows match, the last one scanned wins.
		waitFor(() -> {
			for (BaseView row : list.mDataSource)
				if (title.equals(((TextView) row.findViewById(R.id.txtItemTitle)).getText().toString()))
					image[0] = row.findViewById(R.id.imgItemImageView);
			return image[0] != null;
		});
		image[0].performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getTopFragment() instanceof ItemDetailFragment);
	}

	void back() {
		main.getSupportFragmentManager().popBackStackImmediate();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void view(String page) {
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** The profile on top once loaded: its rows by name. */
	Map<String, View> profile(String nick) throws Exception {
		// Profiles load asynchronously, and an earlier profile may still be on top. The null check
		// comes before reading the nick so text() never dereferences a missing view.
		waitFor(() -> main.getTopFragment() instanceof AppUserProfileFragment && view(R.id.txtProfileNick) != null
				&& nick.equals(text(R.id.txtProfileNick)));
		Map<String, View> rows = new HashMap<>();
		// Rows from the four lists are keyed by their name label, and rows without one are
		// skipped. A repeated label keeps the later row.
		for (int list : new int[] { R.id.llProfileList1, R.id.llProfileList2, R.id.llProfileListGiven, R.id.llProfileListReceived })
			for (int i = 0; i < ((ViewGroup) view(list)).getChildCount(); i++) {
				View row = ((ViewGroup) view(list)).getChildAt(i);
				if (row.findViewById(R.id.txtAppUserNoticeName) != null)
					rows.put(((TextView) row.findViewById(R.id.txtAppUserNoticeName)).getText().toString(), row);
			}
		return rows;
	}

	String value(View row) {
		return ((TextView) row.findViewById(R.id.txtAppUserNoticeTime)).getText().toString();
	}

	void menu(int id) {
		// menuGetItem can return null for an id that is not in the activity's menu. Then only the
		// click below is checked; otherwise the item must also be visible, so a hidden action
		// never counts as reachable.
		if (main.menuGetItem(id) != null)
			assertTrue(main.menuGetItem(id).isVisible());
		assertTrue(shadowOf(main).clickMenuItem(id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Looks only inside the top fragment's view and returns null when the id is absent. It is an
	 * overload of view(String), chosen by parameter type.
	 */
	View view(int id) {
		return main.getTopFragment().getView().findViewById(id);
	}

	boolean shown(int id) {
		return view(id).getVisibility() == View.VISIBLE;
	}

	/** A JPEG of w x h noise (noise keeps it large) in the cache folder, as a picker hands it back. */
	Uri jpeg(String name, int w, int h) throws Exception {
		// The seed 1 makes the same pixels on every run, and OR-ing 0xFF000000 forces full
		// opacity. At JPEG quality 100, noise compresses poorly, so 1000 x 800 gives 800000 pixels
		// of large output.
		int[] px = new int[w * h];
		Random r = new Random(1);
		for (int i = 0; i < px.length; i++)
			px[i] = 0xFF000000 | r.nextInt();
		File f = new File(main.getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		return Uri.fromFile(f);
	}

	void pick(Uri picked) {
		// The tap must start an ACTION_PICK for result. The test answers as a picker would, with
		// RESULT_OK and the file Uri as data.
		view(R.id.rlPickImage).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
	}

	void submitUntilShown(int panel) throws Exception {
		menu(R.id.bar_submit);
		waitFor(() -> shown(panel));
		// Any result panel shown with step 1 hidden proves the form and its result never show
		// together.
		assertTrue(!shown(R.id.llItemAddStep1));
	}

	@Test
	public void addItemPanelsFromPickToPausedAndReset() throws Exception {
		login("alice@mail.example", "alice123");
		menu(R.id.bar_item_add);
		assertTrue(main.getTopFragment() instanceof ItemAddFragment);

		// 600 / 200 = 3, above the 2.5 limit in the message, so the error lands on the title field
		// and the image is rejected.
		pick(jpeg("wide.jpg", 600, 200));
		assertEquals("Image is too wide - width is more than 2.5 times bigger than height.",
				((TextView) view(R.id.txtAddItemTitle)).getError().toString());
		// 1000 / 800 = 1.25, so this one passes the width rule.
		Uri large = jpeg("large.jpg", 1000, 800);
		// The upload must be larger than 1024000 + 120 bytes, which the noise guarantees.
		assertTrue(new File(large.getPath()).length() > 1024000 + 120);
		pick(large);
		assertTrue(!shown(R.id.txtTapToPickImage));

		((TextView) view(R.id.txtAddItemTitle)).setText("Noise at dusk");
		((TextView) view(R.id.txtAddItemTags)).setText("noise,dusk");
		menu(R.id.bar_submit);
		// the one-time terms dialog; "Yes, upload" uploads the resized image
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shown(R.id.llItemAddStep2Success));

		view(R.id.btnItemAddAnother).performClick();
		assertEquals("", ((TextView) view(R.id.txtAddItemTitle)).getText().toString());
		((TextBox) view(R.id.txtAddItemType)).setComboId(ItemType.Post);
		assertTrue(!shown(R.id.rlPickImage));
		((TextView) view(R.id.txtAddItemTitle)).setText("Thoughts on noise");
		submitUntilShown(R.id.llItemAddStep2Success); // terms were accepted: no dialog this time

		view(R.id.btnItemAddBackToNewest).performClick();
		// The list reloads asynchronously, so wait for a title view. Its first title must be the
		// post just made, as the newest order puts it first.
		waitFor(() -> main.getTopFragment() instanceof ItemListFragment
				&& ((ItemListFragment) main.getTopFragment()).getView().findViewById(R.id.txtItemTitle) != null);
		assertEquals("Thoughts on noise", ((TextView) main.getTopFragment().getView().findViewById(R.id.txtItemTitle)).getText().toString());

		// 10 uploads a day: the 11th is paused; back to the form, and reset it
		ItemView post = find("Thoughts on noise");
		// Each direct upload reuses the post's fields with empty image bytes and must return 1.
		// With the two form uploads, this makes eight uploads in this test.
		for (int i = 0; i < 6; i++)
			assertEquals(1, call(cb -> Communicator.inst.facadeItemAdd(cb, new byte[0], post)));
		menu(R.id.bar_item_add);
		((TextBox) view(R.id.txtAddItemType)).setComboId(ItemType.Post);
		((TextView) view(R.id.txtAddItemTitle)).setText("One more thought");
		((TextView) view(R.id.txtAddItemTags)).setText("noise");
		submitUntilShown(R.id.llItemAddStep2UploadPaused);
		// The paused panel also shows failures (itemadd_failed in the guest test), so the exact
		// string separates a pause from a failure.
		assertEquals(main.getString(R.string.itemadd_paused), text(R.id.txtItemAddStep2UploadPaused));
		view(R.id.btnItemAddBackToUpload).performClick();
		assertTrue(shown(R.id.llItemAddStep1));
		menu(R.id.bar_itemadd_resetform);
		// Concatenating the two texts proves both fields are empty with a single assert.
		assertEquals("", text(R.id.txtAddItemTitle) + text(R.id.txtAddItemTags));
	}

	@Test
	public void flagSuccessDuplicateOutOfFlags() throws Exception {
		login("bob@mail.example", "bob12345"); // 3 flags left at login
		// flags bob gives meanwhile elsewhere (2 of the day's 3), and a new upload
		for (String name : new String[] { "Hello all", "Red dunes" }) {
			int itemId = find(name).ItemId;
			// The service records each flag and returns 1, while the app keeps the count it read
			// at login.
			assertEquals(1, call(cb -> Communicator.inst.facadeFlagAdd(cb, itemId, 105, null, "x")));
		}
		ItemView green = new ItemView();
		green.ItemName = "Green field";
		green.ItemTags = "wallpaper";
		green.ItemTypeId = 1;
		assertEquals(1, call(cb -> Communicator.inst.facadeItemAdd(cb, new byte[] { 1, 2, 3 }, green)));
		// Newest order puts the just-uploaded Green field into the root list so openDetail can
		// find it.
		menu(R.id.bar_item_orderby_newest);

		int[] panels = { R.id.llFlagSuccess, R.id.llFlagDuplicate, R.id.llFlagFail };
		// items[i] pairs with panels[i]. The first flag of Blue sea succeeds, the second on the
		// same item is a duplicate, and the third, on Green field, fails once the day's flags are
		// used up.
		String[] items = { "Blue sea", "Blue sea", "Green field" };
		for (int i = 0; i < 3; i++) {
			openDetail(items[i]);
			menu(R.id.bar_itemdetail_flag);
			assertTrue(main.getTopFragment() instanceof ItemFlagFragment);
			menu(R.id.bar_submit);
			// Copied into a local because the waitFor lambda needs an effectively final value.
			int panel = panels[i];
			waitFor(() -> shown(panel));
			assertTrue(!shown(R.id.llFlagStep1));
		}
		// no flag left here either: a box instead of the form
		openDetail("Blue sea");
		menu(R.id.bar_itemdetail_flag);
		// With no flag left, the detail stays on top and the dialog's title tells why.
		assertTrue(main.getTopFragment() instanceof ItemDetailFragment);
		assertEquals("No Flags available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void saveShareAndWallpaperTheFullImage() throws Exception {
		login("alice@mail.example", "alice123");
		openDetail("Blue sea");
		// Marks external storage as mounted, so the save action goes ahead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		menu(R.id.bar_itemdetail_save);
		waitFor(() -> "Media downloaded!".equals(ShadowToast.getTextOfLatestToast()));
		// The save shows a ProgressDialog while the full image downloads.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// The media scanner's recorded path is the saved file. It must be over 1000 bytes, so it
		// cannot be an empty or stub image.
		File saved = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
		assertTrue(saved.getName(), saved.getName().equals("3-Blue sea.jpg") && saved.length() > 1000);

		menu(R.id.bar_itemdetail_share);
		// Sharing starts a chooser whose EXTRA_INTENT holds the ACTION_SEND.
		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		// The content Uri resolves through the app's provider. Columns 0 and 1 must give the saved
		// file's name and length.
		try (Cursor c = main.getContentResolver().query(stream, null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(saved.getName(), c.getString(0));
			assertEquals(saved.length(), c.getLong(1));
		}

		menu(R.id.bar_itemdetail_wallpaper);
		Intent attach = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
		// The wallpaper action attaches the same content Uri that sharing sent.
		assertEquals(stream, attach.getData());
	}

	@Test
	public void guestUploadFailsThenRegistersFromOwnProfile() throws Exception {
		login("guest@mail.example", null);
		// An ACTION_VIEW link opens the upload form directly, without going through the menu.
		view("awall://itemadd");
		((TextBox) view(R.id.txtAddItemType)).setComboId(ItemType.Post);
		((TextView) view(R.id.txtAddItemTitle)).setText("Hello from a guest");
		((TextView) view(R.id.txtAddItemTags)).setText("hello");
		menu(R.id.bar_submit);
		// Accepts the terms dialog; this install has not uploaded before, so the dialog appears.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the service takes no upload from a guest (level 1): the failure text, and back to the form
		waitFor(() -> shown(R.id.llItemAddStep2UploadPaused));
		assertEquals(main.getString(R.string.itemadd_failed), text(R.id.txtItemAddStep2UploadPaused));
		view(R.id.btnItemAddBackToUpload).performClick();
		assertTrue(shown(R.id.llItemAddStep1) && !shown(R.id.llItemAddStep2UploadPaused));

		menu(R.id.bar_profile);
		// A guest's nick is "Guest" followed by the logged-in UserId, and the Email row shows the
		// device account used to log in.
		assertEquals("guest@mail.example", value(profile("Guest" + Communicator.getLoginData().UserId).get("Email")));
		menu(R.id.bar_profile_register);
		assertTrue(main.getTopFragment() instanceof AppUserRegisterFragment);
		// The register form arrives prefilled with the guest's email.
		assertEquals("guest@mail.example", text(R.id.txtRegisterEmail));
	}

	@Test
	public void ownProfileRowsOpenTheUsersItems() throws Exception {
		login("alice@mail.example", "alice123");
		menu(R.id.bar_profile);
		Map<String, View> rows = profile("alice");
		assertEquals("alice@mail.example", value(rows.get("Email")));
		assertEquals("2", value(rows.get("Uploaded")));
		// The register action is hidden for a registered user's own profile.
		assertTrue(!main.menuGetItem(R.id.bar_profile_register).isVisible());
		rows.get("Liked").performClick(); // 0: nothing to open
		assertTrue(main.getTopFragment() instanceof AppUserProfileFragment);
		// Opening the upload list must fetch both uploads. The query argument ties the list to the
		// logged-in user's id.
		rows.get("Uploaded").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ItemListFragment list = (ItemListFragment) main.getTopFragment();
		waitFor(() -> list.mDataSource.size() == 2);
		assertEquals("authored:" + Communicator.getLoginData().UserId, list.getArguments().getString("query"));
	}

	@Test
	public void privateMessageFromACommentersProfile() throws Exception {
		login("alice@mail.example", "alice123");
		openDetail("Blue sea");
		// Comments load after the detail opens, so wait for the commenter's nick view before
		// tapping it.
		waitFor(() -> view(R.id.txtNick) != null);
		view(R.id.txtNick).performClick(); // bobby's comment
		shadowOf(Looper.getMainLooper()).idle();
		// Another user's profile shows no Email row, and the messages action is hidden there.
		assertTrue(profile("bobby").get("Email") == null);
		assertTrue(!main.menuGetItem(R.id.bar_messages).isVisible());
		menu(R.id.bar_private_message);
		assertEquals("Message to bobby", text(R.id.txtPrivateMessageHeader));
		((TextView) view(R.id.txtPrivateMessageBody)).setText("Hi bob");
		menu(R.id.bar_submit);
		// A message this short is refused with an error on the body, and nothing is sent.
		assertNotNull(((TextView) view(R.id.txtPrivateMessageBody)).getError());
		((TextView) view(R.id.txtPrivateMessageBody)).setText("Hi bob, nice comment!");
		menu(R.id.bar_submit);
		waitFor(() -> "Message Sent".equals(ShadowToast.getTextOfLatestToast()));
		// After sending, the commenter's profile is back on top.
		profile("bobby");
	}

	@Test
	public void noticesFromTheNotificationOpenTheirPages() throws Exception {
		login("alice@mail.example", "alice123");
		ItemView hello = find("Hello all");
		// The message returns true, and the vote gives the item's owner a like notice, so the next
		// login has two notices waiting.
		assertEquals(true, call(cb -> Communicator.inst.facadePrivateMessage(cb, hello.AppUserId, "Hi bob, see you!")));
		call(cb -> Communicator.inst.facadeItemVote(cb, hello.ItemId, 1));

		// Turns off auto-login so login() shows the form and a different user logs in.
		EncrypterWrapper.inst.saveBoolean(main, "KEY_USR_AUTO_LOGIN", false); // bob logs in next, not alice again
		login("bob@mail.example", "bob12345");
		// An empty title on the messages item marks unread notices; the next assert sees it turn
		// back to "Messages" once they are opened.
		waitFor(() -> main.menuGetItem(R.id.bar_messages).getTitle().length() == 0); // unread
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Delivering the notification's saved content intent as a new intent opens the notices
		// list, as tapping the notification would.
		Notification note = shadowOf(nm).getNotification(1);
		controller.newIntent(shadowOf(note.contentIntent).getSavedIntent());
		shadowOf(Looper.getMainLooper()).idle();
		AppUserNoticeFragment notices = (AppUserNoticeFragment) main.getTopFragment();
		waitFor(() -> notices.mDataSource.size() == 2);
		assertEquals("Messages", main.menuGetItem(R.id.bar_messages).getTitle().toString());
		View like = notices.llGenericList.getChildAt(0), message = notices.llGenericList.getChildAt(1);
		// The message notice is the second row and is still drawn with the unread background.
		assertEquals(main.getResources().getColor(R.color.notice_bg_unread), ((ColorDrawable) message.getBackground()).getColor());
		assertTrue(((TextView) message.findViewById(R.id.txtAppUserNoticeName)).getText().toString().startsWith("alice sent you a message:"));

		message.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		profile("alice");
		back();
		// The like notice opens the liked item's detail, whose title loads asynchronously.
		like.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getTopFragment() instanceof ItemDetailFragment);
		waitFor(() -> view(R.id.txtItemTitle) != null && "Hello all".equals(text(R.id.txtItemTitle)));
	}

	@Test
	public void noticeSettingsLoadAndSave() throws Exception {
		login("alice@mail.example", "alice123");
		menu(R.id.bar_settings);
		// The settings rows load asynchronously; a checked push box on row 1 signals they have
		// arrived.
		waitFor(() -> ((CheckBox) view(1).findViewById(R.id.chkInPush)).isChecked()); // loaded
		assertTrue(shown(R.id.txtInEmail));
		((CheckBox) view(2).findViewById(R.id.chkInPush)).setChecked(false);
		menu(R.id.bar_submit);
		waitFor(() -> "Settings Saved".equals(ShadowToast.getTextOfLatestToast()));
		// Saving shows a toast and returns to the list.
		assertTrue(main.getTopFragment() instanceof ItemListFragment);

		menu(R.id.bar_settings);
		waitFor(() -> ((CheckBox) view(1).findViewById(R.id.chkInPush)).isChecked());
		// Reopening shows the saved change on row 2's push box, while its in-app box stays
		// checked.
		assertTrue(!((CheckBox) view(2).findViewById(R.id.chkInPush)).isChecked());
		assertTrue(((CheckBox) view(2).findViewById(R.id.chkInApp)).isChecked());
	}

	@Test
	public void leaderboardRowOpensThatProfile() throws Exception {
		login("alice@mail.example", "alice123");
		menu(R.id.bar_leaderboard);
		LeaderboardFragment board = (LeaderboardFragment) main.getTopFragment();
		// Three children are the header and the two uploaders' rows; the third child is the one
		// tapped.
		waitFor(() -> board.llGenericList.getChildCount() == 3); // the header and both uploaders
		View bobby = board.llGenericList.getChildAt(2);
		assertEquals("bobby", ((TextView) bobby.findViewById(R.id.txtAppUserNoticeName)).getText().toString());
		bobby.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		profile("bobby");
	}

	@Test
	public void shareTheApp() throws Exception {
		login("alice@mail.example", "alice123");
		menu(R.id.bar_shareapp);
		// Sharing the app sends plain text through a chooser; the text must be the app's store
		// listing.
		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("http://play.google.com/store/apps/details?id=com.galtavio.android", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}

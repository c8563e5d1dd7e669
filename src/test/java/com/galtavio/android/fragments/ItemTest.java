/*
 * Works the item screens end to end: each test starts a fresh seeded Server, logs in through
 * LoginActivity's form with logIn, delivers the login result with showRoot to get the
 * ItemListFragment, then clicks rows, menus and buttons. fetch, comments, comment and upload call
 * the app's Communicator directly, to put items on the server or to read back what the server
 * stored after a click. Lists fill from network replies posted to the main thread, so waitFor
 * idles the main looper in a loop, and loaded tells when a list's last row is no longer the
 * loading spinner.
 */
package com.galtavio.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridanex.ads.util.UtilSettings;
import com.galtavio.android.R;
import com.galtavio.android.activities.LoginActivity;
import com.galtavio.android.activities.MainActivity;
import com.galtavio.android.adapters.RatingTypeAdapter;
import com.galtavio.android.controls.TextBox;
import com.galtavio.android.dataholders.CommentView;
import com.galtavio.android.dataholders.ItemView;
import com.galtavio.android.remoting.Communicator;
import com.galtavio.android.remoting.RemoteCallHolder;
import com.galtavio.android.views.BaseView;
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
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The item screens, from the launcher against the service stand-in on 127.0.0.1: each test logs in
 * through LoginActivity's form and works the screens MainActivity shows. The seeded items: alice's
 * images Blue sea (id 3, with bob's comment) and Red dunes (4), bob's post Hello all (5).
 */
@RunWith(RobolectricTestRunner.class)
public class ItemTest {

	Server server;
	/**
	 * Kept so a test can send new intents to the same MainActivity.
	 */
	ActivityController<MainActivity> controller;
	MainActivity main;
	/**
	 * The login request MainActivity made; showRoot answers it.
	 */
	ShadowActivity.IntentForResult loginIntent;
	Intent launch; // what starts MainActivity, null for the launcher's start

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
		// Five images and one link join the seeded items, nine in all.
		for (int i = 0; i < 5; i++)
			upload("Wall " + i, "wallpaper", 1, null);
		upload("A link", "cool", 2, "http://127.0.0.1:" + server.port() + "/page");
		// remembered from an earlier run: a tag nothing has
		UtilSettings.saveSettingsString(main, "KEY_ITEMLIST_TAGS", "nothing-here");
		ItemListFragment list = showRoot();
		// The stored tag matches nothing, so the first load has no rows, only the buttons to
		// search again or show the newest.
		assertEquals(0, list.mDataSource.size());
		// Search again opens SearchFragment, and back returns to the empty list.
		list.llGenericList.findViewById(R.id.btnItemListSearchAgain).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getTopFragment() instanceof SearchFragment);
		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		list.llGenericList.findViewById(R.id.btnItemListNewest).performClick();
		// Newest drops the filter: the first page brings 8 of the 9 items, and reaching the end
		// brings the ninth.
		waitFor(() -> list.mDataSource.size() == 8);
		list.onEndReached(list.svGenericRoot);
		waitFor(() -> list.mDataSource.size() == 9);
		ArrayList<Class<?>> types = new ArrayList<>();
		for (Object row : list.mDataSource)
			types.add(row.getClass());
		// Each item type gets its own row class, so the mix shows rows of several types were built
		// from one reply.
		assertTrue(types.contains(ItemSingle1View.class) && types.contains(ItemSingle2View.class) && types.contains(ItemSingle4View.class));
		// The link was uploaded last, so it heads the newest order.
		assertEquals("A link", titles(list).get(0));
		ImageView sea = (ImageView) list.mDataSource.get(titles(list).indexOf("Blue sea")).findViewById(R.id.imgItemImageView);
		waitFor(() -> sea.getDrawable() != null); // fetched from LoginData.CeednUrl

		list.onEndReached(list.svGenericRoot); // the short page ended paging
		shadowOf(Looper.getMainLooper()).idle();
		// Nine children means no loading row was added after the short page.
		assertEquals(9, list.llGenericList.getChildCount());
	}

	@Test
	public void sortByPopularityNewestOldest() throws Exception {
		// The second seeded user logs in and uploads one image; the list shows the three images,
		// newest first.
		logIn("bob@mail.example", "bob12345");
		upload("Green hills", "wallpaper", 1, null);
		ItemListFragment list = showRoot();
		assertEquals(Arrays.asList("Green hills", "Red dunes", "Blue sea"), titles(list));
		list.mDataSource.get(1).findViewById(R.id.imgItemThumbsUp).performClick(); // bob likes Red dunes
		// The vote must reach the server before sorting, because each sort reloads from it.
		waitFor(() -> fetch("itemid:4").get(0).Ups == 1);
		sort(list, R.id.bar_item_orderby_popularity);
		// With one up-vote Red dunes leads by popularity, and the other two follow.
		assertEquals(Arrays.asList("Red dunes", "Green hills", "Blue sea"), titles(list));
		sort(list, R.id.bar_item_orderby_oldest);
		// Oldest reverses the upload order: the two seeded images, then the new one.
		assertEquals(Arrays.asList("Blue sea", "Red dunes", "Green hills"), titles(list));
		sort(list, R.id.bar_item_orderby_newest);
		assertEquals(Arrays.asList("Green hills", "Red dunes", "Blue sea"), titles(list));
	}

	@Test
	public void oldestOrderPagesThroughAllItems() throws Exception {
		// Seven uploads plus the two seeded images make nine; by oldest the first page holds 8 and
		// the next holds the last upload.
		logIn("alice@mail.example", "alice123");
		for (int i = 0; i < 7; i++)
			upload("Wall " + i, "wallpaper", 1, null);
		ItemListFragment list = showRoot();
		sort(list, R.id.bar_item_orderby_oldest);
		assertEquals("Blue sea", titles(list).get(0));
		list.onEndReached(list.svGenericRoot);
		waitFor(() -> loaded(list));
		assertEquals(9, list.mDataSource.size());
		assertEquals("Wall 6", titles(list).get(8));
	}

	@Test
	public void pageLinkAtLaunchThenBackShowsTheFilledList() throws Exception {
		launch = new Intent(Intent.ACTION_VIEW, Uri.parse("awall://messages")); // the new-messages notification
		logIn("bob@mail.example", "bob12345");
		// The login result lets MainActivity act on the launch link, which puts the notices screen
		// on top.
		shadowOf(main).receiveResult(loginIntent.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getTopFragment() instanceof AppUserNoticeFragment);
		// The list fragment is still built beneath it under its tag and loads on its own.
		ItemListFragment list = (ItemListFragment) main.getSupportFragmentManager().findFragmentByTag("ItemListFragment");
		waitFor(() -> loaded(list));
		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// Back leaves the notices and shows that list, already filled.
		assertEquals(list, main.getTopFragment());
		assertEquals(Arrays.asList("Red dunes", "Blue sea"), titles(list));
	}

	@Test
	public void searchFormTopTagAndTagLinkFilterTheList() throws Exception {
		logIn("alice@mail.example", "alice123");
		// Forest carries a second tag, which the tags link further down uses.
		upload("Forest", "wallpaper,nature", 1, null);
		ItemListFragment list = showRoot();
		assertEquals(3, list.mDataSource.size()); // the wallpaper images

		menu(R.id.bar_item_search);
		SearchFragment search = (SearchFragment) main.getTopFragment();
		LinearLayout topTags = (LinearLayout) main.findViewById(R.id.llSearchTopTags);
		// The top tags start with the fixed SearchTags entries; more children mean the server's
		// tags have arrived.
		waitFor(() -> topTags.getChildCount() > SearchFragment.SearchTags.length);
		assertEquals(SearchFragment.SearchCategories.length, ((LinearLayout) main.findViewById(R.id.llSearchCategories)).getChildCount());
		// The tags field starts with the list's current tag.
		assertEquals("wallpaper", ((TextBox) main.findViewById(R.id.txtSearchTags)).getText().toString());
		((TextBox) main.findViewById(R.id.txtSearchQuery)).setText("sea");
		((TextBox) main.findViewById(R.id.txtSearchItemType)).setComboId(1);
		((TextBox) main.findViewById(R.id.txtSearchOrderBy)).setComboId(2);
		((TextBox) main.findViewById(R.id.txtSearchRatingType)).setComboId(3);
		menu(R.id.bar_submit);
		// Submitting closes the form and reloads the list with the new search.
		waitFor(() -> main.getTopFragment() == list && loaded(list));
		assertEquals(Arrays.asList("Blue sea"), titles(list));
		assertEquals("sea", UtilSettings.loadSettingsString(main, "KEY_ITEMLIST_QUERY"));
		assertEquals(2, UtilSettings.loadSettingsInt(main, "KEY_ITEMLIST_ORDERBY"));
		assertEquals(3, UtilSettings.loadSettingsInt(main, "KEY_ITEMLIST_MATURITY"));

		// the tags link in the item's subtitle
		ItemDetailFragment detail = openDetail(list, 0);
		// findText searches the detail view for the tags link by its text.
		TextView tagLink = findText(detail.getView(), "wallpaper,nature");
		tagLink.performClick();
		// The link replaces the search with the item's tags and returns to the list.
		waitFor(() -> main.getTopFragment() == list && list.mDataSource.size() == 2);
		assertEquals(Arrays.asList("Forest", "Blue sea"), titles(list));

		menu(R.id.bar_item_search);
		LinearLayout topTags2 = (LinearLayout) main.findViewById(R.id.llSearchTopTags);
		// Top-tag entries are tagged with their order and text, so one can be found by that
		// string.
		waitFor(() -> topTags2.findViewWithTag("Newest - hello") != null);
		topTags2.findViewWithTag("Newest - hello").performClick();
		waitFor(() -> main.getTopFragment() == list && list.mDataSource.size() == 1);
		assertEquals(Arrays.asList("Hello all"), titles(list));
	}

	@Test
	public void ratingChoicesFollowALoweredMaturityLevel() {
		// The adapter reads the static level when it is built.
		RatingTypeAdapter.userMaturityLevel = 9;
		new RatingTypeAdapter();
		RatingTypeAdapter.userMaturityLevel = 3;
		RatingTypeAdapter lower = new RatingTypeAdapter();
		// Raising the level after construction leaves lower as it was, so its count stays 2.
		RatingTypeAdapter.userMaturityLevel = 5;
		assertEquals(2, lower.getCount()); // Low Maturity, Everyone
		assertEquals(3, lower.getItemId(0));
	}

	@Test
	public void detailFromRowWithPagedCommentsByIdAndNotFound() throws Exception {
		logIn("alice@mail.example", "alice123");
		// Twenty new comments plus the seeded one put 21 on item 3; the first page shows 20 and
		// reaching the end brings the last.
		for (int i = 0; i < 20; i++)
			comment(3, "Comment number " + i);
		ItemListFragment list = showRoot();
		ItemDetailFragment detail = openDetail(list, titles(list).indexOf("Blue sea"));
		assertEquals("Blue sea", ((TextView) detail.getView().findViewById(R.id.txtItemDetailTitle)).getText().toString());
		waitFor(() -> detail.mDataSource.size() == 20);
		detail.onEndReached(detail.svGenericRoot);
		waitFor(() -> detail.mDataSource.size() == 21);

		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// newIntent delivers the link to the running MainActivity, which opens the item with that
		// id on top.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("awall://itemdetail/5")));
		shadowOf(Looper.getMainLooper()).idle();
		ItemDetailFragment byId = (ItemDetailFragment) main.getTopFragment();
		// The title view is missing until the item arrives.
		waitFor(() -> byId.getView().findViewById(R.id.txtItemDetailTitle) != null);
		assertEquals("Hello all", ((TextView) byId.getView().findViewById(R.id.txtItemDetailTitle)).getText().toString());

		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// No item has id 999, so the detail shows its not-found view, and clicking it returns to
		// the list.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("awall://itemdetail/999")));
		shadowOf(Looper.getMainLooper()).idle();
		View notFound = main.getTopFragment().getView().findViewById(R.id.txtItemDetailNotFound);
		waitFor(() -> notFound.getVisibility() == View.VISIBLE);
		notFound.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(list, main.getTopFragment());
	}

	@Test
	public void prevNextAndVoteAndNextThroughTheNavigationBar() throws Exception {
		logIn("bob@mail.example", "bob12345");
		ItemListFragment list = showRoot();
		assertEquals(Arrays.asList("Red dunes", "Blue sea"), titles(list));
		assertEquals(View.GONE, list.mDataSource.get(0).findViewById(R.id.imgItemThumbsDown).getVisibility()); // LevelId 2 may not vote down
		ItemDetailFragment detail = openDetail(list, 0);
		View bar = main.findViewById(R.id.llVotingNavigation);
		// The stored preference is read, not assumed; the menu item must flip the bar each time,
		// and the test leaves it on.
		boolean on = UtilSettings.loadSettingsBoolean(main, "KEY_PREF_FAST_NAVIGATE");
		assertEquals(on, bar.getVisibility() == View.VISIBLE);
		menu(R.id.bar_itemdetail_fastnavigation);
		assertEquals(!on, bar.getVisibility() == View.VISIBLE);
		menu(R.id.bar_itemdetail_fastnavigation);
		assertEquals(on, bar.getVisibility() == View.VISIBLE);
		if (!on)
			menu(R.id.bar_itemdetail_fastnavigation);
		main.supportInvalidateOptionsMenu(); // a rebuilt menu shows the setting
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.menuGetItem(R.id.bar_itemdetail_fastnavigation).isChecked());
		// The first row has no previous item.
		assertEquals(View.INVISIBLE, bar.findViewById(R.id.btnVotNavPrev).getVisibility());

		// The bar's thumbs up votes on the shown item and moves to the next one at once; the vote
		// is checked on the server afterwards.
		bar.findViewById(R.id.btnVotNavThumbsUp).performClick();
		assertEquals("Blue sea", detailTitle(detail));
		waitFor(() -> fetch("itemid:4").get(0).Ups == 1);
		// Blue sea is the last row, so there is no next.
		assertEquals(View.INVISIBLE, bar.findViewById(R.id.btnVotNavNext).getVisibility());
		bar.findViewById(R.id.btnVotNavPrev).performClick();
		assertEquals("Red dunes", detailTitle(detail));
		// Going back shows the vote in Red dunes' count.
		assertEquals("1", ((TextView) detail.getView().findViewById(R.id.txtItemThumbsUp)).getText().toString());
		bar.findViewById(R.id.btnVotNavNext).performClick();
		assertEquals("Blue sea", detailTitle(detail));
		waitFor(() -> loaded(detail)); // its comment
	}

	@Test
	public void voteFavouriteAndCommentVoteByLevel() throws Exception {
		logIn("alice@mail.example", "alice123");
		// Clearing the stored tag and item type lets the list hold the post as well as the images.
		UtilSettings.saveSettingsString(main, "KEY_ITEMLIST_TAGS", null);
		UtilSettings.saveSettingsInt(main, "KEY_ITEMLIST_ITEMTYPEID", 0);
		ItemListFragment list = showRoot();
		View post = list.mDataSource.get(titles(list).indexOf("Hello all")).getViewRoot();
		// Each click updates the row's counts at once.
		post.findViewById(R.id.imgItemThumbsUp).performClick();
		waitFor(() -> fetch("itemid:5").get(0).Ups == 1); // each vote is its own call
		post.findViewById(R.id.imgItemThumbsDown).performClick(); // LevelId 5 may vote down
		post.findViewById(R.id.imgItemFavorites).performClick();
		// The down-vote replaced the up-vote: 0 up, 1 down, 1 favourite.
		assertEquals("0", ((TextView) post.findViewById(R.id.txtItemThumbsUp)).getText().toString());
		assertEquals("1", ((TextView) post.findViewById(R.id.txtItemThumbsDown)).getText().toString());
		assertEquals("1", ((TextView) post.findViewById(R.id.txtItemFavorites)).getText().toString());
		// Polls until the server holds the same three counts.
		waitFor(() -> {
			ItemView iv = fetch("itemid:5").get(0);
			return iv.Ups == 0 && iv.Downs == 1 && iv.Favs == 1;
		});

		ItemDetailFragment detail = openDetail(list, titles(list).indexOf("Blue sea"));
		waitFor(() -> detail.mDataSource.size() == 1);
		View comment = detail.mDataSource.get(0).getViewRoot(); // bob's, and LevelId 5 may vote on comments
		comment.findViewById(R.id.imgCommentPlus).performClick();
		assertEquals("1", ((TextView) comment.findViewById(R.id.txtCommentPlus)).getText().toString());
		// The server's first comment on item 3 carries the vote.
		waitFor(() -> comments(3).get(0).Plus == 1);
	}

	@Test
	public void addCommentTooShortAndReply() throws Exception {
		logIn("alice@mail.example", "alice123");
		ItemListFragment list = showRoot();
		ItemDetailFragment detail = openDetail(list, titles(list).indexOf("Blue sea"));
		waitFor(() -> detail.mDataSource.size() == 1);
		EditText box = (EditText) detail.getView().findViewById(R.id.txtItemSingleComment);
		View send = detail.getView().findViewById(R.id.btnItemSingleComment);
		// Three letters are too short: the box gets an error and no row is added.
		box.setText("abc");
		send.performClick();
		assertTrue(box.getError() != null);
		assertEquals(1, detail.mDataSource.size());

		// Reply fills the box with "@", the comment author's nick and a space.
		detail.mDataSource.get(0).findViewById(R.id.txtCommentReply).performClick();
		assertEquals("@bobby ", box.getText().toString());
		box.append("thank you");
		send.performClick();
		// The new comment is added at the top and the count rises to 2 before the server answers;
		// the waitFor below confirms it was stored.
		assertEquals(2, detail.mDataSource.size());
		assertEquals("@bobby thank you", ((TextView) detail.mDataSource.get(0).findViewById(R.id.txtComment)).getText().toString());
		assertEquals("2", ((TextView) detail.getView().findViewById(R.id.txtItemComments)).getText().toString());
		waitFor(() -> comments(3).size() == 2);
		assertEquals("@bobby thank you", comments(3).get(0).CommentName);
	}

	@Test
	public void linkItemOpensInTheBrowserAndTheListKeepsPaging() throws Exception {
		logIn("alice@mail.example", "alice123");
		for (int i = 0; i < 5; i++)
			upload("Wall " + i, "wallpaper", 1, null);
		String url = "http://127.0.0.1:" + server.port() + "/page";
		upload("A link", "cool", 2, url);
		UtilSettings.saveSettingsString(main, "KEY_ITEMLIST_TAGS", null);
		UtilSettings.saveSettingsInt(main, "KEY_ITEMLIST_ITEMTYPEID", 0);
		ItemListFragment list = showRoot();
		assertEquals("A link", titles(list).get(0));
		// A link item's image starts a view intent for its link rather than opening the detail.
		list.mDataSource.get(0).findViewById(R.id.imgItemImageView).performClick();
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(url, browser.getDataString());

		// back from the browser, the next page still becomes rows
		list.onEndReached(list.svGenericRoot);
		waitFor(() -> loaded(list));
		assertEquals(9, list.mDataSource.size());
	}

	@Test
	public void navigationOfOwnItemsPastTheRowLimit() throws Exception {
		logIn("alice@mail.example", "alice123");
		for (int i = 0; i < 7; i++)
			upload("Wall " + i, "wallpaper", 1, null);
		ItemListFragment list = showRoot();
		list.maxScrollItems = 8; // the second page pushes the first row out
		list.onEndReached(list.svGenericRoot);
		waitFor(() -> loaded(list));
		ArrayList<String> rows = titles(list);
		// Nine items, capped at 8 rows.
		assertEquals(8, rows.size());

		ItemDetailFragment detail = openDetail(list, 0);
		if (!UtilSettings.loadSettingsBoolean(main, "KEY_PREF_FAST_NAVIGATE"))
			menu(R.id.bar_itemdetail_fastnavigation);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.btnVotNavThumbsDown).getVisibility()); // her own item
		// Next follows the rows the list still holds, so it goes to the second row shown.
		main.findViewById(R.id.btnVotNavNext).performClick();
		assertEquals(rows.get(1), detailTitle(detail));
	}

	void menu(int id) {
		// clickMenuItem runs the activity's menu handler, and idling applies what it posts.
		shadowOf(main).clickMenuItem(id);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void sort(ItemListFragment list, int id) throws Exception {
		menu(id);
		// Each sort reloads the list from the server, so it waits for the reply.
		waitFor(() -> loaded(list));
	}

	/** The list's request is answered: its loading row is gone. */
	static boolean loaded(BaseGenericListFragment list) {
		int n = list.llGenericList.getChildCount();
		// A list with no children at all never counts as loaded.
		return n > 0 && !(list.llGenericList.getChildAt(n - 1) instanceof ProgressBar);
	}

	ItemDetailFragment openDetail(ItemListFragment list, int row) throws Exception {
		// For image rows this opens the detail; a link row starts a view intent instead, as
		// linkItemOpensInTheBrowserAndTheListKeepsPaging shows.
		list.mDataSource.get(row).findViewById(R.id.imgItemImageView).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (ItemDetailFragment) main.getTopFragment();
	}

	static String detailTitle(ItemDetailFragment detail) {
		return ((TextView) detail.getView().findViewById(R.id.txtItemDetailTitle)).getText().toString();
	}

	static ArrayList<String> titles(ItemListFragment list) {
		ArrayList<String> titles = new ArrayList<>();
		// Reads each row's title view in row order.
		for (BaseView row : list.mDataSource)
			titles.add(((TextView) row.findViewById(R.id.txtItemTitle)).getText().toString());
		return titles;
	}

	static TextView findText(View v, String text) {
		// Depth-first in child order, returning the first TextView whose whole text matches, or
		// null.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The service's own answer, through the app's call. */
	@SuppressWarnings("unchecked")
	ArrayList<ItemView> fetch(String query) throws Exception {
		// The callback stores its holder in a one-element array, since a lambda cannot assign a
		// captured local variable.
		RemoteCallHolder[] done = new RemoteCallHolder[1];
		Communicator.inst.facadeItemList(rch -> done[0] = rch, query, null, 0, 0, 0, 0, Integer.MAX_VALUE);
		waitFor(() -> done[0] != null);
		// parsedResult holds the parsed list; the cast is unchecked.
		return (ArrayList<ItemView>) done[0].parsedResult;
	}

	@SuppressWarnings("unchecked")
	ArrayList<CommentView> comments(int itemId) throws Exception {
		RemoteCallHolder[] done = new RemoteCallHolder[1];
		Communicator.inst.facadeCommentList(rch -> done[0] = rch, itemId, 0, Integer.MAX_VALUE);
		waitFor(() -> done[0] != null);
		return (ArrayList<CommentView>) done[0].parsedResult;
	}

	void comment(int itemId, String text) throws Exception {
		RemoteCallHolder[] done = new RemoteCallHolder[1];
		Communicator.inst.facadeCommentAdd(rch -> done[0] = rch, itemId, text);
		waitFor(() -> done[0] != null);
	}

	void logIn(String email, String password) throws Exception {
		// launch is null for a plain launcher start, or the link a test set beforehand.
		controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		main = controller.get();
		// MainActivity starts the login for a result while starting up; that request is kept for
		// showRoot.
		loginIntent = shadowOf(main).getNextStartedActivityForResult();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent.intent).setup().get();
		((TextView) login.findViewById(R.id.txtLoginUser)).setText(email);
		((TextView) login.findViewById(R.id.txtLoginPass)).setText(password);
		login.findViewById(R.id.btnLoginSubmit).performClick();
		// The login has finished but MainActivity has not yet got its result, so tests call
		// showRoot or receiveResult next.
		waitFor(login::isFinishing);
	}

	ItemListFragment showRoot() throws Exception {
		// Answering the login request lets MainActivity put the item list on top.
		shadowOf(main).receiveResult(loginIntent.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		ItemListFragment list = (ItemListFragment) main.getTopFragment();
		waitFor(() -> loaded(list));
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
		// A failed upload fails the test here, rather than later in the list counts.
		assertEquals(1, done[0].parsedResult);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// The condition is tested first; each pass idles the looper before sleeping, so posted
		// replies are handled, and the loop fails after 10 seconds.
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}

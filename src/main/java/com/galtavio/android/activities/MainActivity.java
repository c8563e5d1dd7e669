/*
 * Builds the root screen: the ad slot, the voting navigation bar and, after a successful login,
 * the item list seeded from the saved list settings. Control goes from onCreate to LoginActivity
 * and then to onActivityResult. onActivityResult starts the status check, whose reply reaches
 * onResult and fills the menu item data. View intents, both the one that started the app and later
 * ones through onNewIntent, open their page over the list. The fast-navigation preference drives
 * both the menu check mark and navigationLayoutRequired, which decides whether the bar shows.
 */
package com.galtavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bridanex.ads.util.UtilSettings;
import com.galtavio.android.R;
import com.galtavio.android.dataholders.Const;
import com.galtavio.android.dataholders.meek.RequestCodes;
import com.galtavio.android.fragments.ItemDetailFragment;
import com.galtavio.android.fragments.ItemListFragment;
import com.galtavio.android.fragments.NoticeSettingsFragment;
import com.galtavio.android.fragments.SearchFragment;
import com.galtavio.android.remoting.Communicator;
import com.galtavio.android.remoting.IRemoteCallback;
import com.galtavio.android.remoting.RemoteCallHolder;
import com.galtavio.android.util.DeviceFetcher;
import com.galtavio.android.views.VotingNavigationBarView;

/**
 * The launcher: it has the user log in first (LoginActivity) and closes when the login is
 * cancelled. After the login it shows the item list as the root screen.
 */
public class MainActivity extends BaseAdsActivity implements IRemoteCallback
{
	/**
	 * Wraps the llVotingNavigation layout; navigationLayoutRequired shows or hides it.
	 */
	private VotingNavigationBarView mNavigationBar;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppStartInit(this);
		setContentView(R.layout.main);
		initAd(R.id.flAd);
		mNavigationBar = new VotingNavigationBarView((ViewGroup) findViewById(R.id.llVotingNavigation));

		// First start only; GameApp reads the flag before seeding the list settings.
		if (!UtilSettings.loadSettingsBoolean(this, "XXX_IS_ALREADY_STARTED"))
		{
			firstTimeOnlyInitialization();
			// Saved only after the init has run.
			UtilSettings.saveSettingsBoolean(this, "XXX_IS_ALREADY_STARTED", true);
		}

		// A recreated activity, after a rotation for example, skips this, so a second login is not
		// stacked on the first.
		if (savedInstanceState == null)
		{
			startActivityForResult(new Intent(this, LoginActivity.class), RequestCodes.LOGIN_ACTIVITY);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, such as a back press in the login, closes the app.
		if (requestCode == RequestCodes.LOGIN_ACTIVITY && resultCode != RESULT_OK)
		{
			finish();
		}
		else if (requestCode == RequestCodes.LOGIN_ACTIVITY)
		{
			// Its reply comes back to onResult.
			Communicator.inst.facadeStatusCheck(this, DeviceFetcher.getDeviceId(this));
			// The root list starts with the list settings remembered by ItemListFragment.
			ItemListFragment list = new ItemListFragment();
			// The values go in as name/value pairs; settings never saved arrive as null strings
			// and 0 ints.
			addFragmentNew(list, null,
					"query", UtilSettings.loadSettingsString(this, "KEY_ITEMLIST_QUERY"),
					"tags", UtilSettings.loadSettingsString(this, "KEY_ITEMLIST_TAGS"),
					"itemTypeId", UtilSettings.loadSettingsInt(this, "KEY_ITEMLIST_ITEMTYPEID"),
					"orderBy", UtilSettings.loadSettingsInt(this, "KEY_ITEMLIST_ORDERBY"),
					"maturityRating", UtilSettings.loadSettingsInt(this, "KEY_ITEMLIST_MATURITY"));
			// A page opened at launch covers the list before its first page comes: the list takes it behind.
			list.allowBackgroundData = true;
			// Runs after the list is added, so the page opens on top of it.
			processViewIntent(getIntent());
		}
	}

	@Override
	public void onResult(RemoteCallHolder rch)
	{
		if (rch.method == "Facade/StatusCheck")
		{
			// The status reply supplies the menu items' data.
			loadMenuItemData();
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// A view intent that reaches the running activity opens its page over the current screens.
		processViewIntent(intent);
	}

	private void processViewIntent(Intent intent)
	{
		// Only a VIEW intent that carries a URI opens a page; any other intent is ignored here.
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null)
		{
			navigateToPage(intent.getData());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.main, menu);
		// Top-level items only: menuHideAllItems would hide registered submenu items for good.
		for (int i = 0; i < menu.size(); i++)
		{
			menuAddItem(menu.getItem(i));
		}
		// The check mark mirrors the saved fast-navigation preference each time the menu is built.
		menu.findItem(R.id.bar_itemdetail_fastnavigation).setChecked(UtilSettings.loadSettingsBoolean(this, "KEY_PREF_FAST_NAVIGATE"));
		// Fragments with menus have it built again, so the new items get the status data too.
		if (Communicator.isLoggedIn())
		{
			// Before login there is no status data to load.
			loadMenuItemData();
		}
		return true;
	}

	@Override
	public boolean onExitClick()
	{
		// The exit ad is shown before the base class handles the exit.
		showExitAd(this);
		return super.onExitClick();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		AppDestroy(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.bar_item_search)
		{
			addFragmentNew(new SearchFragment(), null);
			return true;
		}
		else if (item.getItemId() == R.id.bar_itemdetail_fastnavigation)
		{
			// Reads the stored value, not the check mark; e.g. a stored false becomes true, which
			// is saved and checked.
			boolean fastNavigate = !UtilSettings.loadSettingsBoolean(this, "KEY_PREF_FAST_NAVIGATE");
			UtilSettings.saveSettingsBoolean(this, "KEY_PREF_FAST_NAVIGATE", fastNavigate);
			item.setChecked(fastNavigate);
			// Re-evaluates the bar at once, so it appears or vanishes with the new setting.
			navigationLayoutRequired(true);
			return true;
		}
		else if (item.getItemId() == R.id.bar_profile)
		{
			navigateToPage(Const.Pages.getProfile());
			return true;
		}
		else if (item.getItemId() == R.id.bar_messages)
		{
			navigateToPage(Const.Pages.getMessages());
			return true;
		}
		else if (item.getItemId() == R.id.bar_settings)
		{
			addFragmentNew(new NoticeSettingsFragment(), null);
			return true;
		}
		else if (item.getItemId() == R.id.bar_shareapp)
		{
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
			// appInstallUrl from the base class is the text that gets shared.
			shareIntent.putExtra(Intent.EXTRA_TEXT, appInstallUrl);
			startActivity(Intent.createChooser(shareIntent, "Share Using..."));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void navigationLayoutRequired(boolean on)
	{
		// Only a detail opened from a list has items to step through.
		ItemDetailFragment idf = getTopFragment(ItemDetailFragment.class);
		// All four must hold: the bar is requested, a detail is on top, the detail has items to
		// step through, and the preference is on.
		mNavigationBar.showView(on && idf != null && idf.hasNavigation
				&& UtilSettings.loadSettingsBoolean(this, "KEY_PREF_FAST_NAVIGATE"));
	}

	/**
	 * Opens an e-mail to the app's contact address.
	 */
	public static void contactUs(Activity activity)
	{
		// Builds a mailto URI from appContactUsEmail; the chooser lets the user pick the mail app.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", appContactUsEmail, null));
		intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
		activity.startActivity(Intent.createChooser(intent, "Contact Us"));
	}
}

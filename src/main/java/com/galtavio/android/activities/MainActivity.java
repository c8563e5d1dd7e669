package com.galtavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galtavio.android.R;
import com.galtavio.android.dataholders.Const;
import com.galtavio.android.dataholders.meek.RequestCodes;
import com.galtavio.android.fragments.ItemListFragment;
import com.galtavio.android.fragments.NoticeSettingsFragment;
import com.galtavio.android.remoting.Communicator;

/**
 * The launcher: it has the user log in first (LoginActivity) and closes when the login is
 * cancelled.
 */
public class MainActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		Communicator.inst = new Communicator();

		if (savedInstanceState == null)
		{
			startActivityForResult(new Intent(this, LoginActivity.class), RequestCodes.LOGIN_ACTIVITY);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RequestCodes.LOGIN_ACTIVITY && resultCode != RESULT_OK)
		{
			finish();
		}
		else if (requestCode == RequestCodes.LOGIN_ACTIVITY)
		{
			addFragmentNew(new ItemListFragment(), null);
			loadMenuItemData();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.main, menu);
		for (int i = 0; i < menu.size(); i++)
		{
			menuAddItem(menu.getItem(i));
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.bar_profile)
		{
			navigateToPage(Const.Pages.getProfile());
		}
		else if (item.getItemId() == R.id.bar_messages)
		{
			navigateToPage(Const.Pages.getMessages());
		}
		else if (item.getItemId() == R.id.bar_settings)
		{
			addFragmentNew(new NoticeSettingsFragment(), null);
		}
		else if (item.getItemId() == R.id.bar_shareapp)
		{
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
			shareIntent.putExtra(Intent.EXTRA_TEXT, appInstallUrl);
			startActivity(Intent.createChooser(shareIntent, "Share Using..."));
		}
		else
		{
			return false;
		}
		return true;
	}

	/**
	 * Opens an e-mail to the app's contact address.
	 */
	public static void contactUs(Activity activity)
	{
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", appContactUsEmail, null));
		intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
		activity.startActivity(Intent.createChooser(intent, "Contact Us"));
	}
}

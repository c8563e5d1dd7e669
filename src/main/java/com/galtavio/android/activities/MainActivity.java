package com.galtavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.bridanex.ads.util.UtilSettings;
import com.galtavio.android.R;
import com.galtavio.android.dataholders.meek.RequestCodes;
import com.galtavio.android.remoting.Communicator;
import com.galtavio.android.remoting.IRemoteCallback;
import com.galtavio.android.remoting.RemoteCallHolder;
import com.galtavio.android.util.DeviceFetcher;

/**
 * The launcher: it has the user log in first (LoginActivity) and closes when the login is
 * cancelled.
 */
public class MainActivity extends BaseAdsActivity implements IRemoteCallback
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppStartInit(this);
		setContentView(R.layout.main);
		initAd(R.id.flAd);

		// First start only; GameApp reads the flag before seeding the list settings.
		if (!UtilSettings.loadSettingsBoolean(this, "XXX_IS_ALREADY_STARTED"))
		{
			firstTimeOnlyInitialization();
			UtilSettings.saveSettingsBoolean(this, "XXX_IS_ALREADY_STARTED", true);
		}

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
			Communicator.inst.facadeStatusCheck(this, DeviceFetcher.getDeviceId(this));
		}
	}

	@Override
	public void onResult(RemoteCallHolder rch)
	{
		if (rch.method == "Facade/StatusCheck")
		{
			loadMenuItemData();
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
		return true;
	}

	@Override
	public boolean onExitClick()
	{
		showExitAd(this);
		return super.onExitClick();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		AppDestroy(this);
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

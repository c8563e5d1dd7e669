package com.galtavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.galtavio.android.R;
import com.galtavio.android.dataholders.meek.RequestCodes;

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

/*
 * Static helpers shared by the screens: screen size classes, API level checks, package lookups,
 * bitmap loading and one app-wide progress dialog. getScreenSize must run before screenWidth,
 * screenClassSmall or screenClassLarge are read; until then they hold 0 and null. The progress
 * dialog lives in a static field, so progressDialogStart and progressDialogEnd pair up across
 * screens.
 */
package com.bridanex.ads.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Random;

public class UtilFunctions
{
	public static Random rand = new Random();

	/**
	 * Set by getScreenSize. The screen classes name the server's image of an item,
	 * "main_" + class + ".jpg": "001" up to 320 pixels wide, "002" up to 480, "003" up to 800,
	 * "004" (full size) above. The small class is one below the large one.
	 */
	public static int screenWidth;
	public static String screenClassSmall;
	public static String screenClassLarge;

	private static ProgressDialog _progressDialog;

	public static DisplayMetrics getScreenSize(Activity activity)
	{
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		screenWidth = dm.widthPixels;
		// E.g. a 600-pixel-wide screen gets class 3, so large is "003" and small is "002". A
		// 320-pixel screen gets "001" for both, because max keeps the small class at 1.
		int screenClass = 4;
		if (screenWidth <= 320)
			screenClass = 1;
		else if (screenWidth <= 480)
			screenClass = 2;
		else if (screenWidth <= 800)
			screenClass = 3;
		screenClassLarge = String.format("%03d", screenClass);
		screenClassSmall = String.format("%03d", Math.max(1, screenClass - 1));
		return dm;
	}

	public static boolean androidMinimum(int apiLevel)
	{
		return Build.VERSION.SDK_INT >= apiLevel;
	}

	public static boolean froyoOrNewer()
	{
		return androidMinimum(Build.VERSION_CODES.FROYO);
	}

	public static int getVersionCode(Context ctx)
	{
		try
		{
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// An unknown package name yields 0 instead of an exception.
			return 0;
		}
	}

	public static String getAccountEmail(Context ctx)
	{
		return UtilFunctionsFroyo.getAccountEmail(ctx);
	}

	public static boolean appInstalledOrNot(Context ctx, String packageName)
	{
		try
		{
			// Any package the manager knows counts as installed; the flag only chooses what is
			// loaded with it.
			ctx.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	/**
	 * Null when the file is missing or not an image.
	 */
	public static Bitmap openBitmap(String filePath)
	{
		return BitmapFactory.decodeFile(filePath);
	}

	public static void progressDialogStart(Context ctx, String message)
	{
		// Dismisses any dialog still showing, so the field only ever holds one.
		progressDialogEnd();
		// Indeterminate and not cancellable, so it stays until progressDialogEnd.
		_progressDialog = ProgressDialog.show(ctx, null, message, true, false);
	}

	public static void progressDialogEnd()
	{
		if (_progressDialog != null)
		{
			_progressDialog.dismiss();
			_progressDialog = null;
		}
	}

	/**
	 * A null text leaves its button out.
	 */
	public static void ShowMessageBox(Context ctx, String title, String message,
			String positiveText, DialogInterface.OnClickListener onPositive,
			String negativeText, DialogInterface.OnClickListener onNegative)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title);
		builder.setMessage(message);
		if (positiveText != null)
			builder.setPositiveButton(positiveText, onPositive);
		if (negativeText != null)
			builder.setNegativeButton(negativeText, onNegative);
		builder.show();
	}
}

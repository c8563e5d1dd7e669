/*
 * Thin static wrappers over the default SharedPreferences, with one load and one save per type.
 * Each save calls commit, which writes to storage on the calling thread before it returns, so a
 * load right after it sees the new value.
 */
package com.bridanex.ads.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

/**
 * The app's settings in its default SharedPreferences: a string missing reads null, an int 0 and
 * a boolean false.
 */
public class UtilSettings
{
	private static SharedPreferences prefs(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	public static String loadSettingsString(Context ctx, String key)
	{
		return prefs(ctx).getString(key, null);
	}

	public static void saveSettingsString(Context ctx, String key, String value)
	{
		prefs(ctx).edit().putString(key, value).commit();
	}

	public static int loadSettingsInt(Context ctx, String key)
	{
		return prefs(ctx).getInt(key, 0);
	}

	public static void saveSettingsInt(Context ctx, String key, int value)
	{
		prefs(ctx).edit().putInt(key, value).commit();
	}

	public static boolean loadSettingsBoolean(Context ctx, String key)
	{
		return prefs(ctx).getBoolean(key, false);
	}

	public static void saveSettingsBoolean(Context ctx, String key, boolean value)
	{
		prefs(ctx).edit().putBoolean(key, value).commit();
	}

	/**
	 * Stored as milliseconds since 1970.
	 */
	public static void saveSettingsDate(Context ctx, String key, Date value)
	{
		// A null date throws before anything is written.
		prefs(ctx).edit().putLong(key, value.getTime()).commit();
	}
}

/*
 * Keeps, per tag, a list of ad network entries parsed from a tab-separated text config.
 * checkForChanges first rebuilds the list from the copy saved in settings. It then starts a thread
 * that downloads the config for that tag, saves it when it differs and rebuilds the list again.
 * Both threads write _storage only while holding its lock, and getAdItem reads it under the same
 * lock, falling back to the built-in Default rows when a tag has no list yet or TEST_MODE is set.
 */
package com.bridanex.ads.configuration;

import android.content.Context;
import android.util.Log;

import com.bridanex.ads.util.UtilFunctions;
import com.bridanex.ads.util.UtilSettings;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;

// Sample config (tab separated: network, percentage, sdk key, description)
// MobPub	10	xxxxxxxxxxxx	Mobpub interstitial
// AdMob	50	xxxxxxxxxxxx	Admob interstitial
// AdMob	50	xxxxxxxxxxxx	Admob Video
// InMobi	30	xxxxxxxxxxxx	Admob interstitial
public class AdConfig {

	private static String TAG = "AdConfig";
	/**
	 * Settings key prefix; the tag is appended so each tag keeps its own saved config.
	 */
	private static final String KEY_AdConfig_VALUE_ = "KEY_AdConfig_VALUE_";

	private HashMap<String, ArrayList<AdConfigItem>> _storage = null;

	public static boolean TEST_MODE = false;
	
	/**
	 * Fallback rows used by getAdItem: three networks, each with percentage 0 and a _null_ key,
	 * which parseString turns into a null SdkKey.
	 */
	public static String Default = "tapfortap\t0\t_null_\t\n"
			+ "applovin\t0\t_null_\t\n"
			+ "local\t0\t_null_\t\n";

	private String BASE_SERVICE_URL = "";

	public AdConfig(String host, int cid) {
		_storage = new HashMap<String, ArrayList<AdConfigItem>>();

		BASE_SERVICE_URL = "http://" + host + "/Spitter/AdsConfig?cid=" + cid;
	}

	public void checkForChanges(final Context ctx, final String tag) {
		// load up
		String str = UtilSettings.loadSettingsString(ctx, KEY_AdConfig_VALUE_
				+ tag);
		// On a parse failure the saved string is blanked, so later calls skip it until a download
		// replaces it.
		if (str != null && str.length() > 0) {
			try {
				loadUpConfigString(ctx, tag);
			} catch (Exception ex) {
				UtilSettings.saveSettingsString(ctx, KEY_AdConfig_VALUE_ + tag,
						"");
			}
		}

		// refresh the config from the server in the background
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				checkForChangesProcess(ctx, tag);
			}
		});
		t.start();
	}

	/**
	 * Parses the stored config for the tag and replaces the cached items.
	 * 
	 * @param ctx
	 * @param tag
	 */
	private void loadUpConfigString(Context ctx, String tag) {
		String config = UtilSettings.loadSettingsString(ctx,
				KEY_AdConfig_VALUE_ + tag);

		// Null when the saved string is null or blank; the tag is then removed, and getAdItem
		// falls back to Default.
		ArrayList<AdConfigItem> arr = parseString(config);

		synchronized (_storage) {
			if (_storage.containsKey(tag))
				_storage.remove(tag);
			if (arr != null) {
				_storage.put(tag, arr);
			}
		}
	}

	public ArrayList<AdConfigItem> getAdItem(String tag) {
		ArrayList<AdConfigItem> result = null;

		if (TEST_MODE) {
			result = parseString(Default);
		} else {
			// in case we didn't found existed stuff, return defaults
			synchronized (_storage) {
				if (_storage.containsKey(tag)) {
					result = _storage.get(tag);
				} else {
					result = parseString(Default);
				}
			}
		}

		return result;
	}

	private ArrayList<AdConfigItem> parseString(String config) {
		ArrayList<AdConfigItem> arr = null;

		if (config == null || config.trim().length() == 0)
			return null;

		arr = new ArrayList<AdConfigItem>();
		String[] rows = config.split("\\n");

		for (int i = 0; i < rows.length; i++) {
			String itm = rows[i].trim();
			if (itm.length() == 0)
				continue;

			// Each non-blank row must hold at least three tab-separated fields with an integer
			// second field; otherwise indexing or Integer.parseInt throws out of this method to
			// the caller's catch.
			String[] data = itm.split("\\t");

			AdConfigItem item = new AdConfigItem();
			item.NetworkName = data[0].trim();
			item.Percentage = Integer.parseInt(data[1]);
			item.SdkKey = data[2].trim();
			if (item.SdkKey.equals("_null_"))
				item.SdkKey = null;

			// Index is the row's position among kept rows, so blank lines leave no gaps: rows A,
			// blank, B get 0 and 1.
			item.Index = arr.size();

			arr.add(item);
		}

		return arr;
	}

	private void checkForChangesProcess(final Context ctx, final String tag) {
		try {

			String urlToDownload = BASE_SERVICE_URL + "&tag=" + tag
					+ "&app=" + ctx.getPackageName()
					+ "&ver=" + UtilFunctions.getVersionCode(ctx);

			HttpRequest http = HttpRequest.get(urlToDownload);

			String configString = http.body();

			// an HTML page is not a config
			if (configString.startsWith("<!DOCTYPE"))
				return;

			String currentStr = UtilSettings.loadSettingsString(ctx,
					KEY_AdConfig_VALUE_ + tag);

			// Only hash codes are compared; a match skips the save, and the saved string is
			// reparsed below either way.
			if (currentStr != null
					&& currentStr.hashCode() == configString.hashCode()) {
				Log.d(TAG, tag + " - Using cached config"); // no changes made
			} else {
				Log.d(TAG, tag + " - New config downloaded");
				// save to local storage
				UtilSettings.saveSettingsString(ctx, KEY_AdConfig_VALUE_ + tag,
						configString);
			}

			// reload from local storage
			loadUpConfigString(ctx, tag);

		} catch (Exception ex) {
			Log.d(TAG, tag + " - Exception", ex);
		}
	}

}

/*
 * Shared caching flow for ads described by a per-tag config.txt on the server. checkForChanges
 * rebuilds items from the config saved in settings. A background thread then downloads config.txt,
 * saves it when it differs, and calls the subclass's loadUpResources again, which builds AdItem
 * entries and image files in a per-tag folder on external storage. Every loadUpResources call made
 * from here holds the lock on _storage, which getAdItem also takes.
 */
package com.bridanex.ads.configuration;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.bridanex.ads.util.UtilSettings;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.HashMap;

public abstract class AdsCacherBase {

	protected static final String KEY_AdsCacher_ADS_VALUE = "KEY_AdsCacher_ADS_VALUE_";
	
	/**
	 * Filled by subclasses, and each subclass chooses the key scheme for its entries.
	 */
	protected HashMap<String, AdItem> _storage = new HashMap<String, AdItem>();

	// {cid}/localads/{tag}/.nomedia
	// {cid}/localads/{tag}/config.txt
	// {cid}/localads/{tag}/{itemfile}.png

	protected String LOCAL_STORE_PATH;
 
	protected String BASE_SERVICE_URL = "";

	public abstract void loadUpResources(Context ctx, String tag);
	
	public AdsCacherBase(String host, int cid) {
		BASE_SERVICE_URL = "http://" + host + "/gendata/" + cid + "/localads/";
 
		LOCAL_STORE_PATH = Environment.getExternalStorageDirectory() + "/bridanex/gendata/" + cid + "/localads/";
	}
	
	public void checkForChanges(final Context ctx, final String tag) {
		// get old item
		String str = UtilSettings.loadSettingsString(ctx, KEY_AdsCacher_ADS_VALUE
				+ tag);
		if (str != null && str.length() > 0) {
			try {
				synchronized (_storage) {
					loadUpResources(ctx, tag);
				}
			} catch (Exception ex) {
				UtilSettings.saveSettingsString(ctx,
						KEY_AdsCacher_ADS_VALUE + tag, "");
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
	
	private void checkForChangesProcess(Context ctx, final String tag) {

		try {
			String urlToDownload = BASE_SERVICE_URL + tag + "/"
					+ "config.txt";

			HttpRequest http = HttpRequest.get(urlToDownload);

			String configString = http.body();

			// Bodies of five characters or fewer after trimming are ignored, so an empty response
			// never replaces the saved config.
			if (configString == null || configString.trim().length() <= 5)
				return;

			if (configString != null
					&& configString.startsWith("<!DOCTYPE"))
				return;

			String currentStr = UtilSettings.loadSettingsString(ctx,
					KEY_AdsCacher_ADS_VALUE + tag);

			// Matching hash codes skip the save; the resources are reloaded either way.
			if (currentStr != null
					&& currentStr.hashCode() == configString.hashCode()) {
				Log.d("AdsCacher", tag + " - Using old config"); // no changes
																// made
			} else {
				Log.d("AdsCacher", tag + " - New config downloaded");
				// save to local storage
				UtilSettings.saveSettingsString(ctx, KEY_AdsCacher_ADS_VALUE
						+ tag, configString);
			}
			// reload from local storage
			synchronized (_storage) {
				loadUpResources(ctx, tag);
			}
		} catch (Exception ex) {
			Log.d("AdsCacher", tag + " - Exception", ex);
		}
	}

	/**
	 * Returns null when no subclass has stored an item under this exact key.
	 */
	public AdItem getAdItem(String tag) {
		synchronized (_storage) {
			if (_storage.containsKey(tag))
				return _storage.get(tag);
		}

		return null; // no item found
	}

}

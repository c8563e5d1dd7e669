/*
 * Holds string parameters from a JSON object downloaded for one cid, group and app.
 * checkForChanges loads the copy saved in settings into _storage. It then starts a thread that
 * downloads a fresh copy, saves it and loads it again, and calls the optional callback once that
 * attempt ends, even after a failure. Readers go through getString, which takes the same lock as
 * the loader, and the boolean getters parse that text.
 */
package com.bridanex.ads.configuration;

import android.content.Context;
import android.util.Log;

import com.bridanex.ads.util.ICallback;
import com.bridanex.ads.util.UtilFunctions;
import com.bridanex.ads.util.UtilSettings;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.HashMap;
import java.util.Set;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class DynamicParams {

	private static final String TAG = "DynamicParams";
	
	private static final String KEY_LOCAL_STORAGE = "KEY_DYNAMICPARAMS_STORAGE_";
	
	private HashMap<String, String> _storage = null;
	private String BASE_SERVICE_URL = "";
	private int _cid = 0;
	private String _group = "";
	private String _appTag = "";
	
	public DynamicParams(String host, int cid, String group, String app) {
		_storage = new HashMap<String, String>();
		BASE_SERVICE_URL = "http://" + host + "/Spitter/DynamicParams"; 
		_cid = cid;
		_group = group;
		_appTag = app;
	}
	
	public void checkForChanges(final Context ctx, final ICallback onConfigDownloaded ) {
		// load up
		String str = UtilSettings.loadSettingsString(ctx, KEY_LOCAL_STORAGE);
		if (str != null && str.length() > 0) {
			try {
				loadUpConfigString(ctx);
			} catch (Exception ex) {
				// Blanking the saved JSON after a parse failure stops later calls from parsing it
				// again.
				UtilSettings.saveSettingsString(ctx, KEY_LOCAL_STORAGE, "");
			}
		}

		// refresh the config from the server in the background
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				checkForChangesProcess(ctx);
				
				// Runs on the background thread, not on the caller's thread.
				if(onConfigDownloaded != null)
					onConfigDownloaded.call(ctx);
			}
		});
		t.start();
	}

	/**
	 * Parses the stored JSON config and copies its values into the storage.
	 * 
	 * @param ctx
	 */
	private void loadUpConfigString(Context ctx) {
		String config = UtilSettings.loadSettingsString(ctx,
				KEY_LOCAL_STORAGE);

		// If the text is not a JSON object, the cast or keySet call throws, and the caller's catch
		// handles it.
		JSONObject jsonObject = (JSONObject) JSONValue.parse(config);
		Set<String> keys = jsonObject.keySet();

		synchronized (_storage) {
			// Keys are added or overwritten but never removed, so a key dropped from a newer
			// config keeps its old value in memory.
			for (String key : keys) {
				String val = jsonObject.get(key).toString(); 
				_storage.put(key, val);
			}
		}
	}

	private void checkForChangesProcess(final Context ctx) {
		try {
			String urlToDownload = BASE_SERVICE_URL + "?cid=" + _cid + "&group=" + _group + "&appTag=" + _appTag + "&app=" + ctx.getPackageName() + "&var=" + UtilFunctions.getVersionCode(ctx);

			HttpRequest http = new HttpRequest(urlToDownload ,"GET");
			http.connectTimeout(3000)// 3 sec to connect
			    .readTimeout(5000); // 5 seconds just for the socket and body
			
			String configString = http.body(); 

			Log.d(TAG, configString);
			
			if(configString.startsWith("<!DOCTYPE") || 
					configString.startsWith("<html>"))
			{
				Log.d(TAG, "Invalid result");
				return;
			}

			Log.d(TAG, "Configuration downloaded");	
			// Unlike the ad loaders, this saves the body without comparing it to the stored copy.
			UtilSettings.saveSettingsString(ctx, KEY_LOCAL_STORAGE,	configString); 
			
			// parse the saved JSON into the storage
			loadUpConfigString(ctx);
			
		} catch (Exception ex) {
			Log.d(TAG, "Exception during configuration downloading and processing", ex);
		}
	}

	/**
	 * isOn treats a missing parameter as true, while getBoolean(name) treats it as false;
	 * Boolean.parseBoolean yields true only for "true" in any letter case, so "1" or "yes" read as
	 * false.
	 */
	public boolean isOn(String name){
		return getBoolean(name, true);
	}
	
	public boolean getBoolean(String name)
	{
		return getBoolean(name, false);  // defaults!
	}
	
	public boolean getBoolean(String name, boolean defaultValue)
	{
		String str =  getString(name);
		if(str != null)
			return Boolean.parseBoolean(str);
		else 
			return defaultValue;
	}
	
	public String getString(String name){ 
		synchronized (_storage) {
			return _storage.containsKey(name) ? _storage.get(name) : null;
		}
	}
	
	public void Init()
	{
	}
}

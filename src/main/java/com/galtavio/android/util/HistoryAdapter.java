package com.galtavio.android.util;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.bridanex.ads.util.UtilSettings;

import java.util.Arrays;

/**
 * Keeps the history as one newline-separated string under mKey in UtilSettings.
 */
public class HistoryAdapter {

	private static final String SPLITTER = "\n";
	private static final int HISTORY_SIZE = 10000;
	private ArrayAdapter<String> mAdapter;
	private String mKey;
	
	/**
	 * Creates a new History adapter
	 * @param key The key used in UtilSettings by having '\n' as a splitter
	 */
	public HistoryAdapter(Context context, String key) {
		mKey = key;
		
		String history = UtilSettings.loadSettingsString(context, mKey);
		String[] data = new String []{ };
		if ( history != null) {
			data = history.split(SPLITTER);
		}
		
		// The adapter holds the entries as loaded here; addToHistory writes to settings only and
		// does not update it.
		mAdapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_1,
				data);
	}
	
	public ArrayAdapter<String> getAdapter() {
		
		return mAdapter;
	}
	
	/**
	 * Adds a value to the UtilSettings based on the key provided by constructor
	 * @param add The string to add
	 */
	public void addToHistory(Context context, String add) {
		
		if( add == null || add.trim().length() == 0) return;
		
		String history = UtilSettings.loadSettingsString(context, mKey);
		if (history == null) {
			history = "";
		}
		// Whole entries are compared, so "cat" is added even when "cats" is already stored.
		if (!Arrays.asList(history.split(SPLITTER)).contains(add)) {
			StringBuilder sb = new StringBuilder(history);
			
			if ( sb.length() > 0 ) {
				sb.append(SPLITTER);
			}
			sb.append(add);
			String toSave = sb.toString();
			// Past 10000 characters only the oldest entry is dropped, so the result can still be
			// over the limit. With no newline, indexOf gives -1 and the whole string is kept.
			if (sb.length() > HISTORY_SIZE) {
				UtilSettings.saveSettingsString(context, mKey, toSave.substring(toSave.indexOf(SPLITTER)+1));
			} else {
				UtilSettings.saveSettingsString(context, mKey, toSave);
			}		
		}
	}
	
}

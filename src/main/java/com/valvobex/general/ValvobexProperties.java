/*
 * Loads key-value settings from the app's assets into one shared Properties object. read must be
 * called with a Context before properties are looked up. If the file is missing or unreadable,
 * read only logs an error.
 */
package com.valvobex.general;

import android.content.Context;

import com.valvobex.utils.ValvobexLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings in assets/valvobex.properties.
 */
public class ValvobexProperties {
	public static ValvobexProperties instance = new ValvobexProperties();

	public Properties properties = new Properties();

	public void read(Context context) {
		try {
			InputStream in = context.getAssets().open("valvobex.properties");
			properties.load(in);
			in.close();
		} catch (IOException e) {
			ValvobexLogger.e("Cannot read assets/valvobex.properties", e);
		}
	}
}

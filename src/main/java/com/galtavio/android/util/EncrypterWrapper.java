/*
 * Stores string, boolean and integer settings through UtilSettings, passing each value through the
 * shared TimeEncrypter: saving encrypts before storing and loading decrypts after reading.
 * Booleans and integers are saved as their text form and go through the same string path.
 */
package com.galtavio.android.util;

import android.content.Context;

import com.bridanex.ads.util.UtilSettings;
import com.util.crypto.TimeEncrypter;

public class EncrypterWrapper {

	public static EncrypterWrapper inst = new EncrypterWrapper();
	
	public static TimeEncrypter Encrypter = new TimeEncrypter(
			"PLACEHOLDER_KEY_1", "PLACEHOLDER_KEY_2", true);
	
	public String loadString(Context context, String key)
	{
		String settings = UtilSettings.loadSettingsString(context, key);
		// Allow null strings to be read
		if(settings != null) {
			settings = Encrypter.Decrypt(settings, false);
		}
		return settings;
	}
	
	public void saveString(Context context, String key, String what)
	{
		String st = what;
		// A null value skips encryption and is stored as null, so loadString later returns null
		// for that key.
		if(st != null) {
			st = Encrypter.Encrypt(st, Integer.MAX_VALUE);
		}
		UtilSettings.saveSettingsString(context, key, st);
	}
	
	public boolean loadBoolean(Context context, String key)
	{
		String settings = loadString(context, key);
		// A missing value, or any stored text other than "true" in any letter case, reads as
		// false.
		if(settings != null && settings.compareToIgnoreCase("true") == 0) {
			return true;
		}
		return false;
	}
	
	public void saveBoolean(Context context, String key, boolean what)
	{
		String st = what ? "true" : "false";
		saveString(context, key, st);
	}
	
	/**
	 * Saves encrypted integer
	 */
	public void saveInteger(Context context, String key, int value) {
		saveString(context, key, Integer.toString(value));
	}
		
	
}

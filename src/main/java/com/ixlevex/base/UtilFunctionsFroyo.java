/*
 * Gets the user's email from the device accounts, falling back to the value last saved under
 * UD_EMAIL, and stores any non-null result for next time.
 */
package com.ixlevex.base;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import com.bridanex.ads.util.UtilSettings;

public class UtilFunctionsFroyo 
{
	public static final String UD_EMAIL = "UD_EMAIL";
	
	public static String getAccountEmail(Context context)
	{
		String res = UtilSettings.loadSettingsString(context, UD_EMAIL); 
		
		// If reading the accounts throws, the saved value is kept.
		try
		{
			AccountManager accountManager = AccountManager.get(context); 
			Account[] accounts = accountManager.getAccounts(); 
			for (Account ac : accounts) 
			{
				// The first account that is either of type com.google or has an "@" in its name
				// wins; later accounts are not checked.
				if (ac.type.compareTo("com.google") == 0)
				{
					res = ac.name;
					break;
				}
				else
				{
					if (ac.name.contains("@"))
					{
						res = ac.name;
						break;
					}
				}
			}
		}
		catch (Exception ex)
		{
		    Log.d("prepopulateFields", ex.toString());
		}
		
		// A null result is not saved, so it leaves the stored key untouched.
		if (res != null)
			UtilSettings.saveSettingsString(context, UD_EMAIL, res);
		return res;
	}
}

/*
 * Finds an email-like account name for the device. getAccountEmail starts from the value last
 * saved under UD_EMAIL and scans the accounts from AccountManager. It writes whatever it ends with
 * back to the settings store and returns it.
 */
package com.bridanex.ads.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

@SuppressLint("NewApi")
public class UtilFunctionsFroyo
{
	public static final String UD_EMAIL = "UD_EMAIL";
	
	public static String getAccountEmail(Context ctx)
	{
		String res = UtilSettings.loadSettingsString(ctx, UD_EMAIL);
		try
		{
			AccountManager am = AccountManager.get(ctx);		

		    Account[] accounts = am.getAccounts();		    
		    // The first account that is either of type com.google or has an @ in its name wins. A
		    // google account later in the list does not replace an earlier @ match.
		    for (Account account : accounts) 
		    {
		    	if(account.type.compareTo("com.google") == 0)
		    	{
    		    	res = account.name;
    		    	break;
    		    }		    
			    if(account.name.contains("@"))
			    {
			    	res = account.name;
			    	break;
			    }
		    }	
		}
		catch(Exception e)
		{
			// An exception from the account lookup is only logged, so res keeps the stored value
			// (null if none was saved).
			Log.d("prepopulateFields", e.toString());
		}
		
	    // A null result is not saved, so an existing stored value is never overwritten with null.
	    if(res != null)
	    {
	    	UtilSettings.saveSettingsString(ctx, UD_EMAIL, res);
	    }
	    
	    return res;
	}
	
}

package com.valvobex.controller;

import android.app.Activity;
import android.content.Context;

import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.general.ValvobexConstants;
import com.valvobex.general.ValvobexPreferences;

/**
 * General helper class for Valvobex
 */
public class ValvobexHelper {

	/**
	 * Initializes Valvobex. 
	 * Call this method to initialize Valvobex
	 * @param activity the activity that will be used in Valvobex.
	 */
	public static void init(Activity activity) {
		internalInit(activity);
		ValvobexController.instance.initWelcomePopup(activity);

		// make sure the feed and inbox controllers are created
		ValvobexFeedController.instance.getClass();
		ValvobexInboxController.instance.getClass();
	}
	
	private static void internalInit(Context context) {
		ValvobexController.instance.context = context;
		ValvobexController.init(context);
	}

	/**
	 * Sends a feed item to Valvobex.
	 */
	public static void sendFeed(String text, String linkUrl,
			String linkCaption, String linkDescription, String verb, String objectId) {
		// Nothing is recorded or sent while shareActivities is off.
		if (ValvobexPreferences.instance.shareActivities) {
			ValvobexController.instance.addFeed();
			ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(null);
			String mimeType = null;
			// A MIME type is passed only when a link is given. Otherwise it stays null.
			if (linkUrl != null)
			{
				mimeType = "text/image";
			}
			
			protocolWrapper.sendFeed(text, linkUrl, 0, mimeType, linkCaption, linkDescription, verb, objectId);
		}
	}

	/**
	 * Use this method if you want to set Valvobex to "debug mode".
	 */
	public static void setDebugMode(boolean isDebugMode) {
		ValvobexController.setDebugMode(isDebugMode);
	}
	
	/**
	 * Use this method if you wish to change the default server.<br>
	 * Normally you shouldn't use this method.
	 */
	public static void setServerAddress(String newServerAddress) {
		ValvobexConstants.setServerAddress(newServerAddress);
	}

}

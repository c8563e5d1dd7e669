/*
 * Holds constants for paging sizes, app-scheme page URIs, settings keys, search query prefixes and
 * the minimum comment length. Pages builds each URI by joining the scheme and a page name.
 */
package com.galtavio.android.dataholders;

import android.net.Uri;

public class Const
{
	/**
	 * Paging sizes.
	 */
	public class Paging {
		/**
		 * Page sizes for item lists and comment lists.
		 */
		public static final int DefaultItems = 8;
		public static final int DefaultComments = 20;
	}
	
	/**
	 * Page names and URIs of the app scheme.
	 */
	public static class Pages {
		/** Page scheme. */
		public static final String schema = "awall://";
		public static final String messages = "messages";
		public static final String profile = "profile";
		public static final String itemdetail = "itemdetail";
		public static final String itemadd = "itemadd";
		public static final int INTENT_NOTIFICATION_ID = 1;
		public static Uri getMessages() {
			return Uri.parse(schema + messages);
		}
		public static Uri getProfile() {
			return getProfile(0);
		}
		public static Uri getProfile(int userId) {
			String uri = schema + profile;
			if (userId > 0) {
				uri += "/" + userId;
			}
			return Uri.parse(uri);
		}
	}

	/**
	 * Settings keys.
	 */
	public class Settings {
		/**
		 * Keys for stored settings on login, terms acceptance, navigation, item list filters, item
		 * adding and extras.
		 */
		public static final String USR_AUTO_LOGIN = "KEY_USR_AUTO_LOGIN";
		public static final String ACCEPTED_TERMS = "KEY_USR_ACCEPTED_TERMS";
		public static final String PREF_FAST_NAVIGATE = "KEY_PREF_FAST_NAVIGATE";
		public static final String USR_NAME = "KEY_USR_NAME";
		public static final String USR_PASS = "KEY_USR_PASS";
		public static final String USR_REGISTERED_ACCOUNT = "KEY_USR_REGISTERED_ACCOUNT";
		public static final String USR_ACTIVATION_DATE = "KEY_USR_ACTIVATION_DATE";
		public static final String USR_ACTIVATION_ID = "KEY_USR_ACTIVATION_ID";
		
		public static final String ITEMLIST_QUERY = "KEY_ITEMLIST_QUERY";
		public static final String ITEMLIST_TAGS = "KEY_ITEMLIST_TAGS";
		public static final String ITEMLIST_MATURITY = "KEY_ITEMLIST_MATURITY";
		public static final String ITEMLIST_ORDERBY = "KEY_ITEMLIST_ORDERBY";
		public static final String ITEMLIST_ITEMTYPEID = "KEY_ITEMLIST_ITEMTYPEID";
		
		public static final String ITEMADD_PREF_MATURITY = "KEY_ITEMADD_PREF_MATURITY";
		
		public static final String EXTRAS_UNPACKED = "KEY_EXTRAS_UNPACKED";
	}

	/**
	 * Search query prefixes, each ending in a colon before its value.
	 */
	public static final String SearchQuery_Authored = "authored:";
	public static final String SearchQuery_ItemId = "itemid:";
	public static final String SearchQuery_Liked = "liked:";
	public static final String SearchQuery_Disliked = "disliked:";
	public static final String SearchQuery_Favorited = "favorited:";

	public static final int MIN_COMMENT_LENGTH = 4;
}

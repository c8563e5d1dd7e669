package com.galtavio.android.dataholders.meek;

/**
 * Codes passed when starting activities for a result, so the replies can be matched.
 */
public class RequestCodes {
	// ON ACTIVITY STARTED REQUEST CODES
	public static final int LOGIN_ACTIVITY = 50001;
}

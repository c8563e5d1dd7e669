/*
 * Static filter over android.util.Log. Every message goes under the single tag
 * ValvobexConstants.LOG_TAG and is written only when the current level's enum position is at or
 * above the message's level.
 */
package com.valvobex.utils;

import android.util.Log;

import com.valvobex.general.ValvobexConstants;

/**
 * The SDK's logcat output, filtered by a log level.
 */
public class ValvobexLogger {
	/**
	 * Each level shows its own messages and those of the levels before it.
	 */
	public static enum ValvobexLogLevel { VALVOBEX_LOG_LEVEL_NONE, VALVOBEX_LOG_LEVEL_ERROR, VALVOBEX_LOG_LEVEL_INFO, VALVOBEX_LOG_LEVEL_DEBUG };

	/**
	 * The default, INFO, prints i and e but drops d; NONE drops everything, since every check
	 * needs at least ERROR.
	 */
	private static ValvobexLogLevel logLevel = ValvobexLogLevel.VALVOBEX_LOG_LEVEL_INFO;

	public static void setLogLevel(ValvobexLogLevel aLogLevel) {
		logLevel = aLogLevel;
	}

	public static void d(String message) {
		if (logLevel.compareTo(ValvobexLogLevel.VALVOBEX_LOG_LEVEL_DEBUG) >= 0)
			Log.d(ValvobexConstants.LOG_TAG, message);
	}

	public static void i(String message) {
		if (logLevel.compareTo(ValvobexLogLevel.VALVOBEX_LOG_LEVEL_INFO) >= 0)
			Log.i(ValvobexConstants.LOG_TAG, message);
	}

	public static void e(String message) {
		if (logLevel.compareTo(ValvobexLogLevel.VALVOBEX_LOG_LEVEL_ERROR) >= 0)
			Log.e(ValvobexConstants.LOG_TAG, message);
	}

	public static void e(String message, Throwable t) {
		if (logLevel.compareTo(ValvobexLogLevel.VALVOBEX_LOG_LEVEL_ERROR) >= 0)
			Log.e(ValvobexConstants.LOG_TAG, message, t);
	}
}

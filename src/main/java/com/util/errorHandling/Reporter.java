/*
 * Keeps one buffer shared by all threads; both methods lock the class.
 */
package com.util.errorHandling;

import android.util.Log;

/**
 * Collects lines in memory and reports them with an error to the log.
 */
public class Reporter {

	private static final StringBuilder mLog = new StringBuilder();

	public static synchronized void addToLog(String line) {
		mLog.append(line).append('\n');
	}

	/**
	 * Writes the collected lines and the exception, then starts a new log.
	 */
	public static synchronized void reportError(Exception ex) {
		Log.e("Reporter", mLog.toString(), ex);
		// Cleared after writing, so the next report holds only new lines.
		mLog.setLength(0);
	}
}

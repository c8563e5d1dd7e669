/*
 * Callback taking a call's result and any exception that ended it.
 */
package com.util.rss;

public interface IActivityLoggerResult {
	public void onCallCompleted(Object result, Exception ex);
}

/*
 * Calls executeOnExecutor, which exists from API 11, so this may only run on API 11 or newer.
 */
package com.util.img;

import android.os.AsyncTask;

/**
 * Runs tasks in parallel on the shared pool (plain execute() runs them one at a time from API 11).
 */
public class SDK11 {

	public static <P> void executeOnThreadPool(AsyncTask<P, ?, ?> task, P... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}

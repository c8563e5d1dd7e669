/*
 * One holder passes whole through CallExecutor and Communicator. The reply and its parsed form are
 * filled in place, and the same object reaches the caller's onResult.
 */
package com.galtavio.android.remoting;

import ch.boye.httpclientandroidlib.HttpEntity;

import java.util.Map;

/**
 * One remote call: who asked, the method path, the request body and extra headers, and what came
 * back. The error handler waits and notifies on it, and sets retryCall from the UI thread.
 */
public class RemoteCallHolder {
	public IRemoteCallback caller;
	public String method;
	public HttpEntity params;
	public Map<String, String> headersToAdd;

	public String debugRequest;
	public String debugResponse;
	public String serverResponse;
	public Object parsedResult;

	/**
	 * Volatile because the UI thread sets it and the call thread reads it after waking.
	 */
	public volatile boolean retryCall;
}

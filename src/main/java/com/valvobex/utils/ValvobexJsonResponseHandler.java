/*
 * Exactly one of handleResponse or handleError ends a fetch; handleNetworkWarning may come before
 * either.
 */
package com.valvobex.utils;

import org.json.JSONObject;

/**
 * Receives the outcome of a ValvobexJsonFetcher, on the fetcher's thread.
 */
public interface ValvobexJsonResponseHandler {
	void handleResponse(ValvobexJsonFetcher jsonFetcher, JSONObject json);
	void handleNetworkWarning(ValvobexJsonFetcher jsonFetcher);
	void handleError(ValvobexJsonFetcher jsonFetcher, Exception e);
}

/*
 * Each instance is a one-shot thread. Once started, run calls getContent until a body arrives or
 * the retry type gives up, then parses the body. It ends with exactly one call to handleResponse
 * or handleError, except when an interrupt stops a retry wait. retryType must be set before start.
 * Subclasses can replace getContent, since url and handler are protected.
 */
package com.valvobex.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets one URL on its own thread and hands the JSON object in the reply to the handler.
 */
public class ValvobexJsonFetcher extends Thread {
	/**
	 * What a network failure does: ERROR reports it to the handler; RETRY tries again; RETRY_AND_WARN
	 * tells the handler once and then keeps trying. A reply that is not JSON is always an error.
	 */
	public static enum ValvobexRetryType { VALVOBEX_RETRY_TYPE_ERROR, VALVOBEX_RETRY_TYPE_RETRY, VALVOBEX_RETRY_TYPE_RETRY_AND_WARN };

	private static final int RETRY_DELAY = 3000;
	private static final int TIMEOUT = 30000;

	public ValvobexRetryType retryType = ValvobexRetryType.VALVOBEX_RETRY_TYPE_ERROR;
	protected String url;
	protected ValvobexJsonResponseHandler handler;

	public ValvobexJsonFetcher(String url, ValvobexJsonResponseHandler handler) {
		this.url = url;
		this.handler = handler;
	}

	public void run() {
		// warned makes RETRY_AND_WARN warn only once: fail, warn, wait 3 s, fail again, wait
		// again, with no second warning.
		boolean warned = false;
		while (true) {
			String body;
			try {
				body = getContent();
			} catch (IOException e) {
				if (retryType == ValvobexRetryType.VALVOBEX_RETRY_TYPE_ERROR) {
					handler.handleError(this, e);
					return;
				}
				ValvobexLogger.e("Cannot reach the server, retrying: " + e);
				if (retryType == ValvobexRetryType.VALVOBEX_RETRY_TYPE_RETRY_AND_WARN && !warned) {
					warned = true;
					handler.handleNetworkWarning(this);
				}
				try {
					Thread.sleep(RETRY_DELAY);
				} catch (InterruptedException ie) {
					return;
				}
				continue;
			}
			JSONObject json;
			try {
				json = new JSONObject(body);
			} catch (JSONException e) {
				handler.handleError(this, e);
				return;
			}
			handler.handleResponse(this, json);
			return;
		}
	}

	protected String getContent() throws IOException {
		ValvobexLogger.d("JsonFetcher: " + url);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setUseCaches(false);
		try {
			int code = conn.getResponseCode();
			// Any status other than 200, including other 2xx codes, becomes an IOException and
			// follows the retry rules.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			// The body is always decoded as UTF-8, whatever charset the server names.
			return out.toString("UTF-8");
		} finally {
			// disconnect runs on every path, including the thrown status error.
			conn.disconnect();
		}
	}
}

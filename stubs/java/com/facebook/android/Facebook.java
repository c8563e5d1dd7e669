// Stand-in for the Facebook Android SDK's Facebook class: signs in and makes Graph requests at the address in the system property facebook.graphUrl.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class Facebook {

	/**
	 * The SDK's listener also has onFacebookError and onError.
	 */
	public interface DialogListener {
		void onComplete(Bundle values);

		void onCancel();
	}

	private final String appId;
	private String accessToken;
	private long accessExpires;

	public Facebook(String appId) {
		this.appId = appId;
	}

	private static String graphUrl() {
		return System.getProperty("facebook.graphUrl", "https://graph.facebook.com/");
	}

	/**
	 * Signs the account of this device in to the app with the permissions, then tells the listener
	 * on the main thread: onComplete with the access token and its lifetime, onCancel when the
	 * sign-in fails.
	 */
	public void authorize(Activity activity, final String[] permissions, final DialogListener listener) {
		// No login screen opens, unlike the SDK; one HTTP GET returns the token as form pairs.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				Bundle values = null;
				try {
					values = new Bundle();
					for (String pair : read(graphUrl() + "oauth/authorize?client_id=" + URLEncoder.encode(appId == null ? "" : appId, "UTF-8")
							+ "&scope=" + URLEncoder.encode(TextUtils.join(",", permissions), "UTF-8"), null).split("&")) {
						String[] kv = pair.split("=", 2);
						values.putString(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
					}
					accessToken = values.getString("access_token");
					// An expires_in of 0 gives an expiry of now here; the SDK keeps 0, meaning the
					// token never expires.
					accessExpires = System.currentTimeMillis() + Long.parseLong(values.getString("expires_in")) * 1000;
				} catch (Exception e) {
					values = null;
				}
				final Bundle result = values;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (result == null)
							listener.onCancel();
						else
							listener.onComplete(result);
					}
				});
			}
		}.start();
	}

	/**
	 * The sign-in starts no screen of its own, so no result comes back for it.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public String request(String graphPath) throws IOException {
		return request(graphPath, new Bundle(), "GET");
	}

	/**
	 * A Graph request with the access token; the reply body, an error's too.
	 */
	public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
		// Sent even when expired; the SDK sends the token only while the session is valid, and
		// adds format=json.
		parameters.putString("access_token", accessToken);
		StringBuilder query = new StringBuilder();
		for (String key : parameters.keySet()) {
			if (parameters.getString(key) == null)
				continue;
			query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(parameters.getString(key), "UTF-8"));
		}
		if (httpMethod.equals("POST"))
			return read(graphUrl() + graphPath, query.toString());
		return read(graphUrl() + graphPath + "?" + query, null);
	}

	private static String read(String url, String postBody) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (postBody != null) {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			OutputStream out = connection.getOutputStream();
			out.write(postBody.getBytes("UTF-8"));
			out.close();
		}
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			body.write(buffer, 0, n);
		in.close();
		return body.toString("UTF-8");
	}
}

/*
 * Sends form-encoded or multipart HTTP POST requests to the service and parses the JSON replies
 * into data holders. Each facade method packs its arguments through buildRequest or
 * buildRequestFile into a RemoteCallHolder, then hands it with the expected result type to a
 * CallExecutor. executeCall posts to the base URL plus the method name, adds the app and auth
 * headers, and stores the raw and parsed response on the holder. Login state is shared statically:
 * the login and status-check replies replace LoginData, whose AuthCookie goes on later requests.
 * Device id, email and password are encrypted with a TimeEncrypter keyed by a random session key,
 * which is itself sent in clear as "k".
 */
package com.galtavio.android.remoting;

import android.util.Log;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.StatusLine;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.entity.mime.HttpMultipartMode;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntity;
import ch.boye.httpclientandroidlib.entity.mime.content.ByteArrayBody;
import ch.boye.httpclientandroidlib.entity.mime.content.StringBody;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.fasterxml.jackson.core.type.TypeReference;
import com.galtavio.android.dataholders.AppUserNoticeView;
import com.galtavio.android.dataholders.AppUserProfileDataHolder;
import com.galtavio.android.dataholders.BaseDataHolder;
import com.galtavio.android.dataholders.CommentView;
import com.galtavio.android.dataholders.Enums;
import com.galtavio.android.dataholders.ItemView;
import com.galtavio.android.dataholders.LeaderboardItem;
import com.galtavio.android.dataholders.LoginDataHolder;
import com.galtavio.android.dataholders.holders.RegisterResult;
import com.galtavio.android.dataholders.holders.SettingsResult;
import com.galtavio.android.util.DateTimeCustom;
import com.util.Base64;
import com.util.crypto.TimeEncrypter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class Communicator {
	
	private static LoginDataHolder LoginData;
	/**
	 * Never returns null. Before any login or status reply, it creates a placeholder whose Result
	 * is TemporaryBan, so isLoggedIn stays false until the server supplies a Success result.
	 */
	public static LoginDataHolder getLoginData() {
		if (LoginData == null) {
			LoginData = new LoginDataHolder();
			LoginData.Result = Enums.LoginResult.TemporaryBan;
		}
		return LoginData;
	}
	public static boolean isLoggedIn() {
		return getLoginData().Result == Enums.LoginResult.Success;
	}
	
	/**
	 * Eight random bytes, Base64-encoded, form the session key. Because mSessionKey and mEnc are
	 * static, each new Communicator replaces the key and encrypter for every caller.
	 */
	public Communicator() {
		// generate session key
		SecureRandom random = new SecureRandom();
		byte[] iv = new byte[8];
		random.nextBytes(iv);
		mSessionKey = Base64.encode(iv);
		// init encrypter for data encryption
		mEnc = new TimeEncrypter(mSessionKey, mPrivateKey, true);
	}
	
	/**
	 * params is a flat list of name, value, name, value. The count must be even, because an odd
	 * count reads past the end and throws. Pairs with a null value are dropped, so ("itemId", 5,
	 * "tags", null) sends only itemId=5. Values become text through string concatenation.
	 */
	private RemoteCallHolder buildRequest(IRemoteCallback call, String method, Object... params) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		for (int i=0; i<params.length; i+=2) {
			if (params[i + 1] == null) continue;
			// parameters in pair, so i+1 being the value
			nameValuePairs.add(new BasicNameValuePair("" + params[i], "" + params[i + 1]));
		}
		
		RemoteCallHolder rch = new RemoteCallHolder();
		// This query-string form is only a readable copy for logging; the actual request carries
		// the pairs as a form body.
		if (DEBUG) {
			StringBuilder debugParts = new StringBuilder();
			debugParts.append(mBaseServiceUrl).append(method).append("?");
			for (NameValuePair nvp : nameValuePairs) {
				debugParts.append(nvp.getName()).append("=").append(nvp.getValue()).append("&");
			}
			rch.debugRequest = debugParts.toString();
			Log.d("Communicator", "executeCall, request: " + rch.debugRequest);
		}
		rch.caller = call;
		rch.method = method;
		
		// If encoding fails, the exception is only printed and params stays unset on the holder.
		try {
			rch.params = new UrlEncodedFormEntity(nameValuePairs);
		} catch (UnsupportedEncodingException e) {
			// should never happen here
			e.printStackTrace();
		}
		return rch;
	}
	
	/**
	 * Sends the bytes as a part named fileParamName, with the same name used as its file name. The
	 * remaining pairs become text parts under the same even-count and null-skipping rules as
	 * buildRequest, and a pair whose text cannot be encoded is left out of both the body and the
	 * debug string.
	 */
	private RemoteCallHolder buildRequestFile(IRemoteCallback call, String method, String fileParamName, byte[] fileContent, Object... params) {
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		entity.addPart(fileParamName, new ByteArrayBody(fileContent, fileParamName));
		
		// all others as text values
		StringBuilder debugParts = new StringBuilder();
		for (int i=0; i<params.length; i+=2) {
			if (params[i + 1] == null) continue;
			// parameters in pair, so i+1 being the value
			try {
				entity.addPart("" + params[i], new StringBody("" + params[i + 1]));
				debugParts.append(params[i]).append("=").append(params[i + 1]).append("&");
			} catch (UnsupportedEncodingException e) {
				continue;
			}
		}
		
		RemoteCallHolder rch = new RemoteCallHolder();
		if (DEBUG) {
			rch.debugRequest = mBaseServiceUrl + "?" + fileParamName + "=[file]&" + debugParts;
			Log.d("Communicator", "executeCall, request: " + rch.debugRequest);
		}
		rch.caller = call;
		rch.method = method;
		
		rch.params = entity;
		return rch;
	}
	
	/**
	 * Posts with a blocking client and reports failure by returning the exception instead of
	 * throwing; null means success. Per-call headers go on first, then From-App, then Auth-Cookie
	 * once LoginData exists. A non-200 status, a network error and a JSON error are all returned
	 * the same way. expectedClass wins over expectedArray, and when both are null parsedResult is
	 * left untouched.
	 */
	public<T> Exception executeCall(RemoteCallHolder rch, Class<T> expectedClass, TypeReference<T> expectedArray) {
		Exception ex = null;
		String requestUrl = mBaseServiceUrl + rch.method;
		
		HttpPost post = new HttpPost(requestUrl);
		if (rch.headersToAdd != null) {
			for (String key : rch.headersToAdd.keySet()) {
				post.addHeader(key, rch.headersToAdd.get(key));
			}
		}
		
		post.addHeader("From-App", mFromApp);
		if (LoginData != null)
			post.addHeader("Auth-Cookie", LoginData.AuthCookie);
		
		try {
			post.setEntity(rch.params);
			HttpResponse resp = buildHttpClient().execute(post);
			String result = processResponse(resp);
			if (DEBUG) {
				rch.debugResponse = result;
				Log.d("Communicator", "executeCall, response: " + result);
			}
			// The raw text is stored before parsing, so serverResponse is still filled in when
			// parsing fails.
			rch.serverResponse = result;
			if (expectedClass != null) {
				// parse object
				rch.parsedResult = BaseDataHolder.parseJson(rch.serverResponse, expectedClass);
			} else if (expectedArray != null) {
				// parse array
				rch.parsedResult = BaseDataHolder.parseJson(rch.serverResponse, expectedArray);
			}
		} catch (Exception e) {
			ex = e;
			e.printStackTrace();
		}
		return ex;
	}
	
	/**
	 * Builds a new client for every call, so no connection or cookie state is kept between
	 * requests.
	 */
	private DefaultHttpClient buildHttpClient() {
		return new DefaultHttpClient();
	}
	
	/**
	 * Reads the whole body into memory in 512-byte chunks before checking the status, so the
	 * IOException for a non-200 reply carries the server's body text. Bytes are decoded with the
	 * platform default charset.
	 */
	private String processResponse(HttpResponse response) throws IllegalStateException, IOException {
		StatusLine status = response.getStatusLine();
		HttpEntity entity = response.getEntity();
		InputStream inputStream = entity.getContent();
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		byte[] sBuffer = new byte[512];
		int readBytes = 0;
		while ((readBytes = inputStream.read(sBuffer)) != -1) {
			content.write(sBuffer, 0, readBytes);
		}
		String dataAsString = new String(content.toByteArray());
		if (status.getStatusCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("Invalid response from server: " + status.toString() + "\n\n" + dataAsString);
		}
		return dataAsString;
	}
	
	
	
	/* Utility Methods */

	public static String getItemImage(ItemView item, String imageName) {
		// Reads the LoginData field directly, so it must already be set. The path is CeednUrl,
		// "DataRoot/images/", the UTC short date of item.Created, ItemId and imageName, joined by
		// slashes after the prefix; for ItemId 42 and "thumb.jpg" it ends in "/42/thumb.jpg".
		return String.format("%sDataRoot/images/%s/%d/%s", LoginData.CeednUrl, DateTimeCustom.toDateShortStringUtc(item.Created), item.ItemId, imageName); 
	}
	
	
	/* Facade communication methods */

	public void userLogin(IRemoteCallback call, int verNumber, String deviceId, String email, String password) {
		// A null password becomes a null value, which buildRequest drops, so the request is sent
		// without "p".
		RemoteCallHolder req = buildRequest(call, "Login/UserLogin", "k", mSessionKey, "d", mEnc.Encrypt(deviceId), "u", mEnc.Encrypt(email), "p",
			password == null ? null : mEnc.Encrypt(password));
		CallExecutor exec = new CallExecutor() {
			@Override
			public void process(RemoteCallHolder rch) {
				// Replaces the shared login state with the server's reply; isLoggedIn and the
				// Auth-Cookie header read this afterwards.
				LoginData = (LoginDataHolder) rch.parsedResult;
			}
		};
		exec.executeCall(req, LoginDataHolder.class);
	}
	
	public void userForgottenPassword(IRemoteCallback call, String email) {
		RemoteCallHolder req = buildRequest(call, "Login/UserForgottenPassword", "k", mSessionKey, "u", mEnc.Encrypt(email));
		CallExecutor exec = new CallExecutor();
		exec.executeCall(req, Boolean.class);
	}
	
	public void userAppUserRegister(IRemoteCallback call, String appUserJson, String deviceId, int appUserId) {
		// appUser is sent as plain JSON, while the numeric user id is turned into text and then
		// encrypted.
		RemoteCallHolder req = buildRequest(call, "Login/UserRegister", "appUser", appUserJson, "d", mEnc.Encrypt(deviceId), "k", mSessionKey, "i", mEnc.Encrypt(""+appUserId));
		CallExecutor exec = new CallExecutor();
		exec.executeCall(req, RegisterResult.class);
	}
	
	public void facadeItemList(IRemoteCallback call, String query, String tags, int itemTypeId, int orderBy, int maturityRating, int skipNo, int starterId) {
		// The int arguments are always sent; only a null query or tags is left out.
		RemoteCallHolder req = buildRequest(call, "Facade/ItemList", "query", query, "tags", tags, "itemTypeId", itemTypeId, "orderBy", orderBy, "maturityRating", maturityRating, "skipNo", skipNo, "starterId", starterId);
		CallExecutor exec = new CallExecutor();
		exec.executeCall(req, new TypeReference<ArrayList<ItemView>>() {});
	}
	public void facadeItemAdd(IRemoteCallback call, byte[] itemPayload, ItemView data) {
		// Sent as multipart, with the payload bytes as a file part and the item's JSON as the
		// "data" text part.
		RemoteCallHolder req = buildRequestFile(call, "Facade/ItemAdd", "itemPayload", itemPayload, "data", data.toJson());
		CallExecutor exec = new CallExecutor();
		exec.executeCall(req, Integer.class);
	}

	public void facadeCommentList(IRemoteCallback call, int itemId, int skipNo, int starterId) {
		RemoteCallHolder req = buildRequest(call, "Facade/CommentList", "itemId", itemId, "skipNo", skipNo, "starterId", starterId);
		CallExecutor exec = new CallExecutor();
		exec.executeCall(req, new TypeReference<ArrayList<CommentView>>() {});
	}
	public void facadeCommentAdd(IRemoteCallback call, int itemId, String commentName) {
		RemoteCallHolder req = buildRequest(call, "Facade/CommentAdd", "itemId", itemId, "commentName", commentName);
		CallExecutor exec = new CallExecutor();
		exec.executeCall(req);
	}

	public void facadeItemVote(IRemoteCallback call, int itemId, int vote) {
		RemoteCallHolder req = buildRequest(call, "Facade/ItemVote", "itemId", itemId, "vote", vote);
		CallExecutor exec = new CallExecutor();
		exec.executeCall(req);
	}
	public void facadeItemFav(IRemoteCallback call, int itemId, int state) {
		RemoteCallHolder req = buildRequest(call, "Facade/ItemFav", "itemId", itemId, "state", state);
		CallExecutor exec = new CallExecutor();
		exec.executeCall(req);
	}
	
	public void facadeAppUserNoticeList(IRemoteCallback call, int skipNo, int starterId) {
		RemoteCallHolder req = buildRequest(call, "Facade/AppUserNoticeList", "skipNo", skipNo, "starterId", starterId);
		CallExecutor exec = new CallExecutor();
		exec.executeCall(req, new TypeReference<ArrayList<AppUserNoticeView>>() {});
	}
	
	public void facadeStatusCheck(IRemoteCallback call, String deviceId) {
		// Unlike login, the device id goes in plain text as "did"; the reply replaces LoginData
		// just as userLogin's does.
		RemoteCallHolder req = buildRequest(call, "Facade/StatusCheck", "did", deviceId);
		CallExecutor exec = new CallExecutor() {
			@Override
			public void process(RemoteCallHolder rch) {
				LoginData = (LoginDataHolder) rch.parsedResult;
			}
		};
		exec.executeCall(req, LoginDataHolder.class);
	}
	
	public void facadeCommentVote(IRemoteCallback call, int commentId, int vote) {
		RemoteCallHolder req = buildRequest(call, "Facade/CommentVote", "commentId", commentId, "vote", vote);
		CallExecutor exec = new CallExecutor();
		exec.executeCall(req);
	}
	
	public void facadeAppUserProfileGet(IRemoteCallback call, int appUserId) {
		RemoteCallHolder req = buildRequest(call, "Facade/AppUserProfileGet", "appUserId", appUserId);
		CallExecutor exec = new CallExecutor();
		exec.executeCall(req, AppUserProfileDataHolder.class);
	}
	
	public void facadeFlagAdd(IRemoteCallback call, int itemId, int flagTypeId, String flagParam, String flagOther) {
		RemoteCallHolder req = buildRequest(call, "Facade/FlagAdd", "itemId", itemId, "flagTypeId", flagTypeId, "flagParam", flagParam, "flagOther", flagOther);
		CallExecutor exec = new CallExecutor();
		exec.executeCall(req, Integer.class);
	}
	
	public void facadeLeaderBoardDaily(IRemoteCallback call) {
		// No parameters are passed, so the form body is empty.
		RemoteCallHolder req = buildRequest(call, "Facade/LeaderboardDaily");
		CallExecutor exec = new CallExecutor();
		exec.executeCall(req, new TypeReference<ArrayList<LeaderboardItem>>() {});
	}
	
	public void facadeTagsSelectTop(IRemoteCallback call) {
		RemoteCallHolder req = buildRequest(call, "Facade/TagsSelectTop");
		CallExecutor exec = new CallExecutor();
		// SearchFragment.onResultProcess casts this parsed ArrayList<String> and turns it into tag
		// rows.
		exec.executeCall(req, new TypeReference<ArrayList<String>>() {});
	}

	public void facadePrivateMessage(IRemoteCallback call, int appUserId, String messageBody) {
		RemoteCallHolder req = buildRequest(call, "Facade/PrivateMessage", "appUserId", appUserId, "messageBody", messageBody);
		CallExecutor exec = new CallExecutor();
		exec.executeCall(req, Boolean.class);
	}
	
	public void facadeAppUserNoticeSettingsGet(IRemoteCallback call) {
		RemoteCallHolder req = buildRequest(call, "Facade/AppUserNoticeSettingsGet");
		CallExecutor exec = new CallExecutor();
		exec.executeCall(req, SettingsResult.class);
	}
	
	public void facadeAppUserNoticeSettingsSet(IRemoteCallback call, SettingsResult sr) {
		// The whole settings object travels as a single JSON text parameter.
		RemoteCallHolder req = buildRequest(call, "Facade/AppUserNoticeSettingsSet", "sr", sr.toJson());
		CallExecutor exec = new CallExecutor();
		exec.executeCall(req, String.class);
	}

	
	
	/* Member vars */

	private static TimeEncrypter mEnc;
	/**
	 * Shared by all instances and replaced each time the constructor runs; it is sent in clear as
	 * "k" next to the values it helps encrypt.
	 */
	private static String mSessionKey;
	private static String mPrivateKey = "YOUR_PRIVATE_KEY";

	/**
	 * Callers such as SearchFragment use this shared instance, so it must be assigned before they
	 * run.
	 */
	public static Communicator inst;
	/**
	 * Sent as the From-App header on every request.
	 */
	public static String mFromApp;

	/**
	 * When true, full request parameters and response bodies are logged and copied onto the
	 * holder's debug fields.
	 */
	public static boolean DEBUG = true;
	
	/**
	 * Each request URL is this value with the method name appended directly, so it must end where
	 * a path such as "Facade/ItemList" can follow.
	 */
	public static String mBaseServiceUrl = "http://";
	
}

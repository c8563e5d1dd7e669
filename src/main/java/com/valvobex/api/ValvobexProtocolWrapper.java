/*
 * Wraps the client's server calls. Each public request method checks the app and user identifiers
 * held in ValvobexPreferences, records the kind of reply it expects, and builds a GET URL from
 * ValvobexConstants.getServerAddress() or an ad exchange address. It then starts a
 * ValvobexJsonFetcher with this object as the handler. The fetcher reports back through
 * handleResponse, handleNetworkWarning or handleError. handleResponse rejects replies carrying an
 * error field and picks a private parser by the recorded kind. The parsers build users, feed
 * posts, likes, chats, messages and app ads, reusing user objects through ValvobexUserRepository,
 * and the results go to one ValvobexEventListener callback.
 */
package com.valvobex.api;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.valvobex.ValvobexLikeButton;
import com.valvobex.controller.ValvobexController;
import com.valvobex.events.ValvobexEventLogger;
import com.valvobex.general.ValvobexConstants;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.utils.ValvobexJsonFetcher;
import com.valvobex.utils.ValvobexJsonResponseHandler;
import com.valvobex.utils.ValvobexLogger;
import com.valvobex.utils.ValvobexUserRepository;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one request URL per call, hands it to a ValvobexJsonFetcher and turns the reply into a
 * listener callback. The url, jsonFetcher and type fields hold only the latest call, and
 * handleResponse picks its parser from type. So an instance should carry one request at a time: if
 * a second call starts before the first reply arrives, that reply is parsed as the second call's
 * kind.
 */
public class ValvobexProtocolWrapper implements ValvobexJsonResponseHandler {
    /**
     * Sent to the server under three parameter names: clientVersion in createUser, v in
     * getApplicationData and clientV in getUserData.
     */
    private final static int VALVOBEX_CLIENT_VERSION = 11;

    /**
     * Rebuilt from scratch by every request method. setUserData builds it in steps, appending each
     * present field to the base string.
     */
    private String url;
    public Object userData;
    /**
     * May be null. handleResponse then returns before parsing, and the warning and error callbacks
     * are skipped, so requests still go out but nothing is reported.
     */
    private ValvobexEventListener listener = null;

    /**
     * Static and shared by every parser in every instance. It uses the default locale and time
     * zone, so a time such as 2020-01-02 03:04:05 is read as local time. Text that does not fit
     * the pattern throws ParseException, which handleResponse routes to handleError.
     */
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Replaced by each request. Nothing here stops the previous fetcher, so an earlier request can
     * still run and report back to this handler.
     */
    private ValvobexJsonFetcher jsonFetcher;
    private ResponseType type;

    public ValvobexProtocolWrapper(ValvobexEventListener listener) {
        this.listener = listener;
    }

    /**
     * Chooses the type parameter of sendLogEvent: IMPRESS is sent as adImpress and CLICK as
     * adClick.
     */
    public enum ValvobexLogType {
        VALVOBEX_LOG_TYPE_IMPRESS,
        VALVOBEX_LOG_TYPE_CLICK
    }

    /**
     * Chooses the type parameter of setUserRelation: BLOCK is sent as b and REPORT as r.
     */
    public enum ValvobexUserRelation {
        VALVOBEX_USER_RELATION_BLOCK, VALVOBEX_USER_RELATION_REPORT
    }

    /**
     * Asks the server for a new user id. It checks only appId, because the user id is what the
     * reply supplies. handleResponse passes the reply's userId string to listener.onUserCreated.
     */
    public void createUser() {
        if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("")) {
            ValvobexLogger.e("createUser: appId not set");
            return;
        }
        type = ResponseType.CREATE_USER;
        // The action name is appended directly after the server address, and parameters follow as
        // &name=value pairs. clientType=2 is fixed here, and test is 1 or 0 depending on the
        // controller's debug flag.
        url = ValvobexConstants.getServerAddress() +
                "createUser&appId=" + ValvobexPreferences.appId
                + "&clientType=2"
                + "&clientVersion=" + VALVOBEX_CLIENT_VERSION
                + "&test=" + (ValvobexController.instance.debugMode ? "1" : "0");
        jsonFetcher = new ValvobexJsonFetcher(url, this);
        // Sets a retry type other than the fetcher's own, as getApplicationData and getUserData
        // also do.
        jsonFetcher.retryType = ValvobexJsonFetcher.ValvobexRetryType.VALVOBEX_RETRY_TYPE_ERROR;
        jsonFetcher.start();
    }

    /**
     * Reports an ad impression or click with free-form log text. The reply only triggers
     * listener.onDone, because the kind is NONE.
     */
    public void sendLogEvent(ValvobexLogType logType, String log) {
        if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") ||
                ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
            ValvobexLogger.e("sendLogEvent: appId or userId not set");
            return;
        }
        type = ResponseType.NONE;
        // Stays empty if logType is null, so the request then carries an empty type parameter.
        String logStr = "";
        if (logType == ValvobexLogType.VALVOBEX_LOG_TYPE_IMPRESS)
            logStr = "adImpress";
        else if (logType == ValvobexLogType.VALVOBEX_LOG_TYPE_CLICK)
            logStr = "adClick";
        String encodedLog;
        try {
            // The log text is percent-encoded because it can hold any characters. UTF-8 is a
            // charset every Java platform must support, so in practice the catch branch returns
            // only in theory.
            encodedLog = URLEncoder.encode(log, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            ValvobexLogger.e("sendLogEvent: cannot encode log");
            return;
        }
        url = ValvobexConstants.getServerAddress() +
                "reportEvent&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId
                + "&type=" + logStr + "&logs=" + encodedLog
                + "&clientType=2";
        jsonFetcher = new ValvobexJsonFetcher(url, this);
        jsonFetcher.start();
    }

    /**
     * Returns false without sending when appId or userId is missing, and true once the fetch has
     * started. The boolean says nothing about whether the reply succeeds.
     */
    public boolean getFeed() {
        if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") ||
                ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
            ValvobexLogger.e("getFeed: appId or userId not set");
            return false;
        }
        // The reply goes through the GET_FEED branch: the messages array is required, the likes
        // array is optional, and both end in listener.gotFeedMessages.
        type = ResponseType.GET_FEED;
        url = ValvobexConstants.getServerAddress() +
                "getFeed2&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId +
                "&wantLikes=1" + "&test=" + (ValvobexController.instance.debugMode ? "1" : "0");
        jsonFetcher = new ValvobexJsonFetcher(url, this);
        jsonFetcher.start();
        return true;
    }

    /**
     * Also requires ValvobexPreferences.instance.user, because its numFollowing count goes into
     * the followings parameter. force is sent as 1 or 0.
     */
    public boolean getSuggestions(boolean force) {
        if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") ||
                ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("") ||
                ValvobexPreferences.instance.user == null) {
            ValvobexLogger.e("getSuggestions: appId or userId or user not set");
            return false;
        }
        // Shares the GET_USERS parser with nearby users, social network friends and follower
        // lists. Each reply must contain a users array.
        type = ResponseType.GET_USERS;
        url = ValvobexConstants.getServerAddress() +
                "getSuggestions&appId=" + ValvobexPreferences.appId +
                "&userId=" + ValvobexPreferences.instance.userInfo.userId +
                "&force=" + (force ? 1 : 0) +
                "&followings=" + ValvobexPreferences.instance.user.numFollowing +
                "&test=" + (ValvobexController.instance.debugMode ? "1" : "0");
        jsonFetcher = new ValvobexJsonFetcher(url, this);
        jsonFetcher.start();
        return true;
    }

    /**
     * Tells the server the current user joined the feed. Only listener.onDone is raised on
     * success.
     */
    public void sendJoinedFeed() {
        if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") ||
                ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
            ValvobexLogger.e("sendJoinedFeed: appId or userId not set");
            return;
        }
        type = ResponseType.NONE;
        url = ValvobexConstants.getServerAddress() +
                "sendJoinedFeed&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId;
        jsonFetcher = new ValvobexJsonFetcher(url, this);
        jsonFetcher.start();
    }

    /**
     * Fetches another user's feed and parses it exactly like the user's own feed. appId and userId
     * are inserted without URL encoding.
     */
    public void getOtherFeed(String appId, String userId) {
        if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") ||
                ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
            ValvobexLogger.e("getOtherFeed: appId or userId not set");
            return;
        }
        type = ResponseType.GET_FEED;
        url = ValvobexConstants.getServerAddress() +
                "getOtherFeed2&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId +
                "&otherAppId=" + appId + "&otherUserId=" + userId +
                "&wantLikes=1";
        jsonFetcher = new ValvobexJsonFetcher(url, this);
        jsonFetcher.start();
    }

    /**
     * Fetches a single post by id. The GET_ONE_FEED branch reads the feed object and passes the
     * parsed post to listener.gotOneFeed.
     */
    public void getOneFeed(int feedId) {
        if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") ||
                ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
            ValvobexLogger.e("getOneFeed: appId or userId not set");
            return;
        }
        type = ResponseType.GET_ONE_FEED;
        url = ValvobexConstants.getServerAddress() +
                "getOneFeed2&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId +
                "&feedId=" + feedId;
        jsonFetcher = new ValvobexJsonFetcher(url, this);
        jsonFetcher.start();
    }

    /**
     * Unlike most methods, this one needs only appId. When there is no user id it sends an empty
     * userId parameter, so likes can be read before a user exists.
     */
    public boolean getLikes(String objectId) {
        if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("")) {
            ValvobexLogger.e("getLikes: appId or userId not set");
            return false;
        }
        type = ResponseType.GET_LIKES;
        String encodedObjectId;
        try {
            // The object id is arbitrary caller text, such as a URL or name, so it is encoded. If
            // encoding fails the method returns false, but type has already been set to GET_LIKES.
            encodedObjectId = URLEncoder.encode(objectId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            ValvobexLogger.e("update: cannot encode objectId");
            return false;
        }
        String userId = "";
        if (ValvobexPreferences.instance.userInfo != null && ValvobexPreferences.instance.userInfo.userId != null)
            userId = ValvobexPreferences.instance.userInfo.userId;
        // The GET_LIKES branch parses the whole reply object as one like record, not as an array.
        url = ValvobexConstants.getServerAddress() +
                "getLikes&appId=" + ValvobexPreferences.appId + "&userId=" + userId + "&object=" + encodedObjectId;
        jsonFetcher = new ValvobexJsonFetcher(url, this);
        jsonFetcher.start();
        return true;
    }

    /**
     * Requests app ads from the client's own server. The reply's apps array is parsed by
     * parseAppAd, which requires several fields per entry.
     */
    public boolean getApps() {
        if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") ||
                ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
            ValvobexLogger.e("getApps: appId or userId not set");
            return false;
        }
        type = ResponseType.GET_APPS;
        url = ValvobexConstants.getServerAddress() +
                "getApps&clientType=2" +
                "&appId=" + ValvobexPreferences.appId +
                "&userId=" + ValvobexPreferences.instance.userInfo.userId;
        jsonFetcher = new ValvobexJsonFetcher(url, this);
        jsonFetcher.start();
        return true;
    }

    /**
     * Requests app ads from an external ad exchange instead of getServerAddress(). The base
     * address can be replaced through the valvobex.adExchangeUrl system property, and the reply is
     * parsed by parseAppAd1.
     */
    public boolean getApps1(Context context, Double longitude, Double latitude) {
        if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") ||
                ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
            ValvobexLogger.e("getApps1: appId or userId not set");
            return false;
        }
        type = ResponseType.GET_APPS_1;

        // get carrier
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = null;
        if (manager != null) {
            carrierName = manager.getSimOperator();
        }

        // get android id
        String androidId;
        // The device's ANDROID_ID is sent as the exchange's userId, not the user id stored in
        // ValvobexPreferences.
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // gender
        String gender = null;
        // gender is added only when the stored user has a non-empty value.
        ValvobexUser user = ValvobexPreferences.instance.user;
        if (user != null && user.gender != null && !user.gender.equals(""))
            gender = user.gender;

        try {
            // Optional parameters collapse to empty strings. For example, longitude 0.0 with
            // latitude 40.5 and no gender yields only &latitude=40.5, because a zero coordinate is
            // treated like a missing one. Build.MODEL is encoded, but Build.MANUFACTURER and the
            // SIM code are inserted as they are.
            url = System.getProperty("valvobex.adExchangeUrl", "https://www.startappexchange.com/1.1/getads") + "?publisherId=YOUR_PUBLISHER_ID&" +
                    "productId=YOUR_PRODUCT_ID&type=VALVOBEX_TOOLBAR&os=ANDROID&subPublisherId=" +
                    ValvobexPreferences.appId +
                    "&subProductId=" + ValvobexPreferences.appId +
                    "&packageId=" + context.getPackageName() +
                    "&model=" + URLEncoder.encode(Build.MODEL, "UTF-8") +
                    "&manufacturer=" + Build.MANUFACTURER +
                    "&deviceVersion=" + Build.VERSION.SDK_INT +
                    ((gender == null) ? "" : "&gender=" + gender) +
                    ((longitude == null || longitude == 0) ? "" : ("&longitude=" + longitude)) +
                    ((latitude == null || latitude == 0) ? "" : ("&latitude=" + latitude)) +
                    "&userId=" + androidId +
                    "&testMode=" + ((ValvobexController.getDebugMode() ? "true" : "false")) +
                    "&width=" + context.getResources().getDisplayMetrics().widthPixels +
                    "&height=" + context.getResources().getDisplayMetrics().heightPixels +
                    ((carrierName == null || carrierName.equals("")) ? "" : ("&isp=" + carrierName)) +
                    "&adsNumber=10";
        } catch (UnsupportedEncodingException e) {
            ValvobexLogger.e("getApps1: Cannot encode");
            return false;
        }

        jsonFetcher = new ValvobexJsonFetcher(url, this);
        jsonFetcher.start();
        return true;
    }

    /**
     * Likes an arbitrary object. objectType is sent by its enum name, such as VIDEO, and both
     * objectType and objectDesc are left out of the URL when null.
     */
    public void like(String object, ValvobexLikeButton.ValvobexLikeObjectType objectType, String objectDesc) {
        if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") ||
                ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
            ValvobexLogger.e("like: appId or userId not set");
            return;
        }
        type = ResponseType.NONE;
        String encodedObject;
        String encodedObjectDesc;
        try {
            encodedObject = URLEncoder.encode(object, "UTF-8");
            // The description is encoded only when present, so the null check in the URL below
            // decides whether the parameter appears.
            encodedObjectDesc = (objectDesc == null) ? null : URLEncoder.encode(objectDesc, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            ValvobexLogger.e("update: cannot encode objectId");
            return;
        }
        url = ValvobexConstants.getServerAddress() +
                "like&appId=" + ValvobexPreferences.appId +
                "&userId=" + ValvobexPreferences.instance.userInfo.userId +
                "&object=" + encodedObject +
                ((objectType == null) ? "" : "&objectType=" + objectType) +
                ((objectDesc == null) ? "" : "&objectDesc=" + encodedObjectDesc);
        jsonFetcher = new ValvobexJsonFetcher(url, this);
        jsonFetcher.start();
    }

    /**
     * Likes a feed post. The feed id is sent both as object and as feedId, with the object type
     * fixed to POST.
     */
    public void like(int feedId) {
        if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") ||
                ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
            ValvobexLogger.e("like: appId or userId not set");
            return;
        }
        type = ResponseType.NONE;
        url = ValvobexConstants.getServerAddress() +
                "like&appId=" + ValvobexPreferences.appId +
                "&userId=" + ValvobexPreferences.instance.userInfo.userId +
                "&object=" + feedId + "&objectType=" + ValvobexLikeButton.ValvobexLikeObjectType.POST + "&feedId=" + feedId;
        jsonFetcher = new ValvobexJsonFetcher(url, this);
        jsonFetcher.start();
    }

    /**
     * Removes a like from an arbitrary object. The object text is encoded the same way as in
     * like(String, ...).
     */
    public void unlike(String object) {
        if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") ||
                ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
            ValvobexLogger.e("unlike: appId or userId not set");
            return;
        }
        type = ResponseType.NONE;
        String encodedObject;
        try {
            encodedObject = URLEncoder.encode(object, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            ValvobexLogger.e("update: cannot encode objectId");
            return;
        }
        url = ValvobexConstants.getServerAddress() +
                "unlike&appId=" + ValvobexPreferences.appId +
                "&userId=" + ValvobexPreferences.instance.userInfo.userId +
                "&object=" + encodedObject;
        jsonFetcher = new ValvobexJsonFetcher(url, this);
        jsonFetcher.start();
    }

    /**
     * Removes a like from a feed post. Only object is sent, without objectType or feedId, unlike
     * the matching like(int).
     */
    public void unlike(int feedId) {
        if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") ||
                ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
            ValvobexLogger.e("unlike: appId or userId not set");
            return;
        }
        type = ResponseType.NONE;
        url = ValvobexConstants.getServerAddress() +
                "unlike&appId=" + ValvobexPreferences.appId +
                "&userId=" + ValvobexPreferences.instance.userInfo.userId +
                "&object=" + feedId;
        jsonFetcher = new ValvobexJsonFetcher(url, this);
        jsonFetcher.start();
    }

    /**
     * Finds users within a radius of a point. Coordinates are written with Double's default text
     * form, for example 34.5, and meters is a whole number. Results come back through
     * listener.gotUsers.
     */
    public void getNearbyUsers(double longitude, double latitude, long meters) {
        if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") ||
                ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
            ValvobexLogger.e("getNearbyUsers: appId or userId not set");
            return;
        }
        type = ResponseType.GET_USERS;
        url = ValvobexConstants.getServerAddress() +
                "getNearbyUsers" +
                "&appId=" + ValvobexPreferences.appId +
                "&userId=" + ValvobexPreferences.instance.userInfo.userId +
                "&longitude=" + longitude +
                "&latitude=" + latitude +
                "&meters=" + meters + "&test=" + (ValvobexController.instance.debugMode ? "1" : "0");
        jsonFetcher = new ValvobexJsonFetcher(url, this);
        jsonFetcher.start();
    }

    /**
     * Posts a feed entry. A null optional field is still sent as an empty parameter, so the server
     * receives every key. message is encoded with no null check, unlike the optional fields.
     */
    public void sendFeed(String message,
                         String descriptionImageUrl, int replyTo, String contentType,
                         String descriptionText, String descriptionSubText, String actionVerb, String actionId) {
        if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") ||
                ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
            ValvobexLogger.e("sendFeed: appId or userId not set");
            return;
        }
        type = ResponseType.NONE;

        String encodedDescImageUrl = "";
        String encodedDescriptionText = "";
        String encodedDescriptionSubText = "";
        String encodedActionVerb = "";
        String encodedActionId = "";
        String encodedMessage, contentTypeValue;
        try {
            if (descriptionImageUrl != null)
                encodedDescImageUrl = URLEncoder.encode(descriptionImageUrl, "UTF-8");
            if (descriptionText != null)
                encodedDescriptionText = URLEncoder.encode(descriptionText, "UTF-8");
            if (descriptionSubText != null)
                encodedDescriptionSubText = URLEncoder.encode(descriptionSubText, "UTF-8");
            if (actionVerb != null)
                encodedActionVerb = URLEncoder.encode(actionVerb, "UTF-8");
            if (actionId != null)
                encodedActionId = URLEncoder.encode(actionId, "UTF-8");
            encodedMessage = URLEncoder.encode(message, "UTF-8");
            // A null contentType defaults to text/plain. A supplied value is inserted without
            // encoding.
            if (contentType == null)
                contentTypeValue = "text/plain";
            else
                contentTypeValue = contentType;
        } catch (UnsupportedEncodingException e) {
            ValvobexLogger.e("sendFeed: cannot encode message or url");
            return;
        }

        url = ValvobexConstants.getServerAddress() +
                "sendFeed2" +
                "&appId=" + ValvobexPreferences.appId +
                "&userId=" + ValvobexPreferences.instance.userInfo.userId +
                "&message=" + encodedMessage +
                "&replyTo=" + replyTo +
                "&contentType=" + contentTypeValue +
                "&descImageUrl=" + encodedDescImageUrl +
                "&descText=" + encodedDescriptionText +
                "&descSubText=" + encodedDescriptionSubText +
                "&actionVerb=" + encodedActionVerb +
                "&actionId=" + encodedActionId;
        jsonFetcher = new ValvobexJsonFetcher(url, this);
        // The RETRY_AND_WARN type is the one that can make the fetcher call handleNetworkWarning,
        // which forwards to listener.onNetworkWarning.
        jsonFetcher.retryType = ValvobexJsonFetcher.ValvobexRetryType.VALVOBEX_RETRY_TYPE_RETRY_AND_WARN;
        jsonFetcher.start();
    }

    /**
     * Registers a push token for the current user. The token is inserted without encoding, and the
     * fetcher is set to the plain RETRY type.
     */
    public void setDeviceToken(String id) {
        if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") ||
                ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
            ValvobexLogger.e("setDeviceToken: appId or userId not set");
            return;
        }
        type = ResponseType.NONE;
        url = ValvobexConstants.getServerAddress() +
                "setDeviceToken" +
                "&appId=" + ValvobexPreferences.appId +
                "&userId=" + ValvobexPreferences.instance.userInfo.userId +
                "&deviceToken=" + id;
        jsonFetcher = new ValvobexJsonFetcher(url, this);
        jsonFetcher.retryType = ValvobexJsonFetcher.ValvobexRetryType.VALVOBEX_RETRY_TYPE_RETRY;
        jsonFetcher.start();
    }

    /**
     * Fetches the app's configuration, sending the stored changeNumber. The GET_APPLICATION_DATA
     * branch treats a null or missing appData as nothing new and calls gotApplicationData(null).
     */
    public void getApplicationData() {
        if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("")) {
            ValvobexLogger.e("getApplicationData: appId not set");
            return;
        }
        // Only logs a reminder. The request still goes out with the test id.
        if (ValvobexPreferences.appId.equals("TEST_APP_ID")) {
            ValvobexLogger.e("valvobex.app.id is still TEST_APP_ID, don't forget to change it to your own App ID on the valvobex.properties file. You can get one at http://developer.example");
        }
        type = ResponseType.GET_APPLICATION_DATA;
        url = ValvobexConstants.getServerAddress() +
                "getAppData&appId=" + ValvobexPreferences.appId +
                "&changeNumber=" + ValvobexPreferences.instance.applicationData.changeNumber +
                "&v=" + VALVOBEX_CLIENT_VERSION;
        jsonFetcher = new ValvobexJsonFetcher(url, this);
        jsonFetcher.retryType = ValvobexJsonFetcher.ValvobexRetryType.VALVOBEX_RETRY_TYPE_ERROR;
        jsonFetcher.start();
    }

    /**
     * Re-posts an existing feed entry. It retries and can warn like sendFeed, and only onDone is
     * reported.
     */
    public void resendFeed(int feedId) {
        if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") ||
                ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
            ValvobexLogger.e("resendFeed: appId or userId not set");
            return;
        }
        type = ResponseType.NONE;
        url = ValvobexConstants.getServerAddress() +
                "resendFeed2&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId +
                "&feedId=" + feedId;
        jsonFetcher = new ValvobexJsonFetcher(url, this);
        jsonFetcher.retryType = ValvobexJsonFetcher.ValvobexRetryType.VALVOBEX_RETRY_TYPE_RETRY_AND_WARN;
        jsonFetcher.start();
    }

    /**
     * Deletes a feed entry by id. The reply raises only onDone.
     */
    public void deleteFeed(int feedId) {
        if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") ||
                ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
            ValvobexLogger.e("deleteFeed: appId or userId not set");
            return;
        }
        type = ResponseType.NONE;
        url = ValvobexConstants.getServerAddress() +
                "deleteFeed2&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId +
                "&feedId=" + feedId;
        jsonFetcher = new ValvobexJsonFetcher(url, this);
        jsonFetcher.start();
    }

    /**
     * Deletes a re-post of a feed entry by id. The reply raises only onDone.
     */
    public void deleteResend(int feedId) {
        if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") ||
                ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
            ValvobexLogger.e("deleteResend: appId or userId not set");
            return;
        }
        type = ResponseType.NONE;
        url = ValvobexConstants.getServerAddress() +
                "deleteResend&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId +
                "&feedId=" + feedId;
        jsonFetcher = new ValvobexJsonFetcher(url, this);
        jsonFetcher.start();
    }

    /**
     * Asks which of the given social network ids are known users. network and friendIds are
     * inserted as they are, so any separators in friendIds must already be URL-safe.
     */
    public void getSocialNetworkFriends(String network, String friendIds) {
        if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") ||
                ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
            ValvobexLogger.e("getSocialNetworkFriends: appId or userId not set");
            return;
        }
        type = ResponseType.GET_USERS;
        url = ValvobexConstants.getServerAddress() +
                "getSocialNetworkFriends" +
                "&appId=" + ValvobexPreferences.appId +
                "&userId=" + ValvobexPreferences.instance.userInfo.userId +
                "&network=" + network + "&friendIds=" + friendIds;
        jsonFetcher = new ValvobexJsonFetcher(url, this);
        jsonFetcher.start();
    }

    /**
     * Fetches the current user's profile and reports device details. Build.DEVICE and Build.MODEL
     * are encoded because they can contain spaces. The reply may carry a serverTime that picks the
     * two-argument gotUser overload.
     */
    public void getUserData() {
        if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") ||
                ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
            ValvobexLogger.e("getUserData: appId or userId not set");
            return;
        }
        type = ResponseType.GET_USER;
        try {
            url = ValvobexConstants.getServerAddress() +
                    "getUserData" +
                    "&appId=" + ValvobexPreferences.appId +
                    "&userId=" + ValvobexPreferences.instance.userInfo.userId +
                    "&clientV=" + VALVOBEX_CLIENT_VERSION +
                    "&osV=" + Build.VERSION.SDK_INT +
                    "&platform=" + URLEncoder.encode(Build.DEVICE, "UTF-8") +
                    "&model=" + URLEncoder.encode(Build.MODEL, "UTF-8") +
                    "&packageName=" + ValvobexPreferences.packageName;
        } catch (UnsupportedEncodingException e) {
            ValvobexLogger.e("getUserData: Cannot encode");
            return;
        }
        jsonFetcher = new ValvobexJsonFetcher(url, this);
        jsonFetcher.retryType = ValvobexJsonFetcher.ValvobexRetryType.VALVOBEX_RETRY_TYPE_ERROR;
        jsonFetcher.start();
    }

    /**
     * Sends only the profile fields that are non-null, so a null field leaves the server value
     * untouched. For example, a user with firstName Ann and country US adds
     * &firstName=Ann&country=US. gender, facebookId and twitterId are appended without encoding.
     */
    public void setUserData(ValvobexUser user) {
        if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") ||
                ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
            ValvobexLogger.e("setUserData: appId or userId not set");
            return;
        }
        type = ResponseType.NONE;
        url = ValvobexConstants.getServerAddress() +
                "setUserData" +
                "&appId=" + ValvobexPreferences.appId +
                "&userId=" + ValvobexPreferences.instance.userInfo.userId;
        try {
            if (user.firstName != null)
                url = url + "&firstName=" + URLEncoder.encode(user.firstName, "UTF-8");
            if (user.lastName != null)
                url = url + "&lastName=" + URLEncoder.encode(user.lastName, "UTF-8");
            if (user.customString1 != null)
                url = url + "&customString1=" + URLEncoder.encode(user.customString1, "UTF-8");
            if (user.gender != null)
                url = url + "&gender=" + user.gender;
            if (user.city != null)
                url = url + "&city=" + URLEncoder.encode(user.city, "UTF-8");
            if (user.state != null)
                url = url + "&state=" + URLEncoder.encode(user.state, "UTF-8");
            if (user.country != null)
                url = url + "&country=" + URLEncoder.encode(user.country, "UTF-8");
            if (user.photoUrl != null)
                url = url + "&photoUrl=" + URLEncoder.encode(user.photoUrl, "UTF-8");
            if (user.facebookId != null)
                url = url + "&facebookId=" + user.facebookId;
            if (user.twitterId != null)
                url = url + "&twitterId=" + user.twitterId;
        } catch (UnsupportedEncodingException e) {
            ValvobexLogger.e("setUserData: cannot encode data" + e);
            return;
        }
        jsonFetcher = new ValvobexJsonFetcher(url, this);
        jsonFetcher.start();
    }

    /**
     * Follows another user. publish is 1 only when the user shares activities and the app data
     * enables autoPostFollow; either flag being false sends 0.
     */
    public void addFollowing(ValvobexUser user) {
        if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") ||
                ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
            ValvobexLogger.e("addFollowing: appId or userId not set");
            return;
        }
        type = ResponseType.NONE;
        url = ValvobexConstants.getServerAddress() +
                "favoriteAdd" +
                "&appId=" + ValvobexPreferences.appId +
                "&userId=" + ValvobexPreferences.instance.userInfo.userId +
                "&otherAppId=" + user.appId + "&otherUserId=" + user.userId + "&publish=" +
                (ValvobexPreferences.instance.shareActivities && ValvobexPreferences.instance.applicationData.autoPostFollow ? "1" : "0");
        jsonFetcher = new ValvobexJsonFetcher(url, this);
        jsonFetcher.start();
    }

    /**
     * Stops following another user. It uses the other user's appId and userId from the passed
     * object.
     */
    public void removeFollowing(ValvobexUser user) {
        if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") ||
                ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
            ValvobexLogger.e("removeFollowing: appId or userId not set");
            return;
        }
        type = ResponseType.NONE;
        url = ValvobexConstants.getServerAddress() +
                "favoriteRemove" +
                "&appId=" + ValvobexPreferences.appId +
                "&userId=" + ValvobexPreferences.instance.userInfo.userId +
                "&otherAppId=" + user.appId + "&otherUserId=" + user.userId;
        jsonFetcher = new ValvobexJsonFetcher(url, this);
        jsonFetcher.start();
    }

    /**
     * Lists the followers of another user. direction=0 selects followers, and getOtherFollowings
     * uses direction=1 on the same action.
     */
    public void getOtherFollowers(ValvobexUser user) {
        if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") ||
                ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
            ValvobexLogger.e("getOtherFollowers: appId or userId not set");
            return;
        }
        type = ResponseType.GET_USERS;
        url = ValvobexConstants.getServerAddress() +
                "getOtherFavorites" +
                "&appId=" + ValvobexPreferences.appId +
                "&userId=" + ValvobexPreferences.instance.userInfo.userId +
                "&otherAppId=" + user.appId + "&otherUserId=" + user.userId +
                "&direction=0";
        jsonFetcher = new ValvobexJsonFetcher(url, this);
        jsonFetcher.start();
    }

    /**
     * Lists whom another user follows, via direction=1 of the favorites action. Results come back
     * through listener.gotUsers.
     */
    public void getOtherFollowings(ValvobexUser user) {
        if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") ||
                ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
            ValvobexLogger.e("getOtherFollowings: appId or userId not set");
            return;
        }
        type = ResponseType.GET_USERS;
        url = ValvobexConstants.getServerAddress() +
                "getOtherFavorites" +
                "&appId=" + ValvobexPreferences.appId +
                "&userId=" + ValvobexPreferences.instance.userInfo.userId +
                "&otherAppId=" + user.appId + "&otherUserId=" + user.userId +
                "&direction=1";
        jsonFetcher = new ValvobexJsonFetcher(url, this);
        jsonFetcher.start();
    }

    /**
     * Returns true once the chat list request has started. The GET_CHATS branch drops chats that
     * end up with no messages.
     */
    public boolean getInbox() {
        if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") ||
                ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
            ValvobexLogger.e("getInbox: appId or userId not set");
            return false;
        }
        type = ResponseType.GET_CHATS;
        url = ValvobexConstants.getServerAddress() +
                "getChats" +
                "&appId=" + ValvobexPreferences.appId +
                "&userId=" + ValvobexPreferences.instance.userInfo.userId;
        jsonFetcher = new ValvobexJsonFetcher(url, this);
        jsonFetcher.start();
        return true;
    }

    /**
     * Fetches one conversation with another user, starting at the given offset. The reply's chat
     * object goes to listener.gotChat.
     */
    public void getChat(ValvobexUser user, int offset) {
        if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") ||
                ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
            ValvobexLogger.e("getChat: appId or userId not set");
            return;
        }
        type = ResponseType.GET_CHAT;
        url = ValvobexConstants.getServerAddress() +
                "getChat" +
                "&appId=" + ValvobexPreferences.appId +
                "&userId=" + ValvobexPreferences.instance.userInfo.userId +
                "&otherAppId=" + user.appId + "&otherUserId=" + user.userId +
                "&offset=" + offset;
        jsonFetcher = new ValvobexJsonFetcher(url, this);
        jsonFetcher.start();
    }

    /**
     * The current user is sent as senderAppId and senderUserId, while appId and userId here name
     * the recipient. The content type is fixed to text/plain.
     */
    public void sendMessage(ValvobexUser user, String message, int messageType, int rating) {
        if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") ||
                ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
            ValvobexLogger.e("sendMessage: appId or userId not set");
            return;
        }
        type = ResponseType.NONE;
        String encodedMessage;
        try {
            encodedMessage = URLEncoder.encode(message, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            ValvobexLogger.e("sendMessage: cannot encode message");
            return;
        }
        url = ValvobexConstants.getServerAddress() +
                "sendMessage" +
                "&senderAppId=" + ValvobexPreferences.appId +
                "&senderUserId=" + ValvobexPreferences.instance.userInfo.userId +
                "&appId=" + user.appId + "&userId=" + user.userId +
                "&contentType=text/plain" +
                "&message=" + encodedMessage +
                "&messageType=" + messageType +
                "&rating=" + rating;
        jsonFetcher = new ValvobexJsonFetcher(url, this);
        jsonFetcher.retryType = ValvobexJsonFetcher.ValvobexRetryType.VALVOBEX_RETRY_TYPE_RETRY_AND_WARN;
        jsonFetcher.start();
    }

    /**
     * Polls for new messages, feed entries and likes since the given change numbers and uploads
     * the pending event log. The reply reports the highest change number seen per list, which the
     * caller can pass back on the next poll.
     */
    public void update(int changeNumber, int feedChangeNumber, int likesChangeNumber, Double longitude, Double latitude) {
        if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") ||
                ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
            ValvobexLogger.e("update: appId or userId not set");
            return;
        }
        // The event log is read and encoded before type is set, so an encoding failure leaves the
        // previous kind in place.
        String events = ValvobexEventLogger.instance.getEventsString();
        String encodedEvents;
        try {
            encodedEvents = URLEncoder.encode(events, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            ValvobexLogger.e("update: cannot encode event log");
            return;
        }
        type = ResponseType.UPDATE;
        url = ValvobexConstants.getServerAddress() +
                "update" +
                "&appId=" + ValvobexPreferences.appId +
                "&userId=" + ValvobexPreferences.instance.userInfo.userId +
                "&wantMessages=1" +
                "&changeNumber=" + changeNumber +
                "&wantFeed2=1" +
                "&feedChangeNumber=" + feedChangeNumber +
                "&wantLikes=1" +
                "&likesChangeNumber=" + likesChangeNumber +
                "&logs=" + encodedEvents +
                "&clientType=2";
        // Only longitude is checked; when it is non-null, latitude is appended with it, whatever
        // its value.
        if (longitude != null)
            url = url + "&longitude=" + longitude +
                    "&latitude=" + latitude;
        jsonFetcher = new ValvobexJsonFetcher(url, this);
        jsonFetcher.start();
    }

    /**
     * Sets or clears a block or report flag on another user, with value sent as 1 or 0. A null
     * relation falls through to the last else and is sent as a block.
     */
    public void setUserRelation(ValvobexUser user, ValvobexUserRelation relation, boolean value) {
        if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") ||
                ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
            ValvobexLogger.e("blockUser: appId or userId not set");
            return;
        }
        String typeStr;
        if (relation == ValvobexUserRelation.VALVOBEX_USER_RELATION_BLOCK)
            typeStr = "b";
        else if (relation == ValvobexUserRelation.VALVOBEX_USER_RELATION_REPORT)
            typeStr = "r";
        else
            typeStr = "b";  // default

        type = ResponseType.NONE;
        url = ValvobexConstants.getServerAddress() +
                "setUserRelation" +
                "&appId=" + ValvobexPreferences.appId +
                "&userId=" + ValvobexPreferences.instance.userInfo.userId +
                "&otherAppId=" + user.appId + "&otherUserId=" + user.userId + "&type=" + typeStr +
                "&value=" + (value ? "1" : "0");
        jsonFetcher = new ValvobexJsonFetcher(url, this);
        jsonFetcher.start();
    }

    @Override
    public void handleResponse(ValvobexJsonFetcher jsonFetcher, JSONObject json) {
        // With no listener nothing is parsed. A null reply also produces no callback here; error
        // reporting for failed fetches comes through handleError.
        if (json == null || listener == null)
            return;

        // optString yields an empty string when the key is absent, so only a non-empty error field
        // counts as a server error.
        String error = json.optString("error");

        if (error != null && error.length() > 0) {
            ValvobexLogger.e("Got error from server: " + error);
            listener.onError();
            return;
        }

        // Only JSONException and ParseException are caught below. Other exceptions, such as a
        // ClassCastException when an array entry is not an object, leave this method.
        try {
            if (type == ResponseType.GET_FEED) {
                // messages is required; a reply without it throws and ends in handleError. Posts
                // that parseOneFeed rejects by content type are dropped.
                JSONArray messagesArr = json.getJSONArray("messages");
                List<ValvobexFeedMessage> messages = new ArrayList<ValvobexFeedMessage>();
                for (int i = 0; i < messagesArr.length(); i++) {
                    JSONObject messageObj = (JSONObject) messagesArr.get(i);
                    ValvobexFeedMessage message = parseOneFeed(messageObj);
                    if (message != null)
                        messages.add(message);
                }

                // likes is optional. When it is absent an empty list, not null, is passed on.
                JSONArray likesArr = json.optJSONArray("likes");
                List<ValvobexLikeObject> likes = new ArrayList<ValvobexLikeObject>();
                if (likesArr != null) {
                    for (int i = 0; i < likesArr.length(); i++) {
                        JSONObject likeObj = (JSONObject) likesArr.get(i);
                        ValvobexLikeObject like = parseOneLike(likeObj);
                        if (like != null)
                            likes.add(like);
                    }
                }

                listener.gotFeedMessages(messages, likes);
            } else if (type == ResponseType.CREATE_USER) {
                String userId = json.getString("userId");
                listener.onUserCreated(userId);
            } else if (type == ResponseType.GET_APPLICATION_DATA) {
                // isNull is true both for a missing key and an explicit JSON null, and either case
                // reports null application data.
                if (!json.isNull("appData")) {
                    JSONObject appDataObj = json.getJSONObject("appData");
                    ValvobexApplicationData applicationData = new ValvobexApplicationData();
                    // Values read with get* are required. One missing key throws JSONException, so
                    // gotApplicationData is never called and the listener gets onError instead.
                    applicationData.facebookInviteCaption = appDataObj.getString("facebookInviteCaption");
                    applicationData.theme = appDataObj.getString("theme");
                    applicationData.twitterInviteDescription = appDataObj.getString("twitterInviteDescription");
                    applicationData.facebookInviteDescription = appDataObj.getString("facebookInviteDescription");
                    applicationData.facebookInvitePicture = appDataObj.getString("facebookInvitePicture");
                    applicationData.mailInviteSubject = appDataObj.getString("mailInviteSubject");
                    applicationData.mailInviteText = appDataObj.getString("mailInviteText");
                    applicationData.facebookInviteTitleLink = appDataObj.getString("facebookInviteTitleLink");
                    applicationData.facebookInviteTitle = appDataObj.getString("facebookInviteTitle");
                    applicationData.facebookAppId = appDataObj.getString("facebookAppId");
                    applicationData.twitterInviteLink = appDataObj.getString("twitterInviteLink");
                    applicationData.appName = appDataObj.getString("appName");
                    applicationData.smsText = appDataObj.getString("smsText");
                    applicationData.rateUrl = appDataObj.getString("rateUrl");
                    applicationData.twitterAppAccount = appDataObj.getString("twitterAppAccount");
                    applicationData.actionOnIncomingMessage = appDataObj.getInt("actionOnIncomingMessage");
                    applicationData.showPulley = appDataObj.getBoolean("showTab");
                    applicationData.autoHidePulley = appDataObj.getBoolean("autoHideTab");
                    applicationData.autoHidePulleyDuration = appDataObj.getDouble("autoHideTabDuration");
                    applicationData.welcomePopupMode = appDataObj.getInt("welcomePopupMode");
                    // welcomePopupType is optional and defaults to 0, unlike the other welcome
                    // popup fields.
                    applicationData.welcomePopupType = appDataObj.optInt("welcomePopupType", 0);
                    applicationData.welcomePopupDuration = appDataObj.getDouble("welcomePopupDuration");
                    applicationData.welcomePopupDelay = appDataObj.getDouble("welcomePopupDelay");
                    applicationData.panelColorType = appDataObj.getInt("panelColorType");
                    applicationData.changeNumber = appDataObj.getInt("changeNumber");
                    applicationData.displayTestUsers = appDataObj.getBoolean("displayTestUsers");
                    applicationData.displayAge = appDataObj.getBoolean("displayAge");
                    applicationData.disableValvobex = appDataObj.getBoolean("disableValvobex");
                    applicationData.showPanel = appDataObj.getBoolean("showPanel");
                    applicationData.pushSenderId = appDataObj.getString("pushSenderId");

                    // features is required. Each entry is parsed by ValvobexFeature.parseOneFeature
                    // and added in reply order.
                    JSONArray featuresArr = appDataObj.getJSONArray("features");
                    for (int i = 0; i < featuresArr.length(); i++) {
                        JSONObject featureObj = (JSONObject) featuresArr.get(i);
                        ValvobexApplicationData.ValvobexFeature feature = ValvobexApplicationData.ValvobexFeature.parseOneFeature(featureObj);
                        applicationData.enabledFeatures.add(feature);
                    }

                    // Sharing and invite switches are required booleans; any that is missing fails
                    // the whole parse.
                    applicationData.enableFacebook = appDataObj.getBoolean("enableFacebook");
                    applicationData.enableTwitter = appDataObj.getBoolean("enableTwitter");
                    applicationData.enableInviteFacebook = appDataObj.getBoolean("enableInviteFacebook");
                    applicationData.enableInviteTwitter = appDataObj.getBoolean("enableInviteTwitter");
                    applicationData.enableInviteEmail = appDataObj.getBoolean("enableInviteEmail");
                    applicationData.enableInviteSms = appDataObj.getBoolean("enableInviteSms");

                    // Optional switches default to true when the key is missing.
                    applicationData.opensRight = appDataObj.optBoolean("opensRight", true);
                    applicationData.showPoweredBy = appDataObj.optBoolean("showPoweredBy", true);
                    // Only "K" selects kilometres. Any other value, including the default "M" used
                    // when the key is missing, selects miles.
                    String distanceUnitsStr = appDataObj.optString("distanceUnits", "M");
                    if (distanceUnitsStr.equals("K"))
                        applicationData.distanceUnits = ValvobexApplicationData.DistanceUnits.KM;
                    else
                        applicationData.distanceUnits = ValvobexApplicationData.DistanceUnits.MILES;

                    applicationData.opensRight = appDataObj.optBoolean("opensRight", true);

                    // has() separates a missing key from a present one, so only a missing key gets
                    // the fallback colour below.
                    Long leadingColor = appDataObj.has("leadingColor") ? appDataObj.optLong("leadingColor") : null;
                    if (leadingColor == null)
                        applicationData.leadingColor = 0xFFFFFFFF;
                    else
                        applicationData.leadingColor = leadingColor.longValue();

                    applicationData.appImage = appDataObj.optString("appImage");
                    // Missing maxMessagesPerUpdate defaults to 10.
                    applicationData.maxMessagesPerUpdate = appDataObj.optInt("maxMessagesPerUpdate", 10);
                    applicationData.autoPostJoined = appDataObj.optBoolean("autoPostJoined", true);
                    applicationData.autoPostFollow = appDataObj.optBoolean("autoPostFollow", true);
                    applicationData.enableRateUs = appDataObj.optBoolean("enableRateUs", true);
                    applicationData.enableShareFacebook = appDataObj.optBoolean("enableShareFacebook", true);
                    applicationData.enableShareTwitter = appDataObj.optBoolean("enableShareTwitter", true);
                    // androidAppVendor defaults to 0 when missing.
                    applicationData.appVendor = appDataObj.optInt("androidAppVendor");
                    listener.gotApplicationData(applicationData);
                } else
                    listener.gotApplicationData(null);
            } else if (type == ResponseType.GET_ONE_FEED) {
                // The feed object is required. parseOneFeed returns null for unsupported content
                // types, and that null is passed to gotOneFeed as it is.
                JSONObject messageObj = json.getJSONObject("feed");
                ValvobexFeedMessage message = parseOneFeed(messageObj);
                listener.gotOneFeed(message);
            } else if (type == ResponseType.GET_LIKES) {
                // For GET_LIKES the top-level reply itself holds the like fields, so it is handed
                // to parseOneLike directly.
                ValvobexLikeObject likeObject = parseOneLike(json);
                listener.gotLikes(likeObject);
            } else if (type == ResponseType.GET_USERS) {
                // The users array is required. Each entry becomes a ValvobexUser through
                // parseUser, and null results are skipped.
                JSONArray usersArr = json.getJSONArray("users");
                List<ValvobexUser> users = new ArrayList<ValvobexUser>();
                for (int i = 0; i < usersArr.length(); i++) {
                    JSONObject userObj = (JSONObject) usersArr.get(i);
                    ValvobexUser user = parseUser(userObj);
                    if (user != null)
                        users.add(user);
                }

                listener.gotUsers(users);
            } else if (type == ResponseType.GET_APPS) {
                // Each entry in apps goes through parseAppAd, which throws if a required field is
                // missing and so turns the whole reply into onError.
                JSONArray appsArr = json.getJSONArray("apps");
                List<ValvobexAppAd> appAds = new ArrayList<ValvobexAppAd>();
                for (int i = 0; i < appsArr.length(); i++) {
                    JSONObject appAdObj = (JSONObject) appsArr.get(i);
                    ValvobexAppAd appAd = parseAppAd(appAdObj);
                    if (appAd != null)
                        appAds.add(appAd);
                }

                listener.gotAppAds(appAds);
            } else if (type == ResponseType.GET_APPS_1) {
                // A missing validResponse counts as false. No callback follows in that case, so
                // the listener hears nothing for this request.
                boolean valid = json.optBoolean("validResponse", false);
                if (valid) {
                    JSONArray appsArr = json.getJSONArray("adsDetails");
                    List<ValvobexAppAd> appAds = new ArrayList<ValvobexAppAd>();
                    for (int i = 0; i < appsArr.length(); i++) {
                        JSONObject appAdObj = (JSONObject) appsArr.get(i);
                        ValvobexAppAd appAd = parseAppAd1(appAdObj);
                        if (appAd != null)
                            appAds.add(appAd);
                    }

                    listener.gotAppAds(appAds);
                }
            } else if (type == ResponseType.GET_USER) {
                // serverTime is optional. When present it must match the date pattern or the reply
                // fails with ParseException.
                String serverTimeStr = json.optString("serverTime");
                Date serverTime = null;
                if (serverTimeStr != null && !serverTimeStr.equals("")) {
                    serverTime = simpleDateFormat.parse(serverTimeStr);
                }

                JSONObject userObj = json.getJSONObject("user");
                ValvobexUser user = parseUser(userObj);
                if (serverTime == null)
                    listener.gotUser(user);
                else
                    listener.gotUser(user, serverTime);
            } else if (type == ResponseType.NONE) {
                // Requests that expect no data end here with a bare completion signal.
                if (listener != null) {
                    listener.onDone();
                }
            } else if (type == ResponseType.GET_CHATS) {
                JSONArray chatsArr = json.getJSONArray("chats");
                List<ValvobexChat> chats = new ArrayList<ValvobexChat>();
                for (int i = 0; i < chatsArr.length(); i++) {
                    JSONObject chatObj = (JSONObject) chatsArr.get(i);
                    ValvobexChat chat = parseOneChat(chatObj);
                    // Skips conversations with no messages left, for example when every message
                    // was filtered out by parseOneMessage.
                    if (chat != null && chat.messages.size() == 0)
                        continue;

                    if (chat != null) {
                        chats.add(chat);
                    }
                }

                listener.gotChats(chats);
            } else if (type == ResponseType.GET_CHAT) {
                JSONObject chatObj = json.getJSONObject("chat");
                ValvobexChat chat = parseOneChat(chatObj);
                listener.gotChat(chat);
            } else if (type == ResponseType.UPDATE) {
                // numFollowers defaults to 0 when the key is missing.
                Integer nFollowers = json.optInt("numFollowers");

                JSONArray messagesArr = json.optJSONArray("messages");
                List<ValvobexMessage> messages = null;
                // -1 means no messages. For parsed ids 5, 9 and 7 the loop keeps 9. It stays -1
                // when the array is missing or all entries are dropped.
                int maxMessagesChangeNumber = -1;
                if (messagesArr != null) {
                    messages = new ArrayList<ValvobexMessage>();
                    for (int i = 0; i < messagesArr.length(); i++) {
                        JSONObject messageObj = (JSONObject) messagesArr.get(i);
                        ValvobexMessage message = parseOneMessage(messageObj);
                        if (message != null) {
                            if (maxMessagesChangeNumber < message.messageId)
                                maxMessagesChangeNumber = message.messageId;
                            messages.add(message);
                        }
                    }
                }

                JSONArray feedArr = json.optJSONArray("feed2");
                // null here means the reply had no feed2 array, while an empty list means the
                // array was present but nothing survived parsing.
                List<ValvobexFeedMessage> feedMessages = null;
                int maxFeedChangeNumber = -1;
                if (feedArr != null) {
                    feedMessages = new ArrayList<ValvobexFeedMessage>();
                    for (int i = 0; i < feedArr.length(); i++) {
                        JSONObject messageObj = (JSONObject) feedArr.get(i);
                        ValvobexFeedMessage message = parseOneFeed(messageObj);
                        if (message != null) {
                            // Feed progress is tracked by resendId, which parseOneFeed reads from
                            // the entry's id field.
                            if (maxFeedChangeNumber < message.resendId)
                                maxFeedChangeNumber = message.resendId;
                            feedMessages.add(message);
                        }
                    }
                }

                JSONArray likesArr = json.optJSONArray("likes");
                List<ValvobexLikeObject> likes = null;
                int maxLikesChangeNumber = -1;
                if (likesArr != null) {
                    likes = new ArrayList<ValvobexLikeObject>();
                    for (int i = 0; i < likesArr.length(); i++) {
                        JSONObject likeObj = (JSONObject) likesArr.get(i);
                        ValvobexLikeObject like = parseOneLike(likeObj);
                        if (like != null) {
                            // Like progress is tracked by each like's changeNumber, which
                            // parseOneLike defaults to 0.
                            if (maxLikesChangeNumber < like.changeNumber)
                                maxLikesChangeNumber = like.changeNumber;
                            likes.add(like);
                        }
                    }
                }
                // Each list may be null, when its array was missing, and each maximum may be -1.
                // The listener must handle both.
                listener.gotUpdate(messages, maxMessagesChangeNumber,
                        feedMessages, maxFeedChangeNumber,
                        likes, maxLikesChangeNumber, nFollowers);
            }
        } catch (JSONException e) {
            // Malformed or incomplete JSON is reported like a network error, through handleError
            // and then listener.onError.
            ValvobexLogger.e("Cannot parse response");
            handleError(jsonFetcher, e);
        } catch (ParseException e) {
            ValvobexLogger.e("Cannot parse response (time)");
            handleError(jsonFetcher, e);
        }
    }

    /**
     * Builds one like record. Only a users array entry that is not an object, or a bad time, can
     * make it throw; every other field is optional.
     */
    private ValvobexLikeObject parseOneLike(JSONObject likeObj) throws ParseException, JSONException {
        ValvobexLikeObject like = new ValvobexLikeObject();
        // The app id is taken from local preferences, not from the reply.
        like.appId = ValvobexPreferences.appId;
        JSONArray usersArr = likeObj.optJSONArray("users");
        if (usersArr != null) {
            // The list is created only when the array has entries. For an empty or missing array,
            // users keeps whatever ValvobexLikeObject starts with.
            if (usersArr.length() > 0)
                like.users = new ArrayList<ValvobexUser>();
            for (int j = 0; j < usersArr.length(); j++) {
                JSONObject userObj = (JSONObject) usersArr.get(j);
                ValvobexUser user = parseUser(userObj);
                // Each users entry is parsed through parseUser, so liking users are the shared
                // repository objects.
                like.users.add(user);
            }
        }

        JSONObject feedMessageObj = likeObj.optJSONObject("feedMessage");
        // The liked feed post is optional, and parseOneFeed may still return null for unsupported
        // content types.
        if (feedMessageObj != null)
            like.feedMessage = parseOneFeed(feedMessageObj);

        // Missing object or desc become empty strings.
        like.data = likeObj.optString("object");
        like.description = likeObj.optString("desc");
        String typeStr = likeObj.optString("type");
        // Only VIDEO, IMAGE, OTHER and POST are recognised. Other text, including the empty string
        // for a missing key, leaves type unchanged.
        if (typeStr != null) {
            if (typeStr.equals("VIDEO"))
                like.type = ValvobexLikeButton.ValvobexLikeObjectType.VIDEO;
            else if (typeStr.equals("IMAGE"))
                like.type = ValvobexLikeButton.ValvobexLikeObjectType.IMAGE;
            else if (typeStr.equals("OTHER"))
                like.type = ValvobexLikeButton.ValvobexLikeObjectType.OTHER;
            else if (typeStr.equals("POST"))
                like.type = ValvobexLikeButton.ValvobexLikeObjectType.POST;
        }
        String timeStr = likeObj.optString("time");
        if (timeStr != null && !timeStr.equals("")) {
            like.time = simpleDateFormat.parse(timeStr);
        }
        // Missing numbers default to 0 and a missing isLike to false.
        like.changeNumber = likeObj.optInt("changeNumber");
        like.objectId = likeObj.optInt("objectId");
        like.numLikes = likeObj.optInt("numLikes");
        like.isLike = likeObj.optBoolean("isLike");

        return like;
    }

    /**
     * Parses an ad from the client's own server. id, name, icon, price, isFree and rating are
     * required, while category, developer and url default to empty strings.
     */
    private ValvobexAppAd parseAppAd(JSONObject appAdObj) throws ParseException, JSONException {
        ValvobexAppAd appAd = new ValvobexAppAd();
        appAd.id = appAdObj.getInt("id");
        appAd.name = appAdObj.getString("name");
        appAd.icon = appAdObj.getString("icon");
        appAd.price = appAdObj.getString("price");
        appAd.isFree = appAdObj.getBoolean("isFree");
        appAd.category = appAdObj.optString("category");
        appAd.developer = appAdObj.optString("developer");
        appAd.rating = (float) appAdObj.getDouble("rating");
        appAd.url = appAdObj.optString("url");

        return appAd;
    }

    /**
     * Parses an ad from the exchange reply. Every field is optional, and the text "null", which is
     * what org.json reports for a JSON null, is turned back into a real null.
     */
    private ValvobexAppAd parseAppAd1(JSONObject appAdObj) throws ParseException, JSONException {
        ValvobexAppAd appAd = new ValvobexAppAd();
        appAd.icon = appAdObj.optString("imageUrl");
        appAd.name = appAdObj.optString("title");
        if (appAd.name != null && appAd.name.equals("null"))
            appAd.name = null;

        // Missing rating defaults to 0.
        appAd.rating = (float) appAdObj.optDouble("rating", 0);
        appAd.developer = appAdObj.optString("developer");
        if (appAd.developer != null && appAd.developer.equals("null"))
            appAd.developer = null;
        appAd.category = appAdObj.optString("category");
        if (appAd.category != null && appAd.category.equals("null"))
            appAd.category = null;
        appAd.price = appAdObj.optString("price");
        if (appAd.price != null && appAd.price.equals("null"))
            appAd.price = null;
        // A null price counts as free. A missing price gives "" instead, which is neither null nor
        // parsed below, so isFree keeps the value ValvobexAppAd starts with.
        if (appAd.price == null)
            appAd.isFree = true;
        // A numeric price of zero marks the ad free, so "0.00" gives 0.0 and isFree is true.
        // Non-numeric text such as "$0.99" is caught and ignored, leaving isFree unchanged.
        try {
            if (appAd.price != null && !appAd.price.equals("")) {
                Double priceNumber = Double.parseDouble(appAd.price);
                if (priceNumber == 0)
                    appAd.isFree = true;
            }
        } catch (Throwable t) {
        }
        appAd.description = appAdObj.optString("description");
        if (appAd.description != null && appAd.description.equals("null"))
            appAd.description = null;
        // The exchange's clickUrl becomes the ad's url and trackingUrl becomes impressUrl.
        appAd.url = appAdObj.optString("clickUrl");
        appAd.impressUrl = appAdObj.optString("trackingUrl");

        return appAd;
    }

    /**
     * Builds a feed post, or returns null for an unsupported content type. sender and message are
     * required and throw when missing, while the other users and lists are optional.
     */
    private ValvobexFeedMessage parseOneFeed(JSONObject messageObj) throws ParseException, JSONException {
        ValvobexFeedMessage message = new ValvobexFeedMessage();
        JSONObject senderObj = messageObj.getJSONObject("sender");
        message.sender = parseUser(senderObj);
        JSONObject otherUserObj = messageObj.optJSONObject("otherUser");
        if (otherUserObj != null)
            message.otherUser = parseUser(otherUserObj);

        JSONArray resendersArr = messageObj.optJSONArray("resenders");
        if (resendersArr != null) {
            // Same pattern as the users list in parseOneLike: the list is created only when the
            // array has entries.
            if (resendersArr.length() > 0)
                message.resenders = new ArrayList<ValvobexUser>();
            for (int j = 0; j < resendersArr.length(); j++) {
                JSONObject resenderObj = (JSONObject) resendersArr.get(j);
                ValvobexUser resender = parseUser(resenderObj);
                message.resenders.add(resender);
            }
        }

        JSONObject replyToUserObj = messageObj.optJSONObject("replyToUser");
        if (replyToUserObj != null)
            message.replyToUser = parseUser(replyToUserObj);

        message.externalLink = messageObj.optString("url");
        message.message = messageObj.getString("message");
        message.contentType = messageObj.optString("contentType");
        // A missing content type becomes an empty string and is rejected below. A JSON null, read
        // as "null", is treated as plain text.
        if (message.contentType == null || message.contentType.equals("null"))
            message.contentType = "text/plain";

        // Only plain text and image posts are kept; a post of any other type returns null and is
        // dropped by list callers.
        if (!message.contentType.equals("text/plain") && !message.contentType.equals("text/image"))
            message = null;
        else {
            // The remaining fields are optional, with 0 or an empty string as defaults.
            message.messageType = messageObj.optInt("messageType");
            message.descImageUrl = messageObj.optString("descImageUrl");
            message.descText = messageObj.optString("descText");
            message.descSubText = messageObj.optString("descSubText");
            message.actionVerb = messageObj.optString("actionVerb");
            message.actionId = messageObj.optString("actionId");
            message.numLikes = messageObj.optInt("numLikes");
            message.replyTo = messageObj.optInt("replyTo");
            // The post's own id is stored as resendId, and update uses it to compute the feed
            // change number.
            message.resendId = messageObj.optInt("id");
            message.resends = messageObj.optInt("resends");
            message.originalId = messageObj.optInt("originalId");
            // time and resendTime are parsed only when present and non-empty. A value that does
            // not match the pattern throws ParseException.
            String time = messageObj.optString("time");
            if (time != null && !time.equals("")) {
                message.time = simpleDateFormat.parse(time);
            }
            String resendTime = messageObj.optString("resendTime");
            if (resendTime != null && !resendTime.equals("")) {
                message.resendTime = simpleDateFormat.parse(resendTime);
            }
        }

        return message;
    }

    /**
     * Builds a conversation. user and messages are both required, and messages that
     * parseOneMessage rejects are left out, so a chat can end up empty.
     */
    private ValvobexChat parseOneChat(JSONObject chatObj) throws ParseException, JSONException {
        JSONObject userObj = chatObj.getJSONObject("user");
        ValvobexChat chat = new ValvobexChat();
        chat.user = parseUser(userObj);
        chat.isSystem = chatObj.optBoolean("isSystem");

        JSONArray messagesArr = chatObj.getJSONArray("messages");
        for (int i = 0; i < messagesArr.length(); i++) {
            JSONObject messageObj = (JSONObject) messagesArr.get(i);
            ValvobexMessage message = parseOneMessage(messageObj);
            if (message != null)
                chat.messages.add(message);
        }

        return chat;
    }

    /**
     * Builds a direct message or returns null. sender and message are required.
     */
    private ValvobexMessage parseOneMessage(JSONObject messageObj) throws JSONException, ParseException {
        ValvobexMessage message = new ValvobexMessage();
        message.sender = parseUser(messageObj.getJSONObject("sender"));
        message.message = messageObj.getString("message");
        message.contentType = messageObj.optString("contentType");
        if (message.contentType == null || message.contentType.equals("null"))
            message.contentType = "text/plain";
        // Direct messages accept four content types, two more than feed posts.
        if (!message.contentType.equals("text/plain") && !message.contentType.equals("text/image") &&
                !message.contentType.equals("text/html") && !message.contentType.equals("text/link"))
            message = null;
        else {
            // The message's changeNumber becomes its messageId, which update uses to compute the
            // highest message change number.
            message.messageId = messageObj.optInt("changeNumber");
            message.messageType = messageObj.optInt("messageType");
            message.isSystem = messageObj.optBoolean("isSystem");
            // These two use a null fallback, so a missing key gives null instead of the empty
            // string that optString otherwise returns.
            message.messageName = messageObj.optString("messageName", null);
            message.extraData = messageObj.optString("extraData", null);
            // Drops a system message that carries no extra data and whose text is the JSON null. A
            // system message with extra data is kept even without text.
            if (message.isSystem && message.extraData == null && (message.message == null || message.message.equals("null")))
                message = null;
            else {
                String time = messageObj.optString("time");
                if (time != null && !time.equals("")) {
                    message.time = simpleDateFormat.parse(time);
                }
            }
        }
        return message;
    }

    /**
     * Returns the repository's object for this appId and userId and overwrites its fields from the
     * reply. Every parse of the same user therefore updates one shared instance. appId and userId
     * are required.
     */
    private ValvobexUser parseUser(JSONObject userObj) throws JSONException {
        String appId = userObj.getString("appId");
        String userId = userObj.getString("userId");
        if (appId == null || userId == null) {
            ValvobexLogger.e("Valvobex - parse user failed. appId or userId is null");
            return null;
        }
        // Entries flagged isIdentifier carry only identity. An already known user is returned as
        // stored, without overwriting its fields from this sparse entry.
        boolean isIdentifier = userObj.optBoolean("isIdentifier", false);
        ValvobexUser user;
        if (isIdentifier) {
            user = ValvobexUserRepository.instance.getUser(appId, userId);
            if (user != null) // always return the same object for the same user
                return user;
            user = ValvobexUserRepository.instance.getOrCreateUser(appId, userId);
        }

        // Fetches or creates the shared user object that the fields below are written into.
        user = ValvobexUserRepository.instance.getOrCreateUser(appId, userId);

        user.appId = appId;
        user.userId = userId;
        // Missing text fields become empty strings, so a reply without a name clears a name set
        // earlier on the shared object.
        user.firstName = userObj.optString("firstName");
        user.lastName = userObj.optString("lastName");
        user.photoUrl = userObj.optString("photoUrl");
        user.email = userObj.optString("email");

        user.city = userObj.optString("city");
        user.state = userObj.optString("state");
        user.country = userObj.optString("country");
        user.zipcode = userObj.optString("zipcode");
        user.numFollowers = userObj.optInt("followers");
        user.numFollowing = userObj.optInt("following");
        user.numFeeds = userObj.optInt("feeds");
        user.customString1 = userObj.optString("customString1");
        user.customString2 = userObj.optString("customString2");
        user.customString3 = userObj.optString("customString3");
        // Missing ids default to 0, and missing custom floats become NaN.
        user.facebookId = userObj.optLong("facebookId");
        user.twitterId = userObj.optLong("twitterId");
        user.customFloat1 = userObj.optDouble("customFloat1");
        user.customFloat2 = userObj.optDouble("customFloat2");
        user.customFloat3 = userObj.optDouble("customFloat3");
        user.age = userObj.optInt("age");
        user.gender = userObj.optString("gender");
        user.data = userObj.optString("data");

        // The location object is optional, but once present it must contain longitude and
        // latitude; distance defaults to NaN.
        JSONObject locationObj = userObj.optJSONObject("location");
        if (locationObj != null) {
            user.location = new ValvobexLocation();
            user.location.longitude = locationObj.getDouble("longitude");
            user.location.latitude = locationObj.getDouble("latitude");
            user.location.distance = locationObj.optDouble("distance");
        }

        // Missing relation flags default to false.
        user.isReported = userObj.optBoolean("isReported");
        user.isBlocked = userObj.optBoolean("isBlocked");
        user.isFavorite = userObj.optBoolean("isFavorite");

        return user;
    }

    @Override
    public void handleNetworkWarning(ValvobexJsonFetcher jFetcher) {
        if (listener != null) {
            listener.onNetworkWarning();
        }
    }

    @Override
    public void handleError(ValvobexJsonFetcher jFetcher, Exception e) {
        ValvobexLogger.e("Error fetching", e);
        if (listener != null) {
            listener.onError();
        }
    }

    /**
     * Set by each request method before its fetch starts, and read by handleResponse to choose the
     * parser. NONE means only onDone is reported.
     */
    private enum ResponseType {
        GET_FEED, CREATE_USER, GET_APPLICATION_DATA, NONE, GET_ONE_FEED, GET_USERS, GET_CHATS, GET_CHAT, UPDATE, GET_USER, GET_LIKES, GET_APPS, GET_APPS_1
    }
}

/*
 * Keeps the app's persisted settings in one shared, eagerly created instance. read() loads the
 * user's profile, account tokens and application data from SharedPreferences into fresh
 * ValvobexUser, ValvobexUserInfo and ValvobexApplicationData objects. write() stores the same
 * fields back under the same keys in one commit. read() must run before write() or the static
 * connection checks, since it sets the SharedPreferences handle and the objects they dereference.
 * The feature list is kept as a JSON array string, and a separate enabledFeatures key is converted
 * and then deleted on read.
 */
package com.valvobex.general;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.valvobex.api.ValvobexApplicationData;
import com.valvobex.api.ValvobexApplicationData.DistanceUnits;
import com.valvobex.api.ValvobexApplicationData.ValvobexFeature;
import com.valvobex.api.ValvobexUser;
import com.valvobex.utils.ValvobexLogger;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValvobexPreferences {

	/**
	 * Created when the class loads; the private constructor leaves every object field null or at
	 * its default until read() fills it.
	 */
	public static ValvobexPreferences instance = new ValvobexPreferences(); 
	
	/**
	 * timeDiff, hasLocationPermissions and the static appId and packageName are neither loaded by
	 * read() nor saved by write(), so they hold only what code sets during this process.
	 */
	public long timeDiff = 0;
	public ValvobexApplicationData applicationData;
	public boolean welcomeDisplayed;
	public ValvobexUser user;
	public ValvobexUserInfo userInfo;
	public SharedPreferences sharedPreferences;
	public static String appId = null;
	public static String packageName;
	public boolean hasLocationPermissions = false;
	public boolean shareActivities = false;
	public boolean everLoggedIn = false;
	public boolean everDisplayedValvobex = false;
	public boolean dontShowRadarOverlay = false;
	
	private ValvobexPreferences() {
	}
	
	/**
	 * Keeps the handle for write() and replaces user, userInfo and applicationData with new
	 * objects, so references taken to the previous objects no longer track this instance. Each
	 * getter's default applies when its key is absent, as on first run; shareActivities and most
	 * enable flags default to true.
	 */
	public void read(SharedPreferences sharedPreferences) {
		this.sharedPreferences = sharedPreferences;

		welcomeDisplayed = sharedPreferences.getBoolean("welcomeDisplayed", false);
		shareActivities = sharedPreferences.getBoolean("shareActivities", true);
		everLoggedIn = sharedPreferences.getBoolean("everLoggedIn", false);
		everDisplayedValvobex = sharedPreferences.getBoolean("everDisplayedValvobex", false);
		dontShowRadarOverlay = sharedPreferences.getBoolean("dontShowRadarOverlay", false);
		
		user = new ValvobexUser();
		userInfo = new ValvobexUserInfo();		
		
		userInfo.userId = sharedPreferences.getString("userId", null);
		userInfo.messagesChangeNumber = sharedPreferences.getInt("messagesChangeNumber", 0);
		
        // getLong throws when the key holds an int, so the catch reads the same key with getInt
        // and widens it. A missing key gives 0 either way, which isConnectedToFacebook treats as
        // not connected.
        long userFacebookId = (long)0;
        try {
        	userFacebookId = sharedPreferences.getLong("facebookId", 0);
        }
        catch(Throwable e) {
        	// Older versions stored the id as an int
        	int uid = sharedPreferences.getInt("facebookId", 0);
        	userFacebookId = uid;
        }
        
		user.facebookId = userFacebookId;
		
		user.twitterId = sharedPreferences.getLong("twitterId", 0);
		user.firstName = sharedPreferences.getString("firstName", "");
		user.lastName = sharedPreferences.getString("lastName", "");
		user.photoUrl = sharedPreferences.getString("photoUrl", null);
		user.city = sharedPreferences.getString("city", null);
		user.state = sharedPreferences.getString("state", null);
		user.country = sharedPreferences.getString("country", null);
		user.gender = sharedPreferences.getString("gender", null);
		
		user.numFollowers = sharedPreferences.getInt("numFollowers", 0);
		user.numFollowing = sharedPreferences.getInt("numFollowing", 0);
		user.numFeeds = sharedPreferences.getInt("numFeeds", 0);

		userInfo.facebookFirstName = sharedPreferences.getString("facebookFirstName", null);
		userInfo.facebookLastName = sharedPreferences.getString("facebookLastName", null);
		userInfo.facebookPhotoUrl = sharedPreferences.getString("facebookPhotoUrl", null);
		userInfo.facebookLocation = sharedPreferences.getString("facebookLocation", null);
		
		userInfo.twitterDisplayName = sharedPreferences.getString("twitterDisplayName", null);
		userInfo.twitterPhotoUrl = sharedPreferences.getString("twitterPhotoUrl", null);
		userInfo.twitterLocation = sharedPreferences.getString("twitterLocation", null);

		userInfo.facebookAuthToken = sharedPreferences.getString("facebookAuthToken", null);
		userInfo.facebookAuthExpires = sharedPreferences.getLong("facebookAuthExpires", 0);
		userInfo.twitterAuthToken = sharedPreferences.getString("twitterAuthToken", null);
		userInfo.twitterAuthSecret = sharedPreferences.getString("twitterAuthSecret", null);
		userInfo.displayNewMessage = sharedPreferences.getBoolean("displayNewMessage", false);
		userInfo.lastSeenFeedChangeNumber = sharedPreferences.getInt("lastSeenFeedChangeNumber", 0);
		userInfo.lastSeenLikesChangeNumber = sharedPreferences.getInt("lastSeenLikesChangeNumber", 0);
		userInfo.useNetwork = sharedPreferences.getInt("useNetwork", 0);

		applicationData = new ValvobexApplicationData();
		applicationData.facebookInviteCaption	=sharedPreferences.getString("facebookInviteCaption", null);
		applicationData.theme	=sharedPreferences.getString("theme", null);
		applicationData.twitterInviteDescription	=sharedPreferences.getString("twitterInviteDescription", null);
		applicationData.facebookInviteDescription	=sharedPreferences.getString("facebookInviteDescription", null);
		applicationData.mailInviteSubject	=sharedPreferences.getString("mailInviteSubject", null);
		applicationData.mailInviteText	=sharedPreferences.getString("mailInviteText", null);
		applicationData.facebookInviteTitleLink	=sharedPreferences.getString("facebookInviteTitleLink", null);
		applicationData.facebookInviteTitle	=sharedPreferences.getString("facebookInviteTitle", null);
		applicationData.facebookAppId	=sharedPreferences.getString("facebookAppId", null);
		applicationData.appName	=sharedPreferences.getString("appName", null);
		applicationData.facebookInvitePicture	=sharedPreferences.getString("facebookInvitePicture", null);
		applicationData.twitterInviteLink	=sharedPreferences.getString("twitterInviteLink", null);
		applicationData.smsText	=sharedPreferences.getString("smsText", null);
		applicationData.rateUrl	=sharedPreferences.getString("rateUrl", null);
		applicationData.twitterAppAccount	=sharedPreferences.getString("twitterAppAccount", null);
		applicationData.pushSenderId	=sharedPreferences.getString("pushSenderId", null);
		// Missing keys give -1 for these two fields, unlike the 0 used for most other ints here.
		applicationData.actionOnIncomingMessage	=sharedPreferences.getInt("actionOnIncomingMessage", -1);
		applicationData.welcomePopupMode	=sharedPreferences.getInt("welcomePopupMode", -1);
		applicationData.welcomePopupType	=sharedPreferences.getInt("welcomePopupType", 0);
		applicationData.panelColorType	=sharedPreferences.getInt("panelColorType", 2);
		applicationData.showPanel	=sharedPreferences.getBoolean("showPanel", true);
		applicationData.showPulley	=sharedPreferences.getBoolean("showPulley", true);
		applicationData.autoHidePulley	=sharedPreferences.getBoolean("autoHidePulley", true);
		applicationData.autoHidePulleyDuration	= sharedPreferences.getFloat("autoHidePulleyDuration", 7);
		applicationData.welcomePopupDuration	= sharedPreferences.getFloat("welcomePopupDuration", 3);
		applicationData.welcomePopupDelay	= sharedPreferences.getFloat("welcomePopupDelay", 3);
		applicationData.changeNumber	=sharedPreferences.getInt("changeNumber", 0);
		applicationData.displayTestUsers = sharedPreferences.getBoolean("displayTestUsers", false);
		applicationData.displayAge = sharedPreferences.getBoolean("displayAge", false);
		applicationData.disableValvobex = sharedPreferences.getBoolean("disableValvobex", false);
		// When the enabledFeatures key exists, its string goes to
		// setBackCompEnabledFeaturesFromString and changeNumber is reset to 0.
		String oldFeatures = sharedPreferences.getString("enabledFeatures", null);
		if (oldFeatures != null) {
			applicationData.setBackCompEnabledFeaturesFromString(oldFeatures);
			applicationData.changeNumber = 0;
			
			Editor prefEditor = sharedPreferences.edit();
			// Putting null through the editor removes the key, and this commit stores that at
			// once, so the branch above runs at most once per stored value.
			prefEditor.putString("enabledFeatures", null);
			prefEditor.commit();
		}
		
		// A features key, when present, overrides whatever the conversion above produced: the list
		// is cleared, then each array element is parsed with ValvobexFeature.parseOneFeature in
		// order.
		String features = sharedPreferences.getString("features", null);
		if (features != null) {
			try {
				applicationData.enabledFeatures.clear();
				JSONArray array = new JSONArray(features);
				for (int i = 0; i < array.length(); i++) {
					JSONObject jsonObject = (JSONObject)array.get(i);
					ValvobexFeature oneFeature = ValvobexFeature.parseOneFeature(jsonObject);
					applicationData.enabledFeatures.add(oneFeature);
				}
			} catch (JSONException e) {
				ValvobexLogger.d("Error in JSON: " + features);
			}
		}
		
		applicationData.enableFacebook	=sharedPreferences.getBoolean("enableFacebook", true);
		applicationData.enableTwitter	=sharedPreferences.getBoolean("enableTwitter", true);
		applicationData.enableInviteFacebook	=sharedPreferences.getBoolean("enableInviteFacebook", true);
		applicationData.enableInviteTwitter	=sharedPreferences.getBoolean("enableInviteTwitter", true);
		applicationData.enableInviteEmail	=sharedPreferences.getBoolean("enableInviteEmail", true);
		applicationData.enableInviteSms	=sharedPreferences.getBoolean("enableInviteSms", true);
		applicationData.opensRight	=sharedPreferences.getBoolean("opensRight", true);
		applicationData.showPoweredBy	=sharedPreferences.getBoolean("showPoweredBy", true);
		// Only the exact string KM selects kilometres; anything else, including the MILES default
		// for a missing key, gives MILES.
		String distanceUnits = sharedPreferences.getString("distanceUnits", "MILES");
		if (distanceUnits.equals("KM")) {
			applicationData.distanceUnits = DistanceUnits.KM; 
		}
		else {
			applicationData.distanceUnits = DistanceUnits.MILES; 
		}
		applicationData.leadingColor = sharedPreferences.getLong("leadingColor", 0xffffffff);
		applicationData.maxMessagesPerUpdate = sharedPreferences.getInt("maxMessagesPerUpdate", 10);
		applicationData.appImage = sharedPreferences.getString("appImage", null);
		// A missing key gives Date(0), so lastUpdateTime is never null after read(), which write()
		// relies on when it calls getTime().
		applicationData.lastUpdateTime = new Date(sharedPreferences.getLong("lastAppDataUpdateTime", 0));
		applicationData.autoPostJoined = sharedPreferences.getBoolean("autoPostJoined", true);
		applicationData.autoPostFollow = sharedPreferences.getBoolean("autoPostFollow", true);
		applicationData.enableRateUs	=sharedPreferences.getBoolean("enableRateUs", true);
		applicationData.enableShareFacebook	=sharedPreferences.getBoolean("enableShareFacebook", true);
		applicationData.enableShareTwitter	=sharedPreferences.getBoolean("enableShareTwitter", true);
		applicationData.appVendor = sharedPreferences.getInt("appVendor", 0);
	}
	
	/**
	 * Throws NullPointerException unless read() has run, because sharedPreferences, user, userInfo
	 * and applicationData are all dereferenced. Every key goes into one editor and is stored
	 * together by the commit at the end.
	 */
	public void write() {
		Editor prefEditor = sharedPreferences.edit();
		prefEditor.putBoolean("welcomeDisplayed", welcomeDisplayed);
		prefEditor.putBoolean("shareActivities", shareActivities);
		prefEditor.putBoolean("everLoggedIn", everLoggedIn);
		prefEditor.putBoolean("everDisplayedValvobex", everDisplayedValvobex);
		prefEditor.putBoolean("dontShowRadarOverlay", dontShowRadarOverlay);
		prefEditor.putString("userId", userInfo.userId);
		prefEditor.putInt("messagesChangeNumber", userInfo.messagesChangeNumber);
		
		// A null boxed id is written as 0, which read() and the connection checks both treat as no
		// account.
		prefEditor.putLong("facebookId", user.facebookId != null? user.facebookId : 0);
		prefEditor.putLong("twitterId", user.twitterId != null? user.twitterId : 0);
		prefEditor.putString("firstName", user.firstName);
		prefEditor.putString("lastName", user.lastName);
		prefEditor.putString("photoUrl", user.photoUrl);
		prefEditor.putString("city", user.city);
		prefEditor.putString("state", user.state);
		prefEditor.putString("country", user.country);
		prefEditor.putString("gender", user.gender);
		prefEditor.putInt("numFollowing", user.numFollowing);
		prefEditor.putInt("numFollowers", user.numFollowers);
		prefEditor.putInt("numFeeds", user.numFeeds);
		prefEditor.putString("facebookFirstName", userInfo.facebookFirstName);
		prefEditor.putString("facebookLastName", userInfo.facebookLastName);
		prefEditor.putString("facebookPhotoUrl", userInfo.facebookPhotoUrl);
		prefEditor.putString("facebookLocation", userInfo.facebookLocation);
		
		prefEditor.putString("twitterDisplayName", userInfo.twitterDisplayName);
		prefEditor.putString("twitterPhotoUrl", userInfo.twitterPhotoUrl);
		prefEditor.putString("twitterLocation", userInfo.twitterLocation);

		prefEditor.putString("facebookAuthToken", userInfo.facebookAuthToken);
		prefEditor.putLong("facebookAuthExpires", userInfo.facebookAuthExpires);
		prefEditor.putString("twitterAuthToken", userInfo.twitterAuthToken);
		prefEditor.putString("twitterAuthSecret", userInfo.twitterAuthSecret);
		prefEditor.putBoolean("displayNewMessage", userInfo.displayNewMessage);
		prefEditor.putInt("lastSeenFeedChangeNumber", userInfo.lastSeenFeedChangeNumber);
		prefEditor.putInt("lastSeenLikesChangeNumber", userInfo.lastSeenLikesChangeNumber);
		prefEditor.putInt("useNetwork", userInfo.useNetwork);

		prefEditor.putString("facebookInviteCaption", applicationData.facebookInviteCaption);
		prefEditor.putString("theme", applicationData.theme);
		prefEditor.putString("twitterInviteDescription", applicationData.twitterInviteDescription);
		prefEditor.putString("facebookInviteDescription", applicationData.facebookInviteDescription);
		prefEditor.putString("mailInviteSubject", applicationData.mailInviteSubject);
		prefEditor.putString("mailInviteText", applicationData.mailInviteText);
		prefEditor.putString("facebookInviteTitleLink", applicationData.facebookInviteTitleLink);
		prefEditor.putString("facebookInviteTitle", applicationData.facebookInviteTitle);
		prefEditor.putString("facebookAppId", applicationData.facebookAppId);
		prefEditor.putString("appName", applicationData.appName);
		prefEditor.putString("facebookInvitePicture", applicationData.facebookInvitePicture);
		prefEditor.putString("twitterInviteLink", applicationData.twitterInviteLink);
		prefEditor.putString("smsText", applicationData.smsText);
		prefEditor.putString("rateUrl", applicationData.rateUrl);
		prefEditor.putString("twitterAppAccount", applicationData.twitterAppAccount);
		prefEditor.putString("pushSenderId", applicationData.pushSenderId);
		prefEditor.putInt("actionOnIncomingMessage", applicationData.actionOnIncomingMessage);
		prefEditor.putInt("welcomePopupMode", applicationData.welcomePopupMode);
		prefEditor.putInt("welcomePopupType", applicationData.welcomePopupType);
		prefEditor.putInt("panelColorType", applicationData.panelColorType);
		prefEditor.putBoolean("showPanel", applicationData.showPanel);
		prefEditor.putBoolean("showPulley", applicationData.showPulley);
		prefEditor.putBoolean("autoHidePulley", applicationData.autoHidePulley);
		// Cast to float, the floating type SharedPreferences stores; read() loads these back with
		// getFloat.
		prefEditor.putFloat("autoHidePulleyDuration", (float)applicationData.autoHidePulleyDuration);
		prefEditor.putFloat("welcomePopupDuration", (float)applicationData.welcomePopupDuration);
		prefEditor.putFloat("welcomePopupDelay", (float)applicationData.welcomePopupDelay);
		prefEditor.putInt("changeNumber", applicationData.changeNumber);
		prefEditor.putBoolean("displayTestUsers", applicationData.displayTestUsers);
		prefEditor.putBoolean("displayAge", applicationData.displayAge);
		prefEditor.putBoolean("disableValvobex", applicationData.disableValvobex);
		
		// Serialises each enabled feature as an object with id, name, icon, badgeColor, custom and
		// eventId. An empty list stores "[]", which read() parses back to an empty list.
		try {
			JSONArray array = new JSONArray();
			// i tracks the next index so elements keep list order starting at 0.
			int i = 0;
			for (ValvobexFeature feature : applicationData.enabledFeatures) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("id", feature.id);
				jsonObject.put("name", feature.name);
				jsonObject.put("icon", feature.icon);
				jsonObject.put("badgeColor", feature.badgeColor);
				jsonObject.put("custom", feature.custom);
				jsonObject.put("eventId", feature.eventId);
				array.put(i++, jsonObject);
			}
			String featuresJson = array.toString();
			
			prefEditor.putString("features", featuresJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		prefEditor.putBoolean("enableFacebook", applicationData.enableFacebook);
		prefEditor.putBoolean("enableTwitter", applicationData.enableTwitter);
		prefEditor.putBoolean("enableInviteFacebook", applicationData.enableInviteFacebook);
		prefEditor.putBoolean("enableInviteTwitter", applicationData.enableInviteTwitter);
		prefEditor.putBoolean("enableInviteEmail", applicationData.enableInviteEmail);
		prefEditor.putBoolean("enableInviteSms", applicationData.enableInviteSms);
		prefEditor.putBoolean("opensRight", applicationData.opensRight);
		prefEditor.putBoolean("showPoweredBy", applicationData.showPoweredBy);
		// Stores the enum's string form; read() turns it back into KM only when that string is
		// exactly KM.
		prefEditor.putString("distanceUnits", "" + applicationData.distanceUnits);
		prefEditor.putLong("leadingColor", applicationData.leadingColor);
		prefEditor.putInt("maxMessagesPerUpdate", applicationData.maxMessagesPerUpdate);
		prefEditor.putString("appImage", applicationData.appImage);
		prefEditor.putLong("lastAppDataUpdateTime", applicationData.lastUpdateTime.getTime());
		prefEditor.putBoolean("autoPostJoined", applicationData.autoPostJoined);
		prefEditor.putBoolean("autoPostFollow", applicationData.autoPostFollow);
		prefEditor.putBoolean("enableRateUs", applicationData.enableRateUs);
		prefEditor.putBoolean("enableShareFacebook", applicationData.enableShareFacebook);
		prefEditor.putBoolean("enableShareTwitter", applicationData.enableShareTwitter);
		prefEditor.putInt("appVendor", applicationData.appVendor);
		// commit() writes synchronously on the calling thread.
		prefEditor.commit();
	}

	/**
	 * Only the names facebook and twitter are recognised, case-sensitively; any other name returns
	 * false, and a null name throws from equals.
	 */
	public static boolean isConnectedTo(String network) {
		if (network.equals("facebook")) {
			return isConnectedToFacebook();
		}
		else if (network.equals("twitter")) {
			return isConnectedToTwitter();
		}
		return false; 
	}
	
	/**
	 * Connected means the stored id is neither null nor 0. The check reads the shared instance, so
	 * it throws if read() has not yet created user.
	 */
	public static boolean isConnectedToFacebook() {
		return instance.user.facebookId != null && instance.user.facebookId != 0;
	}
	
	/**
	 * Same rule as for Facebook, applied to twitterId.
	 */
	public static boolean isConnectedToTwitter() {
		return instance.user.twitterId != null && instance.user.twitterId != 0;
	}
}

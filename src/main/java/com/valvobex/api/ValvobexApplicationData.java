/*
 * Holds the fetched settings for the host application: social, invite, push, welcome-popup, panel
 * and share options, plus the list of enabled features. Features can be built in two ways.
 * parseOneFeature reads one from a JSON object. setBackCompEnabledFeaturesFromString fills the
 * list from a comma-separated id string, but only while the list is still empty, so a list already
 * filled from JSON is kept. ValvobexController stamps lastUpdateTime on each fetch and uses it to
 * decide when to fetch again.
 */
package com.valvobex.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ValvobexApplicationData {
	public String  appName;
	public String  appImage;
	/**
	 * A value of 1 makes ValvobexAppAdsController send the device location when it requests ads.
	 */
	public int     appVendor;
	public String  facebookAppId;
	public boolean enableFacebook;
	public String  twitterAppAccount;
	public boolean enableTwitter;
	public String  rateUrl;
	public boolean enableRateUs;
	public String  pushSenderId;
	public int     maxMessagesPerUpdate;
	public long    leadingColor;
	public int     panelColorType;
	public int	   welcomePopupType;
	/**
	 * ValvobexController shows the welcome popup only when this is at least 1.
	 */
	public int     welcomePopupMode;
	/**
	 * Seconds before the welcome popup appears; ValvobexController reads 0 as 3 seconds.
	 */
	public double  welcomePopupDelay;
	public double  welcomePopupDuration;
	public String  theme;
	public boolean showPanel;
	public boolean opensRight;
	public boolean showPoweredBy;
	public int     changeNumber;
	public boolean displayAge;
	public boolean displayTestUsers;
	public int     actionOnIncomingMessage;
	public DistanceUnits distanceUnits;
	public boolean autoPostJoined;
	public boolean autoPostFollow;
	public boolean disableValvobex;
	/**
	 * Set when an application-data reply arrives; ValvobexController.getAppData refetches once
	 * this is more than an hour old.
	 */
	public Date    lastUpdateTime;
	
	public String  mailInviteSubject;
	public String  mailInviteText;
	public String  smsText;
	
	public boolean enableInviteFacebook;
	public boolean enableInviteTwitter;
	public boolean enableInviteEmail;
	public boolean enableInviteSms;
	
	public String  facebookInviteTitle;
	public String  facebookInviteDescription;
	public String  facebookInviteTitleLink;	
	public String  facebookInviteCaption;
	public String  facebookInvitePicture;
	public String  twitterInviteDescription;
	public String  twitterInviteLink;
	
	public boolean showPulley;
	public boolean autoHidePulley;
	public double  autoHidePulleyDuration;
	public boolean enableShareFacebook;
	public boolean enableShareTwitter;
	
	public List <ValvobexFeature> enabledFeatures = new ArrayList <ValvobexFeature>();
	
	public enum DistanceUnits { MILES, KM }
	public static class ValvobexFeature
	{
		public String  id;
		public String  name;
		public String  eventId = null;
		public String  icon = null;
		public boolean custom = false;
		/**
		 * -1 is also what parseOneFeature stores when the JSON has no badgeColor.
		 */
		public int     badgeColor = -1;
		
		public ValvobexFeature()
		{
			
		}
		
		/**
		 * id and name are required, and getString throws JSONException when either is missing.
		 * icon and eventId fall back to null, custom to false and badgeColor to -1.
		 */
		public static ValvobexFeature parseOneFeature(JSONObject oneFeatureObj)
		throws JSONException
		{
			ValvobexFeature feature = new ValvobexFeature();
			feature.id = oneFeatureObj.getString("id");
			feature.name = oneFeatureObj.getString("name");
			feature.icon = oneFeatureObj.optString("icon", null);
			feature.custom = oneFeatureObj.optBoolean("custom", false);
			feature.badgeColor = oneFeatureObj.optInt("badgeColor", -1);
			feature.eventId = oneFeatureObj.optString("eventId", null);
			return feature;
		}
		
	}
	
	public ValvobexApplicationData()
	{
	}

	/**
	 * Acts only when no features are set yet and the string is non-null. Each comma-separated id
	 * becomes one feature, and the five known ids get a display name: "inbox,radar" gives Messages
	 * and Radar. An unrecognised id is still added, with a null name.
	 */
	public void setBackCompEnabledFeaturesFromString(String featuresStr)
	{
		if (this.enabledFeatures.size() <= 0 && featuresStr != null) 
		{
			String featuresArr[] = featuresStr.split(",");
		
			for (String featureStr: featuresArr) 
			{
				ValvobexFeature feature = new ValvobexFeature();
				feature.id = featureStr;
				if (feature.id.equals("inbox")) 
				{
					feature.name = "Messages";
				} 
				else if (feature.id.equals("feed")) 
				{
					feature.name = "Activity";
				}
				else if (feature.id.equals("feedback")) 
				{
					feature.name = "Feedback";
				}
				else if (feature.id.equals("radar")) 
				{
					feature.name = "Radar";
				}
				else if (feature.id.equals("invite")) 
				{
					feature.name = "Find & Invite Friends";
				}
				this.enabledFeatures.add(feature);
			}
		}
	}
	
}

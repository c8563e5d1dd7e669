/*
 * Coordinates startup and session state for the library as a singleton. init reads the app id from
 * the properties and loads stored preferences. It then starts two independent chains: fetching
 * application data, and creating or loading the user. On error, each chain retries after 3 seconds
 * through a Handler. Both chains call initPush, which registers for push once a user id and
 * permission exist. Observers hear about application data, user data, user creation and panel
 * closing. Event handlers receive menu and post events. The class also saves Facebook or Twitter
 * profile details and schedules the welcome popup once application data has arrived.
 */
package com.valvobex.controller;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.google.android.gcm.GCMRegistrar;
import com.valvobex.Valvobex;
import com.valvobex.ValvobexEventHandler;
import com.valvobex.api.ValvobexApplicationData;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexSocialNetworkUser;
import com.valvobex.api.ValvobexUser;
import com.valvobex.facebook.ValvobexFacebookListener;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexProperties;
import com.valvobex.general.ValvobexResources;
import com.valvobex.panel.ValvobexWelcomePopup;
import com.valvobex.twitter.ValvobexTwitterAgent;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexLocationUtils;
import com.valvobex.utils.ValvobexLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import twitter4j.User;
import twitter4j.auth.AccessToken;

public class ValvobexController
{
	public static ValvobexController instance = new ValvobexController();
	/**
	 * In seconds; getAppData compares it with an age in milliseconds divided by 1000.
	 */
	private static final int ONE_HOUR = 60*60;
	
	/**
	 * Assigned by displayWelcomePopup; hideWelcomePopup does nothing while it is null.
	 */
	public ValvobexWelcomePopup welcomePopup;

	public Context context;
	
	public boolean debugMode;
	public boolean initialized = false;

	/**
	 * Posts every retry and delayed popup; new Handler() binds to the looper of the thread that
	 * first loads this class.
	 */
	private Handler handler = new Handler();
	/**
	 * Set only once the push permission is granted, so calls made before that check again.
	 */
	private boolean pushInitialized;
	/**
	 * Set by any application-data reply, even a null one; initWelcomePopup polls it.
	 */
	protected boolean gotApplicationData = false;
	
	private List <ValvobexControllerObserver> controllerObservers = new ArrayList<ValvobexControllerObserver>();
	private List <ValvobexWelcomeObserver> welcomeObservers = new ArrayList<ValvobexWelcomeObserver>();
	
	private List <ValvobexEventHandler> eventHandlers = new ArrayList <ValvobexEventHandler>();
	/**
	 * Post actions queued by firePostEvent until addEventHandler hands them to the next handler
	 * added.
	 */
	private List <String> pendingActionIds = new ArrayList <String> ();
	public String googleMapsApiKey;
	
	public Valvobex.ValvobexIcon icon = Valvobex.ValvobexIcon.THREE_DOTS_IN_CIRCLE;

	public static void init(Context context)
	{
		// Runs once. If valvobex.app.id is missing, initialized stays false, so a later call reads
		// the properties again.
		if (!instance.initialized) 
		{
			ValvobexProperties.instance.read(context);
			String appId = (String)ValvobexProperties.instance.properties.get("valvobex.app.id");
			if (appId == null) 
			{
				ValvobexLogger.e("valvobex.app.id not set in assets/valvobex.properties file");
			} 
			else 
			{ 
				String googleMapsApiKey = (String)ValvobexProperties.instance.properties.get("valvobex.googleMapsApiKey");
				instance.context = context;
				ValvobexResources.instance.initResourceIds(context);
				ValvobexPreferences.appId = appId;
				ValvobexPreferences.packageName = context.getPackageName();
				instance.googleMapsApiKey = googleMapsApiKey;
				ValvobexPreferences.instance.hasLocationPermissions = ValvobexLocationUtils.hasLocationPermissions(context);
			
				// Runs after context and the app id are set, since initData reads preferences
				// through context; initialized turns true only afterwards.
				instance.initData();
				instance.initialized = true;
			}
		}
	}

	/**
	 * Stored preferences and user maps load first, so both fetch chains start from saved state.
	 */
	private void initData()
	{
		ValvobexPreferences.instance.read(context.getSharedPreferences("PrefFile", Activity.MODE_PRIVATE));
		ValvobexPreferences.instance.userInfo.readNewMessagesMap(context);
		ValvobexPreferences.instance.userInfo.readDeletedChatsMap(context);
		ValvobexPreferences.instance.userInfo.readLikedFeedsSet(context);
		ValvobexPreferences.instance.userInfo.readLikedItemsSet(context);
		
		// The app-data and user chains run independently; neither waits for the other.
		initAppData();
		initUserData();
	}
	
	/**
	 * Requests application data. On error, retryInitData calls this again after 3 seconds,
	 * repeating until a reply arrives.
	 */
	private void initAppData()
	{
		ValvobexEventListener listener = new ValvobexEventListener()
		{
			@Override
			public void gotApplicationData(ValvobexApplicationData applicationData)
			{
				// Set even for a null reply, which ends initWelcomePopup's 2-second polling.
				gotApplicationData = true;
				
				if (applicationData != null) 
				{
					// Stamped before it is shared: a write from another reply reads the time.
					applicationData.lastUpdateTime = new Date();
					ValvobexPreferences.instance.applicationData = applicationData;
					for (ValvobexControllerObserver observer: controllerObservers)
					{
						observer.gotApplicationData();
					}
					// initPush can also run from getUserData; whichever call first succeeds in
					// registering makes later calls do nothing.
					initPush();
				}

				// Stamps the stored data even when the reply was null, so getAppData's one-hour
				// wait restarts.
				ValvobexPreferences.instance.applicationData.lastUpdateTime = new Date();
				ValvobexPreferences.instance.write();
				
				if (ValvobexPreferences.instance.applicationData != null && ValvobexPreferences.instance.applicationData.appImage != null)
				{
					ValvobexDisplayUtils.preLoadImage(ValvobexPreferences.instance.applicationData.appImage, true);
				}
			}
			
			@Override
			public void onError()
			{				
				retryInitData();
			}
		};
		
		new ValvobexProtocolWrapper(listener).getApplicationData();
	}
	
	protected void displayWelcomePopup(Activity activity)
	{
		// Shows only when the mode is at least 1 and neither the welcome popup nor Valvobex has
		// ever been displayed.
		if ((ValvobexPreferences.instance.applicationData.welcomePopupMode >= 1) == false ||
			ValvobexPreferences.instance.welcomeDisplayed ||
			ValvobexPreferences.instance.everDisplayedValvobex)
		{
			return;
		}
		
		// Assigned before observers are notified, so welcomePopup is already set when onWelcome
		// runs.
		welcomePopup = new ValvobexWelcomePopup(activity);
		notifyWelcomeObservers();
	}
	
	/**
	 * With no stored user id (null or empty), asks the server to create a user and saves the
	 * returned id before loading user data. With a stored id, it loads the data directly. An error
	 * repeats the whole step after 3 seconds.
	 */
	private void initUserData()
	{
		if (ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))
		{
			ValvobexEventListener listener = new ValvobexEventListener()
			{
				@Override
				public void onUserCreated(String userId)
				{	
					// Written to preferences before getUserData runs, because that request reads
					// the id from there.
					ValvobexPreferences.instance.userInfo.userId = userId;
					ValvobexPreferences.instance.write();
					for (ValvobexControllerObserver observer: controllerObservers)
					{
						observer.userCreated();
					}
					getUserData();
				}
				
				@Override
				public void onError()
				{
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							ValvobexController.this.initUserData();
						}
					}, 3000);
				}
			};
			
			new ValvobexProtocolWrapper(listener).createUser();
		}
		else
		{
			getUserData();
		}
	}

	
	private void getUserData()
	{
		ValvobexLogger.i("Your Valvobex user token is: " + ValvobexPreferences.instance.userInfo.userId);
		
		ValvobexEventListener listener = new ValvobexEventListener()
		{
			@Override
			public void gotUser(ValvobexUser user, Date serverTime)
			{ 
				ValvobexPreferences.instance.user = user;
				if (serverTime != null)
				{
					long serverTimeInMillis = serverTime.getTime();
					long curTimeInMillis = System.currentTimeMillis();
					// Local minus server time. For example, local 1,005,000 ms and server
					// 1,000,000 ms give 5000, which is positive when the device clock runs ahead.
					ValvobexPreferences.instance.timeDiff = curTimeInMillis - serverTimeInMillis;
				}
				notifyUserObservers();
				initPush();
			}
			
			@Override
			public void onError()
			{
				// Retries every 3 seconds until the user data arrives.
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						ValvobexController.this.getUserData();
					}
				}, 3000);
			}
		};
		
		new ValvobexProtocolWrapper(listener).getUserData();
	}
	
	public static boolean getDebugMode()
	{
		return instance.debugMode;
	}

	public static void setDebugMode(boolean value)
	{
		instance.debugMode = value;
	}

	/**
	 * Polls every 2 seconds until application data has arrived. It then shows the popup after
	 * welcomePopupDelay seconds, with 0 read as 3: a delay of 1.5 posts after 1500 ms.
	 */
	public void initWelcomePopup(final Activity activity) 
	{
		if (gotApplicationData == false) 
		{
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					initWelcomePopup(activity);
				}
			}, 2000);
		} 
		else 
		{
			double tmpWelcomePopupDelay = ValvobexPreferences.instance.applicationData.welcomePopupDelay;
			if (tmpWelcomePopupDelay == 0) 
			{
				tmpWelcomePopupDelay = 3;
			}
			final double welcomePopupDelay = tmpWelcomePopupDelay;
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					ValvobexController.this.displayWelcomePopup(activity);
				}
			}, (int)(welcomePopupDelay*1000));			
		}
	}

	
	/**
	 * synchronized so calls from the two reply paths don't interleave. It registers with GCM only
	 * when the RECEIVE permission is held, no registration id exists yet and a sender id is
	 * configured.
	 */
	private synchronized void initPush() 
	{
		if (pushInitialized == false && ValvobexPreferences.instance.userInfo.userId != null)
		{
			int res = context.checkCallingOrSelfPermission("com.google.android.c2dm.permission.RECEIVE");
			if (res == PackageManager.PERMISSION_GRANTED)
			{	
				final String regId = GCMRegistrar.getRegistrationId(context);
				// GCMRegistrar returns an empty id when the device is not yet registered; an
				// existing id is only logged.
				if (regId.equals(""))
				{
				 	if (ValvobexPreferences.instance.applicationData.pushSenderId != null)
				 	{
				 		GCMRegistrar.register(context, ValvobexPreferences.instance.applicationData.pushSenderId);
				 	}
				}
				else
				{
					ValvobexLogger.d("GCM Id already exists: " + regId);
				}
				
				// Set even when no sender id is configured, so registration is not attempted again
				// in that case.
				pushInitialized = true;
			}
		}
	}
	
	public static boolean isGotApplicationData()
	{
		return instance.gotApplicationData;
	}
	public static void registerObserver(ValvobexControllerObserver observer) 
	{
		instance.controllerObservers.add(observer);
	}

	public static void unregisterObserver(ValvobexControllerObserver observer) 
	{
		instance.controllerObservers.remove(observer);
	}
	
	public static void registerWelcomeObserver(ValvobexWelcomeObserver observer) 
	{
		instance.welcomeObservers.add(observer);
	}

	public static void unregisterWelcomeObserver(ValvobexWelcomeObserver observer) 
	{
		instance.welcomeObservers.remove(observer);
	}
	
	public static void notifyWelcomeObservers()
	{
		for (ValvobexWelcomeObserver observer: instance.welcomeObservers)
		{
			observer.onWelcome();
		}
	}

	public static void notifyUserObservers()
	{
		for (ValvobexControllerObserver observer: instance.controllerObservers)
		{
			observer.gotUserData();
		}
	}
	
	public static void notifyPanelObservers()
	{
		for (ValvobexControllerObserver observer: instance.controllerObservers)
		{
			observer.closeButtonClicked();
		}
	}

	/**
	 * Saves the Facebook profile to preferences first, then sends it to the server. Only after
	 * onDone are the details copied into the cached user, and only when replaceDetails is set or
	 * the user is anonymous; otherwise the existing profile is kept. onError is not overridden, so
	 * a failed save never reaches the listener.
	 */
	public void updateFacebookUser(final boolean replaceDetails, final long id, final String firstName, final String lastName,
									final String gender, final String location, final String photoUrl,
									final ValvobexFacebookListener listener)
	{
		ValvobexUser user = new ValvobexUser();
		user.appId = ValvobexPreferences.appId;
		user.userId = ValvobexPreferences.instance.userInfo.userId;
		user.facebookId = id;
		user.firstName = firstName;
		user.lastName = lastName;
		user.gender = gender;
		user.city = location;
		user.photoUrl = photoUrl;

		ValvobexPreferences.instance.userInfo.facebookFirstName = firstName;
		ValvobexPreferences.instance.userInfo.facebookLastName = lastName;
		ValvobexPreferences.instance.userInfo.facebookPhotoUrl = photoUrl;
		ValvobexPreferences.instance.userInfo.facebookLocation = location;
		ValvobexPreferences.instance.userInfo.useNetwork = ValvobexSocialNetworkUser.Network.FACEBOOK.ordinal();
		
		ValvobexPreferences.instance.write();
		
		ValvobexEventListener eventListener = new ValvobexEventListener() 
		{
			@Override
			public void onDone() 
			{
				if (replaceDetails || ValvobexPreferences.instance.user.isAnonymous()) 
				{
					ValvobexPreferences.instance.user.firstName = firstName;
					ValvobexPreferences.instance.user.lastName = lastName;
					ValvobexPreferences.instance.user.gender = gender;
					ValvobexPreferences.instance .user.city = location;
					ValvobexPreferences.instance.user.photoUrl = photoUrl;
					// Because everLoggedIn is set right after, the joined feed is posted and
					// numFeeds bumped at most once, on the first login with sharing and
					// autoPostJoined on.
					if (!ValvobexPreferences.instance.everLoggedIn && ValvobexPreferences.instance.shareActivities && ValvobexPreferences.instance.applicationData.autoPostJoined) 
					{
						++ValvobexPreferences.instance.user.numFeeds;
						new ValvobexProtocolWrapper(null).sendJoinedFeed();
					}
					ValvobexPreferences.instance.everLoggedIn = true;
				}
				
				// facebookId is stored even when the other details are kept.
				ValvobexPreferences.instance.user.facebookId = id;
				ValvobexPreferences.instance.write();
				ValvobexController.notifyUserObservers();

				listener.onConnected();
			}	
		};
		
		new ValvobexProtocolWrapper(eventListener).setUserData(user);
	}
	
	/**
	 * Same flow as updateFacebookUser for Twitter: the full name goes into firstName with lastName
	 * empty, and twitterId comes from the access token.
	 */
	public void updateTwitterUser(final boolean replaceDetails, 
								   final ValvobexTwitterAgent.ValvobexTwitterAgentListener listener, final AccessToken accessToken, 
								   final User twitterUser) 
	{
		ValvobexUser user = new ValvobexUser();
		user.appId = ValvobexPreferences.appId;
		user.userId = ValvobexPreferences.instance.userInfo.userId;
		user.twitterId = accessToken.getUserId();
		user.firstName = twitterUser.getName();
		user.lastName = "";
		user.city = twitterUser.getLocation();
		user.photoUrl = twitterUser.getProfileImageURL().toString();
		
		ValvobexPreferences.instance.userInfo.twitterDisplayName = twitterUser.getName();
		ValvobexPreferences.instance.userInfo.twitterPhotoUrl = twitterUser.getProfileImageURL().toString();
		ValvobexPreferences.instance.userInfo.twitterLocation = twitterUser.getLocation();
		ValvobexPreferences.instance.userInfo.useNetwork = ValvobexSocialNetworkUser.Network.TWITTER.ordinal();
		
		ValvobexPreferences.instance.write();
		ValvobexEventListener eventListener = new ValvobexEventListener() 
		{
			@Override
			public void onDone() 
			{
				if (replaceDetails || ValvobexPreferences.instance.user.isAnonymous()) 
				{
					ValvobexPreferences.instance.user.firstName = twitterUser.getName();
					ValvobexPreferences.instance.user.lastName = "";
					ValvobexPreferences.instance.user .city = twitterUser.getLocation();
					ValvobexPreferences.instance.user.photoUrl = twitterUser.getProfileImageURL().toString();
					if (!ValvobexPreferences.instance.everLoggedIn && ValvobexPreferences.instance.shareActivities && ValvobexPreferences.instance.applicationData.autoPostJoined) 
					{
						++ValvobexPreferences.instance.user.numFeeds;
						new ValvobexProtocolWrapper(null).sendJoinedFeed();
					}
					ValvobexPreferences.instance.everLoggedIn = true;
				}
				
				ValvobexPreferences.instance.user.twitterId = accessToken.getUserId();
				ValvobexPreferences.instance.write();
				ValvobexController.notifyUserObservers();
				listener.onUserDetailsSaved();				
			}	
		};
		new ValvobexProtocolWrapper(eventListener).setUserData(user);
	}

	
	/**
	 * Observers are notified before the activity finishes with RESULT_OK.
	 */
	public static void closePanel(Activity activity)
	{
		notifyPanelObservers();
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}

	public void addFeed() 
	{
		++ValvobexPreferences.instance.user.numFeeds;
		notifyUserObservers();
	}
	
	/**
	 * Null is ignored. A new handler receives every queued post action, in order, and the queue is
	 * then emptied, so each queued action reaches only one handler.
	 */
	public void addEventHandler(ValvobexEventHandler eventHandler) 
	{
		if (null != eventHandler) 
		{
			this.eventHandlers.add(eventHandler);
			for (String actionId : this.pendingActionIds)
			{
				eventHandler.onPostItemClicked(actionId);
			}
			this.pendingActionIds.clear();
		}
	}

	public void removeEventHandler(ValvobexEventHandler eventHandler) 
	{
		this.eventHandlers.remove(eventHandler);
	}

	/**
	 * Only the most recently added handler gets menu events; with no handler, the event is
	 * dropped.
	 */
	public void fireMenuEvent(String eventId) 
	{
		if (this.eventHandlers.size() != 0) 
		{
			this.eventHandlers.get(this.eventHandlers.size() - 1).onMenuItemClicked(eventId);
		}
	}
	
	/**
	 * Only queues the action; nothing is delivered until the next addEventHandler call.
	 */
	public void firePostEvent(String actionId) 
	{
		this.pendingActionIds.add(actionId);
	}
	
	private void retryInitData()
	{
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				initAppData();
			}
		}, 3000);
	}
	
	/**
	 * Refetches when the stored data is over an hour old. The age in ms is divided by 1000, so
	 * 3,700,000 ms gives 3700 > 3600 and refetches, while exactly 3600 s does not.
	 */
	public void getAppData() 
	{		
		if ((System.currentTimeMillis() - ValvobexPreferences.instance.applicationData.lastUpdateTime.getTime())/1000 > ONE_HOUR) 
		{
			initAppData();
		}
	}

	public void setIcon(Valvobex.ValvobexIcon icon) 
	{
		this.icon = icon;
	}

	public void hideWelcomePopup() 
	{
		if (this.welcomePopup != null)
		{
			this.welcomePopup.hidePopup();
		}
	}
}

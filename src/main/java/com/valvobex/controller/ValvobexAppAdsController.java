/*
 * Keeps the app-ad list in a singleton and tells registered observers when it is ready.
 * doGetAppAds reuses the cached list for a minute. After that it requests ads, sending the
 * location when appVendor is 1. The reply replaces the list, clears the viewed set and notifies
 * observers. markViewed records ad ids in a set, so a caller learns whether an ad was already seen
 * since the last refresh.
 */
package com.valvobex.controller;

import android.content.Context;

import com.valvobex.api.ValvobexAppAd;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexLocation;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.utils.ValvobexLocationUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ValvobexAppAdsController
{
	public static ValvobexAppAdsController instance = new ValvobexAppAdsController();
	/**
	 * Observers are called in the order they were added; one added twice is notified twice.
	 */
	private List <ValvobexAppAdsControllerObserver> controllerObservers = new ArrayList<ValvobexAppAdsControllerObserver>();
	public List <ValvobexAppAd> appAds = new ArrayList <ValvobexAppAd> ();
	protected Date lastUpdateTime;
	
	/**
	 * Ids passed to markViewed since the last reply; resetViewed empties it.
	 */
	private Set <Integer> viewedAds = new HashSet <Integer> ();
			
	public static void registerObserver(ValvobexAppAdsControllerObserver observer) 
	{
		instance.controllerObservers.add(observer);		
	}
	
	public static void unregisterObserver(ValvobexAppAdsControllerObserver observer) 
	{
		instance.controllerObservers.remove(observer);
	}
	
	public static void notifyAppAdsObservers() 
	{
		for (ValvobexAppAdsControllerObserver observer: instance.controllerObservers) 
		{
			observer.gotAppAds();
		}
	}
	
	// Returns true if the ad at this index was already marked as viewed
	public boolean markViewed(int appAdId) 
	{
		synchronized (this.appAds) 
		{
			if (appAdId > this.appAds.size()) 
			{
				return false;
			}
		}
		synchronized (this.viewedAds) 
		{
			if (this.viewedAds.contains(appAdId)) 
			{
				return true;
			} 
			else 
			{
				this.viewedAds.add(appAdId);
				return false;
			}
		}
	}
	
	public void doGetAppAds(Context context)
	{
		// Within 60 seconds (60*1000 ms) of the last reply, observers are notified with the cached
		// list and no request is sent. For example, a call 30 s after a reply makes no request.
		if (lastUpdateTime != null && (System.currentTimeMillis() - lastUpdateTime.getTime()) < 60*1000)
		{
			notifyAppAdsObservers();
		}
		else
		{
			ValvobexEventListener listener = new ValvobexEventListener() 
			{
				@Override
				public void gotAppAds(List <ValvobexAppAd> aAppAds)
				{
					ValvobexAppAdsController.this.lastUpdateTime = new Date();
					synchronized (ValvobexAppAdsController.this.appAds) 
					{
						ValvobexAppAdsController.this.appAds = aAppAds;
					}
					// Cleared after the swap, so ids viewed in the old list don't count against
					// the new one.
					ValvobexAppAdsController.this.resetViewed();
					ValvobexAppAdsController.notifyAppAdsObservers();
				}
			};
			
			if (ValvobexPreferences.instance.applicationData.appVendor == 1) 
			{
				ValvobexLocation curLocation = ValvobexLocationUtils.getCurrentLocation(context);
				// Both stay null when no current location is known.
				Double longitude = null;
				Double latitude = null;
				if (curLocation != null) 
				{
					longitude = curLocation.longitude;
					latitude = curLocation.latitude;
				}
				new ValvobexProtocolWrapper(listener).getApps1(context, longitude, latitude);
			} 
			else 
			{
				new ValvobexProtocolWrapper(listener).getApps();
			}
		}		
	}
	
	public void resetViewed() 
	{
		synchronized (this.viewedAds) 
		{
			// Cleared in place, so markViewed keeps locking the same set.
			this.viewedAds.clear();
		}
		
	}
	
	public int getSize() 
	{
		synchronized (this.appAds) 
		{
			return this.appAds.size();
		}
	}
}

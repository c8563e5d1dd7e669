/*
 * Callback base for protocol requests. Every method has an empty default body, so a caller
 * overrides only the replies it expects, such as gotApplicationData or onError, and the rest are
 * ignored.
 */
package com.valvobex.api;

import java.util.Date;
import java.util.List;

public abstract class ValvobexEventListener
{
	public void onUserCreated(String userId)
	{
		
	}
	
	/**
	 * The change numbers accompany the messages, feed items and likes in one update; nFollowers is
	 * boxed, so it can be null.
	 */
	public void gotUpdate(List <ValvobexMessage> messages, int messagesChangeNumber, 
						   List <ValvobexFeedMessage> feedMessages, int feedChangeNumber,
						   List <ValvobexLikeObject> likeObjects, int maxLikesChangeNumber,
						   Integer nFollowers)
	{
		
	}
	
	public void gotChats(List <ValvobexChat> chats)
	{
		
	}

	public void gotChat(ValvobexChat chat)
	{
		
	}


	public void gotUser(ValvobexUser user)
	{
		
	}

	/**
	 * ValvobexController overrides this overload to read the server time.
	 */
	public void gotUser(ValvobexUser user, Date time)
	{
		
	}

	
	public void gotUsers(List <ValvobexUser> users)
	{
		
	}
	
	public void gotSocialNetworkUsers(List <ValvobexSocialNetworkUser> users)
	{
		
	}
	
	/**
	 * ValvobexController overrides this to learn that setUserData finished, since that request
	 * returns no data.
	 */
	public void onDone()
	{
		
	}

	public void onError()
	{
		
	}
	
	public void onNetworkWarning()
	{
		
	}
	
	public void gotApplicationData(ValvobexApplicationData applicationData)
	{
		
	}
	
	public void gotLikes(ValvobexLikeObject likeObject)
	{
		
	}
	
	public void gotFeedMessages(List <ValvobexFeedMessage> feedMessages, List <ValvobexLikeObject> likeObjects)
	{
		
	}
	
	public void gotOneFeed(ValvobexFeedMessage feedMessage)
	{
		
	}
	
	public void gotAppAds(List <ValvobexAppAd> appAds)
	{
		
	}
}

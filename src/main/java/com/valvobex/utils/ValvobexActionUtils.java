package com.valvobex.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.features.ValvobexFollowButton;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

import java.util.List;

/**
 * Follow actions shared by screens. A user's isFavorite flag takes the state asked for only after
 * the protocol call reports done.
 */
public class ValvobexActionUtils
{	
	/**
	 * Called when clicking on the Follow button.
	 * Shows the sign-in dialog if the current user is anonymous.
	 */
	public static void onClickFollow(final Activity activity, final ValvobexUser otherUser, final ValvobexFollowButton followButton)
	{
		// A null or anonymous current user cannot follow, so the sign-in dialog is shown instead.
		if(ValvobexPreferences.instance.user != null && ValvobexPreferences.instance.user.isAnonymous() == false)
		{
			// isFavorite still holds the old state until this runs. The listener fires for both
			// follow and unfollow, and sets the state asked for, whatever a poll set meanwhile.
			final boolean follow = !otherUser.isFavorite;
			ValvobexProtocolWrapper prot = new ValvobexProtocolWrapper(new ValvobexEventListener(){public void onDone(){otherUser.isFavorite = follow;
			if(otherUser.isFavorite)
			{
				if(followButton.clickFollowListener != null)
				{
					followButton.clickFollowListener.onDone();
				}

			}
			else
			{
				if(followButton.clickFollowListener != null)
				{
					followButton.clickFollowListener.onDone();
				}
			}
			activity.runOnUiThread(new Runnable() {
				public void run()
				{
					followButton.setFollowing(activity, otherUser.isFavorite);
					followButton.setEnabled(true);
				}
			});}});
	
			// The direction comes from the state before the toggle: following means unfollow.
			if(otherUser.isFavorite)
			{
				prot.removeFollowing(otherUser);
			}
			else
			{
				prot.addFollowing(otherUser);
			}

			// The button stays disabled until onDone re-enables it, so a second request cannot
			// start while one is pending.
			activity.runOnUiThread(new Runnable() {
				public void run()
				{
					followButton.setEnabled(false);
				}
			});
		}
		else
		{
			ValvobexDisplayUtils.displaySignInDialog(activity, "follow this user");	
		}	
	}
	
	public interface ClickFollowListener
	{
		public void onDone();
	}
	
	/**
	 * The pressed state and style mirror isFavorite, so call this after every change to it.
	 */
	public static void setFollowButton(Context context, ValvobexUser user, Button b)
	{
		if(user.isFavorite)
		{
			b.setText("Following");
			b.setTextAppearance(context, ValvobexResources.getResourceId("style/grayBoldShadowedText"));
			b.setPressed(true);
		}
		else
		{
			b.setText("Follow");
			b.setTextAppearance(context, ValvobexResources.getResourceId("style/whiteBoldShadowedText"));
			b.setPressed(false);
		}
	}
	
	/**
	 * Follows each user in the list that is not followed yet.
	 */
	public static void followUsers
	(List<ValvobexUser> users)
	{
		for(final ValvobexUser otherUser : users)
		{
			ValvobexProtocolWrapper prot = new ValvobexProtocolWrapper(
					new ValvobexEventListener(){
						public void onDone()
					{
							otherUser.isFavorite = true;
							ValvobexFriendsController.instance.addFollowing(otherUser);
					}
			});
				
			// Users already followed get no request.
			if(!otherUser.isFavorite)
			{
				prot.addFollowing(otherUser);
			}			
		}
	}
	
}

/*
 * Root menu of the invite feature, with rows for Find Friends (badged with the number of
 * unfollowed users), Suggestions, and inviting friends from each social network. onCreate
 * registers with both ValvobexFriendsController and ValvobexController, and onDestroy unregisters
 * from both. gotUnfollowedFriends refreshes the badge, and gotUserData reapplies the network rows
 * and the visibility of the Suggestions row. Each row opens ValvobexFindFriendsActivity,
 * ValvobexSuggestionsActivity or ValvobexInviteActivity with the general request code.
 */
package com.valvobex.features.invite;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexControllerObserver;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.controller.ValvobexFriendsControllerObserver;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexListItem;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexUtils;

public class ValvobexFindFriendsRootActivity extends ValvobexFeatureActivity implements ValvobexFriendsControllerObserver, ValvobexControllerObserver{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_find_friends_root"));
		
		ValvobexFriendsController.registerObserver(this);
		ValvobexController.registerObserver(this);
		
		ValvobexTitleBar titleBar = (ValvobexTitleBar) findViewById(ValvobexResources.getResourceId("id/valvobexTitleBar"));
		// Uses the configured feature name when there is one. A null result falls back to the
		// fixed title.
		String title = ValvobexUtils.getFeatureName("invite");
		if (title == null) {
			title = "Find & Invite Friends";
		}
		titleBar.setTitle(title);
		titleBar.setCloseButton(this);
		
		ValvobexListItem findFriends = (ValvobexListItem) findViewById(ValvobexResources.getResourceId("id/valvobexFindFriends"));
		findFriends.setImage(ValvobexResources.getResourceId("drawable/valvobex_find_friends_icon"), false);
		findFriends.setText1("Find Friends");	
		findFriends.setText2("Find friends from your social networks");
		// The badge shows the count known at creation time. gotUnfollowedFriends updates it when
		// new data arrives.
		int unfollowedUsersNumber = ValvobexFriendsController.instance.getUnfollowedUsersNumber();
		findFriends.setBadge(unfollowedUsersNumber);
		
		ValvobexListItem suggestions = (ValvobexListItem) findViewById(ValvobexResources.getResourceId("id/valvobexSuggestions"));
		// Hidden when there is no user or the user is anonymous. The row is still fully set up
		// below, so gotUserData can simply make it visible later.
		if (ValvobexPreferences.instance.user == null|| ValvobexPreferences.instance.user.isAnonymous()) {
			suggestions.setVisibility(View.GONE);
		}
		suggestions.setImage(ValvobexResources.getResourceId("drawable/valvobex_suggestions_icon"), false);
		suggestions.setText1("Suggestions");	
		suggestions.setText2("Awesome people you should follow");
		
		ValvobexListItem facebook = (ValvobexListItem) findViewById(ValvobexResources.getResourceId("id/valvobexFacebook"));
		facebook.setImage(ValvobexResources.getResourceId("drawable/valvobex_facebook_icon"), false);
		facebook.setText1("Facebook");	
		facebook.setText2("Invite friends from Facebook");
		// The state of the connect button and the click behaviour depend on the current
		// connection, as described in setSocialNetworkItem.
		setSocialNetworkItem(facebook, "facebook");
		
		ValvobexListItem twitter = (ValvobexListItem) findViewById(ValvobexResources.getResourceId("id/valvobexTwitter"));
		twitter.setImage(ValvobexResources.getResourceId("drawable/valvobex_twitter_icon"), false);
		twitter.setText1("Twitter");	
		twitter.setText2("Invite friends from Twitter");
		setSocialNetworkItem(twitter, "twitter");
		
		findFriends.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ValvobexFindFriendsRootActivity.this, ValvobexFindFriendsActivity.class);
				startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
			}
		});
		
		suggestions.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ValvobexFindFriendsRootActivity.this, ValvobexSuggestionsActivity.class);
				startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
			}
		});
	}
		
	/**
	 * When not connected, the item shows a connect button for the network and a click on the row
	 * opens nothing. When connected, the button is cleared with null and a click opens the invite
	 * screen for that network. This also runs from gotUserData on items that are already set up.
	 */
	private void setSocialNetworkItem(ValvobexListItem listItem, final String network){
	
		// The network string passed in is "facebook" or "twitter", the same value that goes into
		// the connect button and the invite intent.
		boolean connected = ValvobexPreferences.isConnectedTo(network);
		
		if(!connected){
			listItem.setConnectButton(this, network);
			listItem.setOnClickListener(null);
		}else{
			listItem.setConnectButton(this, null);
			listItem.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ValvobexFindFriendsRootActivity.this, ValvobexInviteActivity.class);
					// Tells the invite screen which network to invite from.
					intent.putExtra("network", network);
					startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
				}
			});	
		}
	}

	@Override
	public void gotUnfollowedFriends() {
		// Callbacks are moved to the UI thread before views are touched. The row is looked up
		// again by id because it is not kept in a field.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				ValvobexListItem findFriends = (ValvobexListItem) findViewById(ValvobexResources.getResourceId("id/valvobexFindFriends"));
				
				// The count is read again at the moment the callback runs, not carried in the
				// callback.
				int unfollowedUsersNumber = ValvobexFriendsController.instance.getUnfollowedUsersNumber();
				findFriends.setBadge(unfollowedUsersNumber);

			}
		});
	}

	@Override
	public void gotFollowers() {
		
	}

	@Override
	public void gotNearby() {
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		ValvobexFriendsController.unregisterObserver(this);
		// Both registrations from onCreate are removed here, so the destroyed activity gets no
		// further callbacks from either controller.
		ValvobexController.unregisterObserver(this);
	}

	@Override
	public void gotApplicationData() {
		
	}

	@Override
	public void gotUserData() {
		// User data can change while this screen is open, so both network rows are rebuilt with
		// their current connection state.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				ValvobexListItem facebook = (ValvobexListItem) findViewById(ValvobexResources.getResourceId("id/valvobexFacebook"));
				setSocialNetworkItem(facebook, "facebook");
				ValvobexListItem twitter = (ValvobexListItem) findViewById(ValvobexResources.getResourceId("id/valvobexTwitter"));
				setSocialNetworkItem(twitter, "twitter");
				
				ValvobexListItem suggestions = (ValvobexListItem) findViewById(ValvobexResources.getResourceId("id/valvobexSuggestions"));
				// This is the inverse of the check in onCreate and sets the visibility both ways,
				// so the row can appear or disappear as the user changes.
				if (ValvobexPreferences.instance.user != null && !ValvobexPreferences.instance.user.isAnonymous()) {
					suggestions.setVisibility(View.VISIBLE);
				}else{
					suggestions.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void closeButtonClicked() {
		
	}

	@Override
	public void userCreated() {		
	}
}

/*
 * Shows one user's profile: name, city, photo, follower, following and post counts, bio, and a
 * list of that user's feed messages and likes. It also has buttons to chat, follow, open the
 * follower, following and post lists, and block or report the user. onCreate resolves the user
 * from the "user" intent extra through the user repository and wires the views and click handlers
 * to that single user object, which later callbacks read and change in place. The activity
 * registers as a friends-controller observer on create and unregisters on destroy, rereading the
 * counts when followers arrive. getFeed requests the feed in the background, and its callback
 * builds, sorts and hands the items to the adapter through updateList.
 */
package com.valvobex.features.profile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.api.ValvobexLikeObject;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.controller.ValvobexFriendsControllerObserver;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexFollowButton;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.features.feed.ValvobexFeedActivity;
import com.valvobex.features.feed.ValvobexFeedAdapter;
import com.valvobex.features.feed.ValvobexFeedItem;
import com.valvobex.features.feed.ValvobexFeedMessageItem;
import com.valvobex.features.feed.ValvobexLikeObjectItem;
import com.valvobex.features.inbox.ValvobexChatActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.utils.ValvobexActionUtils;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexUserRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ValvobexProfileActivity extends ValvobexFeatureActivity implements ValvobexFriendsControllerObserver {

	/**
	 * Rebuilt from scratch on each feed callback and then handed to the adapter; it stays null
	 * until the first feed arrives.
	 */
	protected ArrayList<ValvobexFeedItem> items;
	/**
	 * The profile being shown, as returned by the repository; the block and report callbacks flip
	 * its isBlocked and isReported flags in place.
	 */
	private ValvobexUser user;
	private ImageView userImage;
	private ValvobexFeedAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_profile"));
		// Registered early so follower updates reach updateUserNumbers; this pairs with the
		// unregister in onDestroy.
		ValvobexFriendsController.registerObserver(this);

		// Set Top Title Bar
		ValvobexTitleBar titleBar = (ValvobexTitleBar)findViewById(ValvobexResources.getResourceId("id/valvobexTitleBar"));
		titleBar.setCloseButton(this);

		// Get User from Intent
		ValvobexUserIdentifier userIdentifier = (ValvobexUserIdentifier) getIntent().getSerializableExtra("user");
		// Callers must put a ValvobexUserIdentifier under the "user" extra. The profile is then
		// looked up by appId and userId, so a missing extra throws here.
		user = ValvobexUserRepository.instance.getUser(userIdentifier.appId, userIdentifier.userId);

		// User details
		titleBar.setTitle(ValvobexDisplayUtils.getDisplayName(user));
		userImage = (ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexUserImage"));
		((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexUserLocation"))).setText(user.city);
		((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexUserName"))).setText(ValvobexDisplayUtils.getDisplayName(user));
		((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexUserName"))).setTextColor(ValvobexDisplayUtils.getLeadingColor());
		View moreActions = findViewById(ValvobexResources.getResourceId("id/valvobexMore"));
		// The more-actions menu is hidden for signed-out or anonymous viewers and on one's own
		// profile; the click listener below is attached in every case.
		if (ValvobexPreferences.instance.user == null || ValvobexPreferences.instance.user.isAnonymous() || user.isMe()) {
			moreActions.setVisibility(View.GONE);
		}
		moreActions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A translucent, title-less dialog whose background is dimmed to 60 percent by the
				// flag and dimAmount set next.
				final Dialog dialog = new Dialog(ValvobexProfileActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
				WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
				lp.dimAmount=0.6f;
				dialog.getWindow().setAttributes(lp);
				dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				dialog.setContentView(ValvobexResources.getResourceId("layout/valvobex_profile_more_dialog"));
				Button blockButton = (Button) dialog.findViewById(ValvobexResources.getResourceId("id/valvobexBlock"));
				// The label is fixed from the flag when the menu opens, and the same text becomes
				// the title of the confirm dialog.
				final String blockTitle = ((user.isBlocked) ? "Unblock user" : "Block user");
				blockButton.setText(blockTitle);
				blockButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ValvobexDisplayUtils.displayYesNoDialog(ValvobexProfileActivity.this, blockTitle, "Are you sure?", "Yes. I'm Sure", "Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface aDialog, int which) {
								switch (which){
								case DialogInterface.BUTTON_POSITIVE:
									ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(new ValvobexEventListener() {
										@Override
										public void onDone() {
											// The local flag changes only once the server call
											// reports done, and the result message is posted to
											// the UI thread because this callback may arrive on
											// another thread.
											user.isBlocked = !user.isBlocked;
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													String displayString = ((user.isBlocked) ? "Blocked" : "Unblocked");
													ValvobexDisplayUtils.displayCheckDialog(ValvobexProfileActivity.this, displayString);
												}});
										}});
									// Sends the requested new state, the opposite of the current
									// flag. For example, with isBlocked false this sends true, and
									// onDone then sets isBlocked to true and shows "Blocked".
									protocolWrapper.setUserRelation(user, ValvobexProtocolWrapper.ValvobexUserRelation.VALVOBEX_USER_RELATION_BLOCK, !user.isBlocked);
									// The menu closes as soon as the request is sent, without
									// waiting for onDone.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											dialog.dismiss();
										}});
									break;
								default:
									break;
								}
							}});
					}});
				Button reportButton = (Button) dialog.findViewById(ValvobexResources.getResourceId("id/valvobexReport"));
				final String reportTitle = ((user.isReported) ? "Cancel report" : "Report user");
				reportButton.setText(reportTitle);
				reportButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ValvobexDisplayUtils.displayYesNoDialog(ValvobexProfileActivity.this, reportTitle, "Are you sure?", "Yes. I'm Sure", "Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface aDialog, int which) {
								switch (which){
								case DialogInterface.BUTTON_POSITIVE:
									ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(new ValvobexEventListener() {
										@Override
										public void onDone() {
											// Same pattern as blocking: the local isReported flag
											// flips only when the server call is done, and the
											// message is shown on the UI thread.
											user.isReported = !user.isReported;
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													String displayString = ((user.isReported) ? "Reported" : "Report Cancelled");
													ValvobexDisplayUtils.displayCheckDialog(ValvobexProfileActivity.this, displayString);
												}});
										}});
									// Requests the opposite of isReported. With isReported true
									// this sends false, and onDone then shows "Report Cancelled".
									protocolWrapper.setUserRelation(user, ValvobexProtocolWrapper.ValvobexUserRelation.VALVOBEX_USER_RELATION_REPORT, !user.isReported);
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											dialog.dismiss();
										}});
									break;
								default:
									break;
								}
							}});
					}});
				dialog.findViewById(ValvobexResources.getResourceId("id/valvobexClose")).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}});
				dialog.show();
			}});

		// Image
		ValvobexDisplayUtils.getImage(user.getPhotoUrl(), userImage, new ValvobexImageRepositoryListener() {

			@Override
			public void onImageFetched() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// After the fetch completes, getImage runs again on the UI thread for the
						// same URL and view. The null listener means no further callback is set up
						// from here.
						ValvobexDisplayUtils.getImage(user.getPhotoUrl(), userImage, null);
					}});	
			}});

		// Numbers
		updateUserNumbers();

		// Bio
		if(user.customString1 == null || user.customString1.equals("")) {
			// A null or empty bio hides the whole bio block instead of showing a blank one.
			findViewById(ValvobexResources.getResourceId("id/valvobexBioLayout")).setVisibility(View.GONE);
		} else {
			findViewById(ValvobexResources.getResourceId("id/valvobexBioLayout")).setVisibility(View.VISIBLE);
			((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexBio"))).setText(user.customString1);
		}

		// Follow Bar
		View followBar = (findViewById(ValvobexResources.getResourceId("id/valvobexFollowBar")));
		// On one's own profile the dash view takes the follow bar's place, and the reverse is true
		// for anyone else.
		if (user.isMe()) {
			followBar.setVisibility(View.GONE);
			findViewById(ValvobexResources.getResourceId("id/valvobexDash")).setVisibility(View.VISIBLE);
		} else {
			followBar.setVisibility(View.VISIBLE);
			findViewById(ValvobexResources.getResourceId("id/valvobexDash")).setVisibility(View.GONE);
		}

		// Buttons Listeners
		findViewById(ValvobexResources.getResourceId("id/valvobexChat")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Signed-out or anonymous viewers get a sign-in prompt instead of the chat screen.
				if (ValvobexPreferences.instance.user == null || ValvobexPreferences.instance.user.isAnonymous()) {
					ValvobexDisplayUtils.displaySignInDialog(ValvobexProfileActivity.this, "message this user");
				} else {
					Intent intent = new Intent(ValvobexProfileActivity.this, ValvobexChatActivity.class);
					// Child screens receive the user as a ValvobexUserIdentifier under "user", the
					// same form this activity reads in onCreate.
					intent.putExtra("user", new ValvobexUserIdentifier(user));
					startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
				}
			}});

		// Follow Button
		final ValvobexFollowButton followButton = (ValvobexFollowButton) findViewById(ValvobexResources.getResourceId("id/valvobexFollow"));
		// The initial button state comes from isFavorite, and toggling is handed to
		// ValvobexActionUtils.onClickFollow together with the button.
		followButton.setFollowing(this, user.isFavorite);
		followButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ValvobexActionUtils.onClickFollow(ValvobexProfileActivity.this, user, followButton);
			}});
		findViewById(ValvobexResources.getResourceId("id/valvobexFollowingLayout")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ValvobexProfileActivity.this, ValvobexFollowersActivity.class);
				intent.putExtra("user", new ValvobexUserIdentifier(user));
				startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
			}});
		findViewById(ValvobexResources.getResourceId("id/valvobexFollowersLayout")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ValvobexProfileActivity.this, ValvobexFollowersActivity.class);
				intent.putExtra("user", new ValvobexUserIdentifier(user));
				// Both count layouts open ValvobexFollowersActivity; only this one adds
				// "followers" set to true.
				intent.putExtra("followers", true);
				startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
			}});
		findViewById(ValvobexResources.getResourceId("id/valvobexPostsLayout")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ValvobexProfileActivity.this, ValvobexFeedActivity.class);
				intent.putExtra("user", new ValvobexUserIdentifier(user));
				startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
			}});
		

		// List
		ListView listView = (ListView) findViewById(ValvobexResources.getResourceId("id/valvobexList"));
		// The adapter starts empty, and getFeed fills it later through updateList.
		adapter = new ValvobexFeedAdapter(this, false);
		listView.setAdapter(adapter);
		getFeed();
	}

	// Feed
	private void getFeed() {
		// Asks for this user's feed by appId and userId. The callback wraps every message and like
		// as a feed item in one fresh list.
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void gotFeedMessages(List<ValvobexFeedMessage> messages, List<ValvobexLikeObject> likes) {
				items = new ArrayList<ValvobexFeedItem>();
				// Messages are added before likes, and the sort below then interleaves them by
				// time.
				for (ValvobexFeedMessage message : messages) {
					ValvobexFeedItem item = new ValvobexFeedMessageItem(message);
					items.add(item);
				}
				for (ValvobexLikeObject like : likes) {
					ValvobexFeedItem item = new ValvobexLikeObjectItem(like);
					items.add(item);
				}
				Collections.sort(items, new Comparator<ValvobexFeedItem>() {
					@Override
					public int compare(ValvobexFeedItem object1, ValvobexFeedItem object2) {
						// Newest first: an item whose time is earlier sorts after the other. For
						// example, items at 10:00 and 11:00 end up ordered 11:00, then 10:00; items
						// of the same time keep their order.
						return object2.time.compareTo(object1.time);
					}});
				updateList();
			}
		}).getOtherFeed(user.appId, user.userId);
		// The spinner is turned on after the request starts and is turned off again in updateList
		// when the feed arrives.
		ValvobexDisplayUtils.setProgressBar(this, true);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops follower callbacks from reaching this activity after it is gone.
		ValvobexFriendsController.unregisterObserver(this);
	}

	/**
	 * The counts come from the same user object and are turned into text with +"", so 12 followers
	 * shows "12".
	 */
	private void updateUserNumbers() {
		((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexFollowing"))).setText(user.numFollowing+"");
		((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexFollowers"))).setText(user.numFollowers+"");
		((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexPosts"))).setText(user.numFeeds+"");
	}

	/**
	 * Unfollowed-friends updates are ignored on this screen, and so are nearby updates.
	 */
	@Override
	public void gotUnfollowedFriends() {}

	@Override
	public void gotFollowers() {
		// The observer callback may come from another thread, so the count refresh is posted to
		// the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateUserNumbers();
			}});
	}

	@Override
	public void gotNearby() {}
	
	protected void updateList() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Called from the feed callback, so handing over the list, the notify and the
				// progress bar change are all posted to the UI thread.
				adapter.setItems(items);
				adapter.notifyDataSetChanged();
				ValvobexDisplayUtils.setProgressBar(ValvobexProfileActivity.this, false);
			}});
	}
}

/*
 * Shows an activity feed, either for the signed-in user from the feed controller or, when a user
 * identifier arrives in the intent, for that user through a direct protocol request. A header
 * above the list is either the sign-in prompt for anonymous users or a suggestions strip for
 * signed-in ones, and gotUserData swaps the prompt for suggestions once the user signs in.
 * Observer callbacks from several controllers may arrive off the UI thread, so each one posts its
 * view changes through runOnUiThread.
 */
package com.valvobex.features.feed;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.api.ValvobexLikeObject;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexControllerObserver;
import com.valvobex.controller.ValvobexFeedController;
import com.valvobex.controller.ValvobexFeedControllerObserver;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.controller.ValvobexFriendsControllerObserver;
import com.valvobex.controller.ValvobexSuggestionsController;
import com.valvobex.controller.ValvobexSuggestionsControllerObserver;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.features.ValvobexUnsignedView;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexUserRepository;
import com.valvobex.utils.ValvobexUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ValvobexFeedActivity extends ValvobexFeatureActivity implements ValvobexFeedControllerObserver, ValvobexFriendsControllerObserver, ValvobexControllerObserver, ValvobexImageRepositoryListener, ValvobexSuggestionsControllerObserver
{
	private ListView listView;
	private ValvobexFeedAdapter adapter;
	private ValvobexUnsignedView unsignedView;
	
	/**
	 * These flags record which header is currently attached to the list, so callbacks touch only
	 * the header that is shown.
	 */
	private boolean isUsingUnsignedView;
	private boolean isUsingSuggestView;
	protected ValvobexSuggestFeedView suggestView;
	
	/**
	 * A null user means this screen shows the signed-in user's own feed from the controller.
	 */
	private ValvobexUser user = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ValvobexResources.getResourceId("layout/valvobex_feed"));

        // Each registration here is undone in onDestroy, so the controllers do not keep calling a
        // destroyed activity.
        ValvobexSuggestionsController.registerObserver(this);
        ValvobexFriendsController.registerObserver(this);
        ValvobexFeedController.registerObserver(this);
        ValvobexController.registerObserver(this);
        
        ValvobexUserIdentifier userIdentifier = (ValvobexUserIdentifier)getIntent().getSerializableExtra("user");
        if (userIdentifier != null) {
        	user = ValvobexUserRepository.instance.getUser(userIdentifier.appId, userIdentifier.userId);
        }
 
        ValvobexTitleBar titleBar = (ValvobexTitleBar) findViewById(ValvobexResources.getResourceId("id/valvobexTitleBar"));
        // Falls back to "Activity" when no custom name is configured for the feed feature.
        String title = ValvobexUtils.getFeatureName("feed");
        if (title == null) {
        	title = "Activity";
        }
        
        titleBar.setTitle(title);
        titleBar.setCloseButton(this);

        // we always create an unsigned header view
        unsignedView = new ValvobexUnsignedView(this, null);
        unsignedView.setActivity(this); 
        
        // we also always have a suggest one
        suggestView = new ValvobexSuggestFeedView(this);
        
        // The header must be added before setAdapter, as ListView requires on older Android
        // versions.
        View headerView;
        if (ValvobexPreferences.instance.user.isAnonymous()) {
        	isUsingUnsignedView = true;
        	headerView = unsignedView;
        }
        else {
        	isUsingSuggestView = true;
        	headerView = suggestView;
        	ValvobexSuggestionsController.instance.doGetSuggestions(false);
        }
        
    	listView = (ListView)findViewById(ValvobexResources.getResourceId("id/valvobexFeedList"));
    	listView.addHeaderView(headerView);
    	// The flag tells the adapter whether it shows the signed-in user's own feed.
    	adapter = new ValvobexFeedAdapter(this, user == null);
    	listView.setAdapter(adapter);
    	
		if (user != null) {
			getFeed();
		}

		// The adapter is normally still empty here, because the feed loads asynchronously, so the
		// sign-in prompt loses its close button.
		if (adapter.getCount() == 0) {
			unsignedView.disableClose();
		}
    }

	
	/**
	 * Fetches another user's feed. Feed messages and like objects are merged into one list and
	 * sorted newest first, and the progress bar stays visible until updateList clears it. It
	 * requires user to be non-null.
	 */
	private void getFeed() {
    	ValvobexEventListener listener = new ValvobexEventListener() {
			@Override
			public void gotFeedMessages(List<ValvobexFeedMessage> feedMessages,
					List<ValvobexLikeObject> likeObjects) {
				final ArrayList<ValvobexFeedItem> items = new ArrayList<ValvobexFeedItem>();
				for (ValvobexFeedMessage message: feedMessages) {
					ValvobexFeedItem item = new ValvobexFeedMessageItem(message);
					items.add(item);
				}
				
				for (ValvobexLikeObject object: likeObjects) {
					ValvobexFeedItem item = new ValvobexLikeObjectItem(object);
					items.add(item);
				}
				
				Collections.sort(items, new Comparator<ValvobexFeedItem>() {
					@Override
					public int compare(ValvobexFeedItem object1,
							ValvobexFeedItem object2) {
						// A later time sorts first. For example, an item at 11:00 comes before one
						// at 10:00; items of the same time keep their order.
						return object2.time.compareTo(object1.time);
					}
				});
				
		    	// The list is handed over, the adapter refreshed and the progress bar reset on the
		    	// UI thread, so no layout sees the list change before the refresh.
		        runOnUiThread(new Runnable() {
		            public void run() {
		            	adapter.setItems(items);
		            }
		        });
		    	// Posted after the setItems runnable, so the refresh sees the new items.
		    	updateList();
			}
		};
		new ValvobexProtocolWrapper(listener).getOtherFeed(user.appId, user.userId);
		ValvobexDisplayUtils.setProgressBar(this, true);
	}
	
	protected void updateList() {
        runOnUiThread(new Runnable() {
            public void run() {
            	adapter.notifyDataSetChanged();
            	ValvobexDisplayUtils.setProgressBar(ValvobexFeedActivity.this, false);
            }
        });		
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
        ValvobexSuggestionsController.unregisterObserver(this);
        ValvobexFriendsController.unregisterObserver(this);
        ValvobexFeedController.unregisterObserver(this);
        ValvobexController.unregisterObserver(this);
	}

	@Override
	public void gotNewFeedMessages() {
		// Controller updates apply only to the own-feed view. Another user's feed comes only from
		// getFeed.
		if (user == null) {
	        runOnUiThread(new Runnable() {
	            public void run() {
	            	// The controller makes its list on the first load, after this screen may
	            	// have opened.
	            	adapter.setItems(ValvobexFeedController.instance.getItems());
	            	adapter.notifyDataSetChanged();
	            }
	        });
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Runs whenever the screen leaves the foreground, so items count as seen once the user has
		// viewed the feed.
		ValvobexFeedController.instance.markAllAsSeen();
	}
	
	@Override
	public void gotUnfollowedFriends() {
		// do nothing
	}

	@Override
	public void gotFollowers() {
        runOnUiThread(new Runnable() {
            public void run() {
            	// Suggestions are refreshed only while the suggestions header is attached.
            	if (isUsingSuggestView) {
            		suggestView.setUsers(ValvobexSuggestionsController.instance.users);
            	}
            	adapter.notifyDataSetChanged();
            }
        });
	}

	@Override
	public void gotNearby() {
		// do nothing
	}

	@Override
	public void gotApplicationData() {
		// do nothing
	}

	@Override
	public void gotUserData() {
        runOnUiThread(new Runnable() {
            public void run() {
            	// Switches only from the sign-in prompt to suggestions, once. A user turning
            	// anonymous again does not bring the prompt back.
            	if (!ValvobexPreferences.instance.user.isAnonymous()) {
	        		if (isUsingUnsignedView) { 
	        			isUsingUnsignedView = false;
		        		listView.removeHeaderView(unsignedView);
		            	isUsingSuggestView = true;
		        		listView.addHeaderView(suggestView);		        		
	        			ValvobexSuggestionsController.instance.doGetSuggestions(false);
	        		}
            	}
            }
        });
	}

	@Override
	public void closeButtonClicked() {
		// do nothing		
	}

	@Override
	public void userCreated() {
		// do nothing		
	}
	
	@Override
	public void onImageFetched() {
	    runOnUiThread(new Runnable() {
	        public void run() {
	        	if (isUsingSuggestView) {
	    			suggestView.updateUserImages();
	        	}
	        }
	    });
	}

	@Override
	public void gotSuggestions() {
        runOnUiThread(new Runnable() {
            public void run() {
            	// An empty suggestion result leaves the users already shown in place.
            	if (ValvobexSuggestionsController.instance.users.size() > 0 && 
            		isUsingSuggestView) {
            		suggestView.setUsers(ValvobexSuggestionsController.instance.users);
            	}
            }
        });
	}
}

/*
 * Keeps one shared feed of messages and likes, merges them into a single item list, and counts how
 * many are newer than the last-seen change numbers held in preferences. getFeed loads the feed
 * once through the protocol wrapper and retries on a handler until a request starts and answers.
 * onNewMessages merges later arrivals into the front of the lists, and markAllAsSeen stores the
 * newest change numbers. Each of these ends by recounting in updateNewFeedNumber, which notifies
 * every registered observer. All state lives on the static instance, and the static observer
 * methods act on it.
 */
package com.valvobex.controller;

import android.os.Handler;

import com.valvobex.ValvobexLikeButton;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.api.ValvobexLikeObject;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.features.feed.ValvobexFeedItem;
import com.valvobex.features.feed.ValvobexFeedMessageItem;
import com.valvobex.features.feed.ValvobexLikeObjectItem;
import com.valvobex.general.ValvobexPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ValvobexFeedController {

	public static ValvobexFeedController instance = new ValvobexFeedController();
	
	/**
	 * Recomputed from zero on each updateNewFeedNumber call, so it is never adjusted
	 * incrementally.
	 */
	protected int nNewMessagesNumber;
	private List<ValvobexFeedMessage> feedMessages;
	protected List<ValvobexLikeObject> likes;
	/**
	 * Stays null until a feed arrives or onNewMessages runs; getFeed treats a non-null value as an
	 * already loaded feed.
	 */
	protected ArrayList<ValvobexFeedItem> items;
	
	private List<ValvobexFeedControllerObserver> controllerObservers = new ArrayList<ValvobexFeedControllerObserver>();
	
	/**
	 * A no-argument Handler binds to the looper of the thread that creates the instance, so
	 * retries run on that thread.
	 */
	private Handler handler = new Handler();
	
	public int getNewMessagesNumber() {
		return nNewMessagesNumber;
	}
	
	public static void registerObserver(ValvobexFeedControllerObserver observer) {
		instance.controllerObservers.add(observer);
	}

	public static void unregisterObserver(ValvobexFeedControllerObserver observer) {
		instance.controllerObservers.remove(observer);
	}
	
	public static void notifyNewMessagesObservers() {
		for (ValvobexFeedControllerObserver observer : instance.controllerObservers) {
			observer.gotNewFeedMessages();
		}
	}
	
	/**
	 * Returns true when a post like's only user is the post's sender, so callers drop it. When the
	 * sender is first among several users, it swaps the first two in place and keeps the like, so
	 * [sender, A] becomes [A, sender].
	 */
	private boolean filterSelfLike(ValvobexLikeObject like) {
		if (like.type == ValvobexLikeButton.ValvobexLikeObjectType.POST) {
			if (like.users.size() == 1
					&& like.users.get(0).equals(like.feedMessage.sender)) {
				return true;
			} else if (like.users.size() > 1
					&& like.users.get(0).equals(like.feedMessage.sender)) {
				Collections.swap(like.users, 0, 1);
			}
		}
		return false;
	}

	public void getFeed() {
		if (items != null) {
			// already have a feed. notify all observers
			ValvobexFeedController.notifyNewMessagesObservers();
			return;
		}
		ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(
				new ValvobexEventListener() {
			
			@Override
			public void gotFeedMessages(List<ValvobexFeedMessage> messages,
					List<ValvobexLikeObject> tmpLikes) {
				
				feedMessages = messages;
				
				if (feedMessages != null && feedMessages.size() > 0) {
					ValvobexPreferences.instance.userInfo.feedChangeNumber = feedMessages.get(0).resendId;
				}
				
				likes = tmpLikes;

				if ((likes != null) && (likes.size() > 0))
				{
					ValvobexPreferences.instance.userInfo.likesChangeNumber = likes.get(0).changeNumber;
				}
				
				items = new ArrayList<ValvobexFeedItem>();
				
				for (ValvobexFeedMessage message : messages)
				{
					ValvobexFeedItem item = new ValvobexFeedMessageItem(message);
					items.add(item);
				}
				
				// Iterates over a copy because self likes are removed from likes during the loop,
				// and likes is the same list object as tmpLikes.
				for (ValvobexLikeObject like : new ArrayList<ValvobexLikeObject>(tmpLikes))
				{
					if (filterSelfLike(like)) {
						likes.remove(like);
						continue;
					}

					ValvobexFeedItem item = new ValvobexLikeObjectItem(like);
					items.add(item);
				}

				// Orders items newest time first; items of the same time keep their order.
				Collections.sort(items, new Comparator<ValvobexFeedItem>() {
					@Override
					public int compare(ValvobexFeedItem lhs, ValvobexFeedItem rhs) {
						return rhs.time.compareTo(lhs.time);
					}
				});
				
				updateNewFeedNumber();
			}
			
			@Override
			public void onError() {
				// An error reply waits 3 seconds before retrying; a request that fails to start
				// waits 1 second.
				retry(3000);
			}
		});
		if (!protocolWrapper.getFeed()) {
			retry(1000);
		}
	}
	
	public void updateNewFeedNumber() {
		nNewMessagesNumber = 0;
		
		if (feedMessages != null) {
			// Locks the list objects themselves, as onNewMessages does, so counting does not
			// overlap a merge into the same list.
			synchronized (feedMessages)
			{
				for (ValvobexFeedMessage message : feedMessages)
				{
					// The comparison is strict, so an entry whose number equals the last-seen
					// value counts as seen. With last seen 10 and resendIds 12, 10, 9, only one
					// message is new.
					if (ValvobexPreferences.instance.userInfo.lastSeenFeedChangeNumber < message.resendId)
					{
						nNewMessagesNumber++;
					}
				}
			}
		}
		
		if (likes != null) {
			synchronized (likes) {
				for (ValvobexLikeObject like : likes)
				{
					if (ValvobexPreferences.instance.userInfo.lastSeenLikesChangeNumber < like.changeNumber)
					{
						nNewMessagesNumber++;
					}
				}
			}
		}
		
		ValvobexFeedController.notifyNewMessagesObservers();
	}
	
	public void onNewMessages(List<ValvobexFeedMessage> messages,
			List<ValvobexLikeObject> aLikes) {
		
		if (feedMessages == null) {
			feedMessages = new ArrayList<ValvobexFeedMessage>();
		}
		if (likes == null) {
			likes = new ArrayList<ValvobexLikeObject>();
		}
		if (items == null) {
			items = new ArrayList<ValvobexFeedItem>();
		}
		
		if (messages != null) {
			synchronized (feedMessages)
			{
				// Walks the batch from last to first and inserts each entry at index 0, so the
				// batch lands at the front in its own order. Merging [a, b] into [x] gives [a, b,
				// x]. A message whose resendId is already present is skipped.
				for (int j = messages.size() - 1 ; j >= 0 ; j--) {
					ValvobexFeedMessage newMessage = messages.get(j);
					
					boolean found = false;
					for (ValvobexFeedMessage existingMessage : feedMessages) {
						if (newMessage.resendId == existingMessage.resendId) {
							found = true;
							break;
						}
					}
					
					if (!found) {
						feedMessages.add(0, newMessage);
						
						ValvobexFeedItem item = new ValvobexFeedMessageItem(newMessage);
						items.add(0, item);
					}
				}
			}
		}
		
		if (aLikes != null) {
			synchronized (likes) {
				// A like that matches an existing objectId replaces it only when its changeNumber
				// is higher. It moves to the front and gets the old like's users appended after
				// its own. An equal or older like is ignored.
				for (int j = aLikes.size() - 1;j >= 0;j--) {
					ValvobexLikeObject newLike = aLikes.get(j);
					
					if (filterSelfLike(newLike)) {
						continue;
					}
					int foundLike = -1;
					boolean isNewer = false;
					int i = 0;
					for (ValvobexLikeObject existingLike : likes) {
						if (newLike.objectId == existingLike.objectId) {
							foundLike = i;
							if (newLike.changeNumber > existingLike.changeNumber) {
								isNewer = true;
							}
							break;
						}
						i++;
					}
					
					if (foundLike != -1)
					{
						if (isNewer)
						{
							newLike.users.addAll(likes.get(foundLike).users);
							likes.remove(foundLike);
							likes.add(0, newLike);
						}
					}
					else
					{
						likes.add(0, newLike);
					}
				}
			}
				
			// Repeats the same match on items so they stay in step with likes. i counts every
			// item, not only like items, so it indexes items directly. A second filterSelfLike
			// call gives the same answer, because the first call has already swapped away any
			// leading sender.
			synchronized (items) {
				for (int j = aLikes.size() - 1; j >= 0; j--) {
					ValvobexLikeObject newLike = aLikes.get(j);
					
					if (filterSelfLike(newLike)) {
						continue;
					}
					
					int foundLike = -1;
					boolean isNewer = false;
					
					int i = 0;
					for (ValvobexFeedItem item : items) {
						
						if (!(item instanceof ValvobexLikeObjectItem)) {
							i++;
							continue;
						}
						if (((ValvobexLikeObjectItem) item).object.objectId == newLike.objectId) {
							foundLike = i;
							if (newLike.changeNumber > ((ValvobexLikeObjectItem) item).object.changeNumber) {
								isNewer = true;
							}
							break;
						}
						i++;
					}
					
					if (foundLike != -1) {
						if (isNewer) {
							items.remove(foundLike);
							ValvobexFeedItem item = new ValvobexLikeObjectItem(newLike);
							items.add(0, item);
						}
					}
					else
					{
						ValvobexFeedItem item = new ValvobexLikeObjectItem(newLike);
						items.add(0, item);
					}
				}
			}
		}
		
		updateNewFeedNumber();
	}
	
	/**
	 * The first message and the first like supply the last-seen numbers. Preferences are written
	 * only if either list has an entry. The recount then reaches zero when those first entries
	 * carry the highest numbers.
	 */
	public void markAllAsSeen() {
		boolean hasSomething = false;
		if (feedMessages != null && feedMessages.size() > 0)
		{
			ValvobexPreferences.instance.userInfo.lastSeenFeedChangeNumber = feedMessages.get(0).resendId;
			hasSomething = true;
		}
		
		if (likes != null && likes.size() > 0)
		{
			ValvobexPreferences.instance.userInfo.lastSeenLikesChangeNumber = likes.get(0).changeNumber;
			hasSomething = true;
		}
		
		if (hasSomething)
		{
			ValvobexPreferences.instance.write();
		}
		updateNewFeedNumber();
	}
	
	/**
	 * Once items exist, getFeed returns early, so a retry that fires after a successful load only
	 * notifies observers again.
	 */
	private void retry(int millis) {
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				getFeed();
			}
		}, millis);
	}

	public List<ValvobexFeedItem> getItems() {
		return items;
	}
}

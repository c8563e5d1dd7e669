package com.valvobex.general;

import android.content.Context;

import com.valvobex.api.ValvobexChat;
import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.api.ValvobexLikeObject;
import com.valvobex.api.ValvobexMessage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 
 * This class manages all the valvobex user info.
 * 
 */

public class ValvobexUserInfo {
	/**
	 * Each collection below is persisted whole to its own private app file under these names; the
	 * read methods expect the exact collection type written here.
	 */
	private final static String DELETED_CHATS_FILE_NAME = "deletedChatsMap.dat";
	private final static String USER_MESSAGES_MAP_FILE_NAME = "userMessagesMap.dat";
	private final static String LIKED_FEEDS_SET_FILE_NAME = "likedFeedsSet.dat";
	private final static String LIKED_ITEMS_SET_FILE_NAME = "likedItemsSet.dat";
	public boolean displayNewMessage;
	public int messagesChangeNumber = 0;
	public int feedChangeNumber = 0;
	public int likesChangeNumber = 0;
	public int lastSeenFeedChangeNumber = 0;
	public int lastSeenLikesChangeNumber = 0;
	public int useNetwork;
	public String userId;					// The user id
	public String facebookAuthToken;		// The facebook OAuth token
	public String facebookLocation;
	public String facebookFirstName;		// The Facebook first name
	public String facebookLastName;			// The Facebook last name
	public String facebookPhotoUrl;			// The Facebook photo URL
	public String twitterAuthToken;			// The twitter OAuth token
	public String twitterAuthSecret;		// The twitter OAuth secret
	public long facebookAuthExpires;		// The time that the current token expires at
	public String twitterDisplayName;
	public String twitterPhotoUrl;
	public String twitterLocation;

	// deleted chat list - holds chats that were deleted by the user with the last
	// message. we don't show the chat ever again unless there are new messages.
	private Map<ValvobexUserIdentifier,Integer> deletedChatsMap = new HashMap<ValvobexUserIdentifier,Integer>();
	/**
	 * Unread count per chat user. A missing entry and a value of 0 both mean nothing unread.
	 */
	private Map<ValvobexUserIdentifier, Integer> newMessagesMap = new HashMap<ValvobexUserIdentifier, Integer>();
	private Set<ValvobexFeedIdentifier> likedFeeds = new HashSet<ValvobexFeedIdentifier>();
	private Set<ValvobexLikeItemIdentifier> likedItems = new HashSet<ValvobexLikeItemIdentifier>();
	
	public ValvobexUserInfo() {
	}
	
	/**
	 * Overwrites the whole file with the current map. I/O errors are only printed, so the
	 * in-memory map can be ahead of the file.
	 */
	public void writeDeletedChatsMap(Context con) {
		try (ObjectOutputStream deletedChatsOutValvobex = new ObjectOutputStream(
					con.openFileOutput(DELETED_CHATS_FILE_NAME,Context.MODE_PRIVATE))) {
			deletedChatsOutValvobex.writeObject(deletedChatsMap);		
			deletedChatsOutValvobex.flush();
		} catch (FileNotFoundException e) {			
			e.printStackTrace();
		} catch (IOException e) {			
			e.printStackTrace();
		}
	}
	
	public void writeNewMessagesMap(Context con) {
		try (ObjectOutputStream newMessagesOutValvobex = new ObjectOutputStream(
					con.openFileOutput(USER_MESSAGES_MAP_FILE_NAME,Context.MODE_PRIVATE))) {
			newMessagesOutValvobex.writeObject(newMessagesMap);		
			newMessagesOutValvobex.flush();
		} catch (FileNotFoundException e) {			
			e.printStackTrace();
		} catch (IOException e) {			
			e.printStackTrace();
		}
	}
	
	public void writeLikedFeedsSet(Context con) {
		try (ObjectOutputStream likedOutValvobex = new ObjectOutputStream(
					con.openFileOutput(LIKED_FEEDS_SET_FILE_NAME,Context.MODE_PRIVATE))) {
			likedOutValvobex.writeObject(likedFeeds);		
			likedOutValvobex.flush();
		} catch (FileNotFoundException e) {			
			e.printStackTrace();
		} catch (IOException e) {			
			e.printStackTrace();
		}
	}

	public void writeLikedItemsSet(Context con) {
		try (ObjectOutputStream likedOutValvobex = new ObjectOutputStream(
					con.openFileOutput(LIKED_ITEMS_SET_FILE_NAME,Context.MODE_PRIVATE))) {
			likedOutValvobex.writeObject(likedItems);		
			likedOutValvobex.flush();
		} catch (FileNotFoundException e) {			
			e.printStackTrace();
		} catch (IOException e) {			
			e.printStackTrace();
		}
	}

	
	/**
	 * Replaces the in-memory map with the stored one. On any caught failure the current map stays
	 * as it was, and a missing file is skipped silently.
	 */
	@SuppressWarnings("unchecked")
	public void readNewMessagesMap(Context con) {
		try (ObjectInputStream newMessagesInValvobex = new ObjectInputStream(con.openFileInput(USER_MESSAGES_MAP_FILE_NAME))) {
			newMessagesMap = (Map<ValvobexUserIdentifier, Integer>) newMessagesInValvobex.readObject();
						
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			// oh well... just start over...
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Same recovery rules as readNewMessagesMap: a failed or absent read keeps the current map.
	 */
	@SuppressWarnings("unchecked")
	public void readDeletedChatsMap(Context con) {
		try (ObjectInputStream deletedChatsInValvobex = new ObjectInputStream(con.openFileInput(DELETED_CHATS_FILE_NAME))) {
			deletedChatsMap = (Map<ValvobexUserIdentifier, Integer>) deletedChatsInValvobex.readObject();
						
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			// oh well... just start over...
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	public void readLikedFeedsSet(Context con) {
		try (ObjectInputStream likesInValvobex = new ObjectInputStream(con.openFileInput(LIKED_FEEDS_SET_FILE_NAME))) {
			likedFeeds = (Set<ValvobexFeedIdentifier>) likesInValvobex.readObject();
						
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			// oh well... just start over...
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	public void readLikedItemsSet(Context con) {
		try (ObjectInputStream likesInValvobex = new ObjectInputStream(con.openFileInput(LIKED_ITEMS_SET_FILE_NAME))) {
			likedItems = (Set<ValvobexLikeItemIdentifier>) likesInValvobex.readObject();
						
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			// oh well... just start over...
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Messages with no sender or an originalId of 0 are never stored by setFeedLiked, so they
	 * always read as not liked.
	 */
	public boolean getFeedLiked(ValvobexFeedMessage message) {
		boolean liked = false;
		if (message != null && message.sender != null && message.originalId != 0) {
			// A fresh identifier is built on every call, so the lookup depends on
			// ValvobexFeedIdentifier matching by value (appId, feedId).
			ValvobexFeedIdentifier feedIdentifier = getFeedIdentifier(message);
			if (likedFeeds.contains(feedIdentifier)) {
				liked = true;
			}
		}
		return liked;
	}
	
	/**
	 * Keys on ValvobexPreferences.appId, not a per-item appId. A string matches a ValvobexLikeObject
	 * only when that object's appId and data are the same.
	 */
	public boolean getObjectLiked(String data) {
		boolean liked = false;
		if (data != null && !data.equals("")) {
			ValvobexLikeItemIdentifier itemIdentifier = getLikeItemIdentifier(data);
			if (likedItems.contains(itemIdentifier)) {
				liked = true;
			}
		}
		return liked;
	}
	
	/**
	 * Null or empty data is ignored and nothing is written. Otherwise the liked-items file is
	 * rewritten on every call.
	 */
	public void setObjectLiked(Context con, String data,boolean liked) {
		if (data != null && !data.equals("")) {
			ValvobexLikeItemIdentifier itemIdentifier = getLikeItemIdentifier(data);
			if (liked) {
				likedItems.add(itemIdentifier);
			} else {
				likedItems.remove(itemIdentifier);
			}
			writeLikedItemsSet(con);
		}
	}
	
	/**
	 * Unlike getObjectLiked, an empty data string is accepted here, because only null is excluded.
	 */
	public boolean getItemLiked(ValvobexLikeObject item) {
		boolean liked = false;
		if (item != null && item.data != null) {
			ValvobexLikeItemIdentifier itemIdentifier = getLikeItemIdentifier(item);
			if (likedItems.contains(itemIdentifier)) {
				liked = true;
			}
		}
		return liked;
	}
	
	/**
	 * Each toggle rewrites the liked-feeds file right away.
	 */
	public void setFeedLiked(Context con,ValvobexFeedMessage message,boolean liked) {
		if (message != null && message.sender != null && message.originalId != 0) {
			ValvobexFeedIdentifier feedIdentifier = getFeedIdentifier(message);
			if (liked) {
				likedFeeds.add(feedIdentifier);
			} else {
				likedFeeds.remove(feedIdentifier);
			}
			writeLikedFeedsSet(con);
		}
	}
	
	public void setItemLiked(Context con,ValvobexLikeObject item,boolean liked) {
		if (item != null && item.data != null) {
			ValvobexLikeItemIdentifier itemIdentifier = getLikeItemIdentifier(item);
			if (liked) {
				likedItems.add(itemIdentifier);
			} else {
				likedItems.remove(itemIdentifier);
			}
			writeLikedItemsSet(con);
		}
	}
	
	private ValvobexFeedIdentifier getFeedIdentifier(ValvobexFeedMessage message) {
		ValvobexFeedIdentifier identifier = new ValvobexFeedIdentifier();
		identifier.appId = message.sender.appId;
		identifier.feedId = message.originalId;
		return identifier;
	}
	
	private ValvobexLikeItemIdentifier getLikeItemIdentifier(ValvobexLikeObject item) {
		ValvobexLikeItemIdentifier identifier = new ValvobexLikeItemIdentifier();
		identifier.appId = item.appId;
		identifier.itemId = item.data;
		return identifier;
	}
	private ValvobexLikeItemIdentifier getLikeItemIdentifier(String data) {
		ValvobexLikeItemIdentifier identifier = new ValvobexLikeItemIdentifier();
		identifier.appId = ValvobexPreferences.appId;
		identifier.itemId = data;
		return identifier;
	}
	
	/**
	 * Resetting to 0 marks the chat read, and the map is persisted at once.
	 */
	public void setChatViewed(Context con,ValvobexChat chat)
	{
		ValvobexUserIdentifier userIdentifier = new ValvobexUserIdentifier(chat.user);
		newMessagesMap.put(userIdentifier, 0);
		writeNewMessagesMap(con);		
	}
	
	public void setChatViewed(Context con,ValvobexMessage lastMessage)
	{
		ValvobexUserIdentifier userIdentifier = new ValvobexUserIdentifier(lastMessage.sender);
		newMessagesMap.put(userIdentifier, 0);
		writeNewMessagesMap(con);		
	}
	public void setChatDeleted(Context con,ValvobexChat chat)
	{		
		ValvobexUserIdentifier userIdentifier = new ValvobexUserIdentifier(chat.user);
		// Expects chat.messages to be non-empty. The chat stays hidden only while messages.get(0)
		// keeps this messageId.
		deletedChatsMap.put(userIdentifier,chat.messages.get(0).messageId);	// mark chat as deleted
		writeDeletedChatsMap(con);		
	}
	
	public boolean hasNewMessages(ValvobexChat chat)
	{
		ValvobexUserIdentifier userIdentifier = new ValvobexUserIdentifier(chat.user);
		Integer count = newMessagesMap.get(userIdentifier);		
		return (count != null && count != 0);
	}
	
	public int getNumberOfNewMessages(ValvobexChat chat)
	{
		int newMessages = 0;
		ValvobexUserIdentifier userIdentifier = new ValvobexUserIdentifier(chat.user);
		Integer count = newMessagesMap.get(userIdentifier);		
		if (count != null && count != 0) {
			newMessages = count;
		}		
		return newMessages;
	}
	
	/**
	 * Counts up in memory only, with no write. For example, no entry becomes 1 and 2 becomes 3.
	 * The count reaches disk on the next setChatViewed.
	 */
	public void addNewMessage(ValvobexChat chat)
	{		
		ValvobexUserIdentifier userIdentifier = new ValvobexUserIdentifier(chat.user);
		Integer count = newMessagesMap.get(userIdentifier);
		if (count == null) {
			count = 0;
		}		
		newMessagesMap.put(userIdentifier, ++count);				
	}
	
	/**
	 * True only if the stored id still equals the id of messages.get(0). When a different message
	 * is at index 0, the chat shows again.
	 */
	public boolean isChatDeleted(ValvobexChat chat)
	{
		ValvobexUserIdentifier userIdentifier = new ValvobexUserIdentifier(chat.user);
		return (deletedChatsMap.containsKey(userIdentifier) && 
			chat.messages.get(0).messageId == deletedChatsMap.get(userIdentifier));
	}
	
}

/*
 * Files polled messages into per-sender chats held in one shared list, and keeps the unread counts
 * in ValvobexPreferences. onNewMessages writes the list under its lock and then saves the unread
 * map; getNewChatsNumber reads both under the same lock.
 */
package com.valvobex.controller;

import com.valvobex.api.ValvobexChat;
import com.valvobex.api.ValvobexMessage;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.service.ValvobexService;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the chats, one per other user, newest message first, and counts the unread ones.
 */
public class ValvobexInboxController {

	public static ValvobexInboxController instance = new ValvobexInboxController();

	/**
	 * Also the lock for every read and write of this list.
	 */
	private List<ValvobexChat> chats = new ArrayList<ValvobexChat>();

	/**
	 * Adds polled messages, given newest first, to the chat with their sender, and counts each as
	 * unread unless that chat is open.
	 */
	public void onNewMessages(ValvobexService service, List<ValvobexMessage> messages) {
		synchronized (chats) {
			// Walks from oldest to newest so each insert at index 0 leaves the newest in front:
			// for [m3 from B, m2 from A, m1 from B], chat B is made first, A then goes before it,
			// and B ends with [m3, m1].
			for (int j = messages.size() - 1; j >= 0; j--) {
				ValvobexMessage message = messages.get(j);
				// Own messages and sender-less ones never make a chat or an unread count.
				if (message.sender == null || message.sender.isMe()) {
					continue;
				}
				ValvobexChat chat = null;
				for (ValvobexChat existingChat : chats) {
					if (existingChat.user.equals(message.sender)) {
						chat = existingChat;
						break;
					}
				}
				if (chat == null) {
					chat = new ValvobexChat();
					chat.user = message.sender;
					chat.isSystem = message.isSystem;
					chats.add(0, chat);
				}
				chat.messages.add(0, message);
				// A message for the chat now on screen is filed but not counted as unread.
				if (!service.queryIsInChatWithUser(message.sender.appId, message.sender.userId)) {
					ValvobexPreferences.instance.userInfo.addNewMessage(chat);
				}
			}
		}
		// Saved once per call, outside the lock, even when no message was counted.
		ValvobexPreferences.instance.userInfo.writeNewMessagesMap(service);
	}

	/**
	 * The number of chats, not deleted, that have unread messages.
	 */
	public int getNewChatsNumber() {
		int number = 0;
		synchronized (chats) {
			for (ValvobexChat chat : chats) {
				if (ValvobexPreferences.instance.userInfo.hasNewMessages(chat) && !ValvobexPreferences.instance.userInfo.isChatDeleted(chat)) {
					number++;
				}
			}
		}
		return number;
	}
}

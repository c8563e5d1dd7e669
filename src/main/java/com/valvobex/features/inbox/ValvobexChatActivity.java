/*
 * Polls the conversation with a Handler loop that onResume starts and onPause stops. Each fetch
 * replaces the message list, sorts it by message id, scrolls to the end and marks the chat read.
 * Sending clears the box and fetches again once the server confirms. The activity registers as a
 * message observer so the service can ask isInChatWithUser.
 */
package com.valvobex.features.inbox;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvobex.api.ValvobexChat;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexMessage;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.service.ValvobexMessagesObserver;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexTimeUtils;
import com.valvobex.utils.ValvobexUserRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The conversation with the "user" extra, oldest message first. It is fetched again every 10 s
 * while the screen is shown, so new messages arrive; the chat is marked read on each fetch. While
 * shown, pushes from this user post no notification.
 */
public class ValvobexChatActivity extends ValvobexFeatureActivity implements ValvobexMessagesObserver {

	/**
	 * Milliseconds between fetches, as postDelayed expects.
	 */
	private static final int UPDATE_INTERVAL = 10000;

	private ValvobexUser user;
	/**
	 * Replaced, never edited in place, by each fetch; the adapter reads it on the UI thread.
	 */
	private List<ValvobexMessage> messages = new ArrayList<ValvobexMessage>();
	private ChatAdapter adapter;
	private ListView listView;
	/**
	 * True only between onResume and onPause.
	 */
	private boolean isShown = false;
	/**
	 * Made while the activity is constructed on the main thread, so updateTask runs there.
	 */
	private Handler handler = new Handler();

	/**
	 * Fetches, then queues itself again; only removeCallbacks in onPause ends the loop.
	 */
	private Runnable updateTask = new Runnable() {
		@Override
		public void run() {
			getChat();
			handler.postDelayed(updateTask, UPDATE_INTERVAL);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_chat"));

		ValvobexUserIdentifier userIdentifier = (ValvobexUserIdentifier) getIntent().getSerializableExtra("user");
		// The extra carries only ids; the full user comes from ValvobexUserRepository.
		user = ValvobexUserRepository.instance.getUser(userIdentifier.appId, userIdentifier.userId);

		ValvobexTitleBar titleBar = (ValvobexTitleBar) findViewById(ValvobexResources.getResourceId("id/valvobexTitleBar"));
		titleBar.setTitle(ValvobexDisplayUtils.getDisplayName(user));
		titleBar.setCloseButton(this);

		listView = (ListView) findViewById(ValvobexResources.getResourceId("id/valvobexChatList"));
		adapter = new ChatAdapter();
		listView.setAdapter(adapter);

		final EditText editText = (EditText) findViewById(ValvobexResources.getResourceId("id/valvobexChatEditText"));
		findViewById(ValvobexResources.getResourceId("id/valvobexChatSend")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = editText.getText().toString().trim();
				// Blank or whitespace-only input is not sent.
				if (text.length() == 0) {
					return;
				}
				// The box is emptied at once, before the server answers.
				editText.setText("");
				new ValvobexProtocolWrapper(new ValvobexEventListener() {
					@Override
					public void onDone() {
						// Fetches again so the sent message appears without waiting for the next
						// 10 s tick.
						getChat();
					}
				}).sendMessage(user, text, 0, 0);
			}
		});

		// Lets the service query isInChatWithUser while this screen exists.
		valvobexAgent.registerMessageObserver(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isShown = true;
		// post, not postDelayed, so the first fetch runs right away on each resume.
		handler.post(updateTask);
	}

	@Override
	protected void onPause() {
		super.onPause();
		isShown = false;
		// Stops queued runs; a fetch already sent may still answer and update the list.
		handler.removeCallbacks(updateTask);
	}

	private void getChat() {
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void gotChat(final ValvobexChat chat) {
				// The adapter and list may only be touched on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A copy, so sorting leaves chat.messages in its own order.
						messages = new ArrayList<ValvobexMessage>(chat.messages);
						Collections.sort(messages, new Comparator<ValvobexMessage>() {
							@Override
							public int compare(ValvobexMessage message1, ValvobexMessage message2) {
								// Ascending id puts the oldest on top: ids 9, 5, 7 become 5, 7, 9.
								return message1.messageId - message2.messageId;
							}
						});
						adapter.notifyDataSetChanged();
						// Scrolls to the newest message, the last row.
						listView.setSelection(messages.size() - 1);
						// Marked read on every fetch, including fetches that bring no new message.
						ValvobexPreferences.instance.userInfo.setChatViewed(ValvobexChatActivity.this, chat);
					}
				});
			}
		}).getChat(user, 0);
	}

	@Override
	public boolean isInChatWithUser(String appId, String userId) {
		// Matches only while shown and only when both app id and user id are equal, so a paused
		// chat lets notifications through again.
		return isShown && user.appId.equals(appId) && user.userId.equals(userId);
	}

	/**
	 * The other user's messages on the left, one's own on the right.
	 */
	private class ChatAdapter extends BaseAdapter {
		/**
		 * Refreshes the list when a sender photo finishes loading.
		 */
		private ValvobexImageRepositoryListener updateListListener = ValvobexDisplayUtils.getUpdateListListener(
				ValvobexChatActivity.this, this);

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are inflated once and reused; every field is set on each call because a
				// recycled row still holds another message.
				convertView = LayoutInflater.from(ValvobexChatActivity.this).inflate(
						ValvobexResources.getResourceId("layout/valvobex_chat_item"), null);
			}
			ValvobexMessage message = messages.get(position);
			// Each row holds both sides with one hidden: the 1-suffixed views serve the other
			// user, the 2-suffixed ones this user.
			boolean isMine = message.sender.isMe();

			convertView.findViewById(ValvobexResources.getResourceId("id/valvobexChatItemLeftLayout")).setVisibility(
					isMine ? View.GONE : View.VISIBLE);
			convertView.findViewById(ValvobexResources.getResourceId("id/valvobexChatItemRightLayout")).setVisibility(
					isMine ? View.VISIBLE : View.GONE);
			TextView text = (TextView) convertView.findViewById(isMine ? ValvobexResources
					.getResourceId("id/valvobexChatItemMessage2") : ValvobexResources.getResourceId("id/valvobexChatItemMessage1"));
			text.setText(message.message);
			TextView time = (TextView) convertView.findViewById(isMine ? ValvobexResources
					.getResourceId("id/valvobexChatItemTime2") : ValvobexResources.getResourceId("id/valvobexChatItemTime1"));
			time.setText(ValvobexTimeUtils.getServerTimeIntervalString(message.time));
			ImageView image = (ImageView) convertView.findViewById(isMine ? ValvobexResources
					.getResourceId("id/valvobexChatItemImage2") : ValvobexResources.getResourceId("id/valvobexChatItemImage1"));
			ValvobexDisplayUtils.getUserImage(message.sender, image, updateListListener);
			return convertView;
		}
	}
}

/*
 * Each resume fetches the inbox, drops the chats that preferences mark deleted and redraws.
 * Deleting marks the chat in preferences and removes it from the local list at once. The adapter
 * reads the same chats list, and the unread badges come from the counts kept in
 * ValvobexPreferences.
 */
package com.valvobex.features.inbox;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvobex.api.ValvobexChat;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The conversations, newest first, each with its last message and unread count. A tap opens the
 * chat; a long tap offers to delete it, which hides it until a new message comes.
 */
public class ValvobexInboxActivity extends ValvobexFeatureActivity {

	/**
	 * Only the chats not marked deleted; replaced on each fetch and edited on delete.
	 */
	private List<ValvobexChat> chats = new ArrayList<ValvobexChat>();
	private InboxAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_inbox"));

		ValvobexTitleBar titleBar = (ValvobexTitleBar) findViewById(ValvobexResources.getResourceId("id/valvobexTitleBar"));
		String title = ValvobexUtils.getFeatureName("inbox");
		// Falls back to "Messages" when no feature name is set for inbox.
		if (title == null) {
			title = "Messages";
		}
		titleBar.setTitle(title);
		titleBar.setCloseButton(this);

		ListView listView = (ListView) findViewById(ValvobexResources.getResourceId("id/valvobexList"));
		adapter = new InboxAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ValvobexInboxActivity.this, ValvobexChatActivity.class);
				// position indexes chats, the same list the adapter shows.
				intent.putExtra("user", new ValvobexUserIdentifier(chats.get(position).user));
				startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Captured now because the dialog answers later.
				final ValvobexChat chat = chats.get(position);
				ValvobexDisplayUtils.displayYesNoDialog(ValvobexInboxActivity.this, "Delete Chat",
						"Delete the conversation with " + ValvobexDisplayUtils.getDisplayName(chat.user) + "?", "Delete",
						"Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									// Marked in preferences first, which keeps it out of later
									// fetches, then removed from what is shown now.
									ValvobexPreferences.instance.userInfo.setChatDeleted(ValvobexInboxActivity.this, chat);
									chats.remove(chat);
									updateList();
								}
							}
						});
				// true consumes the long press, so no item click follows it.
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetched again on every resume, so badges and order are current after returning from a
		// chat.
		getInbox();
	}

	private void getInbox() {
		// The bar stays on until gotChats arrives.
		ValvobexDisplayUtils.setProgressBar(this, true);
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void gotChats(final List<ValvobexChat> allChats) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Built in a fresh list on the UI thread, keeping the server's order.
						chats = new ArrayList<ValvobexChat>();
						for (ValvobexChat chat : allChats) {
							if (!ValvobexPreferences.instance.userInfo.isChatDeleted(chat)) {
								chats.add(chat);
							}
						}
						ValvobexDisplayUtils.setProgressBar(ValvobexInboxActivity.this, false);
						updateList();
					}
				});
			}
		}).getInbox();
	}

	private void updateList() {
		// Exactly one of the empty and filled layouts is visible, chosen by whether chats is
		// empty.
		findViewById(ValvobexResources.getResourceId("id/valvobexInboxNoMessagesLayout")).setVisibility(
				chats.size() == 0 ? View.VISIBLE : View.GONE);
		findViewById(ValvobexResources.getResourceId("id/valvobexInboxHasMessagesLayout")).setVisibility(
				chats.size() == 0 ? View.GONE : View.VISIBLE);
		adapter.notifyDataSetChanged();
	}

	private class InboxAdapter extends BaseAdapter {
		private ValvobexImageRepositoryListener updateListListener = ValvobexDisplayUtils.getUpdateListListener(
				ValvobexInboxActivity.this, this);

		@Override
		public int getCount() {
			return chats.size();
		}

		@Override
		public Object getItem(int position) {
			return chats.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are inflated once and reused; every field is set again on each call.
				convertView = LayoutInflater.from(ValvobexInboxActivity.this).inflate(
						ValvobexResources.getResourceId("layout/valvobex_inbox_item"), null);
			}
			ValvobexChat chat = chats.get(position);

			ValvobexDisplayUtils.getUserImage(chat.user, (ImageView) convertView.findViewById(ValvobexResources
					.getResourceId("id/valvobexUserItemUserImage")), updateListListener);
			TextView userName = (TextView) convertView.findViewById(ValvobexResources
					.getResourceId("id/valvobexUserItemUserName"));
			userName.setText(ValvobexDisplayUtils.getDisplayName(chat.user));
			// The name takes the leading color; the preview below it is the chat's first message,
			// messages.get(0).
			userName.setTextColor(ValvobexDisplayUtils.getLeadingColor());
			((TextView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexMessage")))
					.setText(chat.messages.get(0).message);

			TextView badge = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexBadge"));
			int newMessages = ValvobexPreferences.instance.userInfo.getNumberOfNewMessages(chat);
			badge.setText(String.valueOf(newMessages));
			// Hidden at zero, so only chats with unread messages show a count.
			badge.setVisibility(newMessages > 0 ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}

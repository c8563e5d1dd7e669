/*
 * Shows the user's Facebook or Twitter friends, filters them by name as the user types, and sends
 * an invite to the friend tapped. onCreate asks the network's agent for the whole friend list. The
 * listener puts the reply into friends on the UI thread and calls updateList, which rebuilds
 * shownFriends from friends and the current search text. InviteAdapter reads only shownFriends, so
 * every change to the visible list goes through updateList and its notifyDataSetChanged. The
 * network extra chooses the agent both for fetching and for inviting.
 */
package com.valvobex.features.invite;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexSocialNetworkUser;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexFollowButton;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.general.ValvobexResources;
import com.valvobex.twitter.ValvobexTwitterAgent;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's friends on the network named by the "network" extra ("facebook" or "twitter"), with
 * a search box and an Invite button on each; Invite sends the app's invite text for that network
 * to the friend.
 */
public class ValvobexInviteActivity extends ValvobexFeatureActivity {

	/**
	 * Compared only with "facebook", so any other value, including "twitter", selects the Twitter
	 * agent, title and invite.
	 */
	private String network;
	/**
	 * Every friend the agent returned, replaced as a whole when the fetch answers and never edited
	 * in place; it stays empty until then, so the list starts blank.
	 */
	private List<ValvobexSocialNetworkUser> friends = new ArrayList<ValvobexSocialNetworkUser>();
	/**
	 * The friends matching the search text, in the order of friends; the adapter's only data
	 * source.
	 */
	private List<ValvobexSocialNetworkUser> shownFriends = new ArrayList<ValvobexSocialNetworkUser>();
	private InviteAdapter adapter;
	private EditText searchEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_send_to"));
		network = getIntent().getStringExtra("network");

		ValvobexTitleBar titleBar = (ValvobexTitleBar) findViewById(ValvobexResources.getResourceId("id/valvobexTitleBar"));
		titleBar.setTitle(network.equals("facebook") ? "Invite from Facebook" : "Invite from Twitter");
		titleBar.setCloseButton(this);

		adapter = new InviteAdapter();
		((ListView) findViewById(ValvobexResources.getResourceId("id/valvobexSendToList"))).setAdapter(adapter);

		searchEdit = (EditText) findViewById(ValvobexResources.getResourceId("id/valvobexSendToSearch"));
		// Each keystroke refilters the full friend list from scratch, so deleting characters
		// brings hidden friends back.
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateList();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Both callbacks move onto the UI thread with runOnUiThread before touching the lists or
		// the progress bar, because Android views may be changed only there.
		ValvobexEventListener listener = new ValvobexEventListener() {
			@Override
			public void gotSocialNetworkUsers(final List<ValvobexSocialNetworkUser> users) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Filtered at once with whatever search text was typed while the fetch was
						// running.
						friends = users;
						updateList();
						ValvobexDisplayUtils.setProgressBar(ValvobexInviteActivity.this, false);
					}
				});
			}

			@Override
			public void onError() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ValvobexDisplayUtils.setProgressBar(ValvobexInviteActivity.this, false);
					}
				});
			}
		};
		ValvobexDisplayUtils.setProgressBar(this, true);
		if (network.equals("facebook"))
			ValvobexFacebookAgent.instance.getFriends(listener);
		else
			ValvobexTwitterAgent.instance.getFriends(listener);
	}

	/**
	 * Keeps the friends whose first or last name starts with the search text, ignoring case.
	 */
	private void updateList() {
		// Both sides are lower-cased, so the prefix test ignores case. An empty search is a prefix
		// of every name, so it shows all friends who have at least one non-null name. Example:
		// "jo" keeps first name "John" or last name "Jones", but not a friend named only "Bojo".
		String search = searchEdit.getText().toString().toLowerCase();
		// A new list is built each time and read only through this field, so the adapter sees it
		// after the notifyDataSetChanged below.
		shownFriends = new ArrayList<ValvobexSocialNetworkUser>();
		for (ValvobexSocialNetworkUser user : friends) {
			if ((user.firstName != null && user.firstName.toLowerCase().startsWith(search)) || (user.lastName != null && user.lastName.toLowerCase().startsWith(search)))
				shownFriends.add(user);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Sends one invite through the same agent choice as onCreate. The progress bar stays on until
	 * the listener answers, and success is confirmed with a dialog naming the friend.
	 */
	private void invite(final ValvobexSocialNetworkUser user) {
		ValvobexEventListener listener = new ValvobexEventListener() {
			@Override
			public void onDone() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ValvobexDisplayUtils.setProgressBar(ValvobexInviteActivity.this, false);
						// user is captured per call, so the dialog names the friend this invite
						// was for even if the list was refiltered meanwhile.
						ValvobexDisplayUtils.displayCheckDialog(ValvobexInviteActivity.this, "Invitation sent to " + ValvobexDisplayUtils.getSocialDisplayName(user));
					}
				});
			}

			@Override
			public void onError() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ValvobexDisplayUtils.setProgressBar(ValvobexInviteActivity.this, false);
					}
				});
			}
		};
		ValvobexDisplayUtils.setProgressBar(this, true);
		if (network.equals("facebook"))
			ValvobexFacebookAgent.instance.invite(user, listener);
		else
			ValvobexTwitterAgent.instance.invite(user, listener);
	}

	private class InviteAdapter extends BaseAdapter {
		/**
		 * Handed to image loading so a photo that arrives later redraws this adapter's rows; it is
		 * built with the adapter because it needs the adapter to refresh.
		 */
		private ValvobexImageRepositoryListener updateListListener = ValvobexDisplayUtils.getUpdateListListener(ValvobexInviteActivity.this, this);

		@Override
		public int getCount() {
			return shownFriends.size();
		}

		@Override
		public Object getItem(int position) {
			return shownFriends.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position is the id, so a friend's id changes whenever the filter changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The section, app image and distance views are hidden only when a row is first
			// inflated; recycled rows keep them hidden because nothing here shows them again.
			if (convertView == null) {
				convertView = LayoutInflater.from(ValvobexInviteActivity.this).inflate(ValvobexResources.getResourceId("layout/valvobex_user_section_item"), null);
				convertView.findViewById(ValvobexResources.getResourceId("id/valvobexUserSectionSection")).setVisibility(View.GONE);
				convertView.findViewById(ValvobexResources.getResourceId("id/valvobexUserItemAppImage")).setVisibility(View.GONE);
				convertView.findViewById(ValvobexResources.getResourceId("id/valvobexUserItemDistance")).setVisibility(View.GONE);
			}
			final ValvobexSocialNetworkUser user = shownFriends.get(position);
			((TextView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexUserItemUserName"))).setText(ValvobexDisplayUtils.getSocialDisplayName(user));
			ValvobexDisplayUtils.getSocialNetworkUserImage(user, (ImageView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexUserItemUserImage")), updateListListener);
			ValvobexFollowButton inviteButton = (ValvobexFollowButton) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexUserItemFollow"));
			// Set on every bind, because a recycled convertView may last have shown another
			// friend.
			inviteButton.setInvite(ValvobexInviteActivity.this, network);
			// A new listener per bind, so the click captures this row's friend and not the one the
			// recycled view showed before.
			inviteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					invite(user);
				}
			});
			return convertView;
		}
	}
}

/*
 * Supplies the find-friends list with rows read live from the appUsers lists of
 * ValvobexFacebookAgent and ValvobexTwitterAgent. Without a search, the rows form two sections,
 * each a header row followed by that agent's users. With a search, the rows are only the users
 * whose first or last name starts with the typed text, and there are no headers. getCount
 * recomputes sectionSizes or searchedUsers from the shared lists on every call, and getItem and
 * getView then index into that cached state, so positions are only valid against the latest count.
 * Every read of an agent list holds a lock on that list.
 */
package com.valvobex.features.invite;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.api.ValvobexUser;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexFollowButton;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.features.profile.ValvobexProfileBridge;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.twitter.ValvobexTwitterAgent;
import com.valvobex.utils.ValvobexActionUtils;
import com.valvobex.utils.ValvobexAppImage;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;

import java.util.ArrayList;
import java.util.List;

public class ValvobexFindFriendsAdapter extends BaseAdapter 
{
	private LayoutInflater inflater;
	/**
	 * Row count of each section including its header row: index 0 is the Facebook section and
	 * index 1 is the Twitter section. calcSectionSizes fills it.
	 */
	private int[] sectionSizes = new int[2];
	private ValvobexFindFriendsActivity activity;
	/**
	 * Filtered users, cleared and rebuilt on every getCount while a search is active.
	 */
	private List<ValvobexUser> searchedUsers = new ArrayList<ValvobexUser>();
	/**
	 * Passed to the user image loader in getView for every user row.
	 */
	private ValvobexImageRepositoryListener updateListListener; 
	
	public ValvobexFindFriendsAdapter(ValvobexFindFriendsActivity activity) 
	{
		inflater = LayoutInflater.from(activity);
		this.activity = activity;
		this.updateListListener = ValvobexDisplayUtils.getUpdateListListener(activity, this);
	}

	/**
	 * Holder of the row most recently bound. It is overwritten on each getView call.
	 */
	private ViewHolder viewHolder;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// New rows are inflated once and their child views are cached in the tag. Recycled rows
		// take the holder back from the tag.
		if (convertView == null) {
			convertView = (ViewGroup) inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_user_section_item"), null);
			
			viewHolder = new ViewHolder();
			viewHolder.userButton = (ValvobexFollowButton) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexUserItemFollow"));
			viewHolder.userImage = (ImageView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexUserItemUserImage"));
			viewHolder.appImage = (ValvobexAppImage) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexUserItemAppImage"));
			viewHolder.textView = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexUserItemUserName"));
			viewHolder.distanceView = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexUserItemDistance"));
			
			viewHolder.sectionView = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexUserSectionSection"));
			viewHolder.userView = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexUserSectionUser"));
			viewHolder.sectionTextView = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexUserSectionSectionText"));
			viewHolder.sectionImageView = (ImageView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexUserSectionSectionImage"));
			viewHolder.sectionButton = (Button)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexUserSectionSectionButton"));
			
			convertView.setTag(viewHolder);
		} else {
	         viewHolder = (ViewHolder) convertView.getTag();
	    }

		final FindFriendsItem item = (FindFriendsItem)getItem(position);

		// Rows are recycled between kinds, so each branch sets the visibility of both the section
		// part and the user part.
		if (item.type == FindFriendsType.FACEBOOK_HEADER || item.type==FindFriendsType.TWITTER_HEADER) {
			
			viewHolder.sectionView.setVisibility(View.VISIBLE);
			viewHolder.userView.setVisibility(View.GONE);
			viewHolder.sectionButton.setVisibility(View.VISIBLE);
			viewHolder.sectionImageView.setVisibility(View.VISIBLE);
			
			if (item.type == FindFriendsType.FACEBOOK_HEADER) {

				viewHolder.sectionTextView.setText("Facebook Friends");
				
				viewHolder.sectionImageView.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_facebook_shade_icon"));
				
				// The button either starts a connection through ValvobexProfileBridge or follows
				// every user the agent holds. Its listener is replaced on every bind, so a
				// recycled button never keeps the other action.
				if(!ValvobexPreferences.isConnectedToFacebook()){
					viewHolder.sectionButton.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_facebook_button"));
					viewHolder.sectionButton.setText("Connect");
					viewHolder.sectionButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(activity, ValvobexProfileBridge.class);
							
							intent.putExtra("network", "facebook");
							intent.putExtra("replaceDetails", false);
							
							activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
						}
					});
				}else{
					viewHolder.sectionButton.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_black_button"));
					viewHolder.sectionButton.setText("Follow All");
					viewHolder.sectionButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ValvobexActionUtils.followUsers(ValvobexFacebookAgent.instance.appUsers);
						}
					});
				}
			} else { // item.type == FindFriendsType.TWITTER_HEADER
				
				// Same layout as the Facebook header, but it uses the Twitter icon, connection
				// state and user list.
				viewHolder.sectionImageView.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_twitter_shade_icon"));
				
				viewHolder.sectionTextView.setText("Twitter Friends");
					
				if(!ValvobexPreferences.isConnectedToTwitter()){
					viewHolder.sectionButton.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_twitter_button"));
					viewHolder.sectionButton.setText("Connect");
					viewHolder.sectionButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(activity, ValvobexProfileBridge.class);
							
							intent.putExtra("network", "twitter");
							intent.putExtra("replaceDetails", false);
							
							activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
						}
					});
				}else{
					viewHolder.sectionButton.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_black_button"));
					viewHolder.sectionButton.setText("Follow All");
					viewHolder.sectionButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ValvobexActionUtils.followUsers(ValvobexTwitterAgent.instance.appUsers);
						}
					});
				}
			}
			
			// Clears any padding that the background drawable set above may have applied to the
			// button.
			viewHolder.sectionButton.setPadding(0, 0, 0, 0);
		} else {
			viewHolder.sectionView.setVisibility(View.GONE);
			viewHolder.userView.setVisibility(View.VISIBLE);
			
			viewHolder.textView.setText(ValvobexDisplayUtils.getDisplayName(item.user));
			viewHolder.textView.setTextColor(ValvobexDisplayUtils.getLeadingColor());
			
			// A null string hides the line entirely instead of leaving a blank line.
			String followersStr = ValvobexDisplayUtils.getFollowersString(item.user);
			if(followersStr == null){
				viewHolder.distanceView.setVisibility(View.GONE);
	        }else{
	        	viewHolder.distanceView.setText(followersStr);
	        	viewHolder.distanceView.setVisibility(View.VISIBLE);
	        }
			
			viewHolder.userImage.setVisibility(View.VISIBLE);
			// The listener captures the final item of this bind, so after recycling a click opens
			// the profile of the user the row currently shows.
			viewHolder.userImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, ValvobexProfileActivity.class);
					intent.putExtra("user", new ValvobexUserIdentifier(item.user));
					activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
				}
			});
			
			viewHolder.appImage.setVisibility(View.GONE);
		
			viewHolder.userButton.setVisibility(View.VISIBLE);
			// The button's state comes from the user's isFavorite flag.
			viewHolder.userButton.setFollowing(activity, item.user.isFavorite);
			
			viewHolder.userButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ValvobexFollowButton followButton = (ValvobexFollowButton)v;
					ValvobexActionUtils.onClickFollow(activity, item.user, followButton);
				}
			});
			
			// Starts the avatar load. updateListListener is passed so the list can refresh when
			// the image arrives.
			ValvobexDisplayUtils.getUserImage(item.user, viewHolder.userImage, updateListListener);			
		}
		
		return convertView;
	}
	
	@Override
	public int getCount() {
		
		// Example: 3 Facebook users and 2 Twitter users give sectionSizes {4, 3} and a count of 7.
		int count = 0;
		
		if (!activity.hasSearch) {
			
			calcSectionSizes();
		
			count += sectionSizes[0];
		
			count += sectionSizes[1];
		} else {
			createSearchedUsers();
			return searchedUsers.size();
		}
		
		return count;
	}

	/**
	 * Matching is a case-insensitive prefix test on the first name, then on the last name, so each
	 * user is added at most once per agent list. For example, "jo" matches a first name "John" or
	 * a last name "Jones". A user held in both agent lists is added once for each list. Users with
	 * null names are skipped.
	 */
	private void createSearchedUsers() {
		searchedUsers.clear();
		
		synchronized (ValvobexFacebookAgent.instance.appUsers) {
			for (ValvobexUser user : ValvobexFacebookAgent.instance.appUsers) {
				if (user.firstName != null && user.firstName.toLowerCase().startsWith(activity.searchEdit.getText().toString().toLowerCase())) {
					searchedUsers.add(user);
				} else if (user.lastName != null && user.lastName.toLowerCase().startsWith(activity.searchEdit.getText().toString().toLowerCase())) {
					searchedUsers.add(user);
				}
			}
		}

		synchronized (ValvobexTwitterAgent.instance.appUsers) {
			for (ValvobexUser user : ValvobexTwitterAgent.instance.appUsers) {
				if (user.firstName != null && user.firstName.toLowerCase().startsWith(activity.searchEdit.getText().toString().toLowerCase())) {
					searchedUsers.add(user);
				} else if (user.lastName != null && user.lastName.toLowerCase().startsWith(activity.searchEdit.getText().toString().toLowerCase())) {
					searchedUsers.add(user);
				}
			}
		}
	}

	/**
	 * The +1 counts the header row, so an empty user list still gives a section of size 1 that
	 * shows only its header.
	 */
	private void calcSectionSizes() {
		synchronized (ValvobexFacebookAgent.instance.appUsers) {
			sectionSizes[0] = ValvobexFacebookAgent.instance.appUsers.size() + 1;
		}
		synchronized (ValvobexTwitterAgent.instance.appUsers) {
			sectionSizes[1] = ValvobexTwitterAgent.instance.appUsers.size() + 1;
		}
	}

	@Override
	public Object getItem(int position) {
		// The mode is read from the activity on each call, so it matches the most recent getCount
		// as long as hasSearch has not changed since.
		return activity.hasSearch ? getSearchItem(position) : getRegularItem(position);
	}
	
	private FindFriendsItem getSearchItem(int position) {
		FindFriendsItem item = new FindFriendsItem();
		
		item.type = FindFriendsType.USER;
		// The position indexes searchedUsers as it was built by the last getCount.
		item.user = searchedUsers.get(position);
		return item;
	}

	/**
	 * With sectionSizes {4, 3}: position 0 is the Facebook header, positions 1 to 3 are Facebook
	 * users 0 to 2, position 4 is the Twitter header, and position 5 is Twitter user 0 (5 - (4 +
	 * 1)).
	 */
	private FindFriendsItem getRegularItem(int position) {
		final FindFriendsItem item = new FindFriendsItem();
		
		int base = 0;
		int userPosInSection;
		
		int section = calcSection(position);
		
		if (section == 0) {
			
			if (position == base) {
				
				item.type = FindFriendsType.FACEBOOK_HEADER;
				
			} else {
				synchronized (ValvobexFacebookAgent.instance.appUsers) {
					userPosInSection = position - (base + 1);
					
					item.type = FindFriendsType.USER;
					item.user = ValvobexFacebookAgent.instance.appUsers.get(userPosInSection);
				}
			}
		} else { // section 1
			
			base = sectionSizes[0];
			
			if (position == base) {
				
				item.type = FindFriendsType.TWITTER_HEADER;
				
			} else {
				synchronized (ValvobexTwitterAgent.instance.appUsers) {
					userPosInSection = position - (base + 1); 
					
					item.type = FindFriendsType.USER;
					item.user = ValvobexTwitterAgent.instance.appUsers.get(userPosInSection);
				}
			}
		} 
		
		return item;
	}

	private int calcSection(int position) {
		// Any position at or past the size of the first section falls in the second one. For
		// example, with sizes {4, 3}, position 4 gives section 1.
		return position >= sectionSizes[0] ? 1 : 0;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * The three kinds of row. The two header kinds differ only in the network they show.
	 */
	enum FindFriendsType {
		FACEBOOK_HEADER,
		TWITTER_HEADER,
		USER
	}
	
	/**
	 * A row's content. user stays null for header rows.
	 */
	class FindFriendsItem {
		public ValvobexUser user;
		public FindFriendsType type;
	}
	
	/**
	 * Child views of one row, cached in the row's tag so findViewById runs only when a row is
	 * inflated.
	 */
	private static class ViewHolder {
		public View sectionView;
		
		public View userView;
			
			public ImageView sectionImageView;
			public TextView sectionTextView;
			public Button sectionButton;
			
			public ImageView userImage;
			public ValvobexFollowButton userButton;
			public ValvobexAppImage appImage;
			public TextView textView;
			public TextView distanceView;
	}
}

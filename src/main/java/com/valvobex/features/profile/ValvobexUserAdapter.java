/*
 * Binds a list of ValvobexUser to rows of the user-item layout and opens ValvobexProfileActivity
 * for the tapped row. The owner passes the list and activity at construction and can replace the
 * list later with setUsers, which also redraws. The three display flags shape the detail line and
 * are read on every bind, so they take effect at the next redraw. The adapter keeps a reference to
 * the given list, not a copy, so changes the owner makes to that list appear at the next redraw.
 */
package com.valvobex.features.profile;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.api.ValvobexUser;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;

import java.util.List;

/**
 * List of users: photo, name and a detail line made of the city, the distance and the followers
 * count, each shown only when set to. A tap opens the user's profile.
 */
public class ValvobexUserAdapter extends BaseAdapter {

	/**
	 * Handed to image loading, so a photo fetched later redraws this adapter's rows.
	 */
	private ValvobexImageRepositoryListener updateListListener;
	private LayoutInflater inflater;
	/**
	 * May be null, which getCount treats as an empty list.
	 */
	private List<ValvobexUser> users;
	private Activity activity;
	/**
	 * All three flags start false, so the detail line stays empty unless the owner turns some on.
	 */
	private boolean displayCity;
	private boolean displayDistance;
	private boolean displayFollowers;

	public ValvobexUserAdapter(List<ValvobexUser> users, Activity activity) {
		this.users = users;
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
		updateListListener = ValvobexDisplayUtils.getUpdateListListener(activity, this);
	}

	/**
	 * Replaces the list and redraws at once; it must run on the UI thread, since
	 * notifyDataSetChanged updates views.
	 */
	public void setUsers(List<ValvobexUser> users) {
		this.users = users;
		notifyDataSetChanged();
	}

	public void setDisplayCity(boolean value) {
		displayCity = value;
	}

	public void setDisplayDistance(boolean value) {
		displayDistance = value;
	}

	public void setDisplayFollowers(boolean value) {
		displayFollowers = value;
	}

	@Override
	public int getCount() {
		return users == null ? 0 : users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, and every field below is set again on each bind, so a reused view
		// shows nothing of its previous user.
		if (convertView == null) {
			convertView = inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_user_item"), null);
		}
		final ValvobexUser user = users.get(position);

		ImageView userImage = (ImageView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexUserItemUserImage"));
		ValvobexDisplayUtils.getUserImage(user, userImage, updateListListener);

		TextView userName = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexUserItemUserName"));
		userName.setText(ValvobexDisplayUtils.getDisplayName(user));
		userName.setTextColor(ValvobexDisplayUtils.getLeadingColor());

		// The parts are joined with ", " in the order city, distance, followers, skipping any that
		// are turned off or absent. For example, city "Paris" with distance off and followers on
		// gives "Paris, " followed by the followers string.
		String details = "";
		// An empty city is skipped like a null one, so the line never starts with a comma.
		if (displayCity && user.city != null && !user.city.equals("")) {
			details = user.city;
		}
		// Fetched even when distance is off; a null result means there is no distance to show.
		String distance = ValvobexDisplayUtils.getDistanceString(user);
		if (displayDistance && distance != null) {
			details = (details.equals("") ? distance : details + ", " + distance);
		}
		if (displayFollowers) {
			String followers = ValvobexDisplayUtils.getFollowersString(user);
			details = (details.equals("") ? followers : details + ", " + followers);
		}
		((TextView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexUserItemDistance"))).setText(details);

		// The user is captured per bind, so a recycled row opens the profile of the user it shows
		// now.
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(activity, ValvobexProfileActivity.class);
				intent.putExtra("user", new ValvobexUserIdentifier(user));
				// Started for a result with the shared general request code, so the result returns
				// to the activity given at construction.
				activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
			}
		});

		return convertView;
	}
}

/*
 * Used inside ValvobexFeedActivity: setUser fills in the name and photo and wires the profile tap,
 * and updateImage later reloads the photo for the same user.
 */
package com.valvobex.features.feed;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvobex.api.ValvobexUser;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.utils.ValvobexDisplayUtils;

/**
 * One suggested user in the feed header: photo and name. The photo opens the user's profile.
 */
public class ValvobexSuggestedUserView extends LinearLayout {
	/**
	 * Typed as the feed activity because photo arrivals are reported to it and the profile is
	 * started for a result on it.
	 */
	private ValvobexFeedActivity activity;
	/**
	 * Kept for updateImage, which therefore needs setUser to have run first.
	 */
	private ValvobexUser user;
	private ImageView userImage;
	
	public ValvobexSuggestedUserView(ValvobexFeedActivity activity)  {
		super(activity);
		this.activity = activity;
		
		LayoutInflater inflater = LayoutInflater.from(activity);
		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_suggested_user"), this);
		// Looked up once; setUser and updateImage both draw into it.
		userImage = (ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexUserItemUserImage"));
	}
	
	public void setUser(final ValvobexUser user) {
		this.user = user;
		
		((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexUserItemUserName"))).setText(ValvobexDisplayUtils.getDisplayName(user));
		// The feed activity is told when the photo arrives, and then calls updateImage.
		ValvobexDisplayUtils.getUserImage(user, userImage, activity);
		
		userImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The profile gets a ValvobexUserIdentifier under "user", and its result returns
				// to the feed activity with the general request code.
				Intent intent = new Intent(activity, ValvobexProfileActivity.class);
				intent.putExtra("user", new ValvobexUserIdentifier(user));
				activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
			}
		});
	}
	
	public void updateImage() {
		// No listener here, so a photo that cannot be had does not ask again.
		ValvobexDisplayUtils.getUserImage(user, userImage, null);
	}
}

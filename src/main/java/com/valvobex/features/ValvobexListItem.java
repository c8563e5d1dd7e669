/*
 * Wraps an inflated list-row layout and exposes setters for its two text lines, a badge, an image
 * and a connect button. The row shows either a user image or an app image, and setIsAppImage
 * toggles between the two. Clicks are routed to an inner layout instead of the row itself, so code
 * that sets the click listener on the row reaches that layout.
 */
package com.valvobex.features;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvobex.features.profile.ValvobexProfileBridge;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexAppImage;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexImageUtils;

public class ValvobexListItem extends LinearLayout {
	private LayoutInflater inflater;
	/**
	 * Records the last choice passed to setIsAppImage. The views themselves carry the visible
	 * state.
	 */
	private boolean isAppImage = false;

	public ValvobexListItem(Context context, AttributeSet attrs)  {
		super(context, attrs);
		
		inflater = LayoutInflater.from(context);
		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_list_item"), this);	
	}	
	
	public void setText1(String text) {
		TextView layoutLabel = 
			(TextView)findViewById(ValvobexResources.getResourceId("id/scringoListItemText1"));
		layoutLabel.setText(text);
	}
	
	/**
	 * Unlike setText1, this also forces the second line visible, because it may start out hidden.
	 */
	public void setText2(String text) {
		TextView layoutLabel = 
			(TextView)findViewById(ValvobexResources.getResourceId("id/scringoListItemText2"));
		layoutLabel.setVisibility(View.VISIBLE);
		layoutLabel.setText(text);
	}
	
	public void setBadge(int number) {
		TextView badge = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexBadge"));
		// Zero hides the badge entirely. Any other value, negative included, is shown as digits;
		// for example, 7 becomes "7".
		if (number == 0) {
			badge.setVisibility(View.GONE);
		}
		else {
			badge.setVisibility(View.VISIBLE);
			badge.setText(number + "");
		}
	}

	/**
	 * A null network hides the button. The click uses the general request code, so an OK result
	 * closes the host activity if it is a ValvobexFeatureActivity.
	 */
	public void setConnectButton(final Activity activity, final String network) {
		ValvobexFollowButton button = (ValvobexFollowButton)findViewById(ValvobexResources.getResourceId("id/valvobexFollow"));
		if (network == null) {
			button.setVisibility(View.GONE);
		}
		else {
			button.setVisibility(View.VISIBLE);
			button.setConnect(getContext(), network);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
	                Intent i = new Intent(activity, ValvobexProfileBridge.class);
	                i.putExtra("network" , network);
	                // Passed as false so the profile bridge connects the network without replacing
	                // the existing profile details.
	                i.putExtra("replaceDetails", false);
	                activity.startActivityForResult(i, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
				}
			});
		}
	}
	
	/**
	 * Only one of the two image views is ever visible after this call. The app image also gets its
	 * background applied when chosen.
	 */
	public void setIsAppImage(boolean value) {
		this.isAppImage = value;
		
		ValvobexAppImage appImage = (ValvobexAppImage)findViewById(ValvobexResources.getResourceId("id/valvobexListItemAppImage"));
		View userImage = findViewById(ValvobexResources.getResourceId("id/valvobexListItemImage"));
		
		if (isAppImage) {
			appImage.setVisibility(View.VISIBLE);
			userImage.setVisibility(View.GONE);
			appImage.setImageBackground();
		}
		else {
			appImage.setVisibility(View.GONE);
			userImage.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The id is a drawable resource. With rounding, it is decoded to a bitmap and its corners are
	 * rounded with a radius of 5 before display; otherwise the resource is set directly.
	 */
	public void setImage(int id, boolean shouldRound) {
		ImageView image = (ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexListItemImage"));
		
		if (shouldRound) {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), id);
			bitmap = ValvobexImageUtils.getRoundedCornerBitmap(bitmap, 5);
			image.setImageBitmap(bitmap);
		}
		else {
			image.setImageResource(id);
		}
	}
	
	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		findViewById(ValvobexResources.getResourceId("id/valvobexListItemLayout")).setOnClickListener(listener);
	}
	
	/**
	 * Delegates loading to the app image view, which reports to the given listener.
	 */
	public void setAppImage(ValvobexImageRepositoryListener listener) {
		ValvobexAppImage appImage = (ValvobexAppImage)findViewById(ValvobexResources.getResourceId("id/valvobexListItemAppImage"));
		appImage.setImage(listener);
	}
}

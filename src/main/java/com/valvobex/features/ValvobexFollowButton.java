/*
 * Builds a compound button from an inflated layout whose child views are found by resource names
 * resolved at run time. setFollowing switches its label and text styles between two states.
 * setUserName shows or hides a second text line. setInvite and setConnect reuse one helper that
 * restyles the label and swaps the background according to the network name.
 */
package com.valvobex.features;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexActionUtils;

public class ValvobexFollowButton extends LinearLayout
{
	private LayoutInflater inflater;
	public ValvobexActionUtils.ClickFollowListener clickFollowListener;
	
	public ValvobexFollowButton(Context context, AttributeSet attrs)  {
		super(context, attrs);
		
		inflater = LayoutInflater.from(context);
		// Inflating into this makes the layout's views children of the button, so the later
		// findViewById calls find them.
		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_follow_button"), this);
	}

	/**
	 * A true value shows "Following" in gray styles and leaves the button pressed. A false value
	 * shows "Follow" in white styles and releases it. The context is needed because
	 * setTextAppearance resolves the style against it.
	 */
	public void setFollowing(Context context, boolean value) {
		TextView textView = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexFollowText"));
		TextView userView = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexFollowUserName"));

		if (value)
		{
			textView.setText("Following");
			textView.setTextAppearance(context, ValvobexResources.getResourceId("style/grayBoldShadowedText"));
			userView.setTextAppearance(context, ValvobexResources.getResourceId("style/grayShadowedText"));
			setPressed(true);
		}
		else
		{
			textView.setText("Follow");
			textView.setTextAppearance(context, ValvobexResources.getResourceId("style/whiteBoldShadowedText"));
			userView.setTextAppearance(context, ValvobexResources.getResourceId("style/whiteShadowedText"));
			setPressed(false);
		}
	}
	
	public void setUserName(String text) {
		TextView userView = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexFollowUserName"));
		// A null name removes the line from layout with GONE rather than showing empty text.
		if (text == null) {
			userView.setVisibility(View.GONE);
		}
		else {
			userView.setVisibility(View.VISIBLE);
			userView.setText(text);
		}	
	}
	
	public void setInvite(Context context, String network) {
		setSocialNetworkButton(context, network, "Invite");
	}
	
	public void setConnect(Context context, String network) {
		setSocialNetworkButton(context, network, "Connect");
	}
	
	/**
	 * Only "facebook" and "twitter" change the background, and any other name keeps the current
	 * one. The network must be non-null, because equals is called on it.
	 */
	private void setSocialNetworkButton(Context context, String network, String label) {
		TextView textView = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexFollowText"));
		textView.setTextAppearance(context, ValvobexResources.getResourceId("style/whiteBoldShadowedText"));
		// Adds a dark shadow one pixel wide, drawn two pixels above the text.
		textView.setShadowLayer(1, 0, -2, Color.rgb(0, 0, 0));
		textView.setText(label);	
		
		View followLayout = findViewById(ValvobexResources.getResourceId("id/valvobexFollowLayout"));
		
		if (network.equals("facebook")) {
			followLayout.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_facebook_invite_button"));
		}
		else if (network.equals("twitter")) {
			followLayout.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_twitter_invite_button"));
		}
		
		// Clears any padding the new background drawable brought with it, so the label keeps its
		// place.
		followLayout.setPadding(0,0,0,0);
	}
}

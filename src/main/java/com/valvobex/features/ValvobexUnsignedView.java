/*
 * Shows a welcome header for users who have not signed in, with buttons that open the profile
 * bridge for Facebook or Twitter. A close button hides the inner part of the header. The host
 * activity is supplied after construction, and it receives the bridge result through the general
 * request code.
 */
package com.valvobex.features;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.features.profile.ValvobexProfileBridge;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

public class ValvobexUnsignedView extends RelativeLayout {
	/**
	 * setActivity must be called before either connect button is tapped, because the click
	 * listeners read this field only at that moment.
	 */
	private Activity activity;

	public ValvobexUnsignedView(Context context, AttributeSet attrs)  {
		super(context, attrs);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_unsigned"), this);
				
		// The app name is read once, at construction, so later changes to the application data are
		// not reflected.
		String welcomeStr = "Welcome to " + ValvobexPreferences.instance.applicationData.appName + "!";
		TextView tv = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexAppName"));
		tv.setText(welcomeStr);
		
		findViewById(ValvobexResources.getResourceId("id/valvobexConnectFacebook")).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                Intent i = new Intent(activity, ValvobexProfileBridge.class);
                i.putExtra("network" , "facebook");
                activity.startActivityForResult(i, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
			}
		});
		
		findViewById(ValvobexResources.getResourceId("id/valvobexConnectTwitter")).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                Intent i = new Intent(activity, ValvobexProfileBridge.class);
                i.putExtra("network" , "twitter");
                activity.startActivityForResult(i, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
			}
		});
		
		findViewById(ValvobexResources.getResourceId("id/valvobexClose")).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides only the inner section, so the view stays in its parent, for example as a
				// list header.
				findViewById(ValvobexResources.getResourceId("id/valvobexUnsignedInternal")).setVisibility(View.GONE);			
			}
		});
	}	
	
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * Used when the header must stay in place, such as when the list under it is empty.
	 */
	public void disableClose() {
		findViewById(ValvobexResources.getResourceId("id/valvobexClose")).setVisibility(View.GONE);		
	}
}

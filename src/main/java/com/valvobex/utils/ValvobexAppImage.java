/*
 * Compound view that inflates its own layout into itself when built. On request, it fetches the
 * shared app image into its inner ImageView or gives the image a rounded background.
 */
package com.valvobex.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

/**
 * The host app's image (applicationData.appImage) over an optional background.
 */
public class ValvobexAppImage extends FrameLayout
{
	public ValvobexAppImage(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater.from(context).inflate(ValvobexResources.getResourceId("layout/valvobex_app_image"), this);
	}

	public void setImageBackground()
	{
		// Only sets the rounded drawable on the background view; nothing here removes it again.
		findViewById(ValvobexResources.getResourceId("id/valvobexAppImageBackground")).setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_rounded_rect"));
	}

	/**
	 * The listener, which may be null, is told when an image that was not cached has been fetched.
	 */
	public void setImage(ValvobexImageRepositoryListener listener)
	{
		ImageView image = (ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexAppImage"));
		// appImage is read at call time, so calling again after applicationData changes loads the
		// new image.
		ValvobexDisplayUtils.getImage(ValvobexPreferences.instance.applicationData.appImage, image, listener);
	}
}

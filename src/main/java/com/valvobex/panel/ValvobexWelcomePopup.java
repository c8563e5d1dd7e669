/*
 * Shows a welcome overlay on top of the activity's content frame, with the layout picked by
 * welcomePopupType. Type 0 shows one of two welcome views depending on opensRight, type 1 fills in
 * the app name and a swipe-direction hint, and type 2 just records the welcome as shown and
 * displays nothing. The constructor runs init, which attaches the view and starts a fade-in. When
 * the fade-in ends, a delayed hide is scheduled and the shown flag is saved. hidePopup fades the
 * body out and takes effect only on its first call.
 */
package com.valvobex.panel;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

public class ValvobexWelcomePopup extends RelativeLayout
{
	/**
	 * Milliseconds, used for both the fade-in and the fade-out.
	 */
	private static final long APPEARANCE_ANIMATION_DURATION = 500;
	private View popupBody;
	private TranslateAnimation welcomeTranslateAnimation;
	/**
	 * Created on the constructing thread, so the delayed hide runs on that thread's looper.
	 */
	private Handler handler = new Handler();
	private Activity activity;
	/**
	 * Set by the first hidePopup call so that later calls do nothing.
	 */
	private boolean performedHide;

	public ValvobexWelcomePopup(Activity activity)
	{
		super(activity);
		this.activity = activity;

		init();
	}

	protected void init()
	{
		boolean show = true;
		LayoutInflater inflater = LayoutInflater.from(getContext());
		if (ValvobexPreferences.instance.applicationData.welcomePopupType == 0)
		{
			inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_welcome_popup_1"), this);
			this.popupBody = findViewById(ValvobexResources.getResourceId("id/valvobexWelcomePopupLayout"));

			// opensRight picks which of the two welcome views is visible.
			if (ValvobexPreferences.instance.applicationData.opensRight)
			{
				findViewById(ValvobexResources.getResourceId("id/scringoWelcome2")).setVisibility(View.GONE);
				findViewById(ValvobexResources.getResourceId("id/scringoWelcome1")).setVisibility(View.VISIBLE);
			}
			else
			{
				findViewById(ValvobexResources.getResourceId("id/scringoWelcome2")).setVisibility(View.VISIBLE);
				findViewById(ValvobexResources.getResourceId("id/scringoWelcome1")).setVisibility(View.GONE);
			}
		}
		else if (ValvobexPreferences.instance.applicationData.welcomePopupType == 1)
		{
			inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_welcome_popup_2"), this);
			this.popupBody = findViewById(ValvobexResources.getResourceId("id/valvobexWelcomePopupLayout"));

			String dashboardMsg;
			// The hint text follows the side the dashboard opens from.
			if (ValvobexPreferences.instance.applicationData.opensRight)
			{
				dashboardMsg = "Swipe to the right to discover more";
			}
			else
			{
				dashboardMsg = "Swipe to the left to discover more";
			}

			((TextView) findViewById(ValvobexResources.getResourceId("id/scringoWelcome1"))).setText("Welcome to " + ValvobexPreferences.instance.applicationData.appName + "!");
			((TextView) findViewById(ValvobexResources.getResourceId("id/scringoWelcome2"))).setText(dashboardMsg);
		}
		else if (ValvobexPreferences.instance.applicationData.welcomePopupType == 2)
		{
			// Type 2 saves the flag immediately and never attaches the view.
			ValvobexPreferences.instance.welcomeDisplayed = true;
			ValvobexPreferences.instance.write();
			show = false;
		}

		if (show)
		{
			// Added to the activity's content frame so the overlay sits above the app's own views.
			FrameLayout view = (FrameLayout) activity.findViewById(android.R.id.content);
			view.addView(this);

			displayPopup();
		}
	}

	protected void displayPopup()
	{
		// Duration in seconds, with 0 meaning 3; for example 2.5 gives a hide 2500 ms after the
		// fade-in ends.
		double tmpWelcomePopupDuration = ValvobexPreferences.instance.applicationData.welcomePopupDuration;
		if (tmpWelcomePopupDuration == 0)
		{
			tmpWelcomePopupDuration = 3;
		}
		final double welcomePopupDuration = tmpWelcomePopupDuration;

		popupBody.setVisibility(View.VISIBLE);

		AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(APPEARANCE_ANIMATION_DURATION);
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				handler.postDelayed(new Runnable()
				{
					public void run()
					{
						hidePopup();
					}
				}, (int) (welcomePopupDuration * 1000));

				// The welcome counts as displayed only once the fade-in has finished.
				ValvobexPreferences.instance.welcomeDisplayed = true;
				ValvobexPreferences.instance.write();
			}

		});
		// Keeps the body at full opacity after the animation ends.
		animation.setFillAfter(true);
		popupBody.startAnimation(animation);
	}

	public void hidePopup()
	{
		if (!performedHide)
		{
			// Clears any running animation on the content frame before the fade-out starts.
			if (welcomeTranslateAnimation != null)
			{
				FrameLayout view = (FrameLayout) activity.findViewById(android.R.id.content);
				view.clearAnimation();
			}

			// popupBody is null when init inflated no layout.
			if (popupBody != null)
			{
				AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
				animation.setDuration(APPEARANCE_ANIMATION_DURATION);
				// Leaves the body fully transparent afterwards; the view itself stays attached to
				// the content frame.
				animation.setFillAfter(true);
				popupBody.startAnimation(animation);
			}

			performedHide = true;
		}
	}
}

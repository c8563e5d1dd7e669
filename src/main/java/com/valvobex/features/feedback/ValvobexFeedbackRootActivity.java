/*
 * Shows the feedback menu: a Talk to Us entry that opens the feedback form, plus Rate us, Facebook
 * and Twitter entries that are each hidden when their application-data flag is off. The screen
 * registers as a controller observer in onCreate and unregisters in onDestroy. In between,
 * gotUserData rebuilds the Facebook entry on the UI thread, so it can switch from a connect button
 * to sharing once the user data changes.
 */
package com.valvobex.features.feedback;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexControllerObserver;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexListItem;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.twitter.ValvobexTwitterAgent;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexUtils;

public class ValvobexFeedbackRootActivity extends ValvobexFeatureActivity implements ValvobexControllerObserver{



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_feedback_root"));
		
		// Paired with the unregister call in onDestroy; while registered, controller callbacks can
		// reach this screen.
		ValvobexController.registerObserver(this);
		
		ValvobexTitleBar titleBar = (ValvobexTitleBar) findViewById(ValvobexResources.getResourceId("id/valvobexTitleBar"));
		// Uses "Feedback" when no feature name is configured, so the title is never null.
		String title = ValvobexUtils.getFeatureName("feedback");
		if (title==null)
			title = "Feedback";
		titleBar.setTitle(title);
		titleBar.setCloseButton(this);
		
		final ValvobexListItem talkToUs = (ValvobexListItem) findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackRootTalkToUs"));
		talkToUs.setIsAppImage(true);
		// Same retry pattern as the user image: once the app image is fetched, it is set again on
		// the UI thread without a listener.
		talkToUs.setAppImage(new ValvobexImageRepositoryListener() {
			
			@Override
			public void onImageFetched() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						talkToUs.setAppImage(null);						
					}
				});
			}
		});
		talkToUs.setText1("Talk to Us");
		talkToUs.setText2("Send us feedback, report a bug");
		
		final ValvobexListItem rateUs = (ValvobexListItem) findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackRootRateUs"));
		rateUs.setImage(ValvobexResources.getResourceId("drawable/valvobex_rate_us_icon"), false);
		rateUs.setText1("Rate us on Google Play");
		rateUs.setText2("Help us look good!");
		// Each share or rate entry is hidden from the application-data flags read here, once at
		// creation.
		if (!ValvobexPreferences.instance.applicationData.enableRateUs)
			rateUs.setVisibility(View.GONE);
		
		ValvobexListItem facebook = (ValvobexListItem) findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackRootFacebook"));
		facebook.setImage(ValvobexResources.getResourceId("drawable/valvobex_facebook_icon"), false);
		facebook.setText1("Share on Facebook");
		facebook.setText2("Tell your friends how awesone this app is");
		// Configured before the visibility check, so the entry is set up even when it is hidden.
		setFacebookButton(facebook);
		if (!ValvobexPreferences.instance.applicationData.enableShareFacebook)
			facebook.setVisibility(View.GONE);
		
		ValvobexListItem twitter = (ValvobexListItem) findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackRootTwitter"));
		twitter.setImage(ValvobexResources.getResourceId("drawable/valvobex_twitter_icon"), false);
		twitter.setText1("Share on Twitter");
		twitter.setText2("Tell your friends how awesone this app is");
		if (!ValvobexPreferences.instance.applicationData.enableShareTwitter)
			twitter.setVisibility(View.GONE);

		talkToUs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ValvobexFeedbackRootActivity.this, ValvobexFeedbackActivity.class);
				// Started for a result; the feedback form returns RESULT_OK when it closes through
				// its dialog or after the store page.
				startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
			}
		});
		
		rateUs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("market://details?id="+getPackageName());
				
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			
				// Plain startActivity, so this menu stays open after the store page, unlike the
				// feedback form's rate button.
				startActivity(goToMarket);
			}
		});
		
		twitter.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ValvobexTwitterAgent.instance.share(ValvobexFeedbackRootActivity.this);
			}
		});
	}
	
	/**
	 * When not connected, the entry gets a connect button tagged "facebook"; when connected, the
	 * connect button is cleared with null and a tap shares through ValvobexFacebookAgent.
	 */
	private void setFacebookButton(final ValvobexListItem facebook) {
		if (!ValvobexPreferences.isConnectedToFacebook())
			facebook.setConnectButton(this, "facebook");
		else {
			facebook.setConnectButton(this, null);
			facebook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ValvobexFacebookAgent.instance.share(ValvobexFeedbackRootActivity.this);
				}
			});
		}
	}

	/**
	 * Required by ValvobexControllerObserver. This screen does nothing with this event.
	 */
	@Override
	public void gotApplicationData() {
	}

	/**
	 * The controller may call this from any thread, so the Facebook entry is looked up again and
	 * rebuilt on the UI thread.
	 */
	@Override
	public void gotUserData() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ValvobexListItem facebook = (ValvobexListItem) findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackRootFacebook"));
				setFacebookButton(facebook);
			}
		});
	}

	@Override
	public void userCreated() {
	}
	
	@Override
	public void closeButtonClicked() {
	}
	
    @Override protected void onDestroy() {
        super.onDestroy();
        // Removes this screen from the controller so no callbacks reach it after it is destroyed.
        ValvobexController.unregisterObserver(this);
    }
}

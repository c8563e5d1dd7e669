/*
 * Runs the form where the user picks a message kind, types text, can rate the app, and sends it
 * through ValvobexProtocolWrapper; when the send completes, a dialog closes the screen. The three
 * kind selectors share one highlight reset and each stores its own message type; sendFeedback
 * reads that type, the rating and the text only when Done is tapped. The send callback sets
 * messageSent, which onBackPressed reads to decide whether to ask before discarding. onCreate
 * selects the send-feedback kind, so a message sent without touching any selector uses type 4.
 */
package com.valvobex.features.feedback;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;

public class ValvobexFeedbackActivity extends ValvobexFeatureActivity{
	
	/**
	 * Written in the send callback before the result dialog is built, so a Back press after
	 * completion leaves without the discard prompt.
	 */
	protected boolean messageSent;
	
	/**
	 * Holds 4, 2 or 1, set by the three selectors, and is passed unchanged to sendMessage.
	 */
	private int messageType;
	private ImageView userImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_feedback"));
		// Keeps the soft keyboard open while the form is shown, since the text field is the main
		// input.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackSendFeedback")).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSendFeedback();
			}
		});
		
		findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackReportBug")).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setReportBug();
			}
		});
		
		findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackFeatureRequest")).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setFeatureRequest();
			}
		});
		
		// INVISIBLE rather than GONE keeps the user row's space in the layout when there is no
		// user or no photo URL, including an empty one.
		if (ValvobexPreferences.instance.user==null || ValvobexPreferences.instance.user.photoUrl==null || ValvobexPreferences.instance.user.photoUrl.equals(""))
			findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackUserLayout")).setVisibility(View.INVISIBLE);		
		userImage = (ImageView) findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackUserImage"));
		// If the picture is not yet available, the listener fires once it is fetched, and the
		// lookup is repeated on the UI thread with no listener so the fetched image gets shown.
		ValvobexDisplayUtils.getUserImage(null, userImage, new ValvobexImageRepositoryListener() {
			
			@Override
			public void onImageFetched() {
				runOnUiThread( new Runnable() {
					@Override
					public void run() {
						ValvobexDisplayUtils.getUserImage(null, userImage, null);
					}
				});
			}
		});
		((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackUserName"))).setText(ValvobexDisplayUtils.getDisplayName(null));
		((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackUserDetails"))).setText("Android "+Build.VERSION.RELEASE);

		findViewById(ValvobexResources.getResourceId("id/valvobexDone")).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendFeedback();
			}
		});
		
		// Selects the send-feedback kind as the default, so messageType starts at 4 and the rating
		// row starts visible.
		setSendFeedback();
		ValvobexDisplayUtils.setProgressBar(this, false);
	}
	
	/**
	 * Public, so it can be set from outside; only the value held when Done is tapped is sent.
	 */
	public void setMessageType(int messageType) {
		this.messageType=messageType;
	}
	
	/**
	 * Reads the rating and text, returns silently on empty text without showing progress, then
	 * sends as a user with this app's id and the user id "_OWNER". The rating is read for every
	 * message kind, even when its row is hidden. The progress bar is turned on after sendMessage
	 * is called and turned off in onDone.
	 */
	protected void sendFeedback() {
		final int rating = ((ValvobexRateUsView)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackRateUs"))).getRating();
		final String message = ((EditText)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackEditText"))).getText().toString();
		
		if (message==null || message.equals(""))
			return;
		
		ValvobexUser user = new ValvobexUser();
		user.appId = ValvobexPreferences.appId;
		user.userId = "_OWNER";
		new ValvobexProtocolWrapper(new ValvobexEventListener(){

			@Override
			public void onDone() {
				// onDone may run off the UI thread, so all view and dialog work below is posted
				// with runOnUiThread.
				messageSent=true;
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A screen left with Back while sending shows no dialog.
						if (isFinishing())
							return;
						ValvobexDisplayUtils.setProgressBar(ValvobexFeedbackActivity.this, false);

						// Full-screen translucent dialog; the background behind it is dimmed to
						// 0.6.
						final Dialog dialog = new Dialog(ValvobexFeedbackActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
						WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();  
					    lp.dimAmount=0.6f;  
					    dialog.getWindow().setAttributes(lp);  
					    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					    
						dialog.setContentView(ValvobexResources.getResourceId("layout/valvobex_feedback_dialog"));
						// Only a rating of exactly 5 offers the store link and relabels Close as
						// "Later". A rating of 4, for example, shows the Messages note instead and
						// hides the rate button.
						if (rating==5) {
							((TextView)dialog.findViewById(ValvobexResources.getResourceId("id/valvobexMessage"))).setText("In the meantime, we'll be happy if you could rate us in Google Play");
							dialog.findViewById(ValvobexResources.getResourceId("id/valvobexRateUsButton")).setOnClickListener( new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Uri uri = Uri.parse("market://details?id="+getPackageName());
									
									Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
								
									// The dialog goes with the tap; onActivityResult closes this
									// screen whatever comes back from the store page.
									dialog.dismiss();
									// Started for a result so that onActivityResult runs when the
									// user comes back from the store and closes this screen.
									startActivityForResult(goToMarket, VALVOBEX_GENERAL_REQUEST_CODE);
								}
							});
							((Button) dialog.findViewById(ValvobexResources.getResourceId("id/valvobexClose"))).setText("Later");
						} else {
							((TextView)dialog.findViewById(ValvobexResources.getResourceId("id/valvobexMessage"))).setText("You will find your reply in Messages");
							dialog.findViewById(ValvobexResources.getResourceId("id/valvobexRateUsButton")).setVisibility(View.GONE);
						}						
						dialog.findViewById(ValvobexResources.getResourceId("id/valvobexClose")).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Reports RESULT_OK to the screen that started this one before
								// closing.
								setResult(Activity.RESULT_OK);
								finish();
								dialog.dismiss();
							}
						});
						dialog.show();
					}
				});
				
			}}).sendMessage(user, message, messageType, rating);
		
		
		// Shown while the message is in flight; the onDone callback turns it off.
		ValvobexDisplayUtils.setProgressBar(this, true);
	}
	
	/**
	 * Resets all three selectors: it hides their arrows, sets the normal icons and uses the
	 * disabled text colour. Each set method calls this first and then highlights only its own
	 * selector.
	 */
	private void unhighlightAll() {
		findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackSendFeedbackArrow")).setVisibility(View.GONE);
		findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackReportBugArrow")).setVisibility(View.GONE);
		findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackFeatureRequestArrow")).setVisibility(View.GONE);
		
		((ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackSendFeedbackIcon"))).setImageResource(ValvobexResources.getResourceId("drawable/valvobex_feedback_message_icon_normal"));
		((ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackReportBugIcon"))).setImageResource(ValvobexResources.getResourceId("drawable/valvobex_feedback_bug_icon_normal"));
		((ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackFeatureRequestIcon"))).setImageResource(ValvobexResources.getResourceId("drawable/valvobex_feedback_idea_icon_normal"));
	
		((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackSendFeedbackText"))).setTextColor(getResources().getColor(ValvobexResources.getResourceId("color/disabled")));
		((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackReportBugText"))).setTextColor(getResources().getColor(ValvobexResources.getResourceId("color/disabled")));
		((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackFeatureRequestText"))).setTextColor(getResources().getColor(ValvobexResources.getResourceId("color/disabled")));
	}
	
	@Override
	public void onBackPressed() {
		// Leaves at once if the message was already sent or the text is empty; otherwise it asks
		// before discarding the typed text.
		if (messageSent) {
			super.onBackPressed();
		} else {
			String message = ((EditText)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackEditText"))).getText().toString();
			if (message==null || message.equals("")){
				super.onBackPressed();
			} else {
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				        switch (which){
				        case DialogInterface.BUTTON_POSITIVE:
				        	// Calls the superclass directly so this override's checks are skipped.
				        	// Calling onBackPressed() here would show the same dialog again.
				        	ValvobexFeedbackActivity.super.onBackPressed();
				        break;
				        // Cancel keeps the screen and the typed text.
				        case DialogInterface.BUTTON_NEGATIVE:
				            break;
				        }
				    }
				};

				ValvobexDisplayUtils.displayYesNoDialog(this, "Discard Message", "Are you sure?", "Yes. I'm Sure", "Cancel", dialogClickListener);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Ignores requestCode and resultCode: any return, such as from the store page, closes this
		// screen with RESULT_OK.
		setResult(Activity.RESULT_OK);
		finish();
	}
	
	/**
	 * Send-feedback is the only kind that shows the rating row; it sets type 4.
	 */
	private void setSendFeedback() {
		unhighlightAll();
		setMessageType(4);
		findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackRateUsLayout")).setVisibility(View.VISIBLE);
		findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackSendFeedbackArrow")).setVisibility(View.VISIBLE);
		((ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackSendFeedbackIcon"))).setImageResource(ValvobexResources.getResourceId("drawable/valvobex_feedback_message_icon_pressed"));
	
		((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackSendFeedbackText"))).setTextColor(getResources().getColor(ValvobexResources.getResourceId("color/enabled")));
	}
	
	/**
	 * Bug report sets type 2 and hides the rating row.
	 */
	private void setReportBug() {
		unhighlightAll();
		setMessageType(2);
		findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackRateUsLayout")).setVisibility(View.GONE);
		findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackReportBugArrow")).setVisibility(View.VISIBLE);
		((ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackReportBugIcon"))).setImageResource(ValvobexResources.getResourceId("drawable/valvobex_feedback_bug_icon_pressed"));
		
		((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackReportBugText"))).setTextColor(getResources().getColor(ValvobexResources.getResourceId("color/enabled")));
	}
	
	/**
	 * Feature request sets type 1 and hides the rating row.
	 */
	private void setFeatureRequest() {
		unhighlightAll();
		setMessageType(1);

		findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackRateUsLayout")).setVisibility(View.GONE);
		findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackFeatureRequestArrow")).setVisibility(View.VISIBLE);
		((ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackFeatureRequestIcon"))).setImageResource(ValvobexResources.getResourceId("drawable/valvobex_feedback_idea_icon_pressed"));
		
		((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackFeatureRequestText"))).setTextColor(getResources().getColor(ValvobexResources.getResourceId("color/enabled")));
	}
	
}

/*
 * Lets the signed-in user edit the bio, which is stored as customString1, while showing a live
 * count of characters left out of 140. Done copies the text into the cached preferences user at
 * once and sends it to the server. When the save completes, it notifies user observers and
 * finishes with RESULT_OK. Back leaves directly when the text matches the cached bio; otherwise it
 * asks before discarding the edit.
 */
package com.valvobex.features.profile;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.TextView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexController;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;

public class ValvobexProfileEditBio extends ValvobexFeatureActivity{

	/**
	 * This is the limit the countdown starts from; for example, 40 typed characters show 100 left.
	 */
	private static final int MAX_TEXT_LEN = 140;
	private TextView charsLeft;
	private EditText editText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_edit_bio"));

		// Views and Done button
		this.charsLeft =  ((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexBioChars")));
		this.editText = ((EditText)findViewById(ValvobexResources.getResourceId("id/valvobexBioEditText")));
		findViewById(ValvobexResources.getResourceId("id/valvobexDone")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final String bio = editText.getText().toString();
				// A new ValvobexUser carrying only the ids and the bio is sent, not the cached user
				// object.
				ValvobexUser user = new ValvobexUser();
				user.appId = ValvobexPreferences.instance.user.appId;
				user.userId = ValvobexPreferences.instance.user.userId;
				user.customString1 = bio;
				// The cached bio is updated before the request finishes, so from this point
				// onBackPressed compares against the new text.
				ValvobexPreferences.instance.user.customString1 = bio;
				new ValvobexProtocolWrapper(new ValvobexEventListener() {
					@Override
					public void onDone() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ValvobexDisplayUtils.setProgressBar(ValvobexProfileEditBio.this, false);
							}});

						// These calls run on the callback's own thread, after the spinner hide has
						// been posted; finishing with RESULT_OK reports the save to the caller.
						ValvobexController.notifyUserObservers();
						setResult(RESULT_OK);
						finish();
					}}).setUserData(user);
				// The spinner shows while the save request is pending, and onDone hides it.
				ValvobexDisplayUtils.setProgressBar(ValvobexProfileEditBio.this, true);
			}});

		// Edit Text
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence newText, int start, int before, int count) {
				// Recomputed on each change; for example, 140 characters show 0, and text past the
				// limit gives a negative number.
				charsLeft.setText(""+(MAX_TEXT_LEN-newText.length()));

			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		// Set after the watcher, so the countdown starts from the saved bio.
		editText.setText(ValvobexPreferences.instance.user.customString1);
		ValvobexDisplayUtils.setProgressBar(this, false);
		
		// Shows the keyboard as soon as the screen opens.
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE | LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

	}
	
	@Override
	public void onBackPressed() {
		// Unchanged text leaves at once, while any edit asks for confirmation first.
		if (editText.getText().toString().equals(ValvobexPreferences.instance.user.customString1)) {
			super.onBackPressed();
		} else {
			ValvobexDisplayUtils.displayYesNoDialog(this, "Discard Changes", "Are you sure you want to go back?", "Yes. I'm Sure", "Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						// Calls the superclass back handling directly, because this class's
						// onBackPressed would ask again.
						ValvobexProfileEditBio.super.onBackPressed();
						break;

					default:
						break;
					}
				}});
		}
	}
	
	
	
}

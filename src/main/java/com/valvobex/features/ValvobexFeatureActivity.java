/*
 * Serves as the base for feature screens. onCreate hides the title bar and initialises the
 * controller with this activity, and onStart and onStop start and stop an agent owned by each
 * screen. A successful child started with the general request code closes this screen with
 * RESULT_OK, and every result is then passed to the Facebook agent.
 */
package com.valvobex.features;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Window;

import com.valvobex.controller.ValvobexController;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.service.ValvobexAgent;

public abstract class ValvobexFeatureActivity extends Activity  {
	public static final int VALVOBEX_GENERAL_REQUEST_CODE = 101;
	public static final int VALVOBEX_TWITTER_REQUEST_CODE = 103;
	
	protected LayoutInflater inflater;
	protected ValvobexAgent valvobexAgent = new ValvobexAgent();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Android requires this before any content is set, so subclasses must call super.onCreate
		// before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ValvobexController.init(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == VALVOBEX_GENERAL_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				setResult(Activity.RESULT_OK);
				
				// close current window
				finish();
			}
		}
		
		// Runs for every request code, including after finish(), so Facebook authorisation results
		// are handled whatever the code.
		ValvobexFacebookAgent.instance.authorizeCallback(requestCode, resultCode, data);
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    valvobexAgent.start(this);
	  }

	  @Override
	  protected void onStop() {
	    super.onStop();
	    valvobexAgent.stop();
	  }
}

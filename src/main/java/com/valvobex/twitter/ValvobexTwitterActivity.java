package com.valvobex.twitter;

import android.app.Activity;
import android.os.Bundle;

/**
 * The Twitter sign-in screen, started for a result. The Twitter sign-in is not part of the SDK
 * core, so until it is added the screen closes at once without a connection.
 */
public class ValvobexTwitterActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}

/*
 * Sets the server address, then creates and initialises one Valvobex object that the lifecycle
 * methods, the back key and the send button all reuse. The handler callbacks only write their
 * event id into a text view.
 */
package com.valvobex.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galtavio.android.R;
import com.valvobex.Valvobex;
import com.valvobex.ValvobexEventHandler;
import com.valvobex.ValvobexLikeButton;
import com.valvobex.controller.ValvobexHelper;
import com.valvobex.general.ValvobexConstants;

/**
 * A host app that embeds Valvobex: init once, onStart and onStop with the activity, an event
 * handler, a feed post and a like button. The server is the system property
 * valvobex.serverAddress, by default the SDK's own.
 */
public class ValvobexExampleActivity extends Activity {
	/**
	 * Created once in onCreate and used by every later callback.
	 */
	private Valvobex valvobex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.valvobex_example);

		// Set first, ahead of the object's creation and init.
		ValvobexHelper.setServerAddress(System.getProperty("valvobex.serverAddress", ValvobexConstants.getServerAddress()));
		valvobex = new Valvobex(this);
		valvobex.init();
		valvobex.setEventHandler(new ValvobexEventHandler() {
			@Override
			public void onMenuItemClicked(String eventId) {
				((TextView) findViewById(R.id.valvobexExampleEvent)).setText("Menu item: " + eventId);
			}

			@Override
			public void onPostItemClicked(String actionId) {
				((TextView) findViewById(R.id.valvobexExampleEvent)).setText("Post action: " + actionId);
			}
		});

		((ValvobexLikeButton) findViewById(R.id.valvobexExampleLikeButton)).setLikeObject("example-photo",
				ValvobexLikeButton.ValvobexLikeObjectType.IMAGE, "the example photo");

		findViewById(R.id.valvobexExampleSendFeed).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				valvobex.sendFeed("is trying the example", null, "The example", "A host app of Valvobex", "Open", "example-post");
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Valvobex starts after the activity and stops before it, mirroring the lifecycle order.
		valvobex.onStart();
	}

	@Override
	protected void onStop() {
		valvobex.onStop();
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// A false return means Valvobex did not handle the press, so normal back navigation runs.
		if (!valvobex.onBackPressed())
			super.onBackPressed();
	}
}

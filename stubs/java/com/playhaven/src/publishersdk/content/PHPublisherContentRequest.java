// Stand-in for the PlayHaven SDK: shows the placement's content as a full-screen placeholder that
// a tap closes.
package com.playhaven.src.publishersdk.content;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class PHPublisherContentRequest {
	private Activity _activity;
	private String _placement;

	public PHPublisherContentRequest(Activity activity, String placement) {
		_activity = activity;
		_placement = placement;
	}

	public void send() {
		final Dialog dialog = new Dialog(_activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		TextView view = new TextView(_activity);
		view.setText("PlayHaven " + _placement);
		view.setGravity(Gravity.CENTER);
		view.setTextColor(Color.WHITE);
		view.setBackgroundColor(0xff00838f);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.show();
	}
}

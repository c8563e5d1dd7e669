// Stand-in for the PlayHaven SDK: the placement's full-screen content, a placeholder that a tap closes.
package com.playhaven.src.publishersdk.content;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class PHContentActivity extends Activity {
	public static final String EXTRA_PLACEMENT = "placement";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView view = new TextView(this);
		view.setText("PlayHaven " + getIntent().getStringExtra(EXTRA_PLACEMENT));
		view.setGravity(Gravity.CENTER);
		view.setTextColor(Color.WHITE);
		view.setBackgroundColor(0xff00838f);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setContentView(view);
	}
}

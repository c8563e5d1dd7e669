// Stand-in for the PlayHaven SDK: shows the placement's content full-screen (PHContentActivity).
package com.playhaven.src.publishersdk.content;

import android.app.Activity;
import android.content.Intent;

public class PHPublisherContentRequest {
	private Activity _activity;
	private String _placement;

	public PHPublisherContentRequest(Activity activity, String placement) {
		_activity = activity;
		_placement = placement;
	}

	public void send() {
		// Opens at once; the SDK first asks its server.
		_activity.startActivity(new Intent(_activity, PHContentActivity.class)
				.putExtra(PHContentActivity.EXTRA_PLACEMENT, _placement));
	}
}

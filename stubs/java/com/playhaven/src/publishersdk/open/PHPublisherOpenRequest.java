// Stand-in for the PlayHaven SDK: reports the start of a game session; logs it.
package com.playhaven.src.publishersdk.open;

import android.content.Context;
import android.util.Log;

import com.playhaven.src.common.PHConfig;

public class PHPublisherOpenRequest {
	private Context _ctx;

	public PHPublisherOpenRequest(Context ctx) {
		_ctx = ctx;
	}

	public void send() {
		// Only logs; the SDK sends a request.
		Log.d("PlayHaven", "open " + _ctx.getPackageName() + " token " + PHConfig.token);
	}
}

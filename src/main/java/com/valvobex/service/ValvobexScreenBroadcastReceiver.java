/*
 * Forwards each received broadcast to one listener as a single screen-on flag.
 */
package com.valvobex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells its listener when the screen turns on or off.
 */
public class ValvobexScreenBroadcastReceiver extends BroadcastReceiver {
	private ValvobexScreenListener listener;

	public ValvobexScreenBroadcastReceiver(ValvobexScreenListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any action other than ACTION_SCREEN_ON reports false, so the filter this receiver is
		// registered with decides what counts as off.
		listener.onScreenChanged(Intent.ACTION_SCREEN_ON.equals(intent.getAction()));
	}
}

// Stand-in for the Tap for Tap SDK: a banner view showing a plain placeholder; loadAds reports
// "received", or "failed" while NoFill is set or the SDK was not initialised.
package com.tapfortap;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AdView extends TextView {
	public interface AdViewListener {
		void onFailToReceiveAd(String reason);
		void onReceiveAd();
		void onTapAd();
	}

	/** When true every load reports a failure (no ad to fill the slot). */
	public static boolean NoFill = false;

	private AdViewListener _listener;

	public AdView(Activity activity) {
		super(activity);
		setText("Tap for Tap");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(0xff37474f);
		setMinimumHeight((int) (50 * activity.getResources().getDisplayMetrics().density));
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_listener != null)
					_listener.onTapAd();
			}
		});
	}

	public void setListener(AdViewListener listener) {
		_listener = listener;
	}

	public void loadAds() {
		if (_listener == null)
			return;
		if (TapForTap.apiKey == null)
			_listener.onFailToReceiveAd("not initialized");
		else if (NoFill)
			_listener.onFailToReceiveAd("no fill");
		else
			_listener.onReceiveAd();
	}
}

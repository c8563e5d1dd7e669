// Stand-in for the AdMob legacy SDK: a banner view showing a plain placeholder; loadAd reports
// "received", or "failed" while NoFill is set.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView implements Ad {
	/** When true every load reports a failure (no ad to fill the slot). */
	public static boolean NoFill = false;

	private AdListener _listener;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		setText("AdMob");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(0xff1565c0);
		setMinimumHeight((int) (size.height * activity.getResources().getDisplayMetrics().density));
	}

	public void setAdListener(AdListener listener) {
		_listener = listener;
	}

	public void loadAd(AdRequest request) {
		if (_listener == null)
			return;
		if (NoFill)
			_listener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
		else
			_listener.onReceiveAd(this);
	}

	public void destroy() {
		_listener = null;
	}
}

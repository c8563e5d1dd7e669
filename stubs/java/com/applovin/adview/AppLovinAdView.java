// Stand-in for the AppLovin SDK: a banner view showing a plain placeholder; loadNextAd reports
// "received", or "failed" while NoFill is set.
package com.applovin.adview;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinAdView extends TextView implements AppLovinAd {
	/** When true every load reports a failure (no ad to fill the slot). */
	public static boolean NoFill = false;
	public static final int NO_FILL = 204;

	private AppLovinAdLoadListener _listener;

	public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize size, Activity activity) {
		super(activity);
		setText("AppLovin");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(0xff2e7d32);
		setMinimumHeight((int) (size.height * activity.getResources().getDisplayMetrics().density));
	}

	public void setPlacement(String placement) {
		setText("AppLovin " + placement);
	}

	public void setAdLoadListener(AppLovinAdLoadListener listener) {
		_listener = listener;
	}

	public void loadNextAd() {
		if (_listener == null)
			return;
		if (NoFill)
			_listener.failedToReceiveAd(NO_FILL);
		else
			_listener.adReceived(this);
	}

	public void destroy() {
		_listener = null;
	}
}

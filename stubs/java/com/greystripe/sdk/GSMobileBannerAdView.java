// Stand-in for the Greystripe SDK: a placeholder banner view; refresh reports fetched, or failed while NoFill is set.
package com.greystripe.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import java.util.ArrayList;

public class GSMobileBannerAdView extends TextView implements GSAd {
	/** When true every fetch reports a failure (no ad to fill the slot). */
	public static boolean NoFill = false;

	private ArrayList<GSAdListener> _listeners = new ArrayList<GSAdListener>();

	public GSMobileBannerAdView(Activity activity, String sdkKey) {
		super(activity);
		setText("Greystripe");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(0xff6a1b9a);
		setMinimumHeight((int) (50 * activity.getResources().getDisplayMetrics().density));
	}

	public void addListener(GSAdListener listener) {
		_listeners.add(listener);
	}

	public void removeListener(GSAdListener listener) {
		_listeners.remove(listener);
	}

	public void refresh() {
		for (GSAdListener listener : new ArrayList<GSAdListener>(_listeners)) {
			if (listener == null)
				continue;
			// Answers at once on this thread; the SDK fetches over the network first and answers
			// later.
			if (NoFill)
				listener.onFailedToFetchAd(this, GSAdErrorCode.NO_AD);
			else
				listener.onFetchedAd(this);
		}
	}
}

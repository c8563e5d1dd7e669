// Stand-in for the Mobclix SDK: a banner view showing a plain placeholder; getAd reports
// "loaded" to its listeners, or "failed" while NoFill is set or the SDK was not started.
package com.mobclix.android.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import java.util.ArrayList;

public class MobclixAdView extends TextView {
	/** When true every load reports a failure (no ad to fill the slot). */
	public static boolean NoFill = false;
	public static final int NO_FILL = -503;

	private ArrayList<MobclixAdViewListener> _listeners = new ArrayList<MobclixAdViewListener>();
	private boolean _allowAutoplay = true;

	public MobclixAdView(Activity activity, int heightDp) {
		super(activity);
		setText("Mobclix");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(0xffc62828);
		setMinimumHeight((int) (heightDp * activity.getResources().getDisplayMetrics().density));
	}

	public void setAllowAutoplay(boolean allow) {
		_allowAutoplay = allow;
	}

	public boolean addMobclixAdViewListener(MobclixAdViewListener listener) {
		return _listeners.add(listener);
	}

	public void getAd() {
		for (MobclixAdViewListener listener : new ArrayList<MobclixAdViewListener>(_listeners)) {
			if (Mobclix.applicationId == null || NoFill)
				listener.onFailedLoad(this, NO_FILL);
			else
				listener.onSuccessfulLoad(this);
		}
	}
}

// Stand-in for the Mobclix SDK: the 300x50 banner view.
package com.mobclix.android.sdk;

import android.app.Activity;

public class MobclixMMABannerXLAdView extends MobclixAdView {
	public MobclixMMABannerXLAdView(Activity activity) {
		super(activity, 50);
	}
}

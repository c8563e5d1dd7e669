/*
 * Shows AppLovin banners and interstitials through the AdNetworkBase interface. init builds one
 * banner view bound to the SDK instance for the activity and registers this class as its load
 * listener. loadBannerAd asks for the next ad, and adReceived and failedToReceiveAd report back to
 * the base class. loadFullScreenAd shows an interstitial directly and does not depend on init, and
 * availability depends only on the Android version check in isEnabled.
 */
package com.bridanex.ads.advertising.networks;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bridanex.ads.advertising.AdNetworkBase;
import com.bridanex.ads.advertising.IAdController;
import com.bridanex.ads.util.UtilFunctions;
import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

public class ApplovinController extends AdNetworkBase implements AppLovinAdLoadListener {
	private AppLovinAdView _applovin;
	
	public ApplovinController(int adIndex, int percRangeFrom, int percRangeTo, IAdController ctrl) {
		super(adIndex, percRangeFrom, percRangeTo, ctrl);
	}
	
	@Override
	public void loadFullScreenAd(Activity ctx) {
		AppLovinInterstitialAd.show(ctx);
	}
	
	@Override
	public void init(Activity ctx, ViewGroup bannerHolder) {
		// The guard keeps a second init from adding another banner view to the holder.
		if(_applovin == null) {
			AppLovinSdk sdk = AppLovinSdk.getInstance(ctx);
			_applovin = new AppLovinAdView(sdk, AppLovinAdSize.BANNER, ctx);
			
			_applovin.setPlacement("CustomPlacement");
			
			_applovin.setAdLoadListener(this);
			
			bannerHolder.addView(_applovin);
		}
	}

	@Override
	public void loadBannerAd() {
		// Requires init to have run; _applovin is null before it and again after onDestroy.
		_applovin.loadNextAd();
	}

	@Override
	public void onDestroy() {
		// The null check lets onDestroy run even if init never did; the inherited _ctrl field is
		// cleared along with the view.
		if(_applovin != null) {
			_applovin.setAdLoadListener(null);
			_applovin.destroy();
		}
		
		_ctrl = null;
		_applovin = null;
	}

	@Override
	public void show() {
		_applovin.setVisibility(View.VISIBLE);
	}

	@Override
	public void hide() {
		_applovin.setVisibility(View.GONE);
	}
	
	@Override
	public void adReceived(AppLovinAd ad) {
		Log.d("applovin","adReceived");
		onAdSuccess();
	}

	@Override
	public void failedToReceiveAd(int errorCode) {
		Log.d("applovin","failedToReceiveAd");
		onAdFail();
	}

	public static boolean isEnabled(){
		return UtilFunctions.froyoOrNewer();
	}
}

/*
 * Adapts Greystripe banners to AdNetworkBase and creates the view lazily. init only stores the
 * activity and holder; the first loadBannerAd builds the banner view with the static SDK key,
 * registers this class as listener and adds it, and every call then refreshes it. The fetch
 * callbacks map to onAdSuccess and onAdFail. show and hide act on the view, so they need a prior
 * loadBannerAd, and full-screen ads are not offered.
 */
package com.bridanex.ads.advertising.networks;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.bridanex.ads.advertising.AdNetworkBase;
import com.bridanex.ads.advertising.IAdController;
import com.bridanex.ads.util.UtilFunctions;
import com.greystripe.sdk.GSAd;
import com.greystripe.sdk.GSAdErrorCode;
import com.greystripe.sdk.GSAdListener;
import com.greystripe.sdk.GSMobileBannerAdView;

public class GreystripeController extends AdNetworkBase implements GSAdListener {
	/**
	 * Set by Init; isEnabled is false while this is null or the device is below ECLAIR_MR1.
	 */
	private static String SDK_KEY_ID;
	private GSMobileBannerAdView _adView;
	private Activity _ctx;
	private ViewGroup _layout;
	
	public GreystripeController(int adIndex, int percRangeFrom, int percRangeTo, IAdController ctrl) {
		super(adIndex, percRangeFrom, percRangeTo, ctrl);
	}
	
	@Override
	public void loadFullScreenAd(Activity ctx) {
		// Nada, no soportan :(
	}	
	
	public static void Init(String sdkId){
		SDK_KEY_ID = sdkId;
	}
	public static boolean isEnabled(){
		return UtilFunctions.androidMinimum(Build.VERSION_CODES.ECLAIR_MR1) && SDK_KEY_ID != null;
	}
	@Override
	public void init(Activity ctx, ViewGroup bannerHolder) {
		_ctx = ctx;
		_layout = bannerHolder;
	}

	@Override
	public void loadBannerAd() {
		// The view is built on the first load rather than in init, using the activity and holder
		// that init stored.
		if(_adView == null) {
			_adView = new GSMobileBannerAdView(_ctx, SDK_KEY_ID);
			_adView.addListener(this);
			
			_layout.addView(_adView);
		}
		// Later calls reuse the same view, so refresh is what fetches each new ad.
		_adView.refresh();
	}

	@Override
	public void onDestroy() {
		// onDestroy also clears the stored activity and holder, so init must run again before
		// another load can build a view.
		if(_adView != null) 
			_adView.removeListener(this);
		
		_adView = null;
		_ctx = null;
		_layout = null;
	}

	@Override
	public void show() {
		_adView.setVisibility(View.VISIBLE);
	}

	@Override
	public void hide() {
		_adView.setVisibility(View.GONE);
	}

	@Override
	public void onAdClickthrough(GSAd ad) {
		// Nothing
	}
	@Override
	public void onAdCollapse(GSAd ad) {
		// Nothing
	}
	@Override
	public void onAdDismissal(GSAd ad) {
		// Nothing
	}
	@Override
	public void onAdExpansion(GSAd ad) {
		// Nothing
	}

	@Override
	public void onFailedToFetchAd(GSAd ad, GSAdErrorCode errorCode) {
		onAdFail();
	}

	@Override
	public void onFetchedAd(GSAd ad) {
		onAdSuccess();
	}
}

/*
 * Wraps the Tap for Tap banner view for AdNetworkBase. Init initializes the SDK and keeps the API
 * key only on FROYO or newer, so IsEnabled is false on older devices. init creates one AdView,
 * sets this class as its listener and adds it to the holder. loadBannerAd loads ads into it, and
 * the receive and fail callbacks report to the base class; full-screen ads are not offered.
 */
package com.bridanex.ads.advertising.networks;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.bridanex.ads.advertising.AdNetworkBase;
import com.bridanex.ads.advertising.IAdController;
import com.bridanex.ads.util.UtilFunctions;
import com.tapfortap.AdView;
import com.tapfortap.TapForTap;

public class TapForTapController extends AdNetworkBase implements AdView.AdViewListener {
	private static String TAP_API_KEY;	
	private AdView adView;
	
	public TapForTapController(int adIndex, int percRangeFrom, int percRangeTo, IAdController ctrl) {
		super(adIndex, percRangeFrom, percRangeTo, ctrl);
	}

	@Override
	public void loadFullScreenAd(Activity ctx) {
		// Nothing
	}

	public static void Init(Context ctx, String apiKey) {
		if(UtilFunctions.froyoOrNewer()){
			TAP_API_KEY = apiKey;
			TapForTap.initialize(ctx, apiKey);
		}
	}
	public static boolean IsEnabled() {
		return (TAP_API_KEY != null);
	}
	
	@Override
	public void init(Activity ctx, ViewGroup bannerHolder) {
		// The guard keeps a repeated init from adding a second view.
		if(adView == null) {
			adView = new AdView(ctx);
			adView.setListener(this);
			bannerHolder.addView(adView);
		}
	}
	
	@Override
	public void loadBannerAd() {
		// Requires init; adView is null before it and again after onDestroy.
		adView.loadAds();
	}

	@Override
	public void onDestroy() {
		// The listener is detached so that late callbacks no longer reach onAdFail or onAdSuccess
		// after teardown.
		if(adView != null)
			adView.setListener(null);
		adView = null;
	}

	@Override
	public void show() {
		adView.setVisibility(View.VISIBLE);
	}

	@Override
	public void hide() {
		adView.setVisibility(View.GONE);
	}
	
	@Override
	public void onFailToReceiveAd(String reason) {
		onAdFail();
	}

	@Override
	public void onReceiveAd() {
		onAdSuccess();
	}

	@Override
	public void onTapAd() {
	}
}

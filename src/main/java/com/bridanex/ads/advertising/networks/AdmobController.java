/*
 * Wraps a Google AdMob banner as one AdNetworkBase network. init creates a single banner AdView
 * with the static publisher id and adds it to the holder. loadBannerAd then requests an ad, and
 * the AdListener callbacks turn receipt or failure into onAdSuccess or onAdFail on the base class.
 * Init must set the id before any instance calls init, and full-screen ads are not offered.
 */
package com.bridanex.ads.advertising.networks;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.bridanex.ads.advertising.AdNetworkBase;
import com.bridanex.ads.advertising.IAdController;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class AdmobController extends AdNetworkBase implements AdListener {
	private AdView adView;
	/**
	 * Static publisher id shared by all instances; while it is null IsEnabled reports the network
	 * as off.
	 */
	private static String ADMOB_ID;	
	
	public AdmobController(int adIndex, int percRangeFrom, int percRangeTo, IAdController ctrl) {
		super(adIndex, percRangeFrom, percRangeTo, ctrl);		
	}
	
	@Override
	public void loadFullScreenAd(Activity ctx) {
		// Admob no full screen
	}

	public static void Init(String pubId) {
		ADMOB_ID = pubId;
	}
	public static boolean IsEnabled() {
		return (ADMOB_ID != null);
	}
	
	@Override
	public void init(Activity ctx, ViewGroup bannerHolder) {
		// The null check keeps a repeated init from adding a second view to the holder.
		if(adView == null) {
			// Create the adView
			adView = new AdView(ctx, AdSize.BANNER, ADMOB_ID);
			adView.setAdListener(this);
			
			bannerHolder.addView(adView);
		}
	}

	@Override
	public void loadBannerAd() {
		// Initiate a generic request to load it with an ad
		AdRequest adRequest = new AdRequest();
		// Needs init first, since adView is null before init and again after onDestroy.
		adView.loadAd(adRequest);
	}

	@Override
	public void onDestroy() {
		// The listener is detached before destroy so that late callbacks no longer reach onAdFail
		// or onAdSuccess on a torn-down controller.
		adView.setAdListener(null);
		adView.destroy();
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
	public void onDismissScreen(Ad ad) {
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
		onAdFail();
	}

	@Override
	public void onLeaveApplication(Ad ad) {
	}

	@Override
	public void onPresentScreen(Ad ad) {
	}

	@Override
	public void onReceiveAd(Ad ad) {
		onAdSuccess();
	}
}

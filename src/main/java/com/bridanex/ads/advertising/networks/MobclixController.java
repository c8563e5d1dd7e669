/*
 * Wraps the Mobclix MMA XL banner view for AdNetworkBase. The static Init registers the
 * application id on DONUT or newer and sets Enabled. init builds one banner view with autoplay
 * off, registers this class as its listener and adds it to the holder, and loadBannerAd asks it
 * for an ad. Only onSuccessfulLoad and onFailedLoad report to the base class; the other listener
 * callbacks just log, and full-screen ads are not offered.
 */
package com.bridanex.ads.advertising.networks;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bridanex.ads.advertising.AdNetworkBase;
import com.bridanex.ads.advertising.IAdController;
import com.bridanex.ads.util.UtilFunctions;
import com.mobclix.android.sdk.Mobclix;
import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;

public class MobclixController extends AdNetworkBase implements MobclixAdViewListener {
	/**
	 * Public static flag shared by all instances; only a successful Init sets it.
	 */
	public static boolean Enabled;
	
	private MobclixAdView _mobclix;
	
	public MobclixController(int adIndex, int percRangeFrom, int percRangeTo, IAdController ctrl) {
		super(adIndex, percRangeFrom, percRangeTo, ctrl);
	}
	
	public static void Init(Activity ctx, String mobclixId){
		if(UtilFunctions.androidMinimum(Build.VERSION_CODES.DONUT)){
			Mobclix.onCreateWithApplicationId(ctx, mobclixId);
			Enabled = true;
		}
	}
	
	@Override
	public void loadFullScreenAd(Activity ctx) {
		// Nada, no soportan
	}

	@Override
	public void init(Activity ctx, ViewGroup bannerHolder) {
		// The guard keeps a repeated init from adding a second banner view.
		if(_mobclix == null) {
			_mobclix = new MobclixMMABannerXLAdView(ctx);
			_mobclix.setAllowAutoplay(false);
			_mobclix.addMobclixAdViewListener(this);
			
			bannerHolder.addView(_mobclix);
		}
	}
	
	@Override
	public void loadBannerAd() {
		// Requires init; _mobclix is null before it and again after onDestroy.
		_mobclix.getAd();
	}

	@Override
	public void onDestroy() {
		// Drops the view and clears the inherited _ctrl, without removing the listener or taking
		// the view out of the holder.
		_ctrl = null;
		_mobclix = null;
	}

	@Override
	public void show() {
		_mobclix.setVisibility(View.VISIBLE);
	}

	@Override
	public void hide() {
		_mobclix.setVisibility(View.GONE);
	}
	
	public static boolean isEnabled() {
		// Repeats the version check from Init, although Enabled only becomes true once that check
		// has passed.
		return UtilFunctions.androidMinimum(Build.VERSION_CODES.DONUT) && Enabled;
	}
	
	// --------------- Mobclix interface ----------------
	
	@Override
	public String keywords() {
		Log.d("mobclix-listen", "keywords");		return null;
	}
	/**
	 * The click and touch-through callbacks only log and play no part in success or failure
	 * reporting.
	 */
	@Override
	public void onAdClick(MobclixAdView view) {
		Log.d("mobclix-listen", "onAdClick");		
	}
	@Override
	public void onCustomAdTouchThrough(MobclixAdView view, String string) {
		Log.d("mobclix-listen", "onCustomAdTouchThrough");		
	}
	@Override
	public void onFailedLoad(MobclixAdView view, int errorCode) {
		Log.d("mobclix-listen", "onFailedLoad");
		onAdFail();
	}
	@Override
	public boolean onOpenAllocationLoad(MobclixAdView view, int openAllocationCode) {
		Log.d("mobclix-listen", "onOpenAllocationLoad");		return false;
	}
	@Override
	public void onSuccessfulLoad(MobclixAdView view) {
		Log.d("mobclix-listen", "onSuccessfulLoad");
		onAdSuccess();
	}
	@Override
	public String query() {
		Log.d("mobclix-listen", "query");		return null;
	}	
}

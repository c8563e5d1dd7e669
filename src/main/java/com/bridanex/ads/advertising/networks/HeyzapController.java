/*
 * Integrates Heyzap as a full-screen-only network, plus static helpers for check-ins and
 * achievements. Init loads the library and enables ads only on FROYO or newer, recording this in
 * Enabled, and loadFullScreenAd shows an ad only after that. The banner methods required by
 * AdNetworkBase do nothing here. Each helper first asks HeyzapLib.isSupported and skips its call
 * otherwise.
 */
package com.bridanex.ads.advertising.networks;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.ViewGroup;

import com.bridanex.ads.advertising.AdNetworkBase;
import com.bridanex.ads.advertising.IAdController;
import com.bridanex.ads.util.UtilFunctions;
import com.heyzap.sdk.HeyzapLib;

import java.util.ArrayList;

public class HeyzapController extends AdNetworkBase {
	/**
	 * Public and static, so it is shared by every instance and stays false until Init succeeds.
	 */
	public static boolean Enabled;
	
	public HeyzapController(int adIndex, int percRangeFrom, int percRangeTo, IAdController ctrl) {
		super(adIndex, percRangeFrom, percRangeTo, ctrl);
	}
	
	public static void Init(Context ctx){
		if(UtilFunctions.androidMinimum(Build.VERSION_CODES.FROYO)){
			HeyzapLib.load(ctx,false);
			HeyzapLib.enableAds(ctx);
			Enabled = true;
		}
	}
	
	public static boolean isEnabled(){
		return Enabled;
	}
	
	@Override
	public void loadFullScreenAd(Activity ctx) {
		// Without a prior successful Init the call is skipped silently.
		if(Enabled){
			HeyzapLib.showAd(ctx);
		}
	}

	@Override
	public void init(Activity ctx, ViewGroup layout){
		
	}

	@Override
	public void loadBannerAd() {
		
	}

	@Override
	public void onDestroy() {
		
	}

	@Override
	public void show() {
		
	}

	@Override
	public void hide() {
		
	}
	
	public static void checkin(Context ctx, String placeName){
		if(HeyzapLib.isSupported(ctx))  
			HeyzapLib.checkin(ctx, placeName);
	}
	
	public static void unlockAchievement(Context ctx, String achievementId){
		if(HeyzapLib.isSupported(ctx)){
		  // The library takes a list, so the single id is wrapped in a one-element list.
		  ArrayList<String> achievements = new ArrayList<String>();
		  achievements.add(achievementId);
		  HeyzapLib.unlockAchievement(ctx,achievements); 
		}
	}
	
	public static void showAchievement(Context ctx){
		if(HeyzapLib.isSupported(ctx))
			HeyzapLib.showAchievements(ctx);
	}
}

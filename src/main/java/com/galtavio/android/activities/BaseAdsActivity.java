/*
 * Adds ads to BaseActivity. initAd puts a timed banner controller into a container view, and this
 * class forwards pause, resume and destroy to it. Static helpers lazily create one fullscreen
 * controller each for the exit and other-games slots, and set the Playhaven placement name before
 * each load. NO_ADS turns off banner setup and start-up initialization.
 */
package com.galtavio.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.bridanex.ads.advertising.AdControllerBannerTimer;
import com.bridanex.ads.advertising.AdControllerBase;
import com.bridanex.ads.advertising.AdControllerFullscreen;
import com.bridanex.ads.advertising.networks.HeyzapController;
import com.bridanex.ads.advertising.networks.PlayhavenController;

public class BaseAdsActivity extends BaseActivity
{
	public static boolean NO_ADS = false;
	
	/**
	 * Stays null until initAd runs, which is why each lifecycle forward checks it.
	 */
	private AdControllerBannerTimer _adCtrl;
	public static AdControllerFullscreen ExitAd;
	public static AdControllerFullscreen OtherGamesAd;
	
	/**
	 * flId must name a ViewGroup in the current layout, so this has to run after setContentView.
	 */
	public void initAd(int flId)
	{	
		if(!NO_ADS)
		{
			ViewGroup fl = (ViewGroup)findViewById(flId);
			_adCtrl = new AdControllerBannerTimer(this, fl);		
			_adCtrl.loadBannerAd();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if(_adCtrl != null)
		{
			_adCtrl.onDestroy();
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		if(_adCtrl != null)
		{
			_adCtrl.onPause();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if(_adCtrl != null)
		{
			_adCtrl.onResume();
		}
	}

	/**
	 * One controller is created on first use and reused on later calls.
	 */
	public static void showExitAd(Activity act)
	{
		if(ExitAd == null)
		{
			ExitAd = new AdControllerFullscreen(AdControllerBase.AD_TYPE_FULL);
		}
		// PlacementName is shared static state, so it is set just before each load to pick the
		// slot.
		PlayhavenController.PlacementName = "exit_game";

		ExitAd.loadFullScreenAd(act);
	}
	
	public static void showOtherGamesAd(Activity act)
	{
		if(OtherGamesAd == null)
		{
			OtherGamesAd = new AdControllerFullscreen(AdControllerBase.AD_TYPE_FULL_ALTERNATE);
		}
		PlayhavenController.PlacementName = "other_games_click";

		OtherGamesAd.loadFullScreenAd(act);
	}
	
	
    /**
     * Does nothing when NO_ADS is set.
     */
    public static void AppStartInit(Activity ctx)
    {
    	if(!NO_ADS)
    	{        	
	        HeyzapController.Init(ctx);
	        // The ad config host comes from the system property adconfig.host, defaulting to
	        // adconfig.example.
	        AdControllerBase.InitConfig(ctx, System.getProperty("adconfig.host", "adconfig.example"), 4);
    	}       
    }
    
    public static void AppDestroy(Activity ctx)
    {
    	
    }	
	
}

/*
 * Adds Playhaven as a full-screen-only network. On FROYO or newer, Init stores the token and
 * secret in the library's static PHConfig, sends an open request and sets Enabled.
 * loadFullScreenAd then sends a content request for a placement, by default PlacementName. The
 * banner methods are empty, so loadBannerAd never reports success or failure.
 */
package com.bridanex.ads.advertising.networks;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.ViewGroup;

import com.bridanex.ads.advertising.AdNetworkBase;
import com.bridanex.ads.advertising.IAdController;
import com.bridanex.ads.util.UtilFunctions;
import com.playhaven.src.common.PHConfig;
import com.playhaven.src.publishersdk.content.PHPublisherContentRequest;
import com.playhaven.src.publishersdk.open.PHPublisherOpenRequest;

public class PlayhavenController extends AdNetworkBase {
	public static boolean Enabled;
	/**
	 * Public and static, so changing it switches the default placement for every instance.
	 */
	public static String PlacementName = "full_screen_ad";
	
	public PlayhavenController(int adIndex, int percRangeFrom, int percRangeTo, IAdController ctrl) {
		super(adIndex, percRangeFrom, percRangeTo, ctrl);
	}

	public static void Init(Context ctx, String token, String secret) {
		if(UtilFunctions.androidMinimum(Build.VERSION_CODES.FROYO)){
			PHConfig.token = token;
	        PHConfig.secret = secret;
	        PHPublisherOpenRequest req = new PHPublisherOpenRequest(ctx);
	        req.send();
	        Enabled = true;			
		}	
	}
	
	@Override
	public void loadFullScreenAd(Activity ctx) {
		// Delegates with the shared default placement; the overload below lets callers name
		// another one.
		loadFullScreenAd(ctx, PlacementName);
	}
	
	public void loadFullScreenAd(Activity ctx, String placementName) {
		// Before a successful Init the request is skipped silently.
		if(Enabled){
			PHPublisherContentRequest req = new PHPublisherContentRequest(ctx, placementName);
	        req.send();
		}
	}

	@Override
	public void init(Activity ctx, ViewGroup bannerHolder){
		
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

	public static boolean isEnabled(){
		return Enabled;
	}
}

/*
 * Counts fullscreen-ad opportunities and, when a random quota runs out, asks the first network of
 * a freshly prioritised list to show a fullscreen ad. There is no fallback round: only one network
 * is tried.
 */
package com.bridanex.ads.advertising;

import android.app.Activity;
import android.util.Log;

import com.bridanex.ads.util.UtilFunctions;

import java.util.ArrayList;

public class AdControllerFullscreen extends AdControllerBase {
  public static int AdFullViewFloor = 8;
  public static int AdFullViewVariance = 5;
  private int _adFullViewCount = -1;
  
  public AdControllerFullscreen() {
    initAdNetworks(AD_TYPE_FULL, null, null);
  }  
  
  public AdControllerFullscreen(String adType) {
    initAdNetworks(adType, null, null);
  }  

  private void resetAdFullViewCount() {
    // With floor 8 and variance 5 the quota is 8 to 12 views.
    _adFullViewCount = AdFullViewFloor + UtilFunctions.rand.nextInt(AdFullViewVariance);
  }

  public void countAdFullView(Activity ctx) { countAdFullView(ctx, 1); }
  public void countAdFullView(Activity ctx, int count) {
    if (_adFullViewCount == -1) {
      resetAdFullViewCount();
    }

    _adFullViewCount-=count;
    if (_adFullViewCount <= 0) {
      Log.d("AdNetworkController", "countAdFullView");
      
      loadFullScreenAd(ctx);
    }
  }
  
  public void loadFullScreenAd(Activity act) {
    // The quota is redrawn on every load, including direct calls, so a manual load also restarts
    // the count.
    resetAdFullViewCount();
    ArrayList<AdNetworkBase> arr = getPrioritizedList();
    if (!arr.isEmpty())
      arr.get(0).loadFullScreenAd(act);
  }  
}

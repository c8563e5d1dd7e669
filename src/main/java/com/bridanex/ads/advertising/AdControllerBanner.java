/*
 * Counts banner views and, once a randomly drawn quota is used up, starts a new banner load round
 * through the base controller's network fallback chain.
 */
package com.bridanex.ads.advertising;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import com.bridanex.ads.util.UtilFunctions;

public class AdControllerBanner extends AdControllerBase {
  public static int AdViewFloor = 3;
  public static int AdViewVariance = 3;
  private int _adBannerViewCount = -1;
  
  public AdControllerBanner(Activity act, ViewGroup layout) {
    initAdNetworks(AD_TYPE_BANNER, act, layout);
  }

  private void resetAdBannerViewCount() {
    _adBannerViewCount = AdViewFloor + UtilFunctions.rand.nextInt(AdViewVariance);
  }

  public void countAdBannerView() { countAdBannerView(1); }
  /**
   * With floor 3 and variance 3 the quota is 3, 4 or 5, and -1 marks it as not yet drawn. Counting
   * 2 against a quota of 3 leaves 1; reaching 0 or below triggers loadBannerAd, which draws a new
   * quota.
   */
  public void countAdBannerView(int count) {
    if (_adBannerViewCount == -1) {
      resetAdBannerViewCount();
    }

    _adBannerViewCount-=count;
    if (_adBannerViewCount <= 0) {
      Log.d("AdNetworkController", "loadBannerAd");
      
      loadBannerAd();
    }
  }

  public void loadBannerAd() {
    resetAdBannerViewCount();
    startLoadingAd();
  }


}

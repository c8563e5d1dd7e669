/*
 * Reloads the banner on a fixed period while the screen is active. onResume starts a Timer whose
 * task posts loadBannerAd to the Handler, and onPause cancels it. The base class runs each load
 * round.
 */
package com.bridanex.ads.advertising;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;

import java.util.Timer;
import java.util.TimerTask;

public class AdControllerBannerTimer extends AdControllerBase {
  private Timer _timer;
  private TimerTask _tt;
  /**
   * The timer's loads run on the thread that built the controller, as the load callbacks do.
   */
  private Handler _h = new Handler();
  /**
   * Refresh period in seconds: 120 gives a first load 120000 ms after onResume and then one every
   * 120000 ms.
   */
  public static int AD_REFRESH_TIME = 120;
  
  public AdControllerBannerTimer(Activity act, ViewGroup layout) {
    initAdNetworks(AD_TYPE_BANNER, act, layout);
  }
  
  public void onPause() {
    Log.d("AdControllerBaseTime", "onPause");
    
    if (_timer != null) {
      _timer.cancel();
      _timer.purge();
      _tt.cancel();
      // Drops any load the timer thread posted just before cancel but that has not run yet.
      _h.removeCallbacksAndMessages(null);
      _timer = null;
    }    
  }
  
  public void onResume() {
    Log.d("AdControllerBaseTime", "onResume");

    // A null _timer means no schedule is active, so repeated onResume calls don't stack timers.
    // After onDestroy, _adNetworks is null and nothing is scheduled.
    if (_adNetworks != null && _timer == null) {
      _tt = new TimerTask() {
        @Override
        public void run() {
          _h.post(new Runnable() {
            @Override
            public void run() {
              loadBannerAd();
            }
          });
        }
      };

      _timer = new Timer();
      _timer.schedule(_tt, (AD_REFRESH_TIME)*1000, (AD_REFRESH_TIME)*1000);
    }
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
  }
  
  public void loadBannerAd() {
    startLoadingAd();
  }  
}

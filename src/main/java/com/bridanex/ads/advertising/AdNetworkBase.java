/*
 * Base for each ad network controller. It holds the network's position in the controller's list,
 * its percentage slice and the IAdController it reports to. Subclasses call onAdFail or
 * onAdSuccess, and the result is posted to the Handler created with the network. The posted step
 * hides or shows the network and then notifies the controller, so the controller callbacks run on
 * that Handler's thread.
 */
package com.bridanex.ads.advertising;

import android.app.Activity;
import android.os.Handler;
import android.view.ViewGroup;

import java.util.Random;

public abstract class AdNetworkBase {
  public static boolean ADS_TEST_MODE = false;
  public static Random _r = new Random();
  protected int _adIndex;
  protected IAdController _ctrl;
  protected int _percRangeFrom;
  protected int _percRangeTo;
  protected Handler _h = new Handler();

  public AdNetworkBase(int adIndex, int percRangeFrom, int percRangeTo, IAdController ctrl) {
    _adIndex = adIndex;
    _ctrl = ctrl;
    _percRangeFrom = percRangeFrom;
    _percRangeTo = percRangeTo;
  }

  public abstract void init(Activity ctx, ViewGroup layout);
  public abstract void loadBannerAd();
  public abstract void loadFullScreenAd(Activity act);

  public abstract void hide();
  public abstract void show();
  public abstract void onDestroy();
  
  public int getAdIndex() {
    return _adIndex;
  }
  
  /**
   * Half-open range: with from 50 and to 80, 50 matches and 80 does not.
   */
  public boolean isInPercRange(int curr) {
    return _percRangeFrom <= curr && curr < _percRangeTo;
  }

  protected void onAdFail() {
    _h.post(_onFail);
  }

  protected void onAdSuccess() {
    _h.post(_onSuccess);
  }
  
  private Runnable _onFail = new Runnable() {
    public void run() {
      onFailProcess();
    }
  };
    
  private Runnable _onSuccess = new Runnable() {
    public void run() {
      onSuccessProcess();
    }
  };
  
  private void onFailProcess() {
    // With no controller the result is dropped and the view is left as it is.
    if (_ctrl != null) {
      hide();
      _ctrl.OnAdFailed(this);
    }
  }
  
  private void onSuccessProcess() {
    if (_ctrl != null) {
      show();
      _ctrl.OnAdSuccess(this);      
    }
  }
}

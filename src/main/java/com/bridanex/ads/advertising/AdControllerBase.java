/*
 * Builds the list of ad network controllers for one ad type from the shared AdConfig and runs load
 * rounds over them. Each network gets a slice of a percentage range taken from the config. A round
 * draws a random number, moves the network whose slice holds it to the front, then tries the
 * networks in that order, posting each load to the Handler. Networks report back through
 * OnAdFailed and OnAdSuccess, which move on to the next network or end the round. InitConfig must
 * run before any controller is built, since initAdNetworks reads the static config.
 */
package com.bridanex.ads.advertising;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;

import com.bridanex.ads.advertising.networks.AdmobController;
import com.bridanex.ads.advertising.networks.ApplovinController;
import com.bridanex.ads.advertising.networks.GreystripeController;
import com.bridanex.ads.advertising.networks.HeyzapController;
import com.bridanex.ads.advertising.networks.LocalAdsController;
import com.bridanex.ads.advertising.networks.MobclixController;
import com.bridanex.ads.advertising.networks.PlayhavenController;
import com.bridanex.ads.advertising.networks.TapForTapController;
import com.bridanex.ads.configuration.AdConfig;
import com.bridanex.ads.configuration.AdConfigItem;
import com.bridanex.ads.configuration.AdsCacherOneItem;
import com.bridanex.ads.util.UtilFunctions;

import java.util.ArrayList;

public class AdControllerBase implements IAdController {
  /**
   * Shared by every controller and null until InitConfig runs.
   */
  private static AdConfig _config;
  public static String TAG = "AdControllerBase";
  
  public static String AD_TYPE_FULL = "full";
  public static String AD_TYPE_FULL_ALTERNATE = "full_alternate";
  public static String AD_TYPE_BANNER = "banner";
  protected ArrayList<AdNetworkBase> _adNetworks;
  /**
   * Sum of all non-zero percentages, used as the exclusive upper bound of the random draw.
   */
  private int _totalPerc;
  private Handler _h = new Handler();
  /**
   * Position in _prioritized of the network loading in the current round.
   */
  private int _ai;
  private ArrayList<AdNetworkBase> _prioritized;
  
  /**
   * Index in _adNetworks of the network that last succeeded. It starts at 0, so the first success
   * by any other network hides network 0.
   */
  private int _adVisibleIndex;
  
  /**
   * Runs on the Handler and loads the banner of the network at _ai in the current round.
   */
  private Runnable _refreshAds = new Runnable() {
      @Override
      public void run() {
        AdNetworkBase adNetwork = _prioritized.get(_ai);
        Log.d(TAG, "Loading - AI: " + _ai + ", AdName: " + adNetwork.getClass().getSimpleName() + ", AdIndex: " + adNetwork.getAdIndex());
        adNetwork.loadBannerAd();
      }
  };

  /**
   * Creates the shared config and has it check each of the three ad types, then does the same for
   * the local ads cacher with two item keys.
   */
  public static void InitConfig(Context ctx, String host, int cid) {
    _config = new AdConfig(host, cid);
    _config.checkForChanges(ctx, AD_TYPE_FULL);
    _config.checkForChanges(ctx, AD_TYPE_FULL_ALTERNATE);
    _config.checkForChanges(ctx, AD_TYPE_BANNER);
    LocalAdsController.AdCacher = new AdsCacherOneItem(host, cid);
    LocalAdsController.AdCacher.checkForChanges(ctx, "small1");
    LocalAdsController.AdCacher.checkForChanges(ctx, "large1");
  }
  
  public static void CheckForChanges(Context ctx, String adType) {
    _config.checkForChanges(ctx, adType);
  }

  /**
   * Example: percentages 50, 0 and 30 give ranges [0,50), [0,0) and [50,80), with _totalPerc 80. A
   * zero-percent network gets an empty range, so the draw never picks it, but it stays in the list
   * as a fallback.
   */
  protected void initAdNetworks(String adType, Activity ctx, ViewGroup layout) {
    ArrayList<AdConfigItem> networks = _config.getAdItem(adType);
     _adNetworks = new ArrayList<AdNetworkBase>();
     _totalPerc = 0;
     for (int i=0; i < networks.size(); i++) {
       AdConfigItem network = networks.get(i);
       int rangeFrom = _totalPerc;
       int rangeTo = _totalPerc + network.Percentage;
       if (network.Percentage == 0) {
         rangeFrom = rangeTo = 0;
       } else {
         _totalPerc = rangeTo;
       }
     
       // Names match ignoring case. An unknown name, or a network whose enabled check fails, is
       // skipped. The index passed is the current list size, so it equals the network's position
       // in _adNetworks.
       AdNetworkBase adNetwork = null;
       if (network.NetworkName.equalsIgnoreCase("heyzap") && HeyzapController.isEnabled()) {
         adNetwork = new HeyzapController(_adNetworks.size(), rangeFrom, rangeTo, this);
       } else if (network.NetworkName.equalsIgnoreCase("local")) {
         adNetwork = new LocalAdsController(_adNetworks.size(), rangeFrom, rangeTo, this);
       } else if (network.NetworkName.equalsIgnoreCase("applovin") && ApplovinController.isEnabled()) {
         adNetwork = new ApplovinController(_adNetworks.size(), rangeFrom, rangeTo, this);
       } else if (network.NetworkName.equalsIgnoreCase("playhaven") && PlayhavenController.isEnabled() ) {
         adNetwork = new PlayhavenController(_adNetworks.size(), rangeFrom, rangeTo, this);
       } else if (network.NetworkName.equalsIgnoreCase("mobclix") && MobclixController.isEnabled() ) {
         adNetwork = new MobclixController(_adNetworks.size(), rangeFrom, rangeTo, this);
       } else if (network.NetworkName.equalsIgnoreCase("greystripe") && GreystripeController.isEnabled() ) {
         adNetwork = new GreystripeController(_adNetworks.size(), rangeFrom, rangeTo, this);
       } else if (network.NetworkName.equalsIgnoreCase("admob") && AdmobController.IsEnabled() ) {
         adNetwork = new AdmobController(_adNetworks.size(), rangeFrom, rangeTo, this);
       } else if (network.NetworkName.equalsIgnoreCase("tapfortap") && TapForTapController.IsEnabled() ) {
         adNetwork = new TapForTapController(_adNetworks.size(), rangeFrom, rangeTo, this);
       }
     
       if (adNetwork != null) {       
         // init runs when either argument is non-null; the fullscreen controller passes both as
         // null, so its networks are not initialised here.
         if (ctx != null || layout != null) {
           adNetwork.init(ctx, layout);
         }
       
         _adNetworks.add(adNetwork);
       }
     }
  }
  
  /**
   * With a draw of 60 and the ranges above, the third network moves to the front and the rest keep
   * their order. When _totalPerc is 0, the draw is skipped and the shared list itself is returned
   * in config order.
   */
  protected ArrayList<AdNetworkBase> getPrioritizedList() {
    ArrayList<AdNetworkBase> toRet;
    
    if (_totalPerc != 0) {
      toRet = new ArrayList<AdNetworkBase>(_adNetworks);

      int curr = UtilFunctions.rand.nextInt(_totalPerc);
      
      for (int i=0; i < toRet.size(); i++) {
        AdNetworkBase adNetwork = toRet.get(i);
        if (adNetwork.isInPercRange(curr)) {
          AdNetworkBase toAdd = toRet.remove(i);
          toRet.add(0, toAdd);
          break;
        }
      }
    } else {
      toRet = _adNetworks;
    }
     
    return toRet;
  }

  /**
   * Loads must not start after this, since the round methods read _adNetworks.
   */
  public void onDestroy() {
    for (int i=0; i < _adNetworks.size(); i++) {
      AdNetworkBase item = _adNetworks.get(i);
      item.onDestroy();
    }
    
    _adNetworks = null;          
  }
  
  /**
   * A non-null _prioritized means a round is running, so calls made during it are ignored. With
   * no network enabled no round starts.
   */
  protected void startLoadingAd() {
    if (_prioritized == null && !_adNetworks.isEmpty()) {
      Log.d(TAG, "startLoadingAd - start!");
      _prioritized = getPrioritizedList();
      _ai = 0;
      _h.post(_refreshAds);
    }
  }
   
  @Override
  public void OnAdFailed(AdNetworkBase adNetwork) {
    Log.d(TAG, "AdFailed - AI: " + _ai + ", AdName: " + adNetwork.getClass().getSimpleName() + ", AdIndex: " + adNetwork.getAdIndex());
    // Callbacks arriving outside a round are ignored. A failure advances to the next network if
    // one remains. After the last one fails, the round ends with no new ad, and a later
    // startLoadingAd begins a fresh round.
    if (_prioritized != null) {
      if (_ai+1 < _prioritized.size()) {
        _ai++;
        _h.post(_refreshAds);
      } else {
        _prioritized = null;
      }
    }
  }

  @Override
  public void OnAdSuccess(AdNetworkBase adNetwork) {
    Log.d(TAG, "AdSUCCESS - AI: " + _ai + ", AdName: " + adNetwork.getClass().getSimpleName() + ", AdIndex: " + adNetwork.getAdIndex());
    if (_prioritized != null) {
      // Only the newly successful network stays shown; the one shown before is hidden unless it is
      // the same network.
      if (_adVisibleIndex != adNetwork.getAdIndex()) {
        _adNetworks.get(_adVisibleIndex).hide();
      }

      _adVisibleIndex = adNetwork.getAdIndex();
      
      // resolved.
      _prioritized = null;
    }
  }
}

/*
 * Checks the ad controllers against config files served by AdsTestBase: which networks a
 * controller is built with once InitConfig has fetched a config, how a banner falls back when a
 * network has no fill, and what the HeyzapController and DynamicParams helpers show. Config lines
 * are tab-separated and begin with a network name and a weight. The controllers keep static flags
 * and ids, so reset() puts them back after every test.
 */
package com.bridanex.ads.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.adview.AppLovinAdView;
import com.bridanex.ads.advertising.networks.AdmobController;
import com.bridanex.ads.advertising.networks.GreystripeController;
import com.bridanex.ads.advertising.networks.HeyzapController;
import com.bridanex.ads.advertising.networks.MobclixController;
import com.bridanex.ads.advertising.networks.PlayhavenController;
import com.bridanex.ads.advertising.networks.TapForTapController;
import com.bridanex.ads.configuration.DynamicParams;
import com.bridanex.ads.util.ICallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdsControllersTest extends AdsTestBase {
  private Activity act;

  @Before
  public void start() {
    // A plain Activity is enough as the context the controllers are given.
    act = Robolectric.buildActivity(Activity.class).setup().get();
  }

  @After
  public void reset() {
    // These statics outlive a test in the same JVM; without resetting them, one test's Init or
    // NoFill would change what the next one sees.
    AppLovinAdView.NoFill = false;
    AdControllerBanner.AdViewVariance = 3;
    AdmobController.Init(null);
    GreystripeController.Init(null);
    TapForTapController.Init(act, null);
    MobclixController.Enabled = false;
    HeyzapController.Enabled = false;
    PlayhavenController.Enabled = false;
  }

  @Test
  public void eachNetworkIsUsedOnlyAfterItsInit() throws Exception {
    HeyzapController.Enabled = false;
    // Every network has weight 0 here, and before any Init only ApplovinController is built; after
    // each Init has run the list holds all seven, in the file's order.
    put("adsconfig/4/full.txt", "admob\t0\t_null_\t\ngreystripe\t0\t_null_\t\nmobclix\t0\t_null_\t\n"
        + "tapfortap\t0\t_null_\t\nheyzap\t0\t_null_\t\nplayhaven\t0\t_null_\t\napplovin\t0\t_null_\t\n");
    AdControllerBase.InitConfig(act, server.getHost(), 4);
    // waitFor polls until the fetched config replaces the one in use before.
    waitFor("full", "[ApplovinController]");

    AdmobController.Init("admob-id");
    GreystripeController.Init("greystripe-key");
    MobclixController.Init(act, "mobclix-id");
    TapForTapController.Init(act, "tapfortap-key");
    HeyzapController.Init(act);
    PlayhavenController.Init(act, "token", "secret");
    assertEquals("[AdmobController, GreystripeController, MobclixController, TapForTapController, "
        + "HeyzapController, PlayhavenController, ApplovinController]", networks("full"));
  }

  @Test
  public void bannerCountReloadsAfterTheDrawnNumberOfViews() {
    AdControllerBase.InitConfig(act, server.getHost(), 4); // nothing served: the built-in config
    FrameLayout holder = new FrameLayout(act);
    AdControllerBanner banner = new AdControllerBanner(act, holder);
    // With variance 1 and no fill from the AppLovinAdView, two counts leave the first child
    // showing and the third reloads, falling back to the second child.
    AdControllerBanner.AdViewVariance = 1;
    AppLovinAdView.NoFill = true;
    View applovin = holder.getChildAt(0);

    banner.countAdBannerView();
    banner.countAdBannerView();
    // The visibility changes are posted to the main looper, so they are run before checking.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.VISIBLE, applovin.getVisibility());

    banner.countAdBannerView();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.GONE, applovin.getVisibility());
    assertEquals(View.VISIBLE, holder.getChildAt(1).getVisibility());
  }

  @Test
  public void aConfigWithNoEnabledNetworkLoadsNothing() throws Exception {
    // admob has weight 100 but AdmobController is never given an id in this test, so both lists
    // come out empty.
    put("adsconfig/4/banner.txt", "admob\t100\t_null_\t\n");
    put("adsconfig/4/full.txt", "admob\t100\t_null_\t\n");
    AdControllerBase.InitConfig(act, server.getHost(), 4);
    waitFor("banner", "[]");
    waitFor("full", "[]");

    new AdControllerBanner(act, new FrameLayout(act)).loadBannerAd();
    shadowOf(Looper.getMainLooper()).idle();
    new AdControllerFullscreen().loadFullScreenAd(act);
    // No started activity shows the fullscreen load did nothing.
    assertNull(shadowOf(act).getNextStartedActivity());
  }

  @Test
  public void heyzapCheckinAndAchievements() {
    // checkin and unlockAchievement report by toast; showAchievement lists the unlocked ones in a
    // dialog.
    HeyzapController.checkin(act, "Level 1");
    assertEquals("Checked in at Level 1", ShadowToast.getTextOfLatestToast());
    HeyzapController.unlockAchievement(act, "first_win");
    assertEquals("Achievement unlocked: first_win", ShadowToast.getTextOfLatestToast());
    HeyzapController.showAchievement(act);
    assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("first_win"));
  }

  @Test
  public void dynamicParamsAfterALoad() throws Exception {
    put("dynamicparams/4/main/galtavio.json", "{\"ads\":false,\"beta\":true,\"promo\":\"spring\"}");
    // The path matches the constructor's arguments: version 4, then "main", then "galtavio".
    DynamicParams params = new DynamicParams(server.getHost(), 4, "main", "galtavio");
    final CountDownLatch loaded = new CountDownLatch(1);
    // The load runs off the test thread; the callback releases the latch, and the test fails if
    // that takes over 10 seconds.
    params.checkForChanges(act, new ICallback() {
      @Override
      public void call(Object data) {
        loaded.countDown();
      }
    });
    assertTrue(loaded.await(10, TimeUnit.SECONDS));

    // A missing key reads as on for isOn, false for getBoolean and null for getString.
    assertFalse(params.isOn("ads"));
    assertTrue(params.isOn("other"));
    assertTrue(params.getBoolean("beta"));
    assertFalse(params.getBoolean("other"));
    assertEquals("spring", params.getString("promo"));
    assertNull(params.getString("other"));
  }
}

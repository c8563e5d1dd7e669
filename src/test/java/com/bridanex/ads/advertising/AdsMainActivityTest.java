/*
 * Starts MainActivity as the app does and checks the ads it shows against the config and house-ad
 * files served by AdsTestBase: config caching while the server is down, weighted choice with
 * fallback and timed refresh, the exit and other-games ads, and house ads. Every started activity
 * is kept in started so close() can tear it down, and close() also restores the statics the tests
 * change.
 */
package com.bridanex.ads.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.applovin.adview.AppLovinAdView;
import com.bridanex.ads.advertising.networks.HeyzapController;
import com.bridanex.ads.advertising.networks.PlayhavenController;
import com.bridanex.ads.util.UtilFunctions;
import com.galtavio.android.R;
import com.galtavio.android.activities.BaseAdsActivity;
import com.galtavio.android.activities.MainActivity;
import com.heyzap.sdk.HeyzapAdActivity;
import com.playhaven.src.publishersdk.content.PHContentActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The ads as MainActivity starts them, against the ad configuration server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdsMainActivityTest extends AdsTestBase {
  /**
   * Tests that close a screen early remove it from here first, so close() does not destroy it
   * twice.
   */
  private List<ActivityController<MainActivity>> started = new ArrayList<ActivityController<MainActivity>>();

  private MainActivity start() {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    started.add(c);
    // Idling runs the work the activity posted during setup before the test looks at it.
    shadowOf(Looper.getMainLooper()).idle();
    return c.get();
  }

  private static View banner(MainActivity main, int i) {
    // Returns null past the last child; each network adds one child to flAd, and visibility shows
    // which is live.
    return ((ViewGroup) main.findViewById(R.id.flAd)).getChildAt(i);
  }

  @After
  public void close() {
    for (ActivityController<MainActivity> c : started)
      c.pause().stop().destroy();
    AppLovinAdView.NoFill = false;
    AdControllerBannerTimer.AD_REFRESH_TIME = 120;
    // A fresh Random undoes the fixed draw set by the rotation test.
    UtilFunctions.rand = new Random();
    BaseAdsActivity.ExitAd = BaseAdsActivity.OtherGamesAd = null;
    HeyzapController.Enabled = PlayhavenController.Enabled = false;
  }

  @Test
  public void configurationLoadsIsCachedAndRefreshes() throws Exception {
    put("adsconfig/4/banner.txt", "local\t100\t_null_\t\n");
    start();
    waitFor("banner", "[LocalAdsController]");

    server.stop(); // unreachable: the next start builds its banner from the cached configuration
    MainActivity main = start();
    assertTrue(banner(main, 0) instanceof ImageView);
    // Only the house-ad network is configured, so there is no second child.
    assertNull(banner(main, 1));

    put("adsconfig/4/banner.txt", "applovin\t100\t_null_\t\n");
    // serve() starts a new server on a new free port over the same root and points HOST_PROPERTY
    // at it, so the files already put are served again.
    serve();
    start();
    waitFor("banner", "[ApplovinController]");
  }

  @Test
  public void bannerRotatesByWeightFallsBackAndRefreshesOnItsTimer() throws Exception {
    put("adsconfig/4/banner.txt", "applovin\t70\t_null_\t\nlocal\t30\t_null_\t\n");
    start();
    waitFor("banner", "[ApplovinController, LocalAdsController]");
    // Fixing the draw makes the same network come up at every start and every refresh.
    UtilFunctions.rand = new Random() {
      @Override
      public int nextInt(int bound) {
        return 10; // of 100: AppLovin's share
      }
    };
    // With no fill the chosen view is hidden and the house ad shown instead; AD_REFRESH_TIME 1
    // makes the timer reload soon.
    AppLovinAdView.NoFill = true;
    AdControllerBannerTimer.AD_REFRESH_TIME = 1;

    MainActivity main = start();
    assertEquals(View.GONE, banner(main, 0).getVisibility());
    assertEquals(View.VISIBLE, banner(main, 1).getVisibility());

    AppLovinAdView.NoFill = false;
    // Polls for up to 5 seconds, idling the main looper so the timer's reload runs; once fill is
    // back the first child returns.
    for (long end = System.currentTimeMillis() + 5000; banner(main, 0).getVisibility() != View.VISIBLE
        && System.currentTimeMillis() < end; ) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(View.VISIBLE, banner(main, 0).getVisibility());
    assertEquals(View.GONE, banner(main, 1).getVisibility());
  }

  @Test
  public void exitAdAndOtherGamesAd() throws Exception {
    put("adsconfig/4/full.txt", "playhaven\t100\t_null_\t\n");
    put("adsconfig/4/full_alternate.txt", "heyzap\t100\t_null_\t\n");
    MainActivity main = start();
    // PlayhavenController joins a controller's networks only after its Init, so the full list
    // waits on this call.
    PlayhavenController.Init(main, "token", "secret");
    waitFor("full", "[PlayhavenController]");
    waitFor("full_alternate", "[HeyzapController]");
    while (shadowOf(main).getNextStartedActivity() != null);

    // The exit click both starts the ad with the "exit_game" placement and finishes MainActivity.
    main.onExitClick();
    Intent ad = shadowOf(main).getNextStartedActivity();
    assertEquals(PHContentActivity.class.getName(), ad.getComponent().getClassName());
    assertEquals("exit_game", ad.getStringExtra(PHContentActivity.EXTRA_PLACEMENT));
    assertTrue(main.isFinishing());

    // The other-games ad comes from the full_alternate config.
    BaseAdsActivity.showOtherGamesAd(main);
    assertEquals(HeyzapAdActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void houseAdSkipsThisAndInstalledAppsShowsTheImageAndOpensTheLink() throws Exception {
    put("adsconfig/4/banner.txt", "local\t100\t_null_\t\n");
    // Each block holds a name, a line of text, an image file, a package and a link, with blank
    // lines between; the first block is this app's own package and the second is installed below,
    // so only the third can show.
    put("gendata/4/localads/small1/config.txt",
        "Galtavio\nThis app\nself.png\ncom.galtavio.android\nmarket://details?id=com.galtavio.android\n\n"
        + "Installed\nAlready here\ninstalled.png\ncom.example.installed\nmarket://details?id=com.example.installed\n\n"
        + "New game\nTry it\nnewgame.png\ncom.example.newgame\nmarket://details?id=com.example.newgame\n");
    // The image is read from test resources beside this class and served from the server root.
    byte[] png = getClass().getResourceAsStream("newgame.png").readAllBytes();
    Files.write(new File(root, "gendata/4/localads/small1/newgame.png").toPath(), png);
    PackageInfo installed = new PackageInfo();
    installed.packageName = "com.example.installed";
    // Registers the second block's package as installed.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);

    start();
    File image = new File(Environment.getExternalStorageDirectory(), "bridanex/gendata/4/localads/small1/newgame.png");
    // The image is downloaded to external storage; waiting for its full length keeps later starts
    // from reading a partial file.
    for (long end = System.currentTimeMillis() + 10000; image.length() < png.length && System.currentTimeMillis() < end; )
      Thread.sleep(20);
    waitFor("banner", "[LocalAdsController]");
    new File(root, "gendata/4/localads/small1/config.txt").delete(); // the next start uses its cached copy
    started.remove(0).pause().stop().destroy(); // the app closes, dropping the image it decoded

    // Two screens show the same image; closing the second must not recycle the bitmap the first
    // still shows.
    MainActivity main = start();
    start();
    started.remove(1).pause().stop().destroy(); // a second screen showing the same image closes
    ImageView ad = (ImageView) banner(main, 0);
    assertFalse(((BitmapDrawable) ad.getDrawable()).getBitmap().isRecycled());
    assertEquals(64, ((BitmapDrawable) ad.getDrawable()).getBitmap().getWidth());
    // Clicking the ad opens the third block's link.
    ad.performClick();
    Intent open = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, open.getAction());
    assertEquals("market://details?id=com.example.newgame", open.getDataString());
  }
}

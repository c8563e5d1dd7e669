/*
 * Drives the app-ads path from loading to the store. The SDK starts against the test server, and
 * the ad exchange is pointed at that server through a system property. Ads are loaded into the
 * controller's shared `appAds` list, then a click on the first ad is followed from intent to
 * intent: the ad opens the discovery screen, and that screen opens the store page and closes. The
 * `@After` stops the server and clears the property, so no later test reads the address of a
 * server that is gone.
 */
package com.valvobex.features.apps;

import static com.valvobex.features.radar.ValvobexRadarTestSupport.server;
import static com.valvobex.features.radar.ValvobexRadarTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.valvobex.controller.ValvobexAppAdsController;
import com.valvobex.features.radar.ValvobexRadarTestSupport;
import com.valvobex.panel.ValvobexAppAdItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValvobexAppsTest {

	@After
	public void stopServer() {
		// Clearing the property here pairs with the `setProperty` call in the test, so the
		// exchange address never outlives this class's server.
		server.stop();
		System.clearProperty("valvobex.adExchangeUrl");
	}

	@Test
	public void vendorOneAdOpensAppDiscoveryWhichOpensTheStorePage() throws Exception {
		ValvobexRadarTestSupport.startSdk(1);
		System.setProperty("valvobex.adExchangeUrl", server.adExchangeAddress);
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ValvobexAppAdsController.instance.doGetAppAds(host);
		// `doGetAppAds` returns before the ads arrive, so the test polls the singleton list until
		// the server's two ads are in.
		waitFor(() -> ValvobexAppAdsController.instance.appAds.size() == 2);

		ValvobexAppAdItem ad = new ValvobexAppAdItem(host);
		// The item gets the first loaded ad, whose click URL the asserts below expect to see
		// unchanged.
		ad.setAppAd(ValvobexAppAdsController.instance.appAds.get(0));
		ad.performClick();
		Intent discovery = shadowOf(host).getNextStartedActivity();
		assertEquals(ValvobexAppDiscoveryActivity.class.getName(), discovery.getComponent().getClassName());
		assertEquals("market://details?id=other-app-1", discovery.getStringExtra("clickUrl"));

		// The discovery activity is built from the intent it was launched with; on setup it starts
		// the store intent at once and finishes itself.
		ValvobexAppDiscoveryActivity screen = Robolectric.buildActivity(ValvobexAppDiscoveryActivity.class, discovery).setup().get();
		Intent store = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=other-app-1", store.getDataString());
		assertTrue(screen.isFinishing());
	}
}

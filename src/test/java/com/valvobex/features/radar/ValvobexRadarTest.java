/*
 * Tests the radar screen for a signed-in user with two other users nearby, both created directly
 * on a local server. Before each test the SDK is started and the local user is given a Facebook
 * id. Two users are placed about a hundred metres from a last known GPS fix set in Robolectric's
 * location manager. The radar is then built and awaited until its map has all its markers and its
 * progress view is gone. One test taps a marker and switches to the list view; the other follows
 * everyone from the overlay and checks the overlay stays hidden after a refetch. The server is
 * stopped after each test.
 */
package com.valvobex.features.radar;

import static com.valvobex.features.radar.ValvobexRadarTestSupport.call;
import static com.valvobex.features.radar.ValvobexRadarTestSupport.newUser;
import static com.valvobex.features.radar.ValvobexRadarTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;

import net.minidev.json.JSONArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The radar of a signed-in user with two other users close by: their markers and list rows, the
 * follow overlay, a tap on a marker.
 */
@RunWith(RobolectricTestRunner.class)
public class ValvobexRadarTest {

	private ValvobexRadarActivity radar;
	private MapView mapView;
	/**
	 * The id of the user placed north of the fix, kept to check which profile a marker tap opens.
	 */
	private String annId;

	@Before
	public void openRadar() throws Exception {
		ValvobexRadarTestSupport.startSdk();
		// Set straight on the stored user, without a server sign-in, before the radar opens.
		ValvobexPreferences.instance.user.facebookId = 100L;
		// This user is 0.001 degrees of latitude north of the fix, about 111 m; the next one is
		// 0.001 degrees south and 0.001 degrees east.
		annId = newUser("Ann", 101, 52.5210, 13.4050);
		newUser("Ben", 102, 52.5190, 13.4060);

		// The fine-location permission is granted first, since reading the last known fix requires
		// it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(52.5200);
		here.setLongitude(13.4050);
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		radar = Robolectric.buildActivity(ValvobexRadarActivity.class).setup().get();
		// The map view is the first child of the map layout, found by resource name through
		// ValvobexResources.
		mapView = (MapView) ((ViewGroup) find("id/valvobexRadarMapLayout")).getChildAt(0);
		// own marker and one per nearby user
		waitFor(() -> mapView.getOverlays().size() == 3 && find("id/valvobexProgress").getVisibility() == View.GONE);
	}

	@After
	public void stopServer() {
		ValvobexRadarTestSupport.server.stop();
	}

	private View find(String name) {
		return radar.findViewById(ValvobexResources.getResourceId(name));
	}

	@Test
	public void nearbyUsersOnMapAndListAndTapOpensProfile() throws Exception {
		find("id/scringoRadarOverlay2").performClick();

		// The first user's position in microdegrees, 52.5210 × 1e6 = 52521000, is projected to
		// screen pixels; the touch is placed 10 px above that point.
		Point pixels = mapView.getProjection().toPixels(new GeoPoint(52521000, 13405000), null);
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same spot, 50 ms apart, make a tap.
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pixels.x, pixels.y - 10, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, pixels.x, pixels.y - 10, 0));
		Intent profile = shadowOf(radar).getNextStartedActivity();
		assertEquals(ValvobexProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(annId, ((ValvobexUserIdentifier) profile.getSerializableExtra("user")).userId);

		// The title's right button switches to the list view, which has one row for each of the
		// two nearby users.
		find("id/valvobexTitleRightButton").performClick();
		ListView list = (ListView) find("id/valvobexList");
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void overlayFollowsAllNearbyUsersOnce() throws Exception {
		assertEquals(View.VISIBLE, find("id/valvobexRadarOverlayLayout").getVisibility());
		assertEquals("There are 2 people around you", ((TextView) find("id/valvobexRadarOverlayTitle")).getText().toString());

		find("id/valvobexFollow").performClick();
		assertEquals(View.GONE, find("id/valvobexRadarOverlayLayout").getVisibility());
		// The local user's id is used as both user and other user, with direction 1, to read whom
		// the local user follows; after following everyone it must hold both users.
		String following = "getOtherFavorites&appId=valvobex-example&userId=" + ValvobexPreferences.instance.userInfo.userId
				+ "&otherAppId=valvobex-example&otherUserId=" + ValvobexPreferences.instance.userInfo.userId + "&direction=1";
		waitFor(() -> {
			// The checked exception is rethrown unchecked because BooleanSupplier cannot throw
			// checked exceptions.
			try {
				return ((JSONArray) call(following).get("users")).size() == 2;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});

		// a later fetch brings no overlay back
		radar.getNearbyUsers(13.4050, 52.5200);
		// The progress view disappearing marks the refetch as done before the overlay is checked.
		waitFor(() -> find("id/valvobexProgress").getVisibility() == View.GONE);
		assertFalse(find("id/valvobexRadarOverlayLayout").getVisibility() == View.VISIBLE);
	}
}

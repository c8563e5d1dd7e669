/*
 * Shows users near the device on a map, with a title-bar toggle to a list of the same users.
 * onCreate builds the map and list, centers on the last known GPS or network fix and requests
 * nearby users. Each reply goes through addUser into allUsers and displayedUsers, which the list
 * and the map markers draw from. A drag that ends far enough from the last fetch center triggers a
 * new request sized from the visible span. Once the map has been centered and users are known, a
 * dimmed overlay from ValvobexRadarOverlay can cover the map until dismissed; while it is up, map
 * drags are consumed and the list toggle is disabled.
 */
package com.valvobex.features.radar;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexLocation;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexControllerObserver;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.features.profile.ValvobexUserAdapter;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.service.ValvobexAgent;
import com.valvobex.utils.ValvobexActionUtils;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexLocationUtils;
import com.valvobex.utils.ValvobexUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ValvobexRadarActivity extends MapActivity implements ValvobexControllerObserver {

	private List<Overlay> mapOverlays;
	private MapView mapView;
	private MapController mapController;
	protected GeoPoint mapCenter;
	/**
	 * Set when an animation started by centerMap completes; displayRadarOverlay does nothing
	 * before then, so users are projected against a positioned map.
	 */
	private boolean mapEverCentered;
	/**
	 * Set on a move event and cleared on the following release, so only a drag followed by a
	 * release can trigger a refetch, not a plain tap.
	 */
	protected boolean userIsPanning;
	protected ValvobexAgent valvobexAgent = new ValvobexAgent();
	/**
	 * Device fix taken in onCreate, or null when no provider had one; onResume reuses it to
	 * re-place the current user's marker.
	 */
	private ValvobexLocation valvobexLocation;
	/**
	 * Minimum change in map center, in the units of ValvobexLocationUtils.calculateDistance, before
	 * a finished pan triggers a new nearby-users fetch.
	 */
	private final Double DISTANCE_CHANGE = 0.01;
	/**
	 * Inflated once and handed to every ValvobexUserOverlayItem as its marker template.
	 */
	private ViewGroup markerLayout;
	/**
	 * One overlay per located user, keyed through ValvobexUser equals and hashCode, so a repeat of
	 * the same user updates its marker instead of adding a second one.
	 */
	private Map<ValvobexUser, ValvobexItemizedOverlay> displayedUsers = new HashMap<ValvobexUser, ValvobexItemizedOverlay>();
	protected boolean isList = false;
	protected ListView listView;
	protected ValvobexUserAdapter adapter;
	private ValvobexTitleBar titleBar;
	/**
	 * Every non-null user passed to addUser, including users without a location; it feeds both the
	 * list and the overlay, and nothing in this class removes entries from it.
	 */
	private Set<ValvobexUser> allUsers = new HashSet<ValvobexUser>();
	private boolean isInOverlay = false;
	/**
	 * Once true, displayRadarOverlay returns early for the rest of this activity instance.
	 */
	private boolean overlayDismissed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, since a window feature cannot be requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		ValvobexController.init(this);

		setContentView(ValvobexResources.getResourceId("layout/valvobex_radar"));

		ValvobexController.registerObserver(this);

		titleBar = (ValvobexTitleBar) findViewById(ValvobexResources.getResourceId("id/valvobexTitleBar"));

		String title = ValvobexUtils.getFeatureName("radar");
		if (title == null) {
			title = "Radar";
		}
		titleBar.setTitle(title);
		titleBar.setCloseButton(this);

		ImageView icon = (ImageView) titleBar.findViewById(ValvobexResources.getResourceId("id/valvobexTitleIcon"));
		icon.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_list_icon"));

		View list = findViewById(ValvobexResources.getResourceId("id/valvobexTitleRightButton"));
		list.setVisibility(View.VISIBLE);
		list.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Switching to the list rebuilds the adapter from allUsers each time; switching
				// back only swaps visibility and the title icon.
				isList = !isList;
				if (isList) {
					findViewById(ValvobexResources.getResourceId("id/valvobexRadarMapLayout")).setVisibility(View.GONE);
					findViewById(ValvobexResources.getResourceId("id/valvobexRadarListLayout")).setVisibility(
							View.VISIBLE);
					ImageView icon = (ImageView) titleBar.findViewById(ValvobexResources
							.getResourceId("id/valvobexTitleIcon"));
					icon.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_radar_icon"));

					List<ValvobexUser> users = new ArrayList<ValvobexUser>();
					for (ValvobexUser user : allUsers) {
						if (!user.isMe() && !user.isAnonymous()) {
							users.add(user);
						}
					}
					// Also drops the stored preferences user, matched by equals, in addition to
					// the isMe filter above.
					users.remove(ValvobexPreferences.instance.user);

					adapter.setUsers(users);
					adapter.notifyDataSetChanged();
				} else {
					findViewById(ValvobexResources.getResourceId("id/valvobexRadarMapLayout")).setVisibility(
							View.VISIBLE);
					findViewById(ValvobexResources.getResourceId("id/valvobexRadarListLayout")).setVisibility(View.GONE);

					ImageView icon = (ImageView) titleBar.findViewById(ValvobexResources
							.getResourceId("id/valvobexTitleIcon"));
					icon.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_list_icon"));
				}
			}
		});

		LayoutInflater li = getLayoutInflater();
		markerLayout = (ViewGroup) li.inflate(ValvobexResources.getResourceId("layout/valvobex_radar_item"), null);

		// Starts with no users; the list is filled on the first switch to list mode.
		adapter = new ValvobexUserAdapter(null, this);
		adapter.setDisplayCity(true);
		adapter.setDisplayDistance(true);
		adapter.setDisplayFollowers(false);
		listView = (ListView) findViewById(ValvobexResources.getResourceId("id/valvobexList"));
		listView.setAdapter(adapter);

		// Built in code because it needs the controller's API key; index 0 places it beneath any
		// views declared in that layout.
		mapView = new MapView(this, ValvobexController.instance.googleMapsApiKey);
		mapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		RelativeLayout mapViewLayout = (RelativeLayout) findViewById(ValvobexResources
				.getResourceId("id/valvobexRadarMapLayout"));
		mapViewLayout.addView(mapView, 0);
		mapView.setClickable(true);

		mapOverlays = mapView.getOverlays();

		mapController = mapView.getController();

		mapView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int actionId = event.getAction();

				// While the overlay is shown the event is consumed and userIsPanning stays set, so
				// the next release after dismissal still counts as the end of a pan.
				if (actionId == MotionEvent.ACTION_UP && userIsPanning) {
					if (isInOverlay) {
						return true;
					}

					userIsPanning = false;

					// Refetches on the first pan or once the center has moved more than
					// DISTANCE_CHANGE. E6 values are divided by 1,000,000, e.g. 40712800 becomes
					// 40.7128; note that longitude is passed first.
					if (mapCenter == null
							|| ValvobexLocationUtils.calculateDistance(mapCenter, mapView.getMapCenter()) > DISTANCE_CHANGE) {
						mapCenter = mapView.getMapCenter();
						getNearbyUsers(mapCenter.getLongitudeE6() / 1000000.0, mapCenter.getLatitudeE6() / 1000000.0);
					}
				} else if (actionId == MotionEvent.ACTION_MOVE) {
					if (isInOverlay) {
						return true;
					}

					userIsPanning = true;
				}

				return false;
			}
		});

		// Passing false lets the post-animation callback offer the overlay. A null result skips
		// the first fetch and the self marker, so fetching waits for a pan.
		valvobexLocation = centerMap(false);

		if (valvobexLocation != null) {
			getNearbyUsers(valvobexLocation);
			displaySelf(valvobexLocation);
		}

		findViewById(ValvobexResources.getResourceId("id/valvobexRadarMapCenter")).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						centerMap(true);
					}
				});

		// Dismisses for this activity instance only.
		findViewById(ValvobexResources.getResourceId("id/scringoRadarOverlay2")).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismissOverlay();
					}
				});

		findViewById(ValvobexResources.getResourceId("id/scringoRadarOverlay1")).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Persisted, so displayRadarOverlay stays silent in later sessions as
						// well.
						ValvobexPreferences.instance.dontShowRadarOverlay = true;
						ValvobexPreferences.instance.write();
						dismissOverlay();
					}
				});
	}

	/**
	 * Empties each user's overlay and forgets it in displayedUsers; the overlay objects remain in
	 * mapOverlays, and allUsers is untouched.
	 */
	protected void clearItems() {
		for (ValvobexUser user : displayedUsers.keySet()) {
			ValvobexItemizedOverlay itemizedOverlay = displayedUsers.get(user);
			if (itemizedOverlay != null) {
				itemizedOverlay.clear();
				mapView.invalidate();
			}
		}

		displayedUsers.clear();
	}

	/**
	 * Stamps the device location onto the stored user so addUser can place its marker; does
	 * nothing when no user is stored.
	 */
	private void displaySelf(ValvobexLocation valvobexLocation) {
		if (ValvobexPreferences.instance.user != null) {
			ValvobexPreferences.instance.user.location = valvobexLocation;
			addUser(ValvobexPreferences.instance.user);
		}
	}

	/**
	 * Starts the request with a radius from getMapApproxSize and shows the progress bar. The reply
	 * is posted to the UI thread, which adds markers, hides the progress bar and offers the
	 * overlay.
	 */
	protected void getNearbyUsers(double longitude, double latitude) {
		new ValvobexProtocolWrapper(new ValvobexEventListener() {

			@Override
			public void gotUsers(final List<ValvobexUser> users) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						for (ValvobexUser user : users) {
							addUser(user);
						}
						mapView.invalidate();
						ValvobexDisplayUtils.setProgressBar(ValvobexRadarActivity.this, false);
						displayRadarOverlay();
					}
				});
			}

		}).getNearbyUsers(longitude, latitude, getMapApproxSize());

		ValvobexDisplayUtils.setProgressBar(this, true);
	}

	private void getNearbyUsers(ValvobexLocation valvobexLocation) {
		getNearbyUsers(valvobexLocation.longitude, valvobexLocation.latitude);
	}

	/**
	 * Called after each fetch and after a non-user centering, since the overlay needs both known
	 * users and a centered map.
	 */
	private void displayRadarOverlay() {
		if (ValvobexPreferences.instance.user == null) {
			return;
		}
		if (ValvobexPreferences.instance.user.isAnonymous()) {
			return;
		}
		if (ValvobexPreferences.instance.dontShowRadarOverlay) {
			return;
		}
		if (!mapEverCentered) {
			return;
		}

		if (overlayDismissed) {
			return;
		}
		
		if (allUsers.size() == 0) {
			return;
		}

		final ValvobexRadarOverlay.BackgroundResponse overlayResp = ValvobexRadarOverlay.createBackground(
				ValvobexRadarActivity.this, mapView, allUsers);

		// Null means no eligible user fell in the drawable area, so nothing changes.
		if (overlayResp != null) {

			isInOverlay = true;
			findViewById(ValvobexResources.getResourceId("id/valvobexTitleRightButton")).setEnabled(false);

			findViewById(ValvobexResources.getResourceId("id/valvobexRadarOverlayLayout")).setVisibility(View.VISIBLE);
			findViewById(ValvobexResources.getResourceId("id/valvobexRadarMapCenter")).setVisibility(View.GONE);

			ImageView overlayImageView = (ImageView) findViewById(ValvobexResources
					.getResourceId("id/valvobexRadarOverlay"));

			String thereAreText;
			String followText;
			// For example, three users give "There are 3 people around you" and "Follow All 3
			// people".
			if (overlayResp.users.size() == 1) {
				thereAreText = "There is 1 person around you";
				followText = "Follow " + ValvobexDisplayUtils.getDisplayName(overlayResp.users.get(0));
			} else {
				thereAreText = "There are " + overlayResp.users.size() + " people around you";
				followText = "Follow All " + overlayResp.users.size() + " people";
			}

			Button followButton = (Button) findViewById(ValvobexResources.getResourceId("id/valvobexFollow"));
			followButton.setText(followText);
			followButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Follows exactly the users drawn into the overlay, then closes it for good.
					ValvobexActionUtils.followUsers(overlayResp.users);
					dismissOverlay();
				}
			});

			TextView textView = (TextView) findViewById(ValvobexResources.getResourceId("id/valvobexRadarOverlayTitle"));
			textView.setText(thereAreText);
			overlayImageView.setImageBitmap(overlayResp.bitmap);
		}
	}

	/**
	 * Uses the smaller of the visible spans in microdegrees and returns a tenth of it; spans of
	 * 36000 and 24000 give 2400. A zero span, as before layout, yields 20000.
	 */
	private long getMapApproxSize() {
		long longSpan = mapView.getLongitudeSpan();
		long latSpan = mapView.getLatitudeSpan();

		long approxSize = Math.min(longSpan, latSpan);

		if (approxSize == 0) {
			return 20000L;
		} else {
			return approxSize / 10;
		}
	}

	/**
	 * Prefers the last GPS fix and falls back to the network fix. With neither fix, or no
	 * LocationManager, it returns null and leaves the map unchanged; otherwise it animates there
	 * at zoom 14 and returns the fix in degrees.
	 */
	private ValvobexLocation centerMap(final boolean userGenerated) {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null) {
			Location lastLocation = locationManager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
			if (lastLocation == null) {
				lastLocation = locationManager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
			}
			if (lastLocation != null) {
				// The cast truncates toward zero after scaling to microdegrees.
				int lat = (int) (lastLocation.getLatitude() * 1E6);
				int lng = (int) (lastLocation.getLongitude() * 1E6);
				final GeoPoint point = new GeoPoint(lat, lng);
				mapController.animateTo(point, new Runnable() {

					@Override
					public void run() {
						mapEverCentered = true;
						// A press on the center button does not reopen the overlay.
						if (!userGenerated) {
							displayRadarOverlay();
						}
					}
				});
				mapController.setZoom(14);

				ValvobexLocation valvobexPosition = new ValvobexLocation();
				valvobexPosition.latitude = lastLocation.getLatitude();
				valvobexPosition.longitude = lastLocation.getLongitude();

				return valvobexPosition;
			}
		}

		return null;
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * A new user gets its own overlay, unless it has no location. An already shown user has its
	 * marker rebuilt at the new location, unless its id starts with "test" or it has no location.
	 */
	private void addUser(ValvobexUser user) {
		if (user != null) {
			allUsers.add(user);
			if (!displayedUsers.containsKey(user) && user.location != null) {
				// Degrees to microdegrees, e.g. 40.7128 becomes 40712800.
				GeoPoint point = new GeoPoint((int) (user.location.latitude * 1000000),
						(int) (user.location.longitude * 1000000));
				ValvobexUserOverlayItem overlayItem = new ValvobexUserOverlayItem(ValvobexRadarActivity.this, point, user,
						markerLayout);
				ValvobexItemizedOverlay itemizedOverlay = new ValvobexItemizedOverlay(overlayItem.getDefaultMarker(),
						this);
				itemizedOverlay.addOverlay(overlayItem);
				mapOverlays.add(itemizedOverlay);

				displayedUsers.put(user, itemizedOverlay);
			} else if (!user.userId.startsWith("test") && user.location != null) {
				// Reuses the existing overlay, so mapOverlays keeps a single entry per user.
				ValvobexItemizedOverlay itemizedOverlay = displayedUsers.get(user);
				itemizedOverlay.clear();

				GeoPoint point = new GeoPoint((int) (user.location.latitude * 1000000),
						(int) (user.location.longitude * 1000000));
				ValvobexUserOverlayItem overlayItem = new ValvobexUserOverlayItem(ValvobexRadarActivity.this, point, user,
						markerLayout);
				itemizedOverlay.addOverlay(overlayItem);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child feature that reports success closes the radar too and passes RESULT_OK up.
		if (requestCode == ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs only while the activity is visible; onStop stops it.
		valvobexAgent.start(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		valvobexAgent.stop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerObserver in onCreate.
		ValvobexController.unregisterObserver(this);
	}

	public void updateMap() {
		mapView.invalidate();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-places the current user's marker at the onCreate fix each time the activity returns
		// to the front; unlike displaySelf, anonymous users are skipped.
		if (ValvobexPreferences.instance.user != null && !ValvobexPreferences.instance.user.isAnonymous()
				&& valvobexLocation != null) {
			ValvobexPreferences.instance.user.location = valvobexLocation;
			addUser(ValvobexPreferences.instance.user);
		}
	}

	@Override
	public void gotApplicationData() {
	}

	@Override
	public void gotUserData() {
		// Posted to the UI thread before redrawing, since the view must be touched there.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mapView.invalidate();
			}
		});
	}

	@Override
	public void closeButtonClicked() {
	}

	@Override
	public void onBackPressed() {
		// Back closes the overlay first and leaves the activity only on the next press.
		if (isInOverlay) {
			dismissOverlay();
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Reverts the view changes made by displayRadarOverlay and sets overlayDismissed, so later
	 * fetches do not bring the overlay back.
	 */
	private void dismissOverlay() {
		overlayDismissed = true;
		isInOverlay = false;
		findViewById(ValvobexResources.getResourceId("id/valvobexTitleRightButton")).setEnabled(true);
		findViewById(ValvobexResources.getResourceId("id/valvobexRadarOverlayLayout")).setVisibility(View.GONE);
		findViewById(ValvobexResources.getResourceId("id/valvobexRadarMapCenter")).setVisibility(View.VISIBLE);
	}

	@Override
	public void userCreated() {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The overlay bitmap is sized to the measured map, so after a rotation it is rebuilt once
		// the new layout has run; the listener removes itself to fire once.
		if (isInOverlay) {
			ViewTreeObserver treeObserver = mapView.getViewTreeObserver();
			treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					displayRadarOverlay();
					mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
		}
	}
}

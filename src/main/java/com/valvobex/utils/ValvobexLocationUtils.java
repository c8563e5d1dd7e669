/*
 * Static location helpers: a permission check that either fine or coarse access satisfies, a
 * lookup that compares the cached fix of each enabled provider and keeps the newest, and a flat
 * distance between E6 map coordinates.
 */
package com.valvobex.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.maps.GeoPoint;
import com.valvobex.api.ValvobexLocation;

public class ValvobexLocationUtils {

	public static boolean hasLocationPermissions(Context context) {
		return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * The newest last known position of any provider, or null when there is none or no permission.
	 */
	public static ValvobexLocation getCurrentLocation(Context context) {
		if (!hasLocationPermissions(context))
			return null;
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null)
			return null;
		Location best = null;
		// getProviders(true) lists only enabled providers, and no fresh fix is requested, so the
		// result may be old.
		for (String provider : manager.getProviders(true)) {
			Location location;
			try {
				location = manager.getLastKnownLocation(provider);
			} catch (SecurityException e) {
				continue;
			}
			// The newest fix wins by time, whatever its accuracy.
			if (location != null && (best == null || location.getTime() > best.getTime()))
				best = location;
		}
		if (best == null)
			return null;
		ValvobexLocation location = new ValvobexLocation();
		location.longitude = best.getLongitude();
		location.latitude = best.getLatitude();
		return location;
	}

	/**
	 * The straight-line distance between two map points, in degrees.
	 */
	public static double calculateDistance(GeoPoint point1, GeoPoint point2) {
		// E6 values are microdegrees: differences of 3,000,000 and 4,000,000 give 3.0 and 4.0, so
		// the distance is 5.0. The int subtraction cannot overflow, because differences stay
		// within 360,000,000.
		double latitude = (point1.getLatitudeE6() - point2.getLatitudeE6()) / 1000000.0;
		double longitude = (point1.getLongitudeE6() - point2.getLongitudeE6()) / 1000000.0;
		return Math.sqrt(latitude * latitude + longitude * longitude);
	}
}

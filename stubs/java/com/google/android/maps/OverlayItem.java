// Stand-in for Google Maps v1 OverlayItem: a point with an optional marker of its own.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	private final GeoPoint point;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		// Title and snippet are dropped, unlike the library.
		this.point = point;
	}

	public GeoPoint getPoint() {
		return point;
	}

	/**
	 * The item's own marker for the given state, or null to use the overlay's default marker.
	 */
	public Drawable getMarker(int stateBitset) {
		return null;
	}
}

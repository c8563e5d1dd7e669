// Stand-in for Google Maps v1 OverlayItem: a point with a title, a snippet and an optional marker.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	protected final GeoPoint mPoint;
	protected final String mTitle;
	protected final String mSnippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	/**
	 * The item's own marker for the given state, or null to use the overlay's default marker.
	 */
	public Drawable getMarker(int stateBitset) {
		return null;
	}
}

// Stand-in for Google Maps v1 ItemizedOverlay: draws a marker per item and reports which one is tapped.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Reads the items through createItem; call it after every change of the items.
	 */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	/**
	 * Anchors the marker's bottom centre on the point.
	 */
	protected static Drawable boundCenterBottom(Drawable marker) {
		marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight(), marker.getIntrinsicWidth() / 2, 0);
		return marker;
	}

	private Drawable getMarker(Item item) {
		Drawable marker = item.getMarker(0);
		return marker != null ? marker : defaultMarker;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The library draws marker shadows in this pass; the stub draws none.
		if (shadow) {
			return;
		}
		Point pixels = new Point();
		for (Item item : items) {
			Drawable marker = getMarker(item);
			if (marker == null) {
				continue;
			}
			mapView.getProjection().toPixels(item.getPoint(), pixels);
			canvas.save();
			canvas.translate(pixels.x, pixels.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * Hands a tap inside an item's marker, the last drawn first, to onTap(int).
	 */
	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		Point tap = mapView.getProjection().toPixels(point, null);
		Point pixels = new Point();
		for (int i = items.size() - 1; i >= 0; i--) {
			Drawable marker = getMarker(items.get(i));
			if (marker == null) {
				continue;
			}
			mapView.getProjection().toPixels(items.get(i).getPoint(), pixels);
			Rect bounds = marker.getBounds();
			if (bounds.contains(tap.x - pixels.x, tap.y - pixels.y)) {
				return onTap(i);
			}
		}
		return false;
	}

	protected boolean onTap(int index) {
		return false;
	}
}

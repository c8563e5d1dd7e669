// Stand-in for Google Maps v1 MapView: no tiles, its overlays drawn on a plain background, panned by dragging.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A flat projection: at a zoom level each pixel is the same number of degrees, both ways.
 */
public class MapView extends ViewGroup {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private int centerLatitudeE6;
	private int centerLongitudeE6;
	private int zoomLevel = 1;
	private float lastX, lastY;
	private boolean moved;

	private final Projection projection = new Projection() {
		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			double e6PerPixel = getE6PerPixel();
			// The library projects by Mercator, so latitude pixels stretch toward the poles; this
			// stub does not.
			out.x = (int) Math.round(getWidth() / 2.0 + (in.getLongitudeE6() - centerLongitudeE6) / e6PerPixel);
			out.y = (int) Math.round(getHeight() / 2.0 - (in.getLatitudeE6() - centerLatitudeE6) / e6PerPixel);
			return out;
		}
	};

	public MapView(Context context, String apiKey) {
		// The API key is ignored here.
		super(context);
		setWillNotDraw(false);
	}

	/**
	 * Microdegrees per pixel: the world's 360 degrees over 256 pixels at zoom 0, halved each level.
	 */
	private double getE6PerPixel() {
		return 360000000.0 / (256.0 * (1L << zoomLevel));
	}

	private GeoPoint fromPixels(float x, float y) {
		double e6PerPixel = getE6PerPixel();
		return new GeoPoint((int) (centerLatitudeE6 - (y - getHeight() / 2.0) * e6PerPixel),
				(int) (centerLongitudeE6 + (x - getWidth() / 2.0) * e6PerPixel));
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public GeoPoint getMapCenter() {
		return new GeoPoint(centerLatitudeE6, centerLongitudeE6);
	}

	public int getLatitudeSpan() {
		return (int) (getHeight() * getE6PerPixel());
	}

	public int getLongitudeSpan() {
		return (int) (getWidth() * getE6PerPixel());
	}

	void setCenter(GeoPoint point) {
		centerLatitudeE6 = point.getLatitudeE6();
		centerLongitudeE6 = point.getLongitudeE6();
		invalidate();
	}

	int setZoom(int zoomLevel) {
		this.zoomLevel = Math.max(1, Math.min(21, zoomLevel));
		invalidate();
		return this.zoomLevel;
	}

	/**
	 * Child views are never laid out here, unlike the library's MapView, which places them by
	 * their layout parameters.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xE8, 0xEE, 0xE0));
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false);
		}
	}

	/**
	 * A drag moves the centre with the finger; a touch that does not move is a tap, offered to the
	 * overlays from the top one down.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			moved = false;
			lastX = event.getX();
			lastY = event.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			double e6PerPixel = getE6PerPixel();
			centerLongitudeE6 -= (int) ((event.getX() - lastX) * e6PerPixel);
			centerLatitudeE6 += (int) ((event.getY() - lastY) * e6PerPixel);
			moved = moved || event.getX() != lastX || event.getY() != lastY;
			lastX = event.getX();
			lastY = event.getY();
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			if (!moved) {
				GeoPoint point = fromPixels(event.getX(), event.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(point, this)) {
						break;
					}
				}
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}

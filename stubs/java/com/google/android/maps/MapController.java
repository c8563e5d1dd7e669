// Stand-in for Google Maps v1 MapController: moves and zooms the map at once.
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Centres the map on the point; the runnable runs on the UI thread once that is done.
	 */
	public void animateTo(GeoPoint point, Runnable runnable) {
		mapView.setCenter(point);
		if (runnable != null) {
			mapView.post(runnable);
		}
	}

	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}
}

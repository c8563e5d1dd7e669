// Stand-in for Google Maps v1 Projection: map points to screen pixels.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	Point toPixels(GeoPoint in, Point out);
}

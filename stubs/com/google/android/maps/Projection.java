// Stand-in for the Google Maps API v1 add-on (com.google.android.maps), which is not served:
// converts between screen pixels of a MapView and GeoPoints (MapView gives a linear one).
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	GeoPoint fromPixels(int x, int y);

	Point toPixels(GeoPoint in, Point out);
}

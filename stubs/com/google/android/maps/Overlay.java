// Stand-in for the Google Maps API v1 add-on (com.google.android.maps), which is not served:
// a layer a MapView draws (shadow pass, then normal pass) and offers taps to.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** True when the tap was handled; MapView then stops offering it to the overlays below. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}

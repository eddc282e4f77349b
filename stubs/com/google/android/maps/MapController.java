// Stand-in for the Google Maps API v1 add-on (com.google.android.maps), which is not served:
// moves and zooms its MapView.
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.setState(point, mapView.latSpanE6, mapView.lonSpanE6);
	}

	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mapView.setState(mapView.center, latSpanE6, lonSpanE6);
	}

	/** One level out doubles both spans; false when the whole world is already shown. */
	public boolean zoomOut() {
		if (mapView.latSpanE6 >= MapView.MAX_LAT_SPAN && mapView.lonSpanE6 >= MapView.MAX_LON_SPAN) {
			return false;
		}
		mapView.setState(mapView.center, 2 * mapView.latSpanE6, 2 * mapView.lonSpanE6);
		return true;
	}
}

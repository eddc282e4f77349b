// Stand-in for the Google Maps API v1 add-on (com.google.android.maps), which is not served:
// once enabled, draws the user's position, the latest last-known fix of the enabled location
// providers, read at each draw (no listener is registered).
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;

public class MyLocationOverlay extends Overlay {
	private final LocationManager locationManager;
	private boolean enabled = false;

	public MyLocationOverlay(Context context, MapView mapView) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** True if a location provider is enabled. */
	public boolean enableMyLocation() {
		enabled = true;
		return !locationManager.getProviders(true).isEmpty();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (!enabled || shadow) {
			return;
		}
		Location fix = null;
		try {
			for (String provider : locationManager.getProviders(true)) {
				Location l = locationManager.getLastKnownLocation(provider);
				if (l != null && (fix == null || l.getTime() > fix.getTime())) {
					fix = l;
				}
			}
		} catch (SecurityException e) {
			return;
		}
		if (fix != null) {
			drawMyLocation(canvas, mapView, fix,
					new GeoPoint((int) (fix.getLatitude() * 1E6), (int) (fix.getLongitude() * 1E6)), fix.getTime());
		}
	}

	/** A blue dot at the position. */
	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
		Point p = mapView.getProjection().toPixels(myLocation, null);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLUE);
		canvas.drawCircle(p.x, p.y, 6 * mapView.getResources().getDisplayMetrics().density, paint);
	}
}

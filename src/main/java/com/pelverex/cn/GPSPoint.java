package com.pelverex.cn;

import com.google.android.maps.GeoPoint;

/**
 * Point géographique en degrés décimaux, convertible en GeoPoint (micro-degrés).
 */
public class GPSPoint extends com.fenlador.commons.GPSPoint {

	public GPSPoint(double latitude, double longitude) {
		super(latitude, longitude);
	}

	public GPSPoint(GeoPoint point) {
		super(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6);
	}

	/**
	 * Micro-degrés tronqués vers zéro, comme partout ailleurs dans l'application.
	 */
	public GeoPoint getGeoPoint() {
		return new GeoPoint((int) (getLatitude() * 1E6), (int) (getLongitude() * 1E6));
	}
}

package com.pelverex.cn;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.List;

/**
 * Route of a tour on the map: a line through the added points, in their order.
 */
public class RouteMapOverlay extends Overlay {

	private final List<GeoPoint> points = new ArrayList<GeoPoint>();
	private final Paint pinceau = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RouteMapOverlay() {
		pinceau.setStyle(Paint.Style.STROKE);
		pinceau.setStrokeJoin(Paint.Join.ROUND);
		pinceau.setStrokeCap(Paint.Cap.ROUND);
		pinceau.setColor(0xC02060E0);
	}

	public void addPoint(GeoPoint point) {
		points.add(point);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || points.size() < 2) {
			return;
		}
		Projection projection = mapView.getProjection();
		Path chemin = new Path();
		Point p = new Point();
		for (int i = 0; i < points.size(); i++) {
			projection.toPixels(points.get(i), p);
			if (i == 0) {
				chemin.moveTo(p.x, p.y);
			} else {
				chemin.lineTo(p.x, p.y);
			}
		}
		pinceau.setStrokeWidth(4 * mapView.getResources().getDisplayMetrics().density);
		canvas.drawPath(chemin, pinceau);
	}

	/**
	 * Decodes an encoded polyline (overview_polyline.points of a route in the tour's JSON trace).
	 * Each point is a latitude then a longitude delta from the previous point, in 1E-5 degrees:
	 * the delta is shifted left by one (inverted when negative), cut into 5-bit groups from the
	 * lowest, each group but the last ORed with 0x20, and 63 is added to each.
	 * For example "_p~iF~ps|U" gives (38.5, -120.2). A string cut short throws.
	 */
	public static List<GeoPoint> decodePoly(String encoded) {
		List<GeoPoint> poly = new ArrayList<GeoPoint>();
		int[] coordonnees = new int[2];
		int index = 0;
		while (index < encoded.length()) {
			for (int c = 0; c < 2; c++) {
				int b;
				int shift = 0;
				int result = 0;
				do {
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				coordonnees[c] += ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
			}
			// 1E-5 degrees to microdegrees.
			poly.add(new GeoPoint(coordonnees[0] * 10, coordonnees[1] * 10));
		}
		return poly;
	}
}

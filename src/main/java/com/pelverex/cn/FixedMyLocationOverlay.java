package com.pelverex.cn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Projection;

/**
 * User location overlay that draws its own marker instead of the built-in one: a translucent
 * circle the size of the fix accuracy, and a blue dot ringed with white at the position.
 */
public class FixedMyLocationOverlay extends MyLocationOverlay {

	/** Metres in one degree of latitude. */
	private static final double METRES_PAR_DEGRE = 111320;

	private final Paint pinceau = new Paint(Paint.ANTI_ALIAS_FLAG);

	public FixedMyLocationOverlay(Context context, MapView mapView) {
		super(context, mapView);
		pinceau.setStyle(Paint.Style.FILL);
	}

	@Override
	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
		Projection projection = mapView.getProjection();
		Point centre = projection.toPixels(myLocation, null);
		// The accuracy radius in pixels is the height of the same distance northwards.
		int precisionE6 = (int)(lastFix.getAccuracy() / METRES_PAR_DEGRE * 1E6);
		Point bord = projection.toPixels(new GeoPoint(myLocation.getLatitudeE6() + precisionE6, myLocation.getLongitudeE6()), null);
		float density = mapView.getResources().getDisplayMetrics().density;

		pinceau.setColor(0x332060E0);
		canvas.drawCircle(centre.x, centre.y, Math.abs(centre.y - bord.y), pinceau);
		pinceau.setColor(Color.WHITE);
		canvas.drawCircle(centre.x, centre.y, 7 * density, pinceau);
		pinceau.setColor(0xFF2060E0);
		canvas.drawCircle(centre.x, centre.y, 5 * density, pinceau);
	}
}

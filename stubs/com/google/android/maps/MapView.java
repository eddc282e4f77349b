// Stand-in for the Google Maps API v1 add-on (com.google.android.maps), which is not served.
// It shows no map tiles: it keeps a centre and the latitude/longitude spans on screen, projects
// linearly between them and its pixels, lays out its children at their GeoPoint
// (MapView.LayoutParams), draws its overlays under the children and offers each tap to them.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	static final int MAX_LAT_SPAN = 180000000;
	static final int MAX_LON_SPAN = 360000000;

	GeoPoint center = new GeoPoint(0, 0);
	int latSpanE6 = MAX_LAT_SPAN;
	int lonSpanE6 = MAX_LON_SPAN;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);

	/** Linear: the top edge is centre + latSpan/2, the left edge centre - lonSpan/2. */
	private final Projection projection = new Projection() {
		public GeoPoint fromPixels(int x, int y) {
			long w = Math.max(getWidth(), 1);
			long h = Math.max(getHeight(), 1);
			return new GeoPoint((int) (top() - latSpanE6 * (long) y / h), (int) (left() + lonSpanE6 * (long) x / w));
		}

		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			out.set((int) ((in.getLongitudeE6() - left()) * getWidth() / lonSpanE6),
					(int) ((top() - in.getLatitudeE6()) * getHeight() / latSpanE6));
			return out;
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private long top() {
		return (long) center.getLatitudeE6() + latSpanE6 / 2;
	}

	private long left() {
		return (long) center.getLongitudeE6() - lonSpanE6 / 2;
	}

	/** Spans are kept between 1 and the whole world. */
	void setState(GeoPoint newCenter, int newLatSpanE6, int newLonSpanE6) {
		center = newCenter;
		latSpanE6 = Math.max(1, Math.min(newLatSpanE6, MAX_LAT_SPAN));
		lonSpanE6 = Math.max(1, Math.min(newLonSpanE6, MAX_LON_SPAN));
		requestLayout();
		invalidate();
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

	/** Span on screen; until the view has a size nothing is on screen: 0 by 360 degrees. */
	public int getLatitudeSpan() {
		return (getWidth() == 0 || getHeight() == 0) ? 0 : latSpanE6;
	}

	public int getLongitudeSpan() {
		return (getWidth() == 0 || getHeight() == 0) ? MAX_LON_SPAN : lonSpanE6;
	}

	/** The stand-in has no on-screen zoom controls. */
	public void setBuiltInZoomControls(boolean on) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	/** A child is placed at its point's pixel plus (x, y), the point at its alignment side. */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int x = 0;
			int y = 0;
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				projection.toPixels(lp.point, p);
				x = p.x + lp.x;
				y = p.y + lp.y;
				int horizontal = lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
				int vertical = lp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
				x -= (horizontal == Gravity.CENTER_HORIZONTAL) ? w / 2 : (horizontal == Gravity.RIGHT) ? w : 0;
				y -= (vertical == Gravity.CENTER_VERTICAL) ? h / 2 : (vertical == Gravity.BOTTOM) ? h : 0;
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, true);
		}
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	/** A tap goes to the overlays from the top one down, until one handles it. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = projection.fromPixels((int) event.getX(), (int) event.getY());
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(p, this)) {
					break;
				}
			}
		}
		return true;
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		final GeoPoint point;
		final int x;
		final int y;
		final int alignment;

		/** alignment: Gravity bits telling which side of the child sits on the point. */
		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
			super(width, height);
			this.point = point;
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}
	}
}

package com.pelverex.cn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fenlador.commons.Polygon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Affiche une image centrée et ajustée à la vue, et signale au délégué les polygones (en pixels de
 * l'image) touchés. Un point p de l'image est dessiné en p * coeffDensity * scale + min.
 */
public class ImageViewWithClickablePolygons extends View {

	public interface ImageViewWithClickablePolygonsDelegate {
		void didSelectPolygons(ImageViewWithClickablePolygons imageView, ArrayList<Integer> regions);
		void performAdditionalDrawing(ImageViewWithClickablePolygons imageView, Canvas canvas, Img image);
	}

	/**
	 * Placement de l'image dans la vue.
	 */
	public static class Img {
		private float coeffDensity;
		private float scaleX;
		private float scaleY;
		private float minX;
		private float minY;

		public float getCoeffDensity() {
			return coeffDensity;
		}

		public float getScaleX() {
			return scaleX;
		}

		public float getScaleY() {
			return scaleY;
		}

		public float getMinX() {
			return minX;
		}

		public float getMinY() {
			return minY;
		}
	}

	private HashMap<Integer, Polygon> polygons = new HashMap<Integer, Polygon>();
	private ImageViewWithClickablePolygonsDelegate delegate = null;
	private Drawable drawable = null;
	private Img img = null;
	private boolean loaded = false;

	public ImageViewWithClickablePolygons(Context context) {
		super(context);
	}

	public ImageViewWithClickablePolygons(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageViewWithClickablePolygons(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPolygons(HashMap<Integer, Polygon> polygons) {
		this.polygons = polygons;
	}

	public void setDelegate(ImageViewWithClickablePolygonsDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * coeffDensity = densité de l'écran / densité de l'image ; l'image est ajustée (sans
	 * déformation) et centrée dans viewWidth x viewHeight.
	 */
	public void prepareView(Context ctx, Drawable drawable, int densityDrawable, int viewHeight, int viewWidth) {
		this.drawable = drawable;
		float width = drawable.getIntrinsicWidth();
		float height = drawable.getIntrinsicHeight();
		float scale = Math.min(viewWidth / width, viewHeight / height);

		img = new Img();
		img.coeffDensity = (float) ctx.getResources().getDisplayMetrics().densityDpi / densityDrawable;
		img.scaleX = scale;
		img.scaleY = scale;
		img.minX = (viewWidth - width * scale) / 2;
		img.minY = (viewHeight - height * scale) / 2;
		drawable.setBounds((int) img.minX, (int) img.minY, (int) (img.minX + width * scale), (int) (img.minY + height * scale));
	}

	public void loadImages(Context ctx) {
		loaded = true;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!loaded || img == null)
			return;
		drawable.draw(canvas);
		if (delegate != null)
			delegate.performAdditionalDrawing(this, canvas, img);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!loaded || img == null)
			return super.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_UP) {
			int x = (int) ((event.getX() - img.minX) / (img.coeffDensity * img.scaleX));
			int y = (int) ((event.getY() - img.minY) / (img.coeffDensity * img.scaleY));
			ArrayList<Integer> regions = new ArrayList<Integer>();
			for (Integer id : polygons.keySet()) {
				if (polygons.get(id).contains(x, y))
					regions.add(id);
			}
			Collections.sort(regions);
			if (delegate != null)
				delegate.didSelectPolygons(this, regions);
		}
		return true;
	}
}

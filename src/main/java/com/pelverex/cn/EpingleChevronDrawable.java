/*
 * Wraps another drawable and paints a small filled right triangle in a chosen colour over it,
 * placed from the wrapped drawable's intrinsic size and the screen density. draw always paints the
 * wrapped drawable, then adds the triangle unless the shadow flag is set, so a caller can raise
 * the flag to get the plain pin for a shadow pass. Alpha and colour filter go to both the wrapped
 * drawable and the triangle's paint.
 */
package com.pelverex.cn;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

public class EpingleChevronDrawable extends Drawable {
	protected Drawable epingle = null;
	protected Paint paint = null;
	protected int chevronColor = 0xff00ff00; // vert
	protected CNMapActivity ctx = null;
	
	/**
	 * When true, draw paints only the wrapped drawable; callers switch it with
	 * setEnTrainDessinerOmbre.
	 */
	protected boolean enTrainDessinerOmbre = false;
	
	public EpingleChevronDrawable(Drawable epingle, int chevronColor, CNMapActivity ctx) {
		this.epingle = epingle;
		this.chevronColor = chevronColor;
		this.ctx = ctx;
		
		// initialisation du pinceau qui sera utilise pour dessiner le chevron
		paint = new Paint();
		paint.setColor(chevronColor);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		// Bounds are copied once here, so later changes to the wrapped drawable's bounds are not
		// followed.
		setBounds(epingle.getBounds());
	}
	
	@Override
	public void draw(Canvas canvas) {
		// The pin is drawn first so the triangle lands on top of it.
		epingle.draw(canvas);
		if(!isEnTrainDessinerOmbre()) {
			drawChevron(canvas);
		}
	}
	
	protected void drawChevron(Canvas canvas) {
		int w = epingle.getIntrinsicWidth();
		int h = epingle.getIntrinsicHeight();
		
		double coeff_density =  1 ;
		// facteur d'echelle selon la densite de l'ecran
		int densityScreen = ctx.getResources().getDisplayMetrics().densityDpi;

		// densityDpi maps 120 to 0.75, 160 to 1, 240 to 1.5, and any other value to 2.
		if (densityScreen == 120)
			coeff_density = 0.75;
		else if (densityScreen == 240)
			coeff_density = 1.5;
		else if (densityScreen == 160)
			coeff_density = 1;
		else 
			coeff_density = 2;
		Path path = new Path();
		path.setFillType(Path.FillType.EVEN_ODD);
		
		// -w / 2 is integer division before scaling: w=40, h=60 at 240 dpi gives origineX =
		// (int)(-20*1.5+2) = -28 and origineY = (int)(-90+2) = -88.
		int origineX = (int) (- w / 2 * coeff_density +2);
		int origineY = (int) (- h * coeff_density +2);
		path.moveTo( origineX,origineY);
		// The legs are a fixed 20 pixels, not scaled by coeff_density: right from the origin, then
		// down-left to 20 below it.
		path.lineTo( origineX + 20,origineY);
		path.lineTo( origineX,origineY + 20);
		path.lineTo(origineX,origineY);
		path.close();
		canvas.drawPath(path, paint);
	}

	@Override
	public int getOpacity() {
		return epingle.getOpacity();
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		epingle.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
		epingle.setColorFilter(cf);
	}

	public void setEnTrainDessinerOmbre(boolean value) {
		this.enTrainDessinerOmbre = value;
	}
	public boolean isEnTrainDessinerOmbre() {
		return enTrainDessinerOmbre;
	}
}

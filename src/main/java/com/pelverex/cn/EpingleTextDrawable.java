/*
 * Wraps another drawable and draws a centred white bold label with a black drop shadow above the
 * canvas origin. draw always paints the wrapped drawable, then the text unless the shadow flag is
 * set, so the caller can raise the flag for a shadow pass. Alpha and colour filter reach both the
 * wrapped drawable and the text paint.
 */
package com.pelverex.cn;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public class EpingleTextDrawable extends Drawable {
	protected Drawable epingle = null;
	protected Paint paint = null;
	protected String texte = "";
	protected CNMapActivity ctx = null;
	
	protected boolean enTrainDessinerOmbre = false;
	
	public EpingleTextDrawable(Drawable epingle, String texte, CNMapActivity ctx) {
		this.epingle = epingle;
		this.texte = texte;
		this.ctx = ctx;
		
		// initialisation du pinceau qui sera utilise pour dessiner le texte
		paint = new Paint();
		// The size set next is 17 in unit 2, which TypedValue defines as scaled pixels, so it
		// follows density and the user's font scale.
		paint.setColor(0xffffffff);
		
		// application du facteur d'echelle au texte
		paint.setTextSize(TypedValue.applyDimension(2, 17, ctx.getResources().getDisplayMetrics()));

		paint.setAntiAlias(true);
		paint.setFakeBoldText(true);
		paint.setShadowLayer(1.2f, 1.2f, 1.2f, 0xff000000);
		// Centre alignment makes x = 0 in draw the middle of the text.
		paint.setTextAlign(Paint.Align.CENTER);
		
		setBounds(epingle.getBounds());
	}
	
	@Override
	public void draw(Canvas canvas) {
		// Half the intrinsic height; multiplying before dividing keeps integer precision: height
		// 64 gives h=32, 32*-80/128 = -20, a baseline 20 pixels above the origin.
		int h = epingle.getIntrinsicHeight() / 2;
		epingle.draw(canvas);
		if(!isEnTrainDessinerOmbre()) {
			canvas.drawText(texte, 0, h * -80 / 128, paint);
		}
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

/*
 * Draws a diagonal corner ribbon in place of normal TextView content: a thick dark gray band and a
 * thin colored stripe across the top-left corner, then texte rotated along them. onDraw does not
 * call the superclass, so only what it paints appears. setTexte only stores the string and
 * requests no redraw, so it must be set before the view draws.
 */
package com.pelverex.cn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

public class BandeauView extends TextView {
	
	protected String texte = "";

	public BandeauView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BandeauView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BandeauView(Context context) {
		super(context);
	}
	
	public String getTexte() {
		return texte;
	}

	public void setTexte(String texte) {
		this.texte = texte;
	}

	@Override
    public void onDraw(Canvas canvas) {
		DisplayMetrics dm = this.getContext().getResources().getDisplayMetrics();
		
        Paint paint = new Paint();
        paint.setColor(Color.DKGRAY);
        
        // Both lines run from (-10dp, 48dp) to (48dp, -10dp), a 45° diagonal starting outside the
        // view so the corner is cut cleanly; this band is 15dp wide.
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,15,dm));
        canvas.drawLine(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,-10,dm),
        		TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,48,dm),
        		TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,48,dm),
        		TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,-10,dm),
        		paint);
        paint.setColor(Color.parseColor("#90ff00"));
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,2,dm));
        // The thin stripe lies on x+y=44dp against the band's x+y=38dp, about 4.2dp further out,
        // so it sits inside the band's 7.5dp half-width.
        canvas.drawLine(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,-10,dm),
        		TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,54,dm),
        		TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,54,dm),
        		TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,-10,dm),
        		paint);
        
        // A null texte still draws the ribbon, only without text.
        if (texte != null) { 
	        // 315° is a 45° counterclockwise turn around (20dp, 20dp), so the centered text rises
	        // left to right along the band.
	        int rotationdg = 315;
	        int fontsizesp = 10;
	        int posxdp = 20;
	        int posydp = 20;
	        Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
	        paint2.setTextAlign(Paint.Align.CENTER);
	        paint2.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,fontsizesp,dm));
	        paint2.setColor(Color.WHITE);
	        // save and restore keep the rotation from affecting later drawing on the same canvas.
	        canvas.save();
	        canvas.rotate(rotationdg,TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,posxdp,dm),TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,posydp,dm));
	        canvas.drawText(texte,TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,posxdp,dm),TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,posydp,dm),paint2);
	        canvas.restore();
        }
    }

}

package com.fenlador.commons;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.IOException;

public class BitmapUtils {

	/**
	 * Retourne une bitmap d'une certaine taille et contenant un motif et fait avec un motif
	 * 
	 * @param pattern : le motif
	 * @param width : la largeur
	 * @param height : la hauteur 
	 */
	public static final Bitmap createBitmapWithPattern(Bitmap pattern, int width, int height) {
		return( createBitmapWithPattern(pattern, width, height, false, null));
	}

    /**
     * Crée une bitmap à partir d'une data URI
     * 
     * @param uri
     * @return
     */
    public static final Bitmap createBitmapFromDataUri(Uri uri) throws IOException {
        String strUri = uri.toString();
        // Everything after the first comma is decoded, e.g. the payload of
        // "data:image/png;base64,<payload>". With no comma, indexOf gives -1 and the whole string
        // is decoded. decodeByteArray returns null if the bytes are not an image.
        byte[] data = Base64.decode(strUri.substring(strUri.indexOf(",") + 1));
        return(BitmapFactory.decodeByteArray(data, 0, data.length));
    }
    
	/**
	 * Retourne une bitmap d'une certaine taille et contenant un motif et fait avec un motif
	 * 
	 * @param pattern : le motif
	 * @param width : la largeur
	 * @param height : la hauteur 
	 */
	@SuppressLint("NewApi")
	public static final Bitmap createBitmapWithPattern(Bitmap pattern, int width, int height, boolean centered, DisplayMetrics dm) {
	    Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
	    
		Bitmap result = null;
		
		// From API 17 the bitmap carries the density and sizes stay as given. Otherwise sizes are
		// multiplied by density, e.g. 100 at 2.0 gives 200 pixels.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && dm != null) {
			result = Bitmap.createBitmap(dm, width, height, bitmapConfig);
		}
		else {
			if (dm != null) {
				// Ajustement de la taille en fonction de la densité
				width = (int)((float)width * dm.density);
				height = (int)((float)height * dm.density);
			}
			
			result = Bitmap.createBitmap(width, height, bitmapConfig);
		}
		
		Paint p = new Paint();
		
		int patternWidth = pattern.getWidth();
		int patternHeight = pattern.getHeight();
		Canvas canvas = new Canvas(result);
		
		int xstart = 0;
		int ystart = 0;
		
		// Centrage du motif
		if (centered == true) {
		    // Centers one tile, then steps back whole tiles until the start is at or left of 0.
		    // Example: width 100, tile 30 gives 35, then 5, then -25. The pattern must be at least
		    // 1x1.
		    xstart = (width / 2) - (patternWidth / 2);
		    ystart = (height / 2) - (patternHeight / 2);
		    
		    // On replace correctement le point de départ
	        while (xstart > 0) {
	            xstart -= patternWidth;
	        }
	        while (ystart > 0) {
                ystart -= patternHeight;
            }
		}
		
		// The bounds add one tile so the last, partly visible row and column are drawn.
		for (int line=ystart ; line < height + patternHeight ; line += patternHeight) {
			for (int col=xstart ; col < width + patternWidth ; col += patternWidth) {
				canvas.drawBitmap(pattern, col, line, p);
			}
		}
		
		return( result );
	}
	
	/**
	 * Retourne une bitmap d'une certaine taille et contenant le motif de l'image originale adapté à la taille demandée
	 * 
	 * @param original
	 * @param width
	 * @param height
	 * @return
	 */
	public static final Bitmap createBitmapScaled(Bitmap original, int width, int height) {
	    Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
	    
		Bitmap result = Bitmap.createBitmap(width, height, bitmapConfig);
		
		Paint p = new Paint();
		Rect dest = new Rect(0, 0, width, height);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(original, null, dest, p);
		
		return( result );
	}
	
	/**
	 * Retourne un drawable pour un fond de gradient entre deux points exprimés en proportion de la taille
	 * 
	 * @param x1Percent
	 * @param y1Percent
	 * @param x2Percent
	 * @param y2Percent
	 * @param colors
	 * @param positionsPercent
	 * @return
	 */
	public static PaintDrawable createBackgroundDrawableWithGradient(final float x1Percent, final float y1Percent, final float x2Percent, final float y2Percent, final int[] colors, final float[] positionsPercent) {
		ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
			@Override
			public Shader resize(int width, int height) {
				// Called with the drawable's size. With width 200, x from 0 to 1 runs from 0 to
				// 199. colors needs at least two entries.
				LinearGradient lg = new LinearGradient(width * x1Percent, height * y1Percent, (width - 1) * x2Percent, (height - 1) * y2Percent, colors, positionsPercent, Shader.TileMode.CLAMP);
				return( lg );
			}
		};
		
		PaintDrawable drawable = new PaintDrawable();
		drawable.setShape(new RectShape());
		drawable.setShaderFactory(sf);
		
		return (drawable);
	}
	
	/**
	 * Retourne un drawable pour un fond de gradient selon un angle
	 * 
	 * @param angle
	 *          Angle en degré
	 * @param colors
	 * @param positionsPercent
	 * @return
	 */
	public static PaintDrawable createBackgroundDrawableWithGradient(int angle, final int[] colors, float[] positionsPercent) {
		// Conversion en radian
		double angleRad = (double) (angle % 360) * Math.PI / 180;

		// Calcul du déplacement du point sur le cercle unitaire
		double tmp = Math.PI - angleRad;
		// Start and end are opposite points on the unit circle, clamped and rounded to 0 or 1.
		// Angle 0 gives (0,0) to (1,0), 45 gives (0,1) to (1,0), and 90 gives (0,1) to (0,0).
		double x1 = Math.cos(tmp);
		double y1 = Math.sin(tmp);

		// Point diamétralement opposé sur le cercle unitaire
		tmp = (2 * Math.PI) - angleRad;
		double x2 = Math.cos(tmp);
		double y2 = Math.sin(tmp);

		// Les valeurs négatives ou quasi nulles sont ramenées à 0
		double eps = Math.pow(2, -52);
		// eps catches results like sin(PI), which is about 1.2e-16 rather than 0.
		if (x1 <= 0 || Math.abs(x1) <= eps) {
			x1 = 0;
		}
		if (y1 <= 0 || Math.abs(y1) <= eps) {
			y1 = 0;
		}
		if (x2 <= 0 || Math.abs(x2) <= eps) {
			x2 = 0;
		}
		if (y2 <= 0 || Math.abs(y2) <= eps) {
			y2 = 0;
		}

		return (createBackgroundDrawableWithGradient((int) Math.round(x1), (int) Math.round(y1), (int) Math.round(x2), (int) Math.round(y2), colors, positionsPercent));
	}
	
	public static int darkenOrEnlightColor(int color, float darken) {
	    return( darkenOrEnlightColor(color, darken, 255));
	}
	
	/**
	 * Assombrit ou Eclaircit une couleur en fonction du facteur darken
	 * 
	 * @param color
	 * @param darken A 1 : aucun changement - A 0 : noir - Au-delà de 1 : plus clair
	 * @return
	 */
	public static int darkenOrEnlightColor(int color, float darken, int alpha) {
        float hsv[] = new float[3];
        Color.colorToHSV(color, hsv);
        // The value is scaled, then clamped to 0..1, e.g. 0.8 × 1.5 = 1.2 becomes 1. The color's
        // own alpha is replaced by the alpha argument.
        hsv[2] *= darken;
        
        // Limitation des bornes ...
        if (hsv[2] < 0) {
            hsv[2] = 0;
        }
        if (hsv[2] > 1) {
            hsv[2] = 1;
        }
        
        return(Color.HSVToColor(alpha, hsv));
    }
}

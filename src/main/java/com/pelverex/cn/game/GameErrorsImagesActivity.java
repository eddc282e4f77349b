/*
 * Runs a find-the-regions game: the game's background bytes are decoded into a high-density
 * bitmap, and each answer polygon is numbered by its place in the answer list. Both are handed to
 * a polygon-aware image view once that view has a nonzero size. The view reports taps through
 * didSelectPolygons, which records each newly hit region once. When every region has been found,
 * it sets result 1, plays the win sound and shows the final alert. The view calls back into
 * performAdditionalDrawing, which draws a red oval around every found region, so the found-id list
 * is shared between tap handling and drawing.
 */
package com.pelverex.cn.game;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.pelverex.cn.ImageViewWithClickablePolygons;
import com.pelverex.cn.R;
import com.pelverex.cn.wrd;
import com.fenlador.commons.Polygon;

import java.util.ArrayList;
import java.util.HashMap;

public class GameErrorsImagesActivity extends GameActivity implements View.OnClickListener, ImageViewWithClickablePolygons.ImageViewWithClickablePolygonsDelegate {
	
	protected ImageViewWithClickablePolygons imageView = null;
	protected Handler handler = null;
	protected Paint paintMarqueur = null;
	
	protected String question = null;
	protected Object sonQuestion = null;
	protected Drawable drawable = null;
	protected HashMap<Integer, Polygon> polygones = null;
	/**
	 * Ids of found regions in the order they were tapped; didSelectPolygons checks contains before
	 * adding, so an id appears at most once.
	 */
	protected ArrayList<Integer> polygonesCliques = new ArrayList<Integer>();
	protected int densityDrawable = 0; 
	
	protected GameErrorsImages jeuErreurs = null; 
	
	@SuppressLint("UseSparseArrays")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.jeu_erreurimages);
		
		jeuErreurs = (GameErrorsImages) jeu; 
		
		Bitmap bmp = BitmapFactory.decodeByteArray(jeuErreurs.background, 0, jeuErreurs.background.length);
		// The bitmap is tagged with the same density that is later passed to the view as
		// densityDrawable, so both sides scale the image the same way.
		bmp.setDensity(DisplayMetrics.DENSITY_HIGH);
		drawable = new BitmapDrawable(getResources(),bmp);
		densityDrawable = DisplayMetrics.DENSITY_HIGH;
		polygones = new HashMap<Integer,Polygon>();
		// Starting at -1 gives the first polygon key 0, so three answers get keys 0, 1 and 2,
		// matching their list positions.
		int cpt = -1; 
		for (Polygon poly : jeuErreurs.reponses) {
			cpt++;
			polygones.put(cpt, poly);
		}
		
		paintMarqueur = new Paint(); 
		paintMarqueur.setAntiAlias(true);
		paintMarqueur.setColor(Color.parseColor("#ff0000"));
		paintMarqueur.setStrokeWidth(6);
		paintMarqueur.setStyle(Paint.Style.STROKE);
		
		handler = new Handler();

		prepareImageView();
	}
	
	@Override
	protected void getLayoutElements() {
		super.getLayoutElements();
		
		imageView = (ImageViewWithClickablePolygons) findViewById(R.id.imgImage);
	}
	
	@Override
	protected void getIntentParameters() {
		super.getIntentParameters();
	}
	
	protected void prepareImageView() {
		// the view must be laid out before its size can be used; retry later otherwise
		if (imageView.getWidth() != 0 && imageView.getHeight() != 0) {
			imageView.setPolygons(polygones);
			imageView.setDelegate(this);
			// The view's height is passed before its width.
			imageView.prepareView(this, drawable, densityDrawable, imageView.getHeight(), imageView.getWidth());
			imageView.loadImages(this);
		} else {
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					prepareImageView();
				}
			}, 10);
		}
	}
	
	@Override
	public void didSelectPolygons(ImageViewWithClickablePolygons imageView,
			ArrayList<Integer> regions) {
		if (regions != null && regions.size() >= 1) {
			// Only the first region reported for a tap counts, even when the tap lies inside
			// several overlapping polygons.
			int idRegion = regions.get(0);
			if (!polygonesCliques.contains(idRegion)) {
				Log.i("Jeu", "Cliqué fragment n°"+idRegion);
				polygonesCliques.add(idRegion);
				imageView.invalidate();
				// The game ends when the number of distinct found ids equals the number of answer
				// polygons; repeated taps on a found region never reach this check.
				if (polygonesCliques.size() == polygones.size()) {
					Log.i("Jeu", "Bonne réponse");
					setResult(1);
					jouerSonGagne();
					alerteFinale(wrd.get(this, "wrd_bonne_reponse"), wrd.get(this, "wrd_ok"), true);
				}
			}
		}
	}
	
	@Override
	public void performAdditionalDrawing (ImageViewWithClickablePolygons imageView, Canvas canvas, ImageViewWithClickablePolygons.Img image) {
		
		// Polygon coordinates map to canvas coordinates as value times density times scale plus
		// the image offset, for example x 100 with density 1.5, scaleX 0.5 and left 10 gives 85.
		float density = image.getCoeffDensity();
		float coeffX = image.getScaleX();
		float coeffY = image.getScaleY();
		float top = image.getMinY();
		float left = image.getMinX();
		
		// circle each found region with an oval around its bounding box
		for (int idRegion : polygonesCliques) {
			Polygon pol = polygones.get(idRegion);
			// Points 0 and 2 are treated as opposite corners of the region's bounding box; other
			// points are ignored.
			Point p1 = pol.getPoint(0);
			Point p3 = pol.getPoint(2);
			// The margin is in canvas pixels and is added after scaling, so with the example above
			// oval.left becomes 65 whatever the zoom.
			int margin = 20; 
			RectF oval = new RectF();
			oval.top = Math.min(p1.y,p3.y)*density*coeffY + top - margin;
			oval.bottom = Math.max(p1.y,p3.y)*density*coeffY + top + margin;
			oval.left = Math.min(p1.x,p3.x)*density*coeffX + left - margin;
			oval.right = Math.max(p1.x,p3.x)*density*coeffX + left + margin;
			canvas.drawOval(oval, paintMarqueur);
		}
		
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
	}
}

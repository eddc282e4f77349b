/*
 * Shows a GamePuzzle's background image with clickable polygon regions and lets the player place
 * shuffled pieces on it. onCreate decodes the background and one drawable per piece, numbers the
 * regions and pieces by their position in the game data, and shuffles the pieces into the list
 * shown in the pieces panel. Picking a row in onItemClick stores its position in idPuzzleImage. A
 * later tap in didSelectPolygons places the piece only on its matching free region, moving it from
 * listeImagesEnCours into imagesParPolygone. performAdditionalDrawing paints the placed pieces,
 * and finPuzzle judges the board when the validate button is pressed. The view fields used in
 * onCreate are assigned only in getLayoutElements, so that method has to run before onCreate
 * reaches them.
 */
package com.pelverex.cn.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pelverex.cn.ImageViewWithClickablePolygons;
import com.pelverex.cn.R;
import com.pelverex.cn.wrd;
import com.fenlador.commons.Polygon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@SuppressLint("UseSparseArrays")
public class GamePuzzleActivity extends GameActivity implements View.OnClickListener, ImageViewWithClickablePolygons.ImageViewWithClickablePolygonsDelegate, AdapterView.OnItemClickListener {
	
	protected RelativeLayout layPuzzle = null;
	protected RelativeLayout layPieces = null;
	protected Button btnPieces = null;
	protected Button btnPuzzle = null;
	protected ImageViewWithClickablePolygons imageView = null;
	protected ListView listView = null;
	protected RelativeLayout layApercu = null;
	protected ImageView imgApercu = null;
	protected Button btnValider = null;
	
	protected Handler handler = null;
	protected Paint paintPiece = null;
	protected Drawable drawable = null;
	/**
	 * Maps a region's position in puzzleRegions to its polygon. This index space is the same one
	 * as PuzzleImage.bonnePosition.
	 */
	protected HashMap<Integer, Polygon> polygones = null;
	/**
	 * Region index to the piece placed there. didSelectPolygons only adds a piece whose
	 * bonnePosition equals the key.
	 */
	protected HashMap<Integer, PuzzleImage> imagesParPolygone = new HashMap<Integer, PuzzleImage>();
	protected ArrayList<PuzzleImage> listeImages = null;
	/**
	 * Pieces not yet placed. This is the same list object the adapter shows, so removing from it
	 * and calling notifyDataSetChanged updates the rows.
	 */
	protected ArrayList<PuzzleImage> listeImagesEnCours = null;
	
	/**
	 * Position in listeImagesEnCours of the piece picked in the list, or -1 when none is picked.
	 */
	protected int idPuzzleImage = -1;
	protected int densityDrawable = 0;
	protected GamePuzzle jeuPuzzle = null;
	protected JeuPuzzleAdapter adapter = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.jeu_puzzle);
		
		this.jeuPuzzle = (GamePuzzle) this.jeu;
		
		Bitmap bitmap = BitmapFactory.decodeByteArray(this.jeuPuzzle.background, 0, this.jeuPuzzle.background.length);
    	// The bitmap density and densityDrawable are both 240 so prepareView scales the background
    	// consistently with the pieces, which get the same density.
    	bitmap.setDensity(240);
    	
    	this.drawable = new BitmapDrawable(this.getResources(), bitmap);
    	this.densityDrawable = 240;
    	
    	this.polygones = new HashMap<Integer, Polygon>();
    	int index = -1;
		// The index starts at -1 and is incremented first, so the first region gets key 0.
		for(Polygon poly : this.jeuPuzzle.puzzleRegions) {
			index++;
			this.polygones.put(index, poly);
		}
    	
    	this.listeImages = new ArrayList<PuzzleImage>();
		index = -1;
		for(byte[] image : this.jeuPuzzle.puzzleImages) {
			index ++;
			
			PuzzleImage puzzleImage = new PuzzleImage();
			// Piece i of puzzleImages belongs to region i of puzzleRegions. This stored value
			// survives the shuffle below.
			puzzleImage.bonnePosition = index;
			
	    	bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
	    	bitmap.setDensity(240);
			BitmapDrawable bitmapDrawable = new BitmapDrawable(this.getResources(), bitmap);
			puzzleImage.drawable = bitmapDrawable;
			
			this.listeImages.add(puzzleImage);
		}
		
		// Shuffling only changes the order in the list; each piece's answer is kept in
		// bonnePosition.
		Collections.shuffle(this.listeImages);
		
		this.listeImagesEnCours = new ArrayList<PuzzleImage>();
    	// A separate list, so removing placed pieces leaves listeImages complete.
    	this.listeImagesEnCours.addAll(this.listeImages);
    	
    	this.layPieces.setVisibility(View.GONE);
    	this.layPuzzle.setVisibility(View.VISIBLE);
    	
    	this.layApercu.setVisibility(View.GONE);
    	
    	// Must exist before prepareImageView, which may post a retry on it.
    	this.handler = new Handler();
    	
    	this.prepareImageView();
    	
    	this.adapter = new JeuPuzzleAdapter(this, this.listeImagesEnCours);
		this.listView.setAdapter(this.adapter);
		this.listView.setOnItemClickListener(this);
		
		this.paintPiece = new Paint();
		this.paintPiece.setAntiAlias(true);
		this.paintPiece.setStyle(Paint.Style.FILL);
	}
	
	@Override
	protected void getLayoutElements() {
		super.getLayoutElements();
		this.imageView = (ImageViewWithClickablePolygons) this.findViewById(R.id.imgImage);
        this.btnPieces = (Button) this.findViewById(R.id.btnPieces);
        this.btnPuzzle = (Button) this.findViewById(R.id.btnPuzzle);
        this.layPuzzle = (RelativeLayout) this.findViewById(R.id.layPuzzle);
        this.layPieces = (RelativeLayout) this.findViewById(R.id.layPieces);
        this.listView = (ListView) this.findViewById(R.id.listView);
        this.imgApercu = (ImageView) this.findViewById(R.id.imgApercu);
        this.layApercu = (RelativeLayout) this.findViewById(R.id.layApercu);
        this.btnValider = (Button) this.findViewById(R.id.btnValider);
	}
	
	@Override
	protected void getIntentParameters() {
		super.getIntentParameters();
	}
	
	protected void prepareImageView() {
		// Before layout the view reports zero size. The method retries every 10 ms until both
		// sizes are non-zero, then passes them to prepareView.
		if(this.imageView.getWidth() == 0 || this.imageView.getHeight() == 0) {
			/* Si la vue n'a pas encore été répartie, on attend 10 ms et on essaie à nouveau */
			
			this.handler.postDelayed(new Runnable() {
	            public void run() {
	            	prepareImageView();
	            }
	        }, 10);
			
			return;
		}
		
		this.imageView.setPolygons(this.polygones);
		this.imageView.setDelegate(this);
		this.imageView.prepareView(this, this.drawable, this.densityDrawable, this.imageView.getHeight(), this.imageView.getWidth());
		this.imageView.loadImages(this);
	}
	
	public void 	didSelectPolygons(ImageViewWithClickablePolygons imageView, ArrayList<Integer> regions) {
		// Taps are ignored unless a piece has been picked from the list.
		if(regions == null || regions.size() < 1 || this.idPuzzleImage < 0)
			return;
		
		int idRegion = -1;
		PuzzleImage selectedPuzzleImage = this.listeImagesEnCours.get(this.idPuzzleImage);
		
		// Several regions can be hit by one tap. Only the region whose index equals bonnePosition
		// and is still free is kept; for example, piece 3 with hits [1, 3] gives idRegion 3.
		for(int idTestRegion : regions) {
			if(selectedPuzzleImage.bonnePosition == idTestRegion && !this.imagesParPolygone.containsKey(idTestRegion)) {
				idRegion = idTestRegion;
				System.out.println("L'image correspond bien au fragment " + selectedPuzzleImage.bonnePosition);
			}
			else {
				System.out.println("L'image correspond au fragment " + selectedPuzzleImage.bonnePosition + ", pas " + idTestRegion);
			}
		}
		
		// A wrong or taken region deselects the piece and hides the preview, but the piece stays
		// in the list for another try.
		if(idRegion < 0) {
			this.idPuzzleImage = -1;
			this.imgApercu.setImageDrawable(null);
			this.layApercu.setVisibility(View.GONE);
		}
		else {
			this.imagesParPolygone.put(idRegion, selectedPuzzleImage);
			// This is remove by position, which shifts later rows down, so the stored position is
			// reset right after.
			this.listeImagesEnCours.remove(this.idPuzzleImage);
			this.idPuzzleImage = -1;
			
			this.imgApercu.setImageDrawable(null);
			this.layApercu.setVisibility(View.GONE);
			
			this.adapter.notifyDataSetChanged();
			// Forces a redraw so the newly placed piece appears on the image.
			this.imageView.invalidate();
		}
	}
	
	public void 	performAdditionalDrawing(ImageViewWithClickablePolygons imageView, Canvas canvas, ImageViewWithClickablePolygons.Img img) {
		// On dessine les fragments sur la carte
		
		float coeffDensity = img.getCoeffDensity();
		float scaleX = img.getScaleX();
		float scaleY = img.getScaleY();
        float minY = img.getMinY();
        float minX = img.getMinX();
		
		// Each piece is stretched into the bounding box of its region's points 0 and 2, scaled to
		// screen. For example, p0=(10,20), p2=(50,60), coefficient 1, scales 2 and minX=minY=5
		// give left 25, right 105, top 45, bottom 125.
		for(int idRegion : this.imagesParPolygone.keySet()) {
			PuzzleImage puzzleImage = this.imagesParPolygone.get(idRegion);
			
			Polygon polygon = this.polygones.get(idRegion);
			Point p0 = polygon.getPoint(0);
	        Point p2 = polygon.getPoint(2);
	        
	        // Extra margin added on every side of the rectangle; at 0 the piece fills the box
	        // exactly.
	        int padding = 0;
	        
	        RectF rect = new RectF();
	        rect.top = Math.min(p0.y, p2.y) * coeffDensity * scaleY + minY - padding;
	        rect.bottom = Math.max(p0.y, p2.y) * coeffDensity * scaleY + minY + padding;
	        rect.left = Math.min(p0.x, p2.x) * coeffDensity * scaleX + minX - padding;
	        rect.right = Math.max(p0.x, p2.x) * coeffDensity * scaleX + minX + padding;
			
	        // Every piece drawable is built as a BitmapDrawable in onCreate, so the cast holds for
	        // them.
	        canvas.drawBitmap(((BitmapDrawable) puzzleImage.drawable).getBitmap(), null, rect, this.paintPiece);
		}
	}
	
	protected void finPuzzle() {
		boolean ok = true;
		// The sizes match only when every region holds a piece.
		if(this.imagesParPolygone.size() != this.polygones.size())
			ok = false;
		
		// Each placed piece must sit on the region equal to its bonnePosition.
		for(int idPoly : this.imagesParPolygone.keySet()) {
			if(this.imagesParPolygone.get(idPoly).bonnePosition != idPoly)
				ok = false;
		}
		
		if(ok) {
			// Bonne réponse
			Log.i("Jeu", "Bonne réponse");
			// 1 marks a win for the caller; a loss returns RESULT_CANCELED.
			this.setResult(1);
			this.jouerSonGagne();
			this.alerteFinale(wrd.get(this, "wrd_bonne_reponse"), wrd.get(this, "wrd_ok"), true);
			
			// After a win the pieces panel can no longer be opened.
			this.btnPieces.setVisibility(View.GONE);
		}
		else {
			// Mauvaise réponse
			Log.i("Jeu", "Mauvaise réponse");
			this.setResult(RESULT_CANCELED);
			this.jouerSonPerdu();
			this.alerteFinale(wrd.get(this, "wrd_mauvaise_reponse_sans_info"), wrd.get(this, "wrd_ok"), false);
		}
	}
	
	public void   onClick(View v) {
		// The two buttons swap which of the two panels is visible.
		if(v == this.btnPieces) {
    		this.layPuzzle.setVisibility(View.GONE);
    		this.layPieces.setVisibility(View.VISIBLE);
    	}
    	else if(v == this.btnPuzzle) {
    		this.layPuzzle.setVisibility(View.VISIBLE);
    		this.layPieces.setVisibility(View.GONE);
    	}
		else if(v == this.btnValider) {
			this.finPuzzle();
		}
		else
			super.onClick(v);
	}
	
	public void   onItemClick(AdapterView<?> l, View v, int position, long id) {
		// The position indexes listeImagesEnCours, the same list the adapter displays.
		this.idPuzzleImage = position;
    	
    	this.layApercu.setVisibility(View.VISIBLE);
    	this.imgApercu.setImageDrawable(this.listeImagesEnCours.get(position).drawable);
    	// Returns to the puzzle panel so the next tap on the image places the chosen piece.
    	this.onClick(this.btnPuzzle);
	}
	
	/**
	 * One puzzle piece: the region index it belongs to and its image.
	 */
	protected class PuzzleImage {
		int bonnePosition;
		Drawable drawable;
	}
	
	
	/**
	 * Lists the unplaced pieces. It reads the shared list passed in, so it reflects removals made
	 * by the activity.
	 */
	protected class JeuPuzzleAdapter extends ArrayAdapter<PuzzleImage> {
		protected List<PuzzleImage> list = null;
		protected Activity activity = null;
	
		protected JeuPuzzleAdapter(Activity activity, List<PuzzleImage> list) {
			super(activity, R.layout.jeu_puzzle_cell, list);
			this.list = list;
			this.activity = activity;
		}
	
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
		
			// reuse views
			if (rowView == null) {
				LayoutInflater inflater = this.activity.getLayoutInflater();
				rowView = inflater.inflate(R.layout.jeu_puzzle_cell, null);
				
				final JeuPuzzleCell viewHolder = new JeuPuzzleCell();
				viewHolder.imgImage = (ImageView) rowView.findViewById(R.id.imgImage);
	
				// The holder stored in the tag lets recycled rows skip findViewById.
				rowView.setTag(viewHolder);
			}
		
			// fill data
			JeuPuzzleCell holder = (JeuPuzzleCell) rowView.getTag();
			
			PuzzleImage puzzleImage = this.list.get(position);
			holder.imgImage.setImageDrawable(puzzleImage.drawable);
			
			return rowView;
		}
	
		protected class JeuPuzzleCell {  
			protected ImageView imgImage = null;
		}
	}
}

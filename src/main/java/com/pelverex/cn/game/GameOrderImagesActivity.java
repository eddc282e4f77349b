/*
 * Runs the image-ordering game: the game's images are decoded, tagged with their correct index,
 * shuffled and shown in a drag-and-drop list. Each drop moves an item inside listeImages, the same
 * list the adapter displays, and refreshes the view. The validate button then checks that every
 * item sits at its correct index and reports success or failure through the activity result.
 */
package com.pelverex.cn.game;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverex.cn.R;
import com.pelverex.cn.wrd;
import com.fenlador.commons.DragListener;
import com.fenlador.commons.DragNDropListView;
import com.fenlador.commons.DropListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Activité de réalisation du jeu Ordre avec image
 *
 */
public class GameOrderImagesActivity extends GameActivity implements View.OnClickListener, DropListener, DragListener {
	
	protected Button btnValider = null;
	protected DragNDropListView listView = null;
	
	/**
	 * Current on-screen order; the adapter is built on this same list, so reordering it here
	 * changes what is displayed.
	 */
	protected ArrayList<OrdreImage> listeImages = null;
	protected GameOrderImages jeuOrdre = null;
	protected JeuOrdreImagesAdapter adapter = null;
	
	/* (non-Javadoc)
	 * @see com.pelverex.cn.game.GameActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.jeu_ordreimages);
		
		// Starts at -1 and is incremented before use, so the first answer gets position 0,
		// matching its index in reponses.
		int index = -1;
		jeuOrdre = ((GameOrderImages)jeu);
		
		listeImages = new ArrayList<OrdreImage>();
		for(GameOrderImages.JeuOrdreImagesReponse reponse : jeuOrdre.reponses) {
			index++;
			OrdreImage ordreImage = new OrdreImage();
			ordreImage.bonnePosition = index;
			
			Bitmap bm = BitmapFactory.decodeByteArray(reponse.image, 0, reponse.image.length);
			// Marks the bitmap as high-density so that it is scaled on drawing relative to the
			// screen density rather than shown at its raw pixel size.
			bm.setDensity(DisplayMetrics.DENSITY_HIGH);
			ordreImage.drawable = new BitmapDrawable(getResources(), bm);
			
			listeImages.add(ordreImage);
		}
		Collections.shuffle(listeImages);
		adapter = new JeuOrdreImagesAdapter(this, listeImages);
		
		listView.setDropListener(this);
		listView.setDragListener(this);
		listView.setAdapter(adapter);
	}
	
	/* (non-Javadoc)
	 * @see com.pelverex.cn.game.GameActivity#getLayoutElements()
	 */
	@Override
	protected void getLayoutElements() {
		super.getLayoutElements();

		// onCreate reads listView just after super.onCreate returns, so this lookup must have run
		// by then.
		listView = (DragNDropListView)findViewById(R.id.listView);
		btnValider = (Button)findViewById(R.id.btnValider);
	}

	/* (non-Javadoc)
	 * @see com.pelverex.cn.game.GameActivity#getIntentParameters()
	 */
	@Override
	protected void getIntentParameters() {
		super.getIntentParameters();
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		if(v == btnValider) {
			boolean bonneReponse = true;
			// The answer is right only if every image's bonnePosition equals its current index;
			// the loop stops at the first mismatch. For bonnePosition values [1, 0, 2], index 0
			// holds 1, so the answer is wrong.
			for(int i=0; i<listeImages.size() && bonneReponse; i++)
				if(listeImages.get(i).bonnePosition != i)
					bonneReponse = false;
				
		
			if(bonneReponse) {
				Log.i("Jeu", "Bonne réponse");
				// 1 equals Activity.RESULT_FIRST_USER and 0 equals RESULT_CANCELED, so the caller
				// has to test for these codes, not RESULT_OK.
				setResult(1); // Réussite
				jouerSonGagne();
				alerteFinale(wrd.get(this, "wrd_bonne_reponse"), wrd.get(this, "wrd_ok"), true);
				// The button is hidden only after a correct answer; after a wrong one it stays
				// visible and still reaches this check.
				btnValider.setVisibility(View.GONE);
			}
			else {
				Log.i("Jeu", "Mauvaise réponse");
				setResult(0); // Échec
				jouerSonPerdu();
				alerteFinale(wrd.get(this, "wrd_mauvaise_reponse_sans_info"), wrd.get(this, "wrd_ok"), false);
			}
		}
		else
			super.onClick(v);
	}

	
	
	/**
	 * Pairs a decoded image with the index it must reach; that index stays fixed while the item
	 * moves through listeImages.
	 */
	protected class OrdreImage {
		int bonnePosition;
		Drawable drawable;
	}
	
	/**
	 * Adaptateur gérant l'affichage des images.
	 */
	protected class JeuOrdreImagesAdapter extends ArrayAdapter<OrdreImage> {
		protected List<OrdreImage> list = null;
		protected Activity activity = null;

		/**
		 * Cellule d'image
		 */
		protected class JeuOrdreImagesCell {
			protected TextView tvNumero;
			protected ImageView imgImage;
			protected ImageView imgPoignee;
		}
		
		/**
		 * Constructeur
		 * @param activity	Activité conteneur
		 * @param list	Liste des images à ordonner
		 */
		protected JeuOrdreImagesAdapter(Activity activity, List<OrdreImage> list) {
			super(activity, R.layout.jeu_ordreimages_cell, list);
			this.list = list;
			this.activity = activity;
		}
		
		/**
		 * Création des cellules
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View rowView = convertView;

			JeuOrdreImagesCell cell;
			if (rowView == null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				rowView = inflater.inflate(R.layout.jeu_ordreimages_cell, null);

				cell = new JeuOrdreImagesCell();
				cell.imgPoignee = (ImageView)rowView.findViewById(R.id.imgPoignee);
				cell.tvNumero = (TextView)rowView.findViewById(R.id.tvNumero);
				cell.imgImage = (ImageView)rowView.findViewById(R.id.imgImage);
				
				rowView.setTag(cell);
			}
			else
				cell = (JeuOrdreImagesCell)rowView.getTag();

			OrdreImage ordreImage = list.get(position);

			cell.imgImage.setImageDrawable(ordreImage.drawable);

			// Shows the slot number, position + 1, not the image's correct position, so the
			// numbers follow the current order.
			cell.tvNumero.setText((position+1) + "");
			
			return rowView;
		}
	}

	/* (non-Javadoc)
	 * @see com.fenlador.commons.DropListener#onDrop(int, int)
	 */
	@Override
	public void onDrop(int from, int to) {
		// Removes first and then inserts at to, so to counts in the shortened list: moving 0 to 2
		// in [A, B, C] gives [B, C], then [B, C, A]. notifyDataSetChanged redraws the rows with
		// their new numbers.
		OrdreImage imageFrom = listeImages.get(from);
		listeImages.remove(from);
		listeImages.add(to, imageFrom);
		adapter.notifyDataSetChanged();
	}

	/* (non-Javadoc)
	 * @see com.fenlador.commons.DragListener#onDrag(int, int, android.widget.ListView)
	 */
	@Override
	public void onDrag(int x, int y, ListView listView) { }

	/* (non-Javadoc)
	 * @see com.fenlador.commons.DragListener#onStartDrag(android.view.View)
	 */
	@Override
	public void onStartDrag(View itemView) {
		// Fades the dragged row's image and handle to alpha 120 out of 255; each view is looked up
		// and changed only if present.
		ImageView imgImage = (ImageView)itemView.findViewById(R.id.imgImage);
		if(imgImage != null)
			imgImage.getDrawable().setAlpha(120);
		ImageView imgPoignee = (ImageView)itemView.findViewById(R.id.imgPoignee);
		if(imgPoignee != null)
			imgPoignee.getDrawable().setAlpha(120);
	}

	/* (non-Javadoc)
	 * @see com.fenlador.commons.DragListener#onStopDrag(android.view.View)
	 */
	@Override
	public void onStopDrag(View itemView) {
		// Restores full opacity, 255, undoing the fade set in onStartDrag.
		ImageView imgImage = (ImageView)itemView.findViewById(R.id.imgImage);
		if(imgImage != null)
			imgImage.getDrawable().setAlpha(255);
		ImageView imgPoignee = (ImageView)itemView.findViewById(R.id.imgPoignee);
		if(imgPoignee != null)
			imgPoignee.getDrawable().setAlpha(255);
	}
}

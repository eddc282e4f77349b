/*
 * Screen showing a swipeable gallery of one object's images with a title, a caption line and a
 * back button. onCreate reads the intent extras, fills listMultimedia either from BDAccess for
 * idObjet or from a serialized list in the extras, then binds it to an ImageAdapter. The adapter
 * drops images whose drawable is null, removing them from that same list object, so positions in
 * the selection listener match the images shown. Selecting an item puts its description in the
 * infos view.
 */
package com.pelverex.cn;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends CnActivity implements AdapterView.OnItemClickListener,
View.OnClickListener {


	/**
	 * Extra keys read in onCreate; the object id is read under the literal key idObjet.
	 */
	public static final String BUNDLE_KEY_USE_BUNDLE_FOR_IMAGES = "useBundleForImage";
	public static final String BUNDLE_KEY_LOAD_BLOCKED_IMAGES = "loadBlockedImages";
	public static final String BUNDLE_KEY_BUNDLE_IMAGES = "bundleImages";
	public static final String BUNDLE_KEY_GALLERY_TITLE = "galleryTitle";
	
	private TextView infos ;
	private Gallery gallery ;
	private Button btRetour ;
	private String idObjet ;
	private boolean useBundleForImage = false;
	private boolean loadBlockedImages = false;
	private ArrayList<Image> bundleImages = null;

	private ArrayList<Image> listMultimedia = new ArrayList<Image>() ;
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// The launching intent must carry extras, since the bundle is used without a null check.
		Bundle bundle = getIntent().getExtras();
		String sTitre;
		
		this.idObjet = bundle.getString("idObjet") ;
		
		loadBlockedImages = bundle.getBoolean(BUNDLE_KEY_LOAD_BLOCKED_IMAGES, false);
		useBundleForImage = bundle.getBoolean(BUNDLE_KEY_USE_BUNDLE_FOR_IMAGES, false);
		// Read in every case but used only when useBundleForImage is true; then this list must be
		// present, as the adapter copies it.
		bundleImages = (ArrayList<Image>) bundle.getSerializable(BUNDLE_KEY_BUNDLE_IMAGES);
		
		if (bundle.containsKey(BUNDLE_KEY_GALLERY_TITLE))
			sTitre = bundle.getString(BUNDLE_KEY_GALLERY_TITLE);
		else
			sTitre = "";
			
		if(!useBundleForImage) {
			BDAccess db = new BDAccess(this.getApplicationContext());
	
			db.open();
			// Loads the object's images into listMultimedia, passing loadBlockedImages through;
			// the database is opened and closed around this one call.
			db.remplirListeDiapos(idObjet, listMultimedia, 0 ,loadBlockedImages);
			db.close();
		}
		else listMultimedia = bundleImages;
		
		setContentView(R.layout.gallery);
		
		infos = (TextView)findViewById(R.id.infos);
		btRetour = (Button) findViewById(R.id.btnRetour);
		btRetour.setOnClickListener(this);
		gallery = (Gallery)findViewById(R.id.gallery);
		// The adapter keeps a reference to listMultimedia itself and filters it in place during
		// construction.
		gallery.setAdapter(new ImageAdapter(this, listMultimedia));

		TextView tTitre = (TextView)findViewById(R.id.txtTitre);
		tTitre.setText(sTitre);
		
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// position indexes listMultimedia, which matches the adapter because the adapter
				// pruned this same list.
				infos.setText(listMultimedia.get(position).getDescLang());
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
			
		});
	
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}

	@Override
	public void onClick(View view) {
		// Only the back button is handled; it closes the screen.
		if( view == btRetour) finish();
	}


	/**
	 * Builds every drawable up front and keeps diapolist and listImages index-aligned: item i of
	 * one is the drawable of item i of the other.
	 */
	private class ImageAdapter extends BaseAdapter {

		private Context mContext;

		private List<Drawable> diapolist = new ArrayList<Drawable>();

		private List<Image> listImages = new ArrayList<Image>() ;

		public ImageAdapter(Context context, List<Image> list) {
			mContext = context;

			diapolist.clear() ;
			
			listImages = list;

			// Iterates a copy so removing from listImages inside the loop does not throw
			// ConcurrentModificationException.
			for( Image img : new ArrayList<Image>(listImages))
			{
				Drawable vignette_drawable = img.getImageDrawable() ; 

				if(vignette_drawable != null)
					diapolist.add(vignette_drawable) ;
				else listImages.remove(img);
			}

			TypedArray attr = obtainStyledAttributes(R.styleable.GalleryTheme);
			attr.recycle();
		}

		@Override
		public int getCount() {
			return listImages.size();
		}

		@Override
		public Multimedia getItem(int position) {
			// Reads the activity's listMultimedia, the same object as listImages.
			return listMultimedia.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			
			// A recycled view is reused as is; a new one fills the cell, scales to fit and gets 30
			// pixels of side padding.
			if (convertView == null) {

				imageView = new ImageView(mContext);
				imageView.setLayoutParams(new Gallery.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setPadding(30,0,30,0);
			} else {
				imageView = (ImageView) convertView;
			}
			imageView.setImageDrawable(diapolist.get(position));
			return imageView;
		}

	}

	
}

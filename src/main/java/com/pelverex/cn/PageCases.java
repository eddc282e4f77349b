/*
 * Shows one page of a grid of cases as a fragment. setArguments reads the page index, grid
 * parameters, container size and case list from a Bundle, and onCreateView inflates the layout.
 * Both then call preparerGrille, which sets up the grid and attaches a CaseAdapter once the view
 * and the parameters both exist. The adapter maps each grid position to a Case and fills the
 * cell's picture and label from the case id or its rubrique. A click reads the Case stored as the
 * tag of the cell's image and passes it to the listener, if one is set.
 */
package com.pelverex.cn;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class PageCases extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * hpage offsets the global row that getItem looks up, so each page shows its own band of rows.
	 */
	protected int hpage, vpage;

	protected ParametresGrille parametresGrille;
	protected int containerWidth, containerHeight;
	protected List<Case> cases;
	protected Context context;
	protected Handler handler;

	protected OnCaseClickedListener listener;
	private GridViewWithCancellableScroll gridView;
	
	protected CaseAdapter adapter;

	private Bundle arguments;


	public PageCases() {
		super();

		this.listener = null;
		this.context = getActivity();

		this.hpage = 0;
		this.vpage = 0;

		this.parametresGrille = null;

		this.containerHeight = 0;
		this.containerWidth = 0;

		this.cases = null;

		this.handler = new Handler();
		
		this.adapter = null;
	}


	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);

		// Kept so that onSaveInstanceState can write the same keys back into the saved state.
		this.arguments = args;
				
		// args must not be null here; getInt returns 0 for a missing key.
		this.hpage = args.getInt("hpage");
		this.vpage = args.getInt("vpage");

		this.parametresGrille = (ParametresGrille)args.getSerializable("parametresGrille");
		
		this.containerWidth = args.getInt("containerWidth");
		this.containerHeight = args.getInt("containerHeight");
		
		// Unchecked cast: the value must be a List of Case. getCaseAt iterates it, so a null list
		// throws as soon as a cell is drawn.
		this.cases = (List<Case>)args.getSerializable("cases");
		Log.d("RESTORE", "setArguments");
		preparerGrille();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	
		super.onSaveInstanceState(outState);
		
		// Copies every argument key into the saved state, so restoring finds the same keys that
		// setArguments reads.
		if (this.arguments != null && outState != null)
			outState.putAll(this.arguments);
	}
	

	/**
	 * Looks up the grid view again and reruns preparerGrille; if the adapter already exists, this
	 * only notifies it of a change.
	 */
	public void onViewStateRestored(Bundle savedInstanceState) {
        Log.d("RESTORE", "onViewStateRestored");
        getLayoutElements();
        preparerGrille();
	}
 


	private View fragmentView = null;
    @Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
    	this.fragmentView =  inflater.inflate(R.layout.pagecases, null, false);
    	// fragmentView must be assigned first, since getLayoutElements searches for the grid
    	// inside it.
    	getLayoutElements();
    	Log.d("RESTORE", "onCreateView");
    	preparerGrille();
		return this.fragmentView;
	}
	
	protected void getLayoutElements() {
		this.gridView = (GridViewWithCancellableScroll) this.fragmentView.findViewById(R.id.gridView);
	}

	protected void preparerGrille() {
		// Runs from setArguments and onCreateView; it waits until both the
		// grid view and parametresGrille exist.
		if (gridView != null && this.parametresGrille != null) {
			// Scrolling is off because cell heights are computed so that all rows of the page fit
			// containerHeight.
			this.gridView.setScrollEnabled(false);
			this.gridView.setNumColumns(this.parametresGrille.cols);
			this.gridView.setHorizontalSpacing((int)this.parametresGrille.spacing);
			this.gridView.setVerticalSpacing((int)this.parametresGrille.spacing);
			
			// The adapter is created once per fragment and copies the container size when it is
			// built, so later size changes from setArguments do not reach an existing adapter.
			if (adapter == null){
				this.gridView.setAdapter(adapter = new CaseAdapter(this.containerHeight, this.containerWidth));
			}
			else {
				adapter.notifyDataSetChanged();
			}
			this.gridView.setOnItemClickListener(this);
			
		}
	}

	/**
	 * Linear scan that returns the first Case matching both row and column, or null if none match;
	 * with duplicates, list order decides.
	 */
	protected Case getCaseAt(int ligne, int colonne) {
		Case result = null;

		Iterator<Case> iterator = this.cases.iterator();
		while(iterator.hasNext()) {
			Case c = iterator.next();
			if (c.ligne == ligne && c.colonne == colonne) {
				result = c;
				break;
			}
		}

		return result;
	}

	public void setListener(OnCaseClickedListener listener) {
		this.listener = listener;		
	}

	public void removeListener() {
		this.setListener(null);
	}
	
	public OnCaseClickedListener getListener() {
		return this.listener;
	}
	


	class CaseAdapter extends BaseAdapter {

		int containerHeight = 0;
		int containerWidth = 0;
		
		public CaseAdapter(int containerHeight, int containerWidth){
			super();
			
			this.containerHeight = containerHeight;
			this.containerWidth = containerWidth;
		}
		
		@Override
		public int getCount() {
			// Always a full page of rows × cols positions, even when fewer cases exist; positions
			// with no case get null and stay blank.
			return parametresGrille.rows * parametresGrille.cols;
		}

		@Override
		public Object getItem(int position) {
			
			// Rows are global across pages while columns are local. With cols 3, rows 4, hpage 2
			// and position 7: local row 2, global row 4×2+2 = 10, column 7−6 = 1.
			int ligneLocale = position / parametresGrille.cols;
			int ligneGlobale = (parametresGrille.rows * hpage + ligneLocale);
			int colonne = position - parametresGrille.cols * ligneLocale;
			
			return getCaseAt(ligneGlobale, colonne);
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0, so the adapter provides no stable ids.
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			final CellCase cell ;
			View rl = null;
			final Context context = getActivity();
			
			if (convertView == null){
				
				rl = LayoutInflater.from(context).inflate(R.layout.elementpagecases, null);

				// Position
				final int width = (int) (((double) containerWidth - parametresGrille.spacing * (parametresGrille.cols - 1)) / parametresGrille.cols);
				// Each size is the container size minus the spacing of all gaps, shared per column
				// or row: width 900, 3 columns, spacing 10 gives (900 − 20) / 3 = 293. It is set only on
				// inflation; recycled views keep it.
				final int height = (int) (((double) containerHeight - parametresGrille.spacing * (parametresGrille.rows - 1)) / parametresGrille.rows);

				rl.setLayoutParams(new AbsListView.LayoutParams(width, height));
				
				cell = new CellCase();
				cell.imgPicto = (ImageView) rl.findViewById(R.id.imgPicto);
				cell.tvNom = (TextView)rl.findViewById(R.id.tvNom);
				rl.setTag(cell);
			}
			else {
				
				rl = convertView;
				cell = (CellCase)rl.getTag();
				
			}
			
			
			// Recycled views keep their old text, picture and tag. Clearing them stops an empty
			// position from showing the previous case and from staying clickable through its tag.
			cell.tvNom.setText(null);
			cell.imgPicto.setImageDrawable(null);
			cell.imgPicto.setTag(null);
			
			final Case lacase = (Case)getItem(position);
			
			if (lacase != null) {

				// Fond et texte

				cell.tvNom.setVisibility(lacase.displayTitle == true ? View.VISIBLE : View.GONE);
				rl.setBackgroundColor(lacase.color);
				// This tag is the only link between the cell and its Case that onItemClick uses.
				cell.imgPicto.setTag(lacase);

				// The fixed ids are checked before the rubrique, so a case with one of these ids
				// gets its own picture and label even if it has a rubrique.
				if (lacase.id.equals("CN")) {
					cell.imgPicto.setImageDrawable(ResourceGetter.getDrawable(context, "credits"));
					cell.tvNom.setText(wrd.get(context, "wrd_click_n_visit"));
				}
				else if (lacase.id.equals("FAV")) {

					cell.imgPicto.setImageDrawable(ResourceGetter.getDrawable(context, "mesfavoris"));
					cell.tvNom.setText(wrd.get(context, "wrd_mes_favoris"));
				}
				else if (lacase.id.equals("USER")) {

					cell.imgPicto.setImageDrawable(ResourceGetter.getDrawable(context, "mesfavoris"));
					cell.tvNom.setText(wrd.get(context, "wrd_mon_compte"));
				}
				else if (lacase.id.equals("NMAGIK")) {

					cell.imgPicto.setImageDrawable(ResourceGetter.getDrawable(context, "btnmagik"));
					cell.tvNom.setText(wrd.get(context, "wrd_nmagik"));
				}

				else if (lacase.id.equals("PROG")) {

					// The programme shows only if exactly one exists and now lies strictly between
					// its dates. A missing date is set 1 ms before or after now, so that bound
					// always passes.
					Programme prog = getProgrammeAccueil();
					Date dateAuj = new Date();
					if (prog != null) {

						Date dateDebut = prog.dateDebut;
						Date dateFin = prog.dateFin;
						if (dateDebut == null)
							dateDebut = new Date(dateAuj.getTime() - 1);

						if (dateFin == null)
							dateFin = new Date(dateAuj.getTime() + 1);

						if (dateAuj.after(dateDebut) && dateAuj.before(dateFin)) {

							byte[] vignette = prog.getVignetteAccueil();
							BitmapDrawable drawable = null;

							// With no thumbnail the drawable stays null and the picture is
							// cleared, but the label is still set.
							if (vignette != null)
								drawable = new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(vignette, 0, vignette.length));

								cell.imgPicto.setImageDrawable(drawable);
								cell.tvNom.setText(prog.getLibelle());
						}
					}
				}

				else if (lacase.rubrique != null) {
					

					cell.imgPicto.setImageDrawable(lacase.rubrique.getImageDrawable());
					cell.tvNom.setText(lacase.rubrique.getLibelle());
				}
			}
			
			return rl;
		}
		class CellCase {
			
			ImageView imgPicto;
			TextView tvNom;
		}

		/**
		 * Reads the user database on every call, which is once per bind of the PROG cell. The list
		 * is filled only for a logged-in user; zero or several programmes both give null.
		 */
		protected Programme getProgrammeAccueil() {

			Context context = getActivity();

			// Ouverture de la base
			BDAccess db = new BDAccess(context);
			db.openDbUser();

			//Vérification de l'existence des programmes
			ArrayList<Programme> list = new ArrayList<Programme>();

			if (UserManager.getInstance(context).isLoggedIn())
				db.remplirListeProgrammesForUser(list, UserManager.getInstance(context).loggedUser);

			// Fermeture de la base
			db.closeDbUser();

			// Retour du programme (il ne peut y en avoir qu'un seule)
			return list.size() == 1 ? list.get(0) : null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		
		// Empty positions have no Case tag on their image, so clicking them does nothing.
		View imgPicto = view.findViewById(R.id.imgPicto);
		if (imgPicto != null){
			
			Object tag = imgPicto.getTag();
			if (tag != null && tag instanceof Case){
				
				Case lacase = (Case)tag;
				
				if (listener != null)
					listener.onCaseClicked(lacase);
			}
			
		}

	}
}

/*
 * Shows a list of objects for one rubric, for a linked object, for a given set of ids or for a
 * programme, and can switch to a map of the same objects. onCreate reads the intent extras and
 * picks a list mode from the rubric's sort order. It then fills the list through one of three
 * loaders and, for a plain rubric list, adds search and ad headers and starts an ad download.
 * Rubric lists load nbAffiche objects per page; the "next" footer, the map's next button and each
 * new search call the same loader again, and a search first resets the counters and lists. The
 * activity observes the UpdateManager and its PubliciteController: it reloads the ad when its
 * download finishes and sends tracking events when the ad is shown or clicked.
 */
package com.pelverex.cn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeMap;

/**
 * Acts as the click, item-click, editor-action and focus listener for its own views. It is also
 * the UpdateManager controller and an Observer of both the UpdateManager and the ad controller, so
 * every callback is routed through the methods below.
 */
public class ListesActivity extends CNMapActivity implements View.OnClickListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener, View.OnFocusChangeListener, UpdateManager.UpdateManagerController, Observer {

	/**
	 * Intent extra keys read in onCreate. The rubric id is read with getInt, so a missing key
	 * gives 0; the programme and linked-object keys are strings, showMap is a boolean and the id
	 * key holds a string list.
	 */
	public final static String BUNDLE_KEY_ID_RUBRIQUE = "idRubrique";
	public final static String BUNDLE_KEY_BACK_BUTTON_TEXT = "backButtonText";
	public final static String BUNDLE_KEY_ID_PROGRAMME = "idProgramme";
	public final static String BUNDLE_KEY_SHOW_MAP = "showMap";
	public final static String BUNDLE_KEY_OBJET_LIE = "objetLie";
	public final static String BUNDLE_KEY_ID_OBJETS = "idObjets";
	
	// Global variables
	private ObjetListAdapter adapter;
	/**
	 * Used as a position in CnCore's rubric list and in the ad space id. The database calls also
	 * receive a separate boolean flag telling whether it equals 0.
	 */
	private Integer idRubrique;
	/**
	 * Opened and closed around each query rather than held open between calls.
	 */
	private BDAccess db = null;

	// Liste
	private ListViewWithCancellableScroll listView = null;
	/**
	 * Backs the ObjetListAdapter in the rubric and no-rubric modes, so adding rows and calling
	 * notifyDataSetChanged updates the view. In normal mode its order matches the row order, which
	 * onItemClick relies on.
	 */
	private List<Objet> listeObjets = new ArrayList<Objet>();

	// Bouton Suivant
	private int nbitems = 0;
	/**
	 * Page size for each database query. In no-rubric mode it is replaced by the full id count, so
	 * everything loads at once.
	 */
	private int nbAffiche = 25;
	/**
	 * Inflated only when a first partial page shows that more objects remain.
	 */
	private Button btnSuivant = null;
	
	// Layout
	private RelativeLayout rootView = null;
	/**
	 * Inflated on its own and added to the map layout at the bottom right to show "loaded/total".
	 */
	private FrameLayout frmNombreObjetsMapView = null;
	private FrameLayout frmAvantRecherche = null;
	private FrameLayout frmAvantCarte = null;
	private FrameLayout frmAvantSuivantCarte = null;
	private FrameLayout frmFavoris = null;
	private FrameLayout frmSuivantCarte = null;
	private FrameLayout frmRechercher = null;
	/**
	 * Grey mask shown over the list while the search field has focus.
	 */
	private FrameLayout layMasqueGris = null;
	/**
	 * The ad and search layouts are inflated outside the main layout and only become visible once
	 * they are added as list headers.
	 */
	private FrameLayout layPub = null;
	private LinearLayout layRechercher = null;
	private RelativeLayout layCarte = null;
	private FrameLayout layAvantCarte = null;
	
	// Mode d'affichage
	public static enum CNModeListe {
		/**
		 * EVENEMENT comes from a DATE_ASC rubric and ARTICLE from a DATE_DESC rubric; every other
		 * sort order gives NORMAL.
		 */
		NORMAL, EVENEMENT, ARTICLE
	};

	// Simplement pour se comporter différemment si on a une liste
	// d'évènements...
	protected CNModeListe mode;

	// Texte
	protected TextView txtTitre = null;
	private TextView txtCarte = null;
	private TextView txtNombreObjetsMapView = null;
	private TextView txtSuivantCarte = null;

	// Boutons
	private ImageButton btnCarte = null;
	private ImageButton btnAccueil = null;
	private ImageButton btnFavoris = null;
	private ImageButton btnSuivantCarte = null;
	private ImageButton btnRechercher = null;
	private ImageButton btnEffacerRecherche = null;
	private Button btnRetour = null;
	private Button btnAnnuler = null;
	
	// Recherche
	private EditTextWithPreImeEvent txtRechercher = null;

	// Nombre total d'objets
	private int nbObjets = 0;

	// Publicite
	private PubliciteController publiciteController = null;

	/**
	 * Set when the list comes from a linked object, an explicit id list or a programme. It turns
	 * off paging, search, favourites, the map button and ads.
	 */
	private boolean sansRubrique = false;
	/**
	 * null when no search is active; otherwise the trimmed text typed by the user, which is passed
	 * to the count and list queries.
	 */
	private String recherche = null;

	/**
	 * Id of the object this list was opened from; when it is non-null, depuisLien() is true and
	 * the tracking codes change.
	 */
	private String objetLie = null;
	
	private Programme programme = null;
	
	@Override
	protected void onPause() {
		super.onPause();
		System.out.println("Activité " + getIdRubrique() + " en pause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		System.out.println("Activité " + getIdRubrique() + " stoppée");
	}

	@Override
	protected void onResume() {
		super.onResume();
		System.out.println("Activité " + getIdRubrique() + " resume");
	}

	@Override
	protected void onStart() {
		super.onStart();
		System.out.println("Activité " + getIdRubrique() + " start");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("Activité " + getIdRubrique() + " détruite");
		// The UpdateManager is a singleton, so the activity must unregister or it stays referenced
		// after destruction. The ad controller exists only once an ad has loaded.
		UpdateManager um = UpdateManager.getInstance();
		um.deleteObserver(this);
		if(publiciteController != null) publiciteController.deleteObserver(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Created first because the programme lookup below needs it before the views exist.
		db = new BDAccess(this);

		System.out.println("Activité " + getIdRubrique() + " créée");

		boolean showMap;
		String backButtonText = null;

		Bundle bundle = getIntent().getExtras();
		setIdRubrique(bundle.getInt(BUNDLE_KEY_ID_RUBRIQUE));
		backButtonText = bundle.getString(BUNDLE_KEY_BACK_BUTTON_TEXT);
		showMap = bundle.getBoolean(BUNDLE_KEY_SHOW_MAP, false);

		// Each of these extras switches to no-rubric mode. The id-list and programme extras both
		// overwrite the same id list, so when both are given the programme's ids win.
		if (bundle.containsKey(BUNDLE_KEY_OBJET_LIE)) {
			setObjetLie(bundle.getString(BUNDLE_KEY_OBJET_LIE));
			setSansRubrique(true);
		}

		if (bundle.containsKey(BUNDLE_KEY_ID_OBJETS)) {
			setIdsObjetList(bundle.getStringArrayList(BUNDLE_KEY_ID_OBJETS));
			setSansRubrique(true);
		}
		
		// The programme's object ids are read from the user database, which is closed again before
		// the list is used. A null id only clears the programme and leaves no-rubric mode
		// unchanged.
		if (bundle.containsKey(BUNDLE_KEY_ID_PROGRAMME)) {
			String idProgramme = bundle.getString(BUNDLE_KEY_ID_PROGRAMME);
			if (idProgramme != null) {
				db.openDbUser();
				setProgramme(db.getProgrammeByID(idProgramme));
				ArrayList<String> list = new ArrayList<String>();
				db.remplirListeIdsObjetsForProgramme(list, getProgramme());
				db.closeDbUser();
				setIdsObjetList(list);
				setSansRubrique(true);
			} else {
				setProgramme(null);
			}
		}

		// Must run before any view field is used, since it calls setContentView and fills those
		// fields.
		getLayoutElements();

		btnRetour.setText(backButtonText);

		if (!isSansRubrique()) {

			// The rubric is looked up by position, using the id as the index into CnCore's list.
			Rubrique r = (Rubrique) CnCore.getInstance(this).getListeRubriques().get(getIdRubrique().intValue());

			// Rubrique introuvable : on utilise une rubrique par défaut
			if (r == null) {
				// Fallback rubric with id 0, a label from resources and distance sorting, so the
				// title and the mode can still be set.
				r = new Rubrique(Integer.toString(0), Integer.toString(0), ResourceGetter.getString(this, "wrd_nmagik"), null, null, null, false, false, 0, 0, 0, Rubrique.Tri.DISTANCE);
			}

			txtTitre.setText(r.getLibelle());

			// On défini le mode liste
			switch (r.getTri()) {
				case DATE_ASC:
					mode = CNModeListe.EVENEMENT;
					break;
	
				case DATE_DESC:
					mode = CNModeListe.ARTICLE;
					break;
				
				default:
					mode = CNModeListe.NORMAL;
					break;
			}
		} else {
			txtTitre.setText("");
			mode = CNModeListe.NORMAL;
			frmFavoris.setVisibility(View.GONE);
		}

		txtRechercher.setOnEditorActionListener(this);
		txtRechercher.setOnFocusChangeListener(this);

		// Pans the window rather than resizing it when the keyboard opens, so the header-based
		// search bar stays in place.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// Touche retour pendant la saisie : on quitte la recherche
		txtRechercher.addPreImeListener(new Runnable() {
		    public void run() {
		    	if (txtRechercher.getKeyCode() == KeyEvent.KEYCODE_BACK){
			    	txtRechercher.clearFocus();
			    	txtRechercher.setPreImeEventHandled(true);
			    	if (recherche==null) {
			    		btnAnnuler.setVisibility(View.GONE);
			    	}
			    	if (txtRechercher.getText().toString().equals("")) {
			    		btnEffacerRecherche.setVisibility(View.GONE);
			    	}
			    	InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			    	mgr.hideSoftInputFromWindow(txtRechercher.getWindowToken(), 0);
		    	}
		    }
		});
		
		// On inclut le header là où il faut
		if ((!isSansRubrique())&&(mode!=CNModeListe.EVENEMENT)) {
			listView.addHeaderView(layRechercher);
			listView.addHeaderView(layPub);
		}

		// Affichage de la liste d'objets
		switch (mode) {
			case EVENEMENT:
				rootView.setBackgroundDrawable(getResources().getDrawable(R.drawable.repeat_background));
				listView.setCacheColorHint(android.R.color.transparent);
				setContentListeEvenement();
				setNbObjets(getIdsObjetList().size());
				setNbitems(getIdsObjetList().size());
				break;
	
			default:
				((RelativeLayout) findViewById(R.id.rootView)).setBackgroundColor(getResources().getColor(android.R.color.white));
				listView.setCacheColorHint(android.R.color.white);
				// Rubric lists page through the database; other lists load their given ids in one
				// pass.
				if (!isSansRubrique()) {
					setContentListeObjet();
				} else {
					setContentListeObjetSansRubrique();
				}
				break;
		}
		// Fin de l'affichage

		mapView.setBuiltInZoomControls(true);

		btnSuivantCarte.setOnClickListener(this);

		// showMap opens straight onto the map, with its "next" controls visible.
		if (showMap) {
			afficherCarte();
			frmAvantSuivantCarte.setVisibility(View.VISIBLE);
			frmSuivantCarte.setVisibility(View.VISIBLE);
		} else {
			frmAvantSuivantCarte.setVisibility(View.GONE);
			frmSuivantCarte.setVisibility(View.GONE);
		}

		UpdateManager um = UpdateManager.getInstance();
		um.addObserver(this);

		// On lance la publicité !
		if ((mode != CNModeListe.EVENEMENT) && (!isSansRubrique())) {

			chargerPublicite();
			lancerUpdatePublicite();

			// On place la liste sous la barre de recherche
			final Handler handler = new Handler();
			// Selecting position 1 scrolls the search header just out of view, so the list starts
			// at the ad header. The 60 ms delay lets the list lay out first.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					listView.setSelection(1);
				}
			}, 60);

		} else {

			// Pas de recherche, de favoris ni de carte
			frmAvantRecherche.setVisibility(View.GONE);
			frmRechercher.setVisibility(View.GONE);
			frmFavoris.setVisibility(View.GONE);
			frmAvantCarte.setVisibility(View.GONE);

		}

	}

	/**
	 * Binds every view field. The count badge, ad header and search header are inflated with no
	 * parent, so their children are looked up inside them rather than through the activity.
	 */
	private void getLayoutElements() {

		// Layouts
		
		setContentView(R.layout.liste_lieux);

		rootView = (RelativeLayout) findViewById(R.id.rootView);	
		mapView = (MapView) findViewById(R.id.mapview);
		layCarte = (RelativeLayout) findViewById(R.id.layCarte);
		layAvantCarte = (FrameLayout) findViewById(R.id.layAvantCarte);
		frmFavoris = (FrameLayout) findViewById(R.id.frmFavoris);
		frmRechercher = (FrameLayout) findViewById(R.id.frmRechercher);
		frmNombreObjetsMapView = (FrameLayout) getLayoutInflater().inflate(R.layout.nombreobjetsmapview, null, false);
		frmAvantCarte = (FrameLayout) findViewById(R.id.frmAvantCarte);
		frmAvantSuivantCarte = (FrameLayout) findViewById(R.id.frmAvantSuivantCarte);
		frmSuivantCarte = (FrameLayout) findViewById(R.id.frmSuivantCarte);
		layMasqueGris = (FrameLayout) findViewById(R.id.layMasqueGris);
		listView = (ListViewWithCancellableScroll) findViewById(android.R.id.list);
		

		// Textes
		
		txtTitre = (TextView) findViewById(R.id.txtTitre);
		txtCarte = (TextView) findViewById(R.id.txtCarte);
		txtNombreObjetsMapView = (TextView) frmNombreObjetsMapView.findViewById(R.id.txtNombreObjetsMapView);
		txtSuivantCarte = (TextView) findViewById(R.id.txtSuivantCarte);
		
		// Boutons
		
		btnCarte = (ImageButton) findViewById(R.id.btnCarte);
		btnFavoris = (ImageButton) findViewById(R.id.btnFavoris);
		btnRetour = (Button) findViewById(R.id.btnRetour);
		btnAccueil = (ImageButton) findViewById(R.id.btnAccueil);
		btnSuivantCarte = (ImageButton) findViewById(R.id.btnSuivantCarte);
				
		// Pins the count badge to the bottom-right corner of the map layout.
		RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rllp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layCarte.addView(frmNombreObjetsMapView, rllp);

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		layPub = (FrameLayout) inflater.inflate(R.layout.pub, null);
		layRechercher = (LinearLayout) inflater.inflate(R.layout.recherche, null);
		txtRechercher = (EditTextWithPreImeEvent) layRechercher.findViewById(R.id.txtRechercher);
		btnAnnuler = (Button) layRechercher.findViewById(R.id.btnAnnuler);
		btnEffacerRecherche = (ImageButton) layRechercher.findViewById(R.id.btnEffacerRecherche);
		frmAvantRecherche = (FrameLayout) findViewById(R.id.frmAvantRecherche);
		btnRechercher = (ImageButton) findViewById(R.id.btnRechercher);

	}

	/**
	 * Reads the ad for this rubric in the background; PubliciteController then displays it once
	 * the header has a size.
	 */
	protected void chargerPublicite() {

		if (!isSansRubrique()) {
			new ChargerPubliciteTask(this).execute();
		}

	}

	/**
	 * Asks the UpdateManager to refresh this rubric's list ad space. The outcome comes back
	 * through update(), which reloads the ad on success.
	 */
	protected void lancerUpdatePublicite() {
		// On lance le téléchargement de la pub !
		UpdateManager um = UpdateManager.getInstance();
		String pubid = UpdateManager.getIdForEspacePublicite(UpdateManager.CNEspacePublicite.LISTE_OBJETS, "" + getIdRubrique());
		um.launchUpdateProcessWithUpdateCodeAndIdOnContext(UpdateManager.CNUpdateCode.ESPACE_PUBLICITE, pubid, this, false);
	}

	/**
	 * Dispatches every button of the screen by comparing the view with each field.
	 */
	@Override
	public void onClick(View view) {

		// Assombrit le bouton image pendant le traitement du clic
		if (view != null && view instanceof ImageButton) ((ImageButton) view).setColorFilter(Color.argb(150, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
		
		if (view == btnRetour) {
			finish();
		} else if (view == btnCarte) {
			if (layCarte.getVisibility() == View.VISIBLE) {
				afficherListe();
			} else {
				afficherCarte();
			}
		} else if (view == btnFavoris) {
			Intent intent = new Intent(ResourceGetter.getString(this, "intent_action_show_favorites_list"));
			intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));
			startActivity(intent);
			overridePendingTransition(R.anim.hold, R.anim.slide_bottom_to_top);
			CnHomeActivity.trackPageViewActivity(this, "/favoris");
		} else if (view == btnAccueil) {
			Intent intent = new Intent(ResourceGetter.getString(this, "intent_action_return_to_home"));
			intent.addCategory(ResourceGetter.getString(this,"intent_filter_app_category"));
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			CnHomeActivity.trackPageViewActivity(this, "/accueil");
		} else if (btnSuivant != null && view == btnSuivant) {

			int nb = getNbitems() + getNbAffiche();
			if (nb > getNbObjets())
				nb = getNbObjets();
			setNbitems(nb);

			setContentListeObjet();

		} else if (view == btnSuivantCarte){

			int nb = getNbitems() + getNbAffiche();
			if (nb > getNbObjets())
				nb = getNbObjets();
			setNbitems(nb);

			setContentListeObjet();
			afficherCarte();

		} else if (view == btnRechercher){
			txtRechercher.requestFocus();
			listView.setSelection(0);
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(txtRechercher, InputMethodManager.SHOW_IMPLICIT);
		} else if (view == btnAnnuler){
			if (recherche!=null) {
				recherche = null;
				resetListeObjet();
				setContentListeObjet();
				if (layCarte.getVisibility() == View.VISIBLE) afficherCarte(); // Update la carte
			}
			btnAnnuler.setVisibility(View.GONE);
	    	txtRechercher.clearFocus();
	    	listView.setSelection(1);
			btnEffacerRecherche.setVisibility(View.GONE);
	    	txtRechercher.setText("");
	    	InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    	mgr.hideSoftInputFromWindow(txtRechercher.getWindowToken(), 0);			
		} else if (view == btnEffacerRecherche) {
	    	txtRechercher.setText("");
			if (!txtRechercher.hasFocus()) {
				txtRechercher.requestFocus();
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(txtRechercher, InputMethodManager.SHOW_IMPLICIT);
			}
		}

		if (view != null && view instanceof ImageButton) ((ImageButton) view).setColorFilter(Color.argb(0, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
		
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// Focus on the search field locks list scrolling, stops any fling and shows masks over the
		// list and the map button area. Losing focus undoes only the scroll lock and the masks;
		// the cancel and clear buttons are left to the other handlers.
		if (view == txtRechercher) {
			if (hasFocus) {
				listView.setScrollEnabled(false);
				layAvantCarte.setVisibility(View.VISIBLE);
				layMasqueGris.setVisibility(View.VISIBLE);
				btnEffacerRecherche.setVisibility(View.VISIBLE);
				btnAnnuler.setVisibility(View.VISIBLE);
				listView.stopScroll();
			} else {
				listView.setScrollEnabled(true);
				layAvantCarte.setVisibility(View.GONE);
				layMasqueGris.setVisibility(View.GONE);
			}			
		}
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		// IME_NULL with a key-down event means the Enter key was pressed. Other actions, and the
		// matching key-up, return false and are left to the default handling.
		if (view == txtRechercher && actionId == EditorInfo.IME_NULL && event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
			recherche = txtRechercher.getText().toString().trim();
			// A blank search acts as cancel. For "  ", the trimmed text is "", which is non-null,
			// so onClick(btnAnnuler) resets and reloads the full list.
			if (recherche.equals("")) {
				onClick(btnAnnuler);
			} else {
				// The counters and lists are reset so the count and the first page are queried
				// again with the search text.
				resetListeObjet();
				setContentListeObjet();
		    	InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    	mgr.hideSoftInputFromWindow(txtRechercher.getWindowToken(), 0);
		    	txtRechercher.clearFocus();
		    	listView.setSelection(1);
				if (layCarte.getVisibility() == View.VISIBLE) afficherCarte(); // Update la carte
			}
			return true;
		}
		return false;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// On calcule la position en prenant en compte les headers
		int i = (int) (position - listView.getHeaderViewsCount());
		if (i < 0) return;
		
		Bundle bundle = new Bundle();

		// On récupère l'ID dans la view au lieu du tableau public, sinon les
		// headers et footers
		// ne sont pas pris en compte !
		String idObjet = ((ObjetListAdapter.ViewHolder) view.getTag()).idObjet;
		bundle.putString("idObjet", idObjet);
		Adapter ad = parent.getAdapter();
		// In event mode the sectioned adapter returns the section's adapter for this position.
		// That adapter supplies the date period the tapped event was listed under, which is passed
		// to the detail screen.
		if (ad instanceof SectionnedListAdapter) {
			ad =  ((SectionnedListAdapter) parent.getAdapter()).getAdapter(i); 
			bundle.putSerializable("periodeConcernee", ((ObjetListAdapter) ad).calculPeriodeConcernee(idObjet));
		}

		if (depuisLien()) {
			bundle.putString("depuisLien", getObjetLie());		
		}
		
		Intent intent = new Intent(ResourceGetter.getString(this, "intent_action_show_object_details"));
		intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));
		intent.putExtras(bundle);

		startActivity(intent);
		
		String from = getTrackingFrom();
		CnCore.track(CnTrackingCodes.EVENT_CLIC, from, String.format(CnTrackingCodes.ELEMENT_OBJET, idObjet));

		// Page-view tracking uses the row index into listeObjets, which only matches the rows in
		// normal mode.
		if (mode == CNModeListe.NORMAL) {
			CnHomeActivity.trackPageViewActivity(this, "/" + listeObjets.get(i).getLibelle());
			CnHomeActivity.trackEventActivity(this, "Visualiser", "Fiche", listeObjets.get(i).getLibelle());
		}
		
	}
	
	/**
	 * Builds the tracking origin code. A linked object takes precedence over a search, and a
	 * search over the plain list; each case picks the map or list variant depending on whether the
	 * map is showing. Without a rubric the search and plain cases yield "".
	 */
	public String getTrackingFrom() {

		String from = null;
		if ((recherche == null) && (!depuisLien())) {
			if (isSansRubrique()) from = "";
			else from = String.format((layCarte.getVisibility() == View.VISIBLE)?CnTrackingCodes.ESPACE_CARTE_OBJET:CnTrackingCodes.ESPACE_LISTE_OBJET, getIdRubrique().toString());
		}
		if (recherche != null) {
			if (isSansRubrique()) from = "";
			else from = String.format((layCarte.getVisibility() == View.VISIBLE)?CnTrackingCodes.ESPACE_CARTE_RECHERCHE:CnTrackingCodes.ESPACE_LISTE_RECHERCHE, getIdRubrique().toString(), recherche);
		}
		if (depuisLien()) {
			from = String.format((layCarte.getVisibility() == View.VISIBLE)?CnTrackingCodes.ESPACE_CARTE_OBJET_LIE:CnTrackingCodes.ESPACE_LISTE_OBJET_LIE, getObjetLie());
		}

		if (from == null) from = String.format(CnTrackingCodes.ESPACE_LISTE_OBJET, getIdRubrique().toString());

		return from;
		
	}
	
	/**
	 * Fills tmpObjets with the next page of objects for the current rubric and search.
	 */
	protected void queryDataBaseForListeObjet(ArrayList<Objet> tmpObjets) {
		
		CnCore c = CnCore.getInstance(this);
		GPSPoint p;

		// On charge les objets en fonction de la géolocalisation ou non
		if (c.isGeolocalised()) {
			p = c.getCurrentLocation();
		} else {
			p = new GPSPoint(0, 0);
		}

		// On défini l'ordre et le tri en fonction du mode de liste qui est
		// affiché
		BDAccess.SQLOrderBy by = BDAccess.SQLOrderBy.DISTANCE;
		BDAccess.SQLOrderBy order;
		// Articles are sorted newest first; other lists by distance when a location is known,
		// otherwise by name.
		if (mode == CNModeListe.ARTICLE) {
			order = BDAccess.SQLOrderBy.DATE_DESC;
		} else if (c.isGeolocalised()) {
			order = BDAccess.SQLOrderBy.DISTANCE;
		} else {
			order = BDAccess.SQLOrderBy.NAME;
		}

		db.open();
		
		// On ne compte le nombre d'objets qu'à la première requête
		if (getNbObjets() == 0) {
			setNbObjets(db.getNombreObjetRubrique(getIdRubrique(), getIdRubrique() == 0, recherche));
		}
		
		// Receives the page size, the ids already loaded, the search text and the id-0 flag
		// together with the position and sort order.
		db.remplirListeObjets(tmpObjets, getIdRubrique(), p.getLatitude(), p.getLongitude(), c.isGeolocalised(), order, getNbAffiche(), getIdsObjetList(), recherche, getIdRubrique() == 0);

		db.close();
		
	}

	/**
	 * Loads one more page and appends it to listeObjets and to the shared id list that the map
	 * draws from. It then updates the "next" footer and creates the adapter on the first call or
	 * refreshes it afterwards.
	 */
	private void setContentListeObjet() {

		ArrayList<Objet> tmpObjets = new ArrayList<Objet>(getNbAffiche());
		
		queryDataBaseForListeObjet(tmpObjets);
		
		getMaBibliotheque25().addAll(tmpObjets);

		setNbitems(getMaBibliotheque25().size());

		ArrayList<String> tmpIdsObjet = getIdsObjetList();
		for (Objet o : tmpObjets) {
			tmpIdsObjet.add(o.getId());
		}
		setIdsObjetList(tmpIdsObjet);
		setObjetsList(getMaBibliotheque25());

		// Gestion du bouton suivant
		if (getNbObjets() > getNbitems()) {

			int nbRestants = getNbObjets() - getNbitems();
			int nbSuivants;
			if (nbRestants > getNbAffiche())
				nbSuivants = getNbAffiche();
			else
				nbSuivants = nbRestants;

			if (nbRestants > 0) {
				if (btnSuivant == null) {
					LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					btnSuivant = (Button) inflater.inflate(R.layout.boutonsuivant, null);
				}

				// The footer is added only once. On the first call this happens before the adapter
				// is set below, as older list views require.
				if (listView.getFooterViewsCount() < 1)
					listView.addFooterView(btnSuivant);
			}

			if (nbRestants == 1) {
				btnSuivant.setText(wrd.get(this, "wrd_voir_le_dernier"));
			} else {
				btnSuivant.setText(wrd.get(this, "wrd_voir_les_suivants", nbSuivants));
			}

		} else {

			// Once everything is loaded the footer is removed, so no more pages are offered.
			listView.removeFooterView(btnSuivant);

		}

		// Si l'adapter n'a pas encore été créé
		if (getAdapter() == null) {
			ObjetListAdapter ola = new ObjetListAdapter(this, getMaBibliotheque25(), false);
			ola.setGeolocalised(CnCore.getInstance(this).isGeolocalised());
			setAdapter(ola);
			listView.setAdapter(ola);
		} else {
			getAdapter().notifyDataSetChanged();
		}

		if (btnSuivant!=null) btnSuivant.setOnClickListener(this);
		listView.setOnItemClickListener(this);

	}

	/**
	 * Loads every given id at once. The ids are passed to the database with the user's position
	 * (or (0,0)), and the returned TreeMap supplies both the new id order, its keys in ascending
	 * key order, and each object's distance. Ids whose object is not found are skipped in the
	 * list.
	 */
	private void setContentListeObjetSansRubrique() {

		CnCore c = CnCore.getInstance(this);
		GPSPoint p;

		// On charge les objets en fonction de la géolocalisation ou non
		if (c.isGeolocalised()) {
			p = c.getCurrentLocation();
		} else {
			p = new GPSPoint(0, 0);
		}

		db.open();
		TreeMap<String, Integer> mapDistances = db.sortObjectIdsByDistance(getIdsObjetList(), p);
		getIdsObjetList().clear();
		getIdsObjetList().addAll(mapDistances.keySet());

		for (String id : getIdsObjetList()) {
			Objet o = db.getObjetByID(id);
			if (o != null) {
				o.setDistance(mapDistances.get(id));
				getMaBibliotheque25().add(o);
			}
		}
		db.close();

		setObjetsList(getMaBibliotheque25());

		// Page size, loaded count and total are all set to the id count, so paging never shows a
		// footer.
		setNbAffiche(getIdsObjetList().size());
		setNbitems(getIdsObjetList().size());
		setNbObjets(getIdsObjetList().size());

		// Gestion du bouton suivant
		listView.removeFooterView(btnSuivant);

		// Si l'adapter n'a pas encore été créé
		if (getAdapter() == null) {
			ObjetListAdapter ola = new ObjetListAdapter(this, getMaBibliotheque25(), false);
			ola.setGeolocalised(CnCore.getInstance(this).isGeolocalised());
			setAdapter(ola);
			listView.setAdapter(ola);
		} else {
			getAdapter().notifyDataSetChanged();
		}

		listView.setOnItemClickListener(this);

	}

	/**
	 * Builds a sectioned list of events by date window, adding a section only when its query
	 * returns events. Counting from today D, the windows are: D from midnight to 23:59:59.999,
	 * D+1, then D+2 to D+6 each as one day named after its weekday, then D+7 to the end of D+13,
	 * then D+14 to the end of D+613.
	 */
	private void setContentListeEvenement() {

		ArrayList<String> tmpIdsObjet = new ArrayList<String>();

		CnCore c = CnCore.getInstance(this);
		GPSPoint p;

		// On charge les objets en fonction de la géolocalisation ou non
		if (c.isGeolocalised()) {
			p = c.getCurrentLocation();
		} else {
			p = new GPSPoint(0, 0);
		}

		db.open();

		SectionnedListAdapter sla = new SectionnedListAdapter(this, R.layout.header, R.id.txtEntete);
		Calendar cal = Calendar.getInstance();

		cal.setTime(new Date());
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Date dateFiltreDebut = cal.getTime();
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		Date dateFiltreFin = cal.getTime();

		// The rubric's string id is turned into the query id with Integer.decode, which also
		// accepts hex and octal prefixes.
		Integer idR = Integer.decode(((Rubrique) CnCore.getInstance(this).getListeRubriques().get(getIdRubrique().intValue())).getID());
		
		// Ajout des objets d'aujourd'hui
        ArrayList<Objet> al = new ArrayList<Objet>();
        db.remplirListeEvenements(al, idR, p.getLatitude(), p.getLongitude(), c.isGeolocalised(), c.isGeolocalised() ? BDAccess.SQLOrderBy.DISTANCE : BDAccess.SQLOrderBy.NAME, 0, dateFiltreDebut, dateFiltreFin, null);
        // An event can fall in several windows, so it can appear in more than one section of
        // listeObjets, but its id enters tmpIdsObjet only once.
        if (al.size() > 0) {

        	ObjetListAdapter ola = new ObjetListAdapter(this, al, false);
        	ola.setAujourdhui(true);
        	ola.setGeolocalised(c.isGeolocalised());
        	// The today section's period starts at the current time rather than at midnight.
        	ola.setPeriodeConcernee(new Periode(new Date(), dateFiltreFin));
	        
            sla.addSection(ResourceGetter.getString(this, "wrd_aujourdhui"), ola);

            listeObjets.addAll(al);
            for (Objet o : al) {
                if (!tmpIdsObjet.contains(o.getId())) {
                    tmpIdsObjet.add(o.getId());
                }
            }
            
        }
		
		// Ajout des objets de demain
        al = new ArrayList<Objet>();
		cal.setTime(dateFiltreDebut);
		cal.add(Calendar.DATE, 1);
		dateFiltreDebut = cal.getTime();
		cal.setTime(dateFiltreFin);
		cal.add(Calendar.DATE, 1);
		dateFiltreFin = cal.getTime();

        db.remplirListeEvenements(al, idR, p.getLatitude(), p.getLongitude(), c.isGeolocalised(), c.isGeolocalised() ? BDAccess.SQLOrderBy.DISTANCE : BDAccess.SQLOrderBy.NAME, 0, dateFiltreDebut, dateFiltreFin, null);
        if (al.size() > 0) {

        	ObjetListAdapter ola = new ObjetListAdapter(this, al, false);
        	ola.setGeolocalised(c.isGeolocalised());
        	ola.setPeriodeConcernee(new Periode(dateFiltreDebut, dateFiltreFin));

            sla.addSection(ResourceGetter.getString(this, "wrd_demain"), ola);

            listeObjets.addAll(al);
            for (Objet o : al) {
                if (!tmpIdsObjet.contains(o.getId())) {
                    tmpIdsObjet.add(o.getId());
                }
            }

        }
		
		// Ajout des objets après demain, pendant 5 jours avec le nom du jour
		for (int i = 0; i < 5; i++) {

	        al = new ArrayList<Objet>();
			cal.setTime(dateFiltreDebut);
			cal.add(Calendar.DATE, 1);
			dateFiltreDebut = cal.getTime();
			String jour = new DateFormatSymbols().getWeekdays()[cal.get(Calendar.DAY_OF_WEEK)];
			cal.setTime(dateFiltreFin);
			cal.add(Calendar.DATE, 1);
			dateFiltreFin = cal.getTime();

	        db.remplirListeEvenements(al, idR, p.getLatitude(), p.getLongitude(), c.isGeolocalised(), c.isGeolocalised() ? BDAccess.SQLOrderBy.DISTANCE : BDAccess.SQLOrderBy.NAME, 0, dateFiltreDebut, dateFiltreFin, null);
	        if (al.size() > 0) {
        
	            ObjetListAdapter ola = new ObjetListAdapter(this, al, false);
	        	ola.setGeolocalised(c.isGeolocalised());
	        	ola.setPeriodeConcernee(new Periode(dateFiltreDebut, dateFiltreFin));

	            sla.addSection(jour.substring(0, 1).toUpperCase(Locale.getDefault()) + jour.substring(1).toLowerCase(Locale.getDefault()), ola);
	
	            listeObjets.addAll(al);
	            for (Objet o : al) {
	                if (!tmpIdsObjet.contains(o.getId())) {
	                    tmpIdsObjet.add(o.getId());
	                }
	            }

	        }

		}

		// Ajout des objets dans la semaine
		al = new ArrayList<Objet>();
		cal.setTime(dateFiltreDebut);
		cal.add(Calendar.DATE, 1);
		dateFiltreDebut = cal.getTime();
		cal.setTime(dateFiltreFin);
		cal.add(Calendar.DATE, 7);
		dateFiltreFin = cal.getTime();

        // The week and later windows are sorted by date ascending instead of by distance or name.
        db.remplirListeEvenements(al, idR, p.getLatitude(), p.getLongitude(), c.isGeolocalised(), BDAccess.SQLOrderBy.DATE_ASC, 0, dateFiltreDebut, dateFiltreFin, null);
        if (al.size() > 0) {

        	ObjetListAdapter ola = new ObjetListAdapter(this, al, false);
        	ola.setGeolocalised(c.isGeolocalised());
        	ola.setPeriodeConcernee(new Periode(dateFiltreDebut, dateFiltreFin));

            sla.addSection(ResourceGetter.getString(this, "wrd_dans_une_semaine"), ola);

            listeObjets.addAll(al);
            for (Objet o : al) {
                if (!tmpIdsObjet.contains(o.getId())) {
                    tmpIdsObjet.add(o.getId());
                }
            }

        }

		// Ajout des objets après 1 semaine
		al = new ArrayList<Objet>();
		cal.setTime(dateFiltreDebut);
		cal.add(Calendar.DATE, 7);
		dateFiltreDebut = cal.getTime();
		cal.setTime(dateFiltreFin);
		cal.add(Calendar.DATE, 600);
		dateFiltreFin = cal.getTime();

        db.remplirListeEvenements(al, idR, p.getLatitude(), p.getLongitude(), c.isGeolocalised(), BDAccess.SQLOrderBy.DATE_ASC, 0, dateFiltreDebut, dateFiltreFin, null);
        if (al.size() > 0) {
        
            ObjetListAdapter ola = new ObjetListAdapter(this, al, false);
        	ola.setGeolocalised(c.isGeolocalised());
        	ola.setPeriodeConcernee(new Periode(dateFiltreDebut, dateFiltreFin));

            sla.addSection(ResourceGetter.getString(this, "wrd_dans_plus_dune_semaine"), ola);

            listeObjets.addAll(al);
            for (Objet o : al) {
                if (!tmpIdsObjet.contains(o.getId())) {
                    tmpIdsObjet.add(o.getId());
                }
            }

		}

		db.close();

		// A cache hint of 0 is transparent, which lets the tiled background show through while
		// scrolling.
		listView.setCacheColorHint(0);
		listView.setAdapter(sla);
		listView.setOnItemClickListener(this);

		
		// The id list and the objects are handed to the map code, which places one pin per id.
		setIdsObjetList(tmpIdsObjet);
		setObjetsList(listeObjets);

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Returns the live list, not a copy; the adapters and resetListeObjet act on this same object.
	 */
	public List<Objet> getMaBibliotheque25() {
		return listeObjets;
	}

	public void setMaBibliotheque25(List<Objet> maBibliotheque25) {
		this.listeObjets = maBibliotheque25;
	}

	/**
	 * INVISIBLE rather than GONE keeps the map's layout space; the map button goes back to
	 * offering the map.
	 */
	private void afficherListe() {
		layCarte.setVisibility(View.INVISIBLE);
		btnCarte.setImageDrawable(getResources().getDrawable(R.drawable.plan));
		txtCarte.setText(ResourceGetter.getString(this, "wrd_carte"));
		frmSuivantCarte.setVisibility(View.GONE);
		frmAvantSuivantCarte.setVisibility(View.GONE);
	}

	/**
	 * Rebuilds the map overlays from the current id list and zooms to fit the pins. It enables the
	 * map's "next" button only while objects remain to be loaded.
	 */
	private void afficherCarte() {

		// Création de l'overlay de position si nécessaire
		if (CnCore.getInstance(this).isGeolocalised() && myLocationOverlay == null) {
			myLocationOverlay = new FixedMyLocationOverlay(this, mapView);
			myLocationOverlay.enableMyLocation();
		}

		mapView.getOverlays().clear();

		// Removes the first Bubble child found, if any; the loop stops after one removal.
		for (int i=0; i<mapView.getChildCount(); i++) {
			if (mapView.getChildAt(i) instanceof Bubble) {
				mapView.removeViewAt(i);
				break;
			}
		}
		
		if (CnCore.getInstance(this).isGeolocalised()) {
			mapView.getOverlays().add(myLocationOverlay);
		}

		Drawable epingleDefault = getResources().getDrawable(R.drawable.epinglesgris);
		final CNItemizedOverlay itemizedoverlay = new CNItemizedOverlay(epingleDefault, this);
		itemizedoverlay.setIdRubrique(getIdRubrique());
		itemizedoverlay.setIdObjetLie(objetLie);
		if (CnCore.getInstance(this).isGeolocalised()) {
			itemizedoverlay.setUserLocation(CnCore.getInstance(this).getCurrentLocationE6());
		}

		for (int i = 0; i < getIdsObjetList().size(); i++) {
			String id = getIdsObjetList().get(i);
			itemizedoverlay.addOverlay(new OverlayItem(positionsForIdObjet.get(id).getGeoPoint(), id, ""));
		}
		
		// Zooms to the span of all pins and centres on them; the delayed check below corrects the
		// zoom if the span still does not fit.
		mapView.getController().zoomToSpan(itemizedoverlay.getLatSpanE6(), itemizedoverlay.getLonSpanE6());
		mapView.getController().setCenter(itemizedoverlay.getCenter());

		mapView.getOverlays().add(itemizedoverlay);

		layCarte.setVisibility(View.VISIBLE);
		btnCarte.setImageDrawable(getResources().getDrawable(R.drawable.modeliste));
		txtCarte.setText(ResourceGetter.getString(this, "wrd_liste"));

		// With 25 of 40 loaded the button is enabled at full alpha; with 40 of 40 it is disabled
		// and faded to alpha 60. The badge then reads "25/40" or "40/40".
		if (getNbObjets() <= getNbitems()) {
			btnSuivantCarte.setEnabled(false);
			txtSuivantCarte.setTextColor(getResources().getColor(android.R.color.darker_gray));
			btnSuivantCarte.setAlpha(60);
		} else {
			btnSuivantCarte.setEnabled(true);
			txtSuivantCarte.setTextColor(Color.parseColor("#dddddd"));
			btnSuivantCarte.setAlpha(255);
		}

		frmAvantSuivantCarte.setVisibility(View.VISIBLE);
		frmSuivantCarte.setVisibility(View.VISIBLE);
		txtNombreObjetsMapView.setText(getNbitems() + "/" + getNbObjets());

		mapView.invalidate();

		// Une fois la MapView mesurée, on dézoome si l'étendue affichée
		// est plus petite que l'étendue voulue
		final Handler mHandler = new Handler();

		// Polls every 100 ms until the map has a size. It then measures the visible span from the
		// projected corners and zooms out one level if the pins' span is larger in either
		// direction; for a pin span of 40000 E6 latitude and 30000 visible, it zooms out once.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {

				if (mapView.getWidth() != 0 && mapView.getHeight() != 0) {

					Projection p = mapView.getProjection();

					GeoPoint topLeft = p.fromPixels(0, 0);
					GeoPoint topRight = p.fromPixels(mapView.getWidth(), 0);
					GeoPoint bottomLeft = p.fromPixels(0, mapView.getHeight());

					int lat1, lat2, lon1, lon2;
					int effectiveLatSpan, effectiveLonSpan;
					int desiredLatSpan, desiredLonSpan;

					lat1 = topLeft.getLatitudeE6();
					lat2 = bottomLeft.getLatitudeE6();
					lon1 = topRight.getLongitudeE6();
					lon2 = topLeft.getLongitudeE6();

					effectiveLatSpan = lat1 - lat2;
					effectiveLonSpan = lon1 - lon2;
					desiredLatSpan = itemizedoverlay.getLatSpanE6();
					desiredLonSpan = itemizedoverlay.getLonSpanE6();

					if (effectiveLatSpan < desiredLatSpan || effectiveLonSpan < desiredLonSpan) {
						mapView.getController().zoomOut();
					}

				} else {
					mHandler.postDelayed(this, 100);
				}

			}
		}, 100);

	}

	/**
	 * Handles two notification sources: UpdateManager maps keyed by string, and the ad
	 * controller's change values.
	 */
	@Override
	public void update(Observable observable, Object data) {

		if (observable instanceof UpdateManager && data instanceof HashMap<?, ?>) {

			final HashMap<?, ?> hm = (HashMap<?, ?>) data;

			// Only rubric lists have an ad space, and only notifications carrying the ad-space
			// code and this rubric's ad id are handled.
			if (!isSansRubrique()) {

				// On check si c'est pour nous
				String pubid = UpdateManager.getIdForEspacePublicite(UpdateManager.CNEspacePublicite.LISTE_OBJETS, "" + getIdRubrique());

				// Notification concernant notre espace publicitaire
				if (hm.containsKey("updateManagerNotificationInfoKeyUpdateCode") && hm.get("updateManagerNotificationInfoKeyUpdateCode").equals(UpdateManager.CNUpdateCode.ESPACE_PUBLICITE) && hm.containsKey("updateManagerNotificationInfoKeyID") && hm.get("updateManagerNotificationInfoKeyID").equals(pubid)) {

					// On check si l'action s'est bien passée
					if (hm.get("updateManagerNotificationInfoKeyNotification").equals("updateManagerIntegrationFinishedNotification")
							&& !hm.containsKey("updateManagerNotificationInfoKeyError")) {

						// The ad reload goes through the UI thread because it starts an AsyncTask
						// and later touches views, while this callback may run on another thread.
						runOnUiThread(new Runnable() {
							public void run() {
								chargerPublicite();
							}
						});

						Log.i("CNUpdateManager", "CN : " + hm.get("updateManagerNotificationInfoKeyNotification") + " - Mise à jour pub liste objets terminée");
					}

					// La publicité est déjà à jour
					else if (hm.containsKey("updateManagerNotificationInfoKeyIsUpToDate") && hm.get("updateManagerNotificationInfoKeyIsUpToDate").equals(true)) {

						Log.i("CNUpdateManager", "CN : " + hm.get("updateManagerNotificationInfoKeyNotification") + " - Mise à jour pub liste objets non-necessaire");

					}

				}

			}

		} else if (observable == publiciteController) {

			// Display and click events are both tracked with the current origin code and the
			// displayed ad's id.
			if (data == PubliciteController.PubliciteControllerChange.PUBLICITE_CLIQUEE) {

				String from = getTrackingFrom();
				String on = String.format(CnTrackingCodes.ELEMENT_PUB, String.valueOf(publiciteController.getPublicite().getIdPub()));
				CnCore.track(CnTrackingCodes.EVENT_CLIC, from, on);
				
			} else if (data == PubliciteController.PubliciteControllerChange.PUBLICITE_AFFICHEE) {

				String from = getTrackingFrom();
				String on = String.format(CnTrackingCodes.ELEMENT_PUB, String.valueOf(publiciteController.getPublicite().getIdPub()));
				CnCore.track(CnTrackingCodes.EVENT_AFFICHE, from, on);
			}

		}

	}

	/**
	 * Reads this rubric's ad off the UI thread, then swaps in a new PubliciteController on the ad
	 * header.
	 */
	private class ChargerPubliciteTask extends AsyncTask<Void, Void, Void> {

		private Activity ctx = null;
		private Publicite publicite = null;

		public ChargerPubliciteTask(Activity ctx) {
			this.ctx = ctx;
		}

		@Override
		protected Void doInBackground(Void... urls) {
			
			// this.getClass() is the task class, so every instance shares one lock and ad-database
			// reads never overlap. Each read uses its own BDAccess rather than the activity's.
			synchronized (this.getClass()) {
			
				BDAccess db = new BDAccess(ctx);
				db.openDbPub();

				publicite = db.getPublicitePourEspace("LOBJ-" + getIdRubrique());

				db.closeDbPub();
			}
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {

			// With no ad found, any controller already in place is left untouched.
			if (publicite != null) {

				// The old controller is hidden and unsubscribed before being replaced, so only one
				// controller reports to this activity.
				if (publiciteController != null) {
					publiciteController.masquerPublicite();
					publiciteController.deleteObserver(ListesActivity.this);
				}

				publiciteController = new PubliciteController(publicite, layPub, ctx);
				
				// On attend que le layout de la pub soit mesuré avant de l'afficher
				final Handler handler = new Handler();
				// Polls every 100 ms until the ad header has a width, then subscribes and shows
				// the ad.
				handler.postDelayed(new Runnable() {
					public void run() {
						 if (layPub != null) {
							 if (layPub.getWidth() == 0) {
								 handler.postDelayed(this, 100);
							 } else {
								 if (publiciteController != null) {
									 publiciteController.addObserver(ListesActivity.this);
									 publiciteController.afficherPublicite();
								 }
							 }
						 }
					}
				}, 50);
				
			}

		}

	}

	/**
	 * Called by the UpdateManager to ask whether to download an item. It answers true only for the
	 * ad-space code with this rubric's ad id, and always false without a rubric.
	 */
	@Override
	public boolean updateManagerShouldDownloadUpdateCodeWithId(UpdateManager.CNUpdateCode updateCode, String ID) {

		Log.i("CNUpdateManager", "updateManagerShouldDownloadUpdateCodeWithId");

		if (!isSansRubrique()) {

			String pubid = UpdateManager.getIdForEspacePublicite(UpdateManager.CNEspacePublicite.LISTE_OBJETS, "" + getIdRubrique());

			if (updateCode == UpdateManager.CNUpdateCode.ESPACE_PUBLICITE && ID.equals(pubid)) {
				return true;
			}
		}
		return false;
	}

	private ObjetListAdapter getAdapter() {
		return adapter;
	}

	private void setAdapter(ObjetListAdapter adapter) {
		this.adapter = adapter;
	}

	protected Integer getIdRubrique() {
		return idRubrique;
	}

	private void setIdRubrique(Integer idRubrique) {
		this.idRubrique = idRubrique;
	}

	private int getNbAffiche() {
		return nbAffiche;
	}

	private void setNbAffiche(int nbAffiche) {
		this.nbAffiche = nbAffiche;
	}

	protected int getNbObjets() {
		return nbObjets;
	}

	protected void setNbObjets(int nbObjets) {
		this.nbObjets = nbObjets;
	}

	private int getNbitems() {
		return nbitems;
	}

	private void setNbitems(int nbitems) {
		this.nbitems = nbitems;
	}

	protected void setSansRubrique(boolean valeur) {
		sansRubrique = valeur;
	}

	protected boolean isSansRubrique() {
		return sansRubrique;
	}

	/**
	 * Zeroing nbObjets makes the next query recount the total; the id list and both object lists
	 * are emptied so the next page starts from nothing.
	 */
	protected void resetListeObjet() {
		setNbObjets(0);
		setNbitems(0);
		getObjetsList().clear();
		getIdsObjetList().clear();
		getMaBibliotheque25().clear();
	}

	/**
	 * True whenever a linked-object id was passed in the intent.
	 */
	private boolean depuisLien() {
		return (objetLie != null);
	}
	
	private String getObjetLie() {
		return objetLie;
	}

	private void setObjetLie(String objetLie) {
		this.objetLie = objetLie;
	}

	protected Programme getProgramme() {
		return programme;
	}

	protected void setProgramme(Programme programme) {
		this.programme = programme;
	}
	
}

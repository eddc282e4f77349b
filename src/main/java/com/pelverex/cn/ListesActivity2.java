/*
 * Shows a scrollable list of catalogue objects for one rubrique, or for a given set of object ids,
 * and can switch it to a pin map with a counter overlay, a search header, an ad banner and an
 * update tray. onCreate reads the intent extras first through getIntentParameters, because those
 * set idRubrique and sansRubrique. The rubrique's sort then picks one of three modes. In NORMAL
 * and ARTICLE a background task fills the total id list, and addNextObjects copies pages of
 * nbAffiche ids from it into the displayed list that the adapter, the footer button and the map
 * all read. EVENEMENT instead builds a sectioned adapter with one section per date window.
 * UpdateManager notifications, which update() handles, drive the update check, the update download
 * and ad reloads; a successful download restarts the activity with the same extras.
 */
package com.pelverex.cn;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.fenlador.commons.gui.SlidingTray;
import com.fenlador.commons.util.DTrigger;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeMap;

/**
 * Receives DTrigger messages for object changes, UpdateManager and ad controller notifications
 * through Observer, update-download decisions through UpdateManagerController, and its own clicks,
 * row clicks, search keyboard actions and search focus changes.
 */
public class ListesActivity2 extends CNMapActivity implements DTrigger.DTriggerReceiver, Observer, UpdateManager.UpdateManagerController, AdapterView.OnItemClickListener, View.OnClickListener, TextView.OnEditorActionListener, View.OnFocusChangeListener {
	public static final String BUNDLE_KEY_OBJET_LIE = "objetLie";
	public static final String BUNDLE_KEY_ID_OBJETS = "idObjets";
	public static final String BUNDLE_KEY_ID_RUBRIQUE = "idRubrique";
	public static final String BUNDLE_KEY_BACK_BUTTON_TEXT = "backButtonText";
	public static final String BUNDLE_KEY_SHOW_MAP = "showMap";
	public static final String BUNDLE_KEY_ID_PROGRAMME = "idProgramme";
	public static final String BUNDLE_KEY_TITLE = "title";
	
	/**
	 * Re-broadcast by onTriggerMessage with the object id whenever FicheActivity reports that an
	 * object changed.
	 */
	public static final String TRIG_OBJECT_INVALIDATED = DTrigger.MSG(ListesActivity2.class, "objectInvalidated");
	
	protected Programme programme = null;
	protected BaseAdapter adapter = null;
	protected int nbTotal = 0;
	protected Integer idRubrique;
	protected ImageButton btnFavoris;
	protected ImageButton btnCarte;
	protected ImageButton btnAccueil;
	
	protected TextView txtCarte;
	protected TextView txtTitre;
	protected RelativeLayout rootView;
	protected TextView txtSuivantCarte;
	
	protected PubliciteController publiciteController = null;
	/**
	 * Set by getIntentParameters when the intent carries a linked object or an explicit id list;
	 * the rubrique lookup, ad banner, search header and favourites are then skipped or hidden.
	 */
	protected boolean sansRubrique = false;
	/**
	 * Null while no search is active, otherwise the trimmed text submitted in the search field;
	 * the list query filters on it and getTrackingFrom reports it.
	 */
	protected String recherche = null;
	/**
	 * Id of the linked object when the list was opened from one; depuisLien() is true exactly when
	 * this is non-null.
	 */
	protected String objetLie = null;
	protected int nbItems = 0;
	/**
	 * Page size for the footer and map "next" buttons. setContentListeObjetSansRubrique overwrites
	 * it with the full list size, so paging does not happen in that mode.
	 */
	protected int nbAffiche = 25;
	protected AnimationSet loadingAnimation = null;
	/**
	 * Lock object handed to every AsyncObjetListAdapter and held by ChargerPubliciteTask while it
	 * reads the ad database, so code synchronised on it in both places does not run at the same
	 * time.
	 */
	protected Object CNUserSynchronizer = new Byte((byte)123);
	/**
	 * Worked out in onCreate and cleared by the first rubrique check notification, so a later
	 * reload after a search does not start another update check.
	 */
	protected boolean shouldSearchForUpdate = false;
	/**
	 * Also decides whether updateManagerShouldDownloadUpdateCodeWithId lets a rubrique update
	 * download, and makes update() ignore check results while true.
	 */
	protected boolean isDownloadingUpdate = false; // set to true while an update is downloading
	protected ProgressDialog progressDialog = null;
	
	protected ListViewWithCancellableScroll listView = null;
	protected Button btnRetour;
	/**
	 * Every id the last query returned; the displayed list is always a prefix of it.
	 * getIdsObjetListTotal creates it on first use.
	 */
	protected ArrayList<String> listeIdsObjetsTotal;
	
	protected Button btnSuivant = null;
	protected FrameLayout frmAvantCarte;
	protected FrameLayout frmAvantRecherche = null;
	protected FrameLayout frmRechercher;
	protected FrameLayout frmAvantSuivantCarte;
	protected FrameLayout frmSuivantCarte;
	protected FrameLayout frmFavoris;
	protected FrameLayout frmNombreObjetsMapView;
	protected ImageButton btnSuivantCarte;
	protected ImageButton btnRechercher = null;
	protected ImageButton btnEffacerRecherche = null;
	protected FrameLayout layMasqueGris = null;
	protected FrameLayout layPub = null;
	protected LinearLayout layRechercher = null;
	protected EditTextWithPreImeEvent txtRechercher = null;
	protected Button btnAnnuler = null;
	protected RelativeLayout layCarte = null;
	protected FrameLayout layAvantCarte = null;
	protected RelativeLayout layLoading = null;
	protected SlidingTray trayUpdate = null;
	protected TextView txtUpdate = null;
	protected Button btnUpdate = null;
	protected TextView txtNombreObjetsMapView;
	
	/**
	 * Set once in onCreate from the rubrique's sort, or to NORMAL without a rubrique; it chooses
	 * the loading path, the headers and the page-view tracking.
	 */
	protected CNModeListe mode;
	/**
	 * CNModeListe est l'énumération des comportements possibles de la listeActivity
	 * NORMAL est le mode standard
	 * EVENEMENT est le mode evenement, groupé en sections par période
	 * ARTICLE est le mode où le tri des objets est effectué par date décroissante
	 */
	public static enum CNModeListe{
		NORMAL, EVENEMENT, ARTICLE
	}
	
	/**
	 * Below API 16 only the older setBackgroundDrawable exists. The newer setBackground call sits
	 * in a separate method marked with TargetApi, so it is only reached on API 16 and later.
	 */
	private void applyBackgroundDrawableOnView(View v, Drawable d) {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
			v.setBackgroundDrawable(d);
		else 
			applyBackgroundDrawableOnViewForJellyBean(v, d);
	}

	@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
	private void applyBackgroundDrawableOnViewForJellyBean(View v, Drawable d) {
		v.setBackground(d);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters below: intent parameters first, since isSansRubrique and getIdRubrique
		// feed every later decision, then the layout, since every later step touches the cached
		// views.
		super.onCreate(savedInstanceState);
		DTrigger.main().addListener(this);
		
		getIntentParameters();
		
		// The activity must be started with extras; this bundle and the later
		// getIntent().getExtras() calls are used without a null check.
		Bundle bundle = getIntent().getExtras();
		String backButtonText = bundle.getString(BUNDLE_KEY_BACK_BUTTON_TEXT);
		boolean showMap = bundle.getBoolean(BUNDLE_KEY_SHOW_MAP, false);
		
		getLayoutElements();
		btnRetour.setText(backButtonText);
		
		trayUpdate.setHandlePosition(SlidingTray.Side.BOTTOM);
		
		// A rubrique id that is not in the rubrique collection falls back to a placeholder
		// rubrique with id 0 and DISTANCE sort, so the mode becomes NORMAL.
		if (!isSansRubrique()) {
			// On récupère les rubriques
			Rubrique r = (Rubrique)CnCore.getInstance(this).getListeRubriques().get(getIdRubrique().intValue());
			// Rubrique par défaut si elle est introuvable
			if (r == null)
				r = new Rubrique(Integer.toString(0), Integer.toString(0), ResourceGetter.getString(this, "wrd_nmagik"), null, null, null, false, false, 0, 0, 0, Rubrique.Tri.DISTANCE);
			
			// Mise à jour du titre
			txtTitre.setText(r.getLibelle());
		
			// Mise à jour du mode de tri
			switch (r.getTri()) {
				// DATE_ASC gives the event view grouped by date window, DATE_DESC gives ARTICLE,
				// whose queries sort by newest date, and any other sort gives NORMAL.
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
		}
		else {
			// Without a rubrique there is no title source, so the title starts blank and can still
			// be set by the title extra or a programme below.
			txtTitre.setText("");
			mode = CNModeListe.NORMAL;
			frmFavoris.setVisibility(View.GONE);
		}
		
		// The title extra replaces the rubrique label, and a programme label, applied after it,
		// replaces both.
		if (getIntent().getExtras().containsKey(BUNDLE_KEY_TITLE)) {
			txtTitre.setText(getIntent().getExtras().getString(BUNDLE_KEY_TITLE));
		}
		
		// Programme override the title
		if (getProgramme() != null) {
			txtTitre.setText(getProgramme().getLibelle());
		}
		
		txtRechercher.setOnEditorActionListener(this);
		txtRechercher.setOnFocusChangeListener(this);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		// Catches the back key before the keyboard consumes it, so back while typing only leaves
		// the search field instead of closing the activity. Marking the event handled stops
		// further processing. Cancel stays visible only while a search is active, and the clear
		// button only while text remains.
		txtRechercher.addPreImeListener(new Runnable() {
			
			@Override
			public void run() {
				if (txtRechercher.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					txtRechercher.clearFocus();
					txtRechercher.setPreImeEventHandled(true);
					if (recherche == null)
						btnAnnuler.setVisibility(View.GONE);
					if (txtRechercher.getText().toString().equals(""))
						btnEffacerRecherche.setVisibility(View.GONE);
					InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(txtRechercher.getWindowToken(), 0);
				}
			}
		});
		
		// The search bar and ad banner become unselectable list headers only for rubrique lists
		// outside event mode. The header count is therefore 2 or 0; onItemClick subtracts it, and
		// setSelection(1) scrolls past the search header.
		if(!isSansRubrique() && mode != CNModeListe.EVENEMENT){
			listView.addHeaderView(layRechercher, null, false);
			listView.addHeaderView(layPub, null, false);
		}
		
		Rubrique r = CnCore.getInstance(this).getRubriqueById(getIdRubrique());
		// An update check runs only for a non-zero rubrique id, outside sansRubrique, and when the
		// rubrique is unknown or not volatile. For example, id 0 or a volatile rubrique gives
		// false.
		shouldSearchForUpdate = getIdRubrique() != null && getIdRubrique().intValue() != 0 && !isSansRubrique() && (r == null || !r.isVolatile());
		
		switch (mode) {
			// Event mode shows a tiled background; a transparent cache hint lets it show through
			// rows while scrolling.
			case EVENEMENT:
				applyBackgroundDrawableOnView(rootView, getResources().getDrawable(R.drawable.repeat_background));
				listView.setCacheColorHint(android.R.color.transparent);
				prepareModeListeEvenements();
				break;

			// Other modes use a plain white background, with a matching white cache hint, then
			// load either through the rubrique query or from the given ids.
			default:
				((RelativeLayout)findViewById(R.id.rootView)).setBackgroundColor(getResources().getColor(android.R.color.white));
				listView.setCacheColorHint(getResources().getColor(android.R.color.white));
				if(!isSansRubrique()){
					prepareModeListeObjet();
				}else{
					prepareModeListeObjetSansRubrique();
				}
				break;
		}
		
		mapView.setBuiltInZoomControls(true);
		
		
		btnSuivantCarte.setOnClickListener(this);
		
		// The map opens at once when asked. In rubrique modes the background load has not finished
		// yet, so the load tasks call afficherCarte again when they see the map layer visible.
		if (showMap) {
			afficherCarte();
			frmAvantSuivantCarte.setVisibility(View.VISIBLE);
			frmSuivantCarte.setVisibility(View.VISIBLE);
		} else {
			frmAvantSuivantCarte.setVisibility(View.GONE);
			frmSuivantCarte.setVisibility(View.GONE);
		}
		
		// Update Manager
		UpdateManager um = UpdateManager.getInstance(this);
		// Notifications from then on reach update() until onDestroy removes this observer.
		um.addObserver(this);
		
		// Only a rubrique list outside event mode gets an ad; otherwise these four frames are
		// hidden, since the search header and favourites do not apply.
		if (mode != CNModeListe.EVENEMENT && !isSansRubrique()) {
			// Chargement publicité
			chargerPublicite();
		}
		else {
			frmAvantRecherche.setVisibility(View.GONE);
			frmRechercher.setVisibility(View.GONE);
			frmFavoris.setVisibility(View.GONE);
			frmAvantCarte.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onDestroy() {
		// Listeners are removed first so no notification reaches an activity being torn down.
		UpdateManager.getInstance(this).deleteObserver(this);
		
		// Each AsyncObjetListAdapter is destroyed so its loading work ends with the activity.
		if (adapter != null && adapter instanceof AsyncObjetListAdapter) {
			((AsyncObjetListAdapter)adapter).destroy();
		}
		else if (adapter != null && adapter instanceof SectionnedListAdapter) {
			// In event mode, each section adapter is reached through getAdapter(i) for the rows it
			// serves.
			SectionnedListAdapter sla = (SectionnedListAdapter)adapter;
			for (int i=0; i < sla.getCount(); i++) {
				Adapter la = sla.getAdapter(i);
				if (la instanceof AsyncObjetListAdapter) {
					((AsyncObjetListAdapter)la).destroy();
				}
			}
		}
		
		DTrigger.main().deleteListener(this);

		super.onDestroy();
	}
	
	/**
	 * Inflates the list layout and caches its views.
	 */
	protected void getLayoutElements(){
		// Get layout elements
		setContentView(R.layout.liste_lieux);
		
		rootView = (RelativeLayout)findViewById(R.id.rootView);
		mapView = (MapView)findViewById(R.id.mapview);
		txtCarte = (TextView)findViewById(R.id.txtCarte);
		btnCarte = (ImageButton)findViewById(R.id.btnCarte);
		btnFavoris = (ImageButton)findViewById(R.id.btnFavoris);
		btnRetour = (Button)findViewById(R.id.btnRetour);
		btnAccueil = (ImageButton)findViewById(R.id.btnAccueil);

		listView = (ListViewWithCancellableScroll)findViewById(android.R.id.list);
		txtTitre = (TextView)findViewById(R.id.txtTitre);
		frmAvantCarte = (FrameLayout)findViewById(R.id.frmAvantCarte);
		frmAvantSuivantCarte = (FrameLayout)findViewById(R.id.frmAvantSuivantCarte);
		btnSuivantCarte = (ImageButton)findViewById(R.id.btnSuivantCarte);
		frmSuivantCarte = (FrameLayout)findViewById(R.id.frmSuivantCarte);
		txtSuivantCarte = (TextView)findViewById(R.id.txtSuivantCarte);
		btnRechercher = (ImageButton)findViewById(R.id.btnRechercher);
		frmRechercher = (FrameLayout)findViewById(R.id.frmRechercher);
		layCarte = (RelativeLayout)findViewById(R.id.layCarte);
		layAvantCarte = (FrameLayout)findViewById(R.id.layAvantCarte);
		layMasqueGris = (FrameLayout)findViewById(R.id.layMasqueGris);
		frmFavoris = (FrameLayout)findViewById(R.id.frmFavoris);
		trayUpdate = (SlidingTray)findViewById(R.id.trayUpdateInList);
		txtUpdate = (TextView)findViewById(R.id.txtUpdateInList);
		btnUpdate = (Button)findViewById(R.id.btnUpdateInList);
		
		// The "shown/total" counter is inflated on its own and pinned to the bottom-right corner
		// of the map layer.
		frmNombreObjetsMapView = (FrameLayout) getLayoutInflater().inflate(R.layout.nombreobjetsmapview, null, false);
		txtNombreObjetsMapView = (TextView)frmNombreObjetsMapView.findViewById(R.id.txtNombreObjetsMapView);
		
		RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rllp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		layCarte.addView(frmNombreObjetsMapView, rllp);
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		
		// The ad and search layouts are inflated without a parent because onCreate later adds them
		// as list headers. Their children are therefore looked up in the inflated views, not in
		// the activity, since they are not in the window yet.
		layPub = (FrameLayout)inflater.inflate(R.layout.pub, null);
		layRechercher = (LinearLayout)inflater.inflate(R.layout.recherche, null);
		
		txtRechercher = (EditTextWithPreImeEvent)layRechercher.findViewById(R.id.txtRechercher);
		btnAnnuler = (Button)layRechercher.findViewById(R.id.btnAnnuler);
		btnEffacerRecherche = (ImageButton)layRechercher.findViewById(R.id.btnEffacerRecherche);
		frmAvantRecherche = (FrameLayout)findViewById(R.id.frmAvantRecherche);
	}
	
	/**
	 * Copies the intent extras into fields; onCreate calls it before anything reads them.
	 */
	protected void getIntentParameters(){
		// Récupération des paramètres
		Bundle bundle = getIntent().getExtras();
		
		// Bundle.getInt returns 0 for a missing key. Id 0 then means no particular rubrique: the
		// query drops the rubrique filter and applies the CNExcludeRubFromNMagik exclusion.
		setIdRubrique(bundle.getInt(BUNDLE_KEY_ID_RUBRIQUE));
		// Either a linked object or an explicit id list switches to sansRubrique. An id list also
		// replaces the displayed list directly.
		if (bundle.containsKey(BUNDLE_KEY_OBJET_LIE)) {
			setObjetLie(bundle.getString(BUNDLE_KEY_OBJET_LIE));
			setSansRubrique(true);
		}
		
		if (bundle.containsKey(BUNDLE_KEY_ID_OBJETS)) {
			setIdsObjetList(bundle.getStringArrayList(BUNDLE_KEY_ID_OBJETS));
			setSansRubrique(true);
		}
		
		// The programme is read from the user database. A present key with a null value clears any
		// programme.
		if (bundle.containsKey(BUNDLE_KEY_ID_PROGRAMME)) {
			String idProgramme = bundle.getString(BUNDLE_KEY_ID_PROGRAMME);
			
			if (idProgramme != null) {
				db.openDbUser();
				setProgramme(db.getProgrammeByID(idProgramme));
				db.closeDbUser();
			}
			else {
				setProgramme(null);
			}
		}
	}
	
	/**
	 * Empties both id lists and lets an existing adapter redraw before a reload fills them again.
	 */
	protected void resetListeObjet()
	{
		getIdsObjetList().clear();
		getIdsObjetListTotal().clear();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
	
	/**
	 * Runs on the background thread of PreparerListeObjetTask, so it opens its own BDAccess rather
	 * than using the shared db field. Without a location it passes the point (0, 0), together with
	 * the geolocalised flag.
	 */
	protected void queryDataBaseForListeObjet(ArrayList<String> tmpObjets)
	{
		CnCore c = CnCore.getInstance(this);
		GPSPoint p;
		if(c.isGeolocalised()){
			p = c.getCurrentLocation();
		}
		else {
			p = new GPSPoint(0.0, 0.0);
		}
		
		BDAccess.SQLOrderBy order;
		
		// Sort choice: ARTICLE always sorts by newest date. Otherwise distance is used only when
		// geolocalised and no programme is set. For example, a geolocalised list with a programme
		// sorts by name.
		if(mode == CNModeListe.ARTICLE){
			order = BDAccess.SQLOrderBy.DATE_DESC;
		}
		else if (c.isGeolocalised() && getProgramme() == null) {
			order = BDAccess.SQLOrderBy.DISTANCE;
		} else {
			order = BDAccess.SQLOrderBy.NAME;
		}
			
		BDAccess db = new BDAccess(this);
		db.open();
			
		// Rubrique id 0 becomes a null filter. The flag after the search text is true only for id
		// 0 with no programme, and the final argument is the configured rubrique exclusion, used
		// only for id 0.
		db.remplirListeIdsObjets(tmpObjets, getIdRubrique() != 0 ? getIdRubrique() : null,
				p.getLatitude(), p.getLongitude(),c.isGeolocalised(),
				order, 0, getIdsObjetListTotal(),recherche, (getIdRubrique() == 0 && getProgramme() == null), false, null, null, getProgramme(),
				getIdRubrique() == 0 ? Integer.valueOf(ResourceGetter.getInteger(this, "CNExcludeRubFromNMagik")) : null);
			
		db.close();
	}
	
	/**
	 * Runs on the background thread of PreparerListeEvenementTask and fills each section adapter's
	 * own id list in place, in nine date windows: today, tomorrow, the five following days one by
	 * one, days 7 to 13, then days 14 to 613. Only non-empty windows become sections. An event
	 * matching several windows appears in each of those sections but only once in the total list.
	 */
	protected void queryDataBaseForListeEvenement(SectionnedListAdapter sla, AsyncObjetListAdapter olaAuj, AsyncObjetListAdapter olaDem,
			AsyncObjetListAdapter[] olaSuiv, AsyncObjetListAdapter olaSem, AsyncObjetListAdapter olaTard)
	{
		List<String> tmpIdsObjet = new ArrayList<String>();
		
		List<String> alAuj = olaAuj.getListeIdsObjets();
		List<String> alDem = olaDem.getListeIdsObjets();
		List<String> alSem = olaSem.getListeIdsObjets();
		List<String> alTard = olaTard.getListeIdsObjets();
		
		CnCore c = CnCore.getInstance(this);
		GPSPoint p;
		if(c.isGeolocalised()){
			p = c.getCurrentLocation();
		}
		else {
			p = new GPSPoint(0.0, 0.0);
		}
		
		db.open();

		Calendar cal = Calendar.getInstance();
		
		Date dateFiltreDebut;
		Date dateFiltreFin;
		
		// Today's window spans local midnight to 23:59:59.999. Each later window is derived by
		// moving both bounds by whole days.
		cal.setTime(new Date());	
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		dateFiltreDebut = cal.getTime();
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		dateFiltreFin = cal.getTime();
		
		Rubrique r = (Rubrique)CnCore.getInstance(this).getListeRubriques().get(getIdRubrique().intValue());

		Integer idR = Integer.decode(r.getID());

		AsyncObjetListAdapter ola = olaAuj;
		List<String> al = alAuj;
		// The today, tomorrow and single-day windows sort by distance when geolocalised, otherwise
		// by name. The two wide windows below sort by date instead.
		db.remplirListeIdsEvenements(al, idR, p.getLatitude(), p.getLongitude(),c.isGeolocalised(), c.isGeolocalised()?BDAccess.SQLOrderBy.DISTANCE:BDAccess.SQLOrderBy.NAME, 0, dateFiltreDebut, dateFiltreFin, null);
		
		if(al.size() > 0){
			ola.setAujourdhui(true);
			ola.setGeolocalised(c.isGeolocalised());
			// The today section's period starts at the current instant rather than at midnight;
			// the period later feeds calculPeriodeConcernee when a row is clicked.
			ola.setPeriodeConcernee(new Periode(new Date(), dateFiltreFin));
			sla.addSection(ResourceGetter.getString(this, "wrd_aujourdhui") , ola);
			for (String o : al) {
				// The contains check keeps one copy of each id across sections. It scans the list
				// linearly, so cost grows with the square of the event count.
				if(tmpIdsObjet.contains(o) == false)
					tmpIdsObjet.add(o);
			}
		}
		
		cal.setTime(dateFiltreDebut);
		cal.add(Calendar.DATE, 1);
		dateFiltreDebut = cal.getTime();
		cal.setTime(dateFiltreFin);
		cal.add(Calendar.DATE, 1);
		dateFiltreFin = cal.getTime();
		
		ola = olaDem;
		al = alDem;
		
		db.remplirListeIdsEvenements(al, idR, p.getLatitude(), p.getLongitude(), c.isGeolocalised(), c.isGeolocalised()?BDAccess.SQLOrderBy.DISTANCE:BDAccess.SQLOrderBy.NAME, 0, dateFiltreDebut, dateFiltreFin, null);
		if(al.size() > 0){
			ola.setGeolocalised(c.isGeolocalised());
			ola.setPeriodeConcernee(new Periode(dateFiltreDebut, dateFiltreFin));
			sla.addSection(ResourceGetter.getString(this, "wrd_demain"), ola);
			for (String o : al) {
				if(tmpIdsObjet.contains(o) == false)
					tmpIdsObjet.add(o);
			}
		}
		
		// Windows day+2 to day+6. The section title is the weekday of the window start from the
		// default locale, with the first letter upper-cased and the rest lower-cased. For example,
		// when today is Monday, the five sections are Wednesday to Sunday.
		for(int i=0; i<5; i++){
			cal.setTime(dateFiltreDebut);
			cal.add(Calendar.DATE, 1);
			dateFiltreDebut = cal.getTime();
			DateFormatSymbols dfs = new DateFormatSymbols();
			String[] dayNames = dfs.getWeekdays();
			String day = dayNames[cal.get(Calendar.DAY_OF_WEEK)];
			cal.setTime(dateFiltreFin);
			cal.add(Calendar.DATE, 1);
			dateFiltreFin = cal.getTime();
			
			ola = olaSuiv[i];
			al = ola.getListeIdsObjets();
			
			db.remplirListeIdsEvenements(al, idR, p.getLatitude(), p.getLongitude(), c.isGeolocalised(), c.isGeolocalised()?BDAccess.SQLOrderBy.DISTANCE:BDAccess.SQLOrderBy.NAME, 0, dateFiltreDebut, dateFiltreFin, null);
			if(al.size() > 0){
				ola.setGeolocalised(c.isGeolocalised());
				ola.setPeriodeConcernee(new Periode(dateFiltreDebut, dateFiltreFin));
				Locale l = Locale.getDefault();
				sla.addSection(day.substring(0, 1).toUpperCase(l) + day.substring(1).toLowerCase(l), ola);
				for (String o : al) {
					if(tmpIdsObjet.contains(o) == false)
						tmpIdsObjet.add(o);
				}
			}
		}
		
		// After the loop both bounds sit on day+6. The start moves 1 day to day+7 and the end
		// moves 7 days to the end of day+13, giving one week.
		cal.setTime(dateFiltreDebut);
		cal.add(Calendar.DATE, 1);
		dateFiltreDebut = cal.getTime();
		cal.setTime(dateFiltreFin);
		cal.add(Calendar.DATE, 7);
		dateFiltreFin = cal.getTime();
		
		ola = olaSem;
		al = alSem;
		
		db.remplirListeIdsEvenements(al, idR, p.getLatitude(), p.getLongitude(), c.isGeolocalised(), BDAccess.SQLOrderBy.DATE_ASC, 0, dateFiltreDebut, dateFiltreFin, null);
		if(al.size() > 0){
			ola.setGeolocalised(c.isGeolocalised());
			ola.setPeriodeConcernee(new Periode(dateFiltreDebut, dateFiltreFin));
			sla.addSection(ResourceGetter.getString(this, "wrd_dans_une_semaine"), ola);
			for (String o : al) {
				if(tmpIdsObjet.contains(o) == false)
					tmpIdsObjet.add(o);
			}
		}
		
		// The start moves 7 days to day+14 and the end moves 600 days to the end of day+613.
		cal.setTime(dateFiltreDebut);
		cal.add(Calendar.DATE, 7);
		dateFiltreDebut = cal.getTime();
		cal.setTime(dateFiltreFin);
		cal.add(Calendar.DATE, 600);
		dateFiltreFin = cal.getTime();
		
		ola = olaTard;
		al = alTard;
		
		db.remplirListeIdsEvenements(al, idR, p.getLatitude(), p.getLongitude(), c.isGeolocalised(), BDAccess.SQLOrderBy.DATE_ASC, 0, dateFiltreDebut, dateFiltreFin, null);
		if(al.size() > 0){
			ola.setGeolocalised(c.isGeolocalised());
			ola.setPeriodeConcernee(new Periode(dateFiltreDebut, dateFiltreFin));
			sla.addSection(ResourceGetter.getString(this, "wrd_dans_plus_dune_semaine"), ola);
			for (String o : al) {
				if(tmpIdsObjet.contains(o) == false)
					tmpIdsObjet.add(o);
			}
		}
		
		db.close();
			
		// Event mode has no paging: the total and displayed lists both get every distinct id.
		getIdsObjetListTotal().addAll(tmpIdsObjet);
		getIdsObjetList().addAll(tmpIdsObjet);
	}
	
	/**
	 * Appends the next page of ids from the total list to the displayed list, with the end clamped
	 * to the total. For example, with 60 ids in total, 25 displayed and nbAffiche 25, ids 25 to 49
	 * are added; the next call adds 50 to 59; after that nothing changes.
	 */
	protected void addNextObjects()
	{
		int index = getIdsObjetList().size();
		if(getIdsObjetListTotal().size() > index){
			int endIndex = index + getNbAffiche();
			if(endIndex > getIdsObjetListTotal().size()){
				endIndex = getIdsObjetListTotal().size();
			}
			for(int i = index; i < endIndex; i++){
				getIdsObjetList().add(getIdsObjetListTotal().get(i));
			}
		}
	}
	
	/**
	 * Updates the footer "next" button from the two list sizes, then shows the displayed list.
	 * With 60 total and 50 displayed, 10 remain, so the button offers the next 10; with exactly 1
	 * remaining it shows the "last one" text instead.
	 */
	protected void setContentListObjets()
	{
		
		if(getNbTotal() > getNbItems())
		{
			int nbRestants = getNbTotal() - getNbItems();
			int nbSuivants;
			if(nbRestants > getNbAffiche())
				nbSuivants = getNbAffiche();
			else 
				nbSuivants = nbRestants;
			
			if(nbRestants > 0){
				// The footer button is inflated once and reused, and it is added only when the
				// list has no footer yet, so repeated calls do not stack footers.
				if(btnSuivant == null){
					LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
					btnSuivant = (Button)inflater.inflate(R.layout.boutonsuivant, null);
				}
				
				if (listView.getFooterViewsCount() < 1)
					listView.addFooterView(btnSuivant);
			}

			if(nbRestants == 1){
				btnSuivant.setText(wrd.get(this,"wrd_voir_le_dernier"));
			}
			else {
				btnSuivant.setText(wrd.get(this,"wrd_voir_les_suivants",nbSuivants));
			}
		}
		else
		{
			listView.removeFooterView(btnSuivant);
		}
		
		if(btnSuivant != null)
			btnSuivant.setOnClickListener(this);
			
		// The adapter is built once on the displayed list; later calls only tell it the data
		// changed.
		if (adapter == null) {
			AsyncObjetListAdapter ola = new AsyncObjetListAdapter(this, getIdsObjetList(), false, CNUserSynchronizer);
			ola.setGeolocalised(CnCore.getInstance(this).isGeolocalised());
			adapter = ola;
			listView.setAdapter(adapter);
		}
		else {
			adapter.notifyDataSetChanged();
		}

		listView.setOnItemClickListener(this);
	}
	
	/**
	 * Used on first load, on search submit and on cancelling a search. It clears the lists and
	 * reloads in the background, starting an update check alongside only while
	 * shouldSearchForUpdate is still set.
	 */
	protected void prepareModeListeObjet()
	{
		resetListeObjet();
		
		PreparerListeObjetTask plot = new PreparerListeObjetTask();
		plot.execute();
		
		if (shouldSearchForUpdate)
			launchSearchForUpdate();
	}
	
	/**
	 * Shows a modal, non-cancellable wait dialog, runs the list query off the UI thread, then
	 * shows the first page on the UI thread.
	 */
	protected class PreparerListeObjetTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog pd;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			pd = ProgressDialog.show(ListesActivity2.this, "", wrd.get(ListesActivity2.this, "wrd_veuillez_patienter"), true, false);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// A finishing activity skips the query, and onPostExecute then skips all view work.
			if (!ListesActivity2.this.isFinishing())
				queryDataBaseForListeObjet(getIdsObjetListTotal());
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();
			
			if (!ListesActivity2.this.isFinishing()) {
				// The first page is copied before the list is built, because setContentListObjets
				// compares the two list sizes to set up the footer.
				addNextObjects();
				setContentListObjets();
				if (layCarte.getVisibility() == View.VISIBLE) {
					afficherCarte();
				}
				
				// Selecting row 1 hides the search header above the visible area; the selection is
				// posted 60 ms later rather than made at once.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						listView.setSelection(1);
					}
				}, 60);
			}
		}
	}
	
	/**
	 * Runs on the UI thread for a given id set. The ids are replaced by the key set of the TreeMap
	 * that sortObjectIdsByDistance returns, in that map's key order, which also drops duplicate
	 * ids. The total list becomes an equal copy, and nbAffiche becomes the full size, so no footer
	 * button is shown.
	 */
	protected void setContentListeObjetSansRubrique() {
		CnCore c = CnCore.getInstance(this);
		GPSPoint p;
		if(c.isGeolocalised()){
			p = c.getCurrentLocation();
		}
		else {
			p = new GPSPoint(0.0, 0.0);
		}
		
		db.open();
		TreeMap<String, Integer> mapDistances = db.sortObjectIdsByDistance(getIdsObjetList(),p);
		getIdsObjetList().clear();
		getIdsObjetList().addAll(mapDistances.keySet());
		getIdsObjetListTotal().clear();
		getIdsObjetListTotal().addAll(getIdsObjetList());
		db.close();
		
		setNbAffiche(getIdsObjetList().size());
		listView.removeFooterView(btnSuivant);
		if (adapter == null) {
			AsyncObjetListAdapter ola = new AsyncObjetListAdapter(this, getIdsObjetList(), false, CNUserSynchronizer);
			ola.setGeolocalised(CnCore.getInstance(this).isGeolocalised());
			adapter = ola;
			listView.setAdapter(adapter);
		}
		else {
			adapter.notifyDataSetChanged();
		}
		
		listView.setOnItemClickListener(this);
		
	}
	
	protected void prepareModeListeObjetSansRubrique() {
		setContentListeObjetSansRubrique();
	}
	
	/**
	 * Builds nine section adapters (today, tomorrow, five single days, one week, later), each on
	 * its own empty id list, with the sectioned adapter as parent and sharing the lock object. The
	 * background task then fills their lists.
	 */
	protected void prepareModeListeEvenements() {
		resetListeObjet();
		
		SectionnedListAdapter sla = new SectionnedListAdapter(this, R.layout.header, R.id.txtEntete);
		
		ArrayList<String> alAuj, alDem, alSem , alTard;
		alAuj = new ArrayList<String>();
		alDem = new ArrayList<String>();
		alSem = new ArrayList<String>();
		alTard = new ArrayList<String>();
		
		AsyncObjetListAdapter olaAuj = new AsyncObjetListAdapter(this, alAuj, false, CNUserSynchronizer);
		AsyncObjetListAdapter olaDem = new AsyncObjetListAdapter(this, alDem, false, CNUserSynchronizer);
		AsyncObjetListAdapter olaSem = new AsyncObjetListAdapter(this, alSem, false, CNUserSynchronizer);
		AsyncObjetListAdapter olaTard = new AsyncObjetListAdapter(this, alTard, false, CNUserSynchronizer);
		olaAuj.setParentAdapter(sla);
		olaDem.setParentAdapter(sla);
		olaSem.setParentAdapter(sla);
		olaTard.setParentAdapter(sla);
		
		AsyncObjetListAdapter[] olasSuiv = new AsyncObjetListAdapter[5];
		for(int i=0; i<5; i++){
			ArrayList<String> alSuiv = new ArrayList<String>();
			AsyncObjetListAdapter olaSuiv = new AsyncObjetListAdapter(this, alSuiv, false, CNUserSynchronizer);
			olaSuiv.setParentAdapter(sla);
			olasSuiv[i] = olaSuiv;
		}
		
		PreparerListeEvenementTask plet = new PreparerListeEvenementTask(sla, olaAuj, olaDem, olasSuiv, olaSem, olaTard);
		plet.execute();
		
		if (shouldSearchForUpdate)
			launchSearchForUpdate();
		}
	
	/**
	 * Holds the section adapters between the UI thread, which creates them, and the background
	 * query, which fills them.
	 */
	protected class PreparerListeEvenementTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog pd;
		protected SectionnedListAdapter sla;
		protected AsyncObjetListAdapter olaAuj, olaDem, olaSem, olaTard;
		protected AsyncObjetListAdapter[] olaSuiv;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			pd = ProgressDialog.show(ListesActivity2.this, "", wrd.get(ListesActivity2.this, "wrd_veuillez_patienter"), true, false);
		}
		
		public PreparerListeEvenementTask(SectionnedListAdapter sla, AsyncObjetListAdapter olaAuj, AsyncObjetListAdapter olaDem,
				AsyncObjetListAdapter[] olaSuiv, AsyncObjetListAdapter olaSem, AsyncObjetListAdapter olaTard) {
			this.sla = sla;
			this.olaAuj = olaAuj;
			this.olaDem = olaDem;
			this.olaSuiv = olaSuiv;
			this.olaSem = olaSem;
			this.olaTard = olaTard;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if (!ListesActivity2.this.isFinishing())
				queryDataBaseForListeEvenement(sla, olaAuj, olaDem, olaSuiv, olaSem, olaTard);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();
			// The adapters of empty sections are in no list: their loader threads end now. When the
			// activity is finishing, no list takes any of them, so all of them end now.
			for (AsyncObjetListAdapter ola : new AsyncObjetListAdapter[] { olaAuj, olaDem, olaSuiv[0], olaSuiv[1], olaSuiv[2], olaSuiv[3], olaSuiv[4], olaSem, olaTard })
				if (ListesActivity2.this.isFinishing() || !sla.sections.containsValue(ola))
					ola.destroy();
			
			// The sectioned adapter is installed only after all windows are filled, so the
			// sections appear at once.
			if (!ListesActivity2.this.isFinishing()) {
				setContentListeEvenement(sla);
				if (layCarte.getVisibility() == View.VISIBLE) {
					afficherCarte();
				}
			}
		}
	}
	
	/**
	 * A zero cache colour hint is transparent, so the event background stays visible while
	 * scrolling.
	 */
	protected void setContentListeEvenement(SectionnedListAdapter sla)
	{
		adapter = sla;
		listView.setCacheColorHint(0);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}
	
	/**
	 * Only checks: while isDownloadingUpdate is false, updateManagerShouldDownloadUpdateCodeWithId
	 * refuses the rubrique download, and the result arrives in update() as a check notification.
	 * Without a connection nothing is launched.
	 */
	protected void launchSearchForUpdate() {
		Log.d(getClass().getSimpleName(), "Launching search for update");
		
		trayUpdate.close(); // the update tray may still be visible
		
		if (ConnectivityWatcher.isConnected(this)) {
			UpdateManager.getInstance(this).launchUpdateProcessWithUpdateCodeAndIdOnContext(UpdateManager.CNUpdateCode.RUBRIQUE, getIdRubrique().toString(), this);
		}
	}
	
	/**
	 * Same request as the check, but it sets isDownloadingUpdate first, so the manager is allowed
	 * to download and update() waits for the integration notification. The progress dialog is
	 * created once and reused for later updates.
	 */
	protected void launchUpdate() {
		Log.d(getClass().getSimpleName(), "Launching update");
		
		if (ConnectivityWatcher.isConnected(this)) {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
			}
			
			progressDialog.setTitle(null);
			progressDialog.setMessage(wrd.get(this, "wrd_mise_a_jour_en_cours"));
			progressDialog.setCancelable(false);
			progressDialog.show();
			
			isDownloadingUpdate = true;
			
			UpdateManager.getInstance(this).launchUpdateProcessWithUpdateCodeAndIdOnContext(UpdateManager.CNUpdateCode.RUBRIQUE, getIdRubrique().toString(), this);
		}
	}
	
	@Override
	public void update(Observable observable, Object data) {
		
		// Notifications may come from a background thread, so every view change below is posted
		// with runOnUiThread.
		if (isFinishing()) return;
		
		if (observable == UpdateManager.getInstance(this)) {
			Map<?, ?> map = (Map<?, ?>)data;
			
			// A notification concerns this screen's ad only when its code is the ad-space code and
			// its id is the ad-space id built for this rubrique's object list.
			boolean isPub = UpdateManager.CNUpdateCode.ESPACE_PUBLICITE.equals(map.get("updateManagerNotificationInfoKeyUpdateCode")) && !isSansRubrique() && UpdateManager.getIdForEspacePublicite(UpdateManager.CNEspacePublicite.LISTE_OBJETS, ""+getIdRubrique()).equals(map.get("updateManagerNotificationInfoKeyID"));
			
			// A notification concerns this rubrique only when its code is RUBRIQUE and its id
			// equals the rubrique id as a string.
			boolean isUpdate = UpdateManager.CNUpdateCode.RUBRIQUE.equals(map.get("updateManagerNotificationInfoKeyUpdateCode")) && !isSansRubrique() && getIdRubrique().toString().equals(map.get("updateManagerNotificationInfoKeyID"));
			
			boolean isError = map.get("updateManagerNotificationInfoKeyError") != null;
			boolean isUpToDate = Boolean.TRUE.equals(map.get("updateManagerNotificationInfoKeyIsUpToDate"));
			
			boolean isIntegrationNotification = "updateManagerIntegrationFinishedNotification".equals(map.get("updateManagerNotificationInfoKeyNotification"));
			
			boolean isCheckNotification = "updateManagerCheckFinishedNotification".equals(map.get("updateManagerNotificationInfoKeyNotification"));
			
			if (isPub) {
				if (!isError) {
					if (isIntegrationNotification) {
						runOnUiThread(new Runnable() {
							public void run() {
								chargerPublicite();
							}
						});
						Log.i("CNUpdateManager", "CN : Mise à jour pub liste objets terminée");
					}
					else if (isCheckNotification && isUpToDate) {
						Log.i("CNUpdateManager", "CN : Mise à jour pub liste objets non-necessaire");
					}
				}
			}
			else if (isUpdate) {
				// A check result is acted on only when no download is running. An available update
				// opens the tray, and a one-shot touch listener closes it at the first touch on
				// the list and then removes itself.
				if (isCheckNotification) {
					shouldSearchForUpdate = false;
					
					if (!isDownloadingUpdate) {
						if (isUpToDate || isError) {
							Log.d(getClass().getSimpleName(), "No update available, error=" + isError);
						}
						else {
							Log.d(getClass().getSimpleName(), "An update is available");
							
							final SlidingTray tray = trayUpdate;
							final ListViewWithCancellableScroll lv = listView;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									tray.animateOpen();
									lv.setOnTouchListener(new ListViewWithCancellableScroll.OnSeamlessTouchListener() {
										@Override
										public void onTouch(ListViewWithCancellableScroll listView, MotionEvent event) {
											tray.close();
											listView.setOnTouchListener((ListViewWithCancellableScroll.OnSeamlessTouchListener)null);
										}
									});
								}
							});
						}
					}
				}
				
				// After integration the dialog is dismissed whether or not it failed. On success
				// the activity restarts itself with the same action, category and extras, so the
				// list is reloaded from the updated data; the zero transitions make the swap
				// invisible.
				if (isIntegrationNotification) {
					final ProgressDialog pd = progressDialog;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pd.dismiss();
						}
					});
					
					isDownloadingUpdate = false;
					
					if (isError) {
						Log.d(getClass().getSimpleName(), "Update integration failed");
					}
					else {
						Log.d(getClass().getSimpleName(), "Update integration succeeded, reloading activity");
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ListesActivity2.this, wrd.get(ListesActivity2.this, "wrd_mise_a_jour_terminee"), Toast.LENGTH_SHORT).show();
								Intent intent = new Intent(getIntent().getAction());
								intent.addCategory(ResourceGetter.getString(ListesActivity2.this, "intent_filter_app_category"));
								intent.putExtras(ListesActivity2.this.getIntent().getExtras());
								startActivity(intent);
								overridePendingTransition(0, 0);
								finish();
								overridePendingTransition(0, 0);
							}
						});
					}
				}
			}
		}
		else if(observable == publiciteController) {
			// Ad clicks and displays are tracked with the current screen as source and the ad id
			// as element.
			if (data == PubliciteController.PubliciteControllerChange.PUBLICITE_CLIQUEE) {
				String from = getTrackingFrom();
				String on = String.format(CnTrackingCodes.ELEMENT_PUB, String.valueOf(publiciteController.getPublicite().getIdPub()));
				CnCore.track(CnTrackingCodes.EVENT_CLIC, from, on);
			}
			else if (data == PubliciteController.PubliciteControllerChange.PUBLICITE_AFFICHEE) {
				String from = getTrackingFrom();
				String on = String.format(CnTrackingCodes.ELEMENT_PUB, String.valueOf(publiciteController.getPublicite().getIdPub()));
				CnCore.track(CnTrackingCodes.EVENT_AFFICHE, from, on);
			}
		}
	}
	
	@Override
	public boolean updateManagerShouldDownloadUpdateCodeWithId(UpdateManager.CNUpdateCode updateCode, String ID) {
		// Ad-space updates for this rubrique always download. Rubrique updates download only while
		// isDownloadingUpdate is true, which is after the user pressed the update button. Every
		// other update is refused.
		boolean isPub = UpdateManager.CNUpdateCode.ESPACE_PUBLICITE.equals(updateCode) && !isSansRubrique() && UpdateManager.getIdForEspacePublicite(UpdateManager.CNEspacePublicite.LISTE_OBJETS, getIdRubrique().toString()).equals(ID);
		if (!isPub) {
			boolean isUpdate = UpdateManager.CNUpdateCode.RUBRIQUE.equals(updateCode) && !isSansRubrique() && getIdRubrique().toString().equals(ID);
			return isUpdate ? isDownloadingUpdate : false;
		}
		
		return true;
	}
	
	// Click Listener
	@Override
	public void onClick(View v) {
		if(v == btnRetour){
			this.finish();
		}
		else if(v == btnFavoris)
		{
			Intent intent = new Intent(ResourceGetter.getString(this, "intent_action_show_favorites_list"));
			intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));
			startActivity(intent);
			overridePendingTransition(R.anim.hold, R.anim.slide_bottom_to_top);
			
			CnHomeActivity.trackPageViewActivity(this, "/favoris");
		}
		else if(v == btnAccueil)
		{
			Intent intent = new Intent(ResourceGetter.getString(this, "intent_action_return_to_home"));
			intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			
			CnHomeActivity.trackPageViewActivity(this, "/accueil");
		}
		else if (btnSuivant!=null && v == btnSuivant){
			addNextObjects();
			setContentListObjets();
		}
		else if (v == btnRechercher){
			// Scrolls to row 0 so the search header is on screen, then opens the keyboard on it.
			txtRechercher.requestFocus();
			listView.setSelection(0);
			InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        mgr.showSoftInput(txtRechercher, InputMethodManager.SHOW_IMPLICIT);
		}
		else if (v == btnCarte)
		{
			if(layCarte.getVisibility() == View.VISIBLE)
			{
				afficherListe();
			}
			else {
				afficherCarte();
			}
		}
		else if (v == btnAnnuler)
		{
			// Cancelling only reloads when a search was applied; otherwise it just hides the
			// search controls and keyboard.
			if(recherche != null){
				recherche = null;
				prepareModeListeObjet();
				if(layCarte.getVisibility() == View.VISIBLE)
					afficherCarte();
			}
			btnAnnuler.setVisibility(View.GONE);
			btnEffacerRecherche.setVisibility(View.GONE);
			txtRechercher.clearFocus();
			listView.setSelection(1);
			txtRechercher.setText("");
			InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        mgr.hideSoftInputFromWindow(txtRechercher.getWindowToken(), 0);
		}
		else if (v == btnEffacerRecherche)
		{
			txtRechercher.setText("");
			if(txtRechercher.hasFocus() == false){
				txtRechercher.requestFocus();
				InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        mgr.showSoftInput(txtRechercher, InputMethodManager.SHOW_IMPLICIT);
			}
		}
		else if (v == btnSuivantCarte){
			addNextObjects();
			setContentListObjets();
			
			afficherCarte();
		}
		else if (v == btnUpdate) {
			launchUpdate();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long arg3) {
		// Header rows shift positions, so the header count is subtracted to get the adapter index.
		// In the sectioned adapter the same index also selects the section adapter that owns the
		// row.
		int i = position - listView.getHeaderViewsCount();
		String idObjet = (String)adapter.getItem(i);
		
		AsyncObjetListAdapter ola = null;
		if (adapter instanceof AsyncObjetListAdapter) {
			ola = (AsyncObjetListAdapter)adapter;
		} else if (adapter instanceof SectionnedListAdapter) {
			SectionnedListAdapter sla = (SectionnedListAdapter)adapter;
			ola = (AsyncObjetListAdapter)sla.getAdapter(i);
		}
		
		// A row whose object has not been loaded yet by its adapter does nothing when clicked.
		if (ola == null || !ola.hasLoadedObject(idObjet))
			return;
		
		Objet objet = ola.getObject(idObjet);
		
		Bundle bundle = new Bundle();
		bundle.putString("idObjet",idObjet);
		// Event rows pass the period of their section, so the detail screen knows which dates
		// apply.
		if(parent.getAdapter() instanceof SectionnedListAdapter){
			bundle.putSerializable("periodeConcernee", ola.calculPeriodeConcernee(idObjet));
		}
		if (this.depuisLien()) bundle.putString("depuisLien", this.getObjetLie());
		
		Intent intent = new Intent(ResourceGetter.getString(this, "intent_action_show_object_details"));
		intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));
		intent.putExtras(bundle);
		startActivity(intent);
		
		String from = getTrackingFrom();
		String on = String.format(CnTrackingCodes.ELEMENT_OBJET, idObjet);

		CnCore.track(CnTrackingCodes.EVENT_CLIC, from, on);
		
		// Page-view and event tracking by label happen only in NORMAL mode; the click event above
		// is tracked in every mode.
		if (mode == CNModeListe.NORMAL) {
			CnHomeActivity.trackPageViewActivity(this, "/" + objet.getLibelle());
			CnHomeActivity.trackEventActivity(this, "Visualiser", "Fiche", objet.getLibelle());
		}
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if(v == txtRechercher){
			// While the search field has focus, list scrolling is disabled and any fling is
			// stopped, and a grey mask covers the list. Losing focus removes the mask, but the
			// clear and cancel buttons are hidden elsewhere.
			if(hasFocus){
				listView.setScrollEnabled(false);
				layAvantCarte.setVisibility(View.VISIBLE);
				layMasqueGris.setVisibility(View.VISIBLE);
				btnEffacerRecherche.setVisibility(View.VISIBLE);
				btnAnnuler.setVisibility(View.VISIBLE);
				listView.stopScroll();
			}
			else {
				listView.setScrollEnabled(true);
				layAvantCarte.setVisibility(View.GONE);
				layMasqueGris.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean b = true;
		// Only a key-down event with an unspecified IME action, such as the Enter key, submits.
		// Any other action returns false so default handling goes on.
		if(v == txtRechercher && (actionId == EditorInfo.IME_ACTION_UNSPECIFIED)
				&& event != null && event.getAction() == KeyEvent.ACTION_DOWN){
			recherche = txtRechercher.getText().toString().trim();
			// Blank text still leaves recherche non-null as an empty string, so the cancel path
			// sees an active search, resets it to null and reloads the unfiltered list.
			if(recherche.equals(""))
			{
				onClick(btnAnnuler);
			}
			else{
				prepareModeListeObjet();
				InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        mgr.hideSoftInputFromWindow(txtRechercher.getWindowToken(), 0);
				txtRechercher.clearFocus();
			}
		}
		else {
			b = false;
		}
		return b;
	}
	
	protected void afficherListe() {
		// The map is made invisible, not gone; afficherCarte and the load tasks test for VISIBLE
		// to know whether the map is shown.
		layCarte.setVisibility(View.INVISIBLE);
		btnCarte.setImageDrawable(getResources().getDrawable(R.drawable.plan));
		txtCarte.setText(ResourceGetter.getString(this, "wrd_carte"));
		frmSuivantCarte.setVisibility(View.GONE);
		frmAvantSuivantCarte.setVisibility(View.GONE);
	}
	
	/**
	 * Reads from the database the objects of the displayed ids only and hands them to
	 * setObjetsList, so the map shows just the current pages.
	 */
	protected void loadObjetsForMap(){
		// A new list each time, so that object i stays the one of id i after a search or a next page.
		List<Objet> liste = new ArrayList<Objet>();
		
		db.open();
		
		// Add objects of the current object ids list to the given list
		db.remplirListeObjetsCarteListe(liste, getIdsObjetList());
		
		db.close();
		
		setObjetsList(liste);
	}
	
	/**
	 * Rebuilds the whole map from the displayed ids: objects, positions, overlays, zoom, the next
	 * button and the counter. positionsForIdObjet is read for every displayed id, so each must
	 * have an entry after refreshPositions.
	 */
	protected void afficherCarte() {
		
		// Chargement des objets pour la carte
		loadObjetsForMap();
		
		refreshPositions();
		
		// The user-location overlay is created once and reused on later redraws.
		if (CnCore.getInstance(this).isGeolocalised() && myLocationOverlay == null) {
			myLocationOverlay = new FixedMyLocationOverlay(this, mapView);
			myLocationOverlay.enableMyLocation();
		}

		mapView.getOverlays().clear();
		
		int i;
		// Only the first Bubble child found is removed.
		for (i=0; i<mapView.getChildCount(); i++) {
			if (mapView.getChildAt(i) instanceof Bubble) {
				mapView.removeViewAt(i);
				break;
			}
		}

		// User location is added only when geolocalised
		if (CnCore.getInstance(this).isGeolocalised()) {
			mapView.getOverlays().add(myLocationOverlay);
		}
		
		Drawable epingleDefault = this.getResources().getDrawable(R.drawable.epinglesgris);
		CNItemizedOverlay itemizedoverlay = new CNItemizedOverlay(epingleDefault, this);
		itemizedoverlay.setIdRubrique(getIdRubrique());
		itemizedoverlay.setIdObjetLie(objetLie);
		if (CnCore.getInstance(this).isGeolocalised()) {
			itemizedoverlay.setUserLocation(CnCore.getInstance(this).getCurrentLocationE6());
		}
		for(i=0; i < getIdsObjetList().size(); i++ )
		{
			String id = (String)getIdsObjetList().get(i);
			itemizedoverlay.addOverlay(new OverlayItem(positionsForIdObjet.get(id).getGeoPoint(), id, ""));
		}
		
		int latSpan = itemizedoverlay.getLatSpanE6();
		int lonSpan = itemizedoverlay.getLonSpanE6();
		
		// The map zooms to the span of the pins and then centres on them; the delayed check below
		// corrects the zoom once the map has a size.
		mapView.getController().zoomToSpan(latSpan,lonSpan);
		mapView.getController().setCenter(itemizedoverlay.getCenter());
		
		mapView.getOverlays().add(itemizedoverlay);

		layCarte.setVisibility(View.VISIBLE);
		btnCarte.setImageDrawable(getResources().getDrawable(R.drawable.modeliste));
		txtCarte.setText(ResourceGetter.getString(this, "wrd_liste"));
		// The next button on the map is enabled only while the total list has more ids than are
		// displayed.
		if(getNbTotal() <= getNbItems())
		{
			btnSuivantCarte.setEnabled(false);
			txtSuivantCarte.setTextColor(getResources().getColor(android.R.color.darker_gray));
			
			
		}
		else {
			btnSuivantCarte.setEnabled(true);
			txtSuivantCarte.setTextColor(Color.parseColor("#dddddd"));
		}
		frmAvantSuivantCarte.setVisibility(View.VISIBLE);
		frmSuivantCarte.setVisibility(View.VISIBLE);
		
		// For example, 25 displayed out of 60 total shows "25/60".
		txtNombreObjetsMapView.setText(getNbItems() + "/" + getNbTotal());
		
		mapView.invalidate();
		
		final Handler mHandler = new Handler();
		// zoomToSpan can only act once the map has a size. The check is retried every 100 ms until
		// the width and height are non-zero. Then, if the span seen on screen is smaller than the
		// span of the pins, the map zooms out one step.
		mHandler.postDelayed(new Runnable() {
			   public void run() {
				   if(mapView.getWidth() == 0 || mapView.getHeight() == 0){
					   mHandler.postDelayed(this, 100);
				   }
				   else
				   {
						Projection p = mapView.getProjection();
						GeoPoint topLeft = p.fromPixels(0, 0);
						GeoPoint topRight = p.fromPixels(mapView.getWidth(), 0);
						GeoPoint bottomLeft = p.fromPixels(0,mapView.getHeight());
						int lat1 = topLeft.getLatitudeE6();
						int lat2 = bottomLeft.getLatitudeE6();
						int lon1 = topRight.getLongitudeE6();
						int lon2 = topLeft.getLongitudeE6();
						// Spans visible on screen, in millionths of a degree, taken from the
						// projection corners. For example, if the pins span 20000 in latitude and
						// the screen shows 18000, the map zooms out one step, and only once.
						int effectiveLatSpan = lat1 - lat2;
						int effectiveLonSpan = lon1 - lon2;
						
						if(effectiveLatSpan < latSpan || effectiveLonSpan < lonSpan)
						{
							mapView.getController().zoomOut();
						}
				   }
			   }
		   }, 100);
	}
	

	/**
	 * Ads load only for rubrique lists, in the background through ChargerPubliciteTask.
	 */
	protected void chargerPublicite() {
		if (!isSansRubrique()) {
			ChargerPubliciteTask cpt = new ChargerPubliciteTask(this);
			cpt.execute();
		}
	}
	
	protected class ChargerPubliciteTask extends AsyncTask<Void, Void, Void> {
		
		private Activity ctx = null;
		private Publicite publicite = null;
		
		public ChargerPubliciteTask(Activity ctx) {
			super();
			this.ctx = ctx;
		}
		
		@Override
		protected Void doInBackground(Void... urls) {
			// The ad database path object is locked first and CNUserSynchronizer second while the
			// ad for space "LOBJ-" plus the rubrique id is read.
			synchronized (BDAccess.getDbPubPath()) {
				synchronized (CNUserSynchronizer) {
					BDAccess db = new BDAccess(ctx);
					
					db.openDbPub();
					publicite = db.getPublicitePourEspace("LOBJ-" + ListesActivity2.this.getIdRubrique());
					db.closeDbPub();
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// A found ad replaces any previous controller, which is hidden and no longer observed.
			// When no ad is found, the current one stays.
			if (publicite != null) {
				if (publiciteController != null) {
					publiciteController.masquerPublicite();
					publiciteController.deleteObserver(ListesActivity2.this);
				}
				
				publiciteController = new PubliciteController(publicite, layPub, ctx);
				
				if (layPub != null) {
					// The ad is observed and shown only once layPub has a non-zero width, with a
					// check every 50 ms until then. The runnable reads the field when it runs, so
					// a controller built by a later task is the one shown.
					if(layPub.getWidth() == 0){
						final Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							  public void run() {
								  if (layPub != null) {
									  if(layPub.getWidth() == 0){
										  handler.postDelayed(this, 50);
									  }
									  else
									  {
										  if (publiciteController != null) {
											  publiciteController.addObserver(ListesActivity2.this);
											  publiciteController.afficherPublicite();
										  }	
									  }
								  }
							  }
							   }, 50);
					}
					else {
						if (publiciteController != null) {
							publiciteController.addObserver(ListesActivity2.this);
							publiciteController.afficherPublicite();
						}	
					}
				}
			}
		}
	}
	
	/**
	 * Asks the manager to refresh this rubrique's ad space. The result comes back to update() as
	 * an ad notification, which reloads the ad on integration.
	 */
	protected void lancerUpdatePublicite() {
		if (!isFinishing()) {
			UpdateManager um = UpdateManager.getInstance(this);
			
			String pubid = UpdateManager.getIdForEspacePublicite(UpdateManager.CNEspacePublicite.LISTE_OBJETS, ""+getIdRubrique());
			um.launchUpdateProcessWithUpdateCodeAndIdOnContext(UpdateManager.CNUpdateCode.ESPACE_PUBLICITE, pubid, ListesActivity2.this, false);
		}
	}
	
	@Override
	public void onTriggerMessage(DTrigger trigger, String message, Object ...args) {
		// args[0] must be the changed object's id. It is re-broadcast as an invalidation and the
		// list redraws.
		if (FicheActivity.TRIG_OBJECT_CHANGED.equals(message)) {
			String idObjet = (String)args[0];
			
			DTrigger.main().trigger(TRIG_OBJECT_INVALIDATED, idObjet);
			
			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Builds the tracking source from the current view. A linked object takes precedence over a
	 * search, which takes precedence over the plain rubrique list, and each uses the map or list
	 * format depending on whether the map is shown. Without a rubrique and without a link the
	 * source is an empty string.
	 */
	public String getTrackingFrom() {
		String from = null;
		
		if (recherche == null && !depuisLien()) {
			if (isSansRubrique())
				from = "";
			else
				from = String.format(layCarte.getVisibility() == View.VISIBLE ? CnTrackingCodes.ESPACE_CARTE_OBJET : CnTrackingCodes.ESPACE_LISTE_OBJET, getIdRubrique().toString());
		}
		if (recherche != null) {
			if (isSansRubrique())
				from = "";
			else
				from = String.format(layCarte.getVisibility() == View.VISIBLE ? CnTrackingCodes.ESPACE_CARTE_RECHERCHE : CnTrackingCodes.ESPACE_LISTE_RECHERCHE, getIdRubrique().toString(),recherche);
		}
		if (depuisLien()) {
			from = String.format(layCarte.getVisibility() == View.VISIBLE ? CnTrackingCodes.ESPACE_CARTE_OBJET_LIE : CnTrackingCodes.ESPACE_LISTE_OBJET_LIE, getObjetLie());
		}
		
		if (from == null) {
			from = String.format(CnTrackingCodes.ESPACE_LISTE_OBJET, getIdRubrique().toString());
		}
		
		return from;
	}
	
	protected BaseAdapter getAdapter() {
		return adapter;
	}
	/**
	 * Accepts only the flat adapter type; event mode stores its sectioned adapter in the field
	 * directly.
	 */
	protected void setAdapter(AsyncObjetListAdapter adapter) {
		this.adapter = adapter;
	}
	protected Integer getIdRubrique() {
		return idRubrique;
	}
	protected void setIdRubrique(Integer idRubrique) {
		this.idRubrique = idRubrique;
	}
	protected int getNbAffiche() {
		return nbAffiche;
	}
	protected void setNbAffiche(int nbAffiche) {
		this.nbAffiche = nbAffiche;
	}
	/**
	 * Computed from the list sizes on every call, so it always matches the total list; the nbTotal
	 * field is not read here.
	 */
	protected int getNbTotal() {
		return getIdsObjetListTotal().size();
	}
	/**
	 * Number of ids currently displayed, also read from the list size on every call.
	 */
	protected int getNbItems() {
		return getIdsObjetList().size();
	}
	protected void setSansRubrique(boolean valeur){
		sansRubrique = valeur;
	}
	protected boolean isSansRubrique(){
		return sansRubrique;
	}
	protected boolean depuisLien(){
		return (objetLie != null);
	}
	protected String getObjetLie(){
		return objetLie;
	}
	protected void setObjetLie(String objetLie){
		this.objetLie = objetLie;
	}
	/**
	 * Created empty on first use, so callers can clear it or add to it before any query has run.
	 */
	protected ArrayList<String> getIdsObjetListTotal(){
		if(listeIdsObjetsTotal == null){
			listeIdsObjetsTotal = new ArrayList<String>();
		}
		return listeIdsObjetsTotal;
	}
	protected void setIdsObjetListTotal(ArrayList<String> l){
		listeIdsObjetsTotal = l;
	}
	
	protected Programme getProgramme(){
		return this.programme;
	}
	
	protected void setProgramme(Programme programme){
		this.programme = programme;
	}
}

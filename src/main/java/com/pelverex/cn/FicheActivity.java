/*
 * Shows the detail sheet of one stored object and the actions around it: call, email, add to
 * contacts, toggle favourite, move between the steps of a visit, and refresh the object from the
 * server. onCreate reads the object id and options from the launching intent, then loads the
 * object, its favourite state and related data through BDAccess. It greys out unusable actions and
 * builds the tab strip; each tab hosts an activity started by an intent that carries the same
 * extras. The activity observes the UpdateManager singleton: a check notification enables the
 * update button, and an integration notification relaunches the sheet. Display tracking in onStart
 * is skipped once whenever doNotTrack has been set, either by the phone and email buttons or by a
 * broadcast.
 */
package com.pelverex.cn;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlador.commons.util.DTrigger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class FicheActivity extends CnTabActivity implements
		UpdateManager.UpdateManagerController, Observer, DialogInterface.OnClickListener, TabHost.OnTabChangeListener {

	/**
	 * Extra keys read by getIntentParameters and written by createTab, naviguerVers and
	 * evenementsLies, so the tab activities and other sheets receive the same names.
	 */
	public static final String BUNDLE_KEY_ID_OBJET = "idObjet";
	public static final String BUNDLE_KEY_ID_VISITE = "idVisite";
	public static final String BUNDLE_KEY_IS_ETAPE = "isEtape";
	public static final String BUNDLE_KEY_PERIODE_CONCERNEE = "periodeConcernee";
	public static final String BUNDLE_KEY_DEPUIS_LIEN = "depuisLien";
	public static final String BUNDLE_KEY_NUMERO_ETAPE = "numeroEtape";
	public static final String BUNDLE_KEY_STEP_HAS_BEEN_VALIDATED = "stepHasBeenValidated";
	public static final String BUNDLE_KEY_DO_NOT_TRACK = "doNotTrack";
	/**
	 * The broadcast action and the boolean extra that FicheBroadcastReceiver reads share this one
	 * string.
	 */
	public static final String INTENT_FILTER_ACTION_DO_NOT_TRACK = BUNDLE_KEY_DO_NOT_TRACK;

	/**
	 * Tab tags passed to newTabSpec; onTabChanged maps each one back to a tracking label.
	 */
	private static final String TAG_ONGLET_FICHE = "OF";
	private static final String TAG_ONGLET_ETAPES = "OE";
	private static final String TAG_ONGLET_CARTE = "OC";
	private static final String TAG_ONGLET_PRATIQUE = "OPRA";
	private static final String TAG_ONGLET_PROCHE = "OPRO";

	/** Tag de notification transmis à {@link DTrigger} pour signaler 
	 * qu'un objet a été modifié et rechargé suite à une mise à jour.
	 * Le message associé contient l'identifiant de l'objet.
	 */
	public static final String TRIG_OBJECT_CHANGED = DTrigger.MSG(FicheActivity.class, "objectChanged");

	/**
	 * Holds one planned tab: the intent action its content activity answers, its tag and its
	 * visible label. onCreate fills a list of these in display order and then hands each one to
	 * createTab.
	 */
	private class TabActionTagWording {
		public String action = null;
		public String tag = null;
		public String wording = null;

		public TabActionTagWording(String action, String tag, String wording) {
			this.action = action;
			this.tag = tag;
			this.wording = wording;
		}
	}

	/**
	 * Position of a tab in the strip; createTab uses it to pick a tab background layout, so that
	 * the ends and a lone tab can be drawn differently.
	 */
	public static final int STATE_ONGLET_FIRST = 0;
	public static final int STATE_ONGLET_MIDDLE = 1;
	public static final int STATE_ONGLET_LAST = 2;
	public static final int STATE_ONGLET_SINGLE = 3;

	/**
	 * Compared against null before each use, because findViewById returns null when the inflated
	 * layout has no such view.
	 */
	private ImageButton btnUpdate = null;
	private TextView txtUpdate = null;
	private Button btnRetour;
	private ImageButton btnAccueil;
	private Button btnEtapeSuivante;
	private Button btnEtapePrecedente;
	private TextView txtEtapeCourante;
	private ImageButton btnEvenementsLies;
	private RelativeLayout layEvenementsLies;
	private TextView txtNombreEvenementsLies;

	private ImageButton btnTel;
	private TextView txtTelephone;
	private ImageButton btnEmail;
	private TextView txtEmail;

	private ImageButton btnAjoutSupprFavoris;
	private TextView txtAjoutSupprFavoris;
	private ProgressBar pbFavoris;

	private TextView txtTitreFiche;

	/**
	 * Loaded once in onCreate. Its id identifies this sheet in update requests and notifications.
	 */
	protected Objet objet;
	private boolean favoris;
	/**
	 * Each starts true, is set false if no installed app handles the intent, and is then narrowed
	 * further by whether the value is blank. The final value enables or disables the button.
	 */
	private boolean telOK;
	private boolean emailOK;
	private boolean etape;
	private Periode periodeConcernee;
	private int idVisite;
	private boolean depuisLien;
	/**
	 * When true, the next onStart skips the display tracking. onStart clears the flag after each
	 * check, so it suppresses a single display only.
	 */
	private boolean doNotTrack;

	private Intent callIntent;
	private Intent mailIntent;
	/**
	 * Built in AddContactTask.onPostExecute to edit the contact just inserted, and started by
	 * contactInfo when the user picks that button.
	 */
	private Intent contactIntent;

	/**
	 * onClick(DialogInterface, int) tells the dialogs apart by reference. adContact is created
	 * once and then reused.
	 */
	private AlertDialog adTel;
	private AlertDialog adContact;

	/**
	 * Opened just before each query and closed right after, so it is never left open between
	 * calls.
	 */
	private BDAccess db;

	private ProgressDialog progressDialog = null;
	/**
	 * True from launchUpdate until the integration notification arrives. It separates a download
	 * the user asked for from the silent check run in onCreate, and it is the answer given to
	 * updateManagerShouldDownloadUpdateCodeWithId.
	 */
	private boolean isDownloadingUpdate = false;
	private String objetLie = null;
	/**
	 * Stays null unless the object is a location, was not opened from a link, and has at least one
	 * linked event. evenementsLies reads it.
	 */
	private ArrayList<String> idsEvenementsLies = null;

	private FicheBroadcastReceiver broadcastReceiver;
	/**
	 * Set from the extras or by initValeursEtape, then passed to every tab.
	 */
	protected int numeroEtape = -1;

	/**
	 * Ids of the neighbouring step objects, worked out by initValeursEtape. Each stays null at its
	 * end of the visit.
	 */
	private String idEtapePrecedente;
	private String idEtapeSuivante;

	protected String idObjet;

	@Override
	protected void onDestroy() {
		// Undoes the registration and the observer added in onCreate. Without this the
		// UpdateManager singleton would keep notifying, and keep a reference to, a destroyed
		// activity.
		unregisterReceiver(broadcastReceiver);
		UpdateManager.getInstance(this).deleteObserver(this);
		super.onDestroy();
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("CN-Fiche-Load", "start");

		// Registered before anything else so that a broadcast arriving during loading can already
		// change doNotTrack.
		broadcastReceiver = new FicheBroadcastReceiver();
		registerReceiver(broadcastReceiver, new IntentFilter(INTENT_FILTER_ACTION_DO_NOT_TRACK));

		// Must run before the database lookup below, because it sets idObjet and the step options.
		getIntentParameters();

		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		setContentView(ResourceGetter.getLayoutResourceId(this, "fiche"));

		// Binds the view fields. Every step below that touches a button or text depends on this
		// having run.
		getLayoutElements();

		// Added as observer before launchSearchForUpdate at the end of onCreate, so the check
		// notification cannot arrive unseen.
		UpdateManager um = UpdateManager.getInstance(this);
		um.addObserver(this);
		
		// Both the main database and the user database are opened. The favourite test reads the
		// user one.
		db = new BDAccess(this);
		db.open();
		db.openDbUser();

		setObjet(db.getObjetByID(getIdObjet()));
		setFavoris(db.existeFavoris(getIdObjet()));

		// Read while the database is open. The result only feeds the tab choice further down.
		boolean existsDiapo = db.existsDiapoForObjet(getObjet());
		
		Objet o = getObjet();
		CnCore core = CnCore.getInstance(this);
		// For a visit, the distance is computed from the current position when one is known;
		// otherwise null is passed.
		if (o.getType()==Objet.Type.VISITE) {
			db.setPositionDistanceVisite((Visite)o, core.isGeolocalised() ? core.getCurrentLocation() : null);
		}

		db.closeDbUser();
		db.close();

		// Both actions start as available and are downgraded below.
		setEmailOK(true);
		setTelOK(true);

		PackageManager pm = getPackageManager();

		// If no activity resolves ACTION_CALL for this number, the phone label shows the
		// unavailable text and the button is greyed at once.
		callIntent = new Intent(Intent.ACTION_CALL);
		callIntent.setData(Uri.parse("tel:" + o.getTel()));
		List<ResolveInfo> activities = pm.queryIntentActivities(callIntent, 0);
		if (activities.size() == 0) {
			setTelOK(false);
			txtTelephone.setText(ResourceGetter.getString(this,
					"wrd_indisponible"));
			txtTelephone.setTextColor(getResources().getColor(
					android.R.color.darker_gray));
			btnTel.setColorFilter(Color.argb(150, 0, 0, 0),
					PorterDuff.Mode.SRC_ATOP);
		}

		// The mailto URI carries a subject built from the object label and a body built from the
		// app name.
		mailIntent = new Intent(Intent.ACTION_SENDTO);

		//TODO Extraire le contenu d'email dans un fichier de ressource
		String uriText = String
				.format("mailto:%1$s?subject=%2$s&body=%3$s", getObjet()
						.getEmail(), wrd.get(this,
						"wrd_sujet_email_demande", o.getLibelle()), wrd
						.get(this, "wrd_contenu_email_demande",
								ResourceGetter.getString(this, "app_name")));

		// Only spaces are escaped before Uri.parse. For example, "Mon lieu" becomes "Mon%20lieu";
		// other characters are passed through unchanged.
		Uri uri = Uri.parse(uriText.replace(" ", "%20"));
		mailIntent.setData(uri);
		activities = pm.queryIntentActivities(mailIntent, 0);
		if (activities.size() == 0) {
			setEmailOK(false);
			txtEmail.setText(ResourceGetter.getString(this, "wrd_indisponible"));
		}

		// Checked only when a handler exists. A number made only of spaces, such as "  ", trims to
		// length 0 and disables the call.
		if (isTelOK()) {
			setTelOK(o.getTel().trim().length() > 0);
		}

		if (isEmailOK()) {
			setEmailOK(o.getEmail().trim().length() > 0);
		}

		// The grey look is a semi-transparent black overlay (alpha 150) on the icon plus grey
		// text. The email button below gets the same treatment.
		if (!isTelOK()) {
			btnTel.setColorFilter(Color.argb(150, 0, 0, 0),
					PorterDuff.Mode.SRC_ATOP);
			txtTelephone.setTextColor(0xFF777777);
		}

		if (!isEmailOK()) {
			btnEmail.setColorFilter(Color.argb(150, 0, 0, 0),
					PorterDuff.Mode.SRC_ATOP);
			txtEmail.setTextColor(0xFF777777);
		}

		// A visit step hides the favourite controls, including the button's parent view. Its title
		// comes from the step label instead of the object label.
		if (isEtape()) {
			((View) btnAjoutSupprFavoris.getParent()).setVisibility(View.GONE);
			txtAjoutSupprFavoris.setVisibility(View.GONE);
			// The database was closed above, so it is reopened just for this lookup.
			db.open();
			txtTitreFiche.setText(db.getLibelleObjetFromId(getIdObjet(),
					BDAccess.GET_LIBELLE_TYPE_OBJET_ETAPE));
			db.close();

			// Previous and next controls are only set up when the step was reached through its
			// visit rather than from a link.
			if (!isDepuisLien()) {
				initValeursEtape();
			} else {
				btnEtapePrecedente.setVisibility(View.GONE);
				txtEtapeCourante.setVisibility(View.GONE);
				btnEtapeSuivante.setVisibility(View.GONE);
			}
		} else {
			txtTitreFiche.setText(o.getLibelle());
			btnEtapePrecedente.setVisibility(View.GONE);
			txtEtapeCourante.setVisibility(View.GONE);
			btnEtapeSuivante.setVisibility(View.GONE);
		}

		btnTel.setEnabled(isTelOK());
		btnEmail.setEnabled(isEmailOK());

		// The icon shows the action a tap will perform: remove when the object is already a
		// favourite, add otherwise.
		if (isFavoris()) {
			btnAjoutSupprFavoris.setImageDrawable(getResources().getDrawable(
					R.drawable.ico_supp_favoris));
		} else {
			btnAjoutSupprFavoris.setImageDrawable(getResources().getDrawable(
					R.drawable.ico_ajout_favoris));
		}
		
		//On regarde s'il y a des événements qui sont liés à ce lieu.
		if (o.getType() == Objet.Type.LIEU && !isDepuisLien()) {
			// Without a position fix, a 0,0 point is passed and the sort switches from distance to
			// name, so the dummy position does not decide the order.
			ArrayList<Objet> evenementsLies = new ArrayList<Objet>();
			CnCore c = CnCore.getInstance(this);
			GPSPoint p;
			if (c.isGeolocalised()) {
				p = c.getCurrentLocation();
			} else {
				p = new GPSPoint(0.0, 0.0);
			}
			
			db.open();
			db.remplirListeEvenements(evenementsLies, null, p.getLatitude(), p.getLongitude(), c.isGeolocalised(), c.isGeolocalised() ? BDAccess.SQLOrderBy.DISTANCE : BDAccess.SQLOrderBy.NAME, 0, null, null, getIdObjet());
			db.close();
			
			int nombreEvenementsLies = evenementsLies.size();
			
			// The ids are kept for evenementsLies(), and the count is shown on the badge.
			if (nombreEvenementsLies > 0) {
				idsEvenementsLies = new ArrayList<String>();
				
				for (Objet objet : evenementsLies) {
					idsEvenementsLies.add(objet.getId());
				}
				
				txtNombreEvenementsLies.setText("" + nombreEvenementsLies);
				layEvenementsLies.setVisibility(View.VISIBLE);
			} else {
				layEvenementsLies.setVisibility(View.GONE);
			}
		}

		btnAjoutSupprFavoris.requestLayout();


		// Coordinates that are both exactly zero mean the object has no position. Such an object
		// gets no map tab and no nearby tab.
		boolean nonLocalized = o.getLatitude()==0 && o.getLongitude()==0;

		ArrayList<TabActionTagWording> listTabs = new ArrayList<TabActionTagWording>();

		// Tags are stripped and &nbsp; is turned into a space before the emptiness test, so
		// "<p>&nbsp;</p>" counts as empty.
		String stripped = DataFormater.stripTags(getObjet().getDescriptionDetaillee(), "").replace("&nbsp;", " ").trim(); 
		// Same emptiness test as above, applied to the practical information.
		boolean existePratique = DataFormater.stripTags(getObjet().getInformations(), "").replace("&nbsp;", " ").trim().length()>0;

		// With no slideshow and no description, a located object with no practical information
		// gets only the light map under the sheet tag. Otherwise the practical content fills the
		// sheet tab, with a map tab added when the object is located.
		if (!existsDiapo && stripped.length()==0) {
			if (!nonLocalized && !existePratique) {
				listTabs.add(new TabActionTagWording(ResourceGetter.getString(this, "intent_action_show_onglet_cartelight"), TAG_ONGLET_FICHE, wrd.get(this, "wrd_onglet_fiche")));
			} else {
				listTabs.add(new TabActionTagWording(ResourceGetter.getString(this, "intent_action_show_onglet_pratique"), TAG_ONGLET_FICHE, wrd.get(this, "wrd_onglet_fiche")));
				if (!nonLocalized) {
					listTabs.add(new TabActionTagWording(ResourceGetter.getString(this, "intent_action_show_onglet_carte"), TAG_ONGLET_CARTE, wrd.get(this, "wrd_onglet_carte")));
				}
			}
		} else { 
			// Here a slideshow or a description exists. For example, a slideshow with an empty
			// description, a position and practical information gives a Sheet tab and a Map tab,
			// but no Practical tab, because that tab also needs a description.
			if (stripped.length()==0 && !nonLocalized && !existePratique) {
				listTabs.add(new TabActionTagWording(ResourceGetter.getString(this, "intent_action_show_onglet_cartelight"), TAG_ONGLET_FICHE, wrd.get(this, "wrd_onglet_fiche")));
			} else {
				listTabs.add(new TabActionTagWording(ResourceGetter.getString(this, "intent_action_show_onglet_fiche"), TAG_ONGLET_FICHE, wrd.get(this, "wrd_onglet_fiche")));		
				if (!nonLocalized) {
					listTabs.add(new TabActionTagWording(ResourceGetter.getString(this, "intent_action_show_onglet_carte"), TAG_ONGLET_CARTE, wrd.get(this, "wrd_onglet_carte")));
				}
				if (existePratique && stripped.length()>0) {
					listTabs.add(new TabActionTagWording(ResourceGetter.getString(this, "intent_action_show_onglet_pratique"), TAG_ONGLET_PRATIQUE, wrd.get(this, "wrd_onglet_pratique")));				
				}
			}			
		}

		// Non-visit objects get a Nearby tab when they are located and not opened from a link. A
		// visit always gets a Steps tab instead.
		if (o.getType() != Objet.Type.VISITE) {
			if (!nonLocalized && !isDepuisLien()) {
				listTabs.add(new TabActionTagWording(ResourceGetter.getString(this, "intent_action_show_onglet_proche"), TAG_ONGLET_PROCHE, wrd.get(this, "wrd_onglet_proche")));
			}
		} else {
			listTabs.add(new TabActionTagWording(ResourceGetter.getString(this, "intent_action_show_onglet_etapes"), TAG_ONGLET_ETAPES, wrd.get(this, "wrd_onglet_etapes")));
		}

		TabHost tabHost = getTabHost();
		// For example, three tabs get FIRST, MIDDLE and LAST, while a single tab gets SINGLE.
		for (int i = 0; i < listTabs.size(); i++) {
			TabActionTagWording tab = listTabs.get(i);
			int stateOnglet;
			if (listTabs.size() == 1) {
				stateOnglet = STATE_ONGLET_SINGLE;
			} else if (i == 0) {
				stateOnglet = STATE_ONGLET_FIRST;
			} else if (i == listTabs.size() - 1) {
				stateOnglet = STATE_ONGLET_LAST;
			} else {
				stateOnglet = STATE_ONGLET_MIDDLE;
			}
			tabHost.addTab(createTab(tab.action, tab.tag, tab.wording, stateOnglet));
		}

		getTabHost().setOnTabChangedListener(this);

		tabHost.setCurrentTab(0);
		// Called directly so the first tab is tracked as well. Selecting the tab that is already
		// current does not notify the listener.
		onTabChanged(tabHost.getCurrentTabTag());
		
		// With fewer than two tabs the strip is hidden, and the lone tab's content fills the
		// sheet.
		if (listTabs.size()<2) {
			tabHost.getTabWidget().setVisibility(View.GONE);
		}

		// Désactivation du bouton de mise à jour tant que l'on n'a
		// pas vérifié s'il y avait une mise à jour disponible.
		if (btnUpdate != null) {
			btnUpdate.setEnabled(false);
			btnUpdate.setColorFilter(Color.argb(150, 0, 0, 0),
					PorterDuff.Mode.SRC_ATOP);
			txtUpdate.setTextColor(0xFF777777);
		}

		// Steps never look for updates, so their update button stays disabled.
		if (!isEtape()) {
			launchSearchForUpdate();
		}

		Log.d("CN-Fiche-Load", "end");
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// For example, after a tap on the phone button sets the flag, coming back from the dialer
		// starts the activity again without recording a second display.
		if (!doNotTrack()) {
			CnCore.track(CnTrackingCodes.EVENT_AFFICHE, null,
					String.format(CnTrackingCodes.ELEMENT_OBJET, getIdObjet()));
		}

		setDoNotTrack(false);
		
		// A one-shot flag: it is cleared in the intent so the confirmation dialog is not shown
		// again on later starts.
		if (getIntent().getBooleanExtra(BUNDLE_KEY_STEP_HAS_BEEN_VALIDATED, false)) {
			getIntent().putExtra(BUNDLE_KEY_STEP_HAS_BEEN_VALIDATED, false);

			if (objet instanceof Lieu) {
				db.open();
				
				// The step is found from the visit id and from the step this location holds within
				// that visit.
				Etape e = db.getEtapeById(idVisite, ((Lieu)objet).getIdEtape(Objet.getIdFromTypeAndId(Objet.Type.VISITE, idVisite)));
				db.close();
				
				AlertDialog ad = new AlertDialog.Builder(this).create();
				ad.setTitle(wrd.get(this, "wrd_jeu_parcours_etape_validee"));
				ad.setMessage(wrd.get(this, "wrd_jeu_parcours_vous_avez_valide_etape", e.getLibelleEtape()));
				ad.setButton(AlertDialog.BUTTON_POSITIVE, wrd.get(this, "wrd_ok"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();					
					}

				});
				ad.show();
			}
		}
	}

	/**
	 * Builds one tab whose content is an activity started by an intent with this action and the
	 * app category. The extras tell that activity what to show.
	 */
	private TabHost.TabSpec createTab(String action, String tag, String title, int stateOnglet) {
		Intent intent = new Intent(action);
		intent.addCategory(ResourceGetter.getString(this,
				"intent_filter_app_category"));

		Bundle bundle = new Bundle();
		
		// The map tabs of a visit receive the object ids of all its steps, skipping null ids,
		// together with the visit id. Every other tab receives the single object id.
		if (getObjet().getType()==Objet.Type.VISITE && (action.equals(getString(R.string.intent_action_show_onglet_carte)) || action.equals(getString(R.string.intent_action_show_onglet_cartelight)))) {
			ArrayList<Etape> listeEtapes = new ArrayList<Etape>();
			db.open();
			db.remplirListeEtapes(getObjet().getNumId(), listeEtapes);
			db.close();
			
			ArrayList<String> idsObjet = new ArrayList<String>();
			for (Etape e : listeEtapes) {
				String id = e.getIdObjet();
				if (id != null)
					idsObjet.add(id);
			}
			
			bundle.putStringArrayList(CNMapActivity.BUNDLE_KEY_LISTE_IDS_OBJETS, idsObjet);
			bundle.putString(OngletCarteActivity.BUNDLE_KEY_ID_OBJET_VISITE, getObjet().getId());
		} else {
			bundle.putString(BUNDLE_KEY_ID_OBJET, getIdObjet());
		}
		bundle.putBoolean(BUNDLE_KEY_IS_ETAPE, isEtape());
		bundle.putInt(BUNDLE_KEY_ID_VISITE, getIdVisite());
		bundle.putInt(BUNDLE_KEY_NUMERO_ETAPE, getNumeroEtape());
		bundle.putSerializable(BUNDLE_KEY_PERIODE_CONCERNEE,
				getPeriodeConcernee());
		// The linked object id is sent only when the sheet was opened from a link, so the tabs can
		// tell the two cases apart.
		if (isDepuisLien()) {
			bundle.putString(BUNDLE_KEY_DEPUIS_LIEN, getObjetLie());
		}
		intent.putExtras(bundle);

		int layout;
		switch (stateOnglet) {
		case STATE_ONGLET_FIRST:
			layout = ResourceGetter.getLayoutResourceId(this, "tab_first");
			break;
		case STATE_ONGLET_MIDDLE:
			layout = ResourceGetter.getLayoutResourceId(this, "tab_middle");
			break;
		case STATE_ONGLET_LAST:
			layout = ResourceGetter.getLayoutResourceId(this, "tab_last");
			break;
		case STATE_ONGLET_SINGLE:
			layout = ResourceGetter.getLayoutResourceId(this, "tab_single");
			break;
		// Any unknown state falls back to the first-tab look.
		default:
			layout = ResourceGetter.getLayoutResourceId(this, "tab_first");
			break;
		}

		View tab = LayoutInflater.from(getTabHost().getContext()).inflate(
				layout, null);
		TextView txtOnglet = (TextView) tab.findViewById(ResourceGetter
				.getIdResourceId(this, "tab_text"));
		txtOnglet.setText(title);

		// The tag set here is what onTabChanged later receives.
		return getTabHost().newTabSpec(tag).setIndicator(tab).setContent(intent);
	}

	/**
	 * Reads the object id and options from either a URI path or the intent extras.
	 */
	private void getIntentParameters() {
		Uri data = getIntent().getData();
		String scheme = null;

		if (data != null) {
			List<String> pathSegments = data.getPathSegments();
			scheme = data.getScheme();
			
			// A URI path carries the id in its third-from-last segment. With more than three
			// segments the first must be "M-J-I"; with exactly three the first must start with
			// "VISI-". For example, /M-J-I/a/b/c gives the id a, and /VISI-x/y/z gives the id
			// VISI-x.
			if (pathSegments!=null && ((pathSegments.size()>3 && "M-J-I".equals(pathSegments.get(0))) || (pathSegments.size()==3 && pathSegments.get(0).startsWith("VISI-")))) {
				List<String> gameItineraryIdentifiers = pathSegments.subList(pathSegments.size()-3, pathSegments.size());
			
				setIdObjet(gameItineraryIdentifiers.get(0));									
			}
		}
		
		// With no URI, or with a scheme starting "cnv-" or "cns-", the extras are read and their
		// id replaces any id taken from the path. Any other URI sets only the id, and the other
		// options keep their field defaults.
		if (data == null || scheme.startsWith("cnv-") || scheme.startsWith("cns-")) {
			Bundle bundle = getIntent().getExtras();
			setIdObjet(bundle.getString(BUNDLE_KEY_ID_OBJET));
			setPeriodeConcernee((Periode) bundle
					.getSerializable(BUNDLE_KEY_PERIODE_CONCERNEE));
			setEtape(bundle.getBoolean(BUNDLE_KEY_IS_ETAPE, false));
			setIdVisite(bundle.getInt(BUNDLE_KEY_ID_VISITE, -1));
			setObjetLie(bundle.getString(BUNDLE_KEY_DEPUIS_LIEN));
			// bundle.getInt returns 0 when the key is missing, which replaces the field's initial
			// -1.
			setNumeroEtape(bundle.getInt(BUNDLE_KEY_NUMERO_ETAPE));			
		}
	}

	protected void getLayoutElements() {
		btnRetour = (Button) findViewById(R.id.btnRetour);
		btnAccueil = (ImageButton) findViewById(R.id.btnAccueil);

		txtTitreFiche = (TextView) findViewById(R.id.txtTitreFiche);

		btnTel = (ImageButton) findViewById(R.id.btnTel);
		txtTelephone = (TextView) findViewById(R.id.txtTel);

		btnEmail = (ImageButton) findViewById(R.id.btnEmail);
		txtEmail = (TextView) findViewById(R.id.txtEmail);

		pbFavoris = (ProgressBar) findViewById(R.id.pbFavoris);
		btnAjoutSupprFavoris = (ImageButton) findViewById(R.id.btnAjoutSupprFavoris);
		txtAjoutSupprFavoris = (TextView) findViewById(R.id.txtAjoutSupprFavoris);

		btnUpdate = (ImageButton) findViewById(R.id.btnUpdate);
		txtUpdate = (TextView) findViewById(R.id.txtUpdate);
		
		btnEtapeSuivante = (Button) findViewById(R.id.btnEtapeSuivante);
		txtEtapeCourante = (TextView) findViewById(R.id.txtEtapeCourante);
		btnEtapePrecedente = (Button) findViewById(R.id.btnEtapePrecedente);
		layEvenementsLies = (RelativeLayout) findViewById(R.id.layEvenementsLies);
		txtNombreEvenementsLies = (TextView) findViewById(R.id.txtNombreEvenementsLies);
		btnEvenementsLies = (ImageButton) findViewById(R.id.btnEvenementsLies);
	}

	/**
	 * Finds the current object among the visit's ordered steps, sets the step number and the
	 * "n/total" label, and records the neighbouring step ids.
	 */
	private void initValeursEtape() {
		db.open();

		List<Etape> etapes = new ArrayList<Etape>();
		db.remplirListeEtapes(getIdVisite(), etapes);

		db.close();

		idEtapePrecedente = null;
		idEtapeSuivante = null;
		
		// The neighbours are recorded before the match test, so when the loop breaks they belong
		// to the matched step. For example, with three steps and the current one at index 1, the
		// previous is step 0, the next is step 2, and the label reads "2/3".
		for (int i = 0; i < etapes.size(); i++) {
			Etape e = etapes.get(i);
			
			if (i>0) {
				idEtapePrecedente = etapes.get(i-1).getIdObjet();
			}
			
			if (i<etapes.size()-1) {
				idEtapeSuivante = etapes.get(i+1).getIdObjet();
			}
			
			if (e.getIdObjet().equals(getIdObjet())) {
				setNumeroEtape(i);
				txtEtapeCourante.setText((i + 1) + "/" + etapes.size());
				// At either end, the button for the missing neighbour is disabled and greyed, and
				// its id stays null.
				if (i <= 0) {
					btnEtapePrecedente.setEnabled(false);
					btnEtapePrecedente.setTextColor(Color.GRAY);
				}
				if (i >= etapes.size() - 1) {
					btnEtapeSuivante.setEnabled(false);
					btnEtapeSuivante.setTextColor(Color.GRAY);
				}
				break;
			}
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		String event;

		// Each tag maps to its tracking label, and any unknown tag gets an empty label. The event
		// is recorded against this object as both location and element.
		if (TAG_ONGLET_FICHE.equals(tabId)) {
			event = String.format(CnTrackingCodes.EVENT_ONGLET, "Fiche");
		} else if (TAG_ONGLET_CARTE.equals(tabId)) {
			event = String.format(CnTrackingCodes.EVENT_ONGLET, "Carte");
		} else if (TAG_ONGLET_PRATIQUE.equals(tabId)) {
			event = String.format(CnTrackingCodes.EVENT_ONGLET, "Pratique");
		} else if (TAG_ONGLET_PROCHE.equals(tabId)) {
			event = String.format(CnTrackingCodes.EVENT_ONGLET, "Proche");
		} else if (TAG_ONGLET_ETAPES.equals(tabId)) {
			event = String.format(CnTrackingCodes.EVENT_ONGLET, "Etapes");
		} else {
			event = String
					.format(CnTrackingCodes.EVENT_ONGLET, "");
		}
		CnCore.track(event,
				String.format(CnTrackingCodes.ESPACE_FICHE, getIdObjet()),
				String.format(CnTrackingCodes.ELEMENT_OBJET, getIdObjet()));
	}

	/**
	 * Handles the clicks of the layout buttons.
	 */
	public void onClick(View v) {
		if (v == btnAccueil) {
			retourAccueil();
		} else if (v == btnRetour) {
			retour();
		} else if (v == btnTel) {
			// The flag is set before leaving for the dialer or the mail app, so returning does not
			// count as a new display.
			setDoNotTrack(true);
			tel();
		} else if (v == btnEmail) {
			setDoNotTrack(true);
			email();
		} else if (v == btnAjoutSupprFavoris) {
			favoris();
		} else if (v == btnEtapePrecedente) {
			etapePrecedente();
		} else if (v == btnEtapeSuivante) {
			etapeSuivante();
		} else if (v== btnEvenementsLies) {
			evenementsLies();
		} else if (btnUpdate != null && v == btnUpdate) {
			launchUpdate();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// In the phone dialog, item 0 places the call and item 1 adds a contact. In the contact
		// dialog, only the positive button opens the contact editor.
		if (dialog == adTel) {
			if (which == 0) {
				launchCall();
			} else if (which == 1) {
				addContact();
			}
			dialog.cancel();
		} else if (dialog == adContact) {
			if (which == AlertDialog.BUTTON_POSITIVE) {
				contactInfo();
			}
		}
	}
	
	private void etapeSuivante() {
		if (!isFinishing()) {
			naviguerVers(idEtapeSuivante);
		}
	}

	private void etapePrecedente() {
		if (!isFinishing()) {
			naviguerVers(idEtapePrecedente);
		}
	}
	
	private void evenementsLies() {
		Bundle bundle = new Bundle();
		Intent intent;
		
		//S'il y a plus d'un événement, on affiche une liste puis on affichera la fiche de l'objet sélectionné.
		if (idsEvenementsLies.size()>1) {
			bundle.putSerializable("idObjets", idsEvenementsLies);
			bundle.putString("backButtonText", wrd.get(this, "wrd_precedent"));
			bundle.putString("objetLie", getIdObjet());
			intent = new Intent(ResourceGetter.getString(this, "intent_action_show_object_list"));
		} 
		//S'il n'y a qu'un événement, on affiche directement la fiche de l'objet.
		else {
			bundle.putString(FicheActivity.BUNDLE_KEY_ID_OBJET, idsEvenementsLies.get(0));
			bundle.putString(FicheActivity.BUNDLE_KEY_DEPUIS_LIEN, getIdObjet());
			intent = new Intent(ResourceGetter.getString(this, "intent_action_show_object_details"));
		}
		
		intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));
		
		intent.putExtras(bundle);
		
		startActivity(intent);
	}

	/**
	 * Replaces this sheet with the sheet of another step of the same visit. A transition of 0,0
	 * both before and after finish() turns off the animations on both sides.
	 */
	private void naviguerVers(String idetape) {
		Bundle bundle = new Bundle();
		bundle.putString(BUNDLE_KEY_ID_OBJET, idetape);
		bundle.putBoolean(BUNDLE_KEY_IS_ETAPE, true);
		bundle.putInt(BUNDLE_KEY_ID_VISITE, getIdVisite());

		Intent intent = new Intent(ResourceGetter.getString(this, "intent_action_show_object_details"));
		intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));
		
		intent.putExtras(bundle);

		startActivity(intent);

		overridePendingTransition(0, 0);
		// The click is tracked from the current object to the target step.
		String from = String.format(CnTrackingCodes.ESPACE_FICHE, idObjet);
		String on = String.format(CnTrackingCodes.ELEMENT_OBJET, idetape);
		CnCore.track(CnTrackingCodes.EVENT_CLIC, from, on);
		finish();
		overridePendingTransition(0, 0);
	}

	private void retourAccueil() {
		// CLEAR_TOP together with SINGLE_TOP brings an existing home screen to the front instead
		// of stacking a new one, and this sheet is then finished.
		Intent intent = new Intent(ResourceGetter.getString(this, "intent_action_return_to_home"));
		intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		CnHomeActivity.trackPageViewActivity(this, "/accueil");
		retour();
	}

	private void retour() {
		finish();
	}

	private void tel() {
		CNExternalActionLauncher actionLauncher = new CNExternalActionLauncher(this, getIdObjet());
		actionLauncher.tel(getObjet().getTel(), getObjet());
	}

	private void email() {
		CNExternalActionLauncher actionLauncher = new CNExternalActionLauncher(this, getIdObjet());
		actionLauncher.email(getObjet().getEmail(), getObjet());
	}

	/**
	 * The flag is flipped as soon as the task starts, not when it ends, so a second tap already
	 * acts on the new state. The icon itself changes in the task's onPostExecute.
	 */
	private void favoris() {
 		if (isFavoris()) {
			suppressionFavoris();
		} else {
			ajoutFavoris();
		}
		setFavoris(!isFavoris());
		btnAjoutSupprFavoris.requestLayout();
	}
	
	/**
	 * Stores the favourite on a worker thread, showing the progress bar in place of the button
	 * while it runs.
	 */
	protected void ajoutFavoris() {
		new AsyncTask<String, Long, Boolean>() {
			private String idObjet;

			@Override
			protected void onPreExecute() {
				btnAjoutSupprFavoris.setVisibility(View.GONE);
				pbFavoris.setVisibility(View.VISIBLE);
			}

			@Override
			protected Boolean doInBackground(String... params) {
				this.idObjet = params[0];
				UserManager userManager = UserManager.getInstance(FicheActivity.this);
				UpdateUploader uu = new UpdateUploader(FicheActivity.this);
				boolean usersActif = CnCore.getInstance(FicheActivity.this).isUserActif();
				boolean loggedIn = userManager.isLoggedIn();

				// Only for an active, logged-in user, the write sits between a check-in and a
				// check-out for that user's email.
				if (usersActif && loggedIn) {
					uu.checkInForUpdateCode(UpdateManager.CNUpdateCode.UTILISATEUR, userManager.getLoggedUser().getEmailUtilisateur());
				}

				// A separate BDAccess is used on the worker thread. It opens only the user
				// database, where favourites are kept.
				BDAccess db = new BDAccess(FicheActivity.this);
				db.openDbUser();
				db.ajouterFavoris(this.idObjet);
				db.closeDbUser();

				if (usersActif && loggedIn) {
					uu.checkOutForUpdateCode(UpdateManager.CNUpdateCode.UTILISATEUR, userManager.getLoggedUser().getEmailUtilisateur());
				}
				return null;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// Tracking, the toast and the icon change happen back on the UI thread once the
				// write has finished.
				CnCore.track(CnTrackingCodes.EVENT_AJOUT_FAVORIS, String.format(CnTrackingCodes.ESPACE_FICHE, idObjet),
						String.format(CnTrackingCodes.ELEMENT_OBJET, idObjet));
				btnAjoutSupprFavoris.setVisibility(View.VISIBLE);
				pbFavoris.setVisibility(View.GONE);
				if (FicheActivity.this != null) {
					btnAjoutSupprFavoris.setVisibility(View.VISIBLE);
					pbFavoris.setVisibility(View.GONE);
					Toast.makeText(FicheActivity.this, ResourceGetter.getString(FicheActivity.this, "wrd_fiche_ajoutee_favoris"),
							Toast.LENGTH_SHORT).show();
					btnAjoutSupprFavoris.setImageDrawable(getResources().getDrawable(R.drawable.ico_supp_favoris));
				}
			}
		}.execute(getIdObjet());
	}

	/**
	 * Mirror of ajoutFavoris: it deletes the favourite instead and restores the add icon.
	 */
	protected void suppressionFavoris() {
		new AsyncTask<String, Long, Boolean>() {
			private String idObjet;

			@Override
			protected void onPreExecute() {
				btnAjoutSupprFavoris.setVisibility(View.GONE);
				pbFavoris.setVisibility(View.VISIBLE);
			}

			@Override
			protected Boolean doInBackground(String... params) {
				this.idObjet = params[0];
				UserManager userManager = UserManager.getInstance(FicheActivity.this);
				UpdateUploader uu = new UpdateUploader(FicheActivity.this);
				boolean usersActif = CnCore.getInstance(FicheActivity.this).isUserActif();
				boolean loggedIn = userManager.isLoggedIn();

				if (usersActif && loggedIn)
					uu.checkInForUpdateCode(UpdateManager.CNUpdateCode.UTILISATEUR, userManager.getLoggedUser().getEmailUtilisateur());

				BDAccess db = new BDAccess(FicheActivity.this);
				db.openDbUser();
				db.deleteObjetFromFavoris(this.idObjet);
				db.closeDbUser();

				if (usersActif && loggedIn)
					uu.checkOutForUpdateCode(UpdateManager.CNUpdateCode.UTILISATEUR, userManager.getLoggedUser().getEmailUtilisateur());

				return null;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				CnCore.track(CnTrackingCodes.EVENT_SUPPRESSION_FAVORIS, String.format(CnTrackingCodes.ESPACE_FICHE, idObjet),
						String.format(CnTrackingCodes.ELEMENT_OBJET, idObjet));
				btnAjoutSupprFavoris.setVisibility(View.VISIBLE);
				pbFavoris.setVisibility(View.GONE);
				if (FicheActivity.this != null) {
					Toast.makeText(FicheActivity.this, ResourceGetter.getString(FicheActivity.this, "wrd_fiche_supprimee_favoris"),
							Toast.LENGTH_SHORT).show();
					btnAjoutSupprFavoris.setImageDrawable(getResources().getDrawable(R.drawable.ico_ajout_favoris));
				}
			}
		}.execute(getIdObjet());
	}

	/**
	 * The call is tracked only when startActivity succeeds, because the exception skips the
	 * tracking line.
	 */
	private void launchCall() {
		try {
			startActivity(callIntent);
			String from = String.format(CnTrackingCodes.ESPACE_FICHE, idObjet);
			String on = String.format(CnTrackingCodes.ELEMENT_OBJET, idObjet);
			CnCore.track(String.format(CnTrackingCodes.EVENT_TELEPHONE,
					getObjet().getTel()), from, on);
		} catch (ActivityNotFoundException e) {
			Log.e(ResourceGetter.getString(this, "app_name"), ResourceGetter
					.getString(this, "wrd_tel_introuvable"), e);
		}
	}

	private void addContact() {
		new AddContactTask(this).execute();
	}

	private void contactInfo() {
		try {
			startActivity(contactIntent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Tâche asynchrone appelée pour la création d'un nouveau contact sur le
	 * téléphone Android.
	 */
	protected class AddContactTask extends AsyncTask<Void, Void, Boolean> {
		private FicheActivity fiche;
		private Uri contactURI = null;

		public AddContactTask(FicheActivity fiche) {
			super();
			this.fiche = fiche;
		}

		/**
		 * The first operation inserts a raw contact with no account. Every later row points back
		 * to it through index 0, so the whole batch creates a single contact.
		 */
		@Override
		protected Boolean doInBackground(Void... args) {
			Objet o = fiche.getObjet();
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

			int rawContactInsertIndex = ops.size();
			ops.add(ContentProviderOperation
					.newInsert(RawContacts.CONTENT_URI)
					.withValue(RawContacts.ACCOUNT_TYPE, null)
					.withValue(RawContacts.ACCOUNT_NAME, null).build());

			// Name, phone, email and photo rows are added only when the matching value is
			// non-null. The phone and email rows are typed as work.
			if (o.getLibelle() != null) {
				ops.add(ContentProviderOperation
						.newInsert(Data.CONTENT_URI)
						.withValueBackReference(Data.RAW_CONTACT_ID,
								rawContactInsertIndex)
						.withValue(Data.MIMETYPE,
								StructuredName.CONTENT_ITEM_TYPE)
						.withValue(StructuredName.GIVEN_NAME, o.getLibelle())
						.build());
			}

			if (o.getTel() != null) {
				ops.add(ContentProviderOperation
						.newInsert(Data.CONTENT_URI)
						.withValueBackReference(Data.RAW_CONTACT_ID,
								rawContactInsertIndex)
						.withValue(Data.MIMETYPE,
								Phone.CONTENT_ITEM_TYPE)
						.withValue(
								Phone.TYPE,
								Phone.TYPE_WORK)
						.withValue(Phone.NUMBER, o.getTel()).build());
			}

			if (o.getEmail() != null) {
				ops.add(ContentProviderOperation
						.newInsert(Data.CONTENT_URI)
						.withValueBackReference(Data.RAW_CONTACT_ID,
								rawContactInsertIndex)
						.withValue(Data.MIMETYPE,
								Email.CONTENT_ITEM_TYPE)
						.withValue(
								Email.TYPE,
								Email.TYPE_WORK)
						.withValue(Email.DATA1, o.getEmail()).build());
			}

			if (o.getImageData() != null) {
				ops.add(ContentProviderOperation
						.newInsert(Data.CONTENT_URI)
						.withValueBackReference(Data.RAW_CONTACT_ID,
								rawContactInsertIndex)
						.withValue(Data.MIMETYPE,
								Photo.CONTENT_ITEM_TYPE)
						.withValue(Photo.PHOTO, o.getImageData()).build());
			}

			// A single postal row collects street, city and postcode. It is added only when at
			// least one of them is non-null.
			ContentProviderOperation.Builder adresseBuilder = ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID,
							rawContactInsertIndex)
					.withValue(Data.MIMETYPE,
							StructuredPostal.CONTENT_ITEM_TYPE);

			if (o.getAdresse() != null) {
				adresseBuilder.withValue(StructuredPostal.STREET, o.getAdresse());
			}

			if (o.getVille() != null) {
				adresseBuilder.withValue(StructuredPostal.CITY, o.getVille());
			}

			if (o.getCP() != null) {
				adresseBuilder.withValue(StructuredPostal.POSTCODE, o.getCP());
			}

			if (o.getAdresse() != null || o.getVille() != null
					|| o.getCP() != null) {
				adresseBuilder.withValue(StructuredPostal.TYPE,
						StructuredPostal.TYPE_WORK);
				ops.add(adresseBuilder.build());
			}

			// The event is tracked before the batch is applied, so a failed insert is still
			// counted.
			String from = String.format(CnTrackingCodes.ESPACE_FICHE, idObjet);
			String on = String.format(CnTrackingCodes.ELEMENT_OBJET, idObjet);
			CnCore.track(CnTrackingCodes.EVENT_AJOUT_CONTACT, from, on);

			try {
				ContentProviderResult[] results = getContentResolver()
						.applyBatch(ContactsContract.AUTHORITY, ops);
				// results[0] belongs to the raw contact insert, so its URI identifies the new
				// contact.
				this.contactURI = results[0].uri;
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!result) {
				Toast.makeText(
						fiche.getApplicationContext(),
						ResourceGetter.getString(fiche.getApplicationContext(),
								"wrd_ajout_contact_echec"), Toast.LENGTH_SHORT)
						.show();
			} else {
				// On success, the edit intent is prepared and the dialog offers to open the
				// contact. Its buttons report to this activity's onClick(DialogInterface, int).
				contactIntent = new Intent(Intent.ACTION_EDIT, this.contactURI);
				if (adContact == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(FicheActivity.this);
					builder.setTitle(R.string.wrd_contact_ajoute);
					builder.setPositiveButton(R.string.wrd_ouvrir_contact, FicheActivity.this);
					builder.setNegativeButton(R.string.wrd_continuer, FicheActivity.this);
					adContact = builder.create();
				}
				adContact.show();
			}
		}
	}

	/**
	 * Runs only when connected. Because isDownloadingUpdate is still false,
	 * updateManagerShouldDownloadUpdateCodeWithId answers false for this request.
	 */
	protected void launchSearchForUpdate() {
		Log.d(getClass().getSimpleName(), "Launching search for update");
		if (ConnectivityWatcher.isConnected(this)) {
			UpdateManager.getInstance(this)
					.launchUpdateProcessWithUpdateCodeAndIdOnContext(UpdateManager.CNUpdateCode.FICHE, objet.getId(), this);
		}
	}

	/**
	 * The non-cancellable dialog stays up until the integration notification dismisses it. The
	 * flag is set before the request so the download callback answers true.
	 */
	protected void launchUpdate() {
		Log.d(getClass().getSimpleName(), "Launching update");
		if (ConnectivityWatcher.isConnected(this)) {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
			}
			progressDialog.setTitle(null);
			progressDialog.setMessage(wrd.get(this,
					"wrd_mise_a_jour_en_cours"));
			progressDialog.setCancelable(false);
			progressDialog.show();
			isDownloadingUpdate = true;
			UpdateManager
					.getInstance(this)
					.launchUpdateProcessWithUpdateCodeAndIdOnContext(UpdateManager.CNUpdateCode.FICHE, objet.getId(), this);
		}
	}

	@Override
	public void update(Observable obs, Object arg) {
		// Only UpdateManager notifications about this sheet's object, arriving while the activity
		// is not finishing, are handled. The map carries the update code, the id, the error, the
		// up-to-date state and the notification kind.
		if (obs == UpdateManager.getInstance(this) && arg != null && arg instanceof Map<?, ?>) {
			Map<?, ?> map = (Map<?, ?>) arg;
			if (map.get("updateManagerNotificationInfoKeyUpdateCode") == UpdateManager.CNUpdateCode.FICHE
					&& objet.getId().equals(map.get("updateManagerNotificationInfoKeyID"))
					&& !isFinishing()) {
				final boolean isError = (map.get("updateManagerNotificationInfoKeyError") != null);

				final boolean isUpToDate = Boolean.TRUE.equals(map.get("updateManagerNotificationInfoKeyIsUpToDate"));
				final boolean isIntegrationNotification = "updateManagerIntegrationFinishedNotification".equals(map.get("updateManagerNotificationInfoKeyNotification"));
				final boolean isCheckNotification = "updateManagerCheckFinishedNotification".equals(map.get("updateManagerNotificationInfoKeyNotification"));

				
				// A check result matters only when no download is running. An available update,
				// meaning not up to date and no error, enables the button on the UI thread.
				if (isCheckNotification && !isDownloadingUpdate) {
					if (!isUpToDate && !isError) {
						Log.d(getClass().getSimpleName(), "An update is available");
						if (btnUpdate != null) {
							final ImageButton btn = btnUpdate;
							final TextView txt = txtUpdate;

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									btn.setEnabled(true);
									btn.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_ATOP);
									txt.setTextColor(Color.WHITE);
								}
							});
						}
					} else {
						Log.d(getClass().getSimpleName(),
								"No update available, error=" + isError);
					}
				}

				// When integration ends, the dialog is dismissed on the UI thread and the download
				// flag is cleared.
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
						
					} else {
						Log.d(getClass().getSimpleName(), "Update integration succeeded, reloading activity");
						
						final String idObjet = objet.getId();
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(FicheActivity.this, 
										wrd.get(FicheActivity.this, "wrd_mise_a_jour_terminee"), 
										Toast.LENGTH_SHORT).show();
								// On success, listeners are notified with the object id. The sheet
								// then restarts itself with the same action, data and extras so it
								// reloads the refreshed object, and the 0,0 transitions hide the
								// swap.
								DTrigger.main().trigger(TRIG_OBJECT_CHANGED, idObjet);
								Intent intent = new Intent(FicheActivity.this.getIntent().getAction());
								intent.setData(FicheActivity.this.getIntent().getData());
								intent.addCategory(ResourceGetter.getString(FicheActivity.this, "intent_filter_app_category"));
								intent.putExtras(FicheActivity.this.getIntent());
								FicheActivity.this.startActivity(intent);
								FicheActivity.this.overridePendingTransition(0, 0);
								FicheActivity.this.finish();
								FicheActivity.this.overridePendingTransition(0, 0);
							}
						});
					}
				}
			}
		}
	}

	@Override
	public boolean updateManagerShouldDownloadUpdateCodeWithId(
			UpdateManager.CNUpdateCode updateCode, String id) {
		// True only while a download the user asked for is in progress and the request concerns
		// this sheet's object.
		return isDownloadingUpdate && updateCode == UpdateManager.CNUpdateCode.FICHE
				&& id != null && id.equals(objet.getId());
	}

	private Objet getObjet() {
		return objet;
	}

	private void setObjet(Objet objet) {
		this.objet = objet;
	}

	private boolean isFavoris() {
		return favoris;
	}

	private void setFavoris(boolean favoris) {
		this.favoris = favoris;
	}

	private boolean isTelOK() {
		return telOK;
	}

	private void setTelOK(boolean telOK) {
		this.telOK = telOK;
	}

	private boolean isEmailOK() {
		return emailOK;
	}

	private void setEmailOK(boolean emailOK) {
		this.emailOK = emailOK;
	}

	private boolean isEtape() {
		return etape;
	}

	private void setEtape(boolean etape) {
		this.etape = etape;
	}

	private String getIdObjet() {
		return idObjet;
	}

	private void setIdObjet(String idObjet) {
		this.idObjet = idObjet;
	}

	private Periode getPeriodeConcernee() {
		return periodeConcernee;
	}

	private void setPeriodeConcernee(Periode periodeConcernee) {
		this.periodeConcernee = periodeConcernee;
	}

	private int getIdVisite() {
		return idVisite;
	}

	private void setIdVisite(int idVisite) {
		this.idVisite = idVisite;
	}

	private boolean doNotTrack() {
		return doNotTrack;
	}

	private void setDoNotTrack(boolean doNotTrack) {
		this.doNotTrack = doNotTrack;
	}

	/**
	 * True when the flag is set or a linked object was given: the id of the object the sheet was
	 * opened from, or the empty string when there is none.
	 */
	private boolean isDepuisLien() {
		return depuisLien || getObjetLie() != null;
	}

	private void setObjetLie(String objetLie) {
		this.objetLie = objetLie;
	}

	private String getObjetLie() {
		return objetLie;
	}


	public int getNumeroEtape() {
		return numeroEtape;
	}

	public void setNumeroEtape(int numeroEtape) {
		this.numeroEtape = numeroEtape;
	}
	
	/**
	 * Sets doNotTrack from the broadcast's extra, so other components can suppress or restore the
	 * next display tracking. A missing extra counts as false.
	 */
	private class FicheBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (INTENT_FILTER_ACTION_DO_NOT_TRACK.equals(intent.getAction())) {
				setDoNotTrack(intent.getBooleanExtra(BUNDLE_KEY_DO_NOT_TRACK, false));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);	
	}
}

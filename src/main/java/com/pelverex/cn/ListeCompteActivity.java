/*
 * Shows a list of account actions. Which entries appear depends on the login state and on a bit
 * mask of presentation flags. The mask comes from the launching intent or is forced by the
 * request-login action. setupContentInfo builds ContentInfo entries and hands them to
 * ContentAdapter, which draws each row with its icon, arrow and forbidden marker. onItemClick
 * either starts the entry's intent, logs the user out in the background, or launches a QR scan.
 * onActivityResult then opens the scanned link. A DTrigger listener, added in onCreate and removed
 * in onDestroy, rebuilds the list on login and connectivity messages. finish reports the login
 * outcome when the screen was opened to request a login.
 */
package com.pelverex.cn;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.fenlador.commons.util.DTrigger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ListeCompteActivity extends CnActivity implements DTrigger.DTriggerReceiver, AdapterView.OnItemClickListener
{
	/**
	 * This is a marker value in ContentInfo.intentAction. onItemClick compares against it to start
	 * a scan instead of an ordinary intent.
	 */
	public static final String LAUNCH_SCAN = "launchScan";

	/* ---------- Extras bundle data keys ---------- */
	/** Top text */
	public static final String BUNDLE_KEY_TOP_TEXT = "topText";
	/** Back button text */
	public static final String BUNDLE_KEY_BACK_BUTTON_TEXT = "backButtonText";
	/** Presentation options (see FLAG_PO_* bit flags) */
	public static final String BUNDLE_KEY_PRESENTATION_OPTIONS = "presentationOptions";

	/* ---------- Presentation options bit flags ---------- */
	/** Affiche l'item connexion */
	public static final int FLAG_PO_SHOW_LOGIN = 0x00000001;
	/** Affiche l'item créer mon profil */
	public static final int FLAG_PO_SHOW_CREATE_PROFILE = 0x00000002;
	/** Affiche l'item connexion et l'item créer mon profil */
	public static final int FLAG_PO_SHOW_LOGIN_OR_CREATE = FLAG_PO_SHOW_LOGIN | FLAG_PO_SHOW_CREATE_PROFILE;
	/** Affiche l'item profil */
	public static final int FLAG_PO_SHOW_PROFILE = 0x00000004;
	/** Affiche l'item mes programmes */
	public static final int FLAG_PO_SHOW_PROGRAMS = 0x00000008;
	/** Affiche l'item favoris */
	public static final int FLAG_PO_SHOW_FAVORITES = 0x00000010;
	/** Affiche l'item scanner */
	public static final int FLAG_PO_SHOW_SCAN_CODE = 0x00000020;
	/** Affiche l'item Jeux */
	public static final int FLAG_PO_SHOW_GAMES = 0x00000040;
	/** Affiche l'item déconnexion */
	public static final int FLAG_PO_SHOW_DECONNEXION = 0x00000080;
	/** Affiche toutes les entrées */
	public static final int FLAG_PO_SHOW_ALL = 0x7FFFFFFF;
	
	/* ---------- Controles ---------- */
	private ListView listView = null;
	/**
	 * Clicks on this button are routed to onClick, which closes the screen.
	 */
	private Button btnRetour = null;
	private TextView txtTitre = null;
	/**
	 * Shown only when the top text is non-empty. Otherwise it is GONE and takes no space.
	 */
	private TextView txtTopText = null;

	/* ---------- Member variables ---------- */
	/** Texte du bouton de retour */
	protected String backButtonText = null;
	/** UserManager */
	protected UserManager userManager = null;
	/** Adaptateur de la liste */
	protected ContentAdapter adapter = null;

	/** Presentation options (see FLAG_PO_* bit flags) */
	private int presentationOption = FLAG_PO_SHOW_ALL;

	/* ---------- Events ---------- */
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// The following steps run in a set order. getLayoutElements must run before
		// getIntentParameters, because setTopText writes to txtTopText. The back text and the list
		// are set up only after both.
		super.onCreate(savedInstanceState);
		System.out.println("Activité liste compte créée");
		
		// UserManager is shared through getInstance. This activity reads its login state and the
		// logged user.
		userManager = UserManager.getInstance(this);
		// Registers for DTrigger messages so the list can be rebuilt. onDestroy removes the
		// listener again.
		DTrigger.main().addListener(this);
		
		setContentView(R.layout.liste_compte);
		getLayoutElements();	
		getIntentParameters();
		
		if (backButtonText != null)
		{
			btnRetour.setText(backButtonText);
		}
		listView.setOnItemClickListener(this);
		setupContentInfo();
	}
	
	@Override
	public void onDestroy() {
		System.out.println("Activité liste compte détruite");
		// The listener is removed before super.onDestroy. After that, no trigger message can
		// rebuild the list of a destroyed activity.
		DTrigger.main().deleteListener(this);
		super.onDestroy();
	}
	
	/**
	 * Récupère les contrôles du layout
	 */
	protected void getLayoutElements()
	{
		listView = (ListView)findViewById(R.id.listView);
		btnRetour = (Button)findViewById(R.id.btnRetour);
		txtTitre = (TextView)findViewById(R.id.txtTitre);
		txtTopText = (TextView) findViewById(R.id.txtTopText);
	}
	
	/**
	 * Gère les éventuels paramètres fournis par l'intent
	 */
	protected void getIntentParameters()
	{
		// Without extras, the back text stays null and the options stay FLAG_PO_SHOW_ALL. The top
		// text is then never set, so it keeps its layout state.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			backButtonText = extras.getString(BUNDLE_KEY_BACK_BUTTON_TEXT);
			// A missing key falls back to FLAG_PO_SHOW_ALL. That value sets every bit but the sign
			// bit, so each FLAG_PO_* test passes.
			presentationOption = extras.getInt(BUNDLE_KEY_PRESENTATION_OPTIONS, FLAG_PO_SHOW_ALL);
			setTopText(extras.getString(BUNDLE_KEY_TOP_TEXT));
		}
		
		// The request-login action overrides any options from the extras, leaving only the login
		// and create-profile bits. Once logged in, neither bit matches an entry for a logged user,
		// so the list has no account entries.
		if (ResourceGetter.getString(this, "intent_action_request_login").equals(getIntent().getAction()))
		{
			presentationOption = FLAG_PO_SHOW_LOGIN_OR_CREATE;
		}
	}

	/**
	 * Updates top text
	 */
	private void setTopText(String topText) {
		txtTopText.setText(topText);
		txtTopText.setVisibility( 
				(TextUtils.isEmpty(topText)) ? View.GONE : View.VISIBLE );
	}

	/* ---------- Actions ---------- */
	/**
	 * Initialise la liste des actions possibles sur la page compte
	 */
	@SuppressWarnings("deprecation")
	protected void setupContentInfo()
	{
		// With a user, the title is the first name followed by the last name, both read as typed
		// profile values. Otherwise it is the generic account label.
		if( userManager.isLoggedIn() && userManager.getLoggedUser() != null) {
			String nom = userManager.getLoggedUser().getUtilisateurValue("nom").getTypedValue( this ).toString();
			String prenom = userManager.getLoggedUser().getUtilisateurValue("prenom").getTypedValue( this ).toString();
			txtTitre.setText(prenom + " " + nom);
		}
		else {
			txtTitre.setText(wrd.get(this, "wrd_mon_compte"));
		}

		// A fresh list is built on each call. A trigger message therefore replaces the whole
		// adapter, not single rows.
		ConnectivityWatcher connectivity = ConnectivityWatcher.getInstance(this);
		
		ArrayList<ContentInfo> tableau = new ArrayList<ContentInfo>();
	
		// For games, the local database is asked for the ids of objects that have the game
		// multimedia type, sorted by name. The entry is added only if at least one id comes back.
		if(( presentationOption & FLAG_PO_SHOW_GAMES) != 0 )
		{
			BDAccess db = new BDAccess( this );
			HashMap<BDAccess.SearchEngineParameterKey, Object> mapParams = new HashMap<BDAccess.SearchEngineParameterKey,Object>();
			
			mapParams.put( BDAccess.SearchEngineParameterKey.ORDER, BDAccess.SQLOrderBy.NAME );
			mapParams.put( BDAccess.SearchEngineParameterKey.WITH_MULTIMEDIA_TYPE, Multimedia.Type.JEU.toString() );
			ArrayList<String> listeIds = new ArrayList<String>();
			
			// The database is opened just for this query and closed right after. The ids are
			// filled into listeIds in the meantime.
			db.open(); 
	    	db.remplirListeIdsObjets(listeIds, mapParams );
	    	db.close();
	
	    	if( listeIds.size() > 0 ){
		    	ContentInfo content = new ContentInfo();
		    	content.nom = wrd.get( this, "wrd_mon_espace_jeux");
		    	content.image = ResourceGetter.getDrawable(this, "compte_jeux");
	
		    	content.intentAction = ResourceGetter.getString(this, "intent_action_show_object_list");
		    	Bundle extras = new Bundle(2);
		    	// The object-list screen gets the game ids plus a back-button text and a title.
		    	extras.putStringArrayList("idObjets", listeIds );
		    	extras.putString("backButtonText",  wrd.get( this, "wrd_precedent") );
		    	extras.putString("title", wrd.get(this, "wrd_jeux"));
		    	
		    	content.intentExtras = extras;
		    	tableau.add(content);
	    	}
		}

		// Logged-in users get programs, favorites and profile. Others get login, create profile
		// and favorites. Favorites can appear in both branches, and it is the only one of these
		// entries with no connectivity check.
		if (userManager.isLoggedIn())
		{
			// Mes programmes - Disabled when not connected
			if ((presentationOption & FLAG_PO_SHOW_PROGRAMS) != 0)
			{
				ContentInfo content = new ContentInfo();
				content.nom = wrd.get(this, "wrd_mes_programmes");
				content.image = ResourceGetter.getDrawable(this, "compte_programmes");
				content.intentAction = ResourceGetter.getString(this, "intent_action_show_programs_list");
				if (!connectivity.isConnected()) 
				{
					// When offline, the entry stays visible but loses its arrow and shows the
					// forbidden marker. onItemClick ignores taps on it.
					content.fleche = false;
					content.disallow = true;
				}
				tableau.add(content);
			}

			// Mes favoris - Available offline
			if ((presentationOption & FLAG_PO_SHOW_FAVORITES) != 0)
			{
				ContentInfo content = new ContentInfo();
				content.nom = wrd.get(this, "wrd_favoris");
				content.image = ResourceGetter.getDrawable(this, "compte_favoris");
				content.intentAction = ResourceGetter.getString(this, "intent_action_show_favorites_list");
				tableau.add(content);
			}
			
			// Mon profil - Disabled when not connected
			if ((presentationOption & FLAG_PO_SHOW_PROFILE) != 0)
			{
				ContentInfo content = new ContentInfo();
				content.nom = wrd.get(this, "wrd_mon_profil");
				content.image = ResourceGetter.getDrawable(this, "compte_utilisateur");
				content.intentAction = ResourceGetter.getString(this, "intent_action_show_profile");
				if (!connectivity.isConnected()) 
				{
					content.fleche = false;
					content.disallow = true;
				}
				tableau.add(content);
			}
		}
		else
		{
			// Connexion - Disabled when not connected
			if ((presentationOption & FLAG_PO_SHOW_LOGIN) != 0)
			{
				ContentInfo content = new ContentInfo();
				content.nom = wrd.get(this, "wrd_connexion");
				content.image = ResourceGetter.getDrawable(this, "compte_connexion");
				content.intentAction = ResourceGetter.getString(this, "intent_action_login");
				if (!connectivity.isConnected()) 
				{
					content.fleche = false;
					content.disallow = true;
				}
				tableau.add(content);
			}

			// Créer mon profil - Disabled when not connected
			if ((presentationOption & FLAG_PO_SHOW_CREATE_PROFILE) != 0)
			{
				ContentInfo content = new ContentInfo();
				content.nom = wrd.get(this, "wrd_creer_mon_profil");
				content.image = ResourceGetter.getDrawable(this, "compte_inscription");
				content.intentAction = ResourceGetter.getString(this, "intent_action_create_profile");
				if (!connectivity.isConnected()) 
				{
					content.fleche = false;
					content.disallow = true;
				}
				tableau.add(content);
			}

			// Mes favoris - Available offline
			if ((presentationOption & FLAG_PO_SHOW_FAVORITES) != 0)
			{
				ContentInfo content = new ContentInfo();
				content.nom = wrd.get(this, "wrd_favoris");
				content.image = ResourceGetter.getDrawable(this, "compte_favoris");
				content.intentAction = ResourceGetter.getString(this, "intent_action_show_favorites_list");
				tableau.add(content);
			}
		}
		
		// Mon espace Flash
		if ((presentationOption & FLAG_PO_SHOW_SCAN_CODE) != 0)
		{
			ContentInfo content = new ContentInfo();
			content.nom = wrd.get(this, "wrd_mon_espace_flashez");
			content.image = ResourceGetter.getDrawable(this, "compte_flashez");
			// There is no intent action here, only the scan marker. onItemClick handles it on its
			// own branch.
			content.intentAction = LAUNCH_SCAN;
			tableau.add(content);
		}
		
		// Déconnexion
		if (userManager.isLoggedIn() && (presentationOption & FLAG_PO_SHOW_DECONNEXION) != 0)
		{
			ContentInfo content = new ContentInfo();
			content.nom = wrd.get(this, "wrd_deconnexion");
			content.image = ResourceGetter.getDrawable(this, "compte_deconnexion");
			content.fleche = false;
			tableau.add(content);
		}

		// If no flag matched an entry, the screen closes at once. finish still sets the login
		// result if this was a login request.
		if (tableau.size() == 0)
		{
			finish();
		}
		else
		{
			adapter = new ContentAdapter(this, tableau);
			listView.setAdapter(adapter);
		}
	}
	
	/**
	 * Déconnexion
	 */
	protected void deconnection() 
	{
		// Logout runs on a background thread. A modal progress dialog is shown around it: the
		// third argument makes it indeterminate and the fourth makes it non-cancellable.
		new AsyncTask<Void, Void, Void>() 
		{
			ProgressDialog pd;
			
			@Override
			protected void onPreExecute() 
			{
				super.onPreExecute();
					
				pd = ProgressDialog.show(ListeCompteActivity.this,
						wrd.get( ListeCompteActivity.this,  "wrd_veuillez_patienter"), 
						wrd.get( ListeCompteActivity.this,  "wrd_deconnexion"),
						true,
						false);
			}

			@Override
			protected Void doInBackground(Void... params) 
			{
				UserManager.getInstance(ListeCompteActivity.this).logoutUser();
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) 
			{
				// Deconnexion effectuée
				pd.dismiss();
				// Closing after logout goes through the overridden finish. A login request then
				// ends with RESULT_CANCELED.
				ListeCompteActivity.this.finish();
			}
		}.execute();
	}
	
	/**
	 * Clic sur un bouton dans la page (ceux sur la liste ne sont pas traités ici)
	 */
	public void onClick(View view) 
	{
		// Only the back button is handled here. List rows go through onItemClick.
		if (view == btnRetour)
		{
			this.finish();
		}
	}
	
	@Override
	public void finish() {
		// For a login request, the result reflects the login state at closing time. It does not
		// depend on how the screen was closed.
		if (ResourceGetter.getString(this, "intent_action_request_login").equals(getIntent().getAction()))
		{
			// User must be logged in or canceled
			setResult((UserManager.getInstance(this).isLoggedIn()) ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
		}
		
		super.finish();
	}

	
	/* ---------- AdapterView.OnItemClickListener ---------- */
	/**
	 * Clic sur un élément de la liste
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		ContentInfo content = adapter.getItem(position);
		// Taps go ahead only on entries that are not disallowed. For a logged-in user, a non-zero
		// current user id is also required. For example, logged in with id 0 means every tap is
		// ignored.
		if (!((!userManager.isLoggedIn() || userManager.getCurrentUserId() != 0) && 
				!content.disallow)) return;
		
		// The logout entry has no action, so it is recognised by comparing its name with the same
		// localized string that labelled it.
		if (content.nom.equals(wrd.get(this, "wrd_deconnexion")))
		{
			deconnection();
			return;
		}
		if (content.intentAction != null)
		{
			// Ordinary entries start their action with the app category and any stored extras.
			if( !LAUNCH_SCAN.equals(content.intentAction ) ) {
				Intent it = new Intent(content.intentAction);
				it.addCategory( ResourceGetter.getString(this, "intent_filter_app_category"));
				if (content.intentExtras != null)
					it.putExtras(content.intentExtras);
				startActivity(it);
			} else {
	        	//on instancie une nouvelle intégration
				if( Build.VERSION.SDK_INT >= 15 ) {
					// On API 15 and above, the scanner is asked directly for QR codes only, with
					// French prompt and result messages. If it is missing, the exception is
					// swallowed and the code falls through to the IntentIntegrator path.
					Intent intent = new Intent("com.google.zxing.client.android.SCAN");
	
					intent.addCategory( ResourceGetter.getString(this, "intent_filter_app_category"));
					intent.putExtra("SCAN_FORMATS", "QR_CODE");
			        intent.putExtra("PROMPT_MESSAGE", "Placez le code à scanner dans le cadre");
		            intent.putExtra("RESULT_MESSAGE", "Scan réussi, redirection...");
					try {
						// 0xC0DE is the request code IntentIntegrator uses itself. That lets
						// parseActivityResult in onActivityResult also read results started by
						// this direct intent.
						startActivityForResult(intent, 0xC0DE);
						return;
					} catch( ActivityNotFoundException e ) {
						// no scanner app: IntentIntegrator below offers to install it
					}
				}
				// Older systems, and newer ones without the scanner app, go through
				// IntentIntegrator, which offers to install the scanner app when it is missing.
				IntentIntegrator integrator = new IntentIntegrator(this);
	
			        // IntentIntegrator launches the scan when the scanner app is installed. When
			        // it is not, it shows this French install prompt with these yes/no labels.
			        integrator.addExtra("PROMPT_MESSAGE", "Placez le code à scanner dans le cadre"); // message
			        integrator.setTitle("Installer \"Barcode Scanner\" ?");
			        integrator.setMessage("Cette fonction nécessite l'installation de l'application gratuite \"Barcode Scanner\". Voulez vous l'installer maintenant ?");
			        integrator.setButtonYes("Oui");
			        integrator.setButtonNo("Non");
			        integrator.initiateScan(IntentIntegrator.QR_CODE_TYPES);
			}
		}
    }

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		super.onActivityResult(requestCode, resultCode, intent);
        // parseActivityResult returns null for results it does not recognise. A cancelled scan
        // gives null contents, so both are ignored.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null && scanResult.getContents() != null) 
        {
	        // handle scan result
	        String qrcode = scanResult.getContents();
	        Uri uri = Uri.parse(qrcode);
	        if (uri != null)
	        {
	        	// A code with no host, such as plain text, gives a null host. It then takes the
	        	// external-link branch.
	        	String host = uri.getHost();
				
	        	// Un contenu sans hôte est traité comme un lien externe
	        	boolean showAlert = host == null || !( isHostOrSubdomain(host, "vendor-a.example") 
										|| isHostOrSubdomain(host, "vendor-b.example") 
										|| isHostOrSubdomain(host, "vendor-c.example")
										|| isHostOrSubdomain(host, "vendor-d.example")
										|| isHostOrSubdomain(host, "vendor-e.example")
										|| isHostOrSubdomain(host, "vendor-f.example")
										|| isHostOrSubdomain(host, "vendor-g.example"));

	        	// Hosts on the listed domains, or their subdomains, are tracked and opened with a
	        	// plain view intent. Any other link gets the app category and
	        	// BUNDLE_KEY_NO_INITIALIZATION, so that UriHandler can treat it differently.
	        	Intent it = null;
	        	
	        	if( showAlert ) {
		            it = new Intent(Intent.ACTION_VIEW, uri);
		            it.addCategory( ResourceGetter.getString(this, "intent_filter_app_category"));
					it.putExtra(UriHandler.BUNDLE_KEY_NO_INITIALIZATION, true);
	        	} else {
	        		// tracking du scan
						CnCore.track( String.format( CnTrackingCodes.EVENT_URL, uri.toString()),
								CnTrackingCodes.ESPACE_FLASH, "");

	  		  		it = new Intent(Intent.ACTION_VIEW, uri);
	        	}
	        	
	        	try {
	        		
	        		// The screen closes only when some app accepted the link. If none did, a short
	        		// toast says the tag was not recognised and the list stays open.
	        		startActivity(it);
	        		finish();
	        	}
	        	catch( ActivityNotFoundException e )
	        	{
	        		Toast.makeText(this, 
	        				wrd.get(this, "wrd_tag_non_reconnu"),
	        				Toast.LENGTH_SHORT).show();
	        	}
	        }
        }
	}

	private static boolean isHostOrSubdomain(String host, String domain)
	{
		// The comparison is exact and case-sensitive, so a host with uppercase letters does not
		// match.
		return host.equals(domain) || host.endsWith("." + domain);
	}

	@Override
	public void onTriggerMessage(DTrigger trigger, String msg, Object... params)
	{
		// The message is copied into a final local so the Runnable can capture it.
		final String message = msg;
		
		// Triggers may arrive on any thread. The list rebuild touches views, so it is posted to
		// the UI thread.
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				// Login changes and connectivity changes both rebuild the whole list. This updates
				// the title, which entries are shown, and the disabled states. Other messages are
				// ignored.
				if ("loggedUser".equals(message))
				{
					setupContentInfo();
				}
				else if ("connectivity".equals(message))
				{
					setupContentInfo();
				}
			}
		});
		
	}	
	
	
	/**
	 * Describes one row. fleche shows the arrow and disallow shows the forbidden marker and blocks
	 * taps. intentAction is null for logout and LAUNCH_SCAN for scanning, and intentExtras go with
	 * the started intent.
	 */
	class ContentInfo
	{
		String nom = null;
		Drawable image = null;
		boolean fleche = true;
		boolean disallow = false;
		String intentAction = null;
		Bundle intentExtras = null;
	}

	class ContentAdapter extends ArrayAdapter<ContentInfo>
	{
		protected Activity activity = null;
		protected List<ContentInfo> list = null;
		
		protected ContentAdapter(Activity activity, List<ContentInfo> list)
		{
			// The list is also kept in a field, so getView reads entries from it directly.
			super(activity, R.layout.creditscell, list);
			this.list = list;
			this.activity = activity;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Rows are reused. A new row is inflated and its child views are looked up once, then
			// kept in a ContentCell tag. A recycled row takes them back from that tag.
			View itemView = convertView;
			ContentCell contentCell = null;
			
			if (convertView == null)
			{
				LayoutInflater inflater = LayoutInflater.from(activity);
				itemView = inflater.inflate(R.layout.comptecell, null);
				contentCell = new ContentCell();
		        
				contentCell.img = (ImageView)itemView.findViewById(R.id.img);
		        contentCell.txtNom = (TextView)itemView.findViewById(R.id.txtNom);
		        contentCell.imgFleche = (ImageView)itemView.findViewById(R.id.imgFleche);
		        contentCell.imgForbidden = (ImageView)itemView.findViewById(R.id.imgForbidden);
		        
		        itemView.setTag(contentCell);
			}
			else
			{
				contentCell = (ContentCell)itemView.getTag();
			}
			
			ContentInfo credit = list.get(position);
			
			contentCell.txtNom.setText(credit.nom);
			contentCell.img.setImageDrawable(credit.image);
			// INVISIBLE rather than GONE keeps the arrow and the marker taking space. Row text
			// then lines up whether or not they are shown.
			contentCell.imgFleche.setVisibility((credit.fleche) ? View.VISIBLE : View.INVISIBLE);
			contentCell.imgForbidden.setVisibility((credit.disallow) ? View.VISIBLE : View.INVISIBLE);
			
			return itemView;
		}
		
		class ContentCell
		{
			ImageView img = null;
			TextView txtNom = null;
			ImageView imgFleche = null;
			ImageView imgForbidden = null;
		}
	}


}

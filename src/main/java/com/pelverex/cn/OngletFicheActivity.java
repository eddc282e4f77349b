package com.pelverex.cn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.pelverex.cn.game.Game;
import com.pelverex.cn.game.GameItinerary;
import com.pelverex.cn.game.GameItineraryStep;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Fiche tab for one object. It shows its description, address or dates and occurrences, drives the
 * media bar, and handles game and QR-code results.
 */
public class OngletFicheActivity extends Activity implements MediaBar.MediaBarDelegate {
	
	// Controls
	private WebView wvDescription;
	private TextView txtInfos;
	private TextView txtOccurences;
	private ScrollView scrollFiche;
	
	// Params
	private String idObjet;
	private Periode periodeConcernee = null;
	
	// Data
	private Objet objet;
	
	// Progress dialog (pour le téléchargement de média(s))
    private ProgressDialog pd;
    // Barre de média
    private MediaBar mediaBar = null;
    
    /**
     * Saved in onPause and restored in onResume so the tab reopens at the same scroll position.
     */
    protected int scrollY = 0;
    private boolean jeuGagne = false;
    /**
     * True between the media bar announcing a slideshow and the next onRestart. While true, onStop
     * leaves the audio running.
     */
    private boolean displayingDiaporama;
    CNWebViewClient wvClient = null;
    
    /**
     * Order matters: idObjet must be read before setActivityContent loads the object.
     * setContentView must come before the widgets are looked up. The web view client is built
     * afterwards because it needs the loaded objet.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // On commence par récupérer les paramètres qui ont été passés
        // à l'activity, de façon à déterminer quel objet va être affiché
        getIntentParameters();
        
        // Le layout correspondant
        setContentView(R.layout.onglet_fiche);
        
        // On récupère les widgets correspondant aux différentes parties du layout
        getLayoutElements();

        // On ajoute à ces widgets, les informations correspondant à l'objet à
        // afficher (déterminé à partir de idObjet)
        setActivityContent();
        wvClient = new CNWebViewClient(this, objet);
        wvDescription.setWebViewClient(wvClient);
        
    }
    
    public void onDestroy() {
    	if (mediaBar != null) {
     		mediaBar.destroy();
    	}
    	super.onDestroy();
    }
    
    // Au retour sur l'onglet, le diaporama n'est plus affiché
    protected void onRestart () {
    	super.onRestart();
    	displayingDiaporama = false;
    }
    
    // Arrêt du podcast en quittant l'onglet, sauf si un diaporama est affiché
    protected void onStop() {
    	super.onStop();
    	if (!displayingDiaporama)
    		mediaBar.stopAudio();
    }
    
    protected void onPause() {
        super.onPause();

        // On mémorise la position de scroll, de façon à pouvoir la remettre au même endroit au prochain affichage
        scrollY = scrollFiche.getScrollY();
        // The media bar observes updates only while the tab is in the foreground. This pairs with
        // addObserver in onResume.
        UpdateManager.getInstance(this).deleteObserver(mediaBar);
    }
 
    protected void onResume() {
        super.onResume();
        
        // Posted rather than called directly, so the scroll runs after the pending layout pass,
        // once the content height is known.
        new Handler().post(new Runnable() {
            public void run() {
                scrollFiche.scrollTo(0, scrollY);
            }
        });
        
        UpdateManager.getInstance(this).addObserver(mediaBar);
    }
    
    protected void getIntentParameters() {
       	// En premier, on commence par récupérer les paramètres passés à l'activité
    	// L'ID de l'objet à afficher
    	Bundle bundle = getIntent().getExtras();
    	idObjet = bundle.getString("idObjet");
    	periodeConcernee = (Periode)bundle.getSerializable("periodeConcernee");
    }
    
    protected void getLayoutElements() {
    	// Récupération des widgets correspondant aux différentes sections du layout
        wvDescription = (WebView) findViewById(R.id.wvDescription);
        txtInfos = (TextView) findViewById(R.id.txtInfos);
        txtOccurences = (TextView) findViewById(R.id.txtOccurences);
        scrollFiche = (ScrollView) findViewById(R.id.scrollFiche);
    }
    
    /**
     * Also called again from onActivityResult when a score rises. That reloads the object and game
     * state and reuses the existing media bar.
     */
    protected void setActivityContent() {
    	// Récupération de l'objet contenant l'information principale à afficher
    	BDAccess db = new BDAccess(this);
    	db.open();
    	objet = db.getObjetByID(idObjet);
    	db.close();
    	
    	// Détermination de l'état du jeu
    	this.setJeuGagne(Game.isJeuGagne(this, idObjet));
    	
    	// Barre de média (pour l'audioguide)
	    if (mediaBar == null) {
			View view = findViewById(R.id.mediaBar);
			mediaBar = new MediaBar(this, view, objet);
			mediaBar.setDelegate(this);
	    }
	    // Paramètre de surcharge pour l'itinéraire de la visite à laquelle appartient le lieu
	    if (objet instanceof Lieu && (((Lieu) objet).isInVisite() && ((Lieu) objet).getGameItineraryId() > 0)) {
	    	HashMap<String, Object> hm = new HashMap<String, Object>(1);
	    	hm.put("idObjetVisite", ((Lieu) objet).getVisiteID());
	    	mediaBar.addOverrideParameter("overrideItinerary", hm);
	    }
	    mediaBar.refresh();
    	
    	// Le descriptif détaillé
    	String sTextAddOn = "";
    	String sDescriptionDetaillee = "";
    	sDescriptionDetaillee = objet.getDescriptionDetaillee();
    	// A description counts as empty when it has no text once tags and &nbsp; are removed. In
    	// that case the informations are shown in the web view instead.
    	if (DataFormater.stripTags(sDescriptionDetaillee, "").replace("&nbsp;", " ").trim().length() != 0) {
    		sDescriptionDetaillee += sTextAddOn;
    		// Échappement des caractères spéciaux pour loadData
    		sDescriptionDetaillee = sDescriptionDetaillee.replace("%", "%25");
    		sDescriptionDetaillee = sDescriptionDetaillee.replace("#", "%23");
    		sDescriptionDetaillee = sDescriptionDetaillee.replace("\\", "%5C");
    		sDescriptionDetaillee = sDescriptionDetaillee.replace("?", "%3f");
    		wvDescription.loadData("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + sDescriptionDetaillee, "text/html; charset=utf-8", "utf-8");
    	} else if (DataFormater.stripTags(objet.getInformations(), "").replace("&nbsp;", " ").trim().length() != 0) {
    		// Sans descriptif détaillé, on affiche les informations
    		sDescriptionDetaillee = objet.getInformations() + sTextAddOn;
    		// Échappement des caractères spéciaux pour loadData
    		sDescriptionDetaillee = sDescriptionDetaillee.replace("%", "%25");
    		sDescriptionDetaillee = sDescriptionDetaillee.replace("#", "%23");
    		sDescriptionDetaillee = sDescriptionDetaillee.replace("\\", "%5C");
    		sDescriptionDetaillee = sDescriptionDetaillee.replace("?", "%3f");
    		wvDescription.loadData("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + sDescriptionDetaillee, "text/html; charset=utf-8", "utf-8");
    		// Occurrences are listed only for a place whose web view shows the informations rather
    		// than a detailed description.
    		if (objet.getType() == Objet.Type.LIEU) {
    			ArrayList<Occurence> occurences = new ArrayList<Occurence>();
    			db.open();
    			db.remplirListeOccurences(objet.getId(), occurences);
    			db.close();
    			if (occurences.size() > 0) {
    				String sOccurences = "";
    				for (Occurence occurence : occurences) {
    					// Each occurrence gets a bullet; every line after the first starts with a
    					// newline.
    					sOccurences += sOccurences.equals("") ? 
    							wrd.get(this, "wrd_puce_fleche") + " " + occurence.getLibelle() : "\n" + wrd.get(this, "wrd_puce_fleche") + " " + occurence.getLibelle();
    				}
    				txtOccurences.setText(sOccurences);
    				txtOccurences.setVisibility(View.VISIBLE);
    			}
    		}
    	}
    	
    	// Les informations diverses (dont l'adresse si elle a été définie)
    	if (DataFormater.stripTags(objet.getInformations(), "").replace("&nbsp;", " ").trim().length() == 0) {
    		// Si aucune information complémentaire n'est disponible, on affiche l'adresse si elle a été spécifiée
    		txtInfos.setVisibility(View.VISIBLE);
    		// Pour un évènement, on affiche aussi les dates de la période concernée
    		if (objet.getType() == Objet.Type.EVENEMENT) {
    			Evenement e = (Evenement)objet;
    			Date dateDebut = null;
    			Date dateFin = null;
    			// Without a requested period, the event's first listed period is used. Otherwise
    			// the first period inside the requested one is used. If none is found, both dates
    			// stay null.
    			if (periodeConcernee == null) {
    				if (e.getPeriodes().size() > 0) {
        				Periode p = (Periode) e.getPeriodes().get(0);
        				dateDebut = p.getDateDebut();
        				dateFin = p.getDateFin();
        			}
    			} else {
    				Periode p = e.firstPeriodeInPeriode(periodeConcernee);
    				if (p != null) {
    					dateDebut = p.getDateDebut();
    					dateFin = p.getDateFin();
    				}
    			}
    			String descRes = DataFormater.getLocalizedStringFromDates(this, dateDebut, dateFin);
    			descRes += e.getAdresse() != null && e.getAdresse().trim().length() > 0 ? 
						String.format("\n%s, %s %s", e.getAdresse(), e.getCP(), e.getVille()) :
							String.format("\n%s %s", e.getCP(), e.getVille());
    			txtInfos.setText(descRes);
    		} else if (objet.getType() == Objet.Type.VISITE) {
    			// Si l'adresse de la visite n'a pas été spécifiée, on utilise celle
    			// du premier lieu de l'itinéraire
    			boolean utiliserAdresseVisite = objet.getAdresse() != null && objet.getAdresse().trim().length() > 0;
    			utiliserAdresseVisite = utiliserAdresseVisite || (objet.getCP() != null && objet.getCP().trim().length() > 0);
    			utiliserAdresseVisite = utiliserAdresseVisite || (objet.getVille() != null && objet.getVille().trim().length() > 0);
    			String descRes;
    			if (utiliserAdresseVisite) {
    				descRes = wrd.get(this, "wrd_point_de_rendez_vous") + " " + (objet.getAdresse() != null && objet.getAdresse().trim().length() > 0 ? 
		 						String.format("%s, %s %s", objet.getAdresse(), objet.getCP(), objet.getVille()) :
		 							String.format("%s %s", objet.getCP(), objet.getVille()));
    			} else {
    				int idVisite = Objet.getNumIdFromId(idObjet);
    				db.open();
    				ArrayList<Etape> etapes = new ArrayList<Etape>();
    				db.remplirListeEtapes(idVisite, etapes);
    				// This branch requires the visit to have at least one step, because the first
    				// step's object supplies the address.
    				Etape etape = etapes.get(0);
    				Objet o = db.getObjetByID(etape.getIdObjet());
    				db.close();
    				descRes = o.getAdresse() != null && o.getAdresse().trim().length() > 0 ? 
    						String.format("%s, %s %s", o.getAdresse(), o.getCP(), o.getVille()) :
    							String.format("%s %s", o.getCP(), o.getVille());
    			}
    			if (!descRes.trim().equals(",")) {
    				txtInfos.setText(descRes);
    			} else {
    				txtInfos.setVisibility(View.GONE);
    			}
    		} else {
    			// Il existe une adresse ?
    			String descRes = objet.getAdresse() != null && objet.getAdresse().trim().length() > 0 ? 
    					String.format("%s, %s %s", objet.getAdresse(), objet.getCP(), objet.getVille()) :
    						String.format("%s %s", objet.getCP(), objet.getVille());
    			if ((objet.getAdresse() != null && objet.getAdresse().trim().length() > 0) || (objet.getCP() != null && objet.getCP().trim().length() > 0) || (objet.getVille() != null && objet.getVille().trim().length() > 0)) {
    				// OK
    				txtInfos.setText(descRes);
    			} else {
    				// L'adresse n'a pas été spécifiée (pas de mise à jour, donc)
    				txtInfos.setVisibility(View.GONE);
    			}
    		}
    	} else if (DataFormater.stripTags(objet.getDescriptionDetaillee(), "").replace("&nbsp;", " ").trim().length() == 0) {
    		// Il existe une adresse ?
			String descRes = objet.getAdresse() != null && objet.getAdresse().trim().length() > 0 ? 
					String.format("%s, %s %s", objet.getAdresse(), objet.getCP(), objet.getVille()) :
						String.format("%s %s", objet.getCP(), objet.getVille());
			if (!descRes.trim().equals(",")) {
				// OK
				txtInfos.setText(descRes);
				txtInfos.setVisibility(View.VISIBLE);
			}
    	}
    }
    
    /**
     * Blocked media content is offered only once the game for this object has been won.
     */
    public boolean mediaBarShouldIncludeBlockedContent(MediaBar mediaBar) {
		return isJeuGagne();
	}
    
    /**
     * The dialog is not cancellable. It stays up until the media bar reports the end of the
     * download, with or without an error.
     */
    public void mediaBarDidStartDownloadingContent(MediaBar mediaBar, String message) {
    	// Téléchargement de(s) média(s) : lancement d'un ProgressDialog
        pd = new ProgressDialog(this);
        pd.setTitle(wrd.get(this, "wrd_telechargement"));
        pd.setMessage(message);
        pd.setCancelable(false);
        pd.show();
    }
    public void mediaBarDidFinishDownloadingContent(MediaBar mediaBar, boolean error) {
    	// Fin du téléchargement (avec ou sans erreur) : on enlève la progress dialog
    	if (pd != null) pd.dismiss();
    }
    public void mediaBarWillLaunchAudio(MediaBar mediaBar) {
    	
    }
    public void mediaBarDidLaunchAudio(MediaBar mediaBar) {

    }
    public void mediaBarWillLaunchVideo(MediaBar mediaBar) {
    	
    }
    public void mediaBarDidLaunchVideo(MediaBar mediaBar) {

    }
    /**
     * Set on both callbacks so a slideshow launch keeps the podcast playing through onStop.
     */
    public void mediaBarWillLaunchDiaporama(MediaBar mediaBar) {
    	displayingDiaporama = true;
    }
    public void mediaBarDidLaunchDiaporama(MediaBar mediaBar) {
    	displayingDiaporama = true;
    }
    public void mediaBarWillLaunchOffreSpeciale(MediaBar mediaBar) {
 
    }
    public void mediaBarDidLaunchOffreSpeciale(MediaBar mediaBar) {

    }
    public void mediaBarWillLaunchJeu(MediaBar mediaBar) {

    }
    public void mediaBarDidLaunchJeu(MediaBar mediaBar) {

    }
    
    protected void setJeuGagne(boolean gagne) {
    	this.jeuGagne = gagne;
    }
    
    protected boolean isJeuGagne() {
    	return this.jeuGagne;
    }
    
    /**
     * Request 100 and the barcode scanner's code carry game results. Every other request code goes
     * to the web view client.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode == 100 || requestCode == IntentIntegrator.REQUEST_CODE) {
	    	// Résultat du jeu
	    	if (data == null) {
		    	if (resultCode == 1) {
		    		// Jeu gagné
		    		Log.i("Jeu", "Le jeu a été gagné");
		    		// The stored score is the result code, so a win is saved as 1.0. The screen
		    		// refreshes only if the previous score was lower, for example on a first win
		    		// over a stored 0.
		    		float score = (float)resultCode;
		    		float previousScore = Game.getScoreForJeu(this, idObjet);
		    		Log.i("Jeu", "Le score était " + previousScore + ", il devient " + score);
		    		Game.setScoreForJeu(this, idObjet, score);
		    		
		    		// Message d'information sur les récompenses débloquées
		    		String descriptionRecompense = Game.getJeuRecompensesString(this, idObjet);
		 			if ((descriptionRecompense != null) && (descriptionRecompense.length() > 0)) {
		 				String message = wrd.get(this, "wrd_vous_avez_debloque") + "\n";
		 				message += descriptionRecompense;
		 				AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 				builder.setMessage(message)
		 				       .setCancelable(false)
		 				       .setPositiveButton(wrd.get(this, "wrd_ok"), null);
		 				AlertDialog alert = builder.create();
		 				alert.show();
		 			}
		    		// On rafraîchit l'activité si le score a augmenté
		    		if (score > previousScore) {
		    			this.setActivityContent();
		    		}
		    	} else if (resultCode == 0) {
		    		// Jeu perdu
		    		Log.i("Jeu", "Le jeu a été perdu");
		    		// A loss stores 0 and overwrites any earlier score for this game.
		    		Game.setScoreForJeu(this, idObjet, resultCode);
		    	} else {
		    		Log.i("Jeu", "Résultat incertain");
		    	}
	    	} else {
	    		if (resultCode == RESULT_OK) {
	    			// Résultat du scan d'un QR Code
	    			IntentResult ir = IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE, resultCode, data);
	    			
	    			// Si le lieu fait partie d'une visite, on se place au niveau du jeu de la visite
	    			String currentIdObjet = idObjet;
	    			if (objet instanceof Lieu) {
	    				if (((Lieu)objet).isInVisite()) {
	    					currentIdObjet = ((Lieu)objet).getVisiteID();
	    				}
	    			}
	    			
	    			// On verra si le score a été modifié
	    			float previousScore = Game.getScoreForJeu(this, currentIdObjet);
	    			
	    			boolean result = false;
	    			if (ir.getContents() != null) {
	    				Uri uri = Uri.parse(ir.getContents());
	    				GameItineraryStep currentGis = null;
	    				// Recherche du jeu associé à l'objet, puis de l'étape
	    				// de l'itinéraire correspondant au lieu consulté
	    				BDAccess db = new BDAccess(this);
			    		db.open();
			    		ArrayList<Game> listeJeux = new ArrayList<Game>();
			    		db.remplirListeJeux(currentIdObjet, listeJeux);
			    		db.close();
			    		// Only the first game found is checked, and only when it is an itinerary.
			    		// The step is matched by the place's step id within that game.
			    		if (listeJeux.size() > 0) {
			    			Game jeu = listeJeux.get(0);
			    			if (jeu instanceof GameItinerary) {
			    				// On va déterminer à quelle étape de l'itinéraire correspond l'objet
			    				// que l'on consulte
			    				for (GameItineraryStep gis : ((GameItinerary)jeu).getSteps()) {
			    					// This path casts objet to Lieu, so a QR scan result is
			    					// expected only on a place's fiche.
			    					if (gis.getIdEtape() == ((Lieu)objet).getIdEtape(currentIdObjet)) {
			    						currentGis = gis;
			    						break;
			    					}
			    				}
			    				// With no contents, no game or no matching step, result stays
			    				// false and the failure dialog is shown.
			    				if (currentGis != null) {
			    					result = currentGis.checkAgainstURI(uri);
			    				}
			    			}

			    		}
	    			}
	    			// Si le score a augmenté, on rafraîchit l'affichage du descriptif
	    			float score = Game.getScoreForJeu(this, currentIdObjet);
	    			if (score > previousScore) {
		    			this.setActivityContent();
		    		}
	    			BDAccess db = new BDAccess(this);
		    		db.open();
		    		Etape e = db.getEtapeById(Objet.getNumIdFromId(currentIdObjet), ((Lieu)objet).getIdEtape(currentIdObjet));
		    		db.close();
	    			
	    			// Bilan du scan pour le joueur
	    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    			// A validated step gets a non-cancellable dialog. A failed one invites the
	    			// player to retry and can be dismissed.
	    			if (result) {
	    				builder.setTitle(wrd.get(this, "wrd_jeu_parcours_etape_validee"))
	    			       .setMessage(wrd.get(this, "wrd_jeu_parcours_vous_avez_valide_etape", e.getLibelleEtape()))
	    			       .setCancelable(false)
	    			       .setPositiveButton(wrd.get(this, "wrd_ok"), null);
	    			} else {
	    				builder.setTitle(wrd.get(this, "wrd_jeu_parcours_etape_non_validee"))
	    			       .setMessage(wrd.get(this, "wrd_jeu_parcours_etape_non_validee_reessayer", e.getLibelleEtape()))
	    			       .setNeutralButton(wrd.get(this, "wrd_ok"), null);
	    			}
	    			AlertDialog alert = builder.create();
	    			alert.show();
	    		} else if (resultCode == RESULT_CANCELED) {
		    		// Jeu annulé
		    		Log.i("CN-Jeu", "Le jeu a été annulé");
		    	}
	    	}
    	}
    	// Les autres résultats sont transmis au WebViewClient
    	if (requestCode != 100 && requestCode != IntentIntegrator.REQUEST_CODE) {
	    	if (wvClient != null) {
	    		wvClient.onActivityResult(requestCode, resultCode, data);
	    	}
    	}
    }
}

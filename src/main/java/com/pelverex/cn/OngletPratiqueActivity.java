package com.pelverex.cn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

/**
 * Practical tab for one object. It shows the informations in a web view, the address or event
 * dates, and, for a place, its occurrences.
 */
public class OngletPratiqueActivity extends Activity {

	// Contrôls
	private WebView wvDescription;
	private TextView txtInfos;
	private TextView txtOccurences;
	private ScrollView scrollFiche;
	
	// Params
	private String idObjet = null;
	private Periode periodeConcernee = null;
	
	// Données
	private Objet objet = null;
    
    protected int scrollY = 0;
   
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         
        // On commence par récupérer les paramètres qui ont été passés
        // à l'activity, de façon à déterminer quel objet va être affiché
        getIntentParameters();
        
        // Le layout correspondant
        setContentView(R.layout.onglet_pratique);
        
        // On récupère les widgets correspondant aux différentes parties du layout
        getLayoutElements();

        // On ajoute à ces widgets, les informations correspondant à l'objet à
        // afficher (déterminé à partir de idObjet)
        
        // Récupération de l'objet contenant l'information principale à afficher
    	BDAccess db = new BDAccess(this);
    	db.open();
    	objet = db.getObjetByID(idObjet);
    	db.close();
        
    	// Les informations diverses (dont l'adresse si elle a été définie)
		txtInfos.setText(objet.getAdresse() + "\n" + objet.getCP() + " " + objet.getVille());

        // Le descriptif détaillé
        String sDescriptionDetaillee = objet.getInformations();
		// Échappement des caractères spéciaux pour loadData
		sDescriptionDetaillee = sDescriptionDetaillee.replace("%", "%25");
		sDescriptionDetaillee = sDescriptionDetaillee.replace("#", "%23");
		sDescriptionDetaillee = sDescriptionDetaillee.replace("\\", "%5C");
		sDescriptionDetaillee = sDescriptionDetaillee.replace("?", "%3f");
		wvClient = new CNWebViewClient(this, objet);
        wvDescription.setWebViewClient(wvClient);  
		wvDescription.loadData("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + sDescriptionDetaillee, "text/html; charset=utf-8", "utf-8");
		// Pour un évènement, on affiche aussi les dates de la période concernée
		if (objet.getType() == Objet.Type.EVENEMENT) {
			Evenement e = (Evenement)objet;
			Date dateDebut = null;
			Date dateFin = null;
			// Without a requested period, the first period after a zero-length period at the
			// current time is used. If there is none, the first listed period is used. If the list
			// is empty, the dates stay null.
			if (periodeConcernee == null) {
				Periode p = e.firstPeriodeAfterPeriode(new Periode(new Date(), new Date()));
				if (p != null) {
					dateDebut = p.getDateDebut();
					dateFin = p.getDateFin();
				} else if (e.getPeriodes().size() > 0) {
    				Periode p1 = (Periode) e.getPeriodes().get(0);
    				dateDebut = p1.getDateDebut();
    				dateFin = p1.getDateFin();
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
				// This branch requires the visit to have at least one step.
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
			String descRes = objet.getAdresse() != null && objet.getAdresse().trim().length() > 0 ? 
					String.format("%s, %s %s", objet.getAdresse(), objet.getCP(), objet.getVille()) :
						String.format("%s %s", objet.getCP(), objet.getVille());
			if (!descRes.trim().equals(",") && !(estVide(objet.getAdresse()) && estVide(objet.getCP()) && estVide(objet.getVille()))) {
				// OK
				txtInfos.setText(descRes);
			} else {
				// L'adresse n'a pas été spécifiée (pas de mise à jour, donc)
				txtInfos.setVisibility(View.GONE);
			}
		}
		
		// Les occurrences
		if (objet.getType() == Objet.Type.LIEU) {
			ArrayList<Occurence> occurences = new ArrayList<Occurence>();
			db.open();
			db.remplirListeOccurences(objet.getId(), occurences);
			db.close();
			if (occurences.size() > 0) {
				String sOccurences = "";
				for (Occurence occurence : occurences) {
					sOccurences += sOccurences.equals("") ? 
							wrd.get(this, "wrd_puce_fleche") + " " + occurence.getLibelle() : "\n" + wrd.get(this, "wrd_puce_fleche") + " " + occurence.getLibelle();
				}
				txtOccurences.setText(sOccurences);
				txtOccurences.setVisibility(View.VISIBLE);
			}
		}
    }
    
    private void getIntentParameters() {
    	// On commence par récupérer les paramètres passés à l'activité
    	// L'ID de l'objet à afficher
    	Bundle bundle = getIntent().getExtras();
    	idObjet = bundle.getString("idObjet");
    	periodeConcernee = (Periode)bundle.getSerializable("periodeConcernee");
    }
    
    private void getLayoutElements() {
    	// Récupération des widgets correspondant aux différentes sections du layout
        txtInfos = (TextView) findViewById(R.id.txtInfos);
        wvDescription = (WebView) findViewById(R.id.wvDescription);
        txtOccurences = (TextView) findViewById(R.id.txtOccurences);
        scrollFiche = (ScrollView) findViewById(R.id.scrollFiche);
    }

    private static boolean estVide(String s) {
    	return s == null || s.trim().length() == 0;
    }
      
    /**
     * Saved so onResume can restore the scroll position.
     */
    protected void onPause() {
        super.onPause();
        // On mémorise la position de scroll, de façon à pouvoir la remettre au même endroit au prochain affichage
        scrollY = scrollFiche.getScrollY();
    }
 
    protected void onResume() {
        super.onResume();
        // Posted so the scroll runs after the pending layout pass.
        new Handler().post(new Runnable() {
            public void run() {
                scrollFiche.scrollTo(0, scrollY);
            }
        });
    }
    
    CNWebViewClient wvClient = null;
    /**
     * This tab starts no activities of its own, so every result is forwarded to the web view
     * client.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Les résultats sont transmis au WebViewClient
    	if (wvClient != null) {
    		wvClient.onActivityResult(requestCode, resultCode, data);
    	}
    }

}

package com.pelverex.cn;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

public class OngletProcheActivity extends ListActivity {

	/**
	 * idObjet : id de l'objet dont on veut afficher la liste des objets proche 
	 */
	protected String idObjet;

	/**
	 * idObjetLie : idObjetLie correspond a l'identifiant de l'objet depuis lequel l'utilisateur a decide de d'aller sur la page d'informations
	 * cet idObjetLie servira a exclure l'objet ayant cet idObjetLie, de la liste des objets proches
	 */
	private String idObjetLie = null;

	/**
	 * point : correspond au point (latitude/longitude) de l'objet dont l'on veut afficher la liste des objets proches
	 */
	protected GPSPoint point;

	/**
	 * OnCreate de l'activité
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The intent parameters are read before any query, since idObjet and idObjetLie drive both
		// the location lookup and the exclusion list.
		super.onCreate(savedInstanceState);

		// Recuperation des parametres de l'intent
		getIntentParameters();

		// Definition de la vue de l'activite
		setContentView(R.layout.onglet_proche);

		// On recupere les elements de la vue
		getLayoutElements();

		// Recuperation du lieu depuis l'id passe en parametre
		BDAccess db = new BDAccess(this);
		db.open();

		ArrayList<String> ids = new ArrayList<String>();
		ids.add(this.idObjet);

		// The lookup returns locations keyed by id; only this object's entry is kept, as the
		// reference point for the distance ordering below.
		HashMap<String,  GPSPoint> points = db.getObjetsLocationFromIds(ids, new GPSPoint(0.0d, 0.0d));
		this.point = points.get(this.idObjet);

		db.close();

		SectionnedListAdapter sla = new SectionnedListAdapter(this, R.layout.header, R.id.txtEntete);

		// Chargement de la liste des objets proches, par rubrique
		setContentListeObjetsProches(sla);

		setListAdapter(sla);
	}

	/**
	 * Methode permettant de recuperer les parametres de l'intent
	 */
	private void getIntentParameters() {

		// The intent must carry extras with "idObjet"; "depuisLien" is optional and leaves
		// idObjetLie null when absent.
		Bundle bundle = this.getIntent().getExtras();
		this.idObjet  = bundle.getString("idObjet");

		this.idObjetLie = bundle.getString("depuisLien");
	}

	/**
	 * Recuperation des elements du layout de la classe
	 */
	private void getLayoutElements() {
	}

	/**
	 * Chargement de la liste de tous les objets proches a traiter
	 * @param section: declaration de la structure de la liste d'objet (SectionnedListAdapter)
	 */
	protected void setContentListeObjetsProches(SectionnedListAdapter section) {

		//Déclaration variables
		BDAccess db = new BDAccess(this);
		// One connection serves the linked-object query and every per-rubrique query, and is
		// closed only after the last one.
		db.open();

		// Declaration d'une liste contenant les IDs des objets lies (evenements ou lieux) 
		ArrayList<String> listeLies = new ArrayList<String>();

		// Recuperation de l'objet dont on souhaite la liste des objets proches
		Objet objet = db.getObjetByID(this.idObjet);

		// Cas de l'evenement
		if (objet.getType() == Objet.Type.EVENEMENT){

			// Declaration de liste des lieux que l'on souhaite stocker et declaration des parametres 
			ArrayList<Objet> listeLieux = new ArrayList<Objet>();
			Integer idRubrique = 0;
			Double latitude = 0.0d;
			Double longitude = 0.0d;
			boolean filtreGPS = false;
			boolean filtreDateFinSuperieureADateDuJour = false;
			int nbMaxObjet = 0;
			BDAccess.SQLOrderBy orderBy = BDAccess.SQLOrderBy.NONE;
			boolean bIsComeFromObjectList = false;

			// Remplir la liste des lieux associes a l'evenement
			db.remplirListeObjets(listeLieux, idRubrique, latitude, longitude, filtreGPS, orderBy, nbMaxObjet, null, null, filtreDateFinSuperieureADateDuJour, bIsComeFromObjectList, this.idObjet);

			// Stockage des ID des lieux dans la liste listeLies
			for (Objet o : listeLieux)
				listeLies.add(o.getId());
		}
		else {

			// Declaration de la liste des evenements que l'on souhaite stocker et declaration des parametres
			ArrayList<Objet> listeEvenements = new ArrayList<Objet>();
			Integer idRubrique = 0;
			Double latitude = 0.0d;
			Double longitude = 0.0d;
			boolean filtreGPS = false;
			BDAccess.SQLOrderBy orderBy = BDAccess.SQLOrderBy.NONE;
			int nbMaxObjet = 0;

			// Remplir la liste des evenements associes au lieu
			db.remplirListeEvenements(listeEvenements, idRubrique, latitude, longitude, filtreGPS, orderBy, nbMaxObjet, null, null, this.idObjet);

			// Stockage des ID des evenements dans la liste listeLies
			for (Objet o : listeEvenements)
				listeLies.add(o.getId());

		}

		// Remplir la liste des rubriques
		ArrayList<Rubrique> listRubrique = CnCore.getInstance(this).getSortedListeRubriques();		

		// Pour chaque rubrique
		boolean nMagikIgnored = false;

		// Rubriques are walked in getSortedListeRubriques order, which is also the order of the
		// sections shown.
		for (Rubrique r : listRubrique) {

			// Ignorer les rubriques qui ne sont pas des rubriques principales (idPere != 0), ainsi que le nMagik
			if (r.isZone() || !r.getIDPere().equals(Integer.toString(0)))
				continue;

			// Only the first top-level non-zone rubrique reaching this point is skipped, and only
			// when isNmagikFirst is true; the flag keeps later rubriques from being skipped too.
			if (!nMagikIgnored && CnCore.getInstance(this).isNmagikFirst()) {

				nMagikIgnored = true;
				continue;
			}

			// Declaration  d'une liste d'objets que l'on souhaite lister, ainsi que les parametres pour remplir cette liste
			ArrayList<Objet> al = new ArrayList<Objet>();
			Integer idRubrique;
			// Each section asks for three objects ordered by DISTANCE from this.point, with the
			// GPS and end-date filters on.
			int nbMaxObjet = 3;
			boolean filtreGPS = true;
			BDAccess.SQLOrderBy orderBy = BDAccess.SQLOrderBy.DISTANCE;
			boolean bChronologic = true;
			boolean filtreDateFinSuperieureADateDuJour = true;

			// Exclusion de l'objet passe en parametre et des lieux qui sont lies a cet objet (evenement)
			ArrayList<String> excludeIds = new ArrayList<String>();
			// The exclusion list is rebuilt for each rubrique: the shown object, its linked events
			// or places, and the object the user came from.
			excludeIds.add(this.idObjet);
			excludeIds.addAll(listeLies);

			// Si l'utilisateur provient de l'onglet, on indique l'ID dans la liste d'exclusion 
			if (this.idObjetLie != null)
				excludeIds.add(this.idObjetLie);

			// Completer la liste suivant l'adaptateur (avec distance)
			idRubrique = Integer.decode(r.getID());

			if (idRubrique != null) {

				db.remplirListeObjets(al, idRubrique, this.point.getLatitude(), this.point.getLongitude(), filtreGPS, orderBy, nbMaxObjet, excludeIds, null, filtreDateFinSuperieureADateDuJour, bChronologic, null);

				// Rubriques with no matching object add no section, so no empty header appears.
				if (al.size() > 0) {
					ObjetListAdapter ola = new ObjetListAdapter(this, al, false);
					ola.setGeolocalised(true);
					section.addSection(r.getLibelle(), ola);
				}
			}
		}

		db.close();

		// Couleur de cache transparente pour la liste
		getListView().setCacheColorHint(0);

	}

	/**
	 * Gestion du clic sur l'element d'une liste
	 */
	@Override
	protected void onListItemClick(ListView parent, View v, int position, long id) {

		// On ouvre l'acitivity associee
		Bundle bundle = new Bundle();
		// Every clicked row must carry an ObjetListAdapter.ViewHolder tag. This local idObjet is
		// the target; the field idObjet stays the source in the tracking call.
		String idObjet = ((ObjetListAdapter.ViewHolder) v.getTag()).idObjet;
		bundle.putString("idObjet", idObjet);

		// The details screen is reached through an implicit intent whose action and category come
		// from string resources, so its target is resolved by intent filters.
		Intent intent = new Intent(ResourceGetter.getString(this, "intent_action_show_object_details"));
		intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));
		intent.putExtras(bundle);
		startActivity(intent);

		// On track l'événement
		CnCore.track(CnTrackingCodes.EVENT_CLIC, String.format(CnTrackingCodes.ESPACE_LISTE_OBJET_PROCHE, this.idObjet), String.format(CnTrackingCodes.ELEMENT_OBJET, idObjet));
	}

}

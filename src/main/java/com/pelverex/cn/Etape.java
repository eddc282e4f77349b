package com.pelverex.cn;

import java.io.Serializable;

/**
 * Étape d'une visite (table Etapes). L'objet de l'étape est chargé à la demande et n'est pas
 * sérialisé.
 */
public class Etape implements Serializable {

	private static final long serialVersionUID = 1L;

	private int idVisite;
	private int idEtape;
	private String libelleEtape;
	private int ordre;
	private String idObjet;
	private transient Objet objet = null;

	public Etape(int idVisite, int idEtape, String libelleEtape, int ordre, String idObjet) {
		this.idVisite = idVisite;
		this.idEtape = idEtape;
		this.libelleEtape = libelleEtape;
		this.ordre = ordre;
		this.idObjet = idObjet;
	}

	public String getLibelleEtape() {
		return libelleEtape;
	}

	public String getIdObjet() {
		return idObjet;
	}

	public Objet getObjet() {
		return objet;
	}

	public void setObjet(Objet objet) {
		this.objet = objet;
	}
}

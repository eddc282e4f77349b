/*
 * An Objet that also carries a list of Periode date ranges and a count of linked objects. Two
 * lookups scan that list: one returns the first range overlapping a given range, the other the
 * earliest range starting at or after the given range ends. setPeriodes must be called before
 * either lookup, as both iterate getPeriodes() directly.
 */
package com.pelverex.cn;

import java.util.ArrayList;

public class Evenement extends Objet {

	
	/**
	 * Null until setPeriodes is called; the constructor leaves it unset.
	 */
	private ArrayList<Periode> Periodes ;
	private int nombreObjetsLies = 0 ;
	
	
	public Evenement(String id, String titre, String description_detaillee,
			String description_resumee, String qualification, double distance,
			byte[] image, String adresse, String cp, String ville,
			String informations, double latitude, double longitude,
			String tel, String email, int nombreObjetsLies) {
		super(id, titre, description_detaillee, description_resumee, qualification,
				distance, image, adresse, cp, ville, informations, latitude, longitude, tel,
				email);
		this.nombreObjetsLies = nombreObjetsLies;
	}

	
	public ArrayList<Periode> getPeriodes() {
		return Periodes;
	}

	public void setPeriodes(ArrayList<Periode> periodes) {
		Periodes = periodes;
	}

	public int getNombreObjetsLies() {
		return nombreObjetsLies;
	}
	
	
	public Periode firstPeriodeInPeriode(Periode periode) {
		Periode retour = null;

		// List order decides which of several overlapping ranges is returned.
		for(Periode val : getPeriodes()) {
			
			// Inclusive overlap: val starts on or before periode ends and ends on or after it
			// starts. Example: val 10..20 and periode 20..30 give rs1 < 0 and rs2 = 0, so touching
			// ends match.
			int rs1 = val.getDateDebut().compareTo(periode.getDateFin());
			int rs2 = val.getDateFin().compareTo(periode.getDateDebut());

			if( ( rs1 <= 0) && ( rs2 >= 0 ) ) {
				retour = val;
				break;
			}
		}

		return retour;
	}
	public Periode firstPeriodeAfterPeriode(Periode periode) {
		Periode retour = null;

		for(Periode val : getPeriodes()) {
			
			int rs1 = val.getDateDebut().compareTo(periode.getDateFin());

			// A start equal to periode's end counts as after.
			if( rs1 >= 0 ) {
				
				if(retour == null) {
					retour = val;
				}
				else {
					int rs2 = val.getDateDebut().compareTo(retour.getDateDebut());
					
					// With <= 0, among ranges sharing the earliest start, the last in the list
					// wins.
					if( rs2 <= 0 )
						retour = val;
				}
			}
		}

		return retour;
	}
}

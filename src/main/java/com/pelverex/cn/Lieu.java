/*
 * Holds a place, as an Objet that also keeps an address, a count of linked events and an opening
 * state. It can also record which visits it belongs to. setVisiteID stores the current visit id
 * and sets the in-visit flag. It also records a step id for that visit in a map keyed by the
 * visit's numeric id. getIdEtape reads that map back with the same numeric conversion. The game
 * itinerary id is a separate value with its own getter and setter.
 */
package com.pelverex.cn;

import android.util.SparseIntArray;

public class Lieu extends Objet 
{
	public enum OUVERTURE_LIEU 
	{
		OUVERT,
		FERME,
		INCONNU,
		UNSET
	};
	
	private String adresse = null;
	
	private boolean isInVisite = false;
	/**
	 * Maps a visit's numeric id, as given by Objet.getNumIdFromId, to the step id of this place in
	 * that visit. It is created on the first setVisiteID call.
	 */
	private SparseIntArray idEtapeForIdVisite;
	private String visiteID;
	private int gameItineraryId = 0;
	private int nombreEvenementsLies = 0;
	/**
	 * Starts as UNSET, but the constructor always replaces it with the value it is given.
	 */
	private OUVERTURE_LIEU ouvert = OUVERTURE_LIEU.UNSET;
    public Lieu(String id, String titre, String description_detaillee,String  description_resumee, 
    		String qualification,double distance, byte[] image, String adresse, String cp,
    		String ville, String informations, double latitude, double longitude, String telephone, String email, int evenementsLies, OUVERTURE_LIEU ouvert )               
	{
    	super(id, titre, description_detaillee, description_resumee, qualification,
                distance, image, adresse, cp, ville, informations,latitude,longitude, telephone, email);

		// The address is also passed to the superclass. The overriding getAdresse returns this
		// copy.
		this.adresse = adresse;
		this.nombreEvenementsLies = evenementsLies;
		this.ouvert = ouvert;
	}
    
    @Override
    public String getAdresse() 
	{
		return adresse;
	}
	public int getNombreEvenementsLies() 
	{
		return nombreEvenementsLies;
	}
	public OUVERTURE_LIEU getOuvert() 
	{
		return ouvert;
	}
	
	public String getVisiteID() 
	{
		return visiteID;
	}

	/**
	 * 
	 * @param visiteID
	 * @param idEtape
	 */
	public void setVisiteID(String visiteID, int idEtape) 
	{
		this.visiteID = visiteID;
		// The flag follows the last visit id set, so passing null clears it, whatever steps were
		// recorded before.
		setInVisite(visiteID != null);

		if (idEtapeForIdVisite == null)
		{
			idEtapeForIdVisite = new SparseIntArray();
		}

		// The same conversion is used in getIdEtape, so entries are found by number and not by the
		// full string id.
		int idNumVisite = Objet.getNumIdFromId(visiteID);
		if (idEtapeForIdVisite.indexOfKey(idNumVisite) >= 0) {
			idEtapeForIdVisite.delete(idNumVisite);
		}
		idEtapeForIdVisite.put(idNumVisite, idEtape);
	}

	public boolean isInVisite() {
		return isInVisite;
	}
	private void setInVisite(boolean isInVisite) {
		this.isInVisite = isInVisite;
	}

	/**
	 * Looks up the step for the given visit and returns 0 when none is
	 * recorded. setVisiteID must have run first, since it creates the map.
	 */
	public int getIdEtape(String idObjetVisite) {
		// 0 is returned when no step is recorded. A step that was stored as 0 looks the same to
		// the caller.
		int idEtape = 0;
		int idNumVisite = Objet.getNumIdFromId(idObjetVisite);
		if (idEtapeForIdVisite.indexOfKey(idNumVisite) >= 0) {
			idEtape = idEtapeForIdVisite.get(idNumVisite);
		}
		return idEtape;
	}
	
	/**
	 * Game itinerary ID on backend side
	 * @return id
	 */
	public int getGameItineraryId() {
		return gameItineraryId;
	}
	
	public void setGameItineraryId(int gameItineraryId) {
		this.gameItineraryId = gameItineraryId;
	}
}

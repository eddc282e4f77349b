package com.fenlador.tracking;

import com.fenlador.commons.GPSPoint;

import java.util.HashMap;

/**
 * Fournit au Tracker l'état de l'utilisateur suivi et l'identification de l'application.
 */
public interface TrackerDataSource {

	boolean isTrackedUserGeolocalised();

	boolean isTrackedUserConnected();

	/**
	 * Appelée seulement quand isTrackedUserGeolocalised() est vrai.
	 */
	GPSPoint getTrackedUserCurrentLocation();

	/**
	 * Couples clé/valeur ajoutés tels quels à chaque envoi.
	 */
	HashMap<String, String> getAppIdentification();
}

/*
 * Extends the tracking library's TrackingCodes with this app's strings: tab names, the keys of the
 * app-identification map, and event, space and element codes. Codes containing %1$s or %2$s are
 * String.format patterns, so for example String.format(ESPACE_LISTE_RUBRIQUE, "12") gives
 * "LRUB-12".
 */
package com.pelverex.cn;

import com.fenlador.tracking.TrackingCodes;

public class CnTrackingCodes extends TrackingCodes {

	//CN SYSTÈME
	public static final String ONGLET_PROCH = "Proche";
	public static final String ONGLET_FICHE = "Fiche";
	public static final String ONGLET_ETAPE = "Etapes";
	public static final String ONGLET_CARTE = "Carte";
	public static final String ONGLET_PRATI = "Pratique";
	
	//CN KEYS
	public static String APP_IDENTIFICATION_KEY_ALIAS_VERSION = "av";
	public static String APP_IDENTIFICATION_KEY_USER_AGENT = "ua";
	
	//CN EVENTS
	public static String EVENT_AJOUT_FAVORIS = "FAV-A";
	public static String EVENT_SUPPRESSION_FAVORIS = "FAV-S";
	/**
	 * For example String.format(EVENT_ONGLET, ONGLET_CARTE) gives "ONG-Carte".
	 */
	public static String EVENT_ONGLET = "ONG-%1$s";
	public static String EVENT_TRAVEL_BOOK_SEND = "TRB-%1$s";
	public static String EVENT_TRAVEL_BOOK_PRINT = "TRB-P";
	
	//CN ESPACE
	public static String ESPACE_LISTE_FAVORIS = "LFAV";
	public static String ESPACE_CARTE_FAVORIS = "CFAV";
	/**
	 * Takes two positional arguments: format(..., "a", "b") gives "LRCH-a-b".
	 */
	public static String ESPACE_LISTE_RECHERCHE = "LRCH-%1$s-%2$s";
	public static String ESPACE_CARTE_RECHERCHE = "CRCH-%1$s-%2$s";
	public static String ESPACE_LISTE_RUBRIQUE = "LRUB-%1$s";
	public static String ESPACE_LISTE_OBJET = "LOBJ-%1$s";
	public static String ESPACE_CARTE_OBJET = "COBJ-%1$s";
	public static String ESPACE_LISTE_OBJET_PROCHE = "LPRO-%1$s";
	public static String ESPACE_LISTE_ETAPE = "LETA-%1$s";
	public static String ESPACE_CARTE_ETAPE = "CETA-%1$s";
	public static String ESPACE_LISTE_OBJET_LIE = "LLIE-%1$s";
	public static String ESPACE_CARTE_OBJET_LIE = "CLIE-%1$s";
	public static String ESPACE_FICHE = "FICH-%1$s";
	public static String ESPACE_LISTE_JEU = "LOJE-%1$s-%2$s";
	/**
	 * Plain %s takes the first argument, giving the same result as %1$s for a single value.
	 */
	public static String ESPACE_PUB = "PUBL-%s";
	public static String ESPACE_INFORMATION = "INFO-%s";
	
	// CN ELEMENT
	public static String ELEMENT_PUB = "PUB-%1$s";
	public static String ELEMENT_OBJET = "OBJ-%1$s";
	public static String ELEMENT_MULTIMEDIA = "MUL-%1$s";

}

/*
 * Defines short string codes that name tracking events and screen areas. Some of them are format
 * patterns that take one argument.
 */
package com.fenlador.tracking;

public class TrackingCodes {

    static public String EVENT_STOP =   "STOP";
    static public String EVENT_START =  "START";
    static public String EVENT_CLIC =   "CLI";
    static public String EVENT_FLASH =  "FLA";
    static public String EVENT_AFFICHE= "AFF";  // Affichage

    static public String EVENT_RECHERCHE = "RCH";

    /**
     * Holds one positional argument, so String.format(EVENT_TELEPHONE, "123") yields "TEL-123".
     * The URL, custom-contact and e-mail codes work the same way.
     */
    static public String EVENT_TELEPHONE =  "TEL-%1$s";
    static public String EVENT_URL =        "URL-%1$s";

    static public String EVENT_AJOUT_CONTACT =          "CON";  // Demande d'ajout au fichier de contact
    static public String EVENT_AJOUT_CONTACT_CUSTOM =   "COC-%1$s";  // "Contact personnalisé"

    static public String EVENT_EMAIL = "MEL-%1$s";   // E-mail -- send email

    /**
     * Area code for no area; it is the text NULL, not a Java null.
     */
    static public String ESPACE_AUCUN = "NULL";
    static public String ESPACE_ACCUEIL = "ACCU";
    static public String ESPACE_CHARGEMENT = "CHRG";
    static public String ESPACE_FLASH = "FLAS";

}

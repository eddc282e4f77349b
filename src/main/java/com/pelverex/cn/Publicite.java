package com.pelverex.cn;

import android.content.res.Resources;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe représentant une publicité, à l'exception de son contenu éventuel (image, ...)
 *
 */
public abstract class Publicite {

	/**
	 * CHRG has no trailing hyphen, unlike the two list prefixes.
	 */
	public static final String PREFIX_ESPACE_ACCUEIL		= "CHRG";
	public static final String PREFIX_ESPACE_LISTE_RUBRIQUES	= "LRUB-";
	public static final String PREFIX_ESPACE_LISTE_OBJETS	= "LOBJ-";

	/**
	 * @property PUBLICITE_IMAGE	- Publicité de format image
	 * @property PUBLICITE_HTML	- Publicité de format HTML
	 */
	public enum PubliciteType {
		PUBLICITE_IMAGE,
		PUBLICITE_HTML
	}
 
	/**
	 * In json_pub the ad is the value of a single top-level member. That object's "type" decides
	 * between image and HTML.
	 */
	public final static String JSON_TYPE = "type";
	public final static String JSON_VALUES = "values";
	public final static String JSON_TYPE_IMAGE = "image_file";
	/**
	 * JSON_LIST_OBJETS is also matched by PubliciteController against the first path segment of
	 * the action URL.
	 */
	public final static String JSON_IDS_OBJET = "ids_objet";
	public final static String JSON_LIST_OBJETS = "list_objets";

	/**
	 * Identifiant de la publicité
	 */
	private int id_pub = 0;

	/**
	 * Représentation JSON (sous forme de chaîne de caractères) de l'objet contenant l'image ou le code HTML de la publicité
	 */
	private String json_pub = "";

	/**
	 * Chaîne de caractères représentant l'URL vers laquelle l'utilisateur doit être renvoyé au clic sur la publicité
	 */
	private String url_action = "";

	/**
	 * Représentation JSON (sous forme de chaîne de caractères) de l'action à effectuer au clic sur la publicité	
	 */
	private String json_action = "";

	/**
	 * Type de la publicité (image, HTML, ...)
	 */
	private PubliciteType type = null;

	/**
	 * Constructeur de la classe Publicite
	 * @param id_pub Identifiant de la publicité
	 * @param json_pub Représentation JSON (sous forme de chaîne de caractères) de l'objet contenant l'image ou le code HTML de la publicité
	 * @param url_action Chaîne de caractères représentant l'URL vers laquelle l'utilisateur doit être renvoyé au clic sur la publicité
	 * @param json_action Représentation JSON de l'action à effectuer au clic sur la publicité
	 * @param type Type de la publicité
	 */
	protected Publicite(int id_pub, String json_pub, String url_action, String json_action, PubliciteType type) throws JSONException {
		super();
		this.setIdPub(id_pub);
		this.setJsonPub(json_pub);
		this.setUrlAction(url_action);
		this.setJsonAction(json_action);
		this.setType(type);
	}

	/**
	 * Retourne l'identifiant de la publicité
	 * @return L'identifiant de la publicité
	 */
	public int getIdPub() {
		return this.id_pub;
	}

	/**
	 * Définit l'identifiant de la publicité
	 * @param valeur Le nouvel identifiant de la publicité
	 */
	protected void setIdPub(int valeur) {
		this.id_pub = valeur;
	}

	/**
	 * Retourne la représentation JSON (sous forme de chaîne de caractères) de l'objet contenant l'image ou le code HTML de la publicité
	 * @return La représentation JSON (sous forme de chaîne de caractères) de l'objet contenant l'image ou le code HTML de la publicité
	 */
	public String getJsonPub() {
		return this.json_pub;
	}

	/**
	 * Définit la représentation JSON de l'objet contenant l'image ou le code HTML de la publicité
	 * @param valeur La nouvelle représentation JSON de l'objet contenant l'image ou le code HTML de la publicité
	 */
	protected void setJsonPub(String valeur) {
		this.json_pub = valeur;
	}

	/**
	 * Retourne l'URL de l'action à effectuer au clic sur la publicité
	 * @return L'URL de l'action à effectuer au clic sur la publicité
	 */
	public String getUrlAction() {
		return this.url_action;
	}

	/**
	 * Définit l'URL de l'action à effectuer au clic sur la publicité
	 * @param valeur Le nouvelle URL de l'action à effectuer au clic sur la publicité
	 */
	protected void setUrlAction(String valeur) {
		this.url_action = valeur;
	}

	/**
	 * Retourne la représentation JSON de l'action à effectuer au clic sur la publicité
	 * @return La représentation JSON de l'action à effectuer au clic sur la publicité
	 */
	public String getJsonAction() {
		return this.json_action;
	}

	/**
	 * Définit la représentation JSON de l'action à effectuer au clic sur la publicité
	 * @param valeur Le nouvelle représentation JSON de l'action à effectuer au clic sur la publicité
	 */
	protected void setJsonAction(String valeur) {
		this.json_action = valeur;
	}

	/**
	 * Retourne le type de la publicité (image, HTML, ...)
	 * @return Le type de la publicité (image, HTML, ...)
	 */
	public PubliciteType getType() {
		return this.type;
	}

	/**
	 * Définit le type de la publicité (image, HTML, ...)
	 * @param valeur Le nouveau type de la publicité (image, HTML, ...)
	 */
	protected void setType(PubliciteType valeur) {
		this.type = valeur;
	}

	/**
	 * Crée une publicité à partir de paramètres donnés
	 * @param id_pub Identifiant de la publicité
	 * @param json_pub Représentation JSON (sous forme de chaîne de caractères) de l'objet contenant l'image ou le code HTML de la publicité
	 * @param url_action Chaîne de caractères représentant l'URL de l'action à effectuer au clic sur la publicité
	 * @param json_action Représentation JSON de l'action à effectuer au clic sur la publicité
	 */
	public static Publicite creerPublicite(Resources resources, int id_pub, String json_pub, String url_action, String json_action) throws JSONException {
		Publicite resultat = null;
		// determinerType only returns IMAGE or HTML, so one branch below is always taken and the
		// result is not left null.
		PubliciteType type = Publicite.determinerType(json_pub);

		if (type == PubliciteType.PUBLICITE_IMAGE) {
			resultat = new PubliciteImage(resources, id_pub, json_pub, url_action, json_action);
		} else if (type == PubliciteType.PUBLICITE_HTML) {
			resultat = new PubliciteHTML(id_pub, json_pub, url_action, json_action);
		}

		return resultat;
	}

	/**
	 * Détermine le type d'une publicité à partir de sa forme JSON
	 * @param json_pub Représentation JSON (sous forme de chaîne de caractères) de l'objet contenant l'image ou le code HTML de la publicité
	 * @return Le type de la publicité (image, HTML, ...)
	 */
	protected static PubliciteType determinerType(String json_pub) throws JSONException {
		PubliciteType resultat;

		// Only the first name returned by names() is examined, so json_pub is expected to hold
		// exactly one member. For an empty object names() returns null and the call below throws
		// NullPointerException rather than JSONException.
		JSONObject json = new JSONObject(json_pub);
		JSONObject membre = json.getJSONObject(json.names().get(0).toString());

		// A missing "type" throws JSONException. Any value other than "image_file" yields HTML,
		// including a misspelled one.
		resultat = (membre.getString(JSON_TYPE).equals(JSON_TYPE_IMAGE)) ? PubliciteType.PUBLICITE_IMAGE : PubliciteType.PUBLICITE_HTML;

		return resultat;
	}

	/**
	 * Retourne la représentation JSON de l'objet contenant l'image ou le code HTML de la publicité
	 * @return La représentation JSON de l'objet contenant l'image ou le code HTML de la publicité
	 */
	public JSONObject getJsonPubAsJson() throws JSONException {
		// The stored string is parsed again on every call; nothing is cached.
		return new JSONObject(this.getJsonPub());
	}

	/**
	 * Retourne la représentation JSON de l'action à effectuer au clic sur la publicité
	 * @return La représentation JSON de l'action à effectuer au clic sur la publicité
	 */
	public JSONObject getJsonActionAsJson() throws JSONException {
		return new JSONObject(this.getJsonAction());
	}

	/**
	 * Retourne l'URL de l'action à effectuer au clic sur la publicité
	 * @return L'URL de l'action à effectuer au clic sur la publicité
	 */
	public URL getUrlActionAsUrl() throws MalformedURLException {
		// With the default empty url_action this throws MalformedURLException.
		return new URL(this.url_action);
	}

}

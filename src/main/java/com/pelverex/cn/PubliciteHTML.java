package com.pelverex.cn;

import org.json.JSONException;

/**
 * Classe représentant une publicité HTML
 *
 */
public class PubliciteHTML extends Publicite {

	/**
	 * Code HTML de la publicité
	 */
	protected String html = "";

	/**
	 * Constructeur de la classe PubliciteHTML à partir de paramètres donnés
	 * @param id_pub L'identifiant de la publicité
	 * @param json_pub La représentation JSON (sous forme de chaîne de caractères) de l'objet contenant l'image ou le code HTML de la publicité
	 * @param url_action La chaîne de caractères représentant l'URL vers laquelle l'utilisateur doit être renvoyé au clic sur la publicité
	 * @param json_action La représentation JSON de l'action à effectuer au clic sur la publicité
	 */
	public PubliciteHTML(int id_pub, String json_pub, String url_action, String json_action) throws JSONException {
		// The constructor does not read json_pub into html. The HTML shown stays empty until
		// setHTML is called.
		super(id_pub, json_pub, url_action, json_action, PubliciteType.PUBLICITE_HTML);
	}

	/**
	 * Retourne le code HTML de la publicité
	 * @return Le code HTML de la publicité
	 */
	public String getHTML() {
		return this.html;
	}

	/**
	 * Définit le code HTML de la publicité
	 * @param valeur Le nouveau code HTML de la publicité
	 */
	protected void setHTML(String valeur) {
		this.html = valeur;
	}

}

package com.pelverex.cn;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.fenlador.commons.Base64;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe représentant une image et les caractéristiques d'un objet de type publicité
 *
 */
public class PubliciteImage extends Publicite {

	/**
	 * Keys read inside the single member of json_pub: the base64 image, its height and its width.
	 */
	public static final String JSON_VALUE	= "value";
	public static final String JSON_HEIGHT 	= "h";
	public static final String JSON_WIDTH  	= "w";

	/**
	 * Largeur de l'image (en pixels), ou 0 si inconnue
	 */
	private int width = 0;

	/**
	 * Hauteur de l'image (en pixels), ou 0 si inconnue
	 */
	private int height = 0;

	/**
	 * Image décodée encapsulée dans un Drawable
	 */
	private Drawable drawable = null;

	private Resources resources = null;

	/**
	 * This constructor leaves resources null, so the drawable is built with the
	 * BitmapDrawable(Bitmap) form, without the Resources used for screen density.
	 */
	@Deprecated
	public PubliciteImage(int id_pub, String json_pub, String url_action, String json_action) throws JSONException {
		super(id_pub, json_pub, url_action, json_action, PubliciteType.PUBLICITE_IMAGE);
		this.determinerValeursImage();
	}

	/**
	 * Constructeur de la classe PubliciteImage prenant en paramètre les attributs de la publicité
	 * @param resources Ressources utilisées pour créer le Drawable
	 * @param id_pub Identifiant de la publicité
	 * @param json_pub Chaîne de caractères JSON codant les propriétés de la publicité
	 * @param url_action URL de la publicité
	 * @param json_action Chaîne de caractères JSON codant l'action déclenchée à la sélection de la publicité
	 */
	public PubliciteImage(Resources resources, int id_pub, String json_pub, String url_action, String json_action) throws JSONException {
		super(id_pub, json_pub, url_action, json_action, PubliciteType.PUBLICITE_IMAGE);
		// Must come before determinerValeursImage, which reads getResources to build the drawable.
		this.setResources(resources);
		this.determinerValeursImage();
	}

	/**
	 * Retourne la valeur de la largeur de l'image (en nombre de pixels)
	 * @return Valeur de la largeur de l'image
	 */
	public int getWidth() {
		return this.width;
	}

	/**
	 * Définit la valeur de la largeur de l'image (en nombre de pixels)
	 * @param valeur Nouvelle valeur de la largeur de l'image
	 */
	protected void setWidth(int valeur) {
		this.width = valeur;
	}

	/**
	 * Retourne la valeur de la hauteur de l'image
	 * @return Valeur de la hauteur de l'image
	 */
	public int getHeight() {
		return this.height;
	}

	/**
	 * Définit la valeur de la hauteur de l'image
	 * @param valeur Nouvelle valeur de la hauteur de l'image
	 */
	protected void setHeight(int valeur) {
		this.height = valeur;
	}

	/**
	 * Retourne l'image
	 * @return L'image
	 */
	public Drawable getDrawable() {
		return this.drawable;
	}

	/**
	 * Définit l'image
	 * @param valeur L'image
	 */
	protected void setDrawable(Drawable valeur) {
		this.drawable = valeur;
	}

	protected Resources getResources() {
		return this.resources;
	}

	protected void setResources(Resources resources) {
		this.resources = resources;
	}

	/**
	 * Détermine la hauteur et la largeur de l'image ainsi que les octets codant l'image
	 */
	protected void determinerValeursImage() throws JSONException {

		JSONObject json = this.getJsonPubAsJson();
		JSONObject membre = json.getJSONObject(json.names().get(0).toString());

		// The sizes come from the JSON, not from the decoded bitmap. A missing w or h throws
		// JSONException out of the constructor.
		this.setWidth(membre.getInt(JSON_WIDTH));
		this.setHeight(membre.getInt(JSON_HEIGHT));

		byte[] octetsImage;
		try {
			// A decoding IOException is printed and leaves the drawable null; the ad is still
			// created.
			octetsImage = Base64.decode(membre.getString(JSON_VALUE));
		} catch(IOException e) {
			e.printStackTrace();
			octetsImage = null;
		}

		if (octetsImage != null) {

			//On décode le BitmapDrawable
			Bitmap bitmap = BitmapFactory.decodeByteArray(octetsImage, 0, octetsImage.length);
			if (this.getResources() != null) {
				this.setDrawable(new BitmapDrawable(this.getResources(), bitmap));
			} else {
				this.setDrawable(new BitmapDrawable(bitmap));
			}
		}

	}

}

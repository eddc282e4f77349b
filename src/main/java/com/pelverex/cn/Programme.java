package com.pelverex.cn;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.util.Date;

/**
 * Représente un programme, c'est-à-dire une succession de rubriques, généralement destiné à un public précis (enfants, ...)
 *
 */
public class Programme {

	/**
	 * These two codes mark a system programme; the constructor derives isSystem from them.
	 */
	public static final String CODE_PROGRAMME_UTILISATEUR_ENREGISTRE = "USER";
	public static final String CODE_PROGRAMME_ANONYME = "ANON";

	protected String id = null;
	protected String libelle = null;
	protected byte [] bandeau = null;
	/**
	 * Unlike the other images this field is private, so subclasses reach it only through
	 * getBandeauOs and setBandeauOs.
	 */
	private byte [] bandeauOs = null;
	protected byte [] vignette = null;
	protected byte [] miniVignette = null;
	protected byte [] vignetteAccueil = null;
	protected String description = null;
	protected String descriptionDetaillee = null;
	protected String code = null;
	protected Date dateDebut = null;
	protected Date dateFin = null;
	protected boolean isSystem = false;

	/**
	 * Constructeur du programme qui prend en paramètre le tableau d'octets reçu directement de la BD
	 * @param id Chaîne représentant l'identifiant du programme
	 * @param libelle Chaîne représentant le libellé du programme
	 * @param tabDonnees Tableau d'octets représentant le fichier Property list
	 * @param description Description du programme
	 * @param descriptionDetaillee Description détaillée du programme
	 * @param dateDebut Date à partir de laquelle le programme est accessible
	 * @param dateFin Date jusqu'à laquelle le programme est accessible
	 * @param code Code caractéristique du programme
	 */
	public Programme(String id, String libelle, byte[] tabDonnees, String description, String descriptionDetaillee, Date dateDebut, Date dateFin, String code) {
		this.id = id;
		this.libelle = libelle;
		this.description = description;
		this.descriptionDetaillee = descriptionDetaillee;
		this.dateDebut = dateDebut;
		this.dateFin = dateFin;
		this.code = code;
		// With null data every image field stays null; only the keys found in the property list
		// are filled.
		if (tabDonnees != null) {
			parseImagesData(tabDonnees);
		}
		// isSystem is computed once, here, from the code. setCode does not recompute it, so
		// changing the code later leaves the flag as it was.
		setSystem(Programme.CODE_PROGRAMME_UTILISATEUR_ENREGISTRE.equals(code) || Programme.CODE_PROGRAMME_ANONYME.equals(code));
	}

	/**
	 * Parse les données (images) contenues dans le fichier Property list
	 * @param tabDonnees Tableau d'octets représentant le fichier Property list
	 */
	public void parseImagesData(byte[] tabDonnees) {
		// Any failure is printed and swallowed, never thrown. This includes unparsable bytes, a
		// root that isn't a dictionary, or a value under one of the keys that isn't data. Fields
		// filled before the failure keep their new bytes; the others keep their previous values.
		try {
			NSDictionary dico = (NSDictionary) PropertyListParser.parse(tabDonnees);
			// Each key is optional. A missing key leaves its field untouched, so calling this
			// again on an existing programme only overwrites the images present in the new data.
			NSData nsobj = (NSData) dico.objectForKey("bandeau_programme");
			if(nsobj!=null){
				bandeau = nsobj.bytes();
			}
			nsobj = (NSData) dico.objectForKey("bandeau_os_programme");
			if(nsobj!=null){
				bandeauOs = nsobj.bytes();
			}
			nsobj = (NSData) dico.objectForKey("vignette_programme");
			if(nsobj!=null){
				vignette = nsobj.bytes();
			}
			nsobj = (NSData) dico.objectForKey("mini_vignette_programme");
			if(nsobj!=null){
				miniVignette = nsobj.bytes();
			}
			nsobj = (NSData) dico.objectForKey("image_accueil_programme");
			if(nsobj!=null){
				vignetteAccueil = nsobj.bytes();
			}
		}
		catch(Exception k) {
			k.printStackTrace();
		}
	}

	/**
	 * Retourne l'identifiant du programme
	 * @return L'identifiant du programme
	 */
	public String getId() {
		return id;
	}

	/**
	 * Définit l'identifiant du programme
	 * @param Le nouvel identifiant du programme
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Retourne le libellé du programme
	 * @return Le libellé du programme
	 */
	public String getLibelle() {
		return libelle;
	}

	/**
	 * Définit le libellé du programme
	 * @param Le nouveau libellé du programme
	 */
	public void setLibelle(String libelle) {
		this.libelle = libelle;
	}

	/**
	 * Retourne le bandeau du programme
	 * @return Le bandeau du programme
	 */
	public byte[] getBandeau() {
		return bandeau;
	}

	/**
	 * Définit le bandeau du programme
	 * @param Le nouveau bandeau du programme
	 */
	public void setBandeau(byte[] bandeau) {
		this.bandeau = bandeau;
	}

	/**
	 * @return the bandeauOs
	 */
	public byte[] getBandeauOs() {
		return bandeauOs;
	}

	/**
	 * @param bandeauOs the bandeauOs to set
	 */
	public void setBandeauOs(byte[] bandeauOs) {
		this.bandeauOs = bandeauOs;
	}

	/**
	 * Retourne la vignette du programme
	 * @return La vignette du programme
	 */
	public byte[] getVignette() {
		return vignette;
	}

	/**
	 * Définit la vignette du programme
	 * @param La nouvelle vignette du programme
	 */
	public void setVignette(byte[] vignette) {
		this.vignette = vignette;
	}

	/**
	 * Retourne la miniature du programme
	 * @return La miniature du programme
	 */
	public byte[] getMiniVignette() {
		return miniVignette;
	}

	/**
	 * Définit la miniature du programme
	 * @param La nouvelle miniature du programme
	 */
	public void setMiniVignette(byte[] miniVignette) {
		this.miniVignette = miniVignette;
	}

	/**
	 * Retourne la vignette du programme pour l'écran d'accueil
	 * @return La vignette du programme pour l'écran d'accueil
	 */
	public byte[] getVignetteAccueil() {
		return vignetteAccueil;
	}

	/**
	 * Définit la vignette du programme pour l'écran d'accueil
	 * @param La nouvelle vignette du programme pour l'écran d'accueil
	 */
	public void setVignetteAccueil(byte[] vignetteAccueil) {
		this.vignetteAccueil = vignetteAccueil;
	}

	/**
	 * Retourne la description du programme
	 * @return La description du programme
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Définit la description du programme
	 * @param La nouvelle description du programme
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Retourne la description détaillée du programme
	 * @return La description détaillée du programme
	 */
	public String getDescriptionDetaillee() {
		return descriptionDetaillee;
	}

	/**
	 * Définit la description détaillée du programme
	 * @param La nouvelle description détaillée du programme
	 */
	public void setDescriptionDetaillee(String descriptionDetaillee) {
		this.descriptionDetaillee = descriptionDetaillee;
	}

	/**
	 * Retourne le code du programme
	 * @return Le code du programme
	 */
	public String getCode() {
		return code;
	}

	/**
	 * Définit le code du programme
	 * @param Le nouveau code du programme
	 */
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Retourne la date à partir de laquelle le programme est accessible
	 * @return La date à partir de laquelle le programme est accessible
	 */
	public Date getDateDebut() {
		return dateDebut;
	}

	/**
	 * Définit la date à partir de laquelle le programme est accessible
	 * @param La nouvelle date à partir de laquelle le programme est accessible
	 */
	public void setDateDebut(Date dateDebut) {
		this.dateDebut = dateDebut;
	}

	/**
	 * Retourne la date à laquelle le programme doit être considéré comme caduque
	 * @return La date à laquelle le programme doit être considéré comme caduque
	 */
	public Date getDateFin() {
		return dateFin;
	}

	/**
	 * Définit la date à laquelle le programme doit être considéré comme caduque
	 * @param La nouvelle date à laquelle le programme doit être considéré comme caduque
	 */
	public void setDateFin(Date dateFin) {
		this.dateFin = dateFin;
	}

	/**
	 * Retourne un booléen indiquant si le programme est un programme système (e.g. pour un utilisateur anonyme, pour un utilisateur enregistré, ...) ou non
	 * @return Un booléen indiquant si le programme est un programme système (e.g. pour un utilisateur anonyme, pour un utilisateur enregistré, ...) ou non
	 */
	public boolean isSystem() {
		return isSystem;
	}

	/**
	 * Modifie le booléen indiquant si le programme est un programme système (e.g. pour un utilisateur anonyme, pour un utilisateur enregistré, ...) ou non
	 * @param Un nouveau booléen indiquant si le programme est un programme système (e.g. pour un utilisateur anonyme, pour un utilisateur enregistré, ...) ou non
	 */
	public void setSystem(boolean isSystem) {
		this.isSystem = isSystem;
	}

}

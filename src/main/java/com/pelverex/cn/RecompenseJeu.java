package com.pelverex.cn;

import java.io.Serializable;

/**
 * Classe représentant une récompense de jeu, de type multimédia ou texte (code promo, ...)
 * 
 *
 */
public class RecompenseJeu implements Serializable {

	/**
	 * String forms of TypeRecompenseJeu, converted by the two static methods below.
	 */
	public final static String TYPE_RECOMPENSE_MULTIMEDIA = "M";
	public final static String TYPE_RECOMPENSE_TEXTE = "T";

	/**
	 * Enumération des types de récompense possibles pour le jeu
	 */
	public static enum TypeRecompenseJeu {
		RECOMPENSE_MULTIMEDIA,
		RECOMPENSE_TEXTE
	}

	public static String getTypeRecompenseJeuString(TypeRecompenseJeu type) {
		String ret = null;
		// A null type throws NullPointerException on the switch.
		switch(type) {
		case RECOMPENSE_MULTIMEDIA:
			ret = TYPE_RECOMPENSE_MULTIMEDIA;
			break;
		case RECOMPENSE_TEXTE:
			ret = TYPE_RECOMPENSE_TEXTE;
			break;
		}
		return ret;
	}

    public static TypeRecompenseJeu getTypeRecompenseJeuType(String type) {
        TypeRecompenseJeu ret = null;
        // Comparison is case-sensitive. An unknown string returns null; a null string throws
        // NullPointerException.
        if (type.equals(TYPE_RECOMPENSE_MULTIMEDIA)) {
            ret = TypeRecompenseJeu.RECOMPENSE_MULTIMEDIA;
        } else if (type.equals(TYPE_RECOMPENSE_TEXTE)) {
            ret = TypeRecompenseJeu.RECOMPENSE_TEXTE;
        }
        return ret;
    }

	/**
	 * Numéro de série pour la sérialisation en Java
	 */
	public static final long serialVersionUID = 1L;

	/**
	 * Type de la récompense
	 */
	public TypeRecompenseJeu type = null;

	/**
	 * Données associées à la récompense (si le type est TypeRecompenseJeu.RECOMPENSE_MULTIMEDIA, alors il s'agit d'une URL, sinon il s'agit d'une chaîne de caractères)
	 */
	public String data = null;

	/**
	 * Constructeur de la classe RecompenseJeu
	 * @param type Type de la récompense
	 * @param data Données associées à la récompense
	 */
	public RecompenseJeu(TypeRecompenseJeu type, String data) {
		this.type = type;
		this.data = data;
	}

}

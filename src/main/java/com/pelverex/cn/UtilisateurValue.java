/*
 * Models one named user field: its value, the user and value ids, a display order, and a
 * PBTypeChamp kind that decides how the value is read back. Static helpers map both enums to and
 * from integer codes. They also map civility values to and from display strings looked up by
 * resource key. For a civility field, getTypedValue and getStringValue go through getIntValue,
 * which parses the stored value as an integer, then through getPBCiviliteFromInt and
 * getStringForCivilite. Every other kind is returned as its string form.
 */
package com.pelverex.cn;

import android.content.Context;

public class UtilisateurValue implements Cloneable {
    protected String nom = null;
    /**
     * For PBTypeCivilite fields this must hold something whose toString parses as an integer code
     * from 1 to 3; for other kinds any object works, since it is only read back as text.
     */
    protected Object valeur = null;
    protected int idUtilisateur = 0;
    protected int idValeur = 0;
    protected PBTypeChamp type = null;
    protected int ordre = 0;

    public UtilisateurValue() {
        super();
    }

    public String getNom() {
        return this.nom;
    }

    public void setNom(final String nom) {
        this.nom = nom;
    }

    public Object getValeur() {
        return this.valeur;
    }

    public void setValeur(final Object valeur) {
        this.valeur = valeur;
    }

    public int getIdUtilisateur() {
        return this.idUtilisateur;
    }

    public void setIdUtilisateur(final int idUtilisateur) {
        this.idUtilisateur = idUtilisateur;
    }

    public int getIdValeur() {
        return this.idValeur;
    }

    public void setIdValeur(final int idValeur) {
        this.idValeur = idValeur;
    }

    public PBTypeChamp getType() {
        return this.type;
    }

    public void setType(final PBTypeChamp type) {
        this.type = type;
    }

    public int getOrdre() {
        return this.ordre;
    }

    public void setOrdre(final int ordre) {
        this.ordre = ordre;
    }

    public enum PBTypeChamp {
        PBTypeChaine, PBTypeNumerique, PBTypeCivilite, PBTypeCodePostal,
        PBTypeEmail, PBTypeURL, PBTypeTelephone, PBTypePassword,
    }

    /**
     * Codes 0 to 7 follow declaration order, so PBTypeEmail gives 4; a null type makes the switch
     * throw NullPointerException.
     */
    public static Integer getIntFromPBTypeChamp(final PBTypeChamp type) {
        Integer result = null;
        switch (type) {
        case PBTypeChaine:
            result = 0;
            break;
        case PBTypeNumerique:
            result = 1;
            break;
        case PBTypeCivilite:
            result = 2;
            break;
        case PBTypeCodePostal:
            result = 3;
            break;
        case PBTypeEmail:
            result = 4;
            break;
        case PBTypeURL:
            result = 5;
            break;
        case PBTypeTelephone:
            result = 6;
            break;
        case PBTypePassword:
            result = 7;
            break;
        }
        return result;
    }

    /**
     * Inverse of getIntFromPBTypeChamp, testing each constant's code in turn: 3 yields
     * PBTypeCodePostal, while null or any number outside 0 to 7 yields null.
     */
    public static PBTypeChamp getPBTypeChampFromInt(final Integer type) {
        PBTypeChamp result = null;
        if (type != null) {
            if (type.equals(getIntFromPBTypeChamp(PBTypeChamp.PBTypeChaine))) {
                result = PBTypeChamp.PBTypeChaine;
            } else if (type.equals(getIntFromPBTypeChamp(
                    PBTypeChamp.PBTypeNumerique))) {
                result = PBTypeChamp.PBTypeNumerique;
            } else if (type.equals(getIntFromPBTypeChamp(
                    PBTypeChamp.PBTypeCivilite))) {
                result = PBTypeChamp.PBTypeCivilite;
            } else if (type.equals(getIntFromPBTypeChamp(
                    PBTypeChamp.PBTypeCodePostal))) {
                result = PBTypeChamp.PBTypeCodePostal;
            } else if (type.equals(getIntFromPBTypeChamp(
                    PBTypeChamp.PBTypeEmail))) {
                result = PBTypeChamp.PBTypeEmail;
            } else if (type.equals(getIntFromPBTypeChamp(PBTypeChamp.PBTypeURL))) {
                result = PBTypeChamp.PBTypeURL;
            } else if (type.equals(getIntFromPBTypeChamp(
                    PBTypeChamp.PBTypeTelephone))) {
                result = PBTypeChamp.PBTypeTelephone;
            } else if (type.equals(getIntFromPBTypeChamp(
                    PBTypeChamp.PBTypePassword))) {
                result = PBTypeChamp.PBTypePassword;
            }
        }
        return result;
    }

    public enum PBCivilite {
        PBCiviliteMademoiselle, PBCiviliteMadame, PBCiviliteMonsieur
    }

    /**
     * Civility codes start at 1, not 0, so a default-initialised int of 0 matches no civility.
     */
    public static Integer getIntFromPBCivilite(final PBCivilite civ) {
        Integer result = null;
        switch (civ) {
        case PBCiviliteMademoiselle:
            result = 1;
            break;
        case PBCiviliteMadame:
            result = 2;
            break;
        case PBCiviliteMonsieur:
            result = 3;
            break;
        }
        return result;
    }

    /**
     * Inverse mapping; null, 0 or anything above 3 gives null.
     */
    public PBCivilite getPBCiviliteFromInt(final Integer civ) {
        PBCivilite result = null;
        if (civ != null) {
            if (civ.equals(getIntFromPBCivilite(PBCivilite.PBCiviliteMademoiselle))) {
                result = PBCivilite.PBCiviliteMademoiselle;
            } else if (civ.equals(getIntFromPBCivilite(
                            PBCivilite.PBCiviliteMadame))) {
                result = PBCivilite.PBCiviliteMadame;
            } else if (civ.equals(getIntFromPBCivilite(
                            PBCivilite.PBCiviliteMonsieur))) {
                result = PBCivilite.PBCiviliteMonsieur;
            }
        }
        return result;
    }

    public UtilisateurValue(final int idValeur, final int idUtilisateur, final String nom, final int ordre, final PBTypeChamp type, final Object valeur) {
        this();
        setIdValeur(idValeur);
        setIdUtilisateur(idUtilisateur);
        setNom(nom);
        setOrdre(ordre);
        setType(type);
        Object reelValeur = valeur; 
        // A missing value is replaced at construction: civility fields get code 1 (Mademoiselle),
        // so getIntValue has an integer to parse, and every other kind gets an empty string.
        if (valeur == null) {
            if (type == PBTypeChamp.PBTypeCivilite) {
                reelValeur = 1;
            } else {
                reelValeur = "";
            }
        }
        setValeur(reelValeur);
    }

    @Override
    public UtilisateurValue clone() {
        // Each field is copied, but valeur is copied by reference, so a mutable value object stays
        // shared between original and clone.
        final UtilisateurValue uvClone = new UtilisateurValue();
        uvClone.idValeur = this.idValeur;
        uvClone.idUtilisateur = this.idUtilisateur;
        uvClone.nom = this.nom;
        uvClone.ordre = this.ordre;
        uvClone.type = this.type;
        uvClone.valeur = this.valeur;
        return uvClone;
    }

    public static String getStringForCivilite(final Context context,
            final PBCivilite civ, final boolean displayShortName) {
        String result = null;
        // Any civility other than Mademoiselle and Madame falls to default, Monsieur included;
        // displayShortName picks the short key, so Madame gives wrd_civ_mme instead of
        // wrd_civ_madame.
        switch (civ) {
        case PBCiviliteMademoiselle:

            result = ResourceGetter.getString(context,
                    (displayShortName) ? "wrd_civ_mlle"
                            : "wrd_civ_mademoiselle");
            break;
        case PBCiviliteMadame:
            result = ResourceGetter.getString(context,
                    (displayShortName) ? "wrd_civ_mme" : "wrd_civ_madame");
            break;
        default:
            result = ResourceGetter.getString(context,
                    (displayShortName) ? "wrd_civ_m" : "wrd_civ_monsieur");
            break;
        }
        return result;
    }

    public static PBCivilite getCiviliteForString(final Context context, String civ) {
        PBCivilite result = null;
        // Compares civ with the strings wrd.get returns for the same six keys that
        // getStringForCivilite uses, checking Monsieur first, then Madame, then Mademoiselle; a
        // civ matching none, or null, gives null.
        if (wrd.get(context, "wrd_civ_m").equals(civ)
                || wrd.get(context, "wrd_civ_monsieur").equals(civ)) {
        result = PBCivilite.PBCiviliteMonsieur;
        } else if (wrd.get(context, "wrd_civ_mme").equals(civ)
                || wrd.get(context, "wrd_civ_madame").equals(civ)) {
                    result = PBCivilite.PBCiviliteMadame;
        } else if (wrd.get(context, "wrd_civ_mlle").equals(civ)
                || wrd.get(context, "wrd_civ_mademoiselle")
                        .equals(civ)) {
                    result = PBCivilite.PBCiviliteMademoiselle;
        }
        return result;
    }

    public Object getTypedValue(final Context context)
    {
    	Object result = null;
        // Every type, civility included, lands in the same branch, so the typed value is always
        // the string from getStringValue; a null type makes the switch throw.
        switch (this.type) {
        case PBTypeCivilite:
        default:
            result = getStringValue(context);
            break;
        }
        return result;
    }

    public String getStringValue(final Context context)
    {
    	String result = null;
        switch (this.type) {
        case PBTypeCivilite:
            // A stored code outside 1 to 3 gives a null civility, on which the switch in
            // getStringForCivilite throws NullPointerException.
            result = getStringForCivilite(context,
                    getPBCiviliteFromInt(getIntValue()), false);
            break;
        default:
            // Concatenation turns a null valeur into the text "null" instead of throwing.
            result = "" + this.valeur;
            break;
        }
        return result;
    }

    public int getIntValue() {
    	int result = 0;
        switch (this.type) {
        case PBTypeCivilite:
            // Parses the value's text, so a civility value that is not an integer throws
            // NumberFormatException; every other type gives 0.
            result = Integer.valueOf(this.valeur.toString());
            break;
        default:
            result = 0;
            break;
        }
        return result;
    }
}

/*
 * Base for forms that edit a user's profile. Before the parent's onCreate runs, it fetches the
 * subclass's required and locked field lists and prepares associatedUser: a clone of the logged-in
 * user, or a new user holding nine standard values. makeUserFormInfo turns one named value into a
 * FormInfo, using the two lists to add a star and set the locked flag. areRequiredFieldsFilled
 * checks the entered text against requiredFields.
 */
package com.pelverex.cn;

import android.os.Bundle;

import java.util.ArrayList;

public abstract class CnAbstractUserFormActivity extends CnAbstractFormActivity {

	protected UserManager userManager = null;
	protected Utilisateur associatedUser = null;
	protected ArrayList<String> requiredFields = null;
	protected ArrayList<String> lockedFields = null;

	protected abstract ArrayList<String> getRequiredFields();

	protected abstract ArrayList<String> getLockedFields();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// These fields are set before super.onCreate. makeUserFormInfo and
		// getDisplayedTextForUtilisateurValue call contains() on both lists, so getRequiredFields
		// and getLockedFields must return non-null lists.
		userManager = UserManager.getInstance(this);
		requiredFields = getRequiredFields();
		lockedFields = getLockedFields();
		this.prepareAssociatedUser();
		super.onCreate(savedInstanceState);
	}

	protected void prepareAssociatedUser() {
		if (userManager.getLoggedUser() != null) {
			associatedUser = userManager.getLoggedUser().clone();
		}
		else {
			associatedUser = createEmptyUser();
		}
	}
	
	protected Utilisateur createEmptyUser() {
		Utilisateur result = new Utilisateur("", null);
		result.setValues(new ArrayList<UtilisateurValue>());
		
		String[] keys = {"email", "password", "confirmpass", "civilite", "nom", "prenom", "adresse", "cp", "ville"};
		UtilisateurValue.PBTypeChamp[] values = {UtilisateurValue.PBTypeChamp.PBTypeEmail,
				UtilisateurValue.PBTypeChamp.PBTypePassword, UtilisateurValue.PBTypeChamp.PBTypePassword,
				UtilisateurValue.PBTypeChamp.PBTypeCivilite, UtilisateurValue.PBTypeChamp.PBTypeChaine,
				UtilisateurValue.PBTypeChamp.PBTypeChaine, UtilisateurValue.PBTypeChamp.PBTypeChaine,
				UtilisateurValue.PBTypeChamp.PBTypeCodePostal, UtilisateurValue.PBTypeChamp.PBTypeChaine};
		
		for(int i = 0; i < keys.length; i++) {
			// i is passed as the first and fourth arguments, and keys[i] is paired with values[i],
			// so the two arrays must keep the same length and order. For example, "cp" is the
			// eighth key, so it gets i = 7 and PBTypeCodePostal.
			UtilisateurValue val = new UtilisateurValue(i, 0, keys[i], i, values[i], null);
			result.getValues().add(val);
		}

		return result;
	}
	
	protected String getDisplayedTextForUtilisateurValue(String valueName) {
		String result = "";
		
		if ("email".equals(valueName)) {
			result = wrd.get(this, "wrd_email");
		}
		else if ("password".equals(valueName)) {
			result = wrd.get(this, "wrd_mot_de_passe");
		}
		else if ("confirmpass".equals(valueName)) {
			result = wrd.get(this, "wrd_confirmation");
		}
		else if ("civilite".equals(valueName)) {
			result = wrd.get(this, "wrd_titre");
		}
		else if ("nom".equals(valueName)) {
			result = wrd.get(this, "wrd_nom");
		}
		else if ("prenom".equals(valueName)) {
			result = wrd.get(this, "wrd_prenom");
		}
		else if ("adresse".equals(valueName)) {
			result = wrd.get(this, "wrd_adresse");
		}
		else if ("cp".equals(valueName)) {
			result = wrd.get(this, "wrd_code_postal");
		}
		else if ("ville".equals(valueName)) {
			result = wrd.get(this, "wrd_ville");
		}
		
		// An unknown name gives an empty label. A required name gets "*" appended, so a required
		// "ville" shows the wrd_ville text followed by "*".
		if (requiredFields.contains(valueName)) {
			result += "*";
		}
		
		return result;
	}
	
	protected FormInfo makeUserFormInfo(int index, String valueName, boolean hasSeparator) {
		FormInfo result = new FormInfo();
		result.index = index;
		result.hasSeparator = hasSeparator;
		result.valueName = valueName;
		result.name = getDisplayedTextForUtilisateurValue(valueName);
		result.locked = lockedFields.contains(valueName);
		
		UtilisateurValue uv = associatedUser.getUtilisateurValue(valueName);
		// If the user has no value under valueName, the FormInfo keeps only its index, separator,
		// label and lock flag, with no value or type.
		if (uv != null) {
			if (uv.getType() == UtilisateurValue.PBTypeChamp.PBTypeCivilite) {
				// A civility field gets three fixed choices, in the order mademoiselle, madame,
				// monsieur.
				result.allowedValues = new ArrayList<String>();
				result.allowedValues.add(wrd.get(this, "wrd_civ_mademoiselle"));
				result.allowedValues.add(wrd.get(this, "wrd_civ_madame"));
				result.allowedValues.add(wrd.get(this, "wrd_civ_monsieur"));
			}

			result.password = (uv.getType() == UtilisateurValue.PBTypeChamp.PBTypePassword);
			result.value = "" + uv.getTypedValue(this);
			result.typeChamp = uv.getType();
		}
		
		
		return result;
	}

	protected boolean areRequiredFieldsFilled() {
		loadValuesFromFields();
	
		if(requiredFields != null) {
			for(String field : requiredFields) {
				// Returns false at the first required field whose text is null or empty. Every
				// name in requiredFields must also be a key in mapInfos, or mapInfos.get returns
				// null here. A null requiredFields makes the method return true.
				if(mapInfos.get(field).value == null || mapInfos.get(field).value.length() < 1) {
					return false;
				}
			}
		}
		
		return true;
	}
}

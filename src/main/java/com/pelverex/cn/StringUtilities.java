package com.pelverex.cn;

import android.util.Patterns;

/**
 * Outils sur les chaînes.
 */
public class StringUtilities {

	/**
	 * Vrai pour une adresse de la forme nom@domaine.ext ; faux pour null ou une chaîne vide.
	 */
	public static boolean isEmailValid(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}

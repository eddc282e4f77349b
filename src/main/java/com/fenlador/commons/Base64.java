package com.fenlador.commons;

import java.io.IOException;

/**
 * Encodage et décodage Base64 (alphabet standard), confiés à java.util.Base64.
 */
public class Base64 {

	/**
	 * Encode les octets sur une seule ligne, avec remplissage "=".
	 */
	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	/**
	 * Décode une chaîne Base64 ; les blancs et retours à la ligne sont ignorés.
	 *
	 * @throws IOException si la chaîne n'est pas du Base64 valide
	 */
	public static byte[] decode(String s) throws IOException {
		try {
			return java.util.Base64.getDecoder().decode(s.replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			throw new IOException("Bad Base64 input", e);
		}
	}
}

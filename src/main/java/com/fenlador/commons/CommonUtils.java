package com.fenlador.commons;

import java.nio.charset.StandardCharsets;

/**
 * Outils sur les tableaux d'octets.
 */
public class CommonUtils {

	/**
	 * Retourne un nouveau tableau contenant a puis b ; un tableau null compte comme vide.
	 */
	public static byte[] concat(byte[] a, byte[] b) {
		if (a == null)
			a = new byte[0];
		if (b == null)
			b = new byte[0];
		byte[] result = new byte[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	/**
	 * Retourne les octets UTF-8 de la chaîne, sans préfixe de longueur.
	 */
	public static byte[] fromString(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}
}

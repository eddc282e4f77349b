package com.pelverex.cn;

import android.util.Log;

/**
 * Journal : le tag est la chaîne donnée, ou le nom simple de la classe de l'objet donné.
 */
public class PBLog {

	private static String tag(Object tag) {
		return (tag instanceof String) ? (String) tag : tag.getClass().getSimpleName();
	}

	public static void d(Object tag, String msg) {
		Log.d(tag(tag), msg);
	}

	public static void i(Object tag, String msg) {
		Log.i(tag(tag), msg);
	}

	public static void e(Object tag, String msg) {
		Log.e(tag(tag), msg);
	}
}

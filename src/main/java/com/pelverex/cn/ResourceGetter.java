/*
 * Looks up Android resource identifiers by type and name at runtime and reads their values. Each
 * typed id method delegates to getResourceIdNamed, which asks Resources.getIdentifier once per
 * package, type and name and keeps the answer in a static map shared by all callers. The value
 * getters then turn that identifier into a boolean, color, drawable, integer or string.
 */
package com.pelverex.cn;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

public class ResourceGetter {

	static HashMap<String, Integer> resCache = new HashMap<String, Integer>();

	/**
	 * Each constant's string is the resource type passed to getIdentifier and used in the cache
	 * key, so it has to be Android's type name, such as "bool" rather than "boolean".
	 */
	private enum Type {
		BOOLEAN("bool"),
		COLOR("color"),
		DRAWABLE("drawable"),
		ID("id"),
		INTEGER("integer"),
		LAYOUT("layout"),
		RAW("raw"),
		STRING("string"),
		VALUE("value");

		private final String name;

		private Type(String value) {
			name = value;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Returns the cached identifier when there is one; otherwise it resolves the identifier and
	 * caches it. getIdentifier returns 0 for an unknown name, so a miss is cached as 0 and later
	 * calls return 0 without looking it up again.
	 */
	public static int getResourceIdNamed(Context ctx, Type type, String name) {
		int id = 0;
		String p = ctx.getPackageName();

		// For package p "a.b", Type.STRING and name "titre", the key is "a.b:string.titre", which
		// keeps the same name apart across types and packages.
		String key = p + ":" + type + "." + name;
		if (!ResourceGetter.resCache.containsKey(key)) {
			try {
				id = ctx.getResources().getIdentifier(name, type.toString(), p);
				ResourceGetter.resCache.put(key, id);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		} else {
			id = ResourceGetter.resCache.get(key);
		}

		return id;
	}

	public static int getBooleanResourceId(Context ctx, String name) {
		return ResourceGetter.getResourceIdNamed(ctx, Type.BOOLEAN, name);
	}

	public static int getColorResourceId(Context ctx, String name) {
		return ResourceGetter.getResourceIdNamed(ctx, Type.COLOR, name);
	}

	public static int getDrawableResourceId(Context ctx, String name) {
		return ResourceGetter.getResourceIdNamed(ctx, Type.DRAWABLE, name);
	}

	public static int getIdResourceId(Context ctx, String name) {
		return ResourceGetter.getResourceIdNamed(ctx, Type.ID, name);
	}

	public static int getIntegerResourceId(Context ctx, String name) {
		return ResourceGetter.getResourceIdNamed(ctx, Type.INTEGER, name);
	}

	public static int getLayoutResourceId(Context ctx, String name) {
		return ResourceGetter.getResourceIdNamed(ctx, Type.LAYOUT, name);
	}

	public static int getRawResourceId(Context ctx, String name) {
		return ResourceGetter.getResourceIdNamed(ctx, Type.RAW, name);
	}

	public static int getStringResourceId(Context ctx, String name) {
		return ResourceGetter.getResourceIdNamed(ctx, Type.STRING, name);
	}

	public static int getValueResourceId(Context ctx, String name) {
		return ResourceGetter.getResourceIdNamed(ctx, Type.VALUE, name);
	}

	public static boolean getBoolean(Context ctx, String name) {
		return ctx.getResources().getBoolean(ResourceGetter.getBooleanResourceId(ctx, name));
	}

	public static int getColor(Context ctx, String name) {
		int id = ResourceGetter.getColorResourceId(ctx, name);
		// A zero id means no such resource, so this returns 0 instead of a color. getDrawable
		// below likewise returns null.
		return (id != 0) ? ctx.getResources().getColor(id) :  0;
	}

	public static Drawable getDrawable(Context ctx, String name) {
		int id = ResourceGetter.getDrawableResourceId(ctx, name);
		return (id != 0) ? ctx.getResources().getDrawable(id) : null;
	}

	public static int getInteger(Context ctx, String name) {
		return ctx.getResources().getInteger(ResourceGetter.getIntegerResourceId(ctx, name));
	}

	public static String getString(Context ctx, String name) {
		// Returns the stored text as is, without passing it through String.format.
		int strId = ResourceGetter.getStringResourceId(ctx, name);
		return (strId > 0) ? ctx.getString(strId) : null;
	}

	/**
	 * Does the same lookup as the one-argument form, but Context.getString substitutes formatArgs
	 * into the stored text. Returns null when the name is unknown.
	 */
	public static String getString(Context ctx, String name, Object ... formatArgs) {
		int strId = ResourceGetter.getStringResourceId(ctx, name);
		return (strId > 0) ? ctx.getString(strId, formatArgs) : null;
	}
}

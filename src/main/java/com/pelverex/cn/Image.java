/*
 * A Multimedia of type IMAGE that decodes its raw bytes into a drawable on first request and
 * caches it. The context and drawable are transient, so a deserialized copy starts with both null.
 */
package com.pelverex.cn;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class Image extends Multimedia {
	public static final long serialVersionUID = 1L;
	private transient Context context = null;
	private transient Drawable imageDrawable = null;
	
	public Image(Context context, String idObjet, String idMultimedia, byte[] data,
			String descLang, int ordre, String dateDernMod) {
		super(idObjet, idMultimedia, Type.IMAGE, data, descLang, ordre, dateDernMod);
		this.context = context;
	}
	
	public Drawable getImageDrawable() {
		// The drawable is cached once built; when data is null nothing is cached and each call
		// tries again.
		if (imageDrawable == null) {
			try {
				byte[] arr = super.getData();
				
				if (arr != null)
					imageDrawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeByteArray(arr, 0, arr.length));
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return imageDrawable;
	}
}

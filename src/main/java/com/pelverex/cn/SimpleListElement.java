/*
 * Holds the ID, label, optional image bytes and selected flag shared by the elements shown in the
 * lists. The image is decoded into a Drawable on first request and cached in a transient field, so
 * only the bytes are serialised.
 */
package com.pelverex.cn;

import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.Serializable;

public class SimpleListElement implements Serializable {

	private static final long serialVersionUID = -2990984113871114257L;
	
	private String ID;
	private String libelle;
	private byte[] image;
	private transient Drawable imageDrawable;
	
	/**
	 * Selection state read by the checkbox rows; it starts false and is changed only through
	 * setSelected.
	 */
	private boolean selected = false;
	
	public SimpleListElement(String ID, String libelle, byte[] image) {
		
		setID(ID);
		setLibelle(libelle);
		setImageData(image);
		
		imageDrawable = null;
	}
	
	public String getLibelle() {
		return libelle;
	}

	public void setLibelle(String libelle) {
		this.libelle = libelle;
	}

	public byte[] getImageData() {
		return image;
	}

	private void setImageData(byte[] image) {
		this.image = image;
	}
	
	public Drawable getImageDrawable() {
		
		// The cache stays null when there are no bytes or decoding runs out of memory, so the call
		// returns null and later calls retry the decode.
		if(imageDrawable == null) {
		
			Drawable img = null;
			
			try {
				byte[] arr = getImageData();
				
				if(arr != null) {
					
					ByteArrayInputStream bais = new ByteArrayInputStream(arr);
					BufferedInputStream buf = new BufferedInputStream(bais, 8192);
					
					img = Drawable.createFromStream(buf, "src");
					
					imageDrawable = img;
				}
			}
			catch(OutOfMemoryError outOfMemoryError) {
	             if(img != null)
					img.setCallback(null);
				
				 Log.e("TJC_EXCEPTION", outOfMemoryError.getMessage());
	        }
		}
		
		return imageDrawable;
	}

	public String getID() {
		return ID;
	}

	private void setID(String iD) {
		ID = iD;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public void setSelected(boolean checked) {
		selected = checked;
	}

}

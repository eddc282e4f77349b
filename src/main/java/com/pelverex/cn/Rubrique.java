/*
 * Models one category in a tree of categories, adding to the basic list element a parent ID, child
 * and object counts, a display order, a sort mode and two extra images stored as raw bytes. The
 * constructor turns a leading "#" in the label into the zone flag and fills the fields through
 * private setters. After construction, only the object count and the sort mode can change. Image
 * bytes are serialised, but their decoded drawables are transient and are rebuilt lazily on first
 * request, so a deserialised instance decodes them again.
 */
package com.pelverex.cn;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.Serializable;

public class Rubrique extends SimpleListElement implements Comparable<Rubrique>, Serializable {
	
	private static final long serialVersionUID = 7093549247487853250L;

	public static final int ID_RUBRIQUE_NMAGIK = 0;
	
	/**
	 * ID of the parent category.
	 */
	private String IDPere;
	private byte[] imageTous;
	private transient Drawable imageTousDrawable;
	private byte[] epingle;
	private transient Drawable epingleDrawable;
	private boolean isChild;
	private boolean isVolatile;
	private int numberOfChildren;
	private int nbObjets;
	private int ordre;
	private Tri tri;
	
	private boolean isZone;
	
	public enum Tri {
		NONE,
		NAME,
		DISTANCE,
		ORDRE_FAVORIS,
		DATE_ASC,
		DATE_DESC,
		UTILISATEUR
	}
	
	/**
	 * Maps a sort code from the data to a Tri value, ignoring case, so "ddesc" gives DATE_DESC.
	 * Any unrecognised code gives NONE, and a null argument throws a NullPointerException on the
	 * first comparison. ORDRE_FAVORIS is never returned here.
	 */
	public static Tri getTriValueForString(String stringTri)
	{
		Tri tri = Tri.NONE;
		
		if(stringTri.equalsIgnoreCase("DIST"))
		{
			tri = Tri.DISTANCE;
		}
		else if(stringTri.equalsIgnoreCase("ALPHA"))
		{
			tri = Tri.NAME;
		}
		else if(stringTri.equalsIgnoreCase("DATE"))
		{
			tri = Tri.DATE_ASC;
		}
		else if(stringTri.equalsIgnoreCase("DDESC"))
		{
			tri = Tri.DATE_DESC;
		}
		else if(stringTri.equalsIgnoreCase("USER"))
		{
			tri = Tri.UTILISATEUR;
		}
		
		return tri;
	}
	
	public Rubrique(String ID, String IDPere, String libelle, byte[] image, byte[] imageTous, byte[] epingle, boolean isChild, boolean isVolatile, int numberOfChildren, int nbObjets, int ordre, Tri tri) {
		
		// The parent receives the label still carrying any "#", so the setLibelle call below must
		// follow to store the stripped form.
		super(ID, libelle, image);
		
		// A leading "#" marks a zone: "#Centre" is stored as "Centre" with isZone true. A null
		// label throws here.
		if(libelle.startsWith("#"))
		{
			libelle = libelle.substring(1);
			setZone(true);
		}
		else
		{
			setZone(false);
		}
		setLibelle(libelle);
		
		setIDPere(IDPere);
		setImageTous(imageTous);
		setEpingle(epingle);
		setChild(isChild);
		setVolatile(isVolatile);
		setNumberOfChildren(numberOfChildren);
		setNbObjets(nbObjets);
		setOrdre(ordre);
		setTri(tri);
	}

	public String getIDPere() {
		return IDPere;
	}

	private void setIDPere(String iDPere) {
		IDPere = iDPere;
	}

	public byte[] getImageTous() {
		return imageTous;
	}

	private void setImageTous(byte[] imageTous) {
		this.imageTous = imageTous;
	}
	
	/**
	 * Decodes the bytes once and caches the result. When there are no bytes or decoding runs out
	 * of memory, the cache stays null, so this call returns null and the next call tries again.
	 */
	public Drawable getImageTousDrawable()
	{
		if(imageTousDrawable == null)
		{
			Drawable img = null;
			
			try {
				byte[] arr = getImageTous();
				
				if(arr != null)
				{
					ByteArrayInputStream bais = new ByteArrayInputStream(arr);
					BufferedInputStream buf = new BufferedInputStream(bais, 8192);
					
					img = Drawable.createFromStream(buf, "src");
					
					imageTousDrawable = img;
				}
			}
			catch(OutOfMemoryError outOfMemoryError) {
	             if(img != null)
					img.setCallback(null);
				
				 Log.e("TJC_EXCEPTION", outOfMemoryError.getMessage());
	        }
		}
		
		return imageTousDrawable;
	}
	
	public byte[] getEpingleData() {
		return epingle;
	}
	
	/**
	 * Returns only what the Resources overload has already cached, so it is null until that
	 * overload has decoded the pin image.
	 */
	public Drawable getEpingleDrawable()
	{
		return epingleDrawable;
	}
	
	public Drawable getEpingleDrawable(Resources res)
	{
		if(epingleDrawable == null)
		{
			Drawable img = null;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Declares the source bytes as 160 dpi, the baseline density, so the drawable is
			// scaled to the density of the given resources.
			opts.inDensity = 160;
			
			try {
				byte[] arr = getEpingleData();
				
				if(arr != null)
				{
					ByteArrayInputStream bais = new ByteArrayInputStream(arr);
					BufferedInputStream buf = new BufferedInputStream(bais, 8192);
					
					img = Drawable.createFromResourceStream(res, null, buf, "src", opts);
					
					epingleDrawable = img;
				}
			}
			catch(OutOfMemoryError outOfMemoryError) {
	             if(img != null)
					img.setCallback(null);
				
				 Log.e("TJC_EXCEPTION", outOfMemoryError.getMessage());
	        }
		}
		
		return epingleDrawable;
	}

	private void setEpingle(byte[] epingle) {
		this.epingle = epingle;
	}

	public boolean isChild() {
		return isChild;
	}

	private void setChild(boolean isChild) {
		this.isChild = isChild;
	}

	public boolean isVolatile() {
		return isVolatile;
	}

	private void setVolatile(boolean isVolatile) {
		this.isVolatile = isVolatile;
	}

	public int getNumberOfChildren() {
		return numberOfChildren;
	}

	private void setNumberOfChildren(int numberOfChildren) {
		this.numberOfChildren = numberOfChildren;
	}

	public int getNbObjets() {
		return nbObjets;
	}

	public void setNbObjets(int nbObjets) {
		this.nbObjets = nbObjets;
	}
	
	public int getOrdre() {
		return ordre;
	}

	private void setOrdre(int ordre) {
		this.ordre = ordre;
	}

	public int compareTo(Rubrique another) {
		// Sorts ascending by order value; comparing Integer objects avoids the overflow a
		// subtraction could hit on extreme values.
		return Integer.valueOf(getOrdre()).compareTo(another.getOrdre());
	}

	public Tri getTri() {
		return tri;
	}

	public void setTri(Tri tri) {
		this.tri = tri;
	}

	public boolean isZone() {
		return isZone;
	}

	private void setZone(boolean isZone) {
		this.isZone = isZone;
	}

}

/*
 * Holds one content item: a place, event or visit, with its text, image bytes, contact details,
 * position and category links. Its type and numeric ID are both read from an ID string such as
 * "LIEU-0000000042", which getIdFromTypeAndId builds and the two parsing helpers take apart. The
 * image is decoded into a Drawable on first request and cached. Sorting uses distance or title,
 * depending on CnCore's geolocation state. setIdsRubrique works out a root and a main category
 * from the item's category IDs and CnCore's sorted category list.
 */
package com.pelverex.cn;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Objet implements Comparable<Object> {

	private String id;
	private String libelle;
	private byte[] image;
	private Drawable imageDrawable;
	private String description_detaillee;
	private String description_resumee;
	private String qualification;
	private double distance;
	private Type type;
	private int numId;
	private boolean existsVideo, existsJeu, existsDiapo, existsAudio;
	private double latitude;
	private double longitude;
	private String adresse;
	private String cp;
	private String ville;
	private String informations;
	private String email;
	private String tel;
	private Integer idRubriquePrincipale,idRubriqueRacine;
	private ArrayList<Integer> idsRubrique;
	private List<String> liste_ids_programmes;
	private List<Critere> listeCriteres;

	/**
	 * Each constant carries a four-letter code, which toString and getStringValue return in place
	 * of the constant name.
	 */
	public static enum Type {

		LIEU("LIEU"),
		EVENEMENT("EVMT"),
		VISITE("VISI");

		private final String name;

		public String getStringValue() { return this.toString(); }

		Type(String aName) {
			name = aName;
		}

		@Override public String toString() {
			return name;
		}

		/**
		 * Matching ignores case and falls back to LIEU when no code matches; for example, "evmt"
		 * gives EVENEMENT.
		 */
		public static Type valueOfByCode(String aCode) {
			Type ret = Type.LIEU;
			for (Type t : Type.values()) {
				String c = t.toString();
				if (c.equalsIgnoreCase(aCode)) {
					ret = t;
				}
			}
			return ret;
		}

	}

	/**
	 * The ID must have the "TYPE-number" shape, because numId and type are parsed from it here.
	 * The category fields start at 0 with an empty list, and the programme list starts as null.
	 */
	public Objet (String aId,String aLibelle,String aDescriptionDetaillee,String aDescriptionResumee,String aQualification,double aDistance,byte[] aImageData,String aAdresse,String aCP,String aVille,String aInformations,double aLatitude,double aLongitude,String aTel,String aEmail) {
		id=aId;
		setNumId(getNumIdFromId(id));
		setType(getTypeObjetFromId(aId));
		libelle=aLibelle;
		image = aImageData;
		description_detaillee=aDescriptionDetaillee;
		description_resumee=aDescriptionResumee;
		qualification=aQualification;
		distance=aDistance;
		adresse=aAdresse;
		cp=aCP;
		ville=aVille;
		informations=aInformations;
		latitude=aLatitude;
		longitude=aLongitude;
		email=aEmail;
		tel=aTel;
		idRubriquePrincipale=0;
		idRubriqueRacine=0;
		idsRubrique=new ArrayList<Integer>();
		liste_ids_programmes=null;
	}

	/**
	 * Zero-pads the number to ten digits: LIEU with 42 gives "LIEU-0000000042".
	 */
	public static String getIdFromTypeAndId(Objet.Type aTypeObjet,int aId) {
		return String.format(Locale.US,"%1$s-%2$010d",aTypeObjet.toString(),aId);
	}

	/**
	 * Skips the four-letter code and the dash: "LIEU-0000000042" gives 42. A shorter ID or a
	 * non-numeric tail throws.
	 */
	public static int getNumIdFromId(String aId) {
		return Integer.parseInt(aId.substring(5));
	}

	/**
	 * The first four characters are the type code, read through valueOfByCode, so unknown codes
	 * become LIEU.
	 */
	public static Objet.Type getTypeObjetFromId(String aId) {
		return Type.valueOfByCode(aId.substring(0,4));
	}

	/**
	 * Same mapping as valueOfByCode, with LIEU as the default when nothing matches.
	 */
	public static Objet.Type getTypeObjetFromString(String aTypeObjet) {
		return aTypeObjet.equalsIgnoreCase("LIEU")?Type.LIEU:aTypeObjet.equalsIgnoreCase("EVMT")?Type.EVENEMENT:aTypeObjet.equalsIgnoreCase("VISI")?Type.VISITE:Type.LIEU;
	}

	public String getEmail() {
		return email;
	}

	public String getTel() {
		return tel;
	}

	public double getLatitude() {
		return latitude;
	}

	protected void setLatitude(double aLatitude) {
		latitude = aLatitude;
	}

	public double getLongitude() {
		return longitude;
	}

	protected void setLongitude(double aLongitude) {
		longitude = aLongitude;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double aDistance) {
		distance=aDistance;
	}

	public String getAdresse() {
		return adresse;
	}

	public String getCP() {
		return cp;
	}

	public String getVille() {
		return ville;
	}

	public String getInformations() {
		return informations;
	}

	public String getDescriptionResumee() {
		return description_resumee;
	}

	public String getDescriptionDetaillee() {
		return description_detaillee;
	}

	public String getId() {
		return id;
	}

	public String getLibelle() {
		return libelle;
	}

	public void setLibelle(String aLibelle) {
		libelle=aLibelle;
	}

	public byte[] getImageData() {
		return image;
	}

	/**
	 * The decode is attempted only while no Drawable is cached and image bytes exist. If there are
	 * no bytes, or the decode returns null, this returns null and decodes again on the next call.
	 */
	public Drawable getImageDrawable() {

		if (imageDrawable==null) {
			Drawable img = null;
			try {
				byte[] arr=getImageData();
				if (arr!=null){
					img = Drawable.createFromStream(new BufferedInputStream(new ByteArrayInputStream(arr),8192),"src");
					imageDrawable=img;
				}
			} catch (OutOfMemoryError e) {
				if (img!=null) {
					img.setCallback(null);
				}
				Log.e("TJC_EXCEPTION",e.getMessage());
			}
		}

		return imageDrawable;
	}

	public String getQualification() {
		return qualification;
	}

	/**
	 * Anything that is not an Objet compares as equal (0). If reading the geolocation state
	 * throws, items are ordered by title.
	 */
	@Override public int compareTo(Object another) {
		int ret=0;
		if (this==another) {
			ret=0;
		} else if (another instanceof Objet) {
			
			Objet aObjet=(Objet) another;
			boolean isGeolocalised=false;
			
			try {
				isGeolocalised=CnCore.getInstance().isGeolocalised();
			} catch (Exception e) {
				e.printStackTrace();
			}		 

			// When geolocated, nearer items sort first; otherwise titles are compared ignoring
			// case.
			if (isGeolocalised) {
				ret=Double.compare(distance,aObjet.distance);
			} else {
				ret=libelle.compareToIgnoreCase(aObjet.libelle);
			}
		}

		return ret;
	}

	public Integer getIdRubriquePrincipale() {
		return idRubriquePrincipale;
	}

	public void setIdRubriquePrincipale(Integer idRubrique) {
		this.idRubriquePrincipale = idRubrique;
	}

	public Integer getIdRubriqueRacine() {
		return idRubriqueRacine;
	}

	public void setIdRubriqueRacine(Integer idRubriqueRacine) {
		this.idRubriqueRacine = idRubriqueRacine;
	}

	public ArrayList<Integer> getIdsRubrique() {
		return idsRubrique;
	}

	public void setIdsRubrique(List<Integer> lr) {
		setIdsRubrique(lr,null);
	}

	/**
	 * Without a context, CnCore is reached through its no-argument getInstance. If that throws,
	 * princIsLast stays false and the first match wins.
	 */
	public void setIdsRubrique(List<Integer> lr, Context aContext) {
		
		boolean princIsLast=false;
		try {
			princIsLast=(aContext==null?CnCore.getInstance():CnCore.getInstance(aContext)).getPrincIsLast();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Déterminer la rubrique racine puis la rubrique principale (une feuille) parmi les rubriques de l'objet.
		// Si princIsLast, la dernière correspondance est retenue, sinon la première.

		idsRubrique = new ArrayList<Integer>(lr);

		// An empty list resets both category IDs to 0 and skips the lookup.
		if (idsRubrique.size()>0) {

			idRubriqueRacine=0;
			idRubriquePrincipale=0;

			Rubrique r;
			Integer idR;

			// Liste triée des rubriques
			ArrayList<Rubrique> lr2 = new ArrayList<Rubrique>();

			// If the sorted list cannot be read, lr2 stays empty and both IDs stay 0.
			try {
				lr2=new ArrayList<Rubrique>((aContext==null?CnCore.getInstance():CnCore.getInstance(aContext)).getSortedListeRubriques());
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Rubriques racines

			ArrayList<Rubrique> lrRoots=new ArrayList<Rubrique>();

			// A root is any category whose parent ID is the string "0".
			int nbRubriques=lr2.size();

			for (int i=0;i<nbRubriques;i++) {

				r=lr2.get(i);

				if (r.getIDPere().equalsIgnoreCase(Integer.toString(0))) {
					lrRoots.add(r);
				}
			}

			// Example: with IDs [12, 30], where 12 is a root and 30 is a leaf under 12, this finds
			// racine 12 and the later search finds principale 30.
			for (int i=0;i<lrRoots.size();i++) {

				r=lrRoots.get(i);

				idR=Integer.parseInt(r.getID());

				if (idsRubrique.indexOf(idR)>=0) {
					// On a trouvé un root qui matche
					idRubriqueRacine=idR;
					idRubriquePrincipale=0;

					if (!princIsLast) break;
				}
			}

			// With no matching root, the main category is any matching leaf that has a parent;
			// otherwise it must be a leaf directly under the chosen root.
			if (idRubriqueRacine==0) {

				for (int i=0;i<lr2.size();i++) {
					r=lr2.get(i);
					idR=Integer.parseInt(r.getID());
					int idRP=Integer.parseInt(r.getIDPere());

					if (r.getNumberOfChildren()==0 && idRP>0) {
						// C'est une feuille
						if (idsRubrique.indexOf(idR)>=0) {
							// On storer la feuille
							idRubriquePrincipale=idR;					 
							
							if (!princIsLast) break;
						}
					}
				}

			} else {

				for (int i=0;i<lr2.size();i++) {
					r=lr2.get(i);
					idR=Integer.parseInt(r.getID());
					Integer idRP=Integer.parseInt(r.getIDPere());

					if (r.getNumberOfChildren()==0 && idRP.equals(idRubriqueRacine)) {
						// C'est une feuille
						if (idsRubrique.indexOf(idR)>=0) {
							// On storer la feuille
							idRubriquePrincipale=idR;

							if (!princIsLast) break;
						}
					}
				}
			}




			// A root was found but none of its direct children matched, so any matching leaf is
			// accepted.
			if ( idRubriqueRacine!=0 && idRubriquePrincipale==0) {

				// Aucune feuille directe de la racine : chercher parmi toutes les feuilles

				for (int i=0;i<lr2.size();i++) {
					r=lr2.get(i);
					idR=Integer.parseInt(r.getID());
					int idRP=Integer.parseInt(r.getIDPere());

					if (r.getNumberOfChildren()==0 && idRP>0) {
						// C'est une feuille
						if (idsRubrique.indexOf(idR)>=0) {
							// On storer la feuille
							idRubriquePrincipale=idR;
							
							if (!princIsLast) break;
						}
					}
				}

			}

		} else {
			idRubriqueRacine=0;
			idRubriquePrincipale=0;
		}
	}

	public int getNumId() {
		return numId;
	}

	private void setNumId(int aNumId) {
		numId=aNumId;
	}

	public Type getType() {
		return type;
	}

	protected void setType(Type aType) {
		type=aType;
	}

	public boolean existsVideo() {
		return existsVideo;
	}

	public void setExistsVideo(boolean aExistsVideo) {
		existsVideo = aExistsVideo;
	}

	public boolean existsJeu() {
		return existsJeu;
	}

	public void setExistsJeu(boolean aExistsJeu) {
		existsJeu = aExistsJeu;
	}

	public boolean existsDiapo() {
		return existsDiapo;
	}

	public void setExistsDiapo(boolean aExistsDiapo) {
		existsDiapo = aExistsDiapo;
	}

	public boolean existsAudio() {
		return existsAudio;
	}

	public void setExistsAudio(boolean aExistsAudio) {
		existsAudio = aExistsAudio;
	}

	public List<Critere> getListeCriteres() {
		return listeCriteres;
	}

	public void setListeCriteres(List<Critere> aListeCriteres) {
		listeCriteres=aListeCriteres;
	}

	public List<String> getListeIdsProgrammes() {
		return liste_ids_programmes;
	}

	public void setListeIdsProgrammes(List<String> aListeIdsProgrammes) {
		liste_ids_programmes=aListeIdsProgrammes;
	}

	
}

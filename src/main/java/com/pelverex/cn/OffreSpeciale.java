/*
 * Represents an offer media item whose data bytes hold a property list. init parses that list into
 * fields (code, text fields, usage limits, images, gradient background) and then looks up the
 * linked programme in the user database. A process-wide status dictionary is loaded lazily from a
 * plist file and shared by all instances. consumeForUtilisateur adds an entry to that dictionary
 * and rewrites the file. init must run first, because idOffreSpeciale and the programme, which
 * decide where consumptions are recorded, come from it.
 */
package com.pelverex.cn;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.view.View;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.fenlador.commons.BitmapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class OffreSpeciale extends Multimedia {
	
	/**
	 * File name inside the app's private files directory, resolved by getSpecialOfferStatusFile.
	 */
	protected final static String STATUS_FILE = "specialoffer-status.plist";
	
	protected TypeCodeOffreSpeciale typeCode = TypeCodeOffreSpeciale.TYPE_CODE_NONE;
	protected boolean isInfini = false;
	protected int nbUtilisations = 0;
	private Programme programme = null;
	protected String idProgramme = null;
	protected String idOffreSpeciale = null;
	protected String code = null;
	protected String libelle = null;
	protected String contenu = null;
	protected String validite = null; 
	protected String conditions = null; 
	protected boolean isGrattable = false; 
	protected byte[] imageGrattable = null;
	protected byte[] imageCode = null;
	protected OffreSpecialeGradient background = null;
	
	protected static final long serialVersionUID = 1L;

	/**
	 * Shared cache for all offers: user key → dictionary of offer id → array of {token, date}
	 * entries. It stays null until the first getSpecialOfferStatus call and is never reset to null
	 * afterwards.
	 */
	protected static NSDictionary statusOffreSpeciale = null;
	/**
	 * Lock used only by getSpecialOfferStatus, so that two threads cannot both load or create the
	 * cache.
	 */
	protected static Object statusOffreSpecialeSynchronizer = new Byte((byte) 1);
	
	public enum TypeCodeOffreSpeciale {
		TYPE_CODE_NONE,
		TYPE_CODE_TEXT,
		TYPE_CODE_EAN8,
		TYPE_CODE_EAN13
	}
	
	/**
	 * Matching is exact and case-sensitive, so "ean13", null or the text "null" all give
	 * TYPE_CODE_NONE.
	 */
	public TypeCodeOffreSpeciale getTypeCodeOffreSpecialeFromString(String typeCodeString) {
		return  "TEXT".equals(typeCodeString) ? TypeCodeOffreSpeciale.TYPE_CODE_TEXT
				: "EAN8".equals(typeCodeString) ? TypeCodeOffreSpeciale.TYPE_CODE_EAN8
				: "EAN13".equals(typeCodeString) ? TypeCodeOffreSpeciale.TYPE_CODE_EAN13
				: TypeCodeOffreSpeciale.TYPE_CODE_NONE
		;
	}
	
	public OffreSpeciale(String id, String id_multimedia, byte[] data,
			String desc_lang, int ordre, String date_dern_mod) {
		super(id, id_multimedia, Type.OFFRE, data, desc_lang, ordre,
				date_dern_mod);
	}
	
	/**
	 * Any exception from parsing or lookup is printed and swallowed. Fields read before the
	 * failing key keep their values, later ones keep their defaults, and loadProgramme is skipped
	 * if parsing throws.
	 */
	public void init(Context context) {
		if (getData() != null) {
			try {
				parsePLIST(getData());
				loadProgramme(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The root must be a dictionary. idOffreSpeciale, utilisationsInfinies, nbUtilisation and
	 * grattable are dereferenced without a null check, so if one is missing a NullPointerException
	 * ends parsing at that key.
	 */
	protected void parsePLIST(byte[] plistBytes) throws Exception {
		
		NSDictionary rootDict = (NSDictionary)PropertyListParser.parse(plistBytes);
		
		NSObject codeObj = rootDict.objectForKey("code");
		// The code may be stored as a string or a number; the number 1234 becomes "1234".
		if(codeObj instanceof NSString) {
			code = ((NSString)codeObj).toString();
		} else if(codeObj != null) {
			code = String.valueOf(((NSNumber)codeObj).intValue());
		}
		
		NSNumber idOffreSpecialeNumber = (NSNumber) rootDict.objectForKey("idOffreSpeciale");
		idOffreSpeciale = String.valueOf(idOffreSpecialeNumber.intValue());
		
		NSString libelleStr = (NSString)rootDict.objectForKey("libelle");
		// Missing text keys become empty strings rather than null.
		libelle = libelleStr == null ? "" : libelleStr.toString();
		
		NSString descriptionStr = (NSString)rootDict.objectForKey("description");
		contenu = descriptionStr == null ? "" : descriptionStr.toString();
		
		NSString conditionsStr = (NSString)rootDict.objectForKey("conditions");
		conditions = conditionsStr == null ? "" : conditionsStr.toString();
		
		NSString validiteStr = (NSString)rootDict.objectForKey("validite");
		validite = validiteStr == null ? "" : validiteStr.toString();
		
		NSString typeCodeStr = (NSString)rootDict.objectForKey("typeCode");
		// Concatenating with "" turns a missing key into "null", which maps to TYPE_CODE_NONE
		// instead of passing null.
		typeCode = getTypeCodeOffreSpecialeFromString(typeCodeStr + "");
		
		NSObject idProgrammeObj = rootDict.objectForKey("idProgramme");
		// idProgramme stays null when the key is absent or has another type.
		if(idProgrammeObj != null && idProgrammeObj instanceof NSString) {
			idProgramme = ((NSString)idProgrammeObj).toString();
		} else if(idProgrammeObj != null && idProgrammeObj instanceof NSNumber) {
			idProgramme = "" + ((NSNumber)idProgrammeObj).intValue();
		}
		
		NSNumber infiniNumber = (NSNumber)rootDict.objectForKey("utilisationsInfinies");
		isInfini = infiniNumber.boolValue();
		
		NSNumber nbUtilisationsNumber = (NSNumber)rootDict.objectForKey("nbUtilisation");
		nbUtilisations = nbUtilisationsNumber.intValue();
		
		NSNumber grattableNumber = (NSNumber)rootDict.objectForKey("grattable");
		isGrattable = grattableNumber.boolValue();
		
		NSObject imageGrattableObj = rootDict.objectForKey("imageGrattable");
		if(imageGrattableObj != null && imageGrattableObj instanceof NSData) {
			imageGrattable = ((NSData)imageGrattableObj).bytes();
		}
		
		NSObject imageCodeObj = rootDict.objectForKey("imageCode");
		if(imageCodeObj != null && imageCodeObj instanceof NSData) {
			imageCode = ((NSData)imageCodeObj).bytes();
		}
		
		// extract background information
		NSDictionary backgroundDict = (NSDictionary)rootDict.objectForKey("background");
		// A missing background dictionary gives "", which is not "gradient", so background stays
		// null and applyBackgroundOnView does nothing.
		String stringType = backgroundDict == null ? "" : "" + backgroundDict.objectForKey("type");
		if("gradient".equals(stringType)) {
			NSDictionary paramsDict = backgroundDict == null ? null : (NSDictionary)backgroundDict.objectForKey("parameters");
			if(paramsDict != null) {
				background = new OffreSpecialeGradient();
				
				// colors
				List<Integer> colors = new ArrayList<Integer>();
				NSArray colorsArray = (NSArray)paramsDict.objectForKey("colors");
				for(int i =0; i < colorsArray.count(); i++) {
					NSArray colorArray = (NSArray)colorsArray.objectAtIndex(i);
					int colRed = ((NSNumber)colorArray.objectAtIndex(0)).intValue();
					int colGreen = ((NSNumber)colorArray.objectAtIndex(1)).intValue();
					int colBlue = ((NSNumber)colorArray.objectAtIndex(2)).intValue();
					// Red, green and blue are integers from 0 to 255, but alpha is a fraction from
					// 0 to 1 and is truncated after scaling. For example, [255, 128, 0, 0.5] gives
					// alpha (int)127.5 = 127, and so Color.argb(127, 255, 128, 0).
					int colAlpha = (int)(((NSNumber)colorArray.objectAtIndex(3)).floatValue() * 255);
					int colorRGBA = Color.argb(colAlpha, colRed, colGreen, colBlue);
					colors.add(colorRGBA);
				}
				// The list is copied into a primitive array, the form that BitmapUtils receives.
				background.colors = new int[colors.size()];
				for(int i = 0; i < colors.size(); i++) {
					background.colors[i] = colors.get(i);
				}
				
				// locations
				List<Float> positions = new ArrayList<Float>();
				// The lengths of locations and colors are not compared here; both are passed on as
				// they are.
				NSArray positionsArray = (NSArray)paramsDict.objectForKey("locations");
				for(int i =0; i < positionsArray.count(); i++) {
					Float position = ((NSNumber)positionsArray.objectAtIndex(i)).floatValue();
					positions.add(position);
				}
				background.locations = new float[positions.size()];
				for(int i = 0; i < positions.size(); i++) {
					background.locations[i] = positions.get(i);
				}
				
				// start and end points coordinates
				NSArray startPointArray = (NSArray)paramsDict.objectForKey("startPoint");
				// Start and end coordinates are stored exactly as read and passed unchanged to the
				// drawable builder.
				background.x1 = (float)((NSNumber)startPointArray.objectAtIndex(0)).floatValue();
				background.y1 = (float)((NSNumber)startPointArray.objectAtIndex(1)).floatValue();
				NSArray endPointArray = (NSArray)paramsDict.objectForKey("endPoint");
				background.x2 = (float)((NSNumber)endPointArray.objectAtIndex(0)).floatValue();
				background.y2 = (float)((NSNumber)endPointArray.objectAtIndex(1)).floatValue();
			}
		}
	}
	
	/**
	 * Opens the user database, allows system programmes in the lookup, fetches by idProgramme,
	 * then closes it. A programme whose code is "ANON" is stored as null. That makes
	 * consumeForUtilisateur key consumptions by the device UUID instead of the user id.
	 */
	protected void loadProgramme(Context context) {
		BDAccess bdAccess = new BDAccess(context);
		bdAccess.openDbUser();
		bdAccess.setExcludeSystemPrograms(false);
		Programme prg = bdAccess.getProgrammeByID(idProgramme);
		bdAccess.closeDbUser();
		if(prg.getCode().equals("ANON")) {
			prg = null;
		}
		setProgramme(prg);
	}
	
	/**
	 * If the file exists it is parsed; on failure an empty in-memory dictionary is used and the
	 * file is left untouched until the next write replaces it. If the file is absent, an empty
	 * dictionary is created and saved at once. Later calls return the same cached instance.
	 */
	public static NSDictionary getSpecialOfferStatus(Context context) {
		synchronized (statusOffreSpecialeSynchronizer) {
			if(statusOffreSpeciale == null) {
				File majFile = getSpecialOfferStatusFile(context);
				if(majFile.exists()) {
					try {
						statusOffreSpeciale = (NSDictionary)PropertyListParser.parse(majFile);
					} catch (Exception e) {
						e.printStackTrace();
						// in case of error created new one in memory but without file
						if(statusOffreSpeciale == null) {
							statusOffreSpeciale = new NSDictionary();
						}
					}
				} else {
					statusOffreSpeciale = new NSDictionary();
					// write file for the future
					try {
						PropertyListParser.saveAsXML(statusOffreSpeciale, majFile);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return statusOffreSpeciale;
	}
	
	public static File getSpecialOfferStatusFile(Context context) {
		return new File(context.getFilesDir(), STATUS_FILE);
	}
	
	/**
	 * Serializes the whole cached dictionary as XML, replacing the file. Errors are only printed,
	 * so a failed write leaves the change recorded in memory alone.
	 */
	public static void writeSpecialOfferStatus(Context context) {
		File majFile = getSpecialOfferStatusFile(context);
		try {
			PropertyListParser.saveAsXML(statusOffreSpeciale, majFile);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Each call records a new consumption: a lowercase random UUID token with the current date,
	 * under the user key and this offer's id. The file is then saved and the token returned.
	 * Neither nbUtilisations nor isInfini is checked here, so calls are never refused.
	 */
	public String consumeForUtilisateur(Utilisateur user, Context context) {
		String token = UUID.randomUUID().toString().toLowerCase(Locale.US);
		NSDictionary statusOffreSpeciale = getSpecialOfferStatus(context);
		String idUser;
		// With a user and a non-anonymous programme, the key is the id of the user's first value.
		// Otherwise it is the device UUID with dashes removed and lowercased, so "A1B2-C3D4"
		// becomes "a1b2c3d4".
		if(user != null && getProgramme() != null) {
			idUser = user.getValueAt(0).getIdUtilisateur() + "";
		} else {
			idUser = CnCore.getInstance(context).getUUID().replace("-", "").toLowerCase(Locale.US);
		}
		NSDictionary specialOfferStatusForUser = (NSDictionary)statusOffreSpeciale.objectForKey(idUser);
		if(specialOfferStatusForUser == null) {
			// Reading the entry back after put makes the local variable refer to the dictionary
			// actually held in the cache, so the later put lands in the stored data.
			statusOffreSpeciale.put(idUser, new NSDictionary());
			specialOfferStatusForUser = (NSDictionary)statusOffreSpeciale.objectForKey(idUser);
		}
		boolean contained = false;
		// Linear scan over the keys; it sets contained exactly when this offer already has
		// recorded consumptions.
		for(String key : specialOfferStatusForUser.allKeys()) {
			if(key.equals(idOffreSpeciale)) {
				contained = true;
			}
		}
		if(!contained) {
			// First consumption of this offer by this user: a one-element array.
			NSArray array = new NSArray(1);
			NSDictionary dic = new NSDictionary();
			dic.put("token",token );
			dic.put("date", new NSDate(new Date()));
			array.setValue(0, dic);
			specialOfferStatusForUser.put(idOffreSpeciale, array);
		} else {
			NSArray oldArray = (NSArray)specialOfferStatusForUser.objectForKey(idOffreSpeciale);
			NSDictionary dic = new NSDictionary();
			dic.put("token",token );
			dic.put("date", new NSDate(new Date()));
			// The array is rebuilt one element longer, the old entries are copied, and the new
			// entry goes last. With 2 earlier entries, the new array has length 3 and the entry
			// goes at index 2.
			NSArray array = new NSArray(oldArray.count() + 1);
			for(int i = 0; i < oldArray.count(); i++) {
				array.setValue(i, oldArray.objectAtIndex(i));
			}
			array.setValue(array.count() - 1, dic);
			specialOfferStatusForUser.put(idOffreSpeciale, array);
		}
		// The full status file is rewritten on every consumption.
		writeSpecialOfferStatus(context);
		return token;
	}
	
	@SuppressWarnings("deprecation")
	private void setBackgroundDrawableOnView(View v, Drawable d) {
		// setBackground exists only from API 16. It is isolated in a method annotated with
		// TargetApi, so older devices take the deprecated call and never resolve the newer one.
		if(Build.VERSION.SDK_INT < 16) {
			v.setBackgroundDrawable(d);
		} else {
			setBackgroundDrawableOnViewForJellyBean(v, d);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setBackgroundDrawableOnViewForJellyBean(View v, Drawable d) {
		v.setBackground(d);
	}
	
	/**
	 * Without a parsed gradient the view keeps its current background.
	 */
	public void applyBackgroundOnView(View view) {
		if(background != null) {
			PaintDrawable drawable = BitmapUtils.createBackgroundDrawableWithGradient(
					background.x1,
					background.y1,
					background.x2,
					background.y2,
					background.colors,
					background.locations
				);
			setBackgroundDrawableOnView(view, drawable);
		}
	}
	
	public TypeCodeOffreSpeciale getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(TypeCodeOffreSpeciale typeCode) {
		this.typeCode = typeCode;
	}

	public boolean isInfini() {
		return isInfini;
	}

	public void setInfini(boolean isInfini) {
		this.isInfini = isInfini;
	}

	public int getNbUtilisations() {
		return nbUtilisations;
	}

	public void setNbUtilisations(int nbUtilisations) {
		this.nbUtilisations = nbUtilisations;
	}

	public Programme getProgramme() {
		return programme;
	}

	public void setProgramme(Programme programme) {
		this.programme = programme;
	}

	public String getIdProgramme() {
		return idProgramme;
	}

	public void setIdProgramme(String idProgramme) {
		this.idProgramme = idProgramme;
	}
	
	public String getIdOffreSpeciale() {
		return idOffreSpeciale;
	}

	public void setIdOffreSpeciale(String idOffreSpeciale) {
		this.idOffreSpeciale = idOffreSpeciale;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getLibelle() {
		return libelle;
	}

	public void setLibelle(String libelle) {
		this.libelle = libelle;
	}

	public String getContenu() {
		return contenu;
	}

	public void setContenu(String contenu) {
		this.contenu = contenu;
	}

	public String getValidite() {
		return validite;
	}

	public void setValidite(String validite) {
		this.validite = validite;
	}

	public String getConditions() {
		return conditions;
	}

	public void setConditions(String conditions) {
		this.conditions = conditions;
	}

	public boolean isGrattable() {
		return isGrattable;
	}

	public void setGrattable(boolean isGrattable) {
		this.isGrattable = isGrattable;
	}

	public byte[] getImageGrattable() {
		return imageGrattable;
	}

	public void setImageGrattable(byte[] imageGrattable) {
		this.imageGrattable = imageGrattable;
	}

	public byte[] getImageCode() {
		return imageCode;
	}

	public void setImageCode(byte[] imageCode) {
		this.imageCode = imageCode;
	}

	public OffreSpecialeGradient getBackground() {
		return background;
	}

	public void setBackground(OffreSpecialeGradient background) {
		this.background = background;
	}

	/**
	 * Parsed gradient: colors as ARGB ints with matching stop locations, plus start point (x1, y1)
	 * and end point (x2, y2).
	 */
	protected static class OffreSpecialeGradient {
		public int[] colors = null;
		public float[] locations = null;
		public float x1;
		public float y1;
		public float x2;
		public float y2;	
	}

}

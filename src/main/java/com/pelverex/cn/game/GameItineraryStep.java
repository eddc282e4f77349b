/*
 * Models one step of an itinerary game. Its identifiers and validation method are read from a
 * plist dictionary or a map. It is marked checked when a scanned URI names this step, its game and
 * its object. Its checked state and check date are exported and re-imported as dictionaries.
 * Property-change listeners are told when checked changes, and the owning GameItinerary supplies
 * the game uuid and object id used in URI matching.
 */
package com.pelverex.cn.game;

import android.net.Uri;
import android.util.Log;

import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.pelverex.cn.Etape;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class GameItineraryStep implements Serializable {

	private static final long serialVersionUID = 365423205442673049L;
	
	/**
	 * Keys of a step definition dictionary.
	 */
	public static final String KEY_UUID = "uuid";
	public static final String KEY_ID_ETAPE = "IDEtape";
	public static final String KEY_VALIDATION_METHOD = "validationMethod";
	
	/**
	 * Keys of the map returned by parseGameItineraryStepURI.
	 */
	public static final String URL_PART_KEY_UUID_ETAPE = "uuidEtape";
	public static final String URL_PART_KEY_UUID_JEU = "uuidJeu";
	public static final String URL_PART_KEY_ID_OBJET = "idObjet";
	
	private String uuid = null;
	private int idEtape = 0;
	/**
	 * Filled later with the step loaded from the database; not part of parsing or export.
	 */
	private Etape etape = null;
	private boolean checked = false;
	private ValidationMethod validationMethod = null;
	/**
	 * Set when the step goes from unchecked to checked, or restored by importDictionary.
	 */
	private Date checkDate = null;
	
	private GameItinerary gameItinerary = null;
	
	private PropertyChangeSupport mPcs = new PropertyChangeSupport(this);
	
	
	public GameItineraryStep(GameItinerary gameItinerary) {
		this.gameItinerary = gameItinerary;
	}
	
	/**
	 * Validates a plist step definition and converts it to a map holding a String uuid, an Integer
	 * IDEtape and a ValidationMethod; any other keys of the source are dropped. Throws on a
	 * missing key, a non-numeric IDEtape, or a method code other than F or Q; for example QZ fails
	 * the one-character test.
	 */
	public static HashMap<String, Object> checkDictionaryToHashMap(NSDictionary dict) throws Exception {
		if(!(dict instanceof NSDictionary)) {
			throw new Exception("Step array should be a NSDictionary");
		}
		NSObject uuid = dict.objectForKey(KEY_UUID);
		NSObject IDEtape = dict.objectForKey(KEY_ID_ETAPE);
		NSObject validationMethod = dict.objectForKey(KEY_VALIDATION_METHOD);
		
		if(uuid == null) {
			throw new Exception("uuid key of step should not be null");
		}
		if(IDEtape == null) {
			throw new Exception("IDEtape key of step should not be null");
		}
		if(!(IDEtape instanceof NSNumber)) {
			throw new Exception("IDEtape key of step should be a NSNumber");
		}
		if(validationMethod == null) {
			throw new Exception("validationMethod key of step should not be null");
		}
		if(!(validationMethod instanceof NSString)) {
			throw new Exception("validationMethod key of step should not be a NSString");
		}
		if(!(validationMethod instanceof NSString)) {
			throw new Exception("validationMethod key of step should be a NSString");
		}
		if(validationMethod.toString().length() != 1) {
			throw new Exception(String.format(Locale.US, "validationMethod value of step is not accepted (%s)", validationMethod.toString()));
		}
		// The accepted codes are the enum's one-letter codes, F and Q.
		ArrayList<String> availableConsts = new ArrayList<String>(2);
		availableConsts.add(ValidationMethod.FLASH.toString());
		availableConsts.add(ValidationMethod.QUIZZ.toString());
		if(!availableConsts.contains(validationMethod.toString())) {
			throw new Exception(String.format(Locale.US, "validationMethod value of step is not accepted (%s)", validationMethod.toString()));
		}
		
		HashMap<String, Object> returnDict = new HashMap<String, Object>(dict.count());
		returnDict.put(KEY_UUID, uuid.toString());
		returnDict.put(KEY_ID_ETAPE, ((NSNumber)IDEtape).intValue());
		returnDict.put(KEY_VALIDATION_METHOD, ValidationMethod.valueOfByCode(validationMethod.toString()));
		
		return returnDict;
	}
	
	/**
	 * Runs the same checks on an already converted map, where IDEtape must be an Integer and the
	 * method a ValidationMethod; the map is returned as is.
	 */
	public static HashMap<String, Object> checkHashMap(HashMap<String, Object> dict) throws Exception {
		Object uuid = dict.get(KEY_UUID);
		Object IDEtape = dict.get(KEY_ID_ETAPE);
		Object validationMethod = dict.get(KEY_VALIDATION_METHOD);
		
		if(uuid == null) {
			throw new Exception("uuid key of step should not be null");
		}
		if(IDEtape == null) {
			throw new Exception("IDEtape key of step should not be null");
		}
		if(!(IDEtape instanceof Integer)) {
			throw new Exception("IDEtape key of step should be a NSNumber");
		}
		if(validationMethod == null) {
			throw new Exception("validationMethod key of step should not be null");
		}
		if(!(validationMethod instanceof ValidationMethod)) {
			throw new Exception("validationMethod key of step should not be a NSString");
		}
		if(validationMethod.toString().length() != 1) {
			throw new Exception(String.format(Locale.US, "validationMethod value of step is not accepted (%s)", validationMethod.toString()));
		}
		ArrayList<String> availableConsts = new ArrayList<String>(2);
		availableConsts.add(ValidationMethod.FLASH.toString());
		availableConsts.add(ValidationMethod.QUIZZ.toString());
		if(!availableConsts.contains(validationMethod.toString())) {
			throw new Exception(String.format(Locale.US, "validationMethod value of step is not accepted (%s)", validationMethod.toString()));
		}
		
		return dict;
	}

	/**
	 * Uses only the last three path segments, in the order object id, game uuid, step uuid; for
	 * example /x/o1/g1/s1 gives o1, g1 and s1. Paths with fewer than three segments give null.
	 */
	public static HashMap<String, String> parseGameItineraryStepURI(Uri uri) {
	    HashMap<String, String> parsedURL = null;
	    LinkedList<String> pathComponents = new LinkedList<String>();
	    pathComponents.addAll(uri.getPathSegments());
	    
	    if(pathComponents.size() >= 3) {
	    	List<String> lastComponents = pathComponents.subList(pathComponents.size() - 3, pathComponents.size());
	    	parsedURL = new HashMap<String, String>(3);
	    	
	    	parsedURL.put(URL_PART_KEY_ID_OBJET, lastComponents.get(0));
	    	parsedURL.put(URL_PART_KEY_UUID_JEU, lastComponents.get(1));
	    	parsedURL.put(URL_PART_KEY_UUID_ETAPE, lastComponents.get(2));
	    }
	    
	    return parsedURL;
	}
	
	
	/**
	 * With check, an invalid map is logged and the fields are left as they were. Without check,
	 * the map must already hold the converted types, since the values are cast directly.
	 */
	public void parseDictionary(HashMap<String, Object> dict, boolean check) {
		HashMap<String, Object> checkedDict = null;
		
		if(check) {
			try {
				checkedDict = GameItineraryStep.checkHashMap(dict);
			} catch (Exception exception) {
				Log.e("CNGame", "Error while reading Itinerary game : "+exception.getMessage());
			}
		} else {
			checkedDict = dict;
		}
		
		if(checkedDict == null) {
			return;
		}
		
		this.uuid = (String) checkedDict.get(KEY_UUID);
		this.idEtape = (Integer) checkedDict.get(KEY_ID_ETAPE);
		this.validationMethod = (ValidationMethod) checkedDict.get(KEY_VALIDATION_METHOD);
	}

	/**
	 * A URI matches only if all three parts equal this step's uuid, its game's uuid and its game's
	 * object id, ignoring case. A non-matching URI sets checked to false, so a checked step is
	 * unchecked. The check date is set only on a false-to-true change and is never cleared here.
	 */
	public boolean checkAgainstURI(Uri uri) {
		HashMap<String, String> parsedURL = GameItineraryStep.parseGameItineraryStepURI(uri);
		
		boolean oldValue = this.isChecked();
		
		boolean checked = false;
		if(parsedURL != null) {
			if(this.getUuid().equalsIgnoreCase(parsedURL.get(GameItineraryStep.URL_PART_KEY_UUID_ETAPE))
					&& this.getGameItinerary().getUuid().equalsIgnoreCase(parsedURL.get(GameItineraryStep.URL_PART_KEY_UUID_JEU))
					&& this.getGameItinerary().getIdObjet().equalsIgnoreCase(parsedURL.get(GameItineraryStep.URL_PART_KEY_ID_OBJET))) {
				checked = true;
			}
		}
		
		if(!oldValue && checked) {
			this.checkDate = new Date();
		}
		
		this.setChecked(checked);
		
		return this.isChecked();
	}
	
	public HashMap<String, Object> exportToDictionary() {
		HashMap<String, Object> dict = new HashMap<String, Object>();
		
		// Plain-map export with the same keys as exportToNSDictionary; checkDate is omitted while
		// unset.
		dict.put("checked", this.isChecked());
		if(this.getCheckDate() != null) {
			dict.put("checkDate", this.getCheckDate());
		}
		
		return dict;
	}
	
	public NSDictionary exportToNSDictionary() {
		NSDictionary dict = new NSDictionary();
		
		dict.put("checked", new NSNumber(this.isChecked()));
		if(this.getCheckDate() != null) {
			dict.put("checkDate", new NSDate(this.getCheckDate()));
		}
		
		return dict;
	}
	
	/**
	 * Missing keys leave the current values; present ones must be an NSNumber and an NSDate.
	 * Setting checked this way also fires a property change.
	 */
	public void importDictionary(NSDictionary dict) {
		if(dict != null) {
			NSObject checked = dict.objectForKey("checked");
			NSObject checkDate = dict.objectForKey("checkDate");
			
			if(checked != null) {
				this.setChecked(((NSNumber)checked).boolValue());
			}
			if(checkDate != null) {
				this.setCheckDate(((NSDate)checkDate).getDate());
			}
		}
	}
	
	public Date getCheckDate() {
		return checkDate;
	}

	private void setCheckDate(Date checkDate) {
		this.checkDate = checkDate;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public int getIdEtape() {
		return idEtape;
	}

	public void setIdEtape(int idEtape) {
		this.idEtape = idEtape;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		boolean oldChecked = this.checked;
		this.checked = checked;
		
		// PropertyChangeSupport sends no event when the old and new values are equal.
		mPcs.firePropertyChange("checked", oldChecked, checked);
	}

	public ValidationMethod getValidationMethod() {
		return validationMethod;
	}

	public void setValidationMethod(ValidationMethod validationMethod) {
		this.validationMethod = validationMethod;
	}
	
	public GameItinerary getGameItinerary() {
		return gameItinerary;
	}

	public void setGameItinerary(GameItinerary gameItinerary) {
		this.gameItinerary = gameItinerary;
	}

	/**
	 * With triggerInitial, the named field's current value is read by reflection and sent with a
	 * null old value, so every listener for that property receives it at once. If no field has
	 * that name, the stack trace is printed and null is sent.
	 */
	public void addPropertyChangeListener(String property, PropertyChangeListener listener,
			boolean triggerInitial) {
		mPcs.addPropertyChangeListener(property, listener);
		
		if (triggerInitial) {
		    Object o = null;
		    
		    try {
	            Class<?> c = this.getClass();
	            Field prop = c.getDeclaredField(property);
	            
				o = prop.get(this);
			} catch (NoSuchFieldException x) {
				x.printStackTrace();
			} catch (IllegalAccessException x) {
				x.printStackTrace();
			}
		    
		    mPcs.firePropertyChange(property, null, o);
		}
	}

	public void removePropertyChangeListener(String property,
			PropertyChangeListener listener) {
		mPcs.removePropertyChangeListener(property, listener);
	}

	public Etape getEtape() {
		return etape;
	}

	public void setEtape(Etape etape) {
		this.etape = etape;
	}
	
	/**
	 * The one-letter code is both the serialized value and toString(); valueOfByCode returns null
	 * for an unknown code.
	 */
	private static enum ValidationMethod {
		FLASH("F"),
		QUIZZ("Q");
	
		private final String name;

		ValidationMethod(String name) {
		   this.name = name;
		}
		
		@Override
		public String toString() {
			return name;
		}
		
		public static ValidationMethod valueOfByCode(String code) {
			for(ValidationMethod mode : ValidationMethod.values()) {
				 if(mode.toString().equals(code)) {
					 return mode;
				 }
			}
			
			return null;
		}
	}

}

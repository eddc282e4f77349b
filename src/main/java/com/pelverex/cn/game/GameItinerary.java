/*
 * Models an itinerary game whose steps come from the game's plist parameters, and keeps their
 * checked state in a status plist in the app's files directory, keyed by the itinerary uuid.
 * parsePListData validates the raw data through checkPListData, builds one step object per entry
 * and subscribes to each step's "checked" changes. initialiseGame reads the stored status back to
 * restore the sent flag and each step, and it needs the uuid and steps set by parsing.
 * validateStep checks a step by uuid, and propertyChange then keeps a running count of checked
 * steps and sets the score as the fraction checked. saveGame merges this itinerary's entry into
 * the status file while keeping other itineraries' entries.
 */
package com.pelverex.cn.game;

import android.content.Context;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GameItinerary extends Game implements PropertyChangeListener,
		Serializable {

	public static final long serialVersionUID = 1L;

	public static final String PARAMETER_UUID = "CNGameItineraryParameterStepUUID";
	public static final String PARAMETER_STEP_UUID = "CNGameItineraryParameterUUID";

	public static final String KEY_STEPS = "steps";
	public static final String KEY_ORDERED = "ordered";
	public static final String KEY_UUID = "uuid";
	public static final String KEY_SEND_RESULTS = "send_results";

	public static final String FILE_ITINERARY_STATUS = "game-itinerary-status.plist";

	private String uuid;
	private boolean ordered;
	private boolean sendResults;
	private boolean resultsSent;
	private List<GameItineraryStep> steps;

	/**
	 * Count of checked steps, starting at 0 and changed only in propertyChange.
	 */
	private int nbChecked;

	public GameItinerary(Context context, String id_objet, String id_multimedia,
			byte[] data, String desc_lang, int ordre,
			String date_dern_mod) {
		super(context, id_objet, id_multimedia, data, desc_lang,
				ordre, date_dern_mod);

		initialiseGame();

	}

	public boolean isOrdered() {
		return ordered;
	}

	public void setOrdered(boolean ordered) {
		this.ordered = ordered;
	}

	public boolean isSendResults() {
		return sendResults;
	}

	public void setSendResults(boolean sendResults) {
		this.sendResults = sendResults;
	}

	public boolean isResultsSent() {
		return resultsSent;
	}

	public void setResultsSent(boolean resultsSent) {
		this.resultsSent = resultsSent;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public List<GameItineraryStep> getSteps() {
		return steps;
	}

	public void setSteps(List<GameItineraryStep> steps) {
		this.steps = steps;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void parsePListData() throws Exception {
		super.parsePListData();

		// A validation failure is only logged, leaving steps, uuid and flags as they were.
		HashMap<String, Object> checked = null;
		try {
			checked = checkPListData();
		} catch (Exception ex) {
			Log.e("CNGame",
					"Error while reading Itinerary game : " + ex.getMessage());
		}
		if (checked != null) {
			ArrayList<GameItineraryStep> mutableSteps = new ArrayList<GameItineraryStep>();

			ArrayList<HashMap<String, Object>> checkedSteps = (ArrayList<HashMap<String, Object>>) checked
					.get(KEY_STEPS);
			for (HashMap<String, Object> step : checkedSteps) {
				GameItineraryStep gis = new GameItineraryStep(this);
				gis.parseDictionary(step, false);
				mutableSteps.add(gis);
			}

			setSteps(mutableSteps);
			for (GameItineraryStep step : getSteps()) {
				step.addPropertyChangeListener("checked", this, true);
			}

			setUuid(((String) checked.get(KEY_UUID)));
			// Unboxing cannot meet null here because checkPListData defaults both flags to false.
			setOrdered(((Boolean) checked.get(KEY_ORDERED)));
			setSendResults(((Boolean) checked.get(KEY_SEND_RESULTS)));

		}
	}

	@Override
	public void initialiseGame() {
		super.initialiseGame();

		// Holds only this itinerary's entry, or null when the file is missing, unreadable or lacks
		// this uuid.
		NSDictionary existingStatus = exportStatus();
		if (existingStatus != null) {
			NSDictionary gameStatus = (NSDictionary) existingStatus
					.objectForKey(getUuid());

			if (gameStatus != null) {

				// is sent
				if (gameStatus.objectForKey("sent") != null) {
					if (gameStatus.objectForKey("sent") instanceof NSNumber) {
						NSNumber number = (NSNumber) gameStatus
								.objectForKey("sent");
						setResultsSent(number.boolValue());
					}
				}

				// restore the saved steps without reacting to score changes
				removePropertyChangeListener("score", this);
				for (GameItineraryStep gis : getSteps()) {
					gis.importDictionary((NSDictionary) ((NSDictionary) gameStatus
							.objectForKey("steps")).objectForKey(gis.getUuid()));
				}
				addPropertyChangeListener("score", this, false);
			}
		} else {
			Log.d("CN-Save-game", "game itinerary status not found");
		}
	}

	/**
	 * Reads game.parameters from the raw plist and returns plain Java values under the KEY_
	 * constants. It throws when steps is missing or not an array, or uuid is not a string; a null
	 * uuid also fails the instanceof test. Missing ordered or send_results default to false.
	 */
	private HashMap<String, Object> checkPListData() throws Exception {
		NSDictionary rootDict;

		rootDict = (NSDictionary) PropertyListParser.parse(plistData);

		NSDictionary jeu = (NSDictionary) rootDict.objectForKey("game");
		NSDictionary parameters = (NSDictionary) jeu.objectForKey("parameters");
		NSObject oSteps = parameters.objectForKey(KEY_STEPS);
		NSObject oOrdered = parameters.objectForKey(KEY_ORDERED);
		NSObject oUUID = parameters.objectForKey(KEY_UUID);
		NSObject oSendResults = parameters.objectForKey(KEY_SEND_RESULTS);

		ArrayList<HashMap<String, Object>> checkedSteps = new ArrayList<HashMap<String, Object>>();

		if (oSteps == null) {
			throw new Exception(
					"Object for key \"steps\" in dictionary should not be null");

		} else if (!(oSteps instanceof NSArray)) {
			throw new Exception(
					"Object for key \"steps\" in dictionary should be a NSArray");

		} else {
			NSObject[] tabSteps = ((NSArray) oSteps).getArray();
			for (NSObject step : tabSteps) {
				try {
					// Each step is validated by GameItineraryStep, and the first bad step
					// rethrows, so one invalid entry rejects the whole itinerary.
					checkedSteps.add(GameItineraryStep
							.checkDictionaryToHashMap((NSDictionary) step));
				} catch (Exception ex) {
					throw ex;
				}
			}
		}

		if (!(oUUID instanceof NSString)) {
			throw new Exception(
					"Object for key \"uuid\" in dictionary should be a NSString");

		}

		if (oOrdered == null) {
			oOrdered = new NSNumber(false);

		} else if (!(oOrdered instanceof NSNumber)) {
			throw new Exception(
					"Object for key \"ordered\" in dictionary should be a NSNumber (boolean)");

		}

		if (oSendResults == null) {
			oSendResults = new NSNumber(false);

		} else if (!(oSendResults instanceof NSNumber)) {
			throw new Exception(
					"Object for key \"send_results\" in dictionary should be a NSNumber (boolean)");

		}

		HashMap<String, Object> checkedData = new HashMap<String, Object>();
		checkedData.put(KEY_UUID, ((NSString) oUUID).toString());
		checkedData.put(KEY_STEPS, checkedSteps);
		checkedData.put(KEY_ORDERED, ((NSNumber) oOrdered).boolValue());
		checkedData.put(KEY_SEND_RESULTS,
				((NSNumber) oSendResults).boolValue());

		return checkedData;
	}

	/**
	 * Linear search by uuid: with steps a, b, c and "b", the loop stops at index 1 and step b is
	 * marked checked. Only the first match is checked, and null is returned when no step has that
	 * uuid.
	 */
	public GameItineraryStep validateStep(String stepUUID) {

		int i = 0;
		while (i < getSteps().size()
				&& !getSteps().get(i).getUuid().equals(stepUUID)) {
			i++;
		}

		GameItineraryStep itineraryStep = null;

		if (i < getSteps().size()) {
			itineraryStep = getSteps().get(i);

			itineraryStep.setChecked(true);
		} else {
			itineraryStep = null;
		}

		return itineraryStep;
	}

	/**
	 * Reads the stored status of this itinerary from the status file.
	 * 
	 * @return a dictionary holding this itinerary's status under its uuid, or
	 *         null if none is stored
	 */
	public NSDictionary exportStatus() {
		// status file format :
		// key = uuid itinerary
		// value is: { sent = true or false, steps = { } }

		File f = new File(context.getFilesDir(), FILE_ITINERARY_STATUS);
		NSDictionary statusDict = null;

		try {

			if (f.exists()) {
				statusDict = (NSDictionary) PropertyListParser.parse(f);
			}

			else {
				statusDict = null;
			}
		} catch (Exception ex) {
			// An unparsable file becomes an empty dictionary, so the count check below still
			// returns null.
			statusDict = new NSDictionary();
			ex.printStackTrace();
		}

		NSDictionary retdict = null;

		if (statusDict != null && statusDict.count() > 0) {
			if (statusDict.objectForKey(getUuid()) != null) {
				retdict = new NSDictionary();
				retdict.put(getUuid(), statusDict.objectForKey(getUuid()));
			}
		}
		return retdict;
	}

	/**
	 * Save the status of the itinerary on disk.
	 */
	@Override
	public void saveGame() {

		super.saveGame();

		NSDictionary newStatus = new NSDictionary();
		NSDictionary savedSteps = new NSDictionary();
		for (GameItineraryStep gis : getSteps()) {
			NSDictionary out = gis.exportToNSDictionary();
			Log.d("CN-Save-game", "saving step " + gis.getUuid() + " "
					+ out.objectForKey("checked").toString());
			savedSteps.put(gis.getUuid(), out);
		}

		NSDictionary gameStatusDict = new NSDictionary();
		gameStatusDict.put("steps", savedSteps);
		// The sent flag is stored alongside the steps so initialiseGame can restore it.
		gameStatusDict.put("sent", isResultsSent());
		newStatus.put(getUuid(), gameStatusDict);

		// read existing status file

		File f = new File(context.getFilesDir(), FILE_ITINERARY_STATUS);
		NSDictionary statusDict = null;
		try {
			// Files of 8 bytes or fewer are not parsed and are started empty.
			if (f.exists() && f.length() > 8) {
				try {
					statusDict = (NSDictionary) PropertyListParser.parse(f);
				} catch (Exception parseEx) {
					// An unreadable file is restarted empty.
					parseEx.printStackTrace();
					statusDict = new NSDictionary();
				}
			} else {
				statusDict = new NSDictionary();
			}
			// and update it with new data
			for (String k : newStatus.allKeys()) {
				NSDictionary dict = (NSDictionary) newStatus.objectForKey(k);
				statusDict.put(k, dict);
			}
			// The whole merged dictionary is written back in binary plist form, replacing the
			// file.
			PropertyListParser.saveAsBinary(statusDict, f);

		} catch (Exception ex) {
			// A failed write is only printed, so callers get no sign that the status was not
			// saved.
			ex.printStackTrace();
			// ignore
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		super.propertyChange(evt);

		// Only "checked" events from this itinerary's own steps affect the count and score.
		if ("checked".equals(evt.getPropertyName())
				&& getSteps().contains((GameItineraryStep) evt.getSource())) {

			// An event whose old and new values are equal leaves the count unchanged, so repeated
			// checks of a step are not counted twice.
			if (!(evt.getOldValue() != null && evt.getOldValue().equals(
					evt.getNewValue()))) {

				GameItineraryStep gis = (GameItineraryStep) evt.getSource();

				if (gis.getGameItinerary() == this) {
					if (gis.isChecked())
						nbChecked++;
					else if (nbChecked > 0) {
						nbChecked--;
					}
				}
			}

			// The score is recomputed on every matching event: with 4 steps, 1 checked gives 0.25
			// and all 4 give exactly 1.
			if (nbChecked == 0) {
				setScore(0);
			} else if (nbChecked == getSteps().size()) {
				setScore(1f);
			} else
				setScore(nbChecked / ((float) getSteps().size()));
		}

	}

}

/*
 * Adds error display on top of AbstractFormActivity. Subclasses register fields in mapInfos by key
 * and fill mapErrorsPerField and mapErrorsGlobal, then call refreshErrors to set the banner, copy
 * errors into the fields, raise alerts and redraw. getMapFromInfos turns the registered fields
 * back into a key-to-value map for a request.
 */
package com.pelverex.cn;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import java.util.HashMap;

public abstract class CnAbstractFormActivity extends AbstractFormActivity {

	protected HashMap<String, FormInfo> mapInfos = new HashMap<String, FormInfo>();
	protected HashMap<String, String> mapErrorsPerField = new HashMap<String, String>();
	protected HashMap<String, String> mapErrorsGlobal = new HashMap<String, String>();

	protected Drawable getSectionDrawable() {
		return ResourceGetter.getDrawable(this, "pucefiche");
	}

	protected abstract boolean shouldShowErrorAlert();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected void refreshErrors() {
		
		// The banner text is null when both maps are empty, which removes any banner left from an
		// earlier attempt.
		setTopText(mapErrorsGlobal.size() < 1 && mapErrorsPerField.size() < 1 ? null : wrd.get(this, "wrd_erreur_dans_le_formulaire"));

		
		
		// Every registered field is given its error, or null when it has none, so messages from a
		// previous attempt are cleared.
		for (String valueName : mapInfos.keySet()) {
			String errorForValueName = mapErrorsPerField.get(valueName);
			mapInfos.get(valueName).errorText = errorForValueName;
		}

		// errors for fields that are not shown in the form get their own alert
		for (String valueName : mapErrorsPerField.keySet()) {
			String errorAlertForValueName = null;
			if (!mapInfos.containsKey(valueName)) {
				errorAlertForValueName = mapErrorsPerField.get(valueName);
			}
			if (errorAlertForValueName != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(wrd.get(this, "wrd_erreur")).setMessage(errorAlertForValueName);
				builder.setPositiveButton(wrd.get(this, "wrd_ok"), null);
				builder.show();
			}
		}
		
		renderInfos();

		// The view scrolls to the top only when some error exists, so the banner is visible.
		if(mapErrorsGlobal.size() > 0 || mapErrorsPerField.size() > 0) {
			scrollView.scrollTo(0, 0);
		}
		
		String mainAlertMessage = null;
		if(mapErrorsPerField.size() > 0) {
			// HashMap order is unspecified, so this picks any one of the per-field errors.
			// Per-field errors always take priority over global ones.
			mainAlertMessage = mapErrorsPerField.values().toArray(new String[0])[0];
		} else if(mapErrorsGlobal.size() > 0){
			mainAlertMessage = mapErrorsGlobal.values().toArray(new String[0])[0];
		}

		if (shouldShowErrorAlert() && (mainAlertMessage != null)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(mainAlertMessage).setTitle(wrd.get(this, "wrd_erreur"));
			builder.setPositiveButton(wrd.get(this, "wrd_ok"), null);
			builder.show();
		}
	}

	/**
	 * Reads only FormInfo.value as already stored, not the views. Call loadValuesFromFields first
	 * if the text on screen may have changed.
	 */
	protected HashMap<String, Object> getMapFromInfos() {
		HashMap<String, Object> dict = new HashMap<String, Object>();

		for (String valueName : mapInfos.keySet()) {
			dict.put(valueName, mapInfos.get(valueName).value);
		}

		return dict;
	}

	protected void onFormButtonClicked(View view, FormButton button) {
		loadValuesFromFields();
	}
}

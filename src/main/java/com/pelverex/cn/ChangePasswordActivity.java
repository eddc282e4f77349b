/*
 * Shows a three-field password form (old, new and confirmation) and submits it through
 * UserManager.changePassword on a background thread. getFormInfos registers the fields in mapInfos
 * under "old_password", "newpassword" and "confirmpass", and doInBackground reads those same keys
 * back through getMapFromInfos, so the two sets of strings must stay in step. The top-right OK
 * button and the single form button both start the same request. On success the activity finishes;
 * on failure the error maps filled during changePassword are shown through refreshErrors.
 */
package com.pelverex.cn;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChangePasswordActivity extends CnAbstractFormActivity {

	protected UserManager userManager = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userManager = UserManager.getInstance(this);
		txtBarreTitre.setText(wrd.get(this, "wrd_mon_compte"));
		btnTopRight.setVisibility(View.VISIBLE);
		btnTopRight.setText(wrd.get(this, "wrd_ok"));
	}

	protected String getSectionTitle() {
		return wrd.get(this, "wrd_changer_de_mot_de_passe");
	}

	/**
	 * Returning false suppresses the summary alert in refreshErrors. Errors keyed to a name
	 * outside mapInfos still get their own dialog.
	 */
	protected boolean shouldShowErrorAlert() {
		return false;
	}

	protected List<FormInfo> getFormInfos() {
		ArrayList<FormInfo> list = new ArrayList<FormInfo>();

		{
			FormInfo content = new FormInfo();
			content.name = wrd.get(this, "wrd_ancien_mot_de_passe_star");
			content.hintText = wrd.get(this, "wrd_ancien_mot_de_passe");
			content.password = true;
			content.typeChamp = UtilisateurValue.PBTypeChamp.PBTypePassword;
			list.add(content);
			mapInfos.put("old_password", content);
		}

		{
			FormInfo content = new FormInfo();
			content.name = wrd.get(this, "wrd_mot_de_passe_star");
			content.hintText = wrd.get(this, "wrd_mot_de_passe");
			content.password = true;
			content.typeChamp = UtilisateurValue.PBTypeChamp.PBTypePassword;
			list.add(content);
			mapInfos.put("newpassword", content);
		}

		{
			FormInfo content = new FormInfo();
			content.name = wrd.get(this, "wrd_confirmation_star");
			content.hintText = wrd.get(this, "wrd_confirmation");
			content.password = true;
			content.typeChamp = UtilisateurValue.PBTypeChamp.PBTypePassword;
			list.add(content);
			mapInfos.put("confirmpass", content);
		}

		// Sets each entry's index to its list position and gives a separator to every entry except
		// the last. With three fields the indexes are 0, 1 and 2, and only index 2 has no
		// separator.
		for (int i = 0; i < list.size(); ++i) {
			list.get(i).hasSeparator = i < list.size() - 1;
			list.get(i).index = i;
		}

		return list;
	}

	protected List<FormButton> getFormButtons() {
		ArrayList<FormButton> list = new ArrayList<FormButton>();

		{
			FormButton content = new FormButton();
			content.buttonText = wrd.get(this, "wrd_valider");
			list.add(content);
		}

		for (int i = 0; i < list.size(); ++i) {
			list.get(i).hasSeparator = i < list.size() - 1;
			list.get(i).index = i;
		}

		return list;
	}

	/**
	 * Only one button exists, at index 0, and it starts the same request as the top-right button.
	 */
	protected void onFormButtonClicked(View view, FormButton button) {
		if (button.index == 0) {
			onTopRightButtonClicked();
		}
	}

	protected void onTopRightButtonClicked() {
		
		// With no connection, a tap does nothing: no request starts and no message appears.
		if(ConnectivityWatcher.isConnected(this)) {
			AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>()
			{
				ProgressDialog pd;
				
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					pd = ProgressDialog.show(ChangePasswordActivity.this, "", wrd.get(ChangePasswordActivity.this, "wrd_veuillez_patienter"));
					// onPreExecute runs on the UI thread before doInBackground. That is why field
					// text is copied into the FormInfo values and old errors are cleared here, so
					// the background step reads only mapInfos and never the views.
					loadValuesFromFields();
					mapErrorsGlobal.clear();
					mapErrorsPerField.clear();
	
				}
	
				@Override
				protected Boolean doInBackground(Void... params) {
	
					HashMap<String, Object> dict = getMapFromInfos();
					// Both error maps are handed to changePassword, and refreshErrors reads them
					// later, in onPostExecute, back on the UI thread.
					return userManager.changePassword(dict.get("newpassword").toString(), dict.get("confirmpass").toString(), dict.get("old_password").toString(), mapErrorsPerField, mapErrorsGlobal);
				}
	
				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					pd.dismiss();
					// The dialog is dismissed before either branch, so it closes whether the
					// activity finishes or stays open to show errors.
					if (result) {
						finish();
					} else {
						refreshErrors();
					}
				}
			};
	
			task.execute();
		}
	}

}

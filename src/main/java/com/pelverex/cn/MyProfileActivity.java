/*
 * Edits the signed-in user's profile as a form built by the base user-form activity. getFormInfos
 * picks which user values appear, getRequiredFields and getLockedFields set the rules for them,
 * and getFormButtons adds the password button. When the top-right OK button is pressed,
 * onTopRightButtonClicked copies the form values back into associatedUser. launchModification then
 * saves that user on a background thread, between update check-in and check-out calls, and
 * confirms success in a dialog.
 */
package com.pelverex.cn;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyProfileActivity extends CnAbstractUserFormActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The user manager is fetched after super.onCreate, so the base class's own setup has
		// already run.
		userManager=UserManager.getInstance(this);

		txtBarreTitre.setText(wrd.get(this,"wrd_mon_profil"));

		// Boutons
		btnTopRight.setVisibility(View.VISIBLE);
		btnTopRight.setText(wrd.get(this,"wrd_ok"));
	}


	@Override protected String getSectionTitle() {
		return wrd.get(this,"wrd_mes_informations");
	}


	/**
	 * Rows follow the order of associatedUser.getValues(), not the order of showFields; each row
	 * uses the value's ordre and is made with true as its third argument.
	 */
	@Override protected List<FormInfo> getFormInfos() {

		ArrayList<String> showFields = new ArrayList<String>();
		showFields.add("email");
		showFields.add("civilite");
		showFields.add("nom");
		showFields.add("prenom");
		showFields.add("adresse");
		showFields.add("cp");
		showFields.add("ville");

		List<FormInfo> ret = new ArrayList<FormInfo>();
		FormInfo info;

		// Each matching FormInfo is also stored in mapInfos under its field name, for later
		// lookups by name.
		for (UtilisateurValue uv : associatedUser.getValues()) {
			if (showFields.contains(uv.getNom())) {
				info = makeUserFormInfo(uv.ordre,uv.getNom(),true);
				ret.add(info);

				// Conserver la référence
				mapInfos.put(uv.getNom(), info);
			}
		}

		// Clears the separator on the last row only. This assumes at least one user value matched;
		// an empty list would ask for index -1 and throw.
		ret.get(ret.size()-1).hasSeparator=false;


		return ret;

	}

	@Override protected List<FormButton> getFormButtons() {
		List<FormButton> ret = new ArrayList<FormButton>();
		FormButton btn;
		
		btn = new FormButton();
		btn.buttonText = wrd.get(this,"wrd_modifier_mon_mot_de_passe");
		ret.add(btn);

		// Every button but the last gets a separator, and index records its position;
		// onFormButtonClicked uses index 0 to recognise the password button.
		for (int i=0; i<ret.size(); i++) {
			ret.get(i).hasSeparator=(i<ret.size()-1)?true:false;
			ret.get(i).index=i;
		}

		return ret;
	}
	

	/**
	 * The password screen opens only while connected; otherwise the click does nothing here beyond
	 * the base handling.
	 */
	@Override protected void onFormButtonClicked(View aView,FormButton aFormButton) {
		super.onFormButtonClicked(aView,aFormButton);

		// Modifier le mot de passe
		if (aFormButton.index==0 && ConnectivityWatcher.isConnected(this)) {				
			Intent i = new Intent(ResourceGetter.getString(this,"intent_action_modify_password"));
			i.addCategory(ResourceGetter.getString(this,"intent_filter_app_category"));
			startActivity(i);
		}		

	}

	
	/**
	 * The profile is saved only when online and the required fields are filled. The civilite entry
	 * is turned into text (a null gives "null"), mapped to its civility, then to its integer code
	 * before being written back.
	 */
	@Override protected void onTopRightButtonClicked() {
		
		if (ConnectivityWatcher.isConnected(this)) {
			
			// Mettre toutes les informations dans l'objet utilisateur
			loadValuesFromFields();

			if (areRequiredFieldsFilled()) {
				
				mapErrorsGlobal.clear();
				mapErrorsPerField.clear();

				// Injecter les valeurs
				HashMap<String,Object> dict = getMapFromInfos();
				// Traiter spécifiquement la civilité

				dict.put("civilite", UtilisateurValue.getIntFromPBCivilite(UtilisateurValue.getCiviliteForString(this,dict.get("civilite")+"")));

				// Each key of the form map is written into the user value of the same name, so
				// each key needs a matching UtilisateurValue on associatedUser.
				for (String s : dict.keySet()) {
					UtilisateurValue uv = associatedUser.getUtilisateurValue(s);
					Object o = dict.get(s);
					uv.valeur=o;
				}

				// Lancer la modification
				launchModification();

				// Runs as soon as the task is started, before the background save has finished.
				refreshErrors();
			}
		}
	}

	
	/**
	 * Only these four fields must be filled for the save to go ahead; adresse, cp and ville may be
	 * left empty.
	 */
	@Override protected ArrayList<String> getRequiredFields() {
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("email");
		fields.add("civilite");
		fields.add("nom");
		fields.add("prenom");
		return fields;
	}

	
	/**
	 * The email is locked, so it is shown but not editable.
	 */
	@Override protected ArrayList<String> getLockedFields() {
		ArrayList<String> fields = new ArrayList<String>();		
		fields.add("email");
		return fields;
	}

	
	
	protected void launchModification() {
		
		// The progress dialog cannot be cancelled, so the user waits until onPostExecute dismisses
		// it.
		new AsyncTask<Void, Void, Boolean>() {			 
			ProgressDialog pd;			 
			@Override protected void onPreExecute() {
				pd = ProgressDialog.show(  
						MyProfileActivity.this, "", 
						wrd.get(MyProfileActivity.this,"wrd_veuillez_patienter"), 
						true,					// Indeterminate
						false					// Annulable 
						);
			}
			@Override protected Boolean doInBackground(Void... params) {
				// Créer un UU
				UpdateUploader uu = new UpdateUploader(MyProfileActivity.this);
				// Check-in happens before the database write and check-out after it, both keyed on
				// the user's email.
				uu.checkInForUpdateCode(UpdateManager.CNUpdateCode.UTILISATEUR, associatedUser.emailUtilisateur);
				
				// Enregistrement
				BDAccess db = new BDAccess(MyProfileActivity.this);
				db.openDbUser();
				db.saveUtilisateur(associatedUser);
				db.closeDbUser();
				
				// The task's result is the check-out result, not the outcome of saveUtilisateur.
				boolean result=uu.checkOutForUpdateCode(UpdateManager.CNUpdateCode.UTILISATEUR, associatedUser.emailUtilisateur);
									
				return result;
			}
			@Override protected void onPostExecute(Boolean result) {
												
				pd.dismiss();

				// Only success shows a message; on false the dialog just closes with nothing else
				// shown.
				if (result) {
					AlertDialog.Builder adb = new AlertDialog.Builder(MyProfileActivity.this);
					adb.setTitle(wrd.get(MyProfileActivity.this,"wrd_mon_profil"))
					.setMessage(wrd.get(MyProfileActivity.this,"wrd_modification_effectuee"));
					adb.setPositiveButton(
							wrd.get(MyProfileActivity.this,"wrd_ok"), 
							null
							);
					adb.show();
				}

			}
		}.execute();
		
	}
	
	
	/**
	 * Returning false turns off the base class's error alert for this form.
	 */
	@Override protected boolean shouldShowErrorAlert() {
		return false;
	}
	
	
}

/*
 * Profile-creation screen on top of the shared user form. It starts from an empty user, shows one
 * form row per user value and a single create button. Clicking that button runs a background task
 * that converts the civilité text to its integer code and calls UserManager.createUserWithMap,
 * which fills the per-field and global error maps. On success the screen closes; otherwise the
 * errors are redrawn.
 */
package com.pelverex.cn;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CreateProfileActivity extends CnAbstractUserFormActivity
{

	protected UserManager userManager = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Associated user est construit à zéro
		associatedUser = createEmptyUser();

		userManager = UserManager.getInstance(this);

		txtBarreTitre.setText(wrd.get(this, "wrd_creer_mon_profil"));
		// Le bouton en haut à droite n'est pas utilisé sur cet écran
		btnTopRight.setVisibility(View.GONE);
	}

	protected String getSectionTitle()
	{
		return wrd.get(this, "wrd_vos_informations");
	}

	protected List<FormInfo> getFormInfos()
	{
		ArrayList<FormInfo> list = new ArrayList<FormInfo>();
		FormInfo content = null;

		for (UtilisateurValue value : associatedUser.getValues())
		{
			// Each row is also stored in mapInfos under its field name.
			content = makeUserFormInfo(value.ordre, value.getNom(), true);
			list.add(content);
			mapInfos.put(value.getNom(), content);
		}
		// Needs at least one user value; the last row drops its separator.
		list.get(list.size() - 1).hasSeparator = false;
		return list;
	}

	protected List<FormButton> getFormButtons()
	{
		ArrayList<FormButton> list = new ArrayList<FormButton>();
		FormButton content = new FormButton();
		content.buttonText = wrd.get(this, "wrd_creer_mon_profil");
		list.add(content);

		// With one button this gives index 0 and no separator; onFormButtonClicked matches on the
		// index.
		for (int i = 0; i < list.size(); i++)
		{
			list.get(i).hasSeparator = i < list.size() - 1;
			list.get(i).index = i;
		}

		return list;
	}

	@Override
	protected void onFormButtonClicked(View view, FormButton button)
	{
		super.onFormButtonClicked(view, button);

		if (button.index == 0)
		{
			new AsyncTask<Void, Void, Boolean>()
			{
				ProgressDialog pd;

				protected void onPreExecute()
				{
					pd = ProgressDialog.show(CreateProfileActivity.this, "", wrd.get(CreateProfileActivity.this,
							"wrd_veuillez_patienter"));
					// Runs on the UI thread inside execute(), so old errors are gone before the
					// request starts.
					mapErrorsGlobal.clear();
					mapErrorsPerField.clear();
				}

				@Override
				protected Boolean doInBackground(Void... params)
				{
					HashMap<String, Object> dict = getMapFromInfos();
					// The displayed civilité string becomes a civilité value and then an int;
					// appending "" turns a null entry into the text "null".
					dict.put("civilite", UtilisateurValue.getIntFromPBCivilite(UtilisateurValue.getCiviliteForString(
							CreateProfileActivity.this, dict.get("civilite") + "")));
					return userManager.createUserWithMap(dict, mapErrorsPerField, mapErrorsGlobal);
				}

				@Override
				protected void onPostExecute(Boolean result)
				{
					pd.dismiss();
					if (result)
						finish();
					else if (mapErrorsPerField.isEmpty() && mapErrorsGlobal.isEmpty())
						mapErrorsGlobal.put("top", "top");

					refreshErrors();
				}
			}.execute();
		}

		// execute() returns at once, so this redraw shows the just-cleared maps while the request
		// is still running.
		refreshErrors();
	}

	@Override
	protected void onTopRightButtonClicked()
	{

	}

	@Override
	protected ArrayList<String> getRequiredFields()
	{
		// Fields that must be filled for creation.
		ArrayList<String> result = new ArrayList<String>();
		result.add("email");
		result.add("password");
		result.add("confirmpass");
		result.add("civilite");
		result.add("nom");
		result.add("prenom");
		return result;
	}
	
	@Override
	protected ArrayList<String> getLockedFields()
	{
		// Nothing is locked on a new profile.
		ArrayList<String> result = new ArrayList<String>();
		return result;
	}
	
	@Override
	protected boolean shouldShowErrorAlert()
	{
		return true;
	}

}

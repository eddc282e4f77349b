/*
 * Lets the user type a code and submit it. Valider checks connectivity, uppercases the code and
 * runs UserManager.addProgramWithCode on a background thread behind a progress dialog; errors
 * gathered in mapErrorsGlobal are then shown in one alert, and no errors closes the screen.
 * detruite and pdEnCours let onDestroy dismiss the dialog and stop the finished task from touching
 * the destroyed activity.
 */
package com.pelverex.cn;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Locale;

public class AddProgramActivity extends CnActivity {

	// champs texte
	protected EditText txtCode = null;

	// boutons
	protected Button btnAnnuler = null;
	protected Button btnValider = null;

	// gestionnaire utilisateur
	protected UserManager userManager = null;

	// erreurs
	protected HashMap<String, String> mapErrorsGlobal = new HashMap<String, String>();

	// fenêtre d'attente en cours et état de l'activité
	private ProgressDialog pdEnCours = null;
	private boolean detruite = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// récupération des paramètres
		getIntentParameters();

		// inflate content view
		setContentView(R.layout.form_ajout_programme);

		// récupération des champs
		getLayoutElements();

		// gestionnaire utilisateur
		userManager = UserManager.getInstance(this);

		// initialisation filtres
		txtCode.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
	}

	@Override
	protected void onDestroy() {
		// Set first so a task finishing later sees it and returns before using the dialog or
		// activity.
		detruite = true;
		if (pdEnCours != null && pdEnCours.isShowing()) {
			pdEnCours.dismiss();
		}
		pdEnCours = null;
		super.onDestroy();
	}

	protected void getIntentParameters() {
		// récupération des paramètres
		getIntent().getExtras();
	}

	protected void getLayoutElements() {
		// récupération des champs
		txtCode = (EditText) findViewById(R.id.txtCode);

		btnAnnuler = (Button) findViewById(R.id.btnAnnuler);
		btnValider = (Button) findViewById(R.id.btnValider);
	}

	public void onClick(View view) {

		// boutons
		if (view == btnAnnuler) {

			finish();

		} else if (view == btnValider) {

			// vérification connectivité
			boolean connected = ConnectivityWatcher.isConnected(this);

			// When offline the tap does nothing and no message is shown.
			if (!connected) {
				return;
			}

			String code = txtCode.getText().toString();
			// An empty code is ignored; Locale.US keeps uppercasing independent of the device
			// language.
			if (code.length() > 0) {
				addProgram(code.toUpperCase(Locale.US));
			}
		}
	}

	protected void addProgram(final String code) {
		new AsyncTask<Void, Void, Void>() {

			ProgressDialog pd;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				// Cleared so errors from an earlier attempt are not shown again.
				mapErrorsGlobal.clear();

				// fenêtre d'attente
				Context ctx = AddProgramActivity.this;
				pd = ProgressDialog.show(ctx, "",
						wrd.get(ctx, "wrd_veuillez_patienter"));
				pdEnCours = pd;
			}

			@Override
			protected Void doInBackground(Void... params) {

				// ajout programme
				userManager.addProgramWithCode(code, mapErrorsGlobal);

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				if (detruite) {
					return;
				}

				// on cache la fenêtre d'attente
				pd.dismiss();
				pdEnCours = null;

				if (!mapErrorsGlobal.isEmpty()) {

					// fenêtre d'erreur
					Context ctx = AddProgramActivity.this;
					// One error picks the singular heading, more pick the plural; each error is
					// then appended on its own line, in HashMap iteration order.
					String message = wrd
							.get(ctx,
									mapErrorsGlobal.size() == 1 ? "wrd_une_erreur_s_est_produite"
											: "wrd_des_erreurs_se_sont_produites")
							+ "";

					for (String error : mapErrorsGlobal.values()) {
						message += "\n" + error;
					}

					new AlertDialog.Builder(AddProgramActivity.this)
							.setTitle(wrd.get(ctx, "wrd_erreur"))
							.setMessage(message)
							.setPositiveButton(wrd.get(ctx, "wrd_ok"), null)
							.show();

				} else {

					// on ferme la fenêtre
					finish();
				}
			}
		}.execute();

	}
}

package com.pelverex.cn;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;

public class LostPasswordActivity extends CnActivity implements DialogInterface.OnCancelListener
{
	// Bundle key constants
	public static final String	BUNDLE_KEY_BACK_BUTTON_TEXT				= "backButtonText";
	public static final String	BUNDLE_KEY_TITLE_TEXT					= "titleText";

	// Dialog IDs
	private static final int	NO_DIALOG							= 0;
	private static final int	PD_LOST_PASSWORD					= 1;

	// Current Dialog and AsyncTask being shown/executed
	private int										currentDialog		= NO_DIALOG;
	private SparseArray<AsyncTask<?, ?, ?>>	tasks				= new SparseArray<AsyncTask<?, ?, ?>>();

	// Layout
	protected Button btnRetour = null;
	protected TextView txtBarreTitre = null;
	protected Button btnTopRight = null;
	protected EditText txtEmail = null;

	// Parameters
	protected String titleText = null;
	protected String backButtonText = null;
	
	// Error holders
	protected HashMap<String, String> mapErrorsPerField = new HashMap<String, String>();
	protected HashMap<String, String> mapErrorsGlobal = new HashMap<String, String>();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Both texts stay null when the Intent has no extras, and the layout defaults are then
		// kept.
		this.getIntentParameters();
		this.setContentView(R.layout.form_password_perdu);
		// Views must be fetched before the Intent texts are applied below.
		this.getLayoutElements();
		
		// Apply parameters
		if (this.titleText != null) {
			this.txtBarreTitre.setText(this.titleText);
		}
		if (this.backButtonText != null) {
			this.btnRetour.setText(this.backButtonText);
		}
	}
	
	/**
	 * Gets the parameters conveyed by the Intent.
	 */
	protected void getIntentParameters() {
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			this.backButtonText = extras.getString(LostPasswordActivity.BUNDLE_KEY_BACK_BUTTON_TEXT);
			this.titleText = extras.getString(LostPasswordActivity.BUNDLE_KEY_TITLE_TEXT);
		}
	}
	
	/**
	 * Fetches the layout elements.
	 */
	protected void getLayoutElements() {
		this.btnRetour = (Button) this.findViewById(R.id.btnRetour);
		this.txtBarreTitre = (TextView) this.findViewById(R.id.txtBarreTitre);
		this.txtEmail = (EditText) this.findViewById(R.id.txtEmail);
		this.btnTopRight = (Button) this.findViewById(R.id.btnTopRight);		
	}
	
	public void onClick(View v) {
		if (v == btnRetour) {
			finish();
		}
		else if (v == this.btnTopRight) {
			Log.i(this.getClass().getSimpleName(), "onTopRightButtonClicked");
			this.onTopRightButtonClicked();
		}
	}

	/**
	 * Launches the process of renewing the user's password using the value in the E-mail text field.
	 */
	protected void onTopRightButtonClicked() {
		// Offline, the click does nothing and shows no message.
		if(ConnectivityWatcher.isConnected(this)) {
			// On lance une tâche de renouvellement de mot de passe
			final String email = this.txtEmail.getText().toString();
			AsyncTask<Void,Void,Boolean> at = new AsyncTask<Void, Void, Boolean>() {
				
				ProgressDialog pd = null;
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					
					// On vide les maps d'erreurs avant d'envoyer la requete
					LostPasswordActivity.this.mapErrorsGlobal.clear();
					// Both maps are cleared on the UI thread before doInBackground fills them, so
					// errors from an earlier attempt never reappear.
					LostPasswordActivity.this.mapErrorsPerField.clear();
					
					// The dialog is cancelable and this activity is its cancel listener, so the
					// back key reaches onCancel, which cancels the task.
					this.pd = ProgressDialog.show(LostPasswordActivity.this,
												"",
												wrd.get(LostPasswordActivity.this, "wrd_veuillez_patienter"),
												true,
												true,
												LostPasswordActivity.this);
				}

				@Override
				protected Boolean doInBackground(Void... params) {
					// On appelle la methode de demande de mot de passe
					return UserManager.getInstance(LostPasswordActivity.this).requestNewPasswordWithEmail(email, LostPasswordActivity.this.mapErrorsPerField, LostPasswordActivity.this.mapErrorsGlobal);
				}

				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					// cancel(false) does not interrupt a running task, so doInBackground still
					// finishes. This check then drops the result, so no dialog or error appears
					// after the user backed out.
					if(!this.isCancelled()) {
						this.pd.dismiss();
						
						final Context ctx = LostPasswordActivity.this;
						// On failure, field errors win over global ones, and an unknown-error text
						// covers two empty maps. HashMap order is unspecified, so with several
						// entries any one of them may be shown.
						if(result) {		
							AlertDialog.Builder builder = new AlertDialog.Builder(LostPasswordActivity.this);
							builder	.setTitle(wrd.get(ctx, "wrd_nouveau_mot_de_passe"))
									.setMessage(wrd.get(ctx, "wrd_votre_nouveau_mot_de_passe"));
							builder.setPositiveButton(wrd.get(ctx, "wrd_ok"), null);
							builder.show();
						}
						else { // Erreur
							// On vérifie d'abord si on a des erreurs dans la HashMap dédiée au formulaire
							if(!LostPasswordActivity.this.mapErrorsPerField.isEmpty())
								LostPasswordActivity.this.txtEmail.setError(LostPasswordActivity.this.mapErrorsPerField.values().toArray()[0].toString());
							else if(!LostPasswordActivity.this.mapErrorsGlobal.isEmpty()) // Puis s'il y a des erreurs dans la HashMap globale
								LostPasswordActivity.this.txtEmail.setError(LostPasswordActivity.this.mapErrorsGlobal.values().toArray()[0].toString());
							else // Toute autre erreur non référencée					
								LostPasswordActivity.this.txtEmail.setError(wrd.get(ctx,"wrd_erreur_inconnue"));						
						}
					}
				}
			};
			// On sauvegarde le AsyncTask
			this.tasks.put(LostPasswordActivity.PD_LOST_PASSWORD, at);
			// Set before execute so a cancel arriving while the task runs finds the matching task.
			this.currentDialog = LostPasswordActivity.PD_LOST_PASSWORD;
			at.execute();
		}
	}

	public void onCancel(DialogInterface dialog) {
		if (LostPasswordActivity.this.currentDialog == LostPasswordActivity.PD_LOST_PASSWORD) {
			// Only PD_LOST_PASSWORD is ever stored in tasks, so this lookup is non-null whenever
			// currentDialog equals it.
			this.tasks.get(LostPasswordActivity.this.currentDialog).cancel(false);
			LostPasswordActivity.this.currentDialog = LostPasswordActivity.NO_DIALOG;
		}
	}
}

package com.pelverex.cn.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.zxing.Result;
import com.pelverex.cn.ResourceGetter;
import com.fenlador.scancode.CaptureActivity;

/**
 * Activité pour scanner une étape d'un jeu Itinéraire et déterminer si un code scanné
 * correspond à l'étape en question ou non.
 *
 */
public class GameItineraryValidateStepActivity extends CaptureActivity implements DialogInterface.OnClickListener {

	private GameItineraryStep currentGameItineraryStep = null;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// getIntentParameters sets the step only when the launching intent carries one (the extra
		// of a GameItineraryValidateStepIntent); otherwise the step stays null and the check below
		// cancels and finishes before any layout is set.
		getIntentParameters();
		
		// Toute exception avant le onResume génère un plantage, dont ce qui se passe dans getIntentParameters
		if(getCurrentGameItineraryStep() == null) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else {
			setContentView(ResourceGetter.getLayoutResourceId(this, "jeu_itineraire_valide_etape"));
		}
	}
	
	/**
	 * Récupère les parmètres de l'Intent.
	 */
	private void getIntentParameters() {
		// The system hands over a plain copy of the Intent: the step is read from its extra.
		GameItineraryStep gis = (GameItineraryStep) getIntent().getSerializableExtra(GameItineraryValidateStepIntent.BUNDLE_KEY_GAME_ITINERARY_STEP);
		if(gis != null) {
			gis.getGameItinerary().setContext(this); // Pour les Intents à sortir ensuite
			setCurrentGameItineraryStep(gis);
		}
	}
	
	@Override
	public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
		Log.d("CN-DECODE", rawResult.toString());
		// The scan counts as a wrong code when it has no text or no step is loaded.
		boolean result = false;
		String strUri = rawResult.getText();
        if(strUri != null) {
            Uri uri = Uri.parse(strUri);
            GameItineraryStep gis = getCurrentGameItineraryStep();
            if(gis != null) {
            	// The scanned text is compared as a URI, so the decision rests wholly on
            	// checkAgainstURI.
            	result = gis.checkAgainstURI(uri);
            }
        }
        
        decodingFinishedWithResult(result);
	}
	
	/**
	 * Appelé lorsque le décodage est terminé.
	 * Si le code est correct, renvoie le code de succès à la mère et ferme l'activité,
	 * sinon prépare une pop up d'alerte.
	 * 
	 * @param result true si le code scanné était le bon, false sinon.
	 */
	private void decodingFinishedWithResult(boolean result) {
		if(result) { // C'est le bon code
			// This is the only place that returns RESULT_OK to the caller.
			setResult(Activity.RESULT_OK);
			finish();
		} else { // Mauvais code
			AlertDialog ad = (new AlertDialog.Builder(this)).create();
			ad.setCanceledOnTouchOutside(false);
			ad.setButton(DialogInterface.BUTTON_POSITIVE, "Réessayer", this);
	        ad.setButton(DialogInterface.BUTTON_NEGATIVE, "Annuler", this);
	        ad.show();
		}
	}

	/**
	 * @return the currentGameItineraryStep
	 */
	private GameItineraryStep getCurrentGameItineraryStep() {
		return currentGameItineraryStep;
	}

	/**
	 * @param currentGameItineraryStep the currentGameItineraryStep to set
	 */
	private void setCurrentGameItineraryStep(
			GameItineraryStep currentGameItineraryStep) {
		this.currentGameItineraryStep = currentGameItineraryStep;
	}

	// Clic sur la pop up ayant appelée cette méthode
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only BUTTON_POSITIVE keeps the scanner open; any other button value cancels and
		// finishes.
		switch(which){
		case DialogInterface.BUTTON_POSITIVE: // Clic sur "Réessayer"
			break;
		default: // Clic sur "Annuler"
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}
}

package com.pelverex.cn.game;

import android.content.Intent;

/**
 * Intent pour scanner une étape d'un jeu Itinéraire et déterminer si un code scanné
 * correspond à l'étape en question ou non.
 *
 */
public class GameItineraryValidateStepIntent extends Intent {
	static final String BUNDLE_KEY_GAME_ITINERARY_STEP = "gameItineraryStep";

	/**
	 * Construit l'Intent en prenant comme paramètre l'étape grâce à laquelle ouvrir la caméra et vérifier le scan.
	 * 
	 * @param gameItineraryStep the step we want to scan.
	 */
	public GameItineraryValidateStepIntent(GameItineraryStep gameItineraryStep) {
		super();
		// The step is stored as a Serializable extra under this key; the getter reads the same key
		// and returns null when the extra is absent.
		putExtra(BUNDLE_KEY_GAME_ITINERARY_STEP, gameItineraryStep);
	}

	/**
	 * @return the gameItineraryStep
	 */
	public GameItineraryStep getGameItineraryStep() {
		return (GameItineraryStep)getSerializableExtra(BUNDLE_KEY_GAME_ITINERARY_STEP);
	}
	
	
}

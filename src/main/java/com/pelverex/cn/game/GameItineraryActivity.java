/*
 * Shows an itinerary game as a list: a header row with the player's progress and a send-results
 * button, then one row per step whose label, thumbnail and checked icon are loaded from the local
 * database in the background. Tapping a step opens its object details, and finishing the route
 * (score reaching 1) prompts the player to send results. The send button posts the game's exported
 * status through UserManager. When no user is logged in, a login activity is started and, on
 * RESULT_OK, the send is retried while waitingForDataSend is still true.
 */
package com.pelverex.cn.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSDictionary;
import com.pelverex.cn.BDAccess;
import com.pelverex.cn.CnCore;
import com.pelverex.cn.CnTrackingCodes;
import com.pelverex.cn.Etape;
import com.pelverex.cn.Objet;
import com.pelverex.cn.R;
import com.pelverex.cn.ResourceGetter;
import com.pelverex.cn.UserManager;
import com.pelverex.cn.wrd;

import java.util.HashMap;
import java.util.List;

public class GameItineraryActivity extends GameActivity implements AdapterView.OnItemClickListener, View.OnClickListener, DialogInterface.OnClickListener {

	protected ListView listView = null;
	
	private final int LOGIN_REQUEST_CODE = 1;
	
	/**
	 * Score seen when the screen was last left. onResume compares against it so the completion
	 * dialog appears only on the visit where the score rises to 1; the -1 start value is replaced
	 * in onCreate.
	 */
	private float currentScore = -1;

	/**
	 * True from the moment a send is requested until one succeeds; onActivityResult relies on it
	 * to resend after a successful login.
	 */
	private boolean waitingForDataSend = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Préparation de l'écran
		super.onCreate(savedInstanceState, ResourceGetter.getLayoutResourceId(this,"jeu_itineraire"));
		
		GameItinerary gi = (GameItinerary) jeu;
		
		this.currentScore = jeu.getScore();
		
		GameItineraryAdapter gia = new GameItineraryAdapter(this, gi);
		
		// listView is used right after super.onCreate, so it must already have been bound by
		// getLayoutElements() by then.
		this.listView.setOnItemClickListener(this);
		this.listView.setAdapter(gia);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		this.currentScore = jeu.getScore();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// chargerJeu() runs first, then the adapter is handed jeu again so its step list is
		// re-read from the current game object rather than the one it was built with.
		chargerJeu();
		
		GameItineraryAdapter gia = (GameItineraryAdapter) this.listView.getAdapter();
		gia.setGame((GameItinerary) jeu);
		gia.notifyDataSetChanged();
		
		// Example: a score of 0.75 at pause and 1.0 now opens the dialog; a game already at 1.0 at
		// pause does not, since the score has not risen.
		if(jeu.getScore() > currentScore && jeu.getScore() >= 1.0f) {
			// Si le score augmente et passe à 1, c'est que le parcours est terminé	
			AlertDialog ad = new AlertDialog.Builder(this).create();  
			ad.setTitle(wrd.get(this, "wrd_jeu_bravo"));  
			ad.setMessage(wrd.get(this, "wrd_jeu_parcours_termine_envoyer"));
			ad.setButton(AlertDialog.BUTTON_POSITIVE, wrd.get(this, "wrd_ok"), this);    
			ad.show();
			
			// Scrolls back to the header row, where the send-results button is visible once
			// progress reaches 100.
			this.listView.setSelection(0);
		}
	}
	
	@Override
	protected void getLayoutElements() {
		super.getLayoutElements();
		
		this.listView = (ListView) findViewById(R.id.listView);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the header, for which getItem returns null, so the instanceof test ignores
		// taps on it.
		Object obj = parent.getAdapter().getItem(position);
		
		if(obj instanceof GameItineraryStep) {
			GameItineraryStep gis = (GameItineraryStep) obj;
			
			BDAccess db = new BDAccess(this);
			db.open();
			
			// The visit id is the numeric form of the game's object id; together with the step's
			// IDEtape it selects the Etape row.
			int idObjetVisite = Objet.getNumIdFromId(gis.getGameItinerary().getIdObjet());
			Etape e = db.getEtapeById(idObjetVisite, gis.getIdEtape());
			db.close();
			
			Bundle bundle = new Bundle();
            String idObjet = e.getIdObjet();
            bundle.putString("idObjet", idObjet);
            bundle.putBoolean("isEtape", true);
            bundle.putString("depuisLien", "");
			
            bundle.putInt("idVisite", idObjetVisite);
            // Rows are offset by one for the header: tapping position 3 passes step index 2.
            bundle.putInt("numeroEtape", position - 1); // On compte l'entête
            
            Intent intent = new Intent(ResourceGetter.getString(this,"intent_action_show_object_details"));
            intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category")); 
            intent.putExtras(bundle);

            startActivity(intent);
            
            // The game (object id and uuid) is tracked as the space and the opened step's object
            // as the element.
            CnCore.track(CnTrackingCodes.EVENT_CLIC,
					String.format(CnTrackingCodes.ESPACE_LISTE_JEU, ((GameItinerary)jeu).getIdObjet(),((GameItinerary)jeu).getUuid()),
					String.format(CnTrackingCodes.ELEMENT_OBJET, idObjet));
		}
	}
	
	@Override
	public void onClick(View view) {
		super.onClick(view);
		
		// Other clicks are handled only by the parent class, which runs first.
		if(R.id.btnSendResults == view.getId()) {
			sendResults();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}
	
	
	private void sendResults() {
		// The login check runs in a background task. When the login state says logged in but no
		// user is loaded yet, the user is loaded before choosing between login and sending.
		this.waitingForDataSend = true;
		
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void ... param) {
				Context context = GameItineraryActivity.this;
				UserManager um = UserManager.getInstance(context);
				
				if(um.isLoggedIn() && um.getLoggedUser() == null) {
					um.loadLoggedUser();
				}
				
				if(!um.isLoggedIn()) {
					launchConnectUser();
				} else {
					launchDataSend();
				}
				
				return null;
			}
		};
		task.execute();
	}
	
	private void launchDataSend() {
		this.waitingForDataSend = true;
		
		// sendData fills this map with messages; an empty map after the call counts as success,
		// which onPostExecute tests.
		final HashMap<String, String> errors = new HashMap<String, String>();
		
		final NSDictionary data = new NSDictionary();
		data.put("dataType", "gameItineraryStatus");
		// The payload tags the game's exported status with dataType gameItineraryStatus.
		data.put("data", ((GameItinerary) jeu).exportStatus());
		
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void ... param) {
				UserManager.getInstance(GameItineraryActivity.this).sendData(data, errors);
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// A failure while logged out starts login and leaves waitingForDataSend true, so
				// RESULT_OK sends again. A failure while logged in shows its error, and the results
				// stay unsent. Only a send without errors marks the results as sent.
				if(errors.size() > 0 && !UserManager.getInstance(GameItineraryActivity.this).isLoggedIn()) {
					// Si l'erreur est due à l'utilisateur, le login va corriger le problème. On lance la procédure
					launchConnectUser();
				} else if(errors.size() > 0) {
					// Only one message is shown, the first in the map's iteration order.
					Toast.makeText(GameItineraryActivity.this, errors.values().iterator().next(), Toast.LENGTH_SHORT).show();
				} else {
					GameItineraryActivity.this.waitingForDataSend = false;
					
					((GameItinerary)jeu).setResultsSent(true);
					// The sent flag is saved with the game, so the header button later reads as a
					// re-send.
					jeu.saveGame();
					
					final GameItineraryAdapter gia = (GameItineraryAdapter) listView.getAdapter();
					final GameItinerary j = (GameItinerary)jeu;
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(GameItineraryActivity.this, wrd.get(GameItineraryActivity.this, "wrd_jeu_resultats_envoyes_success"), Toast.LENGTH_SHORT).show();
							
							// setGame re-reads the steps and calls notifyDataSetChanged, which
							// redraws the header with the re-send label.
							gia.setGame(j);
						}
					});
				}
			}
		};
		task.execute();
	}
	
	private void launchConnectUser() {
		// The outcome comes back in onActivityResult under LOGIN_REQUEST_CODE.
		Intent intent = new Intent(ResourceGetter.getString(this,"intent_action_request_login"));
	    intent.putExtra("topText", "Vous devez être connecté pour continuer");
	    startActivityForResult(intent, LOGIN_REQUEST_CODE);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode ==	LOGIN_REQUEST_CODE) {
			switch(resultCode) {
				case Activity.RESULT_OK:
					// After a successful login, a send resumes only if one was still pending.
					if(waitingForDataSend) {
						launchDataSend();
					}
					break;
	
				// Any result other than RESULT_OK, including unknown codes, falls through to the
				// cancelled branch and shows an error dialog; a pending send stays pending.
				default:
				case Activity.RESULT_CANCELED:
					// Ne peut pas être annulé
					AlertDialog ad = new AlertDialog.Builder(this).create();
					ad.setTitle(wrd.get(this, "wrd_erreur"));
					ad.setMessage(wrd.get(this, "wrd_impossible_continuer_sans_connecter"));
					ad.setButton(AlertDialog.BUTTON_NEUTRAL, wrd.get(this, "wrd_ok"), this);
					ad.show();
					break;
			}
		}
	}
	
	/**
	 * Backs the list with a header row at position 0 and the game's steps shifted down by one.
	 * Steps are kept in its own list rather than in ArrayAdapter's storage, which is why getCount
	 * and getItem are overridden.
	 */
	private class GameItineraryAdapter extends ArrayAdapter<GameItineraryStep> {
		
		private LayoutInflater inflater = null;
		private GameItinerary game = null;
		private List<GameItineraryStep> list = null;
		
		
		protected GameItineraryAdapter(Activity activity, GameItinerary game) {
			super(activity, R.layout.jeu_itineraire_etape_cell);
			
			this.game = game;
			this.list = this.game.getSteps();
			
			this.inflater = activity.getLayoutInflater();
		}
		
		private void setGame(GameItinerary game) {
			this.game = game;
			this.list = this.game.getSteps();
			
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			// A null step list still yields one row for the header; with four steps the count is
			// five.
			int nbElements = 0;
			
			if(this.list != null) {
				nbElements = list.size();
			}
			
			nbElements++; // L'entête
			
			return nbElements;
		}
		
		@Override
		public GameItineraryStep getItem(int position) {
			// Position 0 maps to null and position n to step n-1.
			if(position > 0) {
				return list.get(position - 1);
			} else {
				return null;
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			
			GameItineraryStatusCell statusCell = null;
			GameItineraryStepCell stepCell = null;
				
			// Réutilisation des cells ou création de celles-ci
			Object cell = null;
			if(rowView != null) {
				cell = rowView.getTag();
			}
			// A recycled row whose tag is the other cell type (header versus step) is dropped, so
			// a row of the right type is inflated below.
			if((position > 0 && cell instanceof GameItineraryStatusCell) || (position == 0 && cell instanceof GameItineraryStepCell)) {
				// Cette cell ne correspond pas à ce qui doit vraiment y être mis
				rowView = null;
			}
			
			if(rowView == null) {
				// Création d'une nouvelle cell
				if(position==0) {
					// Header : statut du jeu
					rowView = this.inflater.inflate(R.layout.jeu_itineraire_status_cell, null);
					
					statusCell = new GameItineraryStatusCell();
					statusCell.pvProgress = (ProgressBar) rowView.findViewById(R.id.pvProgress);
					statusCell.tvProgress = (TextView) rowView.findViewById(R.id.tvProgress);
					statusCell.btnSendResults = (Button) rowView.findViewById(R.id.btnSendResults);
					statusCell.btnSendResults.setOnClickListener(GameItineraryActivity.this);
					
					statusCell.pvProgress.setMax(100);
					
					rowView.setTag(statusCell);
				} else {
					// Cellule standard
					rowView = this.inflater.inflate(R.layout.jeu_itineraire_etape_cell, null);
					
					stepCell = new GameItineraryStepCell();
					stepCell.ivVignette = (ImageView) rowView.findViewById(R.id.ivVignette);
					stepCell.tvLibelle = (TextView) rowView.findViewById(R.id.tvLibelle);
					stepCell.ivStatus = (ImageView) rowView.findViewById(R.id.ivStatus);
					
					rowView.setTag(stepCell);
				}
			} else {
				// Cast de la cell en fonction du type
				if(cell instanceof GameItineraryStatusCell) {
					statusCell = (GameItineraryStatusCell) cell;
				} else if(cell instanceof GameItineraryStepCell) {
					stepCell = (GameItineraryStepCell) cell;
				}
			}
			
			if(statusCell != null) {
				float progress = GameItineraryActivity.this.jeu.getScore();
				// Negative scores count as 0. A score of 0.996 rounds to 100, which shows the send
				// button, while 0.994 rounds to 99 and hides it.
				progress = progress > 0?progress:0;
				int progressInt = Math.round(progress*100);
				statusCell.pvProgress.setProgress(progressInt);
				statusCell.tvProgress.setText(wrd.get(GameItineraryActivity.this, "wrd_jeu_progress", progressInt));
				
				statusCell.btnSendResults.setVisibility(progressInt == 100? View.VISIBLE : View.GONE);
				// The label switches to the re-send wording once results are marked sent.
				statusCell.btnSendResults.setText(((GameItinerary)GameItineraryActivity.this.jeu).isResultsSent() ? wrd.get(GameItineraryActivity.this, "wrd_jeu_reenvoyer_resultats") : wrd.get(GameItineraryActivity.this, "wrd_jeu_envoyer_resultats"));
			} else if(stepCell != null) {
				stepCell.setStep(getItem(position));
			}
			
			return rowView;
		}
		
	
		/**
		 * View holder stored as the header row's tag.
		 */
		protected class GameItineraryStatusCell {
			protected ProgressBar pvProgress;
			protected TextView tvProgress;
			protected Button btnSendResults;
		}
		
		/**
		 * View holder for a step row. It also owns the background loader that fills it, so reusing
		 * the row for another step can cancel a load meant for the previous one.
		 */
		protected class GameItineraryStepCell {
			protected ImageView ivVignette;
			protected TextView tvLibelle;
			protected ImageView ivStatus;
			
			private GameItineraryStep step;
			private AsyncEtapeLoader loader;
			
			protected void setStep(GameItineraryStep step) {
				// Cancelling the previous loader keeps a slower earlier load from overwriting this
				// row after reuse; AsyncTask skips onPostExecute for a cancelled task.
				if(this.loader != null) {
					this.loader.cancel(false);
					this.loader = null;
				}
				
				this.step = step;
				
				// Label and thumbnail are cleared first so the row does not show the old step's
				// data while loading.
				this.ivVignette.setImageDrawable(null);
				this.tvLibelle.setText("");
				
				if(this.step != null) {
					this.loader = new AsyncEtapeLoader();
					this.loader.execute(step.getIdEtape());
				}
			}
			
			/**
			 * Loads the step's Etape and its Objet from the database. The cancellation checks
			 * between queries let it stop early, and each of these paths closes the database once
			 * it has been opened.
			 */
			private class AsyncEtapeLoader extends AsyncTask<Integer, Integer, GameItineraryStep> {
				
				@Override
				protected GameItineraryStep doInBackground(Integer ... params) {
					GameItineraryStep step = null;
					
					if(!isCancelled()) {
						Context ctx = GameItineraryAdapter.this.getContext();
						BDAccess db = new BDAccess(ctx);
						
						db.open();
						if(isCancelled()) {
							db.close();
						} else {
							// The visit id comes from the adapter's current game; params[0] is the
							// step's IDEtape.
							Etape e = db.getEtapeById(Objet.getNumIdFromId(game.getIdObjet()), params[0]);
							
							if(isCancelled()) {
								db.close();
							} else {
								e.setObjet(db.getObjetByID(e.getIdObjet()));
								// An unknown object id yields a null result, which leaves the row
								// blank.
								if(e.getObjet() == null) {
									// Identifiant inconnu
									db.close();
								} else {
									// The loaded Etape is stored on the step object itself, and
									// onPostExecute reads it back from there.
									GameItineraryStepCell.this.step.setEtape(e);
									db.close();
									
									step = GameItineraryStepCell.this.step;
								}
							}
						}
					}
					
					return step;
				}
				
				@Override
				protected void onPostExecute(GameItineraryStep result) {
					super.onPostExecute(result);
					
					// Aucun résultat si l'objet de l'étape est inconnu
					Etape e = result != null ? result.getEtape() : null;
					if(!isCancelled() && e != null) {
						// Si l'étape est cette étape est encore la bonne
						GameItineraryStepCell.this.ivVignette.setImageDrawable(e.getObjet().getImageDrawable());
						GameItineraryStepCell.this.tvLibelle.setText(e.getLibelleEtape());
						
						// Checked steps show the ok icon, others the waiting icon.
						GameItineraryStepCell.this.ivStatus.setImageResource(result.isChecked() ? R.drawable.ok : R.drawable.attente);
					}
				}
				
			}
			
		}
		
	}

}

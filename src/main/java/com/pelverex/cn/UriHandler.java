/*
 * Opens the app from an incoming URI. The activity shows a loading screen and runs a background
 * initialization: it upgrades the local database, downloads the credits and home configuration
 * files when online, and restores the stored user login. It then reads the intent's data URI. An
 * itinerary-step URI is resolved against the local database into a visit, the visit's first game
 * and the matching step. When online, the first attempt instead requests FICHE and MULTIMEDIA
 * updates, and update() calls handleCurrentUri again once UpdateManager reports completion. On
 * success it starts an activity stack ending on the step's detail page and finishes; on failure an
 * error dialog's button returns home.
 */
package com.pelverex.cn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.app.TaskStackBuilder;
import android.view.WindowManager;

import com.pelverex.cn.game.Game;
import com.pelverex.cn.game.GameItinerary;
import com.pelverex.cn.game.GameItineraryStep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class UriHandler extends Activity implements UpdateManager.UpdateManagerController, Observer, DialogInterface.OnClickListener {

	/**
	 * Name of the boolean intent extra read in onCreate; when true, onStart skips the background
	 * initialization and goes straight to URI handling.
	 */
	public static String BUNDLE_KEY_NO_INITIALIZATION = "noInitialization";
	
	/**
	 * Set from the intent's data in initializationFinished and kept so that later update
	 * notifications can handle the same URI again.
	 */
	private Uri currentUri = null;
	/**
	 * Counts calls to launchItineraryStepValidation; calls made while it is 0 to 3 proceed, so at
	 * most four attempts run before finishWithRedirect resets it.
	 */
	private int launchAttemps = 0;
	/**
	 * Becomes true when the activity stack is started, so that a later notification cannot start
	 * it a second time.
	 */
	private boolean uriLaunched = false;
	private ProgressDialog progressDialog = null;
	/**
	 * True only until the first online validation attempt has requested updates; afterwards every
	 * attempt reads the local database.
	 */
	private boolean tryUpdate = true;
	private boolean noInitialization = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults to false, so a plain launch runs the full initialization.
		noInitialization = getIntent().getBooleanExtra(BUNDLE_KEY_NO_INITIALIZATION, false);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.chargement);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The task is rebuilt on every onStart, so the initialization runs again each time the
		// activity becomes visible unless noInitialization is set.
		AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showProgressDialog("Initialisation de l'application");
			}

			@Override
			protected Void doInBackground(Void... params) {
				Context ctx = getApplicationContext();

				JSONFileGetter jsonData = new JSONFileGetter(ctx);

				BDAccess db = new BDAccess(ctx);
				// The database is brought up to date before anything else reads it, including the
				// user restore and the step lookups below.
				db.updateDataBaseIfNeeded();

				// Connectivity is stored in CnCore and read back, so the rest of the app sees the
				// same state this task used.
				CnCore.getInstance(ctx).setConnected(ConnectivityWatcher.isConnected(ctx));
				boolean isConnected = CnCore.getInstance(ctx).isConnected();

				if (isConnected) {

					// Récupération des crédits.
					String cnUpdateURL = ResourceGetter.getString(ctx, "CNUpdateURL", ResourceGetter.getInteger(ctx, "idApplication"), ResourceGetter.getString(ctx, "versionBdd"));
					// Each download URL is the update base plus a file name and the platform and
					// app-version parameters.
					String cn = jsonData.getHttp(cnUpdateURL
							+ "cn.json"
							+ "&p="+ResourceGetter.getString(ctx, "idPlateforme")
							+ "&av="+ResourceGetter.getString(ctx, "current_version"));
					jsonData.WriteCreditsVersion(ctx, "cn", cn);

					// Récupération des données de la Home.
					String homebuttonsPlist = jsonData.getHttp(cnUpdateURL
							+ "home-buttons.plist"
							+ "&p="+ResourceGetter.getString(ctx, "idPlateforme")
							+ "&av="+ResourceGetter.getString(ctx, "current_version"));
					
					// A null or empty response keeps the previously stored file. The credits are
					// passed on unchecked, and JSONFileGetter skips an empty answer too.
					if(homebuttonsPlist != null && homebuttonsPlist.length() > 0)
						jsonData.WriteHomeButtonsPLIST(ctx, homebuttonsPlist);

					String homeConfigPlist = jsonData.getHttp(cnUpdateURL
							+ "home-config.plist"
							+ "&p="+ResourceGetter.getString(ctx, "idPlateforme")
							+ "&av="+ResourceGetter.getString(ctx, "current_version"));

					if(homeConfigPlist != null && homeConfigPlist.length() > 0)
						jsonData.WriteHomeConfigPLIST(ctx, homeConfigPlist);

				}

				// User restore happens only when the CNUtilisateursActif resource flag is set.
				if(ResourceGetter.getBoolean(ctx, "CNUtilisateursActif")) {

					/* On charge l'utilisateur loggué précédemment, pour le mettre de côté
					 * et pour l'afficher à l'utilisateur même hors-ligne.
					 */
					UserManager userManager = UserManager.getInstance(ctx);
					if(userManager.wasUserLoggedIn()) {
						HashMap<String, String> userInfos = userManager.loadLoginAndPassword();
						if(userInfos != null) {
							String email = userInfos.get("login");
							String pwd = userInfos.get("password");
							String cookie = userInfos.get("cookie");
							// Automatic login needs all three stored values to be present and
							// non-empty; otherwise the session is not reopened.
							if(email != null && pwd != null && cookie != null && email.length() > 0 && pwd.length() > 0 && cookie.length() > 0) {
								userManager.sessionCookie = cookie;
								userManager.loginUser(email, pwd, true, new HashMap<String, String>(), new HashMap<String, String>());
							}
							// Offline, the previously logged-in user is loaded from storage so it
							// can still be shown; this happens whether or not the credentials were
							// complete.
							if(!isConnected)
								userManager.loadLoggedUser();
						}
					}

				}

				// The section list reloads whether or not the device is online.
				CnCore.getInstance(ctx).rechargerListeRubriques();

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// onPostExecute runs on the UI thread, so URI handling and its dialogs start from
				// there.
				initializationFinished();
			}

		};

		if(noInitialization)
			initializationFinished();
		else
			at.execute();
	}

	@Override
	protected void onStop() {
		super.onStop();
		hideProgressDialog();
	}

	@Override
	protected void onDestroy() {
		// Unregisters from the UpdateManager instance so that it stops notifying this destroyed
		// activity.
		UpdateManager.getInstance(UriHandler.this).deleteObserver(UriHandler.this);
		super.onDestroy();
	}

	private void initializationFinished() {

		// java.util.Observable ignores an observer that is already registered, so repeated starts
		// do not cause duplicate notifications.
		UpdateManager.getInstance(UriHandler.this).addObserver(UriHandler.this);

		Uri u = getIntent().getData();
		if(u != null) {
			currentUri = u;
			handleCurrentUri();
		}

	}

	private void showProgressDialog(String message) {
		// The dialog is created once and then reused; later calls only change its message.
		if(progressDialog == null)
			progressDialog = ProgressDialog.show(UriHandler.this, wrd.get(this, "wrd_veuillez_patienter"), message, true);
		else
			progressDialog.setMessage(message);
	}

	private void hideProgressDialog() {
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void handleCurrentUri() {
		if(currentUri != null) {
			List<String> pathSegments = currentUri.getPathSegments();
			if(pathSegments != null && ((pathSegments.size() > 3 && "M-J-I".equals(pathSegments.get(0))) || (pathSegments.size() == 3 && pathSegments.get(0).startsWith("VISI-")))) {

				HashMap<String, String> parsedURL = GameItineraryStep.parseGameItineraryStepURI(currentUri);
				if(parsedURL != null)
					launchItineraryStepValidation(parsedURL);

			}

			if(pathSegments != null && pathSegments.size() >= 1 && "list_objets_fiche".equals(pathSegments.get(0))) {
				/* Gestion des URL emails pour les listes de fiches... */

			}

		}
	}

	/**
	 * Cette méthode s'occupe de lancer toutes les activités nécessaires et de
	 * créer la pile d'activités correspondante pour que l'utilisateur se retrouve
	 * sur la fiche de l'étape validée, avec en dessous :
	 * accueil > compte > liste des jeux > fiche de la visite > jeu itinéraire
	 * @param parsedURL Hashmap de strings correspondant à l'URL parsée
	 */
	@SuppressWarnings("unchecked")
	private void launchItineraryStepValidation(HashMap<String, String> parsedURL) {
		// With the counter at 4, the fifth call returns without doing anything.
		if(launchAttemps > 3)
			return;
		else
			launchAttemps++;

		BDAccess db = new BDAccess(getApplicationContext());

		/* On anticipe un peu. */
		String idObjetVisite = parsedURL.get("idObjet");
		String uuidJeu = parsedURL.get("uuidJeu");
		String uuidEtape = parsedURL.get("uuidEtape");

		Game game = null;

		Objet objet = null;
		String idObjet = null;
		int idNumObjetVisite = Objet.getNumIdFromId(idObjetVisite);
		int numEtape = 0;
		boolean ok = true;
		boolean connected = ConnectivityWatcher.isConnected(this);

		// The first online attempt only launches the updates and leaves ok false. Validation then
		// resumes through update() when UpdateManager notifies that the check or the integration
		// is finished.
		if(connected && tryUpdate) {
			ok = false;
			showProgressDialog(wrd.get(this, "wrd_mise_a_jour_en_cours"));
			UpdateManager.getInstance(UriHandler.this).launchUpdateProcessWithUpdateCodeAndIdOnContext(UpdateManager.CNUpdateCode.FICHE, idObjetVisite, UriHandler.this, true);
			UpdateManager.getInstance(UriHandler.this).launchUpdateProcessWithUpdateCodeAndIdOnContext(UpdateManager.CNUpdateCode.MULTIMEDIA, String.format("%s,%s", idObjetVisite, Multimedia.Type.JEU.toString()), UriHandler.this, true);
			tryUpdate = false;
		} else {

				ArrayList<Game> listGame = new ArrayList<Game>();
				db.open();
				objet = db.getObjetByID(idObjetVisite);
				db.remplirListeJeux(idObjetVisite, listGame);
				db.close();

				// Only the visit's first game is considered.
				if(listGame.size() > 0)
					game = listGame.get(0);

			/* On checke si on a bien un Objet de type Visite. */
			if(ok && objet != null && objet instanceof Visite)
				ok = true;
			else
				ok = false;

			/* On vérifie si l'objet visite a bien un jeu et si c'est un jeu itinéraire. */
			if(ok && game != null && game instanceof GameItinerary)
				ok = true;
			else
				ok = false;

			/* On cherche l'étape grâce à son UUID. */
			GameItineraryStep currentGis = null;
			if(ok) {
				GameItinerary gi = (GameItinerary)game;

				// The game UUID from the URI must match that first game, otherwise an error is
				// shown.
				ok = gi.getUuid().equals(uuidJeu);
				if(ok) {

					/* On va bien chercher l'étape et on appelle une méthode afin de voir si les items de l'étape correspondent bien au code barre. */
					for(GameItineraryStep gis : gi.getSteps())
						if(gis.getUuid().equals(uuidEtape)) {
							currentGis = gis;
							break;
						}

					if(currentGis != null)
						ok = true;
					else
						ok = false;

					if(!ok) {
						handleError(null);
					} else {
						/* On vérifie le code barre s'il y en a un. */
						currentGis.checkAgainstURI(currentUri);

						db.open();
						// The step row links the visit's numeric id and the step id to the object
						// whose page becomes the last activity in the stack.
						Etape e = db.getEtapeById(idNumObjetVisite, currentGis.getIdEtape());
						db.close();

						if(e != null)
							ok = true;
						else
							ok = false;

						if(!ok) {
							handleError(null);
						} else {
							idObjet = e.getIdObjet();
						}

					}
				} else
					handleError(null);

			}

		}

		// Reached with ok true only from the local-database path; the observer is removed before
		// launching so that no further notification re-enters this method.
		if(ok && !uriLaunched) {
			uriLaunched = true;
			UpdateManager.getInstance(UriHandler.this).deleteObserver(UriHandler.this);

			HashMap<BDAccess.SearchEngineParameterKey, Object> params = new HashMap<BDAccess.SearchEngineParameterKey, Object>();
			// The game list screen receives the ids of every object that has a JEU multimedia,
			// ordered by name.
			params.put(BDAccess.SearchEngineParameterKey.ORDER, BDAccess.SQLOrderBy.NAME);
			params.put(BDAccess.SearchEngineParameterKey.WITH_MULTIMEDIA_TYPE, Multimedia.Type.JEU.toString());

			ArrayList<String> listeIds = new ArrayList<String>();
			db.open();
			db.remplirListeIdsObjets(listeIds, params);
			db.close();

			/* On construit la pile d'activités afin de placer l'activité finale dans l'arborescence normale
			 * de l'application, avec le bouton de "retour".
			 * On envoit directement à la fiche de l'étape correspondant au flashcode scanné.
			 */
			Intent homeIntent = new Intent(ResourceGetter.getString(this, "intent_action_return_to_home"));
			homeIntent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));
			Intent compteIntent = new Intent(ResourceGetter.getString(this, "intent_action_show_account_list"));
			compteIntent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));

			Intent listeJeuIntent = new Intent(ResourceGetter.getString(this, "intent_action_show_object_list"));
			listeJeuIntent.putExtra("idObjets", listeIds);
			listeJeuIntent.putExtra("backButtonText", wrd.get(this, "wrd_precedent"));
			listeJeuIntent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));

			Intent ficheVisiteIntent = new Intent(ResourceGetter.getString(this, "intent_action_show_object_details"));
			ficheVisiteIntent.putExtra("idObjet", idObjetVisite);
			ficheVisiteIntent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));

			Intent gameItineraryIntent = new Intent(ResourceGetter.getString(this, "intent_action_show_jeu_itineraire"));
			gameItineraryIntent.putExtra("idObjet", idObjet);
			gameItineraryIntent.putExtra("titleText", objet.getLibelle());
			gameItineraryIntent.putExtra("idJeu", game.getIdMultimedia());
			gameItineraryIntent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));

			Intent ficheIntent = new Intent(ResourceGetter.getString(this, "intent_action_show_object_details"));
			ficheIntent.putExtra("idObjet", idObjet);
			ficheIntent.putExtra("depuisLien", "");
			ficheIntent.putExtra("idVisite", idNumObjetVisite);
			ficheIntent.putExtra("isEtape", true);
			ficheIntent.putExtra("numeroEtape", numEtape);
			ficheIntent.putExtra("stepHasBeenValidated", true);

			// Intents are pushed in back-stack order: home, account, game list, visit details,
			// itinerary game, step details. The last one is what the user sees, and Back walks up
			// the chain.
			TaskStackBuilder tsb = TaskStackBuilder.create(this);

			// Intent categories are kept as a set, so adding the same category again here and in
			// finishWithRedirect leaves a single entry.
			tsb.addNextIntent(addThisCategoryToIntent(homeIntent));
			tsb.addNextIntent(addThisCategoryToIntent(compteIntent));
			tsb.addNextIntent(addThisCategoryToIntent(listeJeuIntent));
			tsb.addNextIntent(addThisCategoryToIntent(ficheVisiteIntent));
			tsb.addNextIntent(addThisCategoryToIntent(gameItineraryIntent));
			tsb.addNextIntent(addThisCategoryToIntent(ficheIntent));

			CnCore.track(CnTrackingCodes.EVENT_FLASH, String.format(CnTrackingCodes.ESPACE_LISTE_JEU, idObjetVisite, uuidJeu), String.format(CnTrackingCodes.ELEMENT_OBJET, idObjet));

			finishWithRedirect(tsb);
		}
	}

	private Intent addThisCategoryToIntent(Intent intent) {
		intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));
		return intent;
	}

	private void finishWithRedirect(TaskStackBuilder tsb) {
		hideProgressDialog();

		for(Intent i : tsb.getIntents())
			i.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));

		// The same start as tsb.startActivities() (the builder's intents, first one in a new task), through
		// the activity: Robolectric records an activity's starts, not a context's startActivitiesAsUser.
		startActivities(tsb.getIntents());
		// Resetting the counter lets a later instance of the flow start again from zero attempts.
		launchAttemps = 0;
		finish();
	}

	@Override
	public boolean updateManagerShouldDownloadUpdateCodeWithId(
			UpdateManager.CNUpdateCode updateCode, String ID) {
		// Every update offered for the FICHE and MULTIMEDIA requests is accepted for download.
		return true;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void update(Observable observable, Object data) {
		if(data instanceof HashMap<?, ?>) {
			HashMap hm = (HashMap)data;
			String notification =  UpdateManager.getStringForKeyInNotification(hm, "updateManagerNotificationInfoKeyNotification");
			boolean checkFinished = "updateManagerCheckFinishedNotification".equals(notification);
			boolean integFinished = "updateManagerIntegrationFinishedNotification".equals(notification);
			// Other notification kinds are ignored.
			if(checkFinished || integFinished) {
				Object error = hm.get("updateManagerNotificationInfoKeyError");
				if(error == null) {
					Boolean upToDate = UpdateManager.getBooleanForKeyInNotification(hm, "updateManagerNotificationInfoKeyIsUpToDate");
					// A finished check reruns handling only when everything is up to date; a
					// finished integration always reruns it, since the database has just changed.
					if((checkFinished && Boolean.TRUE.equals(upToDate)) || integFinished)
						handleCurrentUri();
				} else
					handleError(error);
			}
		}
	}

	private void handleError(Object error) {
		// Posted to the UI thread so the dialog can be built whichever thread calls this method.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// No dialog is shown once the activity is finishing, since it would be attached to
				// a closing window.
				if(UriHandler.this.isFinishing() == false) {
					hideProgressDialog();
					AlertDialog ad = new AlertDialog.Builder(UriHandler.this).create();
					ad.setMessage("Une erreur inconnue est survenue lors du chargement de l'URL");
					ad.setTitle(wrd.get(UriHandler.this, "wrd_erreur"));
					// This activity is the button's listener, so pressing OK runs onClick and
					// leaves for the home screen.
					ad.setButton(AlertDialog.BUTTON_NEUTRAL, wrd.get(UriHandler.this, "wrd_ok"), UriHandler.this);
					ad.show();
				}
			}
		});
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent i = new Intent(ResourceGetter.getString(this, "intent_action_return_to_home"));
		i.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));
		// setFlags replaces any existing flags; the later addFlags calls combine with them, so the
		// home screen is reached with the activities above it cleared.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_ACTIVITY_CLEAR_TASK exists from API level 11 onward, so it is added only on those
		// versions.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
		finish();
	}

}

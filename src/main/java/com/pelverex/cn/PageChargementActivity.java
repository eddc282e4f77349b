/*
 * Runs the loading screen: it prepares the local database, may show a loading ad, waits for server
 * updates and then opens the home screen. onCreate registers the activity with UpdateManager and
 * starts ApplicationInitializer, which checks connectivity and then either requests the loading-ad
 * update and three config files (online) or builds a controller for a stored ad (offline). update
 * receives both UpdateManager notifications and ad-controller events. The majEvmt, majProg and
 * majUser flags mark pending updates, and pubEnCours marks an ad being fetched or shown. The home
 * screen opens only through finishAndAfficheAccueilListePub, which runs once no flag is set and no
 * ad is in progress, called either from update or from PubHandler after an ad hides.
 */
package com.pelverex.cn;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelverex.cn.Publicite.PubliciteType;
import com.pelverex.cn.UpdateManager.CNEspacePublicite;
import com.pelverex.cn.UpdateManager.CNUpdateCode;
import com.pelverex.cn.UpdateManager.UpdateManagerController;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class PageChargementActivity extends CnActivity implements Observer, UpdateManagerController
{
	// Privates
	private ProgressDialog pd;
	/**
	 * Hidden while an ad is displayed, and made visible again when the ad hides or PubHandler
	 * runs.
	 */
	private ImageView imgvChargement;
	private JSONFileGetter jsonData;
	/**
	 * Created by ApplicationInitializer in the background; the up-to-date ad branch of update
	 * reads through this field, so it relies on the initializer having run first.
	 */
	private BDAccess db = null;
	/**
	 * True while the loading ad is being requested or displayed; while it is set, no progress
	 * dialog is shown and the home screen is not opened.
	 */
	private boolean pubEnCours = false;
    /**
     * Each of these three flags marks one pending UpdateManager update (CHARGEMENT, PROGRAMME,
     * UTILISATEUR); update clears them as their notifications arrive.
     */
    private boolean majEvmtEnCours = false;
    private boolean majProgEnCours = false;
    private boolean majUserEnCours = false;
	/**
	 * Makes afficheAccueil start the home intent at most once.
	 */
	private boolean accueilAffiche = false;
	/**
	 * Set on the first ad click; later clicks are ignored, and afficheAccueilListePub uses it to
	 * open the ad list after the home screen.
	 */
	private boolean pubCliquee = false;
	/**
	 * Stays null unless a stored ad exists for the "CHRG" space; it is built offline in the
	 * initializer or online in update.
	 */
	private PubliciteController publiciteController = null;
	private FrameLayout layPub = null;
	// Constantes
	public static final int DELAY_PUBLICITE = 4000;


	//// --- Accesseurs ---
	private boolean isMajEvmtEnCours() {
		return majEvmtEnCours;
	}
    private void setMajEvmtEnCours(boolean majEvmtEnCours) {
		this.majEvmtEnCours = majEvmtEnCours;
	}
	private boolean isPubEnCours() {
		return pubEnCours;
	}
    private void setMajProgEnCours(boolean majProgEnCours) {
        this.majProgEnCours = majProgEnCours;
    }
    private boolean isMajUserEnCours() {
        return majUserEnCours;
    }
    private void setMajUserEnCours(boolean majUserEnCours) {
        this.majUserEnCours = majUserEnCours;
    }
private boolean isMajProgEnCours() {
        return majProgEnCours;
    }


	// --- Méthodes ---

	protected void lancerUpdatePublicite()
	{
		// Set before the request so that setContentActualiseEvenementsProgrammes, run later in
		// onPostExecute, shows no progress dialog and update cannot open the home screen while the
		// ad is still pending.
		setPubEnCours(true);
        UpdateManager um = UpdateManager.getInstance(this);
		// The id comes from the CHARGEMENT space with an empty second argument; update and
		// updateManagerShouldDownloadUpdateCodeWithId rebuild it the same way so their ids match.
		String pubid = UpdateManager.getIdForEspacePublicite(CNEspacePublicite.CHARGEMENT, "");
        um.launchUpdateProcessWithUpdateCodeAndIdOnContext(CNUpdateCode.ESPACE_PUBLICITE, pubid, this, false);
	}
	// /!\ Appelée en contexte asynchrone
	private void setPubEnCours(boolean pubEnCours)
	{
		this.pubEnCours = pubEnCours;
	}

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		// Pour conserver l'écran allumé

		CookieSyncManager.createInstance(getApplicationContext());

        // Initialisation de CnCore
        CnCore.getInstance(getApplicationContext());  // Pas besoin de récupérer la référence à l'objet créé ici
        CnCore.startTrackingSession();         // Démarrage du tracking de session

        // Initialisation de UpdateManager et binding des notifications
        UpdateManager um = UpdateManager.getInstance(this);
        if (um == null){ um = UpdateManager.getInstance(this); }
        // Registered before the initializer starts, so notifications from updates it launches
        // reach update.
        um.addObserver(this);

		// Must come before setContentView, which getLayoutElements calls; Android rejects window
		// features requested after the content is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		getLayoutElements();


		// Initialisation / Mise à jour de la BDD
		ApplicationInitializer asynctask = new ApplicationInitializer();
		// Database setup and network checks run off the UI thread; doInBackground ignores the ""
		// argument.
		asynctask.execute("");
	}

    @Override
	protected void onStop() {
		super.onStop();
	}

    @Override
	protected void onDestroy() {
		UpdateManager.getInstance(this).deleteObserver(this);
		super.onDestroy();
	}

	private void getLayoutElements()
	{
		setContentView(R.layout.chargement);
		imgvChargement = (ImageView) findViewById(R.id.imgvChargement);
        layPub = (FrameLayout) findViewById(R.id.layPub);
	}

	/**
	 * Synchronized like update, so a notification delivered from another thread waits until every
	 * flag for this round is set; otherwise an early CHARGEMENT result could see all flags clear
	 * and open the home screen too soon.
	 */
	public synchronized void setContentActualiseEvenementsProgrammes()
	{
        this.setMajEvmtEnCours(true);
        UpdateManager um = UpdateManager.getInstance(this);
        um.launchUpdateProcessWithUpdateCodeAndIdOnContext(CNUpdateCode.CHARGEMENT, "", this, false);

        // PROGRAMME is fetched only when the CNUtilisateursActif resource is true; UTILISATEUR
        // also needs a connection and a logged-in user, whose loginEmail serves as the update id.
        if (ResourceGetter.getBoolean(this, "CNUtilisateursActif")){
            this.setMajProgEnCours(true);
            um.launchUpdateProcessWithUpdateCodeAndIdOnContext(CNUpdateCode.PROGRAMME, "", this, false);

            CnCore cnCore = CnCore.getInstance(this);
            if (cnCore.isConnected() && UserManager.getInstance(this).isLoggedIn()){
                this.setMajUserEnCours(true);
                um.launchUpdateProcessWithUpdateCodeAndIdOnContext(CNUpdateCode.UTILISATEUR, UserManager.getInstance(this).loginEmail, this, false);
            }
        }
        
        // While an ad is pending or shown, no dialog is shown here; PubHandler shows one after the
        // ad hides if updates are still pending.
        if (!isPubEnCours() && !isFinishing()){
        	pd = ProgressDialog.show(this, "", wrd.get(this, "wrd_actualisation_des_evenements_en_cours"), true);
        }
	}

    @Override
    public boolean updateManagerShouldDownloadUpdateCodeWithId(CNUpdateCode updateCode, String ID)
    {
        Log.i("CNUpdateManager", "updateManagerShouldDownloadUpdateCodeWithId");

        // Seuls les codes de chargement et la publicité de chargement sont téléchargés
        boolean ret = (updateCode == CNUpdateCode.CHARGEMENT || updateCode == CNUpdateCode.PROGRAMME || updateCode == CNUpdateCode.UTILISATEUR);
        String pubid = UpdateManager.getIdForEspacePublicite(CNEspacePublicite.CHARGEMENT, "");
        if (updateCode == CNUpdateCode.ESPACE_PUBLICITE && pubid.equals(ID)){ ret = true; }

        return ret;
    }

    @Override
    public synchronized void update(Observable observable, Object data)
    {
        if (!isFinishing()){
            // Final copy, so that the anonymous Runnables below can capture it.
            final FrameLayout layPub2 = layPub;

            if (observable == publiciteController)
            {
                // Displayed: keeps pubEnCours set, hides the loading image on the UI thread, and
                // tracks the display with the ad id formatted into ELEMENT_PUB.
                if (PubliciteController.PubliciteControllerChange.PUBLICITE_AFFICHEE.equals(data))
                {
                    setPubEnCours(true);
                	final ImageView img = imgvChargement;
                    runOnUiThread(new Runnable() {
						@Override
        				public void run() {
                           	img.setVisibility(View.GONE);
                    	}
                    });

                    // Affichage d'une publicité de chargement
                    String from = CnTrackingCodes.ESPACE_CHARGEMENT;
                    String on = String.format(CnTrackingCodes.ELEMENT_PUB, String.valueOf(publiciteController.getPublicite().getIdPub()));
                    CnCore.track(CnTrackingCodes.EVENT_AFFICHE, from, on);
                }
                else if (PubliciteController.PubliciteControllerChange.PUBLICITE_MASQUEE.equals(data))
                {
                    // Hidden: clears pubEnCours, then PubHandler either shows the progress dialog
                    // or proceeds to the home screen.
                    setPubEnCours(false);
                	final ImageView img = imgvChargement;
                    runOnUiThread(new Runnable() {
						@Override
        				public void run() {
                           	img.setVisibility(View.VISIBLE);
                           	new PubHandler(PageChargementActivity.this).sendEmptyMessage(0);
                    	}
                    });
                }
                else if (PubliciteController.PubliciteControllerChange.PUBLICITE_CLIQUEE.equals(data))
                {
                    // Only the first click is handled. An image ad is darkened with translucent
                    // black drawn SRC_ATOP, and the layout is invalidated so it redraws with the
                    // filter.
                    if (!isPubCliquee())
                    {
                        setPubCliquee(true);
                        final Publicite p = publiciteController.getPublicite();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                if (p.getType() == PubliciteType.PUBLICITE_IMAGE) {
                    		        ((PubliciteImage)p).getDrawable().setColorFilter(Color.argb(150, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
                                }
                    		    layPub2.invalidate();
                            }
                    	});
                        
                        // Clic sur une publicité de chargement
                        String from = CnTrackingCodes.ESPACE_CHARGEMENT;
                        String on = String.format(CnTrackingCodes.ELEMENT_PUB, String.valueOf(publiciteController.getPublicite().getIdPub()));
                        CnCore.track(CnTrackingCodes.EVENT_CLIC, from, on);
                    }
                }
            }
            else if (data instanceof HashMap<?, ?>)
            {
                HashMap<?, ?> hm = (HashMap<?, ?>) data;

                String pubid = UpdateManager.getIdForEspacePublicite(CNEspacePublicite.CHARGEMENT, "");
                // A loading-ad notification is recognised by both its update code and the loading
                // space id.
                if (hm.containsKey("updateManagerNotificationInfoKeyUpdateCode") && hm.get("updateManagerNotificationInfoKeyUpdateCode").equals(CNUpdateCode.ESPACE_PUBLICITE) &&
                        hm.containsKey("updateManagerNotificationInfoKeyID") && hm.get("updateManagerNotificationInfoKeyID").equals(pubid))
                {
                    // Integration finished means new ad data was written, so the ad is read fresh
                    // from the database through a new BDAccess; this read does not take the lock
                    // used in the up-to-date branch.
                    if (hm.get("updateManagerNotificationInfoKeyNotification").equals("updateManagerIntegrationFinishedNotification"))
                    {
                        Log.i("CNUpdateManager", "CN : " + hm.get("updateManagerNotificationInfoKeyNotification") + " - Mise à jour pub chargement terminée");
                        BDAccess db = new BDAccess(this);
                        db.openDbPub();
                        Publicite publicite = db.getPublicitePourEspace("CHRG");
                        db.closeDbPub();
                        // The controller is built here, but configured and displayed on the UI
                        // thread; with no ad, PubHandler moves straight on.
                        if (publicite != null)
                        {
                            publiciteController = new PubliciteController(publicite, layPub2, this);
                            final PubliciteController pc = publiciteController;
                            runOnUiThread(new Runnable() {
                				@Override
                                public void run() {
                                    pc.setDelay(PageChargementActivity.DELAY_PUBLICITE);
                                    pc.setClickActionDisabled(true);
                                    pc.addObserver(PageChargementActivity.this);
                                    pc.afficherPublicite();
                                    setPubEnCours(true);
                            	}
                            });
                        }
                        else
                        {
                            setPubEnCours(false);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new PubHandler(PageChargementActivity.this).sendEmptyMessage(0);
                                }
                            });
                        }
                    }
                    else if (hm.containsKey("updateManagerNotificationInfoKeyIsUpToDate") && hm.get("updateManagerNotificationInfoKeyIsUpToDate").equals(true))
                    {
                        Log.i("CNUpdateManager", "CN : " + hm.get("updateManagerNotificationInfoKeyNotification") + " - Mise à jour pub chargement non nécessaire");
                        Publicite publicite;
                        synchronized (BDAccess.getDbPubPath()) {
                            db.openDbPub();
                            publicite = db.getPublicitePourEspace("CHRG");
                            db.closeDbPub();
                        }
                        if (publicite != null)
                        {
                            publiciteController = new PubliciteController(publicite, layPub2, this);
                            final PubliciteController pc = publiciteController;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    pc.setDelay(PageChargementActivity.DELAY_PUBLICITE);
                                    pc.setClickActionDisabled(true);
                                    pc.addObserver(PageChargementActivity.this);
                                    pc.afficherPublicite();
                                    setPubEnCours(true);
                                }
                            });
                        }
                        else
                        {
                            setPubEnCours(false);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new PubHandler(PageChargementActivity.this).sendEmptyMessage(0);
                                }
                            });
                        }
                    }
                    else
                    {
                        // Any other ad notification is only logged and leaves pubEnCours
                        // unchanged.
                        Log.i("CNUpdateManager", "CN : " + hm.get("updateManagerNotificationInfoKeyNotification") + " - Mise à jour pub chargement : " + hm.toString());
                    }
                }
                else if ((hm.containsKey("updateManagerNotificationInfoKeyUpdateCode") &&
                        (hm.get("updateManagerNotificationInfoKeyUpdateCode").equals(CNUpdateCode.CHARGEMENT) ||
                         hm.get("updateManagerNotificationInfoKeyUpdateCode").equals(CNUpdateCode.PROGRAMME) ||
                         hm.get("updateManagerNotificationInfoKeyUpdateCode").equals(CNUpdateCode.UTILISATEUR)) &&
                        hm.get("updateManagerNotificationInfoKeyNotification").equals("updateManagerCheckFinishedNotification")) ||
                        hm.get("updateManagerNotificationInfoKeyNotification").equals("updateManagerIntegrationFinishedNotification"))
                {
                    Log.i("CNUpdateManager", "CN : " + hm.get("updateManagerNotificationInfoKeyNotification") + " - Mise à jour chargement terminée");
                    // An error is logged, but flag handling continues.
                    if (hm.get("updateManagerNotificationInfoKeyError") != null)
                    {
                        Log.e("CNUpdateManager", (String) hm.get("updateManagerNotificationInfoKeyError"));
                    }

                    // When the key is absent, upToDate defaults to true, so a check-finished
                    // notification without it counts as done.
                    boolean upToDate = true;
                    if (hm.get("updateManagerNotificationInfoKeyIsUpToDate") != null){
                        upToDate = (Boolean) hm.get("updateManagerNotificationInfoKeyIsUpToDate");
                    }

                    // A check that found updates needed (upToDate false) leaves its flag set and
                    // waits for the integration-finished notification.
                    if (upToDate || hm.get("updateManagerNotificationInfoKeyNotification").equals("updateManagerIntegrationFinishedNotification"))
                    {
                        if (hm.get("updateManagerNotificationInfoKeyUpdateCode").equals(CNUpdateCode.PROGRAMME)){
                            setMajProgEnCours(false);
                            Log.i("CNUpdateManager", "Mise à jour des programmes terminée");
                        }
                        else if (hm.get("updateManagerNotificationInfoKeyUpdateCode").equals(CNUpdateCode.CHARGEMENT)){
                            setMajEvmtEnCours(false);
                            Log.i("CNUpdateManager", "Mise à jour des évènements terminée");
                        }
                        else if (hm.get("updateManagerNotificationInfoKeyUpdateCode").equals(CNUpdateCode.UTILISATEUR)){
                            // Local changes are uploaded only when user data was already up to
                            // date; after an integration, the flag is simply cleared.
                            if (upToDate){
                                // Envoi des éventuelles modifications au serveur
                                Log.i("CNUpdateManager", "Mise à jour utilisateur non nécessaire, envoi des éventuelles modifs");
                                UpdateUploader uu = new UpdateUploader(this);
                                uu.sendModifications();
                            }
                            setMajUserEnCours(false);
                            Log.i("CNUpdateManager", "Mise à jour utilisateur terminée");
                        }

                        // For example, online with users active and logged in, three flags are
                        // set; the home screen opens only after the third one clears, and only if
                        // no ad is in progress, otherwise PubHandler continues once the ad hides.
                        if (!isMajEvmtEnCours() && !isMajProgEnCours() && !isMajUserEnCours()){
                            if (!isPubEnCours() && !isFinishing())
                            {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        PageChargementActivity.this.finishAndAfficheAccueilListePub();
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
    }

    protected void finishAndAfficheAccueilListePub()
    {
        InitializationFinisherTask finisher = new InitializationFinisherTask();
        finisher.execute();
    }
    protected class InitializationFinisherTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            // Chargement de la liste des rubriques en tâche de fond
            CnCore cnCore = CnCore.getInstance(PageChargementActivity.this);
            // The rubrique list is reloaded off the UI thread before the home screen appears.
            cnCore.rechargerListeRubriques();
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // onPostExecute runs on the UI thread, as the dialog and intent calls need.
            PageChargementActivity.this.afficheAccueilListePub();
        }
    }
    private void afficheAccueilListePub()
    {
        // pd stays null when no dialog was ever shown, for example while an ad was displayed.
        if (pd != null){
            pd.dismiss();
        }

        afficheAccueil();
        // After a click, the ad list is opened 20 ms after the home intent is started, through a
        // Handler on this thread.
        if (isPubCliquee())
        {
            // Affichage différé de la liste des publicités
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PageChargementActivity.this.afficheListePub();
                }
            }, 20);
        }
        // Stops observing so that later notifications do not reach this finishing activity;
        // onDestroy deletes it again.
        UpdateManager.getInstance(this).deleteObserver(this);
        finish();
    }
    private void afficheListePub(){
        System.out.println("Affiche liste pub");
        // The click action is enabled and this activity stops observing before simulateClick, so
        // the simulated click performs the ad's action and any change it reports no longer reaches
        // update.
        publiciteController.setClickActionDisabled(false);
        publiciteController.deleteObserver(this);
        publiciteController.simulateClick();
    }
    private void afficheAccueil()
    {
        if (!accueilAffiche)
        {
        	accueilAffiche = true;
        	Log.d("PageChargementActivity", "Affiche accueil");
            // Action and category come from resources; SINGLE_TOP with CLEAR_TOP reuses an
            // existing home instance and removes the activities above it.
            Intent intent = new Intent(ResourceGetter.getString(PageChargementActivity.this, "intent_action_return_to_home"));
			intent.addCategory(ResourceGetter.getString(PageChargementActivity.this, "intent_filter_app_category"));
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
        }
    }
    /**
     * Static handler holding an explicit reference to the activity; each instance here is created
     * on the UI thread, so handleMessage runs there too.
     */
    private static class PubHandler extends Handler
    {
        PageChargementActivity outerClass = null;
        
        public PubHandler(PageChargementActivity context){
        	super();
            outerClass = context;
        }

        @Override
        public void handleMessage(Message msg)
        {
            if (outerClass != null)
            {
                // pubEnCours is cleared first, so the flag check below and any later update call
                // treat the ad as finished.
                outerClass.setPubEnCours(false);
                if (!outerClass.isFinishing())
                {
                    // With updates still pending, only the dialog is shown and update opens the
                    // home screen later; with none pending, it proceeds now.
                    if (outerClass.isMajEvmtEnCours() || outerClass.isMajProgEnCours() || outerClass.isMajUserEnCours())
                    {
                        outerClass.runOnUiThread(new Runnable() {
							@Override
	        				public void run() {
                                outerClass.pd = ProgressDialog.show(outerClass, "", wrd.get(outerClass, "wrd_actualisation_des_evenements_en_cours"), true);
	                    	}
                        });
                    }
                    else
                    {
                        outerClass.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                outerClass.finishAndAfficheAccueilListePub();
                            }
                        });
                    }
                }

                // The loading image is made visible even when the activity is finishing.
                outerClass.imgvChargement.setVisibility(View.VISIBLE);
            }
        }
    }
    private void setPubCliquee(boolean valeur){
    	pubCliquee = valeur;
    }
    private boolean isPubCliquee(){
    	return pubCliquee;
    }





    /**
     * Prepares the app in the background, then in onPostExecute either shows the stored ad, starts
     * the data updates, or moves on.
     */
    private class ApplicationInitializer extends AsyncTask<String, Integer, Boolean>
    {
    	@Override
    	protected Boolean doInBackground(String... arg)
        {
            PageChargementActivity ctx = PageChargementActivity.this;

    		// Création de la BDD
    		ctx.db = new BDAccess(PageChargementActivity.this);
    		// Creates or migrates the database before anything reads it.
    		ctx.db.updateDataBaseIfNeeded();

            // Création de l'objet JSONFileGetter
            ctx.jsonData = new JSONFileGetter(PageChargementActivity.this);

    		// Connexion ou pas
    		ConnectivityWatcher cw = ConnectivityWatcher.getInstance(PageChargementActivity.this.getApplicationContext());
    		boolean isConnected = cw.isConnected();
            // The connection state is stored in CnCore; onPostExecute and
            // setContentActualiseEvenementsProgrammes read it back from there.
            CnCore.getInstance(PageChargementActivity.this).setConnected(isConnected);

    		// Préparation de la publicité de chargement
    		if (isConnected)
    		{
                // Tâche qui va chercher le JSON des crédits et de la version
                new MiscConfigFileDownload().execute("cn.json");

                // Tâche qui va chercher le plist des boutons de l'accueil
                new MiscConfigFileDownload().execute("home-buttons.plist");

                // Tâche qui va chercher le plist de configuration de l'accueil
                new MiscConfigFileDownload().execute("home-config.plist");

                // Tâche qui demande la Publicité Chargement à jour
                ctx.lancerUpdatePublicite();
    		}
            else
    		{
    			Publicite publicite;
                // Synchronizes on the object returned by getDbPubPath, as the up-to-date branch of
                // update does, so the two ad reads cannot overlap.
                synchronized (BDAccess.getDbPubPath()) {
                    ctx.db.openDbPub();
                    publicite = ctx.db.getPublicitePourEspace("CHRG");
                    ctx.db.closeDbPub();
                }

                if (publicite != null)
        		{
        			// Built in the background, but afficherPublicite is deferred to onPostExecute
        			// on the UI thread.
        			publiciteController = new PubliciteController(publicite, layPub, PageChargementActivity.this);
        			publiciteController.setDelay(DELAY_PUBLICITE);
		            publiciteController.setClickActionDisabled(true);
        			publiciteController.addObserver(ctx);
        			setPubEnCours(true);
        		}
    		}

            // Initialisation de UserManager
            if (ResourceGetter.getBoolean(PageChargementActivity.this, "CNUtilisateursActif")){
                // The instance is created only when the users feature is on.
                UserManager.getInstance(PageChargementActivity.this.getApplicationContext());
            }


    		return null;
    	}

    	@Override
        protected void onPostExecute(Boolean result)
        {
    		// Affichage de la publicité de chargement à l'écran
    		// Online, the ad's update notification shows it (it may come before or after this).
    		if (publiciteController != null && !CnCore.getInstance(PageChargementActivity.this).isConnected())
            {
    			publiciteController.afficherPublicite();
    		}

    		// Mj des données JSON
    		if (CnCore.getInstance(PageChargementActivity.this).isConnected())
            {
    			// Online, the data updates start here; pubEnCours was already set by
    			// lancerUpdatePublicite.
    			setContentActualiseEvenementsProgrammes();
    		}
            else if (publiciteController == null)
            {
                // Offline no update flag is set, so PubHandler goes straight on to the home
                // screen. With a stored ad, PubHandler runs when the ad hides.
                new PubHandler(PageChargementActivity.this).sendEmptyMessage(0);
    		}
        }
	}

    /**
     * Downloads one config file per execution; the file name is the first argument, and the
     * content is stored through JSONFileGetter.
     */
    private class MiscConfigFileDownload extends AsyncTask<String, Integer, String>
    {
        @Override
        protected String doInBackground(String... arg)
        {
            Context ctx = PageChargementActivity.this;
            // The URL is a resource template filled with the application id and database version.
            String cnUpdateURL = ResourceGetter.getString(ctx, "CNUpdateURL", ResourceGetter.getInteger(ctx, "idApplication"), ResourceGetter.getString(ctx, "versionBdd"));
   
            JSONFileGetter jsonData = new JSONFileGetter(PageChargementActivity.this);
            // The full address is the template followed by the file name, then "&p=" with the
            // platform id and "&av=" with the current app version.
            String ret = jsonData.getHttp(cnUpdateURL + arg[0] + "&p=" + ResourceGetter.getString(ctx, "idPlateforme") + "&av=" + ResourceGetter.getString(ctx, "current_version"));
   
            // cn.json is passed on unchecked (JSONFileGetter keeps the stored file when nothing
            // came back); the plists are written only when non-empty.
            if ("cn.json".equals(arg[0])){
                jsonData.WriteCreditsVersion(ctx, "cn", ret);
            }
            else if ("home-buttons.plist".equals(arg[0]) && !TextUtils.isEmpty(ret))
            {
                jsonData.WriteHomeButtonsPLIST(ctx, ret);
            }
            else if ("home-config.plist".equals(arg[0]) && !TextUtils.isEmpty(ret))
            {
                jsonData.WriteHomeConfigPLIST(ctx, ret);
            }
             
            return ret;
        }
    }
}

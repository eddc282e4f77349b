/*
 * Runs the update screen for two contents: the guide, addressed to the update manager as FULL with
 * an empty id, and the slideshow, addressed as FULL with the image type id "I". On creation it
 * shows the connection state, registers itself as observer of UpdateManager and, if CnCore reports
 * a connection, starts a check for each content. Button clicks set a per-content flag and relaunch
 * the process, and the manager reads those flags back through
 * updateManagerShouldDownloadUpdateCodeWithId. Check-finished and integration-finished
 * notifications arrive through update(), which posts button, dialog and date changes to the UI
 * thread. The observer is removed by the back button and in onDestroy.
 */
package com.pelverex.cn;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class MiseAJourActivity extends CnActivity implements View.OnClickListener, Observer, UpdateManager.UpdateManagerController
{
	protected Button btnGuide;
	protected Button btnDiaporama;
	protected Button btnRetour;
	protected TextView txtState;
	protected TextView txtMajDiapos;
	protected TextView txtMajGuide;
	/**
	 * Progress dialog from the last download click; it is dismissed when that download fails or
	 * its integration finishes.
	 */
	protected ProgressDialog pd = null;
	

	/**
	 * Set on a guide click, read by updateManagerShouldDownloadUpdateCodeWithId, and cleared when
	 * the launch is refused, when the guide fails or when any integration finishes.
	 */
	protected boolean shouldDownloadGuide = false;
	protected boolean shouldDownloadDiapo = false;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.miseajour);
		
	    // On recupere les composants visuels de lécran
	    btnGuide		= (Button) findViewById(R.id.btnMajGuide);
	    btnDiaporama	= (Button) findViewById(R.id.btnMajDiaporama);
	    btnRetour		= (Button) findViewById(R.id.btnRetour);
	    txtState		= (TextView) findViewById(R.id.txtState);
	    txtMajGuide		= (TextView) findViewById(R.id.txtMajGuide);
	    txtMajDiapos 	= (TextView) findViewById(R.id.txtMajDiapo);
		
		// On teste la connectivité
		boolean networkAvailable = CnCore.getInstance(this).isConnected();
		// Negative when there is no active network, otherwise a ConnectivityManager type constant.
		int wifiOrMobileNetworkAvailable = this.isNetworkOrWifiAvailable();
		
		// The "no connection" state needs both tests to fail, so an active network with CnCore
		// reporting no connection still keeps the buttons enabled.
		if(!networkAvailable && wifiOrMobileNetworkAvailable == -1) {
			this.txtState.setText(wrd.get(this, "wrd_aucune_connexion_disponible"));
			this.btnGuide.setEnabled(false);
			this.btnDiaporama.setEnabled(false);
		}
		else if(wifiOrMobileNetworkAvailable == ConnectivityManager.TYPE_MOBILE){
			// Mobile data gets a warning about the operator network, while Wi-Fi or any other type
			// clears the state text.
			this.txtState.setText(wrd.get(this, "wrd_application_utilise_reseau_operateur"));
		}
		else
			this.txtState.setText("");
	    
	    // On enregistre l'observer sur l'Update Manager
		UpdateManager.getInstance(this).addObserver(this);	
		// The buttons show "searching" until a check-finished notification sets their final text.
		if(networkAvailable) {
		    this.btnDiaporama.setText(wrd.get(this, "wrd_recherche_en_cours"));
		    this.btnGuide.setText(wrd.get(this, "wrd_recherche_en_cours"));
		    
		    // On cherche si des mises à jour sont disponibles
	    	UpdateManager.getInstance(this).launchUpdateProcessWithUpdateCodeAndIdOnContext(UpdateManager.CNUpdateCode.FULL, "", this, true);
	    	// Multimedia.Type.IMAGE.toString() returns "I", the id that
	    	// updateManagerShouldDownloadUpdateCodeWithId and update() use to tell the slideshow
	    	// apart.
	    	UpdateManager.getInstance(this).launchUpdateProcessWithUpdateCodeAndIdOnContext(UpdateManager.CNUpdateCode.FULL, Multimedia.Type.IMAGE.toString(), this, true);
		}
		
		// Runs whatever the network state, so the stored last-update dates are always shown.
		this.refreshUI();
	}
	
	  
	// Listener button
	public void onClick(View v) {
		UpdateManager um = UpdateManager.getInstance(this);
		if(v == this.btnGuide)
		{
			// The flag is raised before the launch because the manager asks
			// updateManagerShouldDownloadUpdateCodeWithId whether to download, and the flag
			// supplies that answer.
			this.shouldDownloadGuide = true;
			// A false return means the process was not started, so no dialog is shown and the flag
			// is lowered again.
			if(um.launchUpdateProcessWithUpdateCodeAndIdOnContext(UpdateManager.CNUpdateCode.FULL, "", this, true))
				this.pd = ProgressDialog.show(this, "", wrd.get(this, "wrd_mise_a_jour_en_cours"), true);
			else
				this.shouldDownloadGuide = false;
		}
		else if(v == this.btnDiaporama)
		{
			this.shouldDownloadDiapo = true;
			if(um.launchUpdateProcessWithUpdateCodeAndIdOnContext(UpdateManager.CNUpdateCode.FULL, Multimedia.Type.IMAGE.toString(), this, true))
				this.pd = ProgressDialog.show(this, "", wrd.get(this, "wrd_mise_a_jour_en_cours"), true);
			else
				this.shouldDownloadDiapo = false;
		}
		else if(v == this.btnRetour)
		{
			//On desenregistre l'observer
			if(um != null)
				um.deleteObserver(this);
			this.finish();
			// Called after finish() so the screen leaves with a top-to-bottom slide.
			this.overridePendingTransition(R.anim.slide_top_to_bottom, R.anim.hold);
		}
	}
	
	/**
	 * Checks if the network or a Wi-Fi connection is available.
	 * @return -1 if there is no connectivity, otherwise the type of the active network (e.g. ConnectivityManager.TYPE_MOBILE or ConnectivityManager.TYPE_WIFI).
	 */
	public int isNetworkOrWifiAvailable() {
		// -1 stays when the connectivity service or the active network is missing, since the real
		// type constants are never negative.
		int ret = -1;
		ConnectivityManager connMgr = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connMgr != null) {
			NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
			if(activeNetwork != null)
				ret = activeNetwork.getType();
		}
		return ret;
	}
	
	
	public boolean updateManagerShouldDownloadUpdateCodeWithId(UpdateManager.CNUpdateCode updateCode, String ID) {
		Log.i("CNUpdateManager", "updateManagerShouldDownloadUpdateCodeWithId");
		// With FULL, an id of "I" answers for the slideshow and an empty id for the guide, and any
		// other pair returns false, so nothing is downloaded unless its button was clicked.
		if((ID.equals("I") && (updateCode == UpdateManager.CNUpdateCode.FULL)))
		{
			return this.shouldDownloadDiapo;
		}
		else if((ID.equals("") && (updateCode == UpdateManager.CNUpdateCode.FULL)))
		{
			return this.shouldDownloadGuide;
		}
		return false;
	}
	
	/* Implementation de l'Observer */
	public void update(Observable observable, final Object data) {
		final MiseAJourActivity currentContext = this;
			
		// Data other than a HashMap, and notification names other than the two finished ones, are
		// ignored and do not refresh the screen.
		if(data instanceof HashMap<?,?>) {		
			HashMap<?,?> hm = (HashMap<?,?>)data;
			if(hm.get("updateManagerNotificationInfoKeyNotification").equals("updateManagerCheckFinishedNotification")
				|| hm.get("updateManagerNotificationInfoKeyNotification").equals("updateManagerIntegrationFinishedNotification")) {
				// On a terminé soit une vérification, soit une intégration
				Log.i("CNUpdateManager", "CN : " + hm.get("updateManagerNotificationInfoKeyNotification") + " - terminé");
				
				if(hm.get("updateManagerNotificationInfoKeyError") != null) {
					// Une erreur a eu lieu
					Log.e("CNUpdateManager", (String)hm.get("updateManagerNotificationInfoKeyError"));
					// Copied to a local so the runnable dismisses the dialog that existed when the
					// error arrived.
					// FULL with the empty id is the guide; any other pair falls to the slideshow
					// button.
					final boolean isGuide = ((UpdateManager.CNUpdateCode)hm.get("updateManagerNotificationInfoKeyUpdateCode") == UpdateManager.CNUpdateCode.FULL
							&& ((String)hm.get("updateManagerNotificationInfoKeyID")).equals(""));
					// For example, a FULL error with id "I" disables the slideshow button and
					// dismisses the dialog only if a slideshow download was requested.
					final Button btn = isGuide ? this.btnGuide : this.btnDiaporama;
					final ProgressDialog pd = (isGuide ? this.shouldDownloadGuide : this.shouldDownloadDiapo) ? this.pd : null;
					
					this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							btn.setEnabled(false);
	            			btn.setText(wrd.get(MiseAJourActivity.this, "wrd_telecharger"));				
	            			btn.setTextColor(Color.rgb(190, 190, 190));
	            			if(pd != null) {
	            				pd.dismiss();
	            			}
						}});				
					// Only the flag for the failing content is reset.
					if(isGuide)
						this.shouldDownloadGuide = false;
					else
						this.shouldDownloadDiapo = false;
				}
				else if(hm.get("updateManagerNotificationInfoKeyNotification").equals("updateManagerIntegrationFinishedNotification")) {
					// On a terminé une intégration
					// On recharge la liste des rubriques
					CnCore.getInstance(this).rechargerListeRubriques();
					// Both flags are cleared after any integration, because the checks relaunched
					// below start without a pending download.
					this.shouldDownloadDiapo = false;
					this.shouldDownloadGuide = false;
					
					// Et on cache le progresssdialog
            		if(this.pd != null)
            		{
            			// The dialog is copied into a final local so the runnable can reach it,
            			// since an anonymous class cannot capture a field that may change.
            			final ProgressDialog dialog = this.pd;
            			this.runOnUiThread(new Runnable() {
							
							public void run() {
								 Toast.makeText(currentContext, wrd.get(currentContext, "wrd_mise_a_jour_terminee"), Toast.LENGTH_SHORT).show();
								 dialog.dismiss();
							}
						});
            		}
            		
            		// On relance la vérification des mises à jour
					UpdateManager.getInstance(this).launchUpdateProcessWithUpdateCodeAndIdOnContext(UpdateManager.CNUpdateCode.FULL, "", this);
					// These rechecks set each button to "up to date" or "download" for the newly
					// integrated content.
					UpdateManager.getInstance(this).launchUpdateProcessWithUpdateCodeAndIdOnContext(UpdateManager.CNUpdateCode.FULL, Multimedia.Type.IMAGE.toString(), this);
				}
				else if(hm.get("updateManagerNotificationInfoKeyNotification").equals("updateManagerCheckFinishedNotification")) {
					// On a terminé une vérification
					final boolean isUpToDate = ((Boolean)hm.get("updateManagerNotificationInfoKeyIsUpToDate")).booleanValue();
					final UpdateManager.CNUpdateCode updateCode = (UpdateManager.CNUpdateCode) hm.get("updateManagerNotificationInfoKeyUpdateCode");
					final String updateId = (String)hm.get("updateManagerNotificationInfoKeyID");
					final Button btnG = this.btnGuide;
					final Button btnD = this.btnDiaporama;
					
					// UI changes go through runOnUiThread because the notification may come from a
					// thread other than the main one.
					this.runOnUiThread(new Runnable() {
						public void run() {
	            		if(isUpToDate) {
	            			String wrdAJour = wrd.get(MiseAJourActivity.this, "wrd_contenu_a_jour");
	            			// Written as "".equals(updateId) so a null id does not throw and falls
	            			// to the slideshow button.
	            			if((updateCode == UpdateManager.CNUpdateCode.FULL) && "".equals(updateId)) {
	            				btnG.setEnabled(false);
	            				btnG.setText(wrdAJour);
	            			}
	            			
	            			else {
	            				btnD.setEnabled(false);
	            				btnD.setText(wrdAJour);
	            			}
	            		}
	            		else { // Contenu pas à jour
	            			String wrdTel = wrd.get(MiseAJourActivity.this, "wrd_telecharger");	            			
	            			if((updateCode == UpdateManager.CNUpdateCode.FULL) && "".equals(updateId)) {
	            				// Content that is not up to date gets an enabled download button,
	            				// and up-to-date content gets a disabled one.
	            				btnG.setEnabled(true);
	            				btnG.setText(wrdTel);
	            			}	            			
	            			else {
	            				btnD.setEnabled(true);
	            				btnD.setText(wrdTel);
	            			}
	            		}
					}
	            	});
				}
				// The dates are refreshed after every finished check, integration or error.
				this.runOnUiThread(new Runnable() {
					public void run() {
						// On rafraichit l'interface
						MiseAJourActivity.this.refreshUI();
					}
				});
			}
		}		
	}
	
	/**
	 * Updates the user interface of the activity: displays the dates of the latest updates.
	 */
	protected void refreshUI() {
		// On récupére et affiche les dates de dernières mises à jour
	    // CN : en local
	    DateFormat f = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM, Locale.getDefault());
	    
	    // A null date means the content was never updated and is shown as "never".
	    Date dGuide = UpdateManager.getLastUpdateDateForUpdateCodeAndId(this, UpdateManager.CNUpdateCode.FULL, "");
	    Date dDiapos = UpdateManager.getLastUpdateDateForUpdateCodeAndId(this, UpdateManager.CNUpdateCode.FULL, Multimedia.Type.IMAGE.toString());
	    
	    this.txtMajGuide.setText((dGuide != null)? f.format(dGuide) : wrd.get(this, "wrd_jamais"));
	    this.txtMajDiapos.setText((dDiapos != null)? f.format(dDiapos) : wrd.get(this, "wrd_jamais"));
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		//On desenregistre l'observer
		UpdateManager um = UpdateManager.getInstance(this);
		// Removing the observer again after the back button has no effect, because
		// java.util.Observable.deleteObserver does nothing for an observer that is not registered.
		if(um != null)
			um.deleteObserver(this);
	}
}

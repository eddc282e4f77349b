/*
 * Shows the children of one category as a list, mixed with stored information items, under a
 * banner ad header. onCreate reads the category id and back-button text from the intent extras,
 * builds the widgets, adds the banner frame as a non-selectable list header, and subscribes to
 * UpdateManager. onStart rebuilds the list and starts ChargerPubliciteTask. That task reads the ad
 * from the ad database off the UI thread, then creates a PubliciteController and shows it once the
 * banner frame has been laid out. update() reloads the ad when UpdateManager finishes updating
 * this screen's ad space, and tracks clicks and displays reported by the controller; onDestroy
 * removes both subscriptions.
 */
package com.pelverex.cn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class ListesRubriquesActivity extends CnActivity implements View.OnClickListener, android.widget.AdapterView.OnItemClickListener, UpdateManager.UpdateManagerController, Observer
{
	public static final String BUNDLE_KEY_ID_RUBRIQUE = "idRubrique";
	public static final String BUNDLE_KEY_BACK_BUTTON_TEXT = "backButtonText";
	
	/**
	 * Id of the category whose children are listed; set once in onCreate and used to filter
	 * children, to build the ad space ids and for tracking.
	 */
	private Integer idRubrique;
	
	
	// Widgets
	private FrameLayout layPub = null;
	private ListView lvListe;
	private Button btnRetour;
	private TextView txtTitre;
	private ImageButton btnAccueil, btnFavoris;
	
	/**
	 * Children of the current category plus an optional "all" entry at index 0; rebuilt by
	 * setContentListeRubriques.
	 */
	private ArrayList<Rubrique> listeRubriques = new ArrayList<Rubrique>();
	/**
	 * Exactly what the adapter shows, mixing Rubrique and Information; list row N maps to index
	 * N-1 because of the banner header.
	 */
	private ArrayList<SimpleListElement> listeElements = new ArrayList<SimpleListElement>();
	
	/**
	 * Null until an ad is found; replaced on each successful load, and the activity observes
	 * whichever controller is current.
	 */
	private PubliciteController publiciteController = null;
	
	protected void onPause()
	{
		super.onPause();
		
		System.out.println("Activité " + getIdRubrique() + " en pause");
	}
	
	protected void onStop()
	{
		super.onStop();
		
		System.out.println("Activité " + getIdRubrique() + " stoppée");
	}
	
	protected void onResume()
	{
		super.onResume();
		
		System.out.println("Activité " + getIdRubrique() + " resume");
	}
	
	protected void onStart()
	{
		super.onStart();
				
		// Dans le cas par exemple ou le user revient en arrière
		
		setContentListeRubriques();
		
		// The list and the ad are reloaded on every start, so returning to this screen shows fresh
		// data.
		chargerPublicite();
		
		System.out.println("Activité " + getIdRubrique() + " start");
	}
	
	protected void onDestroy()
	{
		super.onDestroy();
		
		System.out.println("Activité " + getIdRubrique() + " détruite");
		
		UpdateManager um = UpdateManager.getInstance(this);
		um.deleteObserver(this);
		
		// Stays null when no ad was ever found for this screen.
		if (publiciteController != null)
			publiciteController.deleteObserver(this);
	}
	
	protected void onCreate(android.os.Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		System.out.println("Activité " + getIdRubrique() + " créée");
		
		// Récupérer l'id de rubrique passé en Bundle
		Bundle bundle = getIntent().getExtras();
		// Bundle.getInt yields 0 when the key is absent.
		setIdRubrique(bundle.getInt(BUNDLE_KEY_ID_RUBRIQUE));
		String backButtonText = bundle.getString(BUNDLE_KEY_BACK_BUTTON_TEXT);
		
		setContentView(R.layout.liste_rubriques);
		
		txtTitre = (TextView) findViewById(R.id.txtTitre);		
		Rubrique r = CnCore.getInstance(this).getRubriqueById(getIdRubrique());
		// An unknown category gives an empty title rather than failing.
		String s = (r != null ? r.getLibelle() : "");
		txtTitre.setText(s);
		
		btnRetour = (Button) findViewById(R.id.btnRetour);
		btnAccueil = (ImageButton) findViewById(R.id.btnAccueil);
		btnFavoris = (ImageButton) findViewById(R.id.btnFavoris);
			
		btnRetour.setText(backButtonText);
		
		lvListe = (ListView) findViewById(R.id.lvListe);		
		lvListe.setOnItemClickListener(this);
		
		// Affichage pub layout
		
		LayoutInflater inflater= (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		layPub = (FrameLayout) inflater.inflate(R.layout.pub, null);
				
		// isSelectable is false, so the banner row cannot be clicked, but it still takes position
		// 0 in the list, which onItemClick compensates for.
		lvListe.addHeaderView(layPub, null, false);

		// Enregistrement d'observer pour les maj de pub
		UpdateManager um = UpdateManager.getInstance(this);
		// Paired with deleteObserver in onDestroy.
		um.addObserver(this);
	
	}
	



	protected void chargerPublicite()
	{
		ChargerPubliciteTask cpt = new ChargerPubliciteTask(this);
		cpt.execute();	
	}
	
	protected void lancerUpdatePublicite()
	{
		UpdateManager um = UpdateManager.getInstance(this);
		
		// Same ad space id as in update() and updateManagerShouldDownloadUpdateCodeWithId, so all
		// three refer to this category's banner.
		String pubid = UpdateManager.getIdForEspacePublicite(UpdateManager.CNEspacePublicite.RUBRIQUE, getIdRubrique() + "");
		um.launchUpdateProcessWithUpdateCodeAndIdOnContext(UpdateManager.CNUpdateCode.ESPACE_PUBLICITE, pubid, this, false);
	}
	
	public void onClick(View v) 
	{
		if (v == btnRetour)
		{
			finish();
		}
		else if (v == btnFavoris)
		{
			btnFavoris.setColorFilter(Color.argb(150, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);

			// Lancer la page des favoris
			Intent i = new Intent(ResourceGetter.getString(this, "intent_action_show_favorites_list"));
			i.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));
			startActivity(i);
			overridePendingTransition(R.anim.hold, R.anim.slide_bottom_to_top);
			
			CnHomeActivity.trackPageViewActivity(this, "/favoris");

			btnFavoris.setColorFilter(Color.argb(0, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
		}
		else if (v == btnAccueil)
		{
			btnAccueil.setColorFilter(Color.argb(150, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);

			Intent i = new Intent(ResourceGetter.getString(this, "intent_action_return_to_home"));
			i.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));
			// SINGLE_TOP with CLEAR_TOP reuses an existing home instance and removes the
			// activities stacked above it.
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			
			CnHomeActivity.trackPageViewActivity(this, "/accueil");
		}
	}
	
	
	public void setContentListeRubriques()
	{		
		// Filters the cached categories to those whose parent id string matches the current id,
		// ignoring case, sorts them, prepends an "all" entry, then inserts information items at
		// their stored positions before setting the adapter.
		listeRubriques = new ArrayList<Rubrique>();
		
		// On ne garde que les sous-rubriques de la rubrique courante
		Collection<Rubrique> cacheRubriques = CnCore.getInstance(this).getSortedListeRubriques();	
		
		Iterator <Rubrique> cacheRubriquesIter = cacheRubriques.iterator();
		
		while (cacheRubriquesIter.hasNext())
		{
			Rubrique r = (Rubrique)cacheRubriquesIter.next();
		
			if (r.getIDPere().equalsIgnoreCase(getIdRubrique().toString()))
			{
				listeRubriques.add(r);
			}
		}
		// Sorts by Rubrique's natural ordering.
		Collections.sort(listeRubriques);
		// ajout du tri
		listeElements = new ArrayList<SimpleListElement>();
		//ajout du top rubrique tous
		String tous = wrd.get(this,"wrd_tous");
		Rubrique rubrique = (Rubrique) CnCore.getInstance(this).getListeRubriques().get(getIdRubrique().intValue());
		byte[] image = rubrique.getImageTous();
		// Without its own "all" image, the current category borrows its parent's; parseInt
		// requires the parent id to be numeric.
		if(image == null){
			Integer idRubriqueParent = Integer.parseInt(rubrique.getIDPere());
			Rubrique rubriqueParent = (Rubrique) CnCore.getInstance(this).getListeRubriques().get(idRubriqueParent.intValue());
			if(rubriqueParent != null)
				image = rubriqueParent.getImageTous();
			
		}
		
		// Copy of the current category labelled with the "all" word, whose id and parent id both
		// equal the current id; onItemClick relies on that id to send it to the object list
		// instead of reopening this screen.
		Rubrique topRubrique = new Rubrique(rubrique.getID(),rubrique.getID(), tous, image, image, rubrique.getEpingleData()
				, rubrique.isChild(), rubrique.isVolatile(), rubrique.getNumberOfChildren(), rubrique.getNbObjets(), rubrique.getOrdre(), rubrique.getTri() );
		
		// Only offered when the category holds objects.
		if(topRubrique.getNbObjets() != 0)	
			listeRubriques.add(0, topRubrique);
		
		listeElements.addAll(listeRubriques);
		
		
		
		// Récupérer les informations que l'on met dans son bon rang
		
		List<Information> listeInformations = new ArrayList<Information>();
		BDAccess db = new BDAccess(this);
		// The database is opened only for this read and closed right after.
		db.open();
		
	    	db.remplirListeInformations(listeInformations, getIdRubrique());
	    	
    	db.close();
    	
		Iterator <Information> listeInformationsIter = listeInformations.iterator();
		
		while (listeInformationsIter.hasNext())
		{
			Information i = (Information)listeInformationsIter.next();
		
			// On met chaque info à sa bonne place 
			// Attention que l'on ne doit pas aller plus loin que listeElements
			
			if (i.getPosition() >= listeElements.size())
			{
				listeElements.add(i);
			}
			else
			{			
				listeElements.add(i.getPosition(), i);
			}
		}
		
		RubriqueAdapter adapter = new RubriqueAdapter(this, listeElements);
		
		lvListe.setAdapter(adapter);
	}


	@Override
	public void onItemClick(AdapterView<?> l, View vue, int position, long id) 
	{
		// -1 pour le header de pub
		SimpleListElement e = listeElements.get(position - 1);
		// Element ids must be numeric strings, or parseInt throws.
		int selectedIdElt = Integer.parseInt(e.getID());
		
		if (e instanceof Rubrique)
		{
			Rubrique selectedRubrique = (Rubrique)e;
			// A category with children opens another list of this kind, except the "all" entry,
			// whose id equals the current id; that entry and childless categories open the object
			// list.
			if (selectedRubrique.getNumberOfChildren() > 0 && !selectedRubrique.getID().equals("" + getIdRubrique()))
			{
				// alors elle possède des sous rubriques, on passe à l'écran suivant
				
				CnHomeActivity.trackPageViewActivity(this, "/"+selectedRubrique.getLibelle());
				CnHomeActivity.trackEventActivity(this, "Visualiser", "Liste", selectedRubrique.getLibelle());
				
				Intent i = new Intent(ResourceGetter.getString(this, "intent_action_show_category_list"));
				i.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));
				
				Bundle b = new Bundle();
				// The child screen gets the selected id and a "previous" label for its back
				// button.
				b.putInt(BUNDLE_KEY_ID_RUBRIQUE, selectedIdElt);
				b.putString(BUNDLE_KEY_BACK_BUTTON_TEXT, ResourceGetter.getString(this, "wrd_precedent"));
								
				i.putExtras(b);
				
				startActivity(i);
			}
			else
			{
				// on passe en écran de listes d'objets
				Intent i = new Intent(ResourceGetter.getString(this, "intent_action_show_object_list"));
				i.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));
				
				Bundle b = new Bundle();
				b.putInt(BUNDLE_KEY_ID_RUBRIQUE, selectedIdElt);	
				b.putString(BUNDLE_KEY_BACK_BUTTON_TEXT, ResourceGetter.getString(this, "wrd_precedent"));
				
				i.putExtras(b);
				
				startActivity(i);
				
				CnHomeActivity.trackPageViewActivity(this, "/"+selectedRubrique.getLibelle());
				CnHomeActivity.trackEventActivity(this, "Visualiser", "Liste", selectedRubrique.getLibelle());
			}
		}
		else if (e instanceof Information)
		{
			// montrer la webview 
			
			Information i = (Information)e;
			
			Intent intent = new Intent(ResourceGetter.getString(this, "intent_action_show_webview"));
			intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));
			
			Bundle b = new Bundle();
			b.putString("html", i.getText());
			b.putString("titleText", i.getLibelle());
			// The tracking code is formatted with the information's id so the web view can report
			// where it was opened from.
			b.putString("trckFromEspace", String.format(CnTrackingCodes.ESPACE_INFORMATION, i.getID()));
			
			intent.putExtras(b);
			
			startActivity(intent);
			
			CnHomeActivity.trackPageViewActivity(this, "/"+i.getLibelle());
			CnHomeActivity.trackEventActivity(this, "Visualiser", "Information", i.getLibelle());
		}
	}
	
	private Integer getIdRubrique() {
		return idRubrique;
	}

	private void setIdRubrique(Integer idRubrique) {
		this.idRubrique = idRubrique;
	}
	
	
	private class ChargerPubliciteTask extends AsyncTask<Void, Void, Void>
	{
		private Activity ctx = null;
		
		private Publicite publicite = null;
		
	    public ChargerPubliciteTask(Activity ctx)
	    {
	    	this.ctx = ctx;
	    }

		@Override
		protected Void doInBackground(Void... urls) 
		{
			// Locks on the object returned by BDAccess.getDbPubPath(), so ad database access is
			// serialized only with code locking that same object.
			synchronized(BDAccess.getDbPubPath())		
			{	
				BDAccess db = new BDAccess(ctx);
				
		    	db.openDbPub();
		    	// Reads the ad for space "LRUB-" plus the category id; a null result leaves any
		    	// current banner in place.
		    	publicite = db.getPublicitePourEspace("LRUB-" + String.valueOf(getIdRubrique()));
		    	db.closeDbPub();
		    }
			
			return null;
		}
	
		@Override
		protected void onPostExecute(Void result) 
		{			
			if (publicite != null)
			{	
				if (publiciteController != null)
				{
					// The previous banner is hidden and unsubscribed before being replaced, so it
					// no longer reports displays or clicks.
					publiciteController.masquerPublicite();
					publiciteController.deleteObserver(ListesRubriquesActivity.this);
				}
				
				publiciteController = new PubliciteController(publicite, layPub, ctx);
				
				// Handler pour que la bannière ne s'affiche que quand layPub est affiché
				if (layPub != null)
				{
					// A width of 0 means the header has not been laid out yet; the runnable
					// re-posts itself every 50 ms until a width appears, then subscribes and shows
					// the banner.
					if (layPub.getWidth() == 0)
					{
						final Handler handler = new Handler();
	
						handler.postDelayed(new Runnable() 
						{
					        @Override
					        public void run() 
					        {					        	
					    		if (layPub != null)
					    		{	
					    			if (layPub.getWidth() == 0)
					    	        	handler.postDelayed(this, 50); // on reloop
					    			else
					    			{
										// update() may have cleared the controller while this was
										// waiting.
										if (publiciteController != null)
										{
											publiciteController.addObserver(ListesRubriquesActivity.this);
											publiciteController.afficherPublicite();
										}
					    			}
					    		}
					        }
					    }, 50);
					}
					else
					{
						if (publiciteController != null)
						{
							publiciteController.addObserver(ListesRubriquesActivity.this);
							publiciteController.afficherPublicite();
						}
					}
				}
			}
	
		}
		
	}


	@Override
	@SuppressWarnings("unchecked")
	public void update(Observable observable, Object data) 
	{
		// Two sources arrive here: UpdateManager, with a HashMap describing the update, and the
		// current PubliciteController, with a change constant.
		if (observable instanceof UpdateManager && data instanceof HashMap) 
		{
			HashMap<String, Object> hm = (HashMap<String, Object>)data;
			
			String pubid = UpdateManager.getIdForEspacePublicite(UpdateManager.CNEspacePublicite.RUBRIQUE, getIdRubrique() + "");
			
			// On affiche la bonne bannière quand la maj d'une pub est terminée.
			if (hm.containsKey("updateManagerNotificationInfoKeyUpdateCode") &&
					hm.get("updateManagerNotificationInfoKeyUpdateCode").equals(UpdateManager.CNUpdateCode.ESPACE_PUBLICITE) &&
					hm.containsKey("updateManagerNotificationInfoKeyID") &&
					hm.get("updateManagerNotificationInfoKeyID").equals(pubid))
			{
				// A finished integration without an error key drops the current banner and reloads
				// it from the database.
				if (hm.get("updateManagerNotificationInfoKeyNotification").equals("updateManagerIntegrationFinishedNotification") && !hm.containsKey("updateManagerNotificationInfoKeyError"))
				{
					if (publiciteController != null)
						publiciteController.masquerPublicite();
					
					publiciteController = null;
					
					// update() runs on the thread UpdateManager notifies from, so the reload is
					// posted to the UI thread, where the AsyncTask is started and later touches
					// layPub.
					runOnUiThread(new Runnable() 
					{
						public void run() 
		            	{
							chargerPublicite();	
		            	}
		            });
					
					Log.i("CNUpdateManager", "CN : " + hm.get("updateManagerNotificationInfoKeyNotification") + " - Mise à jour pub liste rubriques terminée");
					
				}
				else if (hm.containsKey("updateManagerNotificationInfoKeyIsUpToDate") && hm.get("updateManagerNotificationInfoKeyIsUpToDate").equals(true))
				{
					Log.i("CNUpdateManager", "CN : " + hm.get("updateManagerNotificationInfoKeyNotification") + " - Mise à jour pub liste rubriques non-necessaire");
				}
			}
		}
		else if (observable == publiciteController)
		{
			// Constants are compared by identity; a click and a display are tracked with the same
			// from/on codes and differ only by event.
			if (data == PubliciteController.PubliciteControllerChange.PUBLICITE_CLIQUEE)
			{
				String from = String.format(CnTrackingCodes.ESPACE_LISTE_RUBRIQUE, String.valueOf(getIdRubrique()));
				String on = String.format(CnTrackingCodes.ELEMENT_PUB, String.valueOf(publiciteController.getPublicite().getIdPub()));
				CnCore.track(CnTrackingCodes.EVENT_CLIC, from, on);
			}
			else if (data == PubliciteController.PubliciteControllerChange.PUBLICITE_AFFICHEE)
			{
				String from = String.format(CnTrackingCodes.ESPACE_LISTE_RUBRIQUE, String.valueOf(getIdRubrique()));
				String on = String.format(CnTrackingCodes.ELEMENT_PUB, String.valueOf(publiciteController.getPublicite().getIdPub()));
				CnCore.track(CnTrackingCodes.EVENT_AFFICHE, from, on);
			}
		}
	}


	@Override
	public boolean updateManagerShouldDownloadUpdateCodeWithId(UpdateManager.CNUpdateCode updateCode, String ID) 
	{
		Log.i("CNUpdateManager", "updateManagerShouldDownloadUpdateCodeWithId");
		
		String pubid = UpdateManager.getIdForEspacePublicite(UpdateManager.CNEspacePublicite.RUBRIQUE, getIdRubrique() + "");
		
		// Agrees to download only this screen's ad space update; every other code or id is
		// refused.
		return (updateCode == UpdateManager.CNUpdateCode.ESPACE_PUBLICITE && ID.equals(pubid));
	}
}

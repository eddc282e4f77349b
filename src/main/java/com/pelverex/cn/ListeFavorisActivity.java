/*
 * Shows the user's favourite objects grouped by top-level rubrique, with a button that switches
 * between the list and a map of the same objects. loadData queries BDAccess for each rubrique's
 * favourites and either refreshes an existing section adapter inside the shared
 * SectionnedListAdapter or adds a new one. It also publishes the collected object ids and objects,
 * which afficherCarte uses to place pins. onResume reloads everything and redraws the map when the
 * map is showing. Deleting a favourite runs on an AsyncTask; when user accounts are active, the
 * delete is wrapped in update check-in and check-out, and the list is reloaded afterwards.
 */
package com.pelverex.cn;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Activity that displays Favorites list and map
 *
 */
public class ListeFavorisActivity extends CNMapActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	// View Components
	private ToggleButton btnModifier;
	private Button btnRetour;
	private ListView listView;
	private ImageButton btnCarte;
	private TextView txtCarte;
	
	/**
	 * Edit mode flag; the toggle button copies it into every section adapter, and loadData passes
	 * it to sections it creates.
	 */
	private boolean modif			= false;
	
	/**
	 * Created once and reused, so sections persist across reloads and are updated in place.
	 */
	private SectionnedListAdapter sla;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getIntentParameters();
		setContentView(R.layout.liste_favoris);
		getLayoutElements();
		// Must run before setAdapter so that sla exists. onResume runs loadData again on first
		// launch, which then only refreshes the existing sections.
		loadData();
		
		listView.setCacheColorHint(0);
		listView.setAdapter(sla);
		listView.setOnItemClickListener(this);
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        //load data, connect sla to it etc..
        loadData();
        
        ((SectionnedListAdapter)listView.getAdapter()).notifyDataSetChanged();
        
        //if the map is visible refresh it
        if (listView.getVisibility() == View.INVISIBLE) {
        		afficherCarte();
        }
    }

	private void getIntentParameters() {
	}

	private void getLayoutElements() {
		btnModifier = (ToggleButton)findViewById(R.id.btnModifier);
		btnRetour   = (Button)findViewById(R.id.btnRetour);
		listView    = (ListView)findViewById(android.R.id.list);
		btnCarte    = (ImageButton)findViewById(R.id.btnCarte);
		txtCarte    = (TextView)findViewById(R.id.txtCarte);
		
		// The map view is stored in the field shared with the map superclass, where afficherCarte
		// uses it.
		mapView	    = (MapView)findViewById(R.id.mapView);
	}

	/**
	 * Opens the database for the whole pass and closes it at the end. For each rubrique in sorted
	 * order, it fills a fresh list of favourites, updates the section map, and gathers all ids and
	 * objects. Example: three favourites in a section and two in another yield five ids in section
	 * order.
	 */
	private void loadData() {
		BDAccess db = new BDAccess(this);
        db.open();

        // create all sectionned adapter and items related to rubriques
        if(sla == null) {
        	sla = new SectionnedListAdapter(this, R.layout.header, R.id.txtEntete);
        }
        
        CnCore c = CnCore.getInstance(this);
        
        ArrayList<Rubrique> listRubrique = c.getSortedListeRubriques();
        ArrayList<String> tmpIdsObjets = new ArrayList<String>();
        ArrayList<Objet> tmpListeObjets = new ArrayList<Objet>();
        
        // Makes sure at most one top-level rubrique is skipped per call.
        boolean nMagikIgnored = false;
        
        for(Rubrique r:listRubrique) {
        	
        	// Is there an existing adapter for this section ?
        	if(sla.sections.containsKey(r.getLibelle())) {  
        		
        		ObjetListAdapter ola = (ObjetListAdapter)sla.sections.get(r.getLibelle());
        		ArrayList<Objet> al = new ArrayList<Objet>();
                Integer idR = Integer.decode(r.getID());
                if(idR != null) {
                	
                    //create GPSPoint
                    GPSPoint p = null;
                    
                    // Without geolocation the query gets a 0,0 point together with a false
                    // geolocalised flag.
                    if(c.isGeolocalised()) {
                        p = c.getCurrentLocation();
                    } else {
                        p = new GPSPoint(0,0);
                    }
                    
                    // fill the list with the favourite objets of this rubrique
                    db.remplirListeObjets(al, idR, p.getLatitude(), p.getLongitude(), c.isGeolocalised(), BDAccess.SQLOrderBy.ORDRE_FAVORIS, 0);
                    
                    if(al.size() > 0) {
                    	
                        for(Objet o : al)
                        {
                        	tmpIdsObjets.add(o.getId());
                        }
                        tmpListeObjets.addAll(al);
                        ola.setListeObjets(al);
                        // Puts the same adapter back under the same key, so the section's position
                        // stays the same.
                        sla.sections.put(r.getLibelle(), ola);
                    }
                    else
                    {
                    	//remove entry related to this rubrique in case it exists
                    	sla.sections.remove(r.getLibelle());
                    }
                }
            }
        	else 
        	{
        		// Only rubriques whose parent id is "0" can create a new section.
        		if(r.getIDPere().equals(Integer.toString(0))) {  

                    //ignore N° Magik if the app is configured this way and 
                    //the first time we go on this condition ( = first rubrique = N° Magik
                    if(nMagikIgnored == false && c.isNmagikFirst())
                    {
                        nMagikIgnored = true;
                        
                        continue;
                    }

                    // retrieve all objets that are friends with this rubrique
                    ArrayList<Objet> al = new ArrayList<Objet>();
                    Integer idR = Integer.decode(r.getID());
                    if(idR != null) {
                    	
                        //create GPSPoint
                        GPSPoint p = null;
                        
                        if(c.isGeolocalised()) {
                            p = c.getCurrentLocation();
                        } else {
                            p = new GPSPoint(0,0);
                        }
                        
                        // fill the list with the favourite objets of this rubrique
                        db.remplirListeObjets(al, idR, p.getLatitude(), p.getLongitude(), c.isGeolocalised(), BDAccess.SQLOrderBy.ORDRE_FAVORIS, 0);
                        
                        if(al.size() > 0) {
                        	
                            for(Objet o : al)
                            {
                            	tmpIdsObjets.add(o.getId());
                            }
                            tmpListeObjets.addAll(al);
                            
                            // The new section starts in the current edit mode and with the current
                            // geolocation setting.
                            ObjetListAdapter ola = new ObjetListAdapter(this, al, isModif());
                            ola.setGeolocalised(c.isGeolocalised());

                            sla.addSection(r.getLibelle(), ola); 
                        }
                    }
                }
        	}
        }
        //cree une list contenant des IDObjet, cle pour la carte
        setIdsObjetList(tmpIdsObjets);
        //cree une liste de Objet, pour retourner le nom de l'objet,...
        setObjetsList(tmpListeObjets);
        
        db.close();
	}

	@Override
	public void onClick(View v) {
		// Closing is paired with a slide animation, so the screen leaves downward.
		if(v == btnRetour) {
			finish();
			overridePendingTransition(R.anim.slide_top_to_bottom, R.anim.hold);
		} else if(v == btnModifier) {
			
			// This local variable hides the field but refers to the same adapter that onCreate
			// set.
			SectionnedListAdapter sla = (SectionnedListAdapter)listView.getAdapter();
			
			setModif(btnModifier.isChecked());
			
			// Every section adapter receives the new mode before the refresh, so all rows redraw
			// consistently.
			for(Adapter a : sla.sections.values()) {
				ObjetListAdapter ola = (ObjetListAdapter)a;
				ola.setModif(isModif());
			}
			
			sla.notifyDataSetChanged();
			
		} else if(v == btnCarte) {
			if(listView.getVisibility() == View.VISIBLE) {
				afficherCarte();
			} else {
				afficherListe();
			}
		}
		else {
			//case deleting
			String ID = (String)v.getTag();
			if(ID != null){
				suppressionFavoris(ID);
				
			}
		}
	}

	
	// --------------------------------------------------------------------------------------------
	// Update
	// --------------------------------------------------------------------------------------------

	protected void suppressionFavoris(final String id) {
		
		// Keeps the database write off the UI thread; the progress dialog blocks interaction until
		// onPostExecute.
		new AsyncTask<Void, Void, Void>() {
			
			ProgressDialog pd;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The dialog is indeterminate and cannot be cancelled, so the user waits for the
				// delete to finish.
				pd = ProgressDialog.show(ListeFavorisActivity.this, "", wrd.get(ListeFavorisActivity.this, "wrd_veuillez_patienter"), true, false);
			}

            @Override
            protected Void doInBackground(Void... params) {
                
                // The user's update is checked in around the deletion of the favourite
                ListeFavorisActivity context = ListeFavorisActivity.this;
                UserManager userManager = UserManager.getInstance(context);
                UpdateUploader uu = new UpdateUploader(ListeFavorisActivity.this);
                
                boolean usersActif = ResourceGetter.getBoolean(context, "CNUtilisateursActif");
                boolean loggedIn = userManager.isLoggedIn();
                
                // check if the user is actually logged in and if user update is active
                if(usersActif && loggedIn) {
                    // Check-in and the check-out below bracket the delete, and both run only under
                    // the same two conditions.
                    uu.checkInForUpdateCode(UpdateManager.CNUpdateCode.UTILISATEUR, userManager.getLoggedUser().getEmailUtilisateur());
                }
                
                // This db is the field available to this class, not the local BDAccess that
                // loadData opens and closes.
                db.openDbUser();
                db.deleteObjetFromFavoris(id);
                db.closeDbUser();
                
                if(usersActif && loggedIn) {
                    uu.checkOutForUpdateCode(UpdateManager.CNUpdateCode.UTILISATEUR, userManager.getLoggedUser().getEmailUtilisateur());
                }
            
                return null;
            }
            
            @Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// Runs on the UI thread, so dismissing, tracking and reloading happen in that
				// order after the delete.
				pd.dismiss();
				
				/*--Tracking block--*/
                CnCore.track(CnTrackingCodes.EVENT_SUPPRESSION_FAVORIS, CnTrackingCodes.ESPACE_LISTE_FAVORIS, String.format(CnTrackingCodes.ELEMENT_OBJET, id));
                
                loadData();
                ((SectionnedListAdapter)listView.getAdapter()).notifyDataSetChanged();
            }
		}.execute();
    }
	
	// --------------------------------------------------------------------------------------------
	// Item object
	// --------------------------------------------------------------------------------------------
	
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		
		Bundle bundle = new Bundle();
		// The object id comes from the tapped row's ViewHolder tag, not from the position or the
		// id arguments.
		String idObjet = ((ObjetListAdapter.ViewHolder)v.getTag()).idObjet;
		bundle.putString("idObjet", idObjet);
		Intent intent = new Intent(ResourceGetter.getString(this, "intent_action_show_object_details"));
		intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));
		intent.putExtras(bundle);
		startActivity(intent);
		
		/*--Tracking block--*/
        CnCore.track(CnTrackingCodes.EVENT_CLIC, CnTrackingCodes.ESPACE_LISTE_FAVORIS, String.format(CnTrackingCodes.ELEMENT_OBJET, idObjet));
	}
	
	// --------------------------------------------------------------------------------------------
	// Vue
	// --------------------------------------------------------------------------------------------
	
	private void afficherListe() {
		mapView.setVisibility(View.INVISIBLE);
    	listView.setVisibility(View.VISIBLE);
    	btnCarte.setImageDrawable(getResources().getDrawable(R.drawable.plan));
    	txtCarte.setText(ResourceGetter.getString(this, "wrd_carte"));
    	btnModifier.setVisibility(View.VISIBLE);
	}
	
	private void afficherCarte() {
		
		// The location overlay is created once, the first time the map is shown while geolocation
		// is on.
		if(CnCore.getInstance(this).isGeolocalised() && myLocationOverlay == null) {
			myLocationOverlay = new FixedMyLocationOverlay(this, mapView);
			myLocationOverlay.enableMyLocation();
		}
		
		// Clears the previous pins and removes the first Bubble child; the loop stops right after
		// removing it, so index shifting does not matter.
		mapView.getOverlays().clear();
        for(int i = 0; i < mapView.getChildCount(); i++) {
        	if(mapView.getChildAt(i) instanceof Bubble) {
        		mapView.removeViewAt(i);
        		break;
        	}
        }
        if(CnCore.getInstance(this).isGeolocalised()) {
            mapView.getOverlays().add(myLocationOverlay);
        }
        
        Drawable epingleDefault = getResources().getDrawable(R.drawable.epinglesgris);
        CNItemizedOverlay itemizedoverlay = new CNItemizedOverlay(epingleDefault, this);
        itemizedoverlay.setFavoris(true);
        
        if(CnCore.getInstance(this).isGeolocalised())
        {
        	itemizedoverlay.setUserLocation(CnCore.getInstance(this).getCurrentLocationE6());
        }
        
        for(int i = 0; i< getIdsObjetList().size(); i++)
        {
        	String id = (String)getIdsObjetList().get(i);
        	// Each id must have an entry in positionsForIdObjet, because its GeoPoint positions
        	// the pin.
        	itemizedoverlay.addOverlay(new OverlayItem(positionsForIdObjet.get(id).getGeoPoint(), id, "test test"));
        }
        
        // Zooms to the span of all pins, then centres on them, so every favourite is in view.
        mapView.getController().zoomToSpan(itemizedoverlay.getLatSpanE6(), itemizedoverlay.getLonSpanE6());
        mapView.getController().setCenter(itemizedoverlay.getCenter());
        
        // Add the ItemizedOverlay to the MapView
        mapView.getOverlays().add(itemizedoverlay);
        
    	mapView.setVisibility(View.VISIBLE);
    	listView.setVisibility(View.INVISIBLE);
    	
    	mapView.invalidate();
    	
    	btnCarte.setImageDrawable(getResources().getDrawable(R.drawable.modeliste));
    	txtCarte.setText(ResourceGetter.getString(this, "wrd_liste"));
    	
    	// Edit mode is hidden while the map is shown and comes back in afficherListe.
    	btnModifier.setVisibility(View.INVISIBLE);
	}
	
	// --------------------------------------------------------------------------------------------
	// Getters / setters
	// --------------------------------------------------------------------------------------------
	
	private boolean isModif() {
		return modif;
	}

	private void setModif(boolean modif) {
		this.modif = modif;
	}
	
}

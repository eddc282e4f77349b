/*
 * Base map screen that keeps the list of object ids to show, loads their positions from the
 * database, and reads its list and step settings from the launching intent's extras. onCreate()
 * reads the extras and then refreshes positions. onStart() and onStop() report foreground and
 * background changes to the core singleton.
 */
package com.pelverex.cn;

import android.location.Location;
import android.os.Bundle;

import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;


public abstract class CNMapActivity extends MapActivity {

    protected BDAccess db = null;

    private ArrayList<String> idsObjetList = null;
    public static String BUNDLE_KEY_LISTE_IDS_OBJETS = "listIdsObjet";

    private List<Objet> objetsList = null;
    protected HashMap<String, GPSPoint> positionsForIdObjet = null;
    protected FixedMyLocationOverlay myLocationOverlay;
    protected Location currentPosition = null;
    protected MapView mapView = null;
    protected boolean isEtape = false;
    protected int idVisite = -1;
    protected int numeroEtape = -1;
    protected boolean routeDisplayed = false;

    /**
     * Never returns null: an empty list is created on first use, and callers may add to the
     * returned list directly.
     */
    public ArrayList<String> getIdsObjetList() {
        if (idsObjetList == null) {
            idsObjetList = new ArrayList<String>();
        }
        return idsObjetList;
    }

    /**
     * Reloads positions so positionsForIdObjet matches the new ids.
     */
    public void setIdsObjetList(ArrayList<String> idsObjetList) {
        this.idsObjetList = idsObjetList;
        
        refreshPositions();
    }

    protected List<Objet> getObjetsList() {
        return objetsList;
    }

    protected void setObjetsList(List<Objet> objetsList) {
        this.objetsList = objetsList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getIntentParameters();
        refreshPositions();
    }


    @Override
        protected void onStart() {
            super.onStart();
            CnCore.getInstance(this).activityPushedToForeground();
        }

    @Override 
        protected void onStop() {
            super.onStop();
            CnCore.getInstance(this).activityPushedToBackground();
        }

    /**
     * Creates the database helper on first use; getLibelleForIndex() depends on it, and onCreate()
     * runs this before any lookup.
     */
    protected void refreshPositions() {
        if (db == null) {
            db = new BDAccess(this);
        }

        db.open();
        positionsForIdObjet = db.getObjetsLocationFromIds(getIdsObjetList(), new GPSPoint(0.0, 0.0));

        db.close();
    }

    /**
     * Applies the id list extra first, then appends a single idObjet. That append bypasses
     * setIdsObjetList(), so positions are refreshed here as well. Missing step extras default to
     * false and -1.
     */
    private void getIntentParameters() {
        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {

            if (bundle.containsKey(BUNDLE_KEY_LISTE_IDS_OBJETS)) {
                setIdsObjetList(bundle.getStringArrayList(BUNDLE_KEY_LISTE_IDS_OBJETS));
            }
            if (bundle.containsKey("idObjet")) {
                getIdsObjetList().add(bundle.getString("idObjet"));
                refreshPositions();
            }
            setIsEtape(bundle.getBoolean("isEtape", false));
            setIdVisite(bundle.getInt("idVisite", -1));
            setNumeroEtape(bundle.getInt("numeroEtape", -1));

        }
    }
    
    /**
     * Looks up the label of the object at this index in the id list, opening and closing the
     * database around the query.
     */
    public String getLibelleForIndex(int index) {
        db.open();
        String res = db.getLibelleObjetFromId(getIdsObjetList().get(index), "");
        db.close();
        
        return res;
    }
    
    /**
     * Map API hook; it stays false unless a subclass sets routeDisplayed.
     */
    protected boolean isRouteDisplayed() {
        return routeDisplayed;
    }

    protected boolean isEtape() {
        return isEtape;
    }

    protected void setIsEtape(boolean isEtape) {
        this.isEtape = isEtape;
    }

    protected boolean getIdVisite() {
        return this.isEtape;
    }

    protected void setIdVisite(int idVisite) {
        this.idVisite = idVisite;
    }

    public int getNumeroEtape() {
        return numeroEtape;
    }

    public void setNumeroEtape(int numeroEtape) {
        this.numeroEtape = numeroEtape;
    }


}

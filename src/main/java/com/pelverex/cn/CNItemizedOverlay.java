/*
 * Maps a list of objects onto Google Maps markers, picks each marker's pin image from the object's
 * category hierarchy, and shows a tap bubble that opens the object's detail screen. Items live in
 * mOverlays and are rebuilt through populate(), which calls size() and createItem() for every
 * index. createItem() reads the host activity's object list at the same index, so that list and
 * mOverlays must stay in the same order. getCenter() and the span overrides together frame the map
 * around the objects and the user's position, reading and writing the shared min/max box.
 */
package com.pelverex.cn;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.HashMap;

class CNItemizedOverlay extends ItemizedOverlay<OverlayItem> {

    /**
     * Spans are in microdegrees (E6): 14000 is 0.014 degrees, the smallest span the span overrides
     * return.
     */
    protected final double MINIMUM_ZOOM_ARC = 14000;
    /**
     * Span multiplier giving a 30% margin, e.g. a raw span of 20000 becomes 26000.
     */
    protected final double ANNOTATION_REGION_PAD_FACTOR = 1.3; 
    /**
     * Full 360 degrees in microdegrees, the upper cap on returned spans.
     */
    protected final double MAX_DEGREES_ARC = 360 * 1E6;
    /**
     * Pin cache keyed by category id; key 0 starts as the default marker from the constructor,
     * createItem() adds the pins it resolves, and addBubble() reads them back.
     */
    private HashMap<Integer, Drawable> epingleDrawableForIdRubrique = null;
    private BDAccess db = null;
    private int bubbleResourceID;
    private GeoPoint userLocation;
    /**
     * Created once and reused, so removeUserLocationOverlay() removes the same object that was
     * added.
     */
    private OverlayItem userLocationItem = null;
    private CNMapActivity ctx;
    /**
     * The bubble currently shown, or null; addBubble() removes it before showing another.
     */
    private Bubble viewBubble;
    private ViewGroup parentBubble;
    private boolean isVisite = false;
    private String idObjetVisite;
    private boolean isEtape = false;
    private boolean isFavoris;
    private int numeroEtape = -1;
    private String idObjetLie = null;
    
    /**
     * Within this class it is read only for the tracking label in launchFicheActivity();
     * createItem() and addBubble() use their own locals of the same name.
     */
    private Integer idRubrique = null;
    
    /**
     * Bounding box of the shown points; it starts inverted (min at 91 and 181 degrees, max at
     * their negatives), so the first real point compared against it replaces both ends, and
     * getCenter() overwrites it.
     */
    private GeoPoint min;
    private GeoPoint max;
    
    private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
    
    /**
     * populate() after every add makes the base class re-read size() and call createItem() for
     * each index, so all markers are rebuilt each time.
     */
    public void addOverlay(OverlayItem overlay) {
        mOverlays.add(overlay);
        populate();
    }

    /**
     * Adds the user position as an item with the empty marker, so the base span computation
     * includes it; does nothing without a location.
     */
    private void addUserLocationOverlay() {
        if (userLocation != null) {
            if (userLocationItem == null) {
                userLocationItem = new OverlayItem(userLocation, "myLocation", "my location");
                userLocationItem.setMarker(getCtx().getResources().getDrawable(R.drawable.empty));
            }
            
            addOverlay(userLocationItem);
        }
    }
    
    /**
     * populate() here re-runs createItem() for the remaining items.
     */
    private void removeUserLocationOverlay() {
        if (userLocationItem != null) {
            mOverlays.remove(userLocationItem);
            populate();
        }
    }
    
    /**
     * Seeds the pin cache with the default marker under key 0 and calls populate() on the
     * still-empty list, so the base class has a valid item set before the map queries it.
     */
    public CNItemizedOverlay(Drawable defaultMarker, CNMapActivity context) {
        super(defaultMarker);
    
        setCtx(context);
        min = new GeoPoint(91000000, 181000000);
        max = new GeoPoint(-1*91000000, -1*181000000);
        
        setBubbleResourceID(R.layout.bubble);
        
        db = new BDAccess(getCtx());
        epingleDrawableForIdRubrique = new HashMap<Integer, Drawable>(1);
        epingleDrawableForIdRubrique.put(0, defaultMarker);
        
        populate();
    }

    /**
     * Tells each numbered or chevron pin whether this is the shadow pass before the base class
     * draws; the map calls draw once with shadow true and once with false.
     */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        for (OverlayItem ovitem: mOverlays) {
            Drawable drawable = ovitem.getMarker(0);
            if (drawable != null) {
                if (drawable instanceof EpingleTextDrawable) {
                    ((EpingleTextDrawable) drawable).setEnTrainDessinerOmbre(shadow);
                } else if (drawable instanceof EpingleChevronDrawable) {
                    ((EpingleChevronDrawable) drawable).setEnTrainDessinerOmbre(shadow);
                }
            }
        }
        super.draw(canvas, mapView, shadow);
       
    }
    
    @Override
    public int size() {
        return mOverlays.size();
    }

    /**
     * Called by populate() for each index: resolves a pin, centres it on the item point, wraps it
     * for numbering or open status and sets it as the item's marker. The user-location item is
     * returned unchanged, so it keeps its empty marker.
     */
    @Override
    protected OverlayItem createItem(int i) {
        OverlayItem oi = mOverlays.get(i);
        if (oi != userLocationItem) {
            CNMapActivity ctx = getCtx();
            
            Drawable defaultEpingle = epingleDrawableForIdRubrique.get(0);
            Drawable epingle = null;

            // In visit or step mode every item gets the step pin, centred on the point at its
            // intrinsic size with no dp scaling or halving.
            if (isVisite() || isEtape()) {
                epingle = ctx.getResources().getDrawable(R.drawable.epingle_etape);
                
                int width = epingle.getIntrinsicWidth();
                int height = epingle.getIntrinsicHeight();
                epingle.setBounds(-width/2, -height/2, width/2, height/2);
            } else {

                // Object i of the activity list matches item i here; with an empty list no
                // category lookup happens and the default pin is applied further down.
                if (ctx.getObjetsList().size() > 0) {
                    // This local, not the field, ends as the id of the last category looked up and
                    // becomes the cache key below.
                    Integer idRubrique = ctx.getObjetsList().get(i).getIdRubriquePrincipale();
                    Rubrique r = null;
                    // Ids of zero or less skip the lookup and leave r null.
                    if (idRubrique > 0) {
                        r = (Rubrique)CnCore.getInstance(getCtx()).getListeRubriques().get(idRubrique);
                    }
                    
                    if (r != null) {
                        epingle = r.getEpingleDrawable(ctx.getResources());
                    }
                    // Fallback order: the main category's pin, then its parent's, then the root
                    // category's, then the main one again, then the default under key 0.
                    if (r != null && epingle == null && Integer.parseInt(r.getIDPere()) != 0) {
                        idRubrique = Integer.parseInt(r.getIDPere());
                        
                        Rubrique rPere = (Rubrique)CnCore.getInstance(getCtx()).getListeRubriques().get(idRubrique);
                        if (rPere != null) epingle = rPere.getEpingleDrawable(ctx.getResources());
                    }
                    // Reaching this step always resets the key to the root category id, so a
                    // default pin chosen afterwards is cached under that id.
                    if (epingle == null) {
                        idRubrique = ctx.getObjetsList().get(i).getIdRubriqueRacine();
                        Rubrique rRac = (Rubrique)CnCore.getInstance(getCtx()).getListeRubriques().get(idRubrique);
                        if (rRac != null) epingle = rRac.getEpingleDrawable(ctx.getResources());
                    }
                    if (epingle == null && r != null) {
                            epingle = r.getEpingleDrawable(ctx.getResources());
                    }
                    if (epingle == null) {
                        epingle = epingleDrawableForIdRubrique.get(0);
                    }
                    
                    // The default marker keeps its pixel size; other pins treat their intrinsic
                    // size as dp and convert to pixels, e.g. 20 at density 2 gives 40.
                    if (epingle != null) {
                        int width;
                        if (epingle.equals(epingleDrawableForIdRubrique.get(0))) {
                            width = epingle.getIntrinsicWidth();
                        } else {
                            width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, epingle.getIntrinsicWidth(), ctx.getResources().getDisplayMetrics());
                        }
                        int height;
                        
                        if (epingle.equals(epingleDrawableForIdRubrique.get(0))) {
                            height = epingle.getIntrinsicHeight();
                        } else {
                            height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, epingle.getIntrinsicHeight(), ctx.getResources().getDisplayMetrics());
                        }

                        // Pins taller than 85 and wider than 30 use half their intrinsic size
                        // instead: 40x90 becomes 20x45, giving bounds -10,-22,10,22 because
                        // integer division truncates toward zero.
                        if (epingle.getIntrinsicHeight() > 85 && epingle.getIntrinsicWidth() > 30) {
                            width = epingle.getIntrinsicWidth()/2;
                            height = epingle.getIntrinsicHeight()/2;
                        }
                        int left = -width/2;
                        int top = -height/2;
                        int right = width/2;
                        int bottom = height/2;
                        epingle.setBounds(left, top, right, bottom);
                        
                        epingleDrawableForIdRubrique.put(idRubrique, epingle);
                    }
                }
            }

            // Mainly reached when the object list is empty; the default pin is sized by the same
            // rules as above.
            if (epingle == null) {
                epingle = defaultEpingle;
                if (epingle != null) {
                    int width;
                    if (epingle.equals(epingleDrawableForIdRubrique.get(0))) {
                        width = epingle.getIntrinsicWidth();
                    } else {
                        width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, epingle.getIntrinsicWidth(), ctx.getResources().getDisplayMetrics());
                    }
                    int height;
                    
                    if (epingle.equals(epingleDrawableForIdRubrique.get(0))) {
                        height = epingle.getIntrinsicHeight();
                    } else {
                        height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, epingle.getIntrinsicHeight(), ctx.getResources().getDisplayMetrics());
                    }

                    if (epingle.getIntrinsicHeight() > 85 && epingle.getIntrinsicWidth() > 30) {
                        width = epingle.getIntrinsicWidth()/2;
                        height = epingle.getIntrinsicHeight()/2;
                    }
                    int left = -width/2;
                    int top = -height/2;
                    int right = width/2;
                    int bottom = height/2;
                    epingle.setBounds(left, top, right, bottom);
                }
            }
            
            if (epingle != null) {
                // Visit items show their 1-based position, e.g. index 0 shows 1; step mode shows
                // numeroEtape + 1 on every item.
                if (isVisite()) {
                    EpingleTextDrawable textdrawable = new EpingleTextDrawable(epingle, (i + 1) + "", ctx);
                    oi.setMarker(textdrawable);
                } else if (isEtape()) {
                    EpingleTextDrawable textdrawable = new EpingleTextDrawable(epingle, (getNumeroEtape() + 1)+ "", ctx);
                    oi.setMarker(textdrawable);
                } else {
                    final Objet objet = ctx.getObjetsList().get(i);
                    // Open places get the pin wrapped with a green chevron; everything else gets
                    // the bare pin.
                    if (objet instanceof Lieu && ((Lieu)objet).getOuvert() == Lieu.OUVERTURE_LIEU.OUVERT) {
                            EpingleChevronDrawable  chevrondrawable = new EpingleChevronDrawable(epingle, Color.parseColor("#00bb00"),getCtx());
                            oi.setMarker(chevrondrawable);
                        } else {
                            oi.setMarker(epingle);
                        }
                }
            }
        }

        return oi;
    }
    
    /**
     * Returns the midpoint of the listed objects' bounding box, widened to include the user's
     * position when geolocation is on. The database gives min and max coordinates; unless it
     * returns exactly two points, the previous min/max are kept.
     */
    public GeoPoint getCenter() {
        boolean isGeolocalised = CnCore.getInstance(getCtx()).isGeolocalised();
                
        db.open();
        ArrayList<GPSPoint> res = db.getMinAndMaxCoordinatesOfObjetsWithIDs(ctx.getIdsObjetList());

        db.close();
        if (res.size() == 2) {
            min = res.get(0).getGeoPoint();
            max = res.get(1).getGeoPoint();
        }
        
        int minLat = min.getLatitudeE6();
        int minLon = min.getLongitudeE6();
        int maxLat = max.getLatitudeE6();
        int maxLon = max.getLongitudeE6();
        
        if (isGeolocalised && getUserLocation() != null) {
            if (getUserLocation().getLatitudeE6() < minLat) minLat = getUserLocation().getLatitudeE6();
            if (getUserLocation().getLongitudeE6() < minLon) minLon = getUserLocation().getLongitudeE6();

            if (getUserLocation().getLatitudeE6() > maxLat) maxLat = getUserLocation().getLatitudeE6();
            if (getUserLocation().getLongitudeE6() > maxLon) maxLon = getUserLocation().getLongitudeE6();
        }
        
        // Stored in the fields, so this box is the starting point of the next call.
        min = new GeoPoint(minLat, minLon);
        max = new GeoPoint(maxLat, maxLon);

        // With no items, the box collapses to the user's position alone.
        if (this.size() == 0 && isGeolocalised) {
            min = max = getUserLocation();
        }
        
        ArrayList<GeoPoint> tab = new ArrayList<GeoPoint>(2);
        tab.add(min);
        tab.add(max);
        
        // Averages the two corners, e.g. latitudes 48000000 and 49000000 give 48500000, truncated
        // to int for the GeoPoint.
        double latbary;
        double lgtbary;
        double sommeX = 0;
        double sommeY = 0;
        double x;
        double y;
        int i = 0;
        for (i = 0; i < tab.size(); i++){
            x = tab.get(i).getLatitudeE6();
            y = tab.get(i).getLongitudeE6();
            sommeX += x;
            sommeY += y;   
        }
        latbary = sommeX / tab.size();
        lgtbary = sommeY / tab.size();
        
        return new GeoPoint(Double.valueOf(latbary).intValue(), Double.valueOf(lgtbary).intValue());

    }
    
    /**
     * Adds the user item briefly so the base span covers it, then pads by 1.3 and clamps: a raw
     * 10000 becomes 13000 and is raised to 14000, and anything above 360 degrees is capped. The
     * compound assignment truncates back to int.
     */
    @Override
    public int getLatSpanE6() {

        addUserLocationOverlay();
        int retour = super.getLatSpanE6();
        removeUserLocationOverlay();
        retour *= ANNOTATION_REGION_PAD_FACTOR;

        if (retour > MAX_DEGREES_ARC) {
            retour = (int)MAX_DEGREES_ARC;
        }
        if (retour < MINIMUM_ZOOM_ARC) {
            retour = (int)MINIMUM_ZOOM_ARC;
        }

        return retour;
    }

    /**
     * Same add, pad and clamp steps as getLatSpanE6(), applied to longitude.
     */
    @Override
    public int getLonSpanE6() {
        addUserLocationOverlay();
        int retour = super.getLonSpanE6();
        removeUserLocationOverlay();
        retour *= ANNOTATION_REGION_PAD_FACTOR;
        
        if (retour > MAX_DEGREES_ARC) {
            retour = (int)MAX_DEGREES_ARC;
        }
        if (retour < MINIMUM_ZOOM_ARC) {
            retour = (int)MINIMUM_ZOOM_ARC;
        }

        return retour;
    }

    /**
     * Returning true consumes the tap after the bubble is shown.
     */
    @Override
    protected boolean onTap(int index) {
        addBubble(index);
        return true;
    }

    
    /**
     * Shows a bubble anchored at item i with the object's label and a button that opens its detail
     * screen; any earlier bubble is removed first, and tapping the bubble closes it. Out-of-range
     * indexes do nothing.
     */
    private void addBubble(final int i) {
        CNMapActivity ctx = getCtx();
        if(mOverlays.size() > i) {
            GeoPoint point = mOverlays.get(i).getPoint();
            String text = ctx.getLibelleForIndex(i);
            
            if (viewBubble != null) {
                ctx.mapView.removeView(viewBubble);
                viewBubble = null;
            }
            parentBubble = (ViewGroup)ctx.mapView.getParent();
            // Inflated against the map's parent only for layout parameters, not attached; it is
            // added to the map view at the end with map-anchored params.
            viewBubble = (Bubble) ctx.getLayoutInflater().inflate(getBubbleResourceID(), parentBubble, false);
                
            Button btn = (Button) viewBubble.findViewById(R.id.bubbleBtn);
            if (btn != null) {
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchFicheActivity(i);
                    }
                });
            }            
            
            // In visit mode key 0 selects the default pin from the cache; otherwise the main
            // category id is used, which matches the key createItem() used when the main pin was
            // chosen.
            Integer idRubrique = null;
            if (isVisite) {
                idRubrique = 0;
            } else {
                idRubrique = ctx.getObjetsList().get(i).getIdRubriquePrincipale();
            }

            Drawable defaultEpingle = epingleDrawableForIdRubrique.get(0);
            Drawable epingle = epingleDrawableForIdRubrique.get(idRubrique);
            
            if (isVisite() || isEtape()) {
                epingle = ctx.getResources().getDrawable(R.drawable.epingle_etape);
            }

            // On a cache miss it tries the parent category's pin, then the category's own, and
            // uses the default when the category is unknown.
            if (epingle == null) {
                Rubrique r = (Rubrique)CnCore.getInstance(getCtx()).getListeRubriques().get(idRubrique);

                if (r != null) {
                    if (epingle == null && Integer.parseInt(r.getIDPere()) != 0) {
                        idRubrique = Integer.parseInt(r.getIDPere());
                        
                        Rubrique rPere = (Rubrique)CnCore.getInstance(getCtx()).getListeRubriques().get(Integer.parseInt(r.getIDPere()));
                        if (rPere != null) epingle = rPere.getEpingleDrawable(ctx.getResources());
                    }
                    if (epingle == null ) {
                        epingle = r.getEpingleDrawable(ctx.getResources());
                    }
                } else {
                    epingle = defaultEpingle;
                }
            }

            int wOffset=0;
            
            if (epingle != null) {
                // With the symmetric bounds set in createItem(), centerX is 0, so the horizontal
                // offset is 0 as well.
                wOffset = -epingle.getBounds().centerX();
            }
            
            ((TextView) viewBubble.findViewById(R.id.bubbleText)).setText(text);

            float density = ctx.getResources().getDisplayMetrics().density;
            float x = -wOffset/density;

            // Vertical offset from the item marker's top, e.g. a pin 45 pixels high has top -22,
            // giving -7.
            float y = mOverlays.get(i).getMarker(0).getBounds().top + 15;
            // BOTTOM|CENTER gravity puts the bubble's bottom centre at the point plus these
            // offsets.
            MapView.LayoutParams mvlp = new MapView.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, point, Float.valueOf(x).intValue(), Float.valueOf(y).intValue(), Gravity.BOTTOM | Gravity.CENTER);

            viewBubble.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    getCtx().mapView.removeView(viewBubble);
                    viewBubble = null;
                }
            });
                
            ctx.mapView.addView(viewBubble, mvlp);
        }
    }

    /**
     * Opens the detail screen for object i through an intent whose action and category come from
     * string resources, then records the click, page view and event. The object id is read from
     * the activity's id list at the same index as the item.
     */
    private void launchFicheActivity(final int i) {
        CNMapActivity ctx = getCtx();
        String idObjet = ctx.getIdsObjetList().get(i);
        Bundle bundle = new Bundle();
        bundle.putString("idObjet", idObjet);
        bundle.putBoolean("isEtape", isVisite);
        if (idObjetLie != null) {
            bundle.putString("depuisLien", idObjetLie);
        }
        if (isVisite) {
            // Drops the first five characters of the visit id and parses the rest as an int; a
            // shorter or non-numeric value throws.
            bundle.putInt("idVisite", Integer.parseInt(getIdObjetVisite().substring(5)));
        }

        Intent intent = new Intent(ResourceGetter.getString(ctx, "intent_action_show_object_details"));
        intent.addCategory(ResourceGetter.getString(ctx, "intent_filter_app_category"));
        intent.putExtras(bundle);
        ctx.startActivity(intent);
        
        Integer idRubrique = getIdRubrique();
        boolean isVisiteTrack = isVisite();
        boolean isFavoris = isFavoris();
        String idObjetTrack = getIdObjetVisite();
        // Tracking origin in priority order: a visit with an id, favourites, either list
        // activity's own label, and otherwise a label built from the idRubrique field.
        String from;
        if (isVisiteTrack && idObjetTrack != null) {
            from = String.format(CnTrackingCodes.ESPACE_CARTE_ETAPE, idObjetTrack);
        } else if (isFavoris) {
            from = CnTrackingCodes.ESPACE_CARTE_FAVORIS;
        } else if (ctx instanceof ListesActivity) {
            from = ((ListesActivity) ctx).getTrackingFrom();
        } else if (ctx instanceof ListesActivity2) {
            from = ((ListesActivity2) ctx).getTrackingFrom();
        } else {
            from = String.format(CnTrackingCodes.ESPACE_CARTE_OBJET, idRubrique);
        }
        CnCore.track(CnTrackingCodes.EVENT_CLIC, from, String.format(CnTrackingCodes.ELEMENT_OBJET, idObjet));

        String title = ctx.getLibelleForIndex(i);
        CnHomeActivity.trackPageViewActivity(ctx, "/" + title);

        CnHomeActivity.trackEventActivity(ctx, "Visualiser", "Fiche", title);
        
    }
    
    public int getBubbleResourceID() {
        return bubbleResourceID;
    }

    public void setBubbleResourceID(int bubbleResourceID) {
        this.bubbleResourceID = bubbleResourceID;
    }

    private GeoPoint getUserLocation() {
        return userLocation;
    }

    /**
     * Only stored here; it takes effect at the next getCenter() or span call.
     */
    public void setUserLocation(GeoPoint userLocation) {
        this.userLocation = userLocation;
    }

    public boolean isVisite() {
        return isVisite;
    }

    public void setVisite(boolean isVisite) {
        this.isVisite = isVisite;
    }

    public Integer getIdRubrique() {
        return idRubrique;
    }

    public void setIdRubrique(Integer idRubrique) {
        this.idRubrique = idRubrique;
    }

    private CNMapActivity getCtx() {
        return ctx;
    }

    private void setCtx(CNMapActivity ctx) {
        this.ctx = ctx;
    }

    public String getIdObjetVisite() {
        return idObjetVisite;
    }

    public void setIdObjetVisite(String idObjetVisite) {
        this.idObjetVisite = idObjetVisite;
    }

    public boolean isFavoris() {
        return isFavoris;
    }

    public void setFavoris(boolean isFavoris) {
        this.isFavoris = isFavoris;
    }

    public boolean isEtape() {
        return isEtape;
    }

    public void setEtape(boolean isEtape) {
        this.isEtape = isEtape;
    }

    public int getNumeroEtape() {
        return numeroEtape;
    }

    public void setNumeroEtape(int numeroEtape) {
        this.numeroEtape = numeroEtape;
    }
    
    public void setIdObjetLie(String idObjetLie) {
        this.idObjetLie = idObjetLie;
    }
    
    public String getIdObjetLie() {
        return idObjetLie;
    }
}

/*
 * Shows one object, or every stop of a tour, as pins on a map, with a media bar and an address
 * block for the single object loaded from the local database. onCreate reads the intent extras
 * first and then builds the map overlays, which may replace idObjet with the tour id when several
 * ids are listed. Only after that does it load the object and fill the media bar and text. The
 * media bar receives update notifications only between onResume and onPause. Its audio is stopped
 * in onStop unless a slideshow was launched. Game and scanner results return through
 * onActivityResult, which stores scores and reloads the content when a score rises.
 */
package com.pelverex.cn;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.pelverex.cn.game.Game;
import com.pelverex.cn.game.GameItinerary;
import com.pelverex.cn.game.GameItineraryStep;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Carte affichant une MediaBar pour l'objet concerné
 */
public class OngletCarteLightActivity extends CNMapActivity implements MediaBar.MediaBarDelegate {
	
  /**
   * Key of the extra holding the tour object's id. When it is non-empty, setActivityContent loads
   * that id instead of the "idObjet" extra.
   */
  public static String BUNDLE_KEY_ID_OBJET_VISITE = "idObjetVisite";
  
  /**
   * Set when the media bar launches a slideshow and cleared in onRestart. While it is set, onStop
   * leaves the audio playing.
   */
  private boolean displayingDiaporama;

  private String idObjet;
  private Objet objet; // NB : on charge l'objet en entier, on n'affiche qu'une partie des informations et des mediaLiens
  private TextView txtInfos;
  private ProgressDialog pd;

  /**
   * Overwritten in setMapActivityContent with the spans needed to fit every pin, in microdegrees.
   * The delayed runnable compares the visible map against these values.
   */
  int desiredLatSpan = 0, desiredLonSpan = 360000000;

  /**
   * True when more than one object id is listed. It selects the bubble layout, the route drawing
   * and the step labels.
   */
  boolean isVisite = false;
  private String idObjetVisite = null;

  /**
   * Optional period read from the intent. When it is set, an event shows its first period falling
   * inside this one instead of its first period overall.
   */
  private Periode periodeConcernee = null;
  
  private MediaBar mediaBar = null;
  
  /**
   * Whether the game for the loaded object has been won. The media bar delegate returns it to
   * decide on blocked content.
   */
  private boolean jeuGagne = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView, which is called two lines later.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    // Extras are read first because both content builders below depend on the ids and the step
    // number they fill.
    getIntentParameters();
    setContentView(R.layout.onglet_cartelight);
    getLayoutElements();
    
    
    // The map is built before the object is loaded because, in a tour, it replaces idObjet with
    // the tour id.
    setMapActivityContent();

    setActivityContent();
  }

  @Override
  public void onDestroy() {
    
    if (mediaBar != null) {
      mediaBar.destroy();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onRestart() {
    super.onRestart();
    displayingDiaporama = false;
  }
  
  @Override
  protected  void onStop() {
    super.onStop();
    // Audio keeps playing while a slideshow started from the bar is on screen.
    if (!displayingDiaporama) {
      mediaBar.stopAudio();  
    }
    
  }

  @Override
  protected void onPause() {
    super.onPause();
    
    // Paired with the registration in onResume, so the bar is notified of updates only while the
    // screen is in the foreground.
    UpdateManager.getInstance(this).deleteObserver(mediaBar);
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    
    UpdateManager.getInstance(this).addObserver(mediaBar);
  }
  
  protected void setActivityContent() {

    BDAccess db = new BDAccess(this);
    db.open();
    // The tour id, when present, takes priority over the plain object id.
    objet = db.getObjetByID(TextUtils.isEmpty(idObjetVisite) ? idObjet
        : idObjetVisite);
    db.close();
    
    // On vérifie si le jeu a été gagné pour l'objet concerné
    setJeuGagne(Game.isJeuGagne(this, objet.getId()));
    
    // The bar is built only on the first call. Later calls, made from onActivityResult after a
    // score rises, reuse it and only refresh it.
    if (mediaBar == null) {
      mediaBar = new MediaBar(this, findViewById(R.id.mediaBar), objet);
      
      mediaBar.setDelegate(this);
    } 
    
    // On informe la mediaBar que son traitement peut prendre en compte le contexte d'une visite
    if (objet instanceof Lieu && ((Lieu) objet).isInVisite() && ((Lieu)objet).getGameItineraryId() > 0) {
      // In a tour with a game itinerary, the bar receives the place's tour id under the
      // "overrideItinerary" key.
      HashMap<String, Object> hm = new HashMap<String, Object>(1);
      hm.put("idObjetVisite", ((Lieu)objet).getVisiteID());
      mediaBar.addOverrideParameter("overrideItinerary", hm);
    }
    
    mediaBar.refresh();
    
    
    // S'il n'y a pas d'information pour le lieu, on utilise l'adresse
    if (DataFormater.stripTags(objet.getInformations(), "").replace("&nbsp;", " ").trim().length() == 0) {
      // Made visible again because an earlier call may have hidden it.
      txtInfos.setVisibility(View.VISIBLE);
      // Provisional text that each branch below replaces or hides.
      txtInfos.setText(objet.getAdresse() + "\n" + objet.getCP() + " "
        + objet.getVille());

      if (objet.getType() == Objet.Type.EVENEMENT) {
        Evenement e = (Evenement) objet;
        
        Date dateDebut = null, dateFin = null;
        // With no requested period, the event's first period is used. An event with no period
        // leaves both dates null.
        if (periodeConcernee == null) {
          // On n'utilise que la première période de l'évènement
          if (e.getPeriodes().size() > 0) {
            Periode p = e.getPeriodes().get(0);
            dateDebut = p.getDateDebut();
            dateFin = p.getDateFin();
          }
        } else {
          
          // On utilise la première période de l'évènement qui tombe dans la période demandée .
          Periode p = e.firstPeriodeInPeriode(periodeConcernee);
          if (p != null) {
            dateDebut = p.getDateDebut();
            dateFin = p.getDateFin();  
          }
        }

        // Both dates are null when no period matched.
        String descRes = DataFormater.getLocalizedStringFromDates(this, dateDebut, dateFin);
        
        // S'il n'y a que le code postal, ce dernier est seul sur une deuxième ligne
        descRes = descRes + (   (e.getAdresse() != null && e.getAdresse().trim().length() > 0)
            ? String.format("\n%s, %s %s", e.getAdresse(), e.getCP(), e.getVille())
                : String.format("\n%s %s", e.getCP(), e.getVille()));
        txtInfos.setText(descRes);
      } else {
        String descRes;
        // Sans adresse, on n'affiche que le code postal et la ville, sans virgule
        if ((objet.getAdresse() != null && objet.getAdresse().trim().length() > 0)) {
          descRes = String.format("%s, %s %s", objet.getAdresse(), objet.getCP(),
              objet.getVille());
        } else {
          descRes = String.format("%s %s", objet.getCP(), objet.getVille());
        }
        // For example, an empty address, CP and town format to " ", which trims to nothing, so the
        // view is hidden.
        if (descRes.trim().length() > 0 && !descRes.trim().equals(",")) {
          txtInfos.setText(descRes);
        } else {
          txtInfos.setVisibility(View.GONE);
        }
      }
    } 
  }

  /**
   * Loads every listed object and pins it. It zooms to fit them all and, for a tour, draws the
   * stored route.
   */
  protected void setMapActivityContent() {
    isVisite = getIdsObjetList().size() > 1;
    ArrayList<Objet> list = new ArrayList<Objet>();
    db.open();
    for (String oid : getIdsObjetList()) {
      list.add(db.getObjetByID(oid));
    }
    db.close();
    setObjetsList(list);

    if (isVisite) {
      // In a tour, idObjet becomes the tour id, so the game-score calls in onActivityResult use
      // that id.
      idObjet = idObjetVisite;
    }

    // The overlays are cleared so that a second call does not stack pins or routes.
    mapView.getOverlays().clear();
    mapView.setBuiltInZoomControls(true);

    Drawable epingleDefault = getResources().getDrawable(
        ResourceGetter.getDrawableResourceId(this, "epinglesgris"));

    CNItemizedOverlay itemizedoverlay = new CNItemizedOverlay(epingleDefault,
        this);
    itemizedoverlay.setEtape(isEtape());
    itemizedoverlay.setNumeroEtape(getNumeroEtape());

    // The location overlay is added first, so MapView draws it beneath the pins.
    if (CnCore.getInstance(this).isGeolocalised()) {
      myLocationOverlay = new FixedMyLocationOverlay(this, mapView);
      myLocationOverlay.enableMyLocation();
      mapView.getOverlays().add(myLocationOverlay);
      itemizedoverlay.setUserLocation(CnCore.getInstance(this)
          .getCurrentLocationE6());
    }

    int idsObjetListSize = getIdsObjetList().size();
    isVisite = idsObjetListSize <= 1 ? false : true;
    itemizedoverlay.setVisite(isVisite);
    itemizedoverlay.setIdObjetVisite(idObjetVisite);
    itemizedoverlay
        .setBubbleResourceID(isVisite ? R.layout.bubble : R.layout.bubblenobutton);

    for (int i = 0; i < idsObjetListSize; i++) {
      String id = getIdsObjetList().get(i);

      // Each pin takes its position from positionsForIdObjet and uses the object id as its title.
      itemizedoverlay.addOverlay(new OverlayItem(positionsForIdObjet.get(id)
          .getGeoPoint(), id, "test test"));
    }

    desiredLatSpan = itemizedoverlay.getLatSpanE6();
    desiredLonSpan = itemizedoverlay.getLonSpanE6();

    // The map is zoomed to the spans covering every pin and centred on their middle.
    mapView.getController().zoomToSpan(desiredLatSpan, desiredLonSpan);
    mapView.getController().setCenter(itemizedoverlay.getCenter());

    // The route is added before the pin overlay so the pins are drawn on top of it.
    if (isVisite) {
      ajouterOverlayVisite();
    }

    mapView.getOverlays().add(itemizedoverlay);

    mapView.invalidate();

    // The handler is created on the UI thread during onCreate, so the runnable runs there.
    Handler mHandler = new Handler();

    // Polls every 100 ms until the map reports a different span and a non-zero size. It then zooms
    // out one step if the visible area is smaller than the wanted span. For example, with a wanted
    // latitude span of 50000 and a visible span of 40000, it calls zoomOut once and does not post
    // again.
    final Runnable runnableMapView = new Runnable() {
      @Override
      public void run() {
        int mapLatSpan = mapView.getLatitudeSpan();
        int mapLonSpan = mapView.getLongitudeSpan();

        if (mapLatSpan == 0 && mapLonSpan == 360000000) {
          mHandler.postDelayed(this, 100);
        } else if (mapView.getWidth() >= 1 && mapView.getHeight() >= 1) {

          Projection p = mapView.getProjection();

          GeoPoint topLeft = p.fromPixels(0, 0);
          GeoPoint topRight = p.fromPixels(mapView.getWidth(), 0);
          GeoPoint bottomLeft = p.fromPixels(0, mapView.getHeight());

          int lat1 = topLeft.getLatitudeE6();
          int lat2 = bottomLeft.getLatitudeE6();
          int lon1 = topRight.getLongitudeE6();
          int lon2 = topLeft.getLongitudeE6();

          // Latitude falls from top to bottom, so top minus bottom is positive. Longitude is taken
          // as right minus left.
          int effectiveLatSpan = lat1 - lat2;
          int effectiveLonSpan = lon1 - lon2;

          if (effectiveLatSpan < desiredLatSpan
              || effectiveLonSpan < desiredLonSpan) {
            mapView.getController().zoomOut();
          }

        } else {
          mHandler.postDelayed(this, 100);
        }
      }
    };

    mHandler.postDelayed(runnableMapView, 100);
  }

  private void getIntentParameters() {
    Bundle bundle = getIntent().getExtras();
    this.idObjetVisite = bundle.getString(BUNDLE_KEY_ID_OBJET_VISITE);
    idObjet = bundle.getString("idObjet");
    this.periodeConcernee = (Periode) bundle
        .getSerializable("periodeConcernee");
    // getInt returns 0 when "numeroEtape" is absent.
    setNumeroEtape(bundle.getInt("numeroEtape"));
  }

  private void getLayoutElements() {
    mapView = (MapView) findViewById(R.id.mapview);
    txtInfos = (TextView) findViewById(R.id.txtInfos);
  }
  
  /**
   * In a tour, each label is the step label of the listed id rather than the generic label.
   */
  @Override
  public String getLibelleForIndex(int index) {
    String libelle;
    if (!isVisite) {
      libelle = super.getLibelleForIndex(index);
    } else {
      db.open();
      libelle = db.getLibelleObjetFromId((String)getIdsObjetList().get(index), "etape");
      db.close();
    }
    
    return libelle;
  }
  
  protected void ajouterOverlayVisite() {
    // The id is expected as "VISI-" followed by a number. For example, "VISI-42" gives 42, and any
    // other form throws NumberFormatException.
    int idVisite = Integer.parseInt(idObjetVisite.substring("VISI-"
        .length()));

    db.open();
    Visite visite = db.getVisiteByID(idVisite);
    db.close();

    // The trace is read as driving.routes[i].overview_polyline.points. Each encoded polyline
    // becomes one route overlay.
    String json = visite.getJSONTrace();
    if (json == null || json.length() <= 0) {
      return;
    }

    try {
      JSONObject rootJson = new JSONObject(json);
      JSONArray routes = rootJson.getJSONObject("driving").getJSONArray(
          "routes");

      for (int index = 0; index < routes.length(); index++) {
        String trace = routes.getJSONObject(index)
            .getJSONObject("overview_polyline").getString("points");
        List<GeoPoint> points = RouteMapOverlay.decodePoly(trace);

        RouteMapOverlay routeOverlay = new RouteMapOverlay();
        for (GeoPoint point : points) {
          routeOverlay.addPoint(point);
        }

        mapView.getOverlays().add(routeOverlay);
      }

      // This flag is reached only if every route parsed. An exception keeps the routes added so
      // far and is only printed.
      routeDisplayed = true;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Délégué MediaBar
   */
  @Override
  public boolean mediaBarShouldIncludeBlockedContent(MediaBar mediaBar) {
    // Blocked content is included only once the game for this object has been won.
    return isJeuGagne();
  }

  @Override
  public void mediaBarDidStartDownloadingContent(MediaBar mediaBar,
      String message) {
    // A new dialog is created on each start. pd keeps only the latest one, and only that one is
    // cancelled on finish.
    pd = new ProgressDialog(this);
    pd.setTitle(wrd.get(this, "wrd_telechargement"));
    pd.setMessage(message);
    pd.setCancelable(false);
    pd.show();
  }

  @Override
  public void mediaBarDidFinishDownloadingContent(MediaBar mediaBar,
      boolean error) {
    // A finish may arrive when no start has been seen.
    if (pd != null) {
      pd.cancel();
    }
  }
  
  @Override
  public void mediaBarWillLaunchDiaporama(MediaBar mediaBar) {
    displayingDiaporama = true;
  }

  @Override
  public void mediaBarWillLaunchAudio(MediaBar mediaBar) {
    
  }

  @Override
  public void mediaBarDidLaunchAudio(MediaBar mediaBar) {
    
  }
  
  @Override
  public void mediaBarDidLaunchDiaporama(MediaBar mediaBar) {
    displayingDiaporama = true;
  }

  @Override
  public void mediaBarWillLaunchVideo(MediaBar mediaBar) {
    
  }

  @Override
  public void mediaBarDidLaunchVideo(MediaBar mediaBar) {
    
  }

  @Override
  public void mediaBarWillLaunchOffreSpeciale(MediaBar mediaBar) {
    
  }

  @Override
  public void mediaBarDidLaunchOffreSpeciale(MediaBar mediaBar) {
    
  }

  @Override
  public void mediaBarWillLaunchJeu(MediaBar mediaBar) {
    
  }

  @Override
  public void mediaBarDidLaunchJeu(MediaBar mediaBar) {
    
  }
 
  // Gestion des jeux
  
  protected void setJeuGagne(boolean gagne) {
    this.jeuGagne = gagne;
  }
  
  protected boolean isJeuGagne() {
    return jeuGagne;   
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Both request codes are handled together. The presence of data tells a scanner answer apart
    // from a built-in game.
    if (requestCode == 100 || requestCode == IntentIntegrator.REQUEST_CODE) {
      
      // Sans données, il s'agit du retour d'un jeu intégré
      if (data == null) {
        
        // A result code of 1 means won and 0 means lost. Any other code is only logged.
        if (resultCode == 1) {
          Log.i("Jeu", "Le jeu a été gagné");
          
          // Sert à déterminer si le jeu a été gagné après ce coup-là
          float score = resultCode;
          float previousScore = Game.getScoreForJeu(this, idObjet);
          Log.i("Jeu", "Le score était " + previousScore + ", il devient " + score);
          
          Game.setScoreForJeu(OngletCarteLightActivity.this, idObjet, score);
          
          // Affiche le message correspondant aux récompenses
          String descriptionRecompense = Game.getJeuRecompensesString(this, idObjet); 
          if (descriptionRecompense != null && descriptionRecompense.length() > 0) {
            String message = wrd.get(this, "wrd_vous_avez_debloque") + "\n";
            message += descriptionRecompense;
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message)
              .setCancelable(false)
              .setPositiveButton(wrd.get(this, "wrd_ok"), null);
            AlertDialog alert = builder.create();
            alert.show();
          }
          
          if (score > previousScore) {
            setActivityContent();
          }
        } else if (resultCode == 0) {
          
          Log.i("Jeu", "Le jeu a été perdu");
          Game.setScoreForJeu(OngletCarteLightActivity.this, idObjet, resultCode);
        } else {
          Log.i("Jeu", "Résultat incertain");
        }
      } else { // As-t-on reçu une réponse du scanner ?
        if (resultCode == RESULT_OK) {
          IntentResult ir = IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE, resultCode, data);
          
          String currentIdObjet = idObjet;
          // A place inside a tour has its games and scores looked up under its tour id.
          if (objet instanceof Lieu && ((Lieu)objet).isInVisite()) {
            currentIdObjet = ((Lieu) objet).getVisiteID();
          }
          
          float previousScore = Game.getScoreForJeu(this, currentIdObjet);
          
          boolean result = false;
         
          String strUri = ir.getContents(); 
          if (strUri != null) {
            Uri uri = Uri.parse(strUri);
          
            // Compare l'étape/le jeu aux informations dans l'URI
            GameItineraryStep currentGis = null;
            
            BDAccess db = new BDAccess(this);
            db.open();
            ArrayList<Game> listeJeux = new ArrayList<Game>();
            db.remplirListeJeux(currentIdObjet, listeJeux);
            db.close();
            
            // Only the first game is checked, and only when it is an itinerary. The step is
            // matched by this place's step id within the tour.
            if (listeJeux.size() > 0) {
              Game jeu = listeJeux.get(0);
              
              if (jeu instanceof GameItinerary) {
                 
                for (GameItineraryStep gis : ((GameItinerary)jeu).getSteps()) {
                  
                  if (gis.getIdEtape() == ((Lieu)objet).getIdEtape(currentIdObjet)) {
                    currentGis = gis;
                    break;
                  }
                }
                
                if (currentGis != null) {
                  // The result stays false when there is no URI, no game or no matching step.
                  result = currentGis.checkAgainstURI(uri);
                }
              }
             
            }
          }
          
          // The score is read again after the check. The content reloads only if the stored score
          // went up.
          float score = Game.getScoreForJeu(this, currentIdObjet);
          
          if (score > previousScore) {
            setActivityContent();
          }
          
          BDAccess db = new BDAccess(this);
          db.open();
          // This cast requires objet to be a Lieu. The step label is needed for both dialogs.
          Etape e = db.getEtapeById(Objet.getNumIdFromId(currentIdObjet), ((Lieu)objet).getIdEtape(currentIdObjet));
          db.close();
        
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          // The success dialog cannot be dismissed without its button. The failure dialog offers a
          // neutral button inviting another try.
          if (result) {
            builder
              .setTitle(wrd.get(this, "wrd_jeu_parcours_etape_validee"))
              .setMessage(wrd.get(this, "wrd_jeu_parcours_vous_avez_valide_etape", e.getLibelleEtape()))
            .setCancelable(false)
            .setPositiveButton(wrd.get(this, "wrd_ok"), null);
          } else {
            builder
              .setTitle(wrd.get(this, "wrd_jeu_parcours_etape_non_validee"))
              .setMessage(wrd.get(this, "wrd_jeu_parcours_etape_non_validee_reessayer", e.getLibelleEtape()))
            .setNeutralButton(wrd.get(this, "wrd_ok"), null);
          }
          AlertDialog alert = builder.create();
          alert.show();
          
        } else if (resultCode == RESULT_CANCELED) {
          // A cancelled scan is only logged.
          Log.i("CN-Jeu", "Le jeu a été annulé");
        }
      }
    }
  }
}

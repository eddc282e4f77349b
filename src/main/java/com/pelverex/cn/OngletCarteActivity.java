/*
 * Shows a map of one or more objects whose ids come from the inherited id list, with a pin for
 * each, zoomed and centred on their span. More than one id means a visit: bubbles get a button,
 * labels come from the visit steps, and the visit's stored route polylines are drawn under the
 * pins. After layout, a polling Runnable zooms out one level if the visible area is narrower than
 * the pins' span. For an event not reached from a link, a related place from the database is shown
 * in a bar whose button opens its details.
 */
package com.pelverex.cn;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OngletCarteActivity extends CNMapActivity
	{
	public static String BUNDLE_KEY_ID_OBJET_VISITE = "idObjetVisite";
	/**
	 * Spans in microdegrees; the initial pair 0 by 360000000 is the same pair the Runnable below
	 * treats as a map not yet laid out.
	 */
	int desiredLatSpan = 0;
	int desiredLonSpan = 360000000;
	/**
	 * True when more than one object id is shown; switches labels, bubble layout and route
	 * drawing.
	 */
	boolean isVisite = false;
	private String idObjetVisite = null;
	private Objet objetLie = null;
	/**
	 * Id of the object this screen was opened from through a related-object link; when set, the
	 * related-place lookup is skipped.
	 */
	private String objetLieProvenance = null;
	private RelativeLayout layObjetLie;
	private Button btnObjetLie;
	private TextView txtObjetLie, txtAdresseObjetLie;

	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

		getIntentParameters();
		setContentView(R.layout.onglet_carte);
		getLayoutElements();

		// isVisite must be known before the overlay is configured and labels are requested.
		isVisite = (getIdsObjetList().size() > 1);
		ArrayList<Objet> list = new ArrayList<Objet>();
		db.open();
		for (String oid: getIdsObjetList())
			list.add(db.getObjetByID(oid));
		db.close();
		setObjetsList(list);

		// Overlays are added in order: location marker, then visit routes, then pins, so the pins
		// draw on top.
		mapView.getOverlays().clear();
		mapView.setBuiltInZoomControls(true);
		Drawable epingleDefault = getResources().getDrawable(ResourceGetter.getDrawableResourceId(this, "epinglesgris")); 
		CNItemizedOverlay itemizedoverlay = new CNItemizedOverlay(epingleDefault, this);
		itemizedoverlay.setEtape(isEtape());
		itemizedoverlay.setNumeroEtape(getNumeroEtape());
		itemizedoverlay.setIdObjetLie(objetLieProvenance);
		if (CnCore.getInstance(this).isGeolocalised())
			{
			myLocationOverlay = new FixedMyLocationOverlay(this, mapView); 
			myLocationOverlay.enableMyLocation();
			mapView.getOverlays().add(myLocationOverlay);
			itemizedoverlay.setUserLocation(CnCore.getInstance(this).getCurrentLocationE6());
			}

		int idsObjetListSize = getIdsObjetList().size();
		itemizedoverlay.setVisite(isVisite);
		itemizedoverlay.setIdObjetVisite(idObjetVisite);
		itemizedoverlay.setBubbleResourceID(isVisite ? R.layout.bubble : R.layout.bubblenobutton);
		for (int i = 0; i < idsObjetListSize; i++)
			{
			String id = getIdsObjetList().get(i);

			// Each id needs an entry in positionsForIdObjet; the pin's title is the object id.
			OverlayItem overlayitem = new OverlayItem(this.positionsForIdObjet.get(id).getGeoPoint(), id, "test test");
			itemizedoverlay.addOverlay(overlayitem);
			}

		// The overlay's span and centre over all added pins drive the initial zoom.
		desiredLatSpan = itemizedoverlay.getLatSpanE6();
		desiredLonSpan = itemizedoverlay.getLonSpanE6();

		mapView.getController().zoomToSpan(desiredLatSpan, desiredLonSpan);
		mapView.getController().setCenter(itemizedoverlay.getCenter());

		if (isVisite)
			ajouterOverlayVisite();

		mapView.getOverlays().add(itemizedoverlay);
		mapView.invalidate();

		final Handler mHandler = new Handler();
		// Create runnable for posting
		mHandler.postDelayed(new Runnable()
			{
			@Override
			public void run() 
				{
				int mapLatSpan = mapView.getLatitudeSpan();
				int mapLonSpan = mapView.getLongitudeSpan();
				// Still the pre-layout span, so try again in 100 ms.
				if ((mapLatSpan == 0) && (mapLonSpan == 360000000))
					{
					mHandler.postDelayed(this, 100);
					}
				else
					{
					Projection p = mapView.getProjection();

					GeoPoint topLeft = p.fromPixels(0, 0);
					GeoPoint topRight = p.fromPixels(mapView.getWidth(), 0);
					GeoPoint bottomLeft = p.fromPixels(0, mapView.getHeight());

					int lat1 = topLeft.getLatitudeE6();
					int lat2 = bottomLeft.getLatitudeE6();
					int lon1 = topRight.getLongitudeE6();
					int lon2 = topLeft.getLongitudeE6();

					// Visible height is top minus bottom latitude and width is right minus left
					// longitude; if either is below the pins' span the map zooms out one level and
					// the Runnable is not posted again.
					int effectiveLatSpan = lat1-lat2;
					int effectiveLonSpan = lon1-lon2; 

					if ((effectiveLatSpan < desiredLatSpan) || (effectiveLonSpan < desiredLonSpan))
						mapView.getController().zoomOut();
					}
				}
			}, 100);

		// Only the first object's type is checked; a set objetLieProvenance means the user came
		// through such a link, so no related bar is offered again.
		if (getObjetsList().get(0).getType()==Objet.Type.EVENEMENT && objetLieProvenance == null)
			{
			db.open();
			CnCore c = CnCore.getInstance(this);
			GPSPoint p = null;
			if (c.isGeolocalised())
				p =c.getCurrentLocation();
			else
				p =new GPSPoint(0d, 0d);
			ArrayList<String> idsObjetsLies = new ArrayList<String>();
			// Collects ids related to the first object; the position passed is the current
			// location, or 0,0 without geolocation.
			db.remplirListeIdsObjets(idsObjetsLies, null, p.getLatitude(), 
					p.getLongitude(), c.isGeolocalised(), null, 
					2, null, null, 
					false, false, getObjetsList().get(0).getId());

			if (idsObjetsLies.size()==0)
				layObjetLie.setVisibility(View.GONE);
			else
				{
				objetLie = null;
				for (String idO:idsObjetsLies)
					{
					// Only ids prefixed LIEU count; when several match, the last one is kept.
					if (idO.startsWith("LIEU"))
						objetLie = db.getObjetByID(idO);
					}
				// The database is closed before this early return because the closing call at the
				// end is skipped.
				if (objetLie == null)
					{
					layObjetLie.setVisibility(View.GONE);
					db.close();
					return;
					}

				txtObjetLie.setText(objetLie.getLibelle());
				String adresse = objetLie.getAdresse();
				String cp = "", ville = "";
				if (objetLie.getCP()!=null)
					cp = objetLie.getCP();
				if (objetLie.getVille()!=null)
					ville = objetLie.getVille();
				// Example: "1 rue X" with postcode "75001" and town "Paris" becomes "1 rue X,
				// 75001 Paris"; the comma is added only if a postcode or town exists.
				if (cp.length()>0 || ville.length()>0)
					{
					adresse+=",";
					if (cp.length()>0)
						adresse+=" " + cp;
					if (ville.length()>0)
						adresse+=" "+ville;
					}
				txtAdresseObjetLie.setText(adresse);
				layObjetLie.setVisibility(View.VISIBLE);
				}
			db.close();
			}
		}

	private void getIntentParameters()
		{
		idObjetVisite = this.getIntent().getStringExtra(BUNDLE_KEY_ID_OBJET_VISITE);
		objetLieProvenance = this.getIntent().getStringExtra("depuisLien");
		}

	private void getLayoutElements()
		{
		mapView = (MapView) findViewById(R.id.mapview);
		layObjetLie = (RelativeLayout) findViewById(R.id.layObjetLie);
		btnObjetLie = (Button) findViewById(R.id.btnObjetLie);
		txtObjetLie = (TextView) findViewById(R.id.txtObjetLie);
		txtAdresseObjetLie = (TextView) findViewById(R.id.txtAdresseObjetLie);
		}

	/**
	 * In visit mode the label for the step at this index is read with the "etape" argument;
	 * otherwise the superclass decides.
	 */
	public String getLibelleForIndex(int index)
		{
		if (!isVisite)
			return super.getLibelleForIndex(index);
		else
			{
			db.open();
			String rep = db.getLibelleObjetFromId(getIdsObjetList().get(index), "etape");
			db.close();
			return rep;
			}
		}

	/**
	 * Passes the first object id as depuisLien, the extra this activity reads into
	 * objetLieProvenance, marking the detail screen as reached from a link.
	 */
	public void onClick(View v)
		{
		if (v == btnObjetLie)
			{
			Bundle extras = new Bundle();
			extras.putString("idObjet", objetLie.getId());
			extras.putString("depuisLien", getIdsObjetList().get(0));
			Intent i = new Intent(ResourceGetter.getString(this, "intent_action_show_object_details"));
			i.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));
			i.putExtras(extras);
			startActivity(i);
			}
		}

	/**
	 * Visit ids have the form VISI-<number>, so VISI-12 loads visit 12; any other form makes
	 * parseInt throw, and nothing here catches it.
	 */
	protected void ajouterOverlayVisite()
		{
		int idVisite = Integer.parseInt(idObjetVisite.substring("VISI-".length()));
		db.open();
		Visite visite = db.getVisiteByID(idVisite);
		db.close();
		String json = visite.getJSONTrace();
		if ((json != null) && (json.length() > 0))
			{
			try
				{
				// Each route's overview polyline under driving.routes is decoded and drawn as its
				// own overlay; a parse error is logged and leaves routeDisplayed unchanged, while
				// routes already added stay on the map.
				JSONArray routes = new JSONObject(json).getJSONObject("driving").getJSONArray("routes");
				for (int i = 0; i < routes.length(); i++)
					{
					String trace = routes.getJSONObject(i).getJSONObject("overview_polyline").getString("points");
					List<GeoPoint> points = RouteMapOverlay.decodePoly(trace);
					RouteMapOverlay routeOverlay = new RouteMapOverlay();
					for (GeoPoint p: points)
						routeOverlay.addPoint(p);
					mapView.getOverlays().add(routeOverlay);
					}
				routeDisplayed = true;
				}
			catch (Exception ex)
				{
				ex.printStackTrace();
				}
			}
		}
	}

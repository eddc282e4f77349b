/*
 * Lists the steps of a tour and opens an object's detail screen when one is tapped. The tour id
 * comes from the "idObjet" extra. Its numeric part, after the first five characters, both loads
 * the steps and is passed to the detail screen.
 */
package com.pelverex.cn;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

public class OngletEtapesActivity extends ListActivity {

  private String idObjet;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getIntentParameters();
    setContentView(R.layout.onglet_proche);

    getLayoutElements();

    CnCore c = CnCore.getInstance(this);

    GPSPoint currentLocation;
    if (c.isGeolocalised()) {
      currentLocation = c.getCurrentLocation();
    } else {
      // Without geolocation, (0, 0) is passed with the flag false.
      currentLocation = new GPSPoint(0, 0);
    }

    BDAccess db = new BDAccess(this);
    db.open();
    ArrayList<Objet> al = new ArrayList<Objet>();

    // For example, "VISI-12" gives 12. An id with a non-numeric tail throws NumberFormatException.
    db.remplirListeObjetsEtapes(Integer.parseInt(idObjet.substring(5)), al,
        currentLocation.getLatitude(), currentLocation.getLongitude(),
        c.isGeolocalised());

    ObjetListAdapter ola = new ObjetListAdapter(this, al, false);

    setListAdapter(ola);

    // A transparent cache hint keeps the layout background visible while scrolling.
    getListView().setCacheColorHint(Color.TRANSPARENT);

    db.close();
  }

  private void getIntentParameters() {
    Bundle bundle = getIntent().getExtras();
    idObjet = bundle.getString("idObjet");
  }

  private void getLayoutElements() {

  }

  @Override
  protected void onListItemClick(ListView parent, View v, int position, long id) {
    Bundle bundle = new Bundle();
    // The step id comes from the row's ViewHolder tag, not from the position.
    ObjetListAdapter.ViewHolder holder = (ObjetListAdapter.ViewHolder) v.getTag();
    String idObjet = holder.idObjet;
    bundle.putString("idObjet", idObjet);
    bundle.putBoolean("isEtape", true);
    bundle.putInt("idVisite", Integer.parseInt(this.idObjet.substring(5)));
    
    Intent intent = new Intent(ResourceGetter.getString(this, "intent_action_show_object_details"));
    intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));
    intent.putExtras(bundle);
    startActivity(intent);

    // The click is tracked with the list space formatted with the tour id and the element
    // formatted with the step id.
    CnCore.track(CnTrackingCodes.EVENT_CLIC, 
        String.format(CnTrackingCodes.ESPACE_LISTE_ETAPE, this.idObjet), 
        String.format(CnTrackingCodes.ELEMENT_OBJET, idObjet));
  }
}

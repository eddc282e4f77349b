/*
 * Shows a fixed four-row menu and opens a different screen for each tapped row. onCreate reads the
 * title and back-button texts from the launching intent's extras, loads the layout, binds its
 * views, and builds the rows from localized labels (wrd) and drawables (ResourceGetter).
 * CreditsAdapter then draws each row into a recycled cell view. onItemClick maps the tapped
 * position to an intent whose action and category come from string resources. Position 0 opens the
 * update screen, and positions 1 to 3 open a web view with a title and a tag extra.
 */
package com.pelverex.cn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ListeCreditsActivity extends CnActivity implements AdapterView.OnItemClickListener {

    /**
     * Extras keys read by getIntentParameters; onItemClick also uses the title key when it
     * launches the web view, so the caller and the called screen share this key.
     */
    public static final String BUNDLE_KEY_TITLE_TEXT = "titleText";
    public static final String BUNDLE_KEY_BACK_BUTTON_TEXT = "backButtonText";
    public static final int CREDITS_COUNT = 4;

    // View components
    private ListView listView = null;
    private Button btnRetour = null;
    private TextView txtTitre = null;
    
    // Strings de traduction
    protected String titleText          = null;
    /**
     * Stays null when the caller omits the extra, and onCreate then keeps the text defined in the
     * layout.
     */
    protected String backButtonText     = null;
    
    protected CreditsAdapter adapter = null;
    
    // --------------------------------------------------------------------------------------------
    // LifeCycle
    // --------------------------------------------------------------------------------------------
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("Activité liste crédits créée");

        // get elements from caller intent 
        getIntentParameters();
        setContentView(R.layout.liste_credits);
        // Must follow setContentView, since findViewById only finds views once the layout is set.
        getLayoutElements();

        // Back button text
        if (backButtonText != null) {
            btnRetour.setText(backButtonText);
        }

        // Textes
        if (titleText != null) {
            txtTitre.setText(titleText);
        }

        // list contents and adapter
        ArrayList<CreditsContent> list = new ArrayList<CreditsContent>();
        CreditsContent content;

        // The order in which rows are added fixes their positions, and onItemClick relies on that
        // order: 0 update, 1 credits, 2 version notes, 3 other guides.
        content = new CreditsContent();
        content.nom = wrd.get(this, "wrd_mise_a_jour");
        content.image = ResourceGetter.getDrawable(this, "miseajour");
        list.add(content);
        
        content = new CreditsContent();
        content.nom = wrd.get(this, "wrd_onglet_credits");
        content.image = ResourceGetter.getDrawable(this, "creditsn");
        list.add(content);
        
        content = new CreditsContent();
        // The label is formatted with the current_version string resource; the same formatted text
        // becomes the web view title for position 2.
        content.nom = wrd.get(this, "wrd_onglet_version", ResourceGetter.getString(this, "current_version"));
        content.image = ResourceGetter.getDrawable(this, "notesversions");
        list.add(content);
        
        content = new CreditsContent();
        content.nom = wrd.get(this, "wrd_onglet_autres_guides");
        content.image = ResourceGetter.getDrawable(this, "autresguides");
        list.add(content);

        // The adapter keeps a reference to this list and reads rows from it by position in
        // getView.
        adapter = new CreditsAdapter(this, list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        System.out.println("Activité liste crédits start");
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("Activité liste crédits resume");
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        System.out.println("Activité liste crédits stoppée");
    }

    @Override
    protected void onPause() {
        super.onPause();
        System.out.println("Activité liste crédits en pause");
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.out.println("Activité liste crédits détruite");
    }
    
    // --------------------------------------------------------------------------------------------
    // UI
    // --------------------------------------------------------------------------------------------
    
    protected void getLayoutElements() {
        // Any id missing from liste_credits leaves the field null, and the later setText calls
        // would then fail.
        listView = (ListView)findViewById(R.id.listView);
        btnRetour = (Button)findViewById(R.id.btnRetour);
        txtTitre = (TextView)findViewById(R.id.txtTitre);
    }
    
    protected void getIntentParameters() {
        // Expects the launching intent to carry an extras bundle. getString returns null for an
        // absent key, which leaves the layout text unchanged.
        Bundle extras = getIntent().getExtras(); 
        backButtonText = extras.getString(BUNDLE_KEY_BACK_BUTTON_TEXT);
        titleText = extras.getString(BUNDLE_KEY_TITLE_TEXT);
    }
    
    public void onClick(View source) {
        if (source == btnRetour) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> l, View arg1, int pos, long id) {
        // The positions match the insertion order in onCreate, so reordering or adding rows
        // requires matching changes here.
        if (pos == 0) {
            // The page view is tracked before the update screen is launched.
            CnHomeActivity.trackPageViewActivity(this, "/miseajour");
            // The action and category are resolved from string resources, so the target is chosen
            // through an intent filter rather than by class.
            Intent intent = new Intent(ResourceGetter.getString(this, "intent_action_show_update"));
            intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));
            startActivity(intent);
        }
        else if(pos == 1)
        {
            Intent intent = new Intent(ResourceGetter.getString(this, "intent_action_show_webview"));
            intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));

            // Puts the extras in the bundle and add it to the intent
            Bundle bundle = new Bundle();
            bundle.putString(ListeCreditsActivity.BUNDLE_KEY_TITLE_TEXT, wrd.get(this, "wrd_onglet_credits"));
            // The tag value differs for each web view row, and it is the only extra that tells the
            // three web view launches apart besides the title.
            bundle.putString("tagOnglet", "OC");
            intent.putExtras(bundle);
            startActivity(intent);
        }
        else if(pos == 2)
        {
        	Intent intent = new Intent(ResourceGetter.getString(this, "intent_action_show_webview"));
            intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));

            // Puts the extras in the bundle and add it to the intent
            Bundle bundle = new Bundle();
            bundle.putString(ListeCreditsActivity.BUNDLE_KEY_TITLE_TEXT, wrd.get(this, "wrd_onglet_version", ResourceGetter.getString(this, "current_version")));
            bundle.putString("tagOnglet", "OV");
            intent.putExtras(bundle);
            startActivity(intent);
        }
        else if(pos == 3)
        {
        	Intent intent = new Intent(ResourceGetter.getString(this, "intent_action_show_webview"));
            intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));

            // Puts the extras in the bundle and add it to the intent
            Bundle bundle = new Bundle();
            bundle.putString(ListeCreditsActivity.BUNDLE_KEY_TITLE_TEXT, wrd.get(this, "wrd_onglet_autres_guides"));
            bundle.putString("tagOnglet", "OAG");
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }
    
    // --------------------------------------------------------------------------------------------
    // Private Classes & Adapter
    // --------------------------------------------------------------------------------------------
    
    class CreditsContent {
        String nom = null;
        Drawable image = null;
    }
    
    /**
     * Adapter that reads from its own reference to the row list; getView looks rows up there by
     * position.
     */
    class CreditsAdapter extends ArrayAdapter<CreditsContent> {
        
        // vars declaration
        protected Activity activity = null;
        protected List<CreditsContent> list = null;
        
        protected CreditsAdapter(Activity activity, List<CreditsContent> list) {
            // The layout id given to super is not used to build rows, because getView inflates
            // creditscell itself.
            super(activity, R.layout.creditscell, list);
            this.list = list;
            this.activity = activity;
        }
        
        /**
         * View holder that is stored in the row's tag, so recycled rows skip the findViewById
         * lookups.
         */
        class CreditsCell {
            ImageView img               = null;
            TextView txtNom             = null;
            ImageView imgFleche         = null;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CreditsCell creditsCell = null;
            View row = convertView;

            // Reuse the recycled row when available
            if (row == null) {
                // handling images and views
                LayoutInflater inflater = LayoutInflater.from(activity);
                // The row is inflated with a null parent, so its root gets no layout parameters
                // from the ListView.
                row = inflater.inflate(R.layout.creditscell, null);
                creditsCell = new CreditsCell();
                creditsCell.img             = (ImageView)row.findViewById(R.id.img);
                creditsCell.txtNom          = (TextView)row.findViewById(R.id.txtNom);
                creditsCell.imgFleche       = (ImageView)row.findViewById(R.id.imgFleche);
                row.setTag(creditsCell);
            } else {
                // A recycled row always comes from the branch above, so its tag already holds a
                // CreditsCell.
                creditsCell = (CreditsCell)row.getTag();
            }
            
            // Only the label and icon are refreshed per position; the arrow image keeps whatever
            // the layout defines.
            CreditsContent credit = list.get(position);
            creditsCell.txtNom.setText(credit.nom);
            creditsCell.img.setImageDrawable(credit.image);

            return(row);
        }
    }
}

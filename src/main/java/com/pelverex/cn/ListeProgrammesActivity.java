/*
 * Shows the logged-in user's programmes in a list and lets the user open an add screen or delete
 * entries. The activity owns the programmes list and hands that same instance to ProgrammeAdapter,
 * so clearing and refilling it in loadContentInfos, then calling populateListView, is enough to
 * redraw the rows. The modify toggle sets a flag that getView reads to show each row's delete
 * area. A delete runs off the UI thread and removes the entry from memory only once the database
 * call returns. DTrigger messages for login and connectivity changes reload the content on the UI
 * thread.
 */
package com.pelverex.cn;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenlador.commons.util.DTrigger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the trigger receiver to react to app-wide messages, and the click listener for its
 * own buttons.
 */
public class ListeProgrammesActivity extends CnActivity implements DTrigger.DTriggerReceiver, View.OnClickListener {
	
	/**
	 * Optional extra. When it is present, its value replaces the label of the back button.
	 */
	public static final String BUNDLE_KEY_BACK_BUTTON_TEXT = "backButtonText";
	
	
    //****************************** Layout elements ****************************//
	
	protected ListView listView = null;
    protected Button btnRetour = null;
    protected TextView txtTitre = null;
    protected ToggleButton btnModifier = null;
    protected Button btnAjouter = null;
    
    //*************************** Intent parameters *****************************//
    
    protected String backButtonText = null;
    
    //**************************** Service references ***************************//
    
    protected UserManager userManager = null;
    BDAccess db = null;
    
    //****************************** Class variables ****************************//
    
    protected ProgrammeAdapter adapter = null;
    /**
     * Never reassigned, because the adapter wraps this exact instance; it is only cleared,
     * refilled or shrunk in place.
     */
    protected ArrayList<Programme> programmes = new ArrayList<Programme>();
    /**
     * Read by getView for each row. It is flipped by the modify toggle and forced to false when
     * connectivity is lost.
     */
    protected boolean modifying = false;
	
    
    
	//******************************* Activity Lifecycle ************************//
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        System.out.println("Activité liste programmes créée");
        
        // Runs before the layout is built so that backButtonText is already set when it is applied
        // below.
        getIntentParameters();
        
        userManager = UserManager.getInstance(this);
        db = new BDAccess(this);
        
        // Paired with deleteListener in onDestroy, so messages stop reaching this activity once it
        // is destroyed.
        DTrigger.main().addListener(this);
        
        setContentView(R.layout.liste_programmes);
        
        //////// Layout elements ////////
        
        getLayoutElements();
        
        //////// View content ////////
        
        if (backButtonText != null) {
        	btnRetour.setText(backButtonText);
        }
        
        btnAjouter = (Button) LayoutInflater.from(this).inflate(R.layout.rounded_form_button, null);
        btnAjouter.setText(wrd.get(this, "wrd_saisir_un_code"));
        btnAjouter.setOnClickListener(this);
        
        // An empty TextView pads the space above the add button. Both footers are added before
        // setupContentInfo sets the adapter, which older ListView versions require.
        View vwFooterPadder = new TextView(this);
        listView.addFooterView(vwFooterPadder);
        listView.addFooterView(btnAjouter);
        setupContentInfo();
    }
    
    @Override
    public void onDestroy() {
    	System.out.println("Activité liste programmes détruite");
    	
    	// Remove trigger listener
    	DTrigger.main().deleteListener(this);
    	
    	// Call parent onDestroy method
    	super.onDestroy();
    }
    
    protected void getLayoutElements() {
    	listView = (ListView) findViewById(R.id.listView);
        btnRetour = (Button) findViewById(R.id.btnRetour);
        txtTitre = (TextView) findViewById(R.id.txtTitre);
        btnModifier = (ToggleButton) findViewById(R.id.btnModifier);
    }
    
    protected void getIntentParameters() {
    	Bundle params = this.getIntent().getExtras();
    	
    	if (params != null) {
	    	backButtonText = params.getString(BUNDLE_KEY_BACK_BUTTON_TEXT);
    	}
    }
    
    //************************** Global Behavior ****************************//
    
    protected void setupContentInfo() {
    	loadContentInfos();
    	populateListView();
    }
    
    /**
     * The list is cleared first, so a logged-out user ends up with an empty list. The user
     * database is opened only around the single fill query.
     */
    protected void loadContentInfos() {
    	programmes.clear();
    	if (userManager.isLoggedIn()) {
    	  db.openDbUser();
    	  db.remplirListeProgrammesForUser(programmes, userManager.getLoggedUser());
    	  db.closeDbUser();
    	}
    }
    
	
	//******************************* Helper Methods **************************//
	
	protected void populateListView() {
		// When logged out, a fresh adapter is set every time. When logged in, the first call sets
		// an adapter and later calls only notify it, which works because the adapter shares the
		// programmes list.
		if (!userManager.isLoggedIn()) {
			adapter = new ProgrammeAdapter(programmes);
			listView.setAdapter(adapter);
		}
		else {
			if (adapter == null) {
				adapter = new ProgrammeAdapter(programmes);
				listView.setAdapter(adapter);
			}
			else {
			  adapter.notifyDataSetChanged();
			}
		}
	}
	
	//******************************* View callbacks **************************//

	public void onClick(View v) {
		if (v == btnRetour) {
			finish();
		}
		else if (v == btnModifier) {
			// Re-binding the rows is what makes every visible row show or hide its delete area for
			// the new mode.
			modifying = !modifying;
			populateListView();
		}
		else if (v == btnAjouter) {
			// The action and category come from string resources, so the target is whichever
			// activity declares a matching intent filter.
			Intent i = new Intent(ResourceGetter.getString(this, "intent_action_add_program"));
			i.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));
			startActivity(i);
		}
	}
	
	protected void onSupprimerClick(final Programme programme) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			ProgressDialog pd;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				Context ctx = ListeProgrammesActivity.this;
				// Shown on the UI thread before the background work starts, and dismissed in
				// onPostExecute.
				pd = ProgressDialog.show(ctx, "",
						wrd.get(ctx, "wrd_veuillez_patienter"));
			}

			@Override
			protected Void doInBackground(Void... voids) {
				UpdateUploader uu = new UpdateUploader(ListeProgrammesActivity.this);
        // The database delete is bracketed by a check-in and a check-out for the user update code,
        // keyed by the logged user's email.
        uu.checkInForUpdateCode(UpdateManager.CNUpdateCode.UTILISATEUR, userManager.getLoggedUser().getEmailUtilisateur());
        
				
				db.openDbUser();
			  db.deleteProgrammeForUser(programme, userManager.getLoggedUser());
			  db.closeDbUser();
			  
			  uu.checkOutForUpdateCode(UpdateManager.CNUpdateCode.UTILISATEUR, userManager.getLoggedUser().getEmailUtilisateur());
			  
			  return null;
			}

		  @Override
		  protected void onPostExecute(Void aVoid) {
			  super.onPostExecute(aVoid);
			  // The entry leaves the in-memory list after the database delete, on the UI thread
			  // that lays the list out, and the list is refreshed before the dialog goes.
			  programmes.remove(programme);
			  populateListView();
			  pd.dismiss();
		  }
		};
		
		task.execute();
	}
	
	//******************************* App callbacks ****************************//
    
    @Override
	public void onTriggerMessage(DTrigger trigger, final String msg, final Object... args) {
		// The body changes views, so it is posted to the UI thread whatever thread delivers the
		// message.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ("loggedUser".equals(msg)) {
					setupContentInfo();
				}
				if ("connectivity".equals(msg)) {
					// args[0] must be a Boolean. False turns off editing mode and disables both
					// buttons, true re-enables them, and either way the content is reloaded.
					if (!(Boolean) args[0]) {
						modifying = false;
						btnModifier.setChecked(false);
						btnModifier.setEnabled(false);
						btnAjouter.setEnabled(false);
					}
					else {
					  btnModifier.setEnabled(true);
					  btnAjouter.setEnabled(true);
					}
					setupContentInfo();
				}
			}
		});
	}
	
	//******************************* Classes **********************************//
	
	class ProgrammeAdapter extends ArrayAdapter<Programme> {
		
		protected List<Programme> list = null;

		protected ProgrammeAdapter(List<Programme> pList) {
			super(ListeProgrammesActivity.this, R.layout.creditscell, pList);
			// Kept so that getView reads positions from the same shared list that the activity
			// mutates.
			list = pList;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			// Capsule to hold the cell
			Cell cell = null;
			// A recycled row already carries its Cell in the tag, so findViewById runs only when a
			// row is first inflated.
			View v = convertView;
			
			// Start with default row layout
			if (v == null) {
				v = LayoutInflater.from(getContext()).inflate(R.layout.programmecell, null);
				cell = new Cell();
				cell.img = (ImageView) v.findViewById(R.id.img);
				cell.txtTitre = (TextView) v.findViewById(R.id.txtTitre);
				cell.txtDateFin = (TextView) v.findViewById(R.id.txtDateFin);
				cell.txtDescription = (TextView) v.findViewById(R.id.txtDescription);
				cell.laySupprimer = (ViewGroup) v.findViewById(R.id.layoutSupprimer);
				cell.btnSupprimer = (Button) v.findViewById(R.id.btnSupprimer);
				v.setTag(cell);
			}
			else {
				cell = (Cell) v.getTag();
			}
			
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yy");
			
			// Fill the capsule with presentation objects
			final Programme programme = list.get(position);
			cell.txtTitre.setText(programme.getLibelle());
			cell.txtDescription.setText(programme.getDescription());
			// A null end date shows an empty string instead of a formatted date.
			cell.txtDateFin.setText(programme.getDateFin() == null ? "" : df.format(programme.dateFin));
			// The thumbnail bytes are decoded on every bind. A null thumbnail clears any image
			// left over from a recycled row.
			cell.img.setImageDrawable(programme.getVignette() == null ? null : 
				  new BitmapDrawable(ListeProgrammesActivity.this.getResources(), BitmapFactory.decodeByteArray(programme.getVignette(), 0, programme.getVignette().length)));
			
			cell.laySupprimer.setVisibility(modifying ? View.VISIBLE : View.GONE);
			
			// The listener is replaced on every bind. Otherwise a recycled row would delete the
			// programme it was first bound to.
			cell.btnSupprimer.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onSupprimerClick(programme);
				}	
			});
			// Tints the delete button's background red, drawn over its existing pixels.
			cell.btnSupprimer.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
			
			// Return ready view
			return v;
		}
		
		/**
		 * View holder stored in each row's tag, so a reused row keeps its looked-up child views.
		 */
		class Cell {
			ImageView img = null;
		  TextView txtTitre = null;
		  TextView txtDateFin = null;
		  TextView txtDescription = null;
		  ViewGroup laySupprimer = null;
		  Button btnSupprimer = null;
		}
		
	}
	
}

/*
 * Displays one special offer loaded from the local database by the object id passed in the intent,
 * and lets the user validate one use of it. setActivityContent fills the views from the offer and
 * its object and works out how many uses remain from a per-user dictionary of past uses. It runs
 * on creation and again after each validation attempt. Scratch offers keep the validate panel
 * hidden behind a GrattableView until enough of it is scratched off. Validation runs in
 * ValidationOffreTask off the UI thread behind a progress dialog, then refreshes the content
 * without resetting the scratch card.
 */
package com.pelverex.cn;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.fenlador.commons.gui.GrattableView;

import java.util.HashMap;
import java.util.Locale;

public class OffreSpecialeActivity extends CnActivity implements View.OnClickListener, GrattableView.OnGrattedListener
		{
		public static final String BUNDLE_KEY_BACK_BUTTON_TEXT = "backButtonText";
		public static final String BUNDLE_KEY_TITLEBAR_TEXT = "titleBarText";
		public static final String BUNDLE_KEY_ID_OBJET = "idObjet";
		/**
		 * Milliseconds the success or failure message stays in the progress dialog before it is
		 * dismissed.
		 */
		protected static final int DELAY_HIDE_VALIDATION = 1000;
		/**
		 * Percentage of the scratch layer that must be removed before the validate panel replaces
		 * the scratch prompt; tested in afterGratted.
		 */
		protected static final int PERCENT_GRATTABLE_REMOVE = 50; 
		
		protected Button btnRetour = null;
		protected TextView txtBarreTitre = null;
		protected Button btnConditionsUtilisation = null;
		protected TextView txtTitreOffre = null;
		protected ViewGroup layOffre = null;
		protected ImageView imgProgramme = null;
		protected TextView txtContenuOffre = null;
		protected ImageView imgCodeOffre = null;
		protected TextView txtCodeOffre = null;
		protected TextView txtValiditeOffre = null;
		protected GrattableView imgGrattable = null;
		protected TextView txtPresentezOffre = null;
		protected Button btnValiderOffre = null;
		protected TextView txtUtilisationsOffre = null;
		protected ViewGroup layValiderOffre = null;
		protected ViewGroup layGrattezOffre = null;
		protected ViewGroup layNonConnecte = null;
		
		/**
		 * Created for each validation; the delayed dismissal reads this field when it runs, not
		 * when it is posted.
		 */
		protected ProgressDialog prg = null;
		protected ValidationOffreTask validationTask = null;
		
		protected String titleBarText = null;
		protected String backButtonText = null;
		protected String idObjet = null;
		
		private OffreSpeciale offre = null;
		private Objet objet = null;
		
		/**
		 * Set by setActivityContent when no uses remain; the background task refuses to validate
		 * while it is true.
		 */
		protected boolean offreConsommee = false;
		/**
		 * Latches true once the scratch threshold is reached, so the percentage test stops
		 * running; cleared whenever the card is reset.
		 */
		protected boolean gratted = false;
		
		protected Objet getObjet()
			{
			return objet;
			}
		
		protected void setObjet(Objet objet)
			{
			this.objet = objet;
			}
		
		protected OffreSpeciale getOffre()
			{
			return offre;
			}
		
		protected void setOffre(OffreSpeciale offre)
			{
			this.offre = offre;
			}
		
		/**
		 * Order matters: the extras must be read before setActivityContent queries the database by
		 * idObjet, and the views must be bound before it fills them.
		 */
		public void onCreate(Bundle savedInstanceState)
			{
			super.onCreate(savedInstanceState);
			
			getIntentParameters();
			
			setContentView(R.layout.offrespecialeactivity);
			
			getLayoutElements();
			
			setActivityContent(true);
			}
		
		public void onDestroy()
			{
			// Releases the scratch view before the activity is torn down.
			imgGrattable.destroy();
			
			super.onDestroy();
			}
		
		/**
		 * Missing extras leave all three fields null, and a null idObjet then goes straight to the
		 * database lookups.
		 */
		protected void getIntentParameters()
			{
			Bundle extras = getIntent().getExtras();
			if (extras != null)
				{
				this.backButtonText = extras.getString(BUNDLE_KEY_BACK_BUTTON_TEXT);
				this.titleBarText = extras.getString(BUNDLE_KEY_TITLEBAR_TEXT);
				this.idObjet = extras.getString(BUNDLE_KEY_ID_OBJET);
				}
			}
		
		protected void getLayoutElements()
			{
			btnRetour = (Button)findViewById(R.id.btnRetour);
			txtBarreTitre = (TextView)findViewById(R.id.txtBarreTitre);
			btnConditionsUtilisation = (Button)findViewById(R.id.btnConditionsUtilisation);
			txtTitreOffre = (TextView)findViewById(R.id.txtTitreOffre);
			layOffre = (ViewGroup)findViewById(R.id.layOffre);
			imgProgramme = (ImageView)findViewById(R.id.imgProgramme);
			txtContenuOffre = (TextView)findViewById(R.id.txtContenuOffre);
			imgCodeOffre = (ImageView)findViewById(R.id.imgCodeOffre);
			txtCodeOffre = (TextView)findViewById(R.id.txtCodeOffre);
			txtValiditeOffre = (TextView)findViewById(R.id.txtValiditeOffre);
			imgGrattable = (GrattableView)findViewById(R.id.imgGrattable);
			txtPresentezOffre = (TextView)findViewById(R.id.txtPresentezOffre);
			btnValiderOffre = (Button)findViewById(R.id.btnValiderOffre);
			txtUtilisationsOffre = (TextView)findViewById(R.id.txtUtilisationsOffre);
			layValiderOffre = (ViewGroup)findViewById(R.id.layValiderOffre);
			layGrattezOffre = (ViewGroup)findViewById(R.id.layGrattezOffre);
			layNonConnecte = (ViewGroup)findViewById(R.id.layNonConnecte);
			}
		
		/**
		 * isNew is true only from onCreate; the validation callbacks pass false, so a refresh
		 * keeps the current scratch state and only recomputes texts and the remaining-use count.
		 */
		protected void setActivityContent(boolean isNew)
			{
			if (backButtonText != null)
				btnRetour.setText(backButtonText);
			if (titleBarText != null)
				txtBarreTitre.setText(titleBarText);
				
			// The offer and its object share the same id and are read in one open/close session;
			// the code below dereferences both without null checks.
			BDAccess db = new BDAccess(this);
			db.open();
			setOffre(db.getOffreSpeciale(idObjet));
			setObjet(db.getObjetByID(idObjet));
			db.close();
			final OffreSpeciale of = getOffre();
			final Objet ob = getObjet();
			
			btnConditionsUtilisation.setVisibility(TextUtils.isEmpty(of.getConditions()) ? View.GONE : View.VISIBLE);
			// The offer's own title wins, and the object's label is the fallback when it is empty.
			txtTitreOffre.setText(TextUtils.isEmpty(of.getLibelle()) ? ob.getLibelle() : of.getLibelle());
			
			final boolean isEmptyContenu = TextUtils.isEmpty(of.getContenu());
			txtContenuOffre.setText(isEmptyContenu ? "" : of.getContenu());
			txtContenuOffre.setVisibility(isEmptyContenu ? View.GONE : View.VISIBLE);
			
			final boolean isEmptyCode = TextUtils.isEmpty(of.getCode());
			txtCodeOffre.setText(isEmptyCode ? "" : of.getCode());
			txtCodeOffre.setVisibility(isEmptyCode ? View.GONE : View.VISIBLE);
			
			final boolean isEmptyValidite = TextUtils.isEmpty(of.getValidite());
			txtValiditeOffre.setText(isEmptyValidite ? "" : of.getValidite());
			txtValiditeOffre.setVisibility(isEmptyValidite ? View.GONE : View.VISIBLE);
			
			// The banner is shown only when the offer has a programme and that programme has
			// banner bytes; the bytes are decoded again on every refresh.
			final boolean programAvailable = (of.getProgramme() != null ? of.getProgramme().getBandeauOs() != null : false);
			imgProgramme.setImageDrawable(programAvailable ? new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(of.getProgramme().getBandeauOs(), 0, of.getProgramme().getBandeauOs().length)) : null);
			imgProgramme.setVisibility(programAvailable ? View.VISIBLE : View.GONE);
			
			final Drawable imageCodeDrawable = (of.getImageCode() != null ? new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(of.getImageCode(), 0, of.getImageCode().length)) : null);
			imgCodeOffre.setImageDrawable(imageCodeDrawable);
			imgCodeOffre.setVisibility(imageCodeDrawable != null ? View.VISIBLE : View.GONE);
			
			if (of.getBackground() != null)
				of.applyBackgroundOnView(layOffre);
			else
				layOffre.setBackgroundColor(Color.WHITE);
			
			// Non-scratch offers show the validate panel at once; scratch offers are only re-armed
			// on first display, so a refresh does not hide a panel the user already uncovered.
			if (of.isGrattable())
				{
				if (isNew)
					{
					layValiderOffre.setVisibility(View.INVISIBLE);
					layGrattezOffre.setVisibility(View.VISIBLE);
					
					imgGrattable.setVisibility(View.VISIBLE);
					resetAndPrepareGrattable();
					}
				}
			else
				{
				layValiderOffre.setVisibility(View.VISIBLE);
				layGrattezOffre.setVisibility(View.INVISIBLE);
				
				imgGrattable.setVisibility(View.GONE);
				}
			
			// Stays 0 when the offer is disabled, which selects the exhausted text in the switch
			// below.
			int nbRestant = 0;
			// Offers without a programme are open to anyone; programme offers need a logged-in
			// user.
			final boolean specialOfferEnabled = UserManager.getInstance(this).isLoggedIn() == true || of.getProgramme() == null;
			if (specialOfferEnabled)
				{
				final NSDictionary specialOfferStatus = OffreSpeciale.getSpecialOfferStatus(this);
				// Uses are keyed by the user id for programme offers and by the device UUID
				// otherwise; the UUID loses its hyphens and is lowercased with Locale.US so the
				// key does not depend on the device language.
				final String idUtilisateur = (of.getProgramme() != null ? ""+UserManager.getInstance(this).getCurrentUserId() : CnCore.getInstance(this).getUUID().replace("-", "").toLowerCase(Locale.US));
				final NSDictionary offresUtilisateur = (NSDictionary)specialOfferStatus.objectForKey(idUtilisateur);
				// Past uses are the entries stored under this offer's id; a missing user or offer
				// entry counts as zero.
				final NSArray arrayUtilisations = offresUtilisateur != null ? (NSArray)offresUtilisateur.objectForKey(of.getIdOffreSpeciale()) : null;
				final int nbUtilise = arrayUtilisations != null ? arrayUtilisations.count() : 0;
				// Integer.MAX_VALUE marks unlimited offers. Example: 3 allowed uses with 1
				// recorded gives nbRestant 2.
				nbRestant = of.isInfini() ? Integer.MAX_VALUE : of.getNbUtilisations() - nbUtilise;
				offreConsommee = nbRestant <= 0;
				// For scratch offers the button keeps whatever enabled state it already has,
				// unless the offer is used up.
				btnValiderOffre.setEnabled(!offreConsommee && (!of.isGrattable() || btnValiderOffre.isEnabled()));
				btnValiderOffre.setText(wrd.get(this, offreConsommee ? "wrd_offre_epuisee" : "wrd_puis_validez"));
				}
			else
				{
				btnValiderOffre.setEnabled(false);
				btnValiderOffre.setText(wrd.get(this, "wrd_offre_epuisee"));
				}
			
			// Texts describe what is left after the next validation. Example: nbRestant 2 shows
			// the "x times" text with 1, nbRestant 1 says it will no longer be usable, MAX_VALUE
			// shows nothing.
			switch (nbRestant)
				{
				case Integer.MAX_VALUE: txtUtilisationsOffre.setText(""); break;
				case 0: txtUtilisationsOffre.setVisibility(View.VISIBLE); txtUtilisationsOffre.setText(wrd.get(this, "wrd_cette_offre_est_epuisee")); break;
				case 1: txtUtilisationsOffre.setText(wrd.get(this, "wrd_cette_offre_ne_sera_plus_utilisable")); break;
				default: txtUtilisationsOffre.setText(wrd.get(this, "wrd_cette_offre_sera_encore_utilisable_x_fois", nbRestant-1)); break;
				}
			layNonConnecte.setVisibility(specialOfferEnabled ? View.GONE : View.VISIBLE);
			}
		
		public void onClick(View v)
			{
			if (v == btnRetour)
				{
				finish();
				}
			else if (v == btnConditionsUtilisation)
				conditionsUtilisation();
			else if (v == btnValiderOffre)
				validerOffre();
			}
		
		protected void conditionsUtilisation()
			{
			// Line breaks become HTML breaks because the text is shown on a web view screen
			// reached through an intent action and category read from resources.
			String conditions = getOffre().getConditions().replace("\n", "<br />");
			Bundle extras = new Bundle();
			extras.putString("html", conditions);
			extras.putString("titleText", "");
			Intent i = new Intent(ResourceGetter.getString(this, "intent_action_show_webview"));
			i.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));
			i.putExtras(extras);
			startActivity(i);
			}
		
		protected void validerOffre()
			{
			// The user cannot cancel the dialog; only the delayed Runnable in the success or
			// failure callback closes it.
			prg = new ProgressDialog(this);
			prg.setCancelable(false);
			prg.setTitle(wrd.get(this, "wrd_validation"));
			prg.setMessage(wrd.get(this, "wrd_validation_en_cours"));
			prg.show();
			validationTask = new ValidationOffreTask();
			validationTask.execute();
			}
		
		/**
		 * Runs on the UI thread from onPostExecute. The dialog shows a success text and closes
		 * DELAY_HIDE_VALIDATION ms later, while the content is refreshed at once so the
		 * remaining-use count includes the new use.
		 */
		protected void validerOffreSucces()
			{
			if (prg != null)
				{
				prg.setMessage(wrd.get(this, "wrd_validation_reussie"));
				new Handler().postDelayed(new Runnable()
					{
					@Override
					public void run()
						{
						prg.cancel();
						}
					}, DELAY_HIDE_VALIDATION);
				}
			setActivityContent(false);
			}
		
		/**
		 * Same flow as the success path with a failure text; the content is still refreshed.
		 */
		protected void validerOffreEchec()
			{
			if (prg != null)
				{
				prg.setMessage(wrd.get(this, "wrd_validation_echouee"));
				new Handler().postDelayed(new Runnable()
					{
					@Override
					public void run()
						{
						prg.cancel();
						}
					}, DELAY_HIDE_VALIDATION);
				}
			setActivityContent(false);
			}
		
		/**
		 * Before layout the view reports zero width or height, so the method reposts itself every
		 * 10 ms until it has a real size and only then sets up the pattern.
		 */
		protected void resetAndPrepareGrattable()
			{
			final int width = imgGrattable.getWidth();
			final int height = imgGrattable.getHeight();
			if (width < 1 || height < 1)
				{
				new Handler().postDelayed(new Runnable()
					{
					@Override
					public void run()
						{
						resetAndPrepareGrattable();
						}
					}, 10);
				return;
				}
			
			// Touch radius is 22 density-independent pixels converted to pixels; at density 2.0
			// that is 44 px.
			imgGrattable.setTouchRadius(22*getResources().getDisplayMetrics().density);
			imgGrattable.setSoundRawId(R.raw.scratch);
			Bitmap bitmapGrattable = null;
			// A bundled default pattern is used when the offer supplies no scratch image bytes.
			if (getOffre().getImageGrattable() == null)
				bitmapGrattable = BitmapFactory.decodeResource(getResources(), R.drawable.grattable);
			else  
				bitmapGrattable = BitmapFactory.decodeByteArray(getOffre().getImageGrattable(), 0, getOffre().getImageGrattable().length);
			
			imgGrattable.setOnGrattedListener(this);
			imgGrattable.setPatternBitmap(bitmapGrattable);
			// The listener and pattern are set before the reset, and gratted is cleared afterwards
			// so afterGratted tests the new layer from the start.
			imgGrattable.resetGrattable();
			gratted = false;
			}
		
		/**
		 * Result true runs the success path and false the failure path; every exception, including
		 * the two guard checks, is caught and turned into false.
		 */
		protected class ValidationOffreTask extends AsyncTask<Void, Void, Boolean>
			{
			public Boolean doInBackground(Void... params)
				{
				try
					{
					OffreSpeciale of = getOffre();
					// Guards repeat the checks made by setActivityContent, read at the time the
					// task runs on the background thread.
					if (offreConsommee)
						throw new Exception("Validation d'une offre déjà consommée");
					
					final boolean specialOfferEnabled = UserManager.getInstance(OffreSpecialeActivity.this).isLoggedIn() == true || of.getProgramme() == null;
					if (specialOfferEnabled == false)
						throw new Exception("Validation d'une offre sans être connecté");
					
					HashMap<String, String> errorsSend = new HashMap<String, String>();
					HashMap<String, String> errorsReceive = new HashMap<String, String>();
					// Reaching the return means the consume call did not throw; the two error maps
					// are not read afterwards.
					UserManager.getInstance(OffreSpecialeActivity.this).consumeSpecialOffer(of, errorsSend, errorsReceive);
				    
					return true;
					}
				catch (Exception e)
					{
					e.printStackTrace();
					}
				return false;
				}
			
			public void onPostExecute(Boolean result)
				{
				if (result)
					validerOffreSucces();
				else
					validerOffreEchec();
				}
			}

		@Override
		public void onGratted(GrattableView v, float x, float y, float percent, float deltaPercent)
			{
			}

		@Override
		public void afterGratted(GrattableView v)
			{
			// Tests only until the threshold first passes; after that the panels are already
			// swapped. Example: once the view reports more than 50 percent removed, the prompt is
			// hidden and the validate panel shown.
			if (gratted == false)
				{
				gratted = v.testIfPercentRemovedIsGreaterThan(PERCENT_GRATTABLE_REMOVE);
				if (gratted)
					{
					layGrattezOffre.setVisibility(View.INVISIBLE);
					layValiderOffre.setVisibility(View.VISIBLE);
					}
				}
			}

		@Override
		public void beforeGratted(GrattableView v)
			{
			}
		}

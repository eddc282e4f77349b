/*
 * Runs the app's home screen, built either as a fixed layout whose buttons are bound to root
 * categories or as a paged grid of cells read from a property list. onCreate checks connectivity,
 * starts analytics, picks location providers and may ask the user for location consent, registers
 * an accelerometer listener, loads animation and grid settings, and then builds the screen with
 * graphismeNormal or graphismeCases depending on whether the grid declares columns. Taps on
 * buttons (onClick) and on cells (onCaseClicked) open other screens through intent actions read
 * from resources, and a shake along the x axis replays the NMagik button or the shake-marked cell.
 * A snow animation is started and stopped by date periods and by a day/night check that
 * reschedules itself every minute. DTrigger messages reload categories after login, and a click
 * that arrives during that reload is parked behind a progress dialog and replayed once the reload
 * and any users update have both finished.
 */
package com.pelverex.cn;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.maps.GeoPoint;
import com.fenlador.commons.gui.AnimatedDrawablesView;
import com.fenlador.commons.util.DTrigger;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The activity is its own click, location, DTrigger and cell-click listener, so every callback
 * below shares the fields of one instance.
 */
@SuppressLint("ValidFragment")
public class CnHomeActivity extends CnFragmentActivity implements DTrigger.DTriggerReceiver, View.OnClickListener, LocationListener, OnCaseClickedListener {
	/**
	 * Used only by onClick when the core holds no category list; it is opened and closed around
	 * that single read.
	 */
	private BDAccess db = null;
	
	/**
	 * Null when the current layout has no such view, so every animation step checks it before use.
	 */
	protected AnimatedDrawablesView vwSnow = null;
	
    /**
     * Filled by getLayoutElementsNormal; in grid mode only imgFond and vwSnow are looked up, and
     * the button fields keep whatever value they had before.
     */
    protected ImageView imgFond;
    protected ViewGroup layGlobalWrapper;
    protected ImageButton btnFavoris;
    protected ImageButton btnNMagik;
    protected ImageButton btnClickN;
    protected ImageButton btnMAJ;

    protected ImageButton btnAdrUt;
    protected TextView txtAdrUt;

    /**
     * Overwritten both by last-known lookups in obtenirPosition and by onLocationChanged; the core
     * keeps its own copy in microdegrees.
     */
    private Location currentLocation;
    /**
     * Created in onCreate before any layout work, because remplirGrille posts its retries through
     * it.
     */
    private Handler handler;

	/**
	 * Static, so it is shared by every instance and by the static tracking helpers, which start it
	 * lazily when it is still null.
	 */
	private static GoogleAnalyticsTracker tracker;
	/**
	 * True from onResume to onPause; it is cleared before a list is launched, so one shake opens
	 * at most one screen.
	 */
	private boolean secouable = false;

	/**
	 * Delegates to the core, whose flag onCreate sets and the "connectivity" trigger message
	 * updates.
	 */
	public boolean isConnected() {
		return CnCore.getInstance(this).isConnected();
	}
	
	private boolean isSecouable() {
		return secouable;
	}
	private void setSecouable(boolean s) {
		secouable = s;
	}

	/**
	 * Read only in onCreate to decide whether the accelerometer listener is registered at all.
	 */
	private boolean isAccelerometre = true;
	private LocationManager locationManager;
	private GeolocalisationManager geolocalisationManager = null;
	
	/**
	 * Starts PENDING, which makes onCreate show the consent dialog; choixSource may switch it to
	 * DISABLED first when no provider is available. Each change is copied to the core.
	 */
	private GeolocalisationAutorisationState geolocalisationAutorisationState = GeolocalisationAutorisationState.PENDING;
	private GeolocalisationAutorisationState getGeolocalisationAutorisationState() { return this.geolocalisationAutorisationState; }
	private void setGeolocalisationAutorisationState(GeolocalisationAutorisationState p) { this.geolocalisationAutorisationState = p; }
	
	/**
	 * Fine-accuracy provider and coarse-accuracy provider chosen by choixSource; either may be
	 * null, and both may name the same provider.
	 */
	private String choixSource = null;
	private String choixSource2 = null;

	/**
	 * Values compared with Case.id in onCaseClicked; CASE_RUBRIQUE is a prefix, so an id such as
	 * "R-12" points at category 12.
	 */
	public static final String CASE_NMAGIK = "NMAGIK";
	public static final String CASE_CLICKN = "CN";	
	public static final String CASE_FAVORIS = "FAV";
	public static final String CASE_USER = "USER";
	public static final String CASE_PROG = "PROG";
	public static final String CASE_RUBRIQUE = "R-";
    /**
     * Not a cell id but a key of the buttons dictionary in loadGrille, marking the cell that a
     * shake triggers.
     */
    public static final String CASE_TYPE_SECOUABLE = "secousse";
	
    /**
     * Chosen in onCreate from the grid column count read by loadGrille.
     */
    protected static enum TypeAccueil {
		TYPE_ACCUEIL_NORMAL, // La barre de navigation, les gros NMagik, etc.
		TYPE_ACCUEIL_CASES // Grille de cases
	}
	
    /**
     * Lives in the app's private files directory; when it does not exist, loadGrille falls back to
     * the bundled raw resource.
     */
    public static File getHomeButtonsPLISTFile(Context ctx) {
    	File result = new File(ctx.getFilesDir(), "homebuttons.plist");
    	return result;
    }
    
    /**
     * Same fallback rule as the buttons file, used by loadAnimations with the bundled homeconfig
     * resource.
     */
    public static File getHomeConfigPLISTFile(Context ctx) {
    	File result = new File(ctx.getFilesDir(), "homeconfig.plist");
    	return result;
    }
	    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null instead of the saved state means no saved fragments or views are restored,
		// so the home screen is always rebuilt from scratch.
		super.onCreate(null);
		
		db = new BDAccess(this.getApplicationContext());
		handler = new Handler();
		
		// Must come before setContentView, which runs later inside getLayoutElements; it enables
		// the title-bar spinner that the location code toggles.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		CnCore core = CnCore.getInstance(this);

		// We will receive DTrigger messages
		DTrigger.main().addListener(this);
		
		// Set before anything reads the core's connection flag; later changes arrive through the
		// "connectivity" trigger message.
		core.setConnected( ConnectivityWatcher.isConnected(this) );
		// Is the welcome announce last?
		core.setPrincIsLast( ResourceGetter.getBoolean(this, "princIsLast"));
							
		// We track activity (app launch)
		String versionName;
		// A version "1.2.3" becomes "1_2_3", so the page logged is "/debut_application_1_2_3"; if
		// the package lookup fails the name is empty and the page is "/debut_application_".
		try { versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName.replace(".", "_"); } catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); versionName = ""; }
		
		initTracker(this);
		trackPageViewActivity(this, "/debut_application_"+versionName);
		
		// Must be set before choixSource and demandeLocalisation, both of which query it.
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		//
		// Geolocalisation
		//
		choixSource();

		// Only PENDING asks; when choixSource found no provider the state is already DISABLED and
		// no dialog is shown until a provider is enabled.
		if(getGeolocalisationAutorisationState() == GeolocalisationAutorisationState.PENDING) {
			demandeLocalisation();
		}

      
		//
		// Accelerometre
		//
		SensorManager m = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometre = m.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Kept in a field so onDestroy can unregister the very same listener instance.
		mAccelerometre = new Accelerometre();
		if(isAccelerometre) {
			m.registerListener(mAccelerometre, accelerometre, SensorManager.SENSOR_DELAY_UI);
		}
		
		//
		// Liste des rubriques
		//
		ArrayList<Rubrique> listeRubriques = new ArrayList<Rubrique>();
		ArrayList<Rubrique> listeRubriquesRacine = new ArrayList<Rubrique>();
		
		// Both branches read the sorted list; the first reloads the core's list when it is missing
		// or empty.
		if(core.getListeRubriques() == null || core.getListeRubriques().size() == 0)
		{
			core.rechargerListeRubriques();
			listeRubriques = core.getSortedListeRubriques();			
		} else {
			listeRubriques = core.getSortedListeRubriques();
		}
		
		// On prend seulement les rubriques racine
    	for(Rubrique r : listeRubriques) {
    		// Root categories are those whose parent id is the string "0".
    		if(r.getIDPere().equalsIgnoreCase(Integer.toString(0))) {
    			listeRubriquesRacine.add(r);
    		}
    	}
    	
    	// Animations must be loaded before the screen is built, because setDayOrNight calls
    	// refreshAnimations on parametresAnimation.
    	loadAnimations();
    	
    	// Must run before the mode is chosen, since the column count it reads decides between grid
    	// and normal screen.
    	loadGrille();
    	
    	// A column count of zero selects the normal screen; any other count selects the grid.
    	if(parametresGrille.cols != 0) {
    		typeAccueil = TypeAccueil.TYPE_ACCUEIL_CASES;
    	} else {
    		typeAccueil = TypeAccueil.TYPE_ACCUEIL_NORMAL;
    	}
    	
		if(typeAccueil == TypeAccueil.TYPE_ACCUEIL_CASES) {
			this.graphismeCases(core, listeRubriquesRacine);
		} else {
			this.graphismeNormal(core, listeRubriquesRacine);
		}
	}
		
	/**
	 * Reads the tracking ID from resources and starts the shared static tracker with it.
	 */
	private static void initTracker(Context ctx) {
		tracker = GoogleAnalyticsTracker.getInstance();
		String ganId = ResourceGetter.getString(ctx, "GoogleAnalyticsID");
		tracker.start(ganId, 10, ctx);
	}

	private SensorEventListener mAccelerometre;
	/**
	 * Sensor callback that turns a strong reading on the x axis into a tap, depending on the home
	 * screen mode.
	 */
	class Accelerometre implements SensorEventListener {
		
		private float x;

		public void onAccuracyChanged(Sensor arg0, int arg1) {
		}

		public void onSensorChanged(SensorEvent arg0) {
			// Locks the activity, the same monitor as the synchronized onTriggerMessage, so a
			// shake and a trigger message never run their bodies at the same time.
			synchronized (CnHomeActivity.this) {
				// Only the x axis is used and its sign is dropped: a reading of -12.3 gives 12.3.
				x = Math.abs(arg0.values[0]);
				
				// With x = 12.3 the tap fires; with 9.9 nothing happens. Nothing fires outside the
				// onResume/onPause window.
				if(isSecouable() && x >= 10.0f)
				{
					switch(typeAccueil) {
					case TYPE_ACCUEIL_NORMAL:
						onClick(btnNMagik);
						break;
					case TYPE_ACCUEIL_CASES:
						for(Case c : cases) {
							// Shaking is switched off before the click, so later sensor events do
							// not fire again until the next onResume; every cell flagged as
							// shake-able is clicked.
							if(c.secouable) { setSecouable(false); onCaseClicked(c); }
						}
						break;
					}					
				}
			}
		}
	}

    /**
     * Re-enables shaking, restarts snow animations stopped by onPause and refreshes the grid
     * pages.
     */
    @Override
    protected void onResume() {
    	super.onResume();

    	setSecouable(true);
    	
    	for(ParametresAnimation param : parametresAnimation) {
    		// Only animations stopped by onPause are restarted here; no period check is made, the
    		// next refreshAnimations run stops the animation if the date lies outside every
    		// period.
    		if(param.currentlyRunning) continue;
    		if(vwSnow != null) {
    			if( "snow".equals(param.type) ) {
    				vwSnow.startMovingAnimationWhenPossible(new Handler());
    	    		param.currentlyRunning = true;
    			}
    		}
    	}

    	// In grid mode the pages' cell adapters are told their data may have changed.
    	if(typeAccueil == TypeAccueil.TYPE_ACCUEIL_CASES) {
    		actualiserAccueilCases();
    	}
    }
    
    @Override
    protected void onPause() {
    	super.onPause();

    	// Each running snow animation is stopped and flagged as not running, which is what lets
    	// onResume restart it.
    	for(ParametresAnimation param : parametresAnimation) {
    		if(! param.currentlyRunning) continue;
    		if(vwSnow != null) {
    			if( "snow".equals(param.type) ) {
    				vwSnow.stopMovingAnimation();
    	    		param.currentlyRunning = false;
    			}
    		}
    	}
    	
    	setSecouable(false);
    }
    
    /**
     * Filled by loadAnimations, which keeps only entries with a non-empty type.
     */
    protected List<ParametresAnimation> parametresAnimation = new ArrayList<ParametresAnimation>();
    
    /**
     * Images are either byte arrays from plist data or drawable names without extension;
     * periodesStart and periodesEnd are parallel lists read index by index; only the time of day
     * of dateDay and dateNight is used.
     */
    protected class ParametresAnimation {
    	public List<Object> imagesDay = new ArrayList<Object>();
    	public List<Object> imagesNight = new ArrayList<Object>();
    	public List<java.util.Date> periodesStart = new ArrayList<java.util.Date>();
    	public List<java.util.Date> periodesEnd= new ArrayList<java.util.Date>();
    	public java.util.Date dateDay = null;
		public java.util.Date dateNight = null;
		public String type = "";
    	public boolean currentlyRunning = false;
    }
    
    /**
     * Holds the most recent one-shot timer; onDestroy cancels it and sets it to null, which also
     * makes an already queued callback skip the refresh.
     */
    private java.util.Timer timerJourNuit = null;
    
    /**
     * Refreshes animations, then picks the background by hour: hours 7 to 17 give "fond", so 06:59
     * and 18:00 both give "fondnuit". The next check is scheduled only when a background view
     * exists.
     */
    protected void setDayOrNight() {
    	this.refreshAnimations();
    	
    	if(imgFond != null) {
    		Calendar gc = GregorianCalendar.getInstance();
    		gc.setTime(new Date());
    		int hour = gc.get(Calendar.HOUR_OF_DAY);
        	imgFond.setImageDrawable(getResources().getDrawable( ResourceGetter.getDrawableResourceId(this, (hour > 6 && hour < 18) ? "fond" : "fondnuit") ));
        	
            // A new one-shot timer is created on each pass; its callback moves back to the UI
            // thread through runOnUiThread, because setDayOrNight touches views.
            java.util.Timer timer=new java.util.Timer();
            timerJourNuit = timer;
            timer.schedule(new java.util.TimerTask() {
	             @Override
	             public void run() {
	            	 runOnUiThread(new Runnable() {
	            		 public void run() {
	            			 if(timerJourNuit != null) setDayOrNight();
	            		 }
	            	 });
	             }
            }, 1*60*1000); // We check again in 1 minute
    	}
    }
        
    /**
     * Starts or stops the animations depending on their periods and on the time of day.
     */
    protected void refreshAnimations() {
    	
    	// Decides, for each animation, whether today lies within one of its periods, starts it
    	// with the day or night images when it does, and stops it when it does not.
    	Date date = new Date();
		
		Calendar c;
		
		for(ParametresAnimation param : parametresAnimation) {

			boolean concernePeriode = false;
			// Bounds are strict: a current date exactly equal to a start or end date lies outside
			// that period.
			for(int i = 0;i < param.periodesStart.size();i++) {
				Date dateDebut = param.periodesStart.get(i);
				Date dateFin = param.periodesEnd.get(i);
				if( date.after(dateDebut) && date.before(dateFin) ) {
					concernePeriode = true;
				}
			}

			if(concernePeriode) {
			
				// Already running animations are skipped, so the setup below runs once per period
				// entry and not at every minute check.
				if(param.currentlyRunning) continue;
				
				// Only the time of day is compared
				c = Calendar.getInstance();
		    	// The current time and both configured times are moved to the same year, month and
		    	// day, so the comparisons below depend only on the time of day.
		    	c.setTime(date);
		    	c.set(Calendar.YEAR, 1);
		    	c.set(Calendar.MONTH, 1);
		    	c.set(Calendar.DAY_OF_MONTH, 1);
		    	Date heure = c.getTime();
		    	
		    	c.setTime((Date)param.dateDay.clone());
		    	c.set(Calendar.YEAR, 1);
		    	c.set(Calendar.MONTH, 1);
		    	c.set(Calendar.DAY_OF_MONTH, 1);
		    	Date dateDay = c.getTime();
		    	c.setTime((Date)param.dateNight.clone());
		    	c.set(Calendar.YEAR, 1);
		    	c.set(Calendar.MONTH, 1);
		    	c.set(Calendar.DAY_OF_MONTH, 1);
		    	Date dateNight = c.getTime();
		    	
		    	if(vwSnow != null) {
		    		if( "snow".equals(param.type) ) {
		    			List<Object> imagesPeriode = new ArrayList<Object>();
		    			// With day 07:00 and night 19:00, 12:30 picks the day images and 20:00 or
		    			// exactly 07:00 picks the night images.
		    			if(heure.after(dateDay) && heure.before(dateNight))
		    				imagesPeriode = param.imagesDay;
		    			else
		    				imagesPeriode = param.imagesNight;
		    			
		    			List<Drawable> drawables = new ArrayList<Drawable>();
		    			for(Object image : imagesPeriode) {
		    				// Byte arrays are decoded into bitmaps; strings are resolved as
		    				// drawable names and skipped when no drawable is found.
		    				if(image instanceof byte[]) {
		    					Bitmap bitmap = BitmapFactory.decodeByteArray((byte[])image, 0, ((byte[])image).length);
// TODO : Tester si on peut avoir autre chose que la taille du plus grand élement dans le getIntrinsicHeight()  			    			
		    					drawables.add(new BitmapDrawable(getResources(), bitmap));
		    				} else if(image instanceof String) {
		    					Drawable drawable = ResourceGetter.getDrawable(this, image.toString());
		    					if(drawable != null) {
		    						drawables.add( drawable );
		    					}
		    				}
		    			}
		    			
		    			// On lance uniquement s'il y a au moins une image
		    			if(drawables.size() > 0) {
			    			// The same fixed tuning is applied each time the animation starts,
			    			// overwriting any previous drawables and settings on the view.
			    			vwSnow.setObjectsCount(25);
			    			vwSnow.setDrawables(drawables);
			    			vwSnow.setResizeFactor(0.32f);
			    			vwSnow.setWaitBeforeMovingCoefficient(10);
			    			vwSnow.setLateralFactor(2.0f);
			    			vwSnow.setMovingDirection(AnimatedDrawablesView.AnimatedDrawablesViewDirection.DOWN);
			    			vwSnow.setMinDrawableAlpha(70);
			    			vwSnow.setMaxDrawableAlpha(200);
			    			vwSnow.setSpeedFactor(0.4f);
			    			vwSnow.startMovingAnimationWhenPossible(new Handler());
			    			
			    			// Flagged as running only when it really started, so an entry with no
			    			// usable image is tried again at the next check.
			    			param.currentlyRunning = true;
		    			}
		    			
		    		}
		    		
		    	}
				
			} else {
				
				// Outside every period only a running snow animation is stopped; other types are
				// left alone.
				if( param.currentlyRunning && param.type.equals("snow") && vwSnow != null ) {
					vwSnow.stopMovingAnimation();
					param.currentlyRunning = false;
				}
				
			}
		
		}
    	
    }
    
    /**
     * Releases what onCreate acquired: the tracker, location updates, the sensor listener, the
     * day/night timer and the DTrigger link.
     */
    @Override
    protected void onDestroy() {
		if (tracker != null) {
			tracker.stop();
		}
		
        // removeUpdates drops every registration made for this listener, covering both providers
        // that obtenirPosition may have registered.
        if (locationManager != null) {  
            locationManager.removeUpdates(this);  
            locationManager = null;
        } 
        
        if(geolocalisationManager != null) geolocalisationManager.stop();
        
        SensorManager m = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        m.unregisterListener(mAccelerometre);
        
        if(timerJourNuit != null) {
            // Setting the field to null matters as well as cancelling: a callback already posted
            // to the UI thread checks it and stops rescheduling.
            timerJourNuit.cancel();
            timerJourNuit = null;
        }
        
        DTrigger.main().destroy();
        
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
	
	/**
	 * Hook added to the counted line total when graphismeNormal detects whether NMagik comes
	 * first; the base class adds nothing.
	 */
	protected int firstIsNmagikOffset() { return 0; }

	/**
	 * Binds the normal screen's views to root categories. Children of the wrapper carry numeric
	 * tags: a tag of zero or more is an index into the root list, while negative or missing tags
	 * are not counted. After binding, tags are replaced by Rubrique objects or null, which onClick
	 * reads.
	 */
	protected void graphismeNormal(CnCore core, ArrayList<Rubrique> listeRubriquesRacine) {
		
		getLayoutElements();
		
		setDayOrNight();

    	if(layGlobalWrapper != null) {
    		//
    		// Mise a jour des rubriques
    		//
    		
    		// := count objects - number of removes
    		boolean firstIsNmagik;
    		int i, nbLine, removeLines;
    		
    		// Counts lines that hold a distinct non-negative tag. Example: tags "0", "1", "1",
    		// "-1" and none give found = {0, 1} and removeLines = 3, so two lines count.
    		nbLine = layGlobalWrapper.getChildCount();
    		removeLines = 0;
    		ArrayList<Integer> found = new ArrayList<Integer>();
    		for(i=0;i<nbLine;i++) {
				if(layGlobalWrapper.getChildAt(i).getTag() != null) {
					Integer tag = Integer.parseInt( layGlobalWrapper.getChildAt(i).getTag().toString() );
					if(tag >= 0 && ! found.contains(tag)) {
						found.add(tag);
					} else if(tag >= 0) {
						removeLines++;
					}
					if(tag < 0) removeLines++;
				} else {
					removeLines++;
				}
			}
    		
			// Removed lines are subtracted only to test the NMagik rule below, then added back so
			// the loops still walk every child.
			nbLine = (nbLine - removeLines) + firstIsNmagikOffset();
			
    		// Detect if NMagik is first
    		firstIsNmagik = nbLine == (listeRubriquesRacine.size()-2);
			
			nbLine += removeLines;
			
			core.setNmagikFirst(firstIsNmagik);
    		if(firstIsNmagik) {
    			// The first root category is stored on the NMagik button and removed, so every
    			// later index points one category further along.
    			btnNMagik.setTag(listeRubriquesRacine.get(0));
    			listeRubriquesRacine.remove(0);
    		}

			// Lines of buttons, or buttons directly in the wrapper
			if(layGlobalWrapper.getChildAt(0) instanceof LinearLayout) {
				for(i=0;i<nbLine;i++) {
					// Rows with no tag or a negative tag are skipped, and so are their buttons.
					if(layGlobalWrapper.getChildAt(i).getTag() != null && Integer.parseInt( layGlobalWrapper.getChildAt(i).getTag().toString() ) >= 0) {
						if(layGlobalWrapper.getChildAt(i) instanceof LinearLayout) {		
							// We get the line
							LinearLayout ll = (LinearLayout) layGlobalWrapper.getChildAt(i);
		    				
							int j;
							int nbButton = ll.getChildCount();
							
							// For each button in this line
							for(j=0;j<nbButton;j++) {
		    					// We get the button id
		    					View v = ll.getChildAt(j);
		    					Object tag = v.getTag();
		    					
		    					// A button with no tag gets index -1, so no category is bound and
		    					// it acts as the NMagik button.
		    					int indexRubrique = (tag != null)?
		    							Integer.parseInt(tag.toString()) : -1;
		    					
		    					// An index past the end of the root list also yields no category;
		    					// this happens to indexes near the end once NMagik took the first
		    					// category.
		    					Rubrique r = (indexRubrique>=0 && indexRubrique < listeRubriquesRacine.size())?
		    							listeRubriquesRacine.get(indexRubrique):
		    							null;
		    					
		    					v.setTag((r != null)?
		    							r:
		    							null
		    					);
		    					
		    					if(v instanceof ImageButton) {
		    						ImageButton btn = (ImageButton)v;
		    						
		    						if(r == null)
		    						{
		    							btn.setTag(null);
		    							btn.setContentDescription(wrd.get(this, "wrd_nmagik"));
		    						} else {			    					
		    			    			btn.setContentDescription(r.getLibelle());
		    			    			btn.setTag(r);

		    			    			// Image bytes stored with the category replace the button
		    			    			// image; without bytes the layout image is kept.
		    			    			byte[] data = r.getImageData();
		    			    			if(data != null)
		    			    				btn.setImageDrawable(
		    			    						Drawable.createFromStream(
		    			    								new BufferedInputStream(
		    			    										new ByteArrayInputStream( data )
		    			    									, 8192)
		    			    							, "src")
		    			    					);
		    						}
		    					}
		    					// ImageButton is not a TextView, so a view takes at most one of
		    					// these two branches.
		    					if(v instanceof TextView) {
		    						TextView tv = (TextView)v;
			    					
	    			    			// The text is kept when no category matches, but the tag is
	    			    			// still cleared so a click opens NMagik.
	    			    			if(r != null) tv.setText(r.getLibelle());
	    			    			tv.setTag(r);
		    					}
		    				}
						
						}
					}
				}
			} else if( layGlobalWrapper.getChildAt(0) instanceof TextView || layGlobalWrapper.getChildAt(0) instanceof ImageView ) {
				for(i=0;i<nbLine;i++) {
					// Children that are missing or carry no or a negative tag are left untouched.
					if(layGlobalWrapper.getChildAt(i) == null || layGlobalWrapper.getChildAt(i).getTag() == null || Integer.parseInt( layGlobalWrapper.getChildAt(i).getTag().toString() ) < 0) continue;
					
					View v = layGlobalWrapper.getChildAt(i);
					Object tag = v.getTag();
					
					int indexRubrique = (tag != null)?
							Integer.parseInt(tag.toString()) : -1;
					
					Rubrique r = (indexRubrique>=0 && indexRubrique < listeRubriquesRacine.size())?
							listeRubriquesRacine.get(indexRubrique):
							null;
					
					v.setTag((r != null)?
							r:
							null
					);
					
					if(v instanceof ImageView) {
						ImageView imgv = (ImageView)v;
						
						imgv.setContentDescription((r != null)?r.getLibelle():"");
    					// Unlike the row layout, an image already set in the layout is kept and
    					// stored bytes are only used to fill an empty view.
    					if(imgv.getDrawable() == null) {
	    					// Load image from database
	    					byte[] data = (r != null)?r.getImageData():null;
			    			if(data != null)
			    				imgv.setImageDrawable(
			    						Drawable.createFromStream(
			    								new BufferedInputStream(
			    										new ByteArrayInputStream( data )
			    									, 8192)
			    							, "src")
			    					);
    					}
					}
				}
				
			}
			
			// A missing tag becomes Integer.MAX_VALUE, which is always out of range, so the button
			// gets no category and the NMagik description.
			if(btnAdrUt != null) {
				int indexRubrique = (btnAdrUt.getTag() != null)?
						Integer.parseInt(btnAdrUt.getTag().toString()) : Integer.MAX_VALUE;
						
				Rubrique r = (indexRubrique >= 0 && indexRubrique < listeRubriquesRacine.size())?
						listeRubriquesRacine.get(indexRubrique):
						null;
						
						if(r == null) {
							btnAdrUt.setTag(null);
							btnAdrUt.setContentDescription(wrd.get(this, "wrd_nmagik"));
						} else {
							btnAdrUt.setTag(r);
							btnAdrUt.setContentDescription(r.getLibelle());
		    					
	    					if(btnAdrUt.getDrawable() == null) {
		    					// Load image from database
		    					byte[] data = r.getImageData();
				    			if(data != null)
				    				btnAdrUt.setImageDrawable(
				    						Drawable.createFromStream(
				    								new BufferedInputStream(
				    										new ByteArrayInputStream( data )
				    									, 8192)
				    							, "src")
				    					);
	    					}
						}
						
					// The label is updated only when a category matched; otherwise its text and
					// tag stay as they were.
					if(txtAdrUt != null) {
						if(r != null) {
							txtAdrUt.setText(r.getLibelle());
							txtAdrUt.setTag(r);
						}
					}
			}
    	} // if(layGlobalWrapper != null) {

    	
	}

	/**
	 * typeAccueil must already be set, as onCreate does before building either screen.
	 */
	protected void getLayoutElements() {
		if(typeAccueil == TypeAccueil.TYPE_ACCUEIL_NORMAL) {
			this.getLayoutElementsNormal();
		} else {
			this.getLayoutElementsCases();
		}
	}
	
	/**
	 * Loads the normal layout and looks up its views by resource names resolved at runtime;
	 * findViewById yields null for views the layout lacks.
	 */
	protected void getLayoutElementsNormal() {
		
		setContentView(ResourceGetter.getLayoutResourceId(this, "main"));

		
    	imgFond = (ImageView) findViewById(ResourceGetter.getIdResourceId(this, "imgFond"));
        layGlobalWrapper = (ViewGroup) findViewById(ResourceGetter.getIdResourceId(this, "layGlobalWrapper"));

        btnAdrUt = (ImageButton) findViewById(ResourceGetter.getIdResourceId(this, "btnAdrUt"));
        this.txtAdrUt = (TextView) findViewById(ResourceGetter.getIdResourceId(this, "txtAdrUt"));
        
        btnFavoris = (ImageButton) findViewById(ResourceGetter.getIdResourceId(this, "btnFavoris"));
        btnMAJ = (ImageButton) findViewById(ResourceGetter.getIdResourceId(this, "btnMAJ"));
        btnClickN = (ImageButton) findViewById(ResourceGetter.getIdResourceId(this, "btnClickN"));
        
        btnNMagik = (ImageButton) findViewById(ResourceGetter.getIdResourceId(this, "btnNMagik"));
        
        vwSnow = (AnimatedDrawablesView) findViewById(ResourceGetter.getIdResourceId(this, "vwSnow"));
    }
    
    /**
     * Handles the fixed buttons and the category buttons of the normal screen, opening the
     * matching screen with a back label.
     */
    public void onClick(View view) {
    	// While categories reload, only the latest clicked view is remembered and a single
    	// non-cancelable dialog is shown; onTriggerMessage replays the click when the reload ends.
    	if(isReloadingRubriques) {
    		waitingClickedView = view;
    		if(prgWaiting == null) {
            	prgWaiting = new ProgressDialog(CnHomeActivity.this);
            	prgWaiting.setMessage(wrd.get(CnHomeActivity.this, "wrd_veuillez_patienter"));
            	prgWaiting.setCancelable(false);
            	prgWaiting.show();
    		}
    		return;
    	}
    	waitingClickedView = null;

    	// Darkens the pressed button during handling; the filter is cleared again at the end of
    	// this method.
    	if(view instanceof ImageButton) ((ImageButton)view).setColorFilter(Color.argb(150, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);

      	if(view == btnFavoris) {
      		trackPageViewActivity(this, "/favoris");

      		Intent intent = new Intent(ResourceGetter.getString(this, "intent_action_show_favorites_list"));
    		intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));

          	startActivity(intent);
    		overridePendingTransition(R.anim.hold, R.anim.slide_bottom_to_top);
    	} else if(view == btnMAJ) {
      		trackPageViewActivity(this, "/miseajour");
      		
      		Intent intent = new Intent(ResourceGetter.getString(this, "intent_action_show_update"));
      		intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));

          	startActivity(intent);
    		overridePendingTransition(R.anim.hold, R.anim.slide_bottom_to_top);    		
    	} else if(view == btnClickN) {
      		trackPageViewActivity(this, "/clicknvisit");
      		
			Intent intent = new Intent(ResourceGetter.getString(this, "intent_action_show_app_info"));
      		intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));
      		intent.putExtra("backButtonText", ResourceGetter.getString(this, "wrd_accueil"));
      		intent.putExtra("titleText", wrd.get(this, "wrd_click_n_visit"));

          	startActivity(intent);
    		overridePendingTransition(R.anim.hold, R.anim.slide_bottom_to_top);    			
    	} else {
    		// The tag is a Rubrique after binding, a numeric string when the view was never bound,
    		// or anything else, which means NMagik.
    		Object o = view.getTag();
	    	Rubrique r;
	    	
	    	if(o instanceof Rubrique) {
	    		r = (Rubrique)o;
			} else if(o instanceof String) {
				// A negative numeric string means NMagik.
				if(Integer.parseInt( (String)o ) < 0) {
					r = null; // NMagik
				} else {
					ArrayList<Rubrique> listeRubriques = new ArrayList<Rubrique>();
			    	ArrayList<Rubrique> listeRubriquesRacine = new ArrayList<Rubrique>();
			    	
					//
			    	// Liste des rubriques
			    	//
			    	if(CnCore.getInstance(this).getListeRubriques() == null)
			    	{
			    		db.open();
			    		db.remplirListeRubriques(listeRubriques);
			    		db.close();
			    	} else {
			    		listeRubriques = CnCore.getInstance(this).getSortedListeRubriques();
			    	}
			    	
			    	//
			    	// On en prend seulement les rubriques racine
			    	//
			    	for(Rubrique rub : listeRubriques) {
			    		if(rub.getIDPere().equalsIgnoreCase(Integer.toString(0))) {
			    			listeRubriquesRacine.add(rub);
			    		}
			    	}
			    	// The numeric tag indexes the sorted root list: "2" opens the third root
			    	// category.
			    	Collections.sort(listeRubriquesRacine);
	    		
					r = listeRubriquesRacine.get(Integer.parseInt( (String)o ));
				}
			} else {
				r = null;
			}

			// NMagik opens the object list with category id 0.
			if(r == null) { // NMagik
				// On n'est plus dans le classement, on arrete l'accelerometre
				isAccelerometre = false;
				trackEventActivity(this, "Visualiser", "Liste", "nmagik");
	    		Intent intent = new Intent(ResourceGetter.getString(this, "intent_action_show_object_list"));
	    		intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));

	    		Bundle bundle = new Bundle();
	    		bundle.putInt("idRubrique", 0);
	    		bundle.putString("backButtonText", ResourceGetter.getString(this, "wrd_accueil"));
				intent.putExtras(bundle);

				setSecouable(false);
				startActivity(intent);
			} else if(r != null) {
				// On n'est plus dans le classement, on arrete l'accelerometre
				isAccelerometre = false;
	    		trackPageViewActivity(this, "/"+r.getLibelle());
				trackEventActivity(this, "Visualiser", "Liste", r.getLibelle());

	    		// A category with children opens the category list; one without children opens the
	    		// object list directly.
	    		Intent intent = new Intent(ResourceGetter.getString(this,
	    				(r.getNumberOfChildren() > 0)?
	    						"intent_action_show_category_list":
	    						"intent_action_show_object_list"
	    				)
	    		);
	    		intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));

	    		Bundle bundle = new Bundle();
	    		// Passage de l'identifiant de la rubrique à la liste
	    		bundle.putInt("idRubrique", Integer.parseInt(r.getID()));
	    		bundle.putString("backButtonText", ResourceGetter.getString(this, "wrd_accueil"));
				intent.putExtras(bundle);

				setSecouable(false);
				startActivity(intent);
			}			
    	}
		
    	if(view instanceof ImageButton) ((ImageButton)view).setColorFilter(Color.argb(0, 0, 0, 0), PorterDuff.Mode.SRC_ATOP); // Clear colorfilter 
    }
    
    /**
     * Stores the fix in the core as integer microdegrees: latitude 48.8566 becomes 48856600.
     */
    public void onLocationChanged(Location location) {
		Log.i("G\u00e9olocalisation","La position a chang\u00e9.");
		
		setProgressBarIndeterminateVisibility(false);
		
		currentLocation = location;
		
		CnCore.getInstance(this).setCurrentLocationE6(new GeoPoint(
		Double.valueOf(location.getLatitude() * 1E6).intValue(), 
		Double.valueOf(location.getLongitude() * 1E6).intValue()));
	}

	/**
	 * Drops updates from every provider registered by this listener, not only the one that was
	 * disabled, and hides the spinner.
	 */
	public void onProviderDisabled(String provider) {
		Log.i("G\u00e9olocalisation", String.format("La source \"%s\" a \u00e9t\u00e9 d\u00e9sactiv\u00e9e", provider));
		locationManager.removeUpdates(this);
		
		setProgressBarIndeterminateVisibility(false);
	}

	/**
	 * A provider coming back restarts the flow: DISABLED asks for consent again, AUTORISED starts
	 * updates again, REFUSED and PENDING do nothing.
	 */
	public void onProviderEnabled(String provider) {
		Log.i("G\u00e9olocalisation","La source \"" + provider + "\" a \u00e9t\u00e9 activ\u00e9.");
		
		if(getGeolocalisationAutorisationState() == GeolocalisationAutorisationState.DISABLED) {
			demandeLocalisation();
		} else if(getGeolocalisationAutorisationState() == GeolocalisationAutorisationState.AUTORISED) {
			obtenirPosition();
		}
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.i("G\u00e9olocalisation", "Le statut de la source a chang\u00e9.");
	}
	
	/**
	 * Seeds the core with each provider's last known position, then asks for updates with interval
	 * and distance taken from resources. The coarse provider goes first, so the fine provider's
	 * last position wins when both exist; when both name the same provider it is registered only
	 * once.
	 */
	private void obtenirPosition() {
		setProgressBarIndeterminateVisibility(true);

		
		if(choixSource2 != null) {
			currentLocation = locationManager.getLastKnownLocation(choixSource2);
			if(currentLocation != null)
			{
				CnCore.getInstance(this).setCurrentLocationE6(new GeoPoint(
					Double.valueOf(currentLocation.getLatitude() * 1E6).intValue(), 
					Double.valueOf(currentLocation.getLongitude() * 1E6).intValue()));
			}
			
			locationManager.requestLocationUpdates(
					choixSource2,
					getResources().getInteger(R.integer.geolocalisationRefreshTimeInterval),
					getResources().getInteger(R.integer.geolocalisationRefreshDistanceInterval), this);
		}
		
		if(choixSource != null && !choixSource.equals(choixSource2)) {
			currentLocation = locationManager.getLastKnownLocation(choixSource);
			if(currentLocation != null)
			{
				CnCore.getInstance(this).setCurrentLocationE6(new GeoPoint(
					Double.valueOf(currentLocation.getLatitude() * 1E6).intValue(), 
					Double.valueOf(currentLocation.getLongitude() * 1E6).intValue()));
			}
			
			locationManager.requestLocationUpdates(
					choixSource,
					getResources().getInteger(R.integer.geolocalisationRefreshTimeInterval),
					getResources().getInteger(R.integer.geolocalisationRefreshDistanceInterval), this);
		}
	}
	
	/**
	 * Asks only when at least one provider is enabled. Allowing stores AUTORISED in the activity
	 * and the core and starts positioning; refusing stores REFUSED; dismissing otherwise leaves
	 * the state unchanged.
	 */
	private void demandeLocalisation() {
        List<String> providers = locationManager.getProviders(true);
        if(providers.size() > 0) {
        	new AlertDialog.Builder(this).setTitle(wrd.get(this, "wrd_geolocalisation")).setMessage(wrd.get(this, "wrd_autoriser_application_utiliser_position")).setPositiveButton(wrd.get(this, "wrd_autoriser"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					setGeolocalisationAutorisationState(GeolocalisationAutorisationState.AUTORISED);
					CnCore.getInstance(CnHomeActivity.this).setGeolocalisationAutorisationState(getGeolocalisationAutorisationState());
					obtenirPosition(); 
				}
			}).setNegativeButton(wrd.get(this, "wrd_refuser"), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	setGeolocalisationAutorisationState(GeolocalisationAutorisationState.REFUSED);
			    	CnCore.getInstance(CnHomeActivity.this).setGeolocalisationAutorisationState(getGeolocalisationAutorisationState());
			    }
			}).show();
        }
	}
	
	/**
	 * One Criteria object is reused and only its accuracy changes between the two queries; both
	 * look at enabled providers only, and finding neither marks location as DISABLED.
	 */
	private void choixSource() {
		Criteria c = new Criteria();

		c.setAccuracy(Criteria.ACCURACY_FINE);
		c.setAltitudeRequired(false);
		c.setBearingRequired(false);
		c.setCostAllowed(true);
		c.setPowerRequirement(Criteria.POWER_LOW);
		choixSource = locationManager.getBestProvider(c, true);

		c.setAccuracy(Criteria.ACCURACY_COARSE);
		choixSource2 = locationManager.getBestProvider(c, true);
			
		if(choixSource == null && choixSource2 == null) {
			setGeolocalisationAutorisationState(GeolocalisationAutorisationState.DISABLED);
			CnCore.getInstance(this).setGeolocalisationAutorisationState(getGeolocalisationAutorisationState());
		}
	}
	
    /**
     * Strips literal "[s]" markers, so "/[s]favoris" is logged as "/favoris"; the call runs on a
     * new thread, which starts the tracker first if needed.
     */
    public static void trackPageViewActivity(final Context ctx, String pageView) {
    	final String page = pageView.replaceAll("\\[s\\]", "");
    	
		Thread trackerThread =new Thread() {
			@Override
			public void run() {
		    	if(tracker == null)
		    		initTracker(ctx);
				tracker.trackPageView(page);
			}
		};
		
		trackerThread.start();
    }
    
    /**
     * Same threading and lazy start as the page-view helper; the event value is always 0.
     */
    public static void trackEventActivity(final Context ctx, final String category, final String action, final String label) {
		Thread trackerThread =new Thread() {
			@Override
			public void run() {
		    	if(tracker == null)
		    		initTracker(ctx);
				tracker.trackEvent(category, action, label, 0); 
			}
		};
		
		trackerThread.start();
    }
	
    /**
     * Set while a login-triggered category reload runs; clicks arriving meanwhile are parked.
     */
    private boolean isReloadingRubriques = false;    
    /**
     * Set between the "updatingUsers" and "updatedUsers" messages; it delays the replay of a
     * parked click but does not park clicks by itself.
     */
    private boolean isUpdatingUsers = false;
    private ProgressDialog prgWaiting = null;
    /**
     * At most one parked click is replayed, and a parked cell wins over a parked view.
     */
    private Case waitingClickedCase = null;
    private View waitingClickedView = null;
	private TypeAccueil typeAccueil = TypeAccueil.TYPE_ACCUEIL_NORMAL;
	private ViewPager viewPager = null;
	private CirclePageIndicator viewPagerIndicator = null;
    /**
     * Filled by loadGrille, bound to categories by remplirGrille and passed to each page as a
     * Serializable argument.
     */
    private ArrayList<Case> cases = new ArrayList<Case>();
	
	/**
	 * Builds the cell list and the grid size from the home buttons property list. Any exception is
	 * printed and ends parsing, keeping the cells added so far and any grid fields already set.
	 */
	protected void loadGrille() {
		
		parametresGrille = new ParametresGrille();
		
		try {
			
			NSDictionary rootParameters;
			
			File file = getHomeButtonsPLISTFile(this);
			NSDictionary buttonsParameters;
			if(file.exists()) {
				rootParameters = (NSDictionary)PropertyListParser.parse(file);
				buttonsParameters = (NSDictionary)rootParameters.objectForKey("buttons");
			} else {
				rootParameters = (NSDictionary)PropertyListParser.parse(getResources().openRawResource(R.raw.homebuttons));
				buttonsParameters = (NSDictionary)rootParameters.objectForKey("buttons");
			}
			
			for(String key : buttonsParameters.allKeys()) {
				int ligne = -1;
				int colonne = -1;
				boolean caseSecouable = false;
				if(key.equals(CASE_TYPE_SECOUABLE)) {
					caseSecouable = true;
				} else {
					String[] keySplitted = key.split(",");
					ligne = Integer.parseInt(keySplitted[0]);
					colonne = Integer.parseInt(keySplitted[1]);
				}
				
				NSDictionary caseParameters = (NSDictionary)buttonsParameters.objectForKey(key);
				
				String id = ((NSString)caseParameters.objectForKey("id")).toString();
				String colorString = ((NSString)caseParameters.objectForKey("color")).toString();
				
				NSNumber pDisplayTitle = (NSNumber)caseParameters.objectForKey("displayTitle");
				boolean displayTitle;
				// A missing displayTitle entry means the title is shown.
				if(pDisplayTitle != null) displayTitle = pDisplayTitle.boolValue();
				else displayTitle = true;
				

				String[] colorStringSplitted = colorString.split(",");
				int color;
				// Four comma-separated numbers mean an alpha percentage then red, green and blue:
				// "50,255,0,0" gives alpha 127 (50/100*255 = 127.5, truncated) and pure red.
				// Anything else goes to Color.parseColor, such as "#FF0000".
				if(colorStringSplitted.length == 4) {
					color = Color.argb((int)(Integer.parseInt(colorStringSplitted[0]) / (double)100 * 255), Integer.parseInt(colorStringSplitted[1]), Integer.parseInt(colorStringSplitted[2]), Integer.parseInt(colorStringSplitted[3]));
				} else {
					color = Color.parseColor(colorString);
				}
				
				Case lacase = new Case();
				lacase.colonne = colonne;
				lacase.ligne = ligne;
				lacase.color = color;
				lacase.id = id;
				lacase.secouable = caseSecouable;
				lacase.displayTitle = displayTitle;
				
				cases.add(lacase);
			}
			
			// Grid dimensions are always read from the bundled resource, even when the buttons
			// come from the file in the files directory.
			NSDictionary metaParameters = (NSDictionary)((NSDictionary)PropertyListParser.parse(getResources().openRawResource(R.raw.homebuttons))).objectForKey("meta");
			
			parametresGrille.cols = ((NSNumber)(NSNumber)metaParameters.objectForKey("cols")).intValue();
			parametresGrille.hpages = ((NSNumber)(NSNumber)metaParameters.objectForKey("h-pages")).intValue();
			parametresGrille.rows = ((NSNumber)(NSNumber)metaParameters.objectForKey("rows")).intValue();
			// Spacing is stored as a number and truncated: 4.7 becomes 4.
			parametresGrille.spacing = (int) ((NSNumber)(NSNumber)metaParameters.objectForKey("spacing")).doubleValue();
			parametresGrille.vpages = ((NSNumber)(NSNumber)metaParameters.objectForKey("v-pages")).intValue();			
		
		} catch(Exception ex) { ex.printStackTrace(); }
		
	}
	
	private ParametresGrille parametresGrille = null;
    
	/**
	 * Grid mode builds the layout, sets the background and animations, then fills the pager, which
	 * waits for layout itself.
	 */
	protected void graphismeCases(CnCore core, ArrayList<Rubrique> listeRubriquesRacine) {
		getLayoutElements();
		setDayOrNight();
		remplirGrille();
	}
    
	/**
	 * Rebuilds the animation list from the home config file, or the bundled resource when that
	 * file is absent. Any exception is printed and stops parsing, keeping the animations added so
	 * far.
	 */
	protected void loadAnimations() {
		
		try {
		
			parametresAnimation.clear(); // TODO : Ne pas effacer TOUTES les animations mais uniquement celles modifiées
			
			NSDictionary rootParameters;
			
			File file = getHomeConfigPLISTFile(this);
			if(file.exists()) {
				rootParameters = (NSDictionary)PropertyListParser.parse(file);
			} else {
				rootParameters = (NSDictionary)PropertyListParser.parse(getResources().openRawResource(R.raw.homeconfig));
			}

			NSDictionary metaParameters = (NSDictionary)rootParameters.objectForKey("meta");
			java.util.Date dayHour = ((NSDate) metaParameters.objectForKey("dayHour")).getDate();
			java.util.Date nightHour = ((NSDate) metaParameters.objectForKey("nightHour")).getDate();
		
			NSArray animParameters = (NSArray)rootParameters.objectForKey("animations");
			for(int i = 0; i < animParameters.count();i++) {
				
				ParametresAnimation params = new ParametresAnimation();
				// Every animation shares the same day and night hours from the meta dictionary.
				params.dateDay = dayHour;
				params.dateNight = nightHour;
				
				NSDictionary animDict = (NSDictionary)animParameters.objectAtIndex(i);

				// Process images
				NSDictionary imagesDict = (NSDictionary)animDict.objectForKey("images");
				NSArray imagesDay = (NSArray)imagesDict.objectForKey("day");
				for(int j = 0; j < imagesDay.count();j++) {
		    		NSObject image = imagesDay.objectAtIndex(j);
		    		if(image instanceof NSString) {
		    			// File names lose their extension: "flake.png" becomes "flake". A name
		    			// without a dot makes substring throw, which ends parsing.
		    			params.imagesDay.add(image.toString().substring(0, image.toString().indexOf(".")));
		    		} else if(image instanceof NSData) {
		    			params.imagesDay.add(((NSData)image).bytes());
		    		}
		    	}
				NSArray imagesNight = (NSArray)imagesDict.objectForKey("night");
				for(int j = 0; j < imagesNight.count();j++) {
		    		NSObject image = imagesNight.objectAtIndex(j);
		    		if(image instanceof NSString) {
		    			params.imagesNight.add(image.toString().substring(0, image.toString().indexOf(".")));
		    		} else if(image instanceof NSData) {
		    			params.imagesNight.add(((NSData)image).bytes());
		    		}
		    	}

				String animType = ((NSString) animDict.objectForKey("type")).toString();
				// Only snow animations get a type and periods; any other type keeps the empty type
				// and is dropped just below.
				if("snow".equals(animType)) { // Process periods
					params.type = animType;
					
					NSArray periodes = (NSArray)animDict.objectForKey("periods");
					for(int j = 0; j < periodes.count();j++) {
						NSDictionary periodeDict = (NSDictionary)periodes.objectAtIndex(j);

						java.util.Date dateStart = ((NSDate) periodeDict.objectForKey("start")).getDate();
						java.util.Date dateEnd = ((NSDate) periodeDict.objectForKey("end")).getDate();

						params.periodesStart.add(dateStart);
						params.periodesEnd.add(dateEnd);
					}
					
				}
				
				if(params.type != null && params.type.length() > 0)
					parametresAnimation.add(params);
			}
			
		} catch(Exception ex) { ex.printStackTrace(); }
				
	}
    
	/**
	 * Null until remplirGrille has run; actualiserAccueilCases checks it.
	 */
	private transient CasesPagerAdapter pagerAdapter = null;
	
	/**
	 * Serves a fixed list of prebuilt pages; actualiser tells each page's adapter field that its
	 * data changed.
	 */
	class CasesPagerAdapter extends FragmentPagerAdapter {
		
		private final List<PageCases> fragments;

		public CasesPagerAdapter(FragmentManager fm, List<PageCases> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public PageCases getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
		
		public void actualiser() {
			for(PageCases page : fragments) {
				page.adapter.notifyDataSetChanged();
			}
		}

	}
	
	protected void actualiserAccueilCases() {
		
		// Does nothing while the pager has no size or before remplirGrille has built the adapter.
		if(viewPager.getWidth() == 0 || viewPager.getHeight() == 0) return;
		if(pagerAdapter == null) return;
		
		pagerAdapter.actualiser();
		
	}
	
    /**
     * Loads the grid layout; the pager and the indicator ids are fixed resource ids, the others
     * are resolved by name.
     */
    protected void getLayoutElementsCases()
    {
    	setContentView(ResourceGetter.getLayoutResourceId(this, "maincases"));
    	
    	viewPager = (ViewPager)findViewById(R.id.viewPager);
        imgFond = (ImageView) findViewById(ResourceGetter.getIdResourceId(this, "imgFond"));
    	viewPagerIndicator = (CirclePageIndicator)findViewById(R.id.circlePageIndicator);
    	
        vwSnow = (AnimatedDrawablesView) findViewById(ResourceGetter.getIdResourceId(this, "vwSnow"));
    }
    
    /**
     * Cell sizes come from the pager's size, so until layout gives it a width and height the
     * method retries every 10 ms.
     */
    protected void remplirGrille() {
    	
    	// Wait until the pager has been laid out
    	if( viewPager.getWidth() == 0 || viewPager.getHeight() == 0 ) {
    		handler.postDelayed(new Runnable() { @Override public void run() { remplirGrille(); } }, 10);
    		return;
    	}
    	
    	CnCore core = CnCore.getInstance(this); 
		
		//
		// Liste des cases
		//
		SparseArray<Rubrique> rubriques = core.getListeRubriques();
		
    	// Association des cases et des rubriques
		for(Case lacase : cases) {	
			// An id "R-12" loses its prefix and binds category 12; an id absent from the core's
			// list leaves the cell without a category.
			if(lacase.id != null && lacase.id.indexOf(CASE_RUBRIQUE) == 0) {
				int idRubrique = Integer.parseInt(lacase.id.substring(CASE_RUBRIQUE.length())); // Retirer le préfixe devant l'id

				lacase.rubrique = rubriques.get(idRubrique);
			}
		}
    	

		// Gestion du tour des NMagiks
		core.setNmagikFirst(true);
    	
    	int containerHeight = viewPager.getHeight();
    	int containerWidth = viewPager.getWidth();
    	// With fewer than two pages the indicator is hidden and its height is taken off the height
    	// given to pages: an 800 pixel pager with a 30 pixel indicator gives 770.
    	if(parametresGrille.hpages < 2) {
    		viewPagerIndicator.setVisibility(View.GONE);
    		containerHeight -= viewPagerIndicator.getHeight();
    	}
    	
    	ArrayList<PageCases> fragments = new ArrayList<PageCases>();
    	// One fragment per horizontal page; the vertical page index is always 0.
    	for(int i = 0; i < parametresGrille.hpages;i++) {
    		
    		PageCases page = new PageCases();
    		Bundle args = new Bundle();
    		args.putInt("hpage", i);
    		args.putInt("vpage", 0);
    		args.putSerializable("parametresGrille", parametresGrille);
    		args.putInt("containerWidth", containerWidth);
    		args.putInt("containerHeight", containerHeight);
    		args.putSerializable("cases", cases);
    		page.setArguments(args);
    		page.setListener(this);
    		fragments.add( page );
    	}
    	
    	pagerAdapter = new CasesPagerAdapter(getSupportFragmentManager(), fragments);
    	viewPager.setAdapter(pagerAdapter);
    	viewPagerIndicator.setSnap(true);
    	viewPagerIndicator.setViewPager(viewPager);
    }
    
    /**
     * Returns the logged-in user's programme only when there is exactly one; none or several give
     * null, and the PROG cell then does nothing.
     */
    protected Programme getProgrammeAccueil() {
    	BDAccess db = new BDAccess(this);
    	
    	db.openDbUser();
    	
    	ArrayList<Programme> list = new ArrayList<Programme>();
		if(UserManager.getInstance(this).isLoggedIn()) {
			db.remplirListeProgrammesForUser(list, UserManager.getInstance(this).loggedUser);
		}
		
		db.closeDbUser();
		
		return (list.size() == 1)?
				list.get(0):
					null;
    }

	/**
	 * Opens the screen matching the cell id; a missing or empty id is ignored, and a click during
	 * a category reload is parked like in onClick.
	 */
	@Override
	public void onCaseClicked(Case c) {
		
		if(c.id == null || c.id.length() == 0) return;
		
    	if(isReloadingRubriques) {
    		waitingClickedCase = c;
    		if(prgWaiting == null) {
            	prgWaiting = new ProgressDialog(CnHomeActivity.this);
            	prgWaiting.setMessage(wrd.get(CnHomeActivity.this, "wrd_veuillez_patienter"));
            	prgWaiting.setCancelable(false);
            	prgWaiting.show();
    		}
    		return;
    	}
    	waitingClickedCase = null;
    	
		CnCore core = CnCore.getInstance(this); 
		
		if(c.id.equals(CASE_CLICKN)) {
	      	trackPageViewActivity(this, "/clicknvisit");
	      	isAccelerometre = false;
	      	
			Intent intent = new Intent(ResourceGetter.getString(this, "intent_action_show_app_info"));
			intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));
			
			Bundle bundle = new Bundle();
    		bundle.putString("backButtonText", ResourceGetter.getString(this, "wrd_accueil"));
    		bundle.putString("titleText", wrd.get(this, "wrd_click_n_visit"));
			intent.putExtras(bundle);

	      	startActivity(intent);
    		overridePendingTransition(R.anim.hold, R.anim.slide_bottom_to_top);
		} else if(c.id.equals(CASE_FAVORIS)) {
		  	trackPageViewActivity(this, "/favoris");
		  	isAccelerometre = false;

  			Intent intent = new Intent(ResourceGetter.getString(this, "intent_action_show_favorites_list"));
  			intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));
  			
		  	startActivity(intent);
  			overridePendingTransition(R.anim.hold, R.anim.slide_bottom_to_top);
		} else if(c.id.equals(CASE_USER)) {
		  	trackPageViewActivity(this, "/user");
		  	isAccelerometre = false;

  			Intent intent = new Intent(ResourceGetter.getString(this, "intent_action_show_account_list"));
  			intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));
  			
		  	startActivity(intent);
  			overridePendingTransition(R.anim.hold, R.anim.slide_bottom_to_top);
		} else if(c.id.equals(CASE_PROG)) {
			Programme prog = getProgrammeAccueil();
			if(prog != null) {
			  	trackPageViewActivity(this, "/prog");
			  	isAccelerometre = false;

			  	Bundle bundle = new Bundle();
	    		bundle.putString("backButtonText", ResourceGetter.getString(this, "wrd_accueil"));
	    		bundle.putString("idProgramme", prog.getId());
	    		Intent intent = new Intent(ResourceGetter.getString(this, "intent_action_show_object_list"));
	    		intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));
	    		intent.putExtras(bundle);
	    		
	    		startActivity(intent);
    			overridePendingTransition(R.anim.hold, R.anim.slide_bottom_to_top);				
			}
		} else if(c.id.equals(CASE_NMAGIK)) {
			// Looks for the first category that is not a child, in ascending key order; it only
			// has to exist, since the list is always opened with id 0.
			String idRubriqueNMagik = null;
			for(int i=0;i<core.getListeRubriques().size();i++) {
	    		Rubrique rubrique = core.getListeRubriques().get(core.getListeRubriques().keyAt(i));
				if(!rubrique.isChild()) {
					idRubriqueNMagik = rubrique.getID();
					break;
				}
			}
			
			if(idRubriqueNMagik != null) {
				isAccelerometre = false;
				trackEventActivity(this, "Visualiser", "Liste", "nmagik");
	    		Intent intent = new Intent(ResourceGetter.getString(this, "intent_action_show_object_list"));
	    		intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));

	    		Bundle bundle = new Bundle();
	    		bundle.putInt("idRubrique", 0);
	    		bundle.putString("backButtonText", ResourceGetter.getString(this, "wrd_accueil"));
				intent.putExtras(bundle);
				
	    		startActivity(intent);
    			overridePendingTransition(R.anim.hold, R.anim.slide_bottom_to_top);
			}
		} else if(c.id.indexOf(CASE_RUBRIQUE) == 0 && c.rubrique != null) { // Autre rubrique
			
			// On n'est plus dans le classement, on arrete l'accelerometre
			Rubrique r = c.rubrique;
			isAccelerometre = false;
		  	trackPageViewActivity(this, "/"+r.getLibelle());
			trackEventActivity(this, "Visualiser", "Liste", r.getLibelle());

    		Intent intent = new Intent(ResourceGetter.getString(this,
    				(r.getNumberOfChildren() > 0)?
    						"intent_action_show_category_list":
    						"intent_action_show_object_list"
    				)
    		);
    		intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));

    		Bundle bundle = new Bundle();
    		// Passage de l'identifiant de la rubrique à la liste
    		bundle.putInt("idRubrique", Integer.parseInt(r.getID()));
    		bundle.putString("backButtonText", ResourceGetter.getString(this, "wrd_accueil"));
			intent.putExtras(bundle);

    		startActivity(intent);
			overridePendingTransition(R.anim.hold, R.anim.slide_bottom_to_top);
				
		}

	}

	/**
	 * Dispatches DTrigger messages; synchronized with the shake handler. A parked click is
	 * replayed only when both the reload and the users update are over, by whichever finishes
	 * last.
	 */
	@Override
	public synchronized void onTriggerMessage(DTrigger trigger, String message, Object... args) {
		if("loggedUser".equals(message)) { // User changed to Logged
        	isReloadingRubriques = true;
    		// Reloads the categories off the UI thread; a failure is printed and the reload still
    		// counts as finished.
    		new AsyncTask<Void, Void, Void>() {
    			
    			@Override
    			public Void doInBackground(Void... args) {

    				try {
    					CnCore.getInstance(CnHomeActivity.this).rechargerListeRubriques();
    				} catch(Exception ex) {
    					ex.printStackTrace();
    				}
    			
    				return null;
    			}
    			
    			@Override
    			public void onPostExecute(Void result) {		
    				// Runs on the UI thread, so it may dismiss the dialog and replay the parked
    				// click directly.
    				isReloadingRubriques = false;
    				
    		        // While users are updating, the pending click waits
    		        if(! isUpdatingUsers) {
    		            if(prgWaiting != null) {
    		            	prgWaiting.cancel();
    		            	prgWaiting = null;
    		            }
    		            
    		            if(waitingClickedCase != null) {
        			    	onCaseClicked(waitingClickedCase);
        		    	} else if(waitingClickedView != null) {
        		    		onClick(waitingClickedView);
        		    	}
    		        }
    			}
    		}.execute();
        } else if("connectivity".equals(message)) {
        	// The first argument must be a Boolean; it becomes the core's connection flag.
        	Boolean connected = (Boolean) args[0];
			CnCore core = CnCore.getInstance(this);
			core.setConnected(connected);
        } else if("updatingUsers".equals(message)) { // Updating user
        	isUpdatingUsers = true;
        } else if("updatedUsers".equals(message)) { // End of update, the pending click is replayed
        	isUpdatingUsers = false;
        	
            // If a category reload is still running, its completion does the replay instead.
            if(! isReloadingRubriques) {
	            if(prgWaiting != null) {
	            	prgWaiting.cancel();
	            	prgWaiting = null;
	            }
	            
	            if(waitingClickedCase != null) {
			    	onCaseClicked(waitingClickedCase);
		    	} else if(waitingClickedView != null) {
		    		onClick(waitingClickedView);
		    	}
            }
        }
	}
}

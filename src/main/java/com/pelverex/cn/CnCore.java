/*
 * Holds the app-wide state as a single instance created by getInstance(Context). That state is the
 * rubrique cache (a SparseArray keyed by numeric id, plus a sorted list built on demand), the
 * location and authorisation state, the connectivity flag and a count of foreground activities.
 * The activity base classes move that count up and down, and it decides when the tracking session
 * starts and stops. The instance also serves as the Tracker's data source. getInstance(Context)
 * must run before getInstance() and before the static tracking methods, because they read the
 * static instance. getRubriqueById reads from the database until rechargerListeRubriques has
 * published the cache.
 */
package com.pelverex.cn;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.maps.GeoPoint;
import com.fenlador.commons.Installation;
import com.fenlador.tracking.Tracker;
import com.fenlador.tracking.TrackerDataSource;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class CnCore implements TrackerDataSource
{

	/**
	 * Created only by getInstance(Context); the static tracking methods dereference it directly,
	 * so they need it created first.
	 */
	private static CnCore cnCore = null;

	private volatile SparseArray<Rubrique> listeRubriques;
	/**
	 * Derived from listeRubriques; setListeRubriques resets it to null and getSortedListeRubriques
	 * rebuilds it on the next call.
	 */
	private volatile ArrayList<Rubrique> sortedListeRubriques;
	/**
	 * Filled from db.getListIdsRestreints(true) on each reload; null until the first reload.
	 */
	private List<String> listeIdsRestreints = null;
	private GeolocalisationManager geolocalisationManager = null;
	private GeoPoint currentLocationE6 = null;
	private GPSPoint currentLocation = null;
	private Date dateInstall;
	private boolean isGeolocalised = false;
	private boolean isConnected = false;
	private boolean princIsLast = true;
	private boolean nmagikFirst = false;
	/**
	 * Starts PENDING, so isGeolocalised() returns false even with a location until the state is
	 * set to AUTORISED.
	 */
	private GeolocalisationAutorisationState geolocalisationAutorisationState = GeolocalisationAutorisationState.PENDING;
	private Context applicationContext;
	/**
	 * Raised in onStart and lowered in onStop by the activity base classes; a value above zero
	 * means the app is on screen.
	 */
	private int numberOfActivitiesOnForeground;
	/**
	 * Set true only at the end of rechargerListeRubriques, after the new map is installed.
	 */
	private volatile boolean rubriquesInitialized = false;

	private CnCore(Context ctx)
	{
		// Starting with an empty map lets getListeRubriques and getSortedListeRubriques work
		// before the first reload.
		setListeRubriques(new SparseArray<Rubrique>());
		// Keeps the application's context rather than the caller's activity, because this instance
		// lives for the whole process.
		this.setApplicationContext(ctx.getApplicationContext());
		this.numberOfActivitiesOnForeground = 0;
	}

	public static synchronized CnCore getInstance() throws Exception
	{
		if (cnCore == null)
			throw new Exception("CnCore is not initialized, please call getInstance with context parameter.");
		return cnCore;
	}

	/**
	 * Creates the instance on the first call; later calls ignore ctx.
	 */
	public static synchronized CnCore getInstance(Context ctx)
	{
		if (cnCore == null)
			cnCore = new CnCore(ctx);
		return cnCore;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		throw new CloneNotSupportedException();
	}

	/**
	 * Returns the existing tracker or creates it from the files directory, the "CNTrackingURL"
	 * string resource and this core as data source. If that URL is malformed, the result is null
	 * and the tracker stays uninitialised.
	 */
	private static synchronized Tracker initTracker(Context ctx)
	{
		Tracker t = null;
		if (!Tracker.isInitiliazed())
		{
			try
			{
				t = Tracker.getInstance(ctx.getFilesDir().getAbsolutePath(), new URL(ResourceGetter.getString(ctx, "CNTrackingURL")), cnCore);
			}
			catch (MalformedURLException e)
			{}
		}
		else
		{
			try
			{
				t = Tracker.getInstance();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return t;
	}

	public synchronized static void startTrackingSession()
	{
		final Tracker t = initTracker(cnCore.getApplicationContext());
		t.start();
	}

	public synchronized static void stopTrackingSession()
	{
		final Tracker t = initTracker(cnCore.getApplicationContext());
		t.stop();
	}

	public synchronized static void track(String event, String from, String on)
	{
		Log.i("CnCore.track", "Track avec event='" + event + "' from='" + from + "' on='" + on + "'");
		// Creation can fail, so isInitiliazed is checked again before sending the event.
		initTracker(cnCore.getApplicationContext());
		if (Tracker.isInitiliazed())
			Tracker.track(event, from, on);
	}

	public SparseArray<Rubrique> getListeRubriques()
	{
		return listeRubriques;
	}

	/**
	 * Cette méthode retourne l'objet Rubrique correspondant à l'id $id. Si la liste des rubriques a été initialisée elle retourne l'objet
	 * en mémoire (beaucoup plus rapide que de l'extraire de la db). Sinon elle va chercher la rubrique en base et demande
	 * une actualisation de la liste des rubriques.
	 */
	public Rubrique getRubriqueById(Integer id)
	{
		Rubrique r = null;

		if (this.rubriquesInitialized)
			r = this.getListeRubriques().get(id);
		else
		{
			// Synchronous database read on the caller's thread, used only until the cache exists.
			BDAccess db = new BDAccess(getApplicationContext());
			db.open();
			r = db.getRubriqueById(id);
			db.close();

			// Each call made before a reload completes starts another background reload, because
			// the flag is set only once a reload finishes.
			new AsyncTask<Void, Void, Void>()
			{

				protected Void doInBackground(Void... params)
				{
					rechargerListeRubriques();
					return null;
				}

			}.execute();
		}

		return r;
	}

	/**
	 * Synchronized with getSortedListeRubriques, so a map swap and a sorted-list rebuild cannot
	 * interleave.
	 */
	public synchronized void setListeRubriques(SparseArray<Rubrique> listeRubriques)
	{
		this.listeRubriques = listeRubriques;
		sortedListeRubriques = null;
	}

	public synchronized ArrayList<Rubrique> getSortedListeRubriques()
	{
		// Walks the map in SparseArray index order, then sorts by Rubrique's natural ordering;
		// every caller gets the same list until the map is replaced.
		if (sortedListeRubriques == null)
		{
			sortedListeRubriques = new ArrayList<Rubrique>();
			for (int i = 0; i < listeRubriques.size(); i++)
			{
				sortedListeRubriques.add(listeRubriques.get(listeRubriques.keyAt(i)));
			}
			Collections.sort(sortedListeRubriques);
		}

		return sortedListeRubriques;
	}

	public GeoPoint getCurrentLocationE6()
	{
		return currentLocationE6;
	}

	/**
	 * Keeps the raw point, the derived GPSPoint and the geolocalised flag in step; null clears all
	 * three.
	 */
	public void setCurrentLocationE6(GeoPoint currentLocation)
	{
		this.currentLocationE6 = currentLocation;
		if (this.currentLocationE6 != null)
		{
			this.setGeolocalised(true);
			this.setCurrentLocation(new GPSPoint(this.getCurrentLocationE6()));
		}
		else
		{
			this.setGeolocalised(false);
			this.setCurrentLocation(null);
		}
	}

	public boolean isGeolocalised()
	{
		// Needs both conditions: for example, a location set while the state is still PENDING
		// gives false.
		return this.geolocalisationAutorisationState == GeolocalisationAutorisationState.AUTORISED && this.isGeolocalised;
	}

	private void setGeolocalised(boolean isGeolocalised)
	{
		this.isGeolocalised = isGeolocalised;
	}

	public GPSPoint getCurrentLocation()
	{
		return currentLocation;
	}

	private void setCurrentLocation(GPSPoint currentLocation)
	{
		this.currentLocation = currentLocation;
	}

	public boolean isConnected()
	{
		return isConnected;
	}

	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}

	public GeolocalisationAutorisationState getGeolocalisationAutorisationState()
	{
		return geolocalisationAutorisationState;
	}

	public void setGeolocalisationAutorisationState(GeolocalisationAutorisationState geolocalisationAutorisationState)
	{
		this.geolocalisationAutorisationState = geolocalisationAutorisationState;
	}

	public void setPrincIsLast(boolean princIsLast)
	{
		this.princIsLast = princIsLast;
	}

	public boolean getPrincIsLast()
	{
		return this.princIsLast;
	}

	public boolean isNmagikFirst()
	{
		return nmagikFirst;
	}

	public void setNmagikFirst(boolean nmagikFirst)
	{
		this.nmagikFirst = nmagikFirst;
	}

	public Context getApplicationContext()
	{
		return applicationContext;
	}

	private void setApplicationContext(Context applicationContext)
	{
		this.applicationContext = applicationContext;
	}

	/**
	 * <p>
	 * Cette méthode est à appeler lorsqu'une activité est mise au premier plan d'une application cela permet de déterminer si l'utilisateur
	 * est effectivement sur l'application.
	 * </p>
	 * 
	 * <p>
	 * Elle démarre également la session du <i>tracker</i>.
	 * </p>
	 */
	public void activityPushedToForeground()
	{
		this.numberOfActivitiesOnForeground++;
		startTrackingSession();
	}

	/**
	 * <p>
	 * Cette méthode est à appeler lorsqu'une activité est mise en arrière-plan d'une application cela permet de déterminer si l'utilisateur
	 * n'est plus sur l'application ou s'il s'est déplacé vers une autre activité.
	 * </p>
	 * 
	 * <p>
	 * Si plus aucune activité n'est au premier plan, l'arrêt du <i>tracker</i> est vérifié une seconde plus tard.
	 * </p>
	 */
	public void activityPushedToBackground()
	{
		// When the count reaches zero, a check runs 1000 ms later and stops the tracker only if no
		// activity has come back to the foreground in between.
		this.numberOfActivitiesOnForeground--;
		if (this.numberOfActivitiesOnForeground == 0)
		{
			final Timer timer = new java.util.Timer();
			timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					stopTrackerIfNotOnForeground();
					// Cancelling ends the timer's thread after its single run.
					timer.cancel();
				}
			}, 1000);
		}
	}

	/**
	 * Cette méthode arrête le <i>Tracker</i> seulement si l'utilisateur n'est pas sur les activités de l'application
	 */
	private void stopTrackerIfNotOnForeground()
	{
		if (!this.isAppOnForeground())
			stopTrackingSession();
	}

	/**
	 * Retourne true si l'utilisateur est actuellement sur l'application. False sinon.
	 */
	public boolean isAppOnForeground()
	{
		return this.numberOfActivitiesOnForeground > 0;
	}

	/**
	 * Implémentation de TrackerDataSource
	 */
	@Override
	public boolean isTrackedUserGeolocalised()
	{
		return isGeolocalised();
	}

	/**
	 * Implémentation de TrackerDataSource
	 */
	@Override
	public boolean isTrackedUserConnected()
	{
		return isConnected();
	}

	/**
	 * Implémentation de TrackerDataSource
	 */
	@Override
	public com.fenlador.commons.GPSPoint getTrackedUserCurrentLocation()
	{
		GPSPoint p = getCurrentLocation();
		// Copies latitude and longitude into the tracking library's own point type.
		return new com.fenlador.commons.GPSPoint(p.getLatitude(), p.getLongitude());
	}

	/**
	 * Implémentation de TrackerDataSource
	 */
	@Override
	public HashMap<String, String> getAppIdentification()
	{
		// Two entries, the version alias and the user agent, both read from string resources.
		HashMap<String, String> appIdentification = new HashMap<String, String>(2);
		Context ctx = getApplicationContext();

		appIdentification.put(CnTrackingCodes.APP_IDENTIFICATION_KEY_ALIAS_VERSION, ResourceGetter.getString(ctx, "current_version"));
		appIdentification.put(CnTrackingCodes.APP_IDENTIFICATION_KEY_USER_AGENT, ResourceGetter.getString(ctx, "userAgentTracking"));

		return appIdentification;
	}

	public Date getDateInstall()
	{
		return dateInstall;
	}

	public void setDateInstall(Date dateInstall)
	{
		this.dateInstall = dateInstall;
	}

	public void setGeolocalisationManager(GeolocalisationManager geolocalisationManager)
	{
		this.geolocalisationManager = geolocalisationManager;

	}

	public GeolocalisationManager getGeolocalisationManager()
	{
		return geolocalisationManager;
	}

	public String getUUID()
	{
		return Installation.id(applicationContext.getFilesDir().getPath());
	}

	/**
	 * Reads the restricted ids and all rubriques in a single open/close, then indexes them by
	 * Integer.parseInt(getID()). An id such as "42" becomes key 42, a non-numeric id throws before
	 * anything is installed, and a duplicate id keeps the later rubrique. Elapsed milliseconds are
	 * logged under "BENCH".
	 */
	public void rechargerListeRubriques()
	{
		Date dateDebut = new Date();
		ArrayList<Rubrique> listeRubriques = new ArrayList<Rubrique>();
		BDAccess db = new BDAccess(applicationContext);
		db.open();
		this.setListeIdsRestreints(db.getListIdsRestreints(true));
		db.remplirListeRubriques(listeRubriques);
		db.close();

		int nbRubriques = listeRubriques.size();
		SparseArray<Rubrique> hm = new SparseArray<Rubrique>(listeRubriques.size());
		for (int i = 0; i < nbRubriques; i++)
		{
			Rubrique r = listeRubriques.get(i);
			hm.put(Integer.parseInt(r.getID()), r);
		}
		// Installing the map (which clears the sorted cache) before raising the flag means
		// getRubriqueById never reads an unfilled map.
		this.setListeRubriques(hm);
		this.rubriquesInitialized = true;
		Date dateFin = new Date();
		Log.d("BENCH", "Rechargement des rubriques : " + (dateFin.getTime() -  dateDebut.getTime()));
	}

	public void setListeIdsRestreints(List<String> listeIdsRestreints)
	{
		this.listeIdsRestreints = listeIdsRestreints;
	}

	public List<String> getListeIdsRestreints()
	{
		return listeIdsRestreints;
	}

	/**
	 * Cette méthode vous indique si la fonction utilisateur est activée (True) ou non.
	 */
	public boolean isUserActif()
	{
		// Read from the "CNUtilisateursActif" boolean resource on each call.
		return ResourceGetter.getBoolean(this.getApplicationContext(), "CNUtilisateursActif");
	}

}

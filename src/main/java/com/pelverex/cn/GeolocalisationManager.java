/*
 * Process-wide singleton that tracks the device position and pushes it into CnCore as a GeoPoint
 * in microdegrees. start chooses a fine and a coarse provider and resolves the consent state,
 * asking with a dialog when it is PENDING; start_suite then seeds the position from the last known
 * fix and subscribes to each enabled provider. Each update passes through isBetterLocation before
 * replacing lastBestLocation. The consent state is kept in CnCore; stop unsubscribes, and the next
 * start chooses providers again.
 */
package com.pelverex.cn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.maps.GeoPoint;

import java.util.List;

public class GeolocalisationManager implements LocationListener {
	/**
	 * Milliseconds, compared with differences of Location.getTime().
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	/**
	 * The context given to the first getInstance call is kept; later calls ignore theirs.
	 */
	private static GeolocalisationManager instance = null;
	protected CnCore core = null;
	protected Context context = null;
	protected LocationManager locationManager = null;
	protected String providerAccuracyFine = null;
	protected boolean providerAccuracyFineEnabled = false;
	protected String providerAccuracyCoarse = null;
	protected boolean providerAccuracyCoarseEnabled = false;
	/**
	 * Best fix so far; null until start_suite or onLocationChanged sets it.
	 */
	protected Location lastBestLocation = null;
	/**
	 * True once start_suite has subscribed; start then resubscribes without choosing providers
	 * again.
	 */
	protected boolean started = false;
	
	private GeolocalisationManager(Context context) {
		this.core = CnCore.getInstance(context);
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.context = context;
	}
	
	public static GeolocalisationManager getInstance(Context context) {
		if(instance == null) {
			instance = new GeolocalisationManager(context);
		}
		return instance;
	}
	
	public boolean isGeolocalisationAvailable() {
		List<String> providers = locationManager.getProviders(true);
		return providers.size() > 0;
	}
	
	public GeolocalisationAutorisationState getGeolocalisationAutorisationState() {
		return core.getGeolocalisationAutorisationState();
	}
	
	public void setGeolocalisationAutorisationState(GeolocalisationAutorisationState value) {
		core.setGeolocalisationAutorisationState(value);
	}
	
	public Location getLastBestLocation() {
		return lastBestLocation;
	}
	
	public void setLastBestLocation(Location value) {
		lastBestLocation = value;
	}
    
	protected GeoPoint locationToGeoPoint(Location location) {
		// Degrees times one million, truncated toward zero: 48.8566 becomes 48856600.
		return new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
	}
	
	private void choixSource() {
		Criteria c = new Criteria();
		c.setAltitudeRequired(false);
		c.setBearingRequired(false);
		c.setCostAllowed(true);
		
		// fournisseur haute precision
		c.setPowerRequirement(Criteria.POWER_LOW);
		c.setAccuracy(Criteria.ACCURACY_FINE);
		// With enabledOnly false this may name a disabled provider; start and start_suite check
		// enabled state separately. One Criteria is reused with only accuracy changed, so both
		// picks may be the same provider.
		this.providerAccuracyFine = locationManager.getBestProvider(c, false);
		
		// fournisseur basse precision
		c.setAccuracy(Criteria.ACCURACY_COARSE);
		this.providerAccuracyCoarse = locationManager.getBestProvider(c, false);
	}
	
	/**
	 * Only the positive answer starts tracking; refusing stores REFUSED, which makes every later
	 * start return at once.
	 */
	protected void demandeLocalisation() {
		new AlertDialog.Builder(this.context)
		.setTitle(wrd.get(this.context, "wrd_geolocalisation"))
		.setMessage(wrd.get(this.context, "wrd_autoriser_application_utiliser_position"))
		.setPositiveButton(wrd.get(this.context, "wrd_autoriser"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				setGeolocalisationAutorisationState(GeolocalisationAutorisationState.AUTORISED);
				GeolocalisationManager.this.start_suite();
			}
		})
		.setNegativeButton(wrd.get(this.context, "wrd_refuser"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				setGeolocalisationAutorisationState(GeolocalisationAutorisationState.REFUSED);
			}
		})
		.show();
	}
	
	public void start() {
		if(getGeolocalisationAutorisationState() == GeolocalisationAutorisationState.REFUSED) {
			return;
		}
		
		if(started == false) {
			choixSource();
			
			if(providerAccuracyFine != null)
				providerAccuracyFineEnabled = locationManager.isProviderEnabled(providerAccuracyFine);
			if(providerAccuracyCoarse != null)
				providerAccuracyCoarseEnabled = locationManager.isProviderEnabled(providerAccuracyCoarse);
			
			// With no enabled provider, a state not yet answered becomes DISABLED, and AUTORISED
			// stays. Once a provider is on, DISABLED is asked again.
			if(!providerAccuracyCoarseEnabled && !providerAccuracyFineEnabled) {
				if(getGeolocalisationAutorisationState() != GeolocalisationAutorisationState.AUTORISED)
					setGeolocalisationAutorisationState(GeolocalisationAutorisationState.DISABLED);
			} else if(getGeolocalisationAutorisationState() == GeolocalisationAutorisationState.DISABLED) {
				setGeolocalisationAutorisationState(GeolocalisationAutorisationState.PENDING);
			}
			
			// PENDING shows the dialog and tracking waits for its answer; DISABLED does nothing.
			if(getGeolocalisationAutorisationState() == GeolocalisationAutorisationState.PENDING) {
				this.demandeLocalisation();
			} else if(getGeolocalisationAutorisationState() == GeolocalisationAutorisationState.AUTORISED) {
				this.start_suite();
			}
		} else {
			// Already running: existing subscriptions are dropped first so the listener is not
			// registered twice.
			locationManager.removeUpdates(this);
			this.start_suite();
		}
	}
	
	protected void start_suite() {
		Location location = null;
		
		// The fine provider's last fix is preferred; the coarse one is used only when fine gives
		// none. Both enabled flags are refreshed here.
		if(providerAccuracyFine != null) {
			providerAccuracyFineEnabled = locationManager.isProviderEnabled(providerAccuracyFine);
			location = locationManager.getLastKnownLocation(providerAccuracyFine);
		}
		if(providerAccuracyCoarse != null) {
			providerAccuracyCoarseEnabled = locationManager.isProviderEnabled(providerAccuracyCoarse);
			
			if(location == null) {
				location = locationManager.getLastKnownLocation(providerAccuracyCoarse);
			}
		}
		
		// The seed fix bypasses isBetterLocation and replaces any earlier best fix.
		if(location != null) {
			setLastBestLocation(location);
			core.setCurrentLocationE6(locationToGeoPoint(location));
		}
		
		// Minimum time in milliseconds and minimum distance in metres between updates come from
		// resources.
		if(providerAccuracyFineEnabled)
			locationManager.requestLocationUpdates(
					providerAccuracyFine, 
					context.getResources().getInteger(R.integer.geolocalisationRefreshTimeInterval),
					context.getResources().getInteger(R.integer.geolocalisationRefreshDistanceInterval),
					this);
		if(providerAccuracyCoarseEnabled)
			locationManager.requestLocationUpdates(
					providerAccuracyCoarse, 
					context.getResources().getInteger(R.integer.geolocalisationRefreshTimeInterval),
					context.getResources().getInteger(R.integer.geolocalisationRefreshDistanceInterval),
					this);
		
		// Set even when neither provider was enabled and nothing was subscribed.
		this.started = true;
	}
	
	public void stop() {
		locationManager.removeUpdates(this);
		this.started = false;
	}

	@Override
	public void onLocationChanged(Location location) {
		if(isBetterLocation(location, lastBestLocation)) {
			this.lastBestLocation = location;
			core.setCurrentLocationE6(locationToGeoPoint(location));
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.i("Géolocalisation", String.format("La source \"%s\" a été désactivée", provider));
		
		// else-if: when both names are the same provider, only the fine flag changes.
		if(providerAccuracyFine != null && isSameProvider(provider, providerAccuracyFine)) {
			providerAccuracyFineEnabled = false;
		} else if(providerAccuracyCoarse != null && isSameProvider(provider, providerAccuracyCoarse)) {
			providerAccuracyCoarseEnabled = false;
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.i("Géolocalisation", "La source \"" + provider + "\" a été activée.");
		
		if(providerAccuracyFine != null && isSameProvider(provider, providerAccuracyFine)) {
			providerAccuracyFineEnabled = true;
		} else if(providerAccuracyCoarse != null && isSameProvider(provider, providerAccuracyCoarse)) {
			providerAccuracyCoarseEnabled = true;
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	/**
	 * Newer by over two minutes wins and older by over two minutes loses; between, accuracy and
	 * provider decide. Example: best at 10 m, new fix 60 s later at 30 m from the same provider:
	 * delta 20 is less accurate but not over 200, newer and same provider, so it is better.
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
	    boolean isBetter;
	    if (currentBestLocation == null) {
	        // A new location is always better than no location
	        isBetter = true;
	    } else {
	        // Check whether the new location fix is newer or older
	        long timeDelta = location.getTime() - currentBestLocation.getTime();
	        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
	        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
	        boolean isNewer = timeDelta > 0;
	    
	        if (isSignificantlyNewer) {
	            isBetter = true;
	        } else if (isSignificantlyOlder) {
	            isBetter = false;
	        } else {
	            // Check whether the new location fix is more or less accurate
	            int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
	            boolean isLessAccurate = accuracyDelta > 0;
	            boolean isMoreAccurate = accuracyDelta < 0;
	            boolean isSignificantlyLessAccurate = accuracyDelta > 200;
	    
	            // Check if the old and new location are from the same provider
	            boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
	    
	            // Determine location quality using a combination of timeliness and accuracy
	            if (isMoreAccurate) {
	                isBetter = true;
	            } else if (isNewer && !isLessAccurate) {
	                isBetter = true;
	            } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
	                isBetter = true;
	            } else {
	                isBetter = false;
	            }
	        }
	    }
	    
	    return isBetter;
	}
	
	/**
	 * Two null names count as the same provider.
	 */
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}
}

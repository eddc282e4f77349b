/*
 * Loads objects by ID from the database on its own thread, one at a time, and hands each result to
 * a listener. Callers queue IDs with optional tags through addIdObject, drop queued IDs with
 * removeIdObject and stop the thread with cancel. The run loop takes the oldest queued ID, loads
 * it, and waits on a monitor when the queue is empty. One lock guards the queue, another guards
 * the wait and the cancel flag, and database access is serialised on a lock object supplied by the
 * caller. When geolocation is on, each loaded object also gets its distance from a reference
 * object or from the current location.
 */
package com.pelverex.cn;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;

public class ThreadObjectsLoader extends Thread 
{
	public interface ThreadObjectsLoaderListener {
		
		void onObjectLoaded(Objet o, Object tag);
	}
	
	/**
	 * Queue entry whose equality compares only IDs, so a removal matches an entry whatever tag was
	 * queued with it.
	 */
	class ThreadObjectsLoaderIdWrapper {
		
		String id;
		Object tag;
		
		@Override
		 public boolean equals(Object other) {
			
			boolean ret = false;
			
			if(other != null) {

				if(other instanceof ThreadObjectsLoaderIdWrapper) {
					
					String idO = ((ThreadObjectsLoaderIdWrapper) other).id;
					
					if(idO == null)
						ret = (id == null);
					else
						ret = idO.equals(id);
				}
			}
			
			return ret;
		 }
	}
	
	protected ArrayList<ThreadObjectsLoaderIdWrapper> listIds = new ArrayList<ThreadObjectsLoaderIdWrapper>();
	
	protected boolean mustCancel = false;
	
	/**
	 * Two distinct monitor objects: one guards the queue, and the other guards mustCancel and
	 * carries the wait and notify calls.
	 */
	protected Byte synchronizerWait = new Byte((byte)0);
	protected Byte synchronizerList = new Byte((byte)0);
	
	protected Context context = null;
	protected ThreadObjectsLoaderListener listener = null;
	
	protected BDAccess db = null;
	
	protected boolean isGeolocalised = false;
	protected Objet geoReference = null;
	
	private Object externalSynchronizer = null;
	
	public ThreadObjectsLoader(Context context, Object externalSynchronizer)
	{
		this.context = context;
		this.externalSynchronizer = externalSynchronizer;
		db = new BDAccess(context);
	}
	
    @Override
    public void run()
    {
    	PBLog.d(this, "Thread is starting");
	 	
    	boolean cancelled = false;
    	
    	synchronized (synchronizerWait) {
    		
    		cancelled = mustCancel;
    	}

    	// The flag is read only between items, so a cancel lets the current load finish before the
    	// thread exits; any IDs still queued then are never loaded.
    	while(!cancelled)
    	{
    		ThreadObjectsLoaderIdWrapper wrap = null;
    		
    		synchronized(synchronizerList) {
    		
	    		// Takes entries first in, first out: the oldest entry is removed first.
	    		if(listIds.size() > 0)
	    			wrap = listIds.remove(0);
    		}
    		
    		if(wrap == null) {
    			
    			try {
    				
    				PBLog.d(this, "No more object to load, waiting");
    				
    				synchronized(synchronizerWait)
    				{
    					// Emptiness and the flag are rechecked while holding the wait monitor.
    					// Because addIdObject and cancel notify under that same monitor, a
    					// notification sent after the check cannot be lost before wait starts.
    					boolean empty;
    					synchronized(synchronizerList) { empty = listIds.isEmpty(); }
    					if(empty && !mustCancel)
    						synchronizerWait.wait();
    				}
    			} catch(Exception ex) {
    				
    				ex.printStackTrace();
    			}
    		} else {
    		
    			performLoading(wrap);
    		}
    		
    		synchronized(synchronizerWait) {
    			
	        	cancelled = mustCancel;
    		}
    	}
    	
    	PBLog.d(this, "Loader thread terminated");
    }
    
    protected void performLoading(ThreadObjectsLoaderIdWrapper wrap)
    {
    	String id = wrap.id;
    	Object tag = wrap.tag;
    	
		Objet o;
		
		PBLog.d(this, "Gonna load object with id " + id + " and tag " + tag);
		
		CnCore core = CnCore.getInstance(context);
		
		// Callers sharing the same external lock object cannot use the database at the same time.
		// The finally block closes the database even when loading throws.
		synchronized(externalSynchronizer) {
			
			db.open();
			try {
			o = db.getObjetByID(id);
	
	        // Beware of corrupted objects
			if (o == null)
				PBLog.e(this, "BAD OBJECT : " + id);
			
	        // POSITION BLOCK.
	        if (isGeolocalised && o != null) {
	    	 // Distance calculation (and position if it's part of a route)
	    			
	    		double latitude, longitude;
	    		
	    		// A reference object, when set, takes precedence over the current location.
	    		if (getGeoReference() != null) {
	    			latitude = getGeoReference().getLatitude();
	    			longitude = getGeoReference().getLongitude();
	    		} else {
	    			latitude = core.getCurrentLocation().getLatitude();
		    		longitude = core.getCurrentLocation().getLongitude();
	    		}
	    		
	    		if (o.getType() == Objet.Type.VISITE) {
					db.setPositionDistanceVisite((Visite) o, new GPSPoint(latitude, longitude));
				} else if (o.getLatitude() != 0 || o.getLongitude() != 0) {
					
					// Reached only when latitude or longitude is non-zero; an object at exactly
					// 0,0 keeps whatever distance it already had.
					float dists[] = new float[1];
					
					Location.distanceBetween(
							o.getLatitude(),
							o.getLongitude(),
							latitude,
							longitude,
							dists);
					
					// distanceBetween writes the distance in metres into the first array element.
					o.setDistance(dists[0]);
				}
	    	}
	        // END POSITION BLOCK.
	        
			} finally {
	        db.close();
			}
		}
		
		// Runs on the loader thread, outside the database lock, and the object may be null when
		// the ID was not found.
		if(listener != null)
			listener.onObjectLoaded(o, tag);
    }
    
    public void cancel()
    {
    	PBLog.d(this, "Gonna cancel loader thread");
    	
    	synchronized(synchronizerWait) {

    		mustCancel = true;
    		synchronizerWait.notifyAll();
    	}
    }
    
    public void addIdObject(String id)
    {
    	addIdObject(id, null);
    }
    
    public void addIdObject(String id, Object tag)
    {
    	PBLog.d(this, "Gonna add object " + id + " with tag " + tag);
    	
    	ThreadObjectsLoaderIdWrapper wrap = new ThreadObjectsLoaderIdWrapper();
    	wrap.id = id;
    	wrap.tag = tag;
    		
    	synchronized(synchronizerList) {
			
			listIds.add(wrap);
		}
    	
    	synchronized(synchronizerWait) {

    		synchronizerWait.notifyAll();
    	}
    }
    
    public void removeIdObject(String id)
    {
    	PBLog.d(this, "Gonna remove object " + id);
    	
    	boolean removed = false;
    	
    	ThreadObjectsLoaderIdWrapper wrap = new ThreadObjectsLoaderIdWrapper();
    	wrap.id = id;
    	
    	synchronized(synchronizerList) {
			
			// Removes only the first queued entry with this ID.
			removed = listIds.remove(wrap);
		}
    	
    	if(removed) {

    		synchronized(synchronizerWait) {

    			synchronizerWait.notifyAll();
        	}
    	}
    }
    
    public void setListener(ThreadObjectsLoaderListener listener)
    {
    	this.listener = listener;
    }

	public boolean isGeolocalised() {
		return isGeolocalised;
	}

	/*
	 * Indicates that the loaded objects should have their distance computed according to the current location.
	 */
	public void setIsGeolocalised(boolean geo) {
		
		this.isGeolocalised = geo;
	}
	
	public Objet getGeoReference() {
		return geoReference;
	}

	/*
	 * Supposing that the isGeolocalised variable is set to true, calling that method with a non-null parameter indicates that 
	 * objects distances will be computed according to the supplied location.
	 */
	public void setGeoReference(Objet geoReference) {
		
		this.geoReference = geoReference;
	}
}

/*
 * Coordinates start-up work through two background tasks. One checks for the cn.json data file in
 * the app's files directory, and the other brings the database up to date. Each task reports
 * completion through a private DTrigger, and the listener records it in a flag. The constructor
 * registers the instance with the update manager, the shared main DTrigger and its own trigger.
 * destroy undoes each of these registrations and destroys the private trigger.
 */
package com.pelverex.cn;

import android.content.Context;
import android.os.AsyncTask;

import com.fenlador.commons.util.DTrigger;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

public class StartupManager implements Observer, DTrigger.DTriggerReceiver {
	
	/**
	 * These message names are compared with equals in onTriggerMessage; they are protected and not
	 * final, so subclasses may change them.
	 */
	protected String TRIG_TASK_FILES_FINISHED = "taskFiles";
	protected String TRIG_TASK_DB_FINISHED = "taskDB";
	
	protected Context context = null;
	protected ConnectivityWatcher cw = null;
	protected DTrigger trigger = null;
	protected BDAccess db = null;
	
	protected UserManager userManager = null;
	protected UpdateManager updateManager = null;
	
	protected boolean initFilesFinished = false;
	protected boolean initDBFinished = false;
	
	protected boolean pubUpdateFinished = false;
	protected boolean userUpdateFinished = false;
	protected boolean guideUpdateFinished = false;
	
	public StartupManager(Context context) {
		
		this.context = context;
		
		cw = ConnectivityWatcher.getInstance(context);
		
		updateManager = UpdateManager.getInstance(context);
		userManager = UserManager.getInstance(context);

		this.updateManager.addObserver(this);
		DTrigger.main().addListener(this);
		
		trigger = new DTrigger();
		trigger.addListener(this);
	}
	
	public void destroy() {
		
		this.updateManager.deleteObserver(this);
		DTrigger.main().deleteListener(this);
		
		this.trigger.deleteListener(this);		
		this.trigger.destroy();
	}
	
	public void performStartup() {
	}
	
	@Override
	public void onTriggerMessage(DTrigger trigger, String message, Object... args) {
		
		// Only these two names set flags; any other message, from either registered trigger, is
		// ignored.
		if(TRIG_TASK_FILES_FINISHED.equals(message)) {
			
			// This trigger simply indicates we can move on
			initFilesFinished = true;
		} else if(TRIG_TASK_DB_FINISHED.equals(message)) {
			
			// This trigger simply indicates we can move on
			initDBFinished = true;
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		
	}
	
	protected class InitializeFilesTask extends AsyncTask<Void, Void, Boolean>
	{
		protected boolean initializeFilesIfNeeded()
		{
			boolean result = true;
			
			try
			{
				// The files task succeeds unless an exception is thrown here; whether the file
				// exists does not change the result.
				final File destFile = new File(context.getFilesDir(), "cn.json");
				
				if(!destFile.exists()) {
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				result = false;
			}
			
			return result;
		}
		
		protected boolean downloadFilesIfNeeded()
		{
			boolean result = true;
			
			if(cw.isConnected())
			{
			}
			
			return result;
		}
		
		@Override
		public Boolean doInBackground(Void... params)
		{
			boolean result = true;
			
			// &= runs both steps even when the first fails, and the result is false if either step
			// reported false.
			result &= initializeFilesIfNeeded();
			result &= downloadFilesIfNeeded();
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{	
			// Runs on the main thread after the background work, passing the success flag as the
			// trigger argument.
			trigger.trigger(TRIG_TASK_FILES_FINISHED, (Boolean)result);
		}
	}
	
	protected class InitializeDatabasesTask extends AsyncTask<Void, Void, Boolean>
	{
		protected boolean initializeDatabasesIfNeeded()
		{
			boolean result = true;
			
			// Ensures a valid database, using a temporary BDAccess instance
			new BDAccess(context).updateDataBaseIfNeeded();
			
			return result;
		}
		
		@Override
		public Boolean doInBackground(Void... params)
		{
			boolean result = true;
			
			result &= initializeDatabasesIfNeeded();
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{	
			trigger.trigger(TRIG_TASK_DB_FINISHED, (Boolean)result);
		}
	}
}

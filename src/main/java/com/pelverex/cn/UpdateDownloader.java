/*
 * Asks a server whether the update package for an update code and ID is newer than the local copy,
 * then downloads it into a temporary zip file and reports each outcome through a delegate. The
 * public check method first answers from static caches shared by all instances, which hold the
 * last check time and result per key, and it contacts the server only when offline handling and
 * the five-minute window allow it. Otherwise it builds the request URL and starts an AsyncTask
 * that opens the connection and registers it in checkingURLConnections. The task then decides in
 * handleResponse whether to download, and writes the body in readStream before signalling
 * completion. cancelDownload disconnects whatever connections are registered at that moment.
 */
package com.pelverex.cn;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UpdateDownloader {
	private java.io.File downloadedData;
	/**
	 * String.format arguments in order: base update URL, code/ID key, local last-update time in
	 * seconds, platform id, app version, and a random 0–500 value that makes each URL differ; each
	 * %% yields a literal percent sign, so the ep value goes out already percent-encoded.
	 */
	private static String URL_UPDATE_RESOURCE_FORMAT = "%1$spack.php&ep=code%%3D%2$s%%26ts%%3D%3$s%%26p%%3D%4$s%%26av%%3D%5$s&nocache=%6$s";
	private String currentID;
	private URL currentURL;
	private UpdateManager.CNUpdateCode currentUpdateCode;
	
	
	public java.io.File getDownloadedData() {
		return downloadedData;
	}
	private UpdateManager.UpdateManagerController controller;
	
	
	public UpdateManager.UpdateManagerController getController() {
		return controller;
	}
	public void setController(UpdateManager.UpdateManagerController controller) {
		this.controller = controller;
	}
	/**
	 * 300 seconds during which an unforced check for the same key is answered from
	 * lastCheckedUpdateCodeResults without a request.
	 */
	private static int CN_CHECK_DELAY = 5 * 60;
	/**
	 * Callbacks fired from handleResponse, readStream and connectiondidFailWithError run on the
	 * AsyncTask worker thread; the offline and cached answers run on the caller's thread.
	 */
	public interface UpdateDownloaderDelegate
	{
		public void updateDownloaderProgressChangedForUpdateCodeWithId(UpdateDownloader ud, float ratio, UpdateManager.CNUpdateCode updateCode, String id);
		public void updateDownloaderCheckedUpdateCodeWithIdDidFailWithError(UpdateDownloader ud,  UpdateManager.CNUpdateCode updateCode, String id,String error);
		public void updateDownloaderCheckedUpdateCodeWithIdIsUpToDate(UpdateDownloader ud,  UpdateManager.CNUpdateCode updateCode, String id, boolean isUpToDate);
		public void updateDownloaderDidFinishedDownloadOfUpdateCodeWithId(UpdateDownloader ud,  UpdateManager.CNUpdateCode updateCode, String id);
		public void updateDownloaderDidFinishedDownloadOfUpdateCodeWithIdWithError(UpdateDownloader ud, UpdateManager.CNUpdateCode updateCode, String id, String error);
	}
	private Context context;
	
	
	public UpdateManager.CNUpdateCode getCurrentUpdateCode() {
		return currentUpdateCode;
	}
	private void setCurrentUpdateCode(UpdateManager.CNUpdateCode currentUpdateCode) {
		this.currentUpdateCode = currentUpdateCode;
	}
	
	public String getCurrentID() {
		return currentID;
	}
	private void setCurrentID(String currentID) {
		this.currentID = currentID;
	}
	/**
	 * Static and shared by every instance, keyed by getStringForUpdateCodeWithId; both maps are
	 * created by the first constructor call, so the static setter below needs an instance to have
	 * been built first.
	 */
	private static HashMap<String, Date> lastCheckedUpdateCodeWithIDDates = null;
	/**
	 * True means up to date; the entry is removed when a real check starts, so the cache answers
	 * only once that check has stored a result.
	 */
	private static HashMap<String, Boolean> lastCheckedUpdateCodeResults = null;

	protected URL getCurrentURL() {
		return currentURL;
	}
	protected void setCurrentURL(URL currentURL) {
		this.currentURL = currentURL;
	}
	private String updateURLString;
	private String httpCredentials=null;
	private UpdateDownloaderDelegate delegate;
	/**
	 * Connections in flight per key, guarded by locking the map itself because the task thread
	 * writes it; a present entry makes a new check for that key do nothing.
	 */
	private HashMap<String,HttpURLConnection> checkingURLConnections = new HashMap<String,HttpURLConnection>();
	public UpdateDownloader(Context context)
	{
		this.context = context;
		int idApp = ResourceGetter.getInteger(context,"idApplication");
		String versionBdd = ResourceGetter.getString(context,"versionBdd");
		// The configured update URL string is itself formatted with the application id and
		// database version.
		updateURLString = ResourceGetter.getString(context,"CNUpdateURL",idApp,versionBdd);
		httpCredentials = ResourceGetter.getString(context,"CNCredentials");
		if (lastCheckedUpdateCodeWithIDDates == null)
			lastCheckedUpdateCodeWithIDDates = new HashMap<String,Date>();
		if (lastCheckedUpdateCodeResults == null)
			lastCheckedUpdateCodeResults = new HashMap<String,Boolean>();
		step=0;
		total=0;
	}
	
	protected String getHTTPCredentials()
	{
		return httpCredentials;
	}
	protected void setHTTPCredentials(String httpCredentials)
	{
		this.httpCredentials = httpCredentials;
	}
	public void checkIfUpdateCodeWithIdDelegate(UpdateManager.CNUpdateCode updateCode, String ID,UpdateDownloaderDelegate aDelegate)
	{
		checkIfUpdateCodeWithIdDelegate(updateCode,ID,aDelegate,false);
	}
	public void checkIfUpdateCodeWithIdDelegate(UpdateManager.CNUpdateCode updateCode, String ID,UpdateDownloaderDelegate aDelegate,boolean forceCheck)
	{
		checkIfUpdateCodeWithIdDelegate(updateCode, ID,aDelegate, null,forceCheck);
	}
	public void checkIfUpdateCodeWithIdDelegate(UpdateManager.CNUpdateCode updateCode, String ID,UpdateDownloaderDelegate aDelegate,UpdateManager.UpdateManagerController aController,boolean forceCheck)
	{
		this.setCurrentUpdateCode(updateCode);
		this.setCurrentID(ID);
		URL updateURL;
		// Offline: the downloader is dropped from UpdateManager's registry and the delegate gets
		// the unreachable-server error, with no network access.
		if (!CnCore.getInstance(context).isConnected())
		{
			UpdateManager.getInstance(context).updateDownloaders.remove(UpdateManager.getStringForUpdateCodeWithId(updateCode, ID));
			this.delegate = aDelegate;
			if (this.delegate != null)
				this.delegate.updateDownloaderCheckedUpdateCodeWithIdDidFailWithError(this, this.getCurrentUpdateCode(), this.getCurrentID(), "PB-UPDATEDOWNLOADER-CHECK-SERVERUNREACHABLE");
		}
		else
		{
			String updateCodeAndID = UpdateManager.getStringForUpdateCodeWithId(this.getCurrentUpdateCode(), this.getCurrentID());
			HttpURLConnection checking;
			synchronized (this.checkingURLConnections) {
				checking = this.checkingURLConnections.get(updateCodeAndID);
			}
			// When a check for this key is already running, nothing happens: no callback, and
			// delegate and controller are left as they were.
			if (checking == null)
			{
				Date lastCheck = UpdateDownloader.lastCheckedUpdateCodeWithIDDates.get(updateCodeAndID);
				if (lastCheck == null)
					lastCheck = new Date(0);
				this.delegate = aDelegate;
				this.setController(aController);
				boolean continuer = true;
				if (!forceCheck)
				{
					// Example: last check 120 s ago gives diff 120 < 300, so a stored result is
					// returned; an unseen key uses Date(0), so diff is huge and the check
					// proceeds.
					long diff = (new Date().getTime() - lastCheck.getTime()) / 1000;
					if (diff < UpdateDownloader.CN_CHECK_DELAY && UpdateDownloader.lastCheckedUpdateCodeResults.get(updateCodeAndID) != null)
					{
						if (this.delegate != null)
							this.delegate.updateDownloaderCheckedUpdateCodeWithIdIsUpToDate(this, this.getCurrentUpdateCode(), this.getCurrentID(), UpdateDownloader.lastCheckedUpdateCodeResults.get(updateCodeAndID));
						continuer = false;
					}
				}
				if (continuer)
				{
					// Stamping the date now starts the five-minute window, and clearing the result
					// keeps the cache silent until this check records one.
					UpdateDownloader.lastCheckedUpdateCodeResults.remove(updateCodeAndID);
					UpdateDownloader.lastCheckedUpdateCodeWithIDDates.put(updateCodeAndID, new Date());
					Date lastUpdateDate = UpdateManager.getLastUpdateDateForUpdateCodeAndId(this.context,this.getCurrentUpdateCode(), this.getCurrentID());
					// ts stays 0 when no local update date is stored.
					long ts = 0;
					if (lastUpdateDate != null)
						ts = lastUpdateDate.getTime() / 1000;
					updateURL = null;
			        try {
			        	updateURL = new URL(String.format(URL_UPDATE_RESOURCE_FORMAT, this.updateURLString,updateCodeAndID,ts,ResourceGetter.getString(this.context,"idPlateforme"),ResourceGetter.getString(this.context,"current_version"),(int) Math.round(Math.random() * 500)));
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
			        // A malformed URL is only printed; the delegate receives no callback.
			        if (updateURL != null)
			        {
			        	Log.d("UpdateDownloader","checking url " + updateURL);
			        	this.setCurrentURL(updateURL);
			        	CheckUpdateAndDownload cuad = new CheckUpdateAndDownload(this,updateCodeAndID,forceCheck);
			        	cuad.execute();
			        }
					
				}
			}
		}
	}
	/**
	 * Called from readStream after downloadedData has been set.
	 */
	public void connectionDidFinishLoading()
	{
		if (this.delegate != null)
			this.delegate.updateDownloaderDidFinishedDownloadOfUpdateCodeWithId(this, this.getCurrentUpdateCode(), this.getCurrentID());
	}
	/**
	 * Marking the key up to date makes unforced checks in the next five minutes report up to date
	 * instead of retrying; clearing the delegate drops any later callbacks from the same task.
	 */
	public void connectiondidFailWithError(String error)
	{
		String updateCodeAndId = UpdateManager.getStringForUpdateCodeWithId(this.getCurrentUpdateCode(), this.getCurrentID());
		synchronized (this.checkingURLConnections) {
			this.checkingURLConnections.remove(updateCodeAndId);
		}
		UpdateManager.getInstance(context).updateDownloaders.remove(updateCodeAndId);
		UpdateDownloader.lastCheckedUpdateCodeResults.put(updateCodeAndId, true);
		if (this.delegate != null)
		{
			this.delegate.updateDownloaderCheckedUpdateCodeWithIdDidFailWithError(this, this.getCurrentUpdateCode(), this.getCurrentID(), error);
		}
		this.delegate = null;
	}
	
	public static void setLastCheckedUpdateCodeResultsUpToDateForUpdateCodeAndId(String updateCodeAndId)
	{
		UpdateDownloader.lastCheckedUpdateCodeResults.put(updateCodeAndId,true);
	}
	
	public void cancelDownload()
	{
		// Entries are not removed here; the task removes its own entry when it finishes.
		synchronized (this.checkingURLConnections) {
			Iterator<HttpURLConnection> it = this.checkingURLConnections.values().iterator();
			while (it.hasNext())
			{
				HttpURLConnection c = it.next();
				c.disconnect();
			}
		}
	}
	
	/**
	 * The varargs argument is ignored and the result is always null; state travels through the
	 * outer instance.
	 */
	private class CheckUpdateAndDownload extends AsyncTask<String, Integer, String>{


		private UpdateDownloader ud;
		private boolean forceCheck; 
		private String updateCodeAndId;
		/**
		 * Set whenever handleResponse disconnects, which skips the body download.
		 */
		private boolean aborted = false;
		
		public CheckUpdateAndDownload(UpdateDownloader ud, String updateCodeAndId, boolean forceCheck)
		{
			this.ud = ud;
			this.forceCheck = forceCheck;
			this.updateCodeAndId = updateCodeAndId;
		}
		private HttpURLConnection cnx;
		@Override
		protected String doInBackground(String... args) {
        	URL updateURL = this.ud.getCurrentURL();
        	cnx = null;
			try {
				cnx = (HttpURLConnection) updateURL.openConnection();
				// Forced checks give up on connecting after 3 s instead of 15 s.
				cnx.setConnectTimeout(this.forceCheck ? 3000 : 15000);
				cnx.addRequestProperty("Connection", "close");
				
				{
					// Adds a Basic Authorization header from the configured credentials,
					// Base64-encoded, only when they are non-empty.
					if (getHTTPCredentials() != null && getHTTPCredentials().length() > 0)
					{
						String encoded = com.fenlador.commons.Base64.encodeBytes(getHTTPCredentials().getBytes());
						cnx.addRequestProperty ("Authorization", "Basic " + encoded);
					}
				}
				Map<String,List<String>> map = cnx.getRequestProperties();
				map.toString();
			} catch (IOException e) {
				this.ud.connectiondidFailWithError(e.getLocalizedMessage());
				e.printStackTrace();
			}
			if (cnx != null)
			{
				synchronized (checkingURLConnections) {
					checkingURLConnections.put(updateCodeAndId,cnx);
				}
				// handleResponse reads the header fields, which sends the request.
				this.handleResponse();
			}
			// Downloads only when handleResponse did not abort.
			if (cnx != null && !aborted)
			{
				InputStream in = null;
				try {
					in = new BufferedInputStream(cnx.getInputStream(), 8192);

					readStream(in);
					in.close();
				} catch (IOException e) {
					this.ud.connectiondidFailWithError(e.getLocalizedMessage());
					e.printStackTrace();
				} finally {
					synchronized (checkingURLConnections) {
						checkingURLConnections.remove(updateCodeAndId);
					}
						if (cnx != null)
							cnx.disconnect();
				}
			}
			else
			{
				synchronized (checkingURLConnections) {
					checkingURLConnections.remove(updateCodeAndId);
				}
				// An aborted check reports an empty error string; other failures report a
				// connection error.
				if (ud.delegate != null)
     			{
     				ud.delegate.updateDownloaderDidFinishedDownloadOfUpdateCodeWithIdWithError(this.ud,getCurrentUpdateCode(), getCurrentID(), aborted ? "" : "Erreur de connexion");
     			}
			}
			return null;
		}
		
		private void handleResponse() {
			int responseCode;
			Map<String, List<String>> headers = cnx.getHeaderFields();
			// A missing Last-Modified header becomes Date(0), which is newer than a local date
			// only if no local date exists.
			Date serverLastUpdateDate = new Date(cnx.getHeaderFieldDate("Last-Modified", 0));
			step=0;
			
			// Looked up by name: the JVM's header map, unlike Android's, is case-sensitive.
			String value = headers != null ? cnx.getHeaderField("cnv-zipsize") : null;
			// total is the announced package size in bytes, 0 when the header is absent; it is the
			// denominator for step.
			total = value != null ? Integer.decode(value) : 0;
			
			// determine is update needed
			String keyToRemove = this.updateCodeAndId;
			UpdateManager.CNUpdateCode updateCode = UpdateManager.getUpdateCodeForString(updateCodeAndId);
			String ID = UpdateManager.getUpdateIdForString(updateCodeAndId);
			if (keyToRemove != null)
			{
				
				Date localLastUpdateDate = UpdateManager.getLastUpdateDateForUpdateCodeAndId(context,updateCode, ID);
				// True when nothing was downloaded locally or the server's date compares as later
				// than the local one.
				boolean serveurPlusRecent = (localLastUpdateDate == null) ? true : (serverLastUpdateDate.compareTo(localLastUpdateDate) == 1) ? true : false;
				
				try {
					responseCode = cnx.getResponseCode();
				} catch (IOException e) {
					e.printStackTrace();
					responseCode = 500;
				}
				// Codes of 400 or more, including a failed read mapped to 500, report a failure,
				// cache the key as up to date and stop.
				if (responseCode >= 400)
				{
					if (this.ud.delegate != null)
						this.ud.delegate.updateDownloaderCheckedUpdateCodeWithIdDidFailWithError(this.ud, ud.getCurrentUpdateCode(), ud.getCurrentID(), "PB-UPDATEDOWNLOADER-CHECK-RESPONSE");
					lastCheckedUpdateCodeResults.put(this.updateCodeAndId, true);
					cnx.disconnect();
					aborted=true;
				}
				else if (responseCode == 200 || serveurPlusRecent) 
				{
					if (this.ud.delegate != null)
					{
						if (total == 0)
							this.ud.delegate.updateDownloaderCheckedUpdateCodeWithIdDidFailWithError(this.ud, this.ud.getCurrentUpdateCode(), this.ud.getCurrentID(), "PB-UPDATEDOWNLOADER-CHECK-RESPONSE");
						else
							this.ud.delegate.updateDownloaderCheckedUpdateCodeWithIdIsUpToDate(this.ud, this.ud.getCurrentUpdateCode(), this.ud.getCurrentID(), false);
					}
					if (total == 0)
					{
						cnx.disconnect();
						aborted=true;
					}
					if (this.ud.controller != null)
					{
						// The controller is asked here and again below; a yes here increments
						// UpdateManager's check counter.
						if (this.ud.controller.updateManagerShouldDownloadUpdateCodeWithId(this.ud.getCurrentUpdateCode(),this.ud.getCurrentID()))
							UpdateManager.getInstance(context).incrementeNbCheck();
					}
				}
				else
				{
					// Example: a 304 with a local date at or after the server's lands here; the
					// up-to-date result is cached only when a delegate is present.
					if (this.ud.delegate != null)
					{
						this.ud.delegate.updateDownloaderCheckedUpdateCodeWithIdIsUpToDate(this.ud, this.ud.getCurrentUpdateCode(), this.ud.getCurrentID(), true);
						lastCheckedUpdateCodeResults.put(this.updateCodeAndId, true);
					}
					cnx.disconnect();
					aborted=true;
				}
			}
			// Runs even after an abort above, so an unknown code can add a second failure
			// callback; a controller refusal stops the download.
			if (updateCode != UpdateManager.CNUpdateCode.NONE)
			{
				if (this.ud.controller != null)
				{
					if (!this.ud.controller.updateManagerShouldDownloadUpdateCodeWithId(this.ud.getCurrentUpdateCode(),this.ud.getCurrentID()))
					{
						cnx.disconnect();
						aborted=true;
					}
				}
			}
			else
			{
				if (this.ud.delegate != null)
					this.ud.delegate.updateDownloaderCheckedUpdateCodeWithIdDidFailWithError(this.ud, this.ud.getCurrentUpdateCode(), this.ud.getCurrentID(), "PB-UPDATEDOWNLOADER-CHECK-CODEUNKNOWN");
				cnx.disconnect();
				aborted=true;
			}
		}

		/**
		 * Writes into a tmp folder under the external directory, using a unique maj*.zip temp name
		 * or, if that fails, a fixed maj.zip deleted first.
		 */
		private void readStream(InputStream in) {
			File f = new File(BDAccess.getExternalDir(),"tmp");
			f.mkdirs();

			File downloadedFile;
			try {
				downloadedFile = File.createTempFile("maj", ".zip",f);
			} catch (IOException e1) {
				e1.printStackTrace();
				downloadedFile = new File(f,"maj.zip");
				downloadedFile.delete();
			}
			FileOutputStream fos = null;
			try
			{
				byte [] buffer = new byte[8192];
				int n;
				step=0;
				fos = new FileOutputStream(downloadedFile);
				while (-1 != (n = in.read(buffer)))
				{
					fos.write(buffer, 0, n);
					// step counts bytes written, so step/total grows toward 1 for a correctly
					// sized package.
					step += n;
				}
				fos.flush();
				fos.close();
			} catch (IOException e) {
				// After a write error the delegate is already cleared, so the finish call below
				// reaches no one, and downloadedData points at a deleted file.
				if (fos != null)
					try { fos.close(); } catch (IOException e2) { }
				this.ud.connectiondidFailWithError(e.getLocalizedMessage());
				downloadedFile.delete();
			}
			// Set before the callback so the delegate can read the file through getDownloadedData.
			this.ud.downloadedData = downloadedFile;
			this.ud.connectionDidFinishLoading();
		}

		@Override
		public void onProgressUpdate(Integer ... args)
		{
			// Forwards the first progress value to the delegate as the ratio.
			this.ud.delegate.updateDownloaderProgressChangedForUpdateCodeWithId(this.ud, (float)args[0],this.ud.getCurrentUpdateCode(),this.ud.getCurrentID());
		}
	}
	/**
	 * Package-private counters written by the task thread: bytes received and announced size.
	 */
	int step;
	int total;
}

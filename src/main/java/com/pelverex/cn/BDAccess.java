package com.pelverex.cn;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;
import com.fenlador.commons.Decompressor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.ZipException;

public class BDAccess {
	
	public static final int DB_VERSION = 1;
	/** Base de données locale */
	private static final String DB_NAME = "cn.sqlite";
	
	public static final String DB_NOTIFICATION_FAVORITES_MODIFIED = "dbNotificationFavoritesModified";
	
	public static final String KEY_DB_NOTIFICATION = "dbNotification";
	private static final String DB_DATABASENAME = "CN";

	/** Base de données locale - base de données des contenus publics (sans données liées à l'utilisateur) */
	private static final String DB_PUB_NAME = "cnpub.sqlite";
	
	private static final String DB_PUB_DATABASENAME = "CN-Pub";

	/** Base de données locale - base de données des contenus personnels de l'utilisateur */
	private static final String DB_USER_NAME = "cnuser.sqlite";
	
	private static final String DB_USER_DATABASENAME = "CN-User";
	
	/** Fichier de mise à jour */
	private static final String MAJ_NAME = "maj.xml";

	/**
	 * Fichier d'information
	 */
	private static final String CNINFO_NAME = "cn.json";
	
	/**
	 * Pas de limite pour les listes de résultats (cf LIMIT SQL)
	 */
	public static final int SQL_LIMIT_NONE = 0;

	/**
	 * Joining ids with this separator and wrapping the result in single quotes gives a SQL list: 3
	 * and 7 become '3','7'.
	 */
	private static final String SQL_LIST_IDS_SEPARATOR = "','";

	/*
	 * Variables globales
	 */
	public static String GET_LIBELLE_TYPE_OBJET_LIEU = "lieu";
	public static String GET_LIBELLE_TYPE_OBJET_EVENEMENT = "evenement";
	public static String GET_LIBELLE_TYPE_OBJET_VISITE = "visite";
	public static String GET_LIBELLE_TYPE_OBJET_ETAPE = "etape";

	/**
	 * Chemin des fichiers (cn, maj, ...)
	 */
	private static File externalDir = null;
	private static File dbPath = null;
	private static File dbPubPath = null;
	private static File dbUserPath = null;
	private static File majFilePath = null;
	private static File cnInfoFilePath = null;

	// lock des ressources (accès à la base de donnée)
	public static boolean dbOpen = false;
	public static boolean dbMainOpen = false;
	public static boolean dbPubOpen = false;
	public static boolean dbUserOpen = false;
	public enum DbLock { NONE, ALL, MAIN, PUB, USER };
	/**
	 * Maps a thread id to the locks that thread holds. An entry is removed once its list is empty.
	 */
	private static final HashMap<Long,ArrayList<DbLock>> aquiredLocks = new HashMap<Long,ArrayList<DbLock>>();
	private static final Object dbLock = new Object();
	private static final Object dbMainLock = new Object();
	private static final Object dbUserLock = new Object();
	private static final Object dbPubLock = new Object();
	
	/**
	 * SQLite Database
	 */
	private SQLiteDatabase db = null;
	private SQLiteDatabase dbPub = null;
	private SQLiteDatabase dbUser = null;
	
	/**
	 * Indique si la connexion a la base est ouverte
	 */
	private boolean databaseOpen = false;
	private boolean databasePubOpen = false;
	private boolean databaseUserOpen = false;
	private final Context ctx;
	
	private boolean excludeSystemPrograms = true;
	
	private AsyncTask<?, ?, ?> attachedTask = null;

	/**
	 * The paths are static and are set only by the first instance. Later instances reuse them even
	 * when given another Context.
	 */
	public BDAccess(Context ctx) {
		super();
		// Only the application context is kept, so an instance never holds on to an Activity.
		this.ctx = ctx.getApplicationContext();

		if (getExternalDir() == null) {
			// répertoire racine des fichiers du programme.
			File f = null;
			try {
				f = ctx.getExternalFilesDir(null);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// getExternalFilesDir returns null when shared storage is unavailable. Internal
			// storage is then used for the rest of the process, since the paths are cached.
			if (f == null) {
				f = ctx.getFilesDir();
			}

			setExternalDir(f);
		}
		// chemin: base de données CN
		if (getDbPath() == null) {
			setDbPath(new File(getExternalDir(), DB_NAME));
		}
		
		// chemin: base de données CN Pub
		if (getDbPubPath() == null) {
			setDbPubPath(new File(getExternalDir(), DB_PUB_NAME));
		}
		
		// chemin: base de données CN User
		if (getDbUserPath() == null) {
			setDbUserPath(new File(getExternalDir(), DB_USER_NAME));
		}
		
		// chemin: fichier de mise à jour
		if (getMajFilePath() == null) {
			setMajFilePath(new File(getExternalDir(), MAJ_NAME));
		}
		// chemin: fichier d'information
		if (getCnInfoFilePath() == null) {
			setCnInfoFilePath(new File(getExternalDir(), CNINFO_NAME));
		}
	}

	/**
	 * This runs on the finalizer thread, which holds none of the locks, so only the connections
	 * are closed and the releaseLock calls do nothing.
	 */
	@Override
	protected void finalize() throws Throwable {
		// On ferme les connexions BDs
		this.close();
		this.closeDbPub();
		this.closeDbUser();
		super.finalize();
	}

	public void updateDataBaseIfNeeded()  {
		// Mise à jour ?
		boolean importFavoris = false;
		boolean updateOK;
		// MAIN is held for the whole method. PUB and USER are taken here only while it is held.
		aquireLock( DbLock.MAIN );
		// The rebuild runs in three cases: on first install, when no FULL update date is recorded,
		// or when the recorded date is older than the one in the bundled maj resource. A bundled
		// file without a date never triggers it.
		if (getMajFilePath().exists()) {
			importFavoris = true;
			Date dateLastUpdate = UpdateManager.getLastUpdateDateForUpdateCodeAndId(
					ctx, UpdateManager.CNUpdateCode.FULL, "");
			
			if( dateLastUpdate != null ){
				InputStream bundleMajFile= ctx.getResources().openRawResource(R.raw.maj);
				Date dateLastUpdateBundle = UpdateManager.getLastUpdateDateForUpdateCodeAndId( 
						ctx, UpdateManager.CNUpdateCode.FULL, "", bundleMajFile);
				if( dateLastUpdateBundle!=null ){
					if( dateLastUpdate.compareTo(dateLastUpdateBundle) < 0 ){
						updateOK = true;
					}else{
						updateOK = false;
					}
				}else{
					updateOK = false;
				}
			}else{
				updateOK = true;
			}

		} else {
			updateOK = true;
		}
		
		if (updateOK) {
			// On sauve les favoris si la base est déjà existante
			ArrayList<HashMap<String,String>> favoris = null;
			// Favourites are exported before cn.sqlite is deleted and imported again once it is
			// recreated, because the new file comes unchanged from the bundled zip.
			if (importFavoris) {
				// exporter les favoris vers un format intermédiaire (indépendant des versions)
				this.open();
				favoris = exportFavoris();
				this.close();
			}
			
			// on fait la mise à jour
			getDbPath().delete();
			
			// installer le fichier de maj du bundle s'il n'existe pas encore, puis le fusionner
			if (!getMajFilePath().exists()) {
				installMajFile();
			}
			upgradeMajFile();
			// createDataBase only unpacks when cn.sqlite is missing, hence the delete above.
			createDataBase();
			
			// récupérer les favoris avec leur identifiants de la base interne
			if( importFavoris && favoris!=null ){
				this.open();
				importFavoris( favoris );
				this.close();
			}
		}
		
		aquireLock( DbLock.PUB );
		createDataBasePub();
		releaseLock( DbLock.PUB );
		
		aquireLock( DbLock.USER );
		createDataBaseUser();
		releaseLock( DbLock.USER );
		
		// Migrer les favoris de la BD cn.sqlite vers la BD cnuser.sqlite si nécessaire
		migrateFavoritesFromMainDatabaseToUserDatabaseIfNeeded();
		
		releaseLock( DbLock.MAIN );
	}
	
	public void installMajFile(){
		// ouvrir le fichier (raw)
		// copier dans le dossier externe à la place du fichier maj.xml
		try {
			InputStream is = ctx.getResources().openRawResource(R.raw.maj);
			OutputStream os = new BufferedOutputStream(new FileOutputStream(getMajFilePath()));
			byte[] bytes = new byte[1024];
			int count;
			while ((count = is.read(bytes)) != -1) {
				os.write(bytes, 0, count);
			}
			is.close();
			os.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void upgradeMajFile() {
		// Fusion maj.xml et raw/maj.xml : les clés Chargement, Fiche, Multimedia, RubriqueV, Rubrique
		// et Full (avec et sans "I") sont retirées de maj.xml, puis les valeurs de raw/maj.xml y sont ajoutées
		try {
			Properties majInfos = new Properties();
			InputStream is = new FileInputStream(getMajFilePath());
			majInfos.loadFromXML(is);
			is.close();
			// The keys are copied into an array first so that entries can be removed while
			// looping.
			for( String key : majInfos.keySet().toArray( new String[0] ) ){
				if( 
						key.equals(UpdateManager.getStringForUpdateCodeWithId(UpdateManager.CNUpdateCode.CHARGEMENT,"")) ||
						key.equals(UpdateManager.getStringForUpdateCodeWithId(UpdateManager.CNUpdateCode.FICHE,"")) ||
						key.equals(UpdateManager.getStringForUpdateCodeWithId(UpdateManager.CNUpdateCode.MULTIMEDIA,"")) ||
						key.equals(UpdateManager.getStringForUpdateCodeWithId(UpdateManager.CNUpdateCode.RUBRIQUE_VOLATILE,"")) ||
						key.equals(UpdateManager.getStringForUpdateCodeWithId(UpdateManager.CNUpdateCode.RUBRIQUE,"")) ||
						key.equals(UpdateManager.getStringForUpdateCodeWithId(UpdateManager.CNUpdateCode.FULL,"")) ||
						key.equals(UpdateManager.getStringForUpdateCodeWithId(UpdateManager.CNUpdateCode.FULL,"I"))
				){
					majInfos.remove(key);
				}
			}
			Properties newMajInfos = new Properties();
			is = ctx.getResources().openRawResource(R.raw.maj);
			newMajInfos.loadFromXML(is);
			is.close();
			// Bundled values replace any remaining key with the same name. Keys found only in the
			// local file are kept.
			majInfos.putAll(newMajInfos);
			FileOutputStream fos = new FileOutputStream(getMajFilePath());
			majInfos.storeToXML(fos, "");
			fos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	public void migrateFavoritesFromMainDatabaseToUserDatabaseIfNeeded() {
		ArrayList<ContentValues> favorites = exportFavorisFromMainDatabase();
		// Migration runs only when the main database still holds at least one favourite. The
		// export must return a list, not null.
		if (favorites.size() >= 1) {
			importFavorisFromMainDatabase(favorites);
		}		
	}
	
	/**
	 * Créer la base de donnée CN dans le dossier externe
	 */
	public void createDataBase() {
		// f : fichier cn.sqlite
		File f = getDbPath();
		// tester si le fichier n'existe pas déjà
		if (!f.exists()) {
			try {
				// On copie le ZIP à côté du dossier externe
				File externalDir = getExternalDir();
				// The File and the name are joined as strings with no separator, so the zip lands
				// beside the directory: ".../files" becomes ".../filescn_tmp.zip".
				File zipFile = new File(externalDir + "cn_tmp.zip");
				zipFile.createNewFile();
				
				int resId = ResourceGetter.getRawResourceId(ctx, "cn");
				Resources resources = ctx.getResources();
				InputStream is = resources.openRawResource(resId);
				OutputStream os = new BufferedOutputStream(new FileOutputStream(zipFile));
				byte[] bytes = new byte[2048];
				int count;
				while ((count = is.read(bytes)) != -1) {
					os.write(bytes, 0, count);
				}
				is.close();
				os.close();
				// On unzip le fichier dans le dossier externe
				Decompressor.unzip(zipFile, externalDir);
				
				// Copier le fichier cn.json dans le dossier externe
				f = getCnInfoFilePath();
				// cn.json is rewritten only together with cn.sqlite, so both come from the same
				// bundle.
				f.createNewFile();
				
				resId = ResourceGetter.getRawResourceId(ctx, "cninfo");
				is = resources.openRawResource(resId);
				os = new BufferedOutputStream(new FileOutputStream(f));
				bytes = new byte[1024];
				while ((count = is.read(bytes)) != -1) {
					os.write(bytes, 0, count);
				}
				is.close();
				os.close();
			} catch (ZipException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} 
		}
	}
	
	/**
	 * Créer la base de donnée CN Pub dans le dossier externe
	 */
	public void createDataBasePub() {
		// f : fichier cnpub.sqlite
		File f = getDbPubPath();
		// tester si le fichier n'existe pas déjà
		if (!f.exists()) {
			try {
				// On copie le ZIP à côté du dossier externe
				File externalDir = getExternalDir();
				File zipFile = new File(externalDir + "cnpub_tmp.zip");
				zipFile.createNewFile();
				
				int resId = ResourceGetter.getRawResourceId(ctx, "cnpub");
				Resources resources = ctx.getResources();
				InputStream is = resources.openRawResource(resId);
				OutputStream os = new BufferedOutputStream(new FileOutputStream(zipFile));
				byte[] bytes = new byte[2048];
				int count;
				while ((count = is.read(bytes)) != -1) {
					os.write(bytes, 0, count);
				}
				is.close();
				os.close();
				// On unzip le fichier dans le dossier externe
				Decompressor.unzip(zipFile, externalDir);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
	}
	
	/**
	 * Créer la base de donnée CN User dans le dossier externe
	 */
	public void createDataBaseUser() {
		// f : fichier cnuser.sqlite
		File f = getDbUserPath();
		// tester si le fichier n'existe pas déjà
		if (!f.exists()) {
			try {
				// On copie le ZIP à côté du dossier externe
				File externalDir = getExternalDir();
				File zipFile = new File(externalDir + "cnuser_tmp.zip");
				zipFile.createNewFile();
				
				int resId = ResourceGetter.getRawResourceId(ctx, "cnuser");
				Resources resources = ctx.getResources();
				InputStream is = resources.openRawResource(resId);
				OutputStream os = new BufferedOutputStream(new FileOutputStream(zipFile));
				byte[] bytes = new byte[2048];
				int count;
				while ((count = is.read(bytes)) != -1) {
					os.write(bytes, 0, count);
				}
				is.close();
				os.close();
				// On unzip le fichier dans le dossier externe
				Decompressor.unzip(zipFile, externalDir);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
	}

	/**
	 * @return the cnInfoFilePath
	 */
	public static File getCnInfoFilePath() {
		return cnInfoFilePath;
	}

	/**
	 * @param cnInfoFilePath the cnInfoFilePath to set
	 */
	private static void setCnInfoFilePath(File cnInfoFilePath) {
		BDAccess.cnInfoFilePath = cnInfoFilePath;
	}

	/**
	 * @param majFilePath the majFilePath to set
	 */
	private static void setMajFilePath(File majFilePath) {
		BDAccess.majFilePath = majFilePath;
	}

	/**
	 * @return the majFilePath
	 */
	public static File getMajFilePath() {
		return majFilePath;
	}

	/**
	 * @return the dbPath
	 */
	public static File getDbPath() {
		return dbPath;
	}

	private static void setDbPath(File dbPath) {
		BDAccess.dbPath = dbPath;
	}
	
	/**
	 * @return the dbPubPath
	 */
	public static File getDbPubPath() {
		return dbPubPath;
	}

	private static void setDbPubPath(File dbPubPath) {
		BDAccess.dbPubPath = dbPubPath;
	}
	
	/**
	 * @return the dbUserPath
	 */
	public static File getDbUserPath() {
		return dbUserPath;
	}

	private static void setDbUserPath(File dbUserPath) {
		BDAccess.dbUserPath = dbUserPath;
	}
	
	/**
	 * Path of a database, if the name is not one of the known databases, return null
	 * @param name the name of the database (e.g. "CN" or "CN-Pub" or "CN-User")
	 * @return file path of the database
	 */
	public static File getDbPathWithName( String name ){
		// Only "CN", "CN-Pub" and "CN-User" are recognised, matched exactly. getLockFromDbName
		// also accepts the file names and ignores case.
		return (
				name.equals(DB_DATABASENAME)? getDbPath():
				(name.equals(DB_PUB_DATABASENAME)? getDbPubPath():
					(name.equals(DB_USER_DATABASENAME)? getDbUserPath():
						(null)))
		);
	}

	/**
	 * @return the externalDir
	 */
	public static File getExternalDir() {
		return externalDir;
	}

	/**
	 * @param externalDir the externalDir to set
	 */
	private static void setExternalDir(File externalDir) {
		BDAccess.externalDir = externalDir;
	}

	
	private static Object getObjectLockFromDbLock( DbLock lock ){
		Object object = null;
		switch(lock){
			case ALL:
				object = dbLock;
				break;
			case MAIN:
				object = dbMainLock;
				break;
			case PUB:
				object = dbPubLock;
				break;
			case USER:
				object = dbUserLock;
				break;
			case NONE:
			default:
				break;
		}
		return object;
	}
	
	private static String getFieldLockFromDbLock( DbLock lock ){
		String fieldName = null;
		switch(lock){
			case ALL:
				fieldName = "dbOpen";
				break;
			case MAIN:
				fieldName = "dbMainOpen";
				break;
			case PUB:
				fieldName = "dbPubOpen";
				break;
			case USER:
				fieldName = "dbUserOpen";
				break;
			case NONE:
			default:
				break;
		}
		return fieldName;
	}
	
	private static DbLock getLockFromDbName( String dbName ){
		return (
			dbName.equalsIgnoreCase( DB_NAME ) || dbName.equalsIgnoreCase( DB_DATABASENAME )? DbLock.MAIN:
				(dbName.equalsIgnoreCase( DB_PUB_NAME ) || dbName.equalsIgnoreCase( DB_PUB_DATABASENAME )? DbLock.PUB:
					(dbName.equalsIgnoreCase( DB_USER_NAME ) || dbName.equalsIgnoreCase( DB_USER_DATABASENAME )? DbLock.USER:
						(DbLock.NONE)))
		);
	}
	
	public static void aquireLock( String dbName ){
		aquireLock( getLockFromDbName(dbName) );
	}

	public static void aquireLock( DbLock lock ){
		Long tid = Thread.currentThread().getId();
		Log.d("LOCK", "aquiring lock "+lock+" for "+tid);
		// Locks are per thread and are not counted. A thread that already holds a lock passes
		// straight through here, and a single releaseLock frees it however many times it was
		// acquired.
		if( aquiredLocks.containsKey(tid) && aquiredLocks.get(tid).contains(lock) ){
			PBLog.d("LOCK", "already aquired lock "+lock+" for "+tid);
		}else{
			Object oLock = getObjectLockFromDbLock( lock );
			String boolField = getFieldLockFromDbLock( lock );
			// DbLock.NONE has neither a monitor nor a flag, so acquiring or releasing it does
			// nothing. Every unrecognised database name maps to NONE.
			if( oLock!=null && boolField != null ){
				synchronized( oLock ){
					Field f = null;
					try {
						// le booléen statique indique si le verrou est pris
						f = BDAccess.class.getDeclaredField(boolField);
						// The lock is taken when the static boolean named for it is set, not when
						// the monitor is held. The loop checks the flag again after every wake-up
						// because wait() can return before the flag is cleared.
						while( f.getBoolean(null) ){
							oLock.wait();
						}
						f.setBoolean(null, true);
						if( !aquiredLocks.containsKey(tid) )
							aquiredLocks.put(tid, new ArrayList<DbLock>());
						aquiredLocks.get(tid).add(lock);
						PBLog.d("LOCK", "aquired lock "+lock+" for "+tid);
					} catch (NoSuchFieldException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						// If the thread is interrupted, the flag is cleared and the lock is not
						// recorded for this thread, so the caller continues without holding it.
						if( f!=null ){
							try {
								f.setBoolean(null, false);
							} catch (IllegalArgumentException e1) {
								e1.printStackTrace();
							} catch (IllegalAccessException e1) {
								e1.printStackTrace();
							}
						}
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
			
		}
	}
	
	public static void releaseLock( String dbName ){
		releaseLock( getLockFromDbName(dbName) );
	}
	
	public static void releaseLock( DbLock lock ){

		Long tid = Thread.currentThread().getId();
		// Releasing a lock this thread does not hold does nothing. The close methods can therefore
		// be called even when the matching open failed or never ran.
		if( aquiredLocks.containsKey(tid) && aquiredLocks.get(tid).contains(lock) ){
			Object oLock = getObjectLockFromDbLock( lock );
			String boolField = getFieldLockFromDbLock( lock );
			if( oLock!=null && boolField != null ){
				synchronized( oLock ){
					Log.d("LOCK", "releasing lock "+lock+" for "+tid);
					try {
						// The woken thread cannot re-enter this monitor until the block exits, so
						// it always sees the flag below as false. Each release wakes only one
						// waiter.
						oLock.notify();
						BDAccess.class.getDeclaredField(boolField).setBoolean(null, false);
						
						aquiredLocks.get(tid).remove(lock);
						if( aquiredLocks.get(tid).size()==0 )
							aquiredLocks.remove(tid);
					} catch (NoSuchFieldException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Ouvrir la base
	 */
	public void open() {
		aquireLock( DbLock.MAIN );
		if (databaseOpen == false) {
			databaseOpen = true;
			dbOpen = true;
			// ouverture sans collateurs localisés
			try {
				// With NO_LOCALIZED_COLLATORS the file opens without needing an android_metadata
				// table.
				this.setDb (SQLiteDatabase.openDatabase( getDbPath().getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS));
			} catch ( SQLiteException e) {
				this.setDb ( null );
				e.printStackTrace();
				// On failure the connection is null and MAIN is released, so callers must check
				// getDb() before use.
				releaseLock( DbLock.MAIN );
			}
		}
	}
	
	/**
	 * Ouvrir la base
	 */
	public void openDbPub() {
		aquireLock( DbLock.PUB );
		if (databasePubOpen == false) {
			databasePubOpen = true;
			// dbOpen is also the flag behind DbLock.ALL. Setting it here makes another thread
			// asking for ALL wait until a close clears it, and any of the three close methods
			// clears it.
			dbOpen = true;
			// ouverture sans collateurs localisés
			try {
				this.setDbPub( SQLiteDatabase.openDatabase( getDbPubPath().getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS) );
			} catch ( SQLiteException e) {
				this.setDbPub ( null );
				e.printStackTrace();
				releaseLock( DbLock.PUB );
			}
		}
	}
	
	/**
	 * Ouvrir la base
	 */
	public void openDbUser() {
		aquireLock( DbLock.USER );
		if (databaseUserOpen == false) {
			databaseUserOpen = true;
			dbOpen = true;
			// ouverture sans collateurs localisés
			try {
				this.setDbUser( SQLiteDatabase.openDatabase( getDbUserPath().getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS) );
			} catch ( SQLiteException e) {
				this.setDbUser ( null );
				e.printStackTrace();
				releaseLock( DbLock.USER );
			}
		}
	}

	/**
	 * Fermer la base
	 */
	public void close() {
		// This also runs after a failed open(); releaseLock then has nothing to free.
		if (this.getDb() != null) {
			this.getDb().close();
		}
		databaseOpen = false;
		dbOpen = false;
		releaseLock( DbLock.MAIN );
	}
	
	/**
	 * Fermer la base
	 */
	public void closeDbPub() {
		if (this.getDbPub() != null) {
			this.getDbPub().close();
		}
		databasePubOpen = false;
		dbOpen = false;
		releaseLock( DbLock.PUB );
	}
	
	/**
	 * Fermer la base
	 */
	public void closeDbUser() {
		if (this.getDbUser() != null) {
			this.getDbUser().close();
		}
		databaseUserOpen = false;
		dbOpen = false;
		releaseLock( DbLock.USER );
	}

	/**
	 * Filtre SQL utilisé pour enlever les contenus qui ne sont pas dans la période de publication
	 * @param alias alias de la table
	 * @param whereAnd préfixe de la condition (WHERE, AND, ...)
	 * @return la condition SQL
	 */
	protected static String getSQLDatePublicationFilterWithAlias( String alias, String whereAnd ){
		// Text in the "yyyy-MM-dd HH:mm:ss" form sorts in date order, so the <= and > comparisons
		// against the quoted value compare dates. Locale.US keeps the digits ASCII. The time is
		// the device's local time.
		String dateAujdhui = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		// A row passes when now lies in [date_deb_pub, date_fin_pub), when it has started and has
		// no end, or when both dates are null. A row with only date_fin_pub set never passes. With
		// whereAnd "AND" and alias "l", the result begins "AND ((l.date_deb_pub <= '".
		return String.format( 
				"%1$s ((%2$s.date_deb_pub <= '%3$s' AND %2$s.date_fin_pub > '%3$s') OR (%2$s.date_deb_pub <= '%3$s' AND %2$s.date_fin_pub IS NULL) OR (%2$s.date_deb_pub IS NULL AND %2$s.date_fin_pub IS NULL))", 
				whereAnd, 
				alias, 
				dateAujdhui 
		);
	}
	
	/**
	 * Filtre SQL utilisé pour enlever les évènements terminés
	 * @param alias alias de la table
	 * @param whereAnd préfixe de la condition (WHERE, AND, ...)
	 * @return la condition SQL
	 */
	protected static String getSQLDateEvenementWithAlias( String alias, String whereAnd ){
		String dateAujdhui = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		// This is the publication rule plus events not yet started (date_debut >= now). Only
		// events that are over, or that have an end but no start, are left out.
		return String.format( 
				"%1$s ((%2$s.date_debut <= '%3$s' AND %2$s.date_fin > '%3$s') OR (%2$s.date_debut <= '%3$s' AND %2$s.date_fin IS NULL) OR (%2$s.date_debut IS NULL AND %2$s.date_fin IS NULL) OR (%2$s.date_debut >= '%3$s'))", 
				whereAnd, 
				alias, 
				dateAujdhui 
		);
	}

	/**
	 * Recuperer le nombre d'objets dans une rubrique
	 * @param idRubrique
	 * @return
	 */
	public int getNombreObjetRubrique(Integer idRubrique) {
		// Counts all objects, including non-localized ones, and passes null as the third argument.
		return this.getNombreObjetRubrique(idRubrique, false, null);
	}

	/**
	 * Recuperer le nombre d'objets dans une rubrique
	 * @param idRubrique
	 * @param excludeNonLocalized exclude non localized object in count
	 * @return
	 */
	public int getNombreObjetRubrique(Integer idRubrique, boolean excludeNonLocalized) {
		return this.getNombreObjetRubrique(idRubrique, excludeNonLocalized, null);
	}
	
}

/*
 * Gives the application its SQLite data layer. It installs the main, pub and user database files
 * from raw resources into the app's files directory and merges the update descriptor maj.xml. It
 * then answers read queries for places, events, visits, categories, criteria, media, games, ads,
 * programmes, users and favourites. Most reads run on the main connection; a query that filters on
 * user restrictions or favourites attaches the user file under the alias user for that one query
 * and detaches it in a finally block. Access across threads goes through a per-database lock that
 * pairs a static monitor with a static boolean flag and records, per thread id, which locks each
 * thread holds. Callers open the connection they need first and close it afterwards, because each
 * close releases the matching lock.
 */
package com.pelverex.cn;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import com.fenlador.commons.CommonUtils;
import com.fenlador.commons.Decompressor;
import com.pelverex.cn.game.Game;
import com.pelverex.cn.game.GameErrorsImages;
import com.pelverex.cn.game.GameItinerary;
import com.pelverex.cn.game.GameOrderImages;
import com.pelverex.cn.game.GamePuzzle;
import com.pelverex.cn.game.GameQCM;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.zip.ZipException;

/**
 * Classe permettant l'accès et la gestion de la base de données SQLite.
 *
 * Reads the main database, attaching the user database under the alias "user" for each query that
 * needs favourites or restrictions, and holds the matching DbLock while it is attached.
 */
public class BDAccess {
	
	public static final int DB_VERSION = 1;
	/** Base de données locale */
	private static final String DB_NAME = "cn.sqlite";
	
	public static final String DB_NOTIFICATION_FAVORITES_MODIFIED = "dbNotificationFavoritesModified";
	
	public static final String KEY_DB_NOTIFICATION = "dbNotification";
	/**
	 * Logical name of the main file. getDbPathWithName maps it to cn.sqlite, and getLockFromDbName
	 * maps it to DbLock.MAIN, matching case-insensitively there.
	 */
	private static final String DB_DATABASENAME = "CN";

	/** Base de données locale - base de données des contenus publics (sans données liées à l'utilisateur) */
	private static final String DB_PUB_NAME = "cnpub.sqlite";
	
	/**
	 * Logical name of the pub file. getDbPathWithName maps it to cnpub.sqlite, and
	 * getLockFromDbName maps it to DbLock.PUB.
	 */
	private static final String DB_PUB_DATABASENAME = "CN-Pub";

	/** Base de données locale - base de données des contenus personnels de l'utilisateur */
	private static final String DB_USER_NAME = "cnuser.sqlite";
	
	/**
	 * Logical name of the user file. getDbPathWithName maps it to cnuser.sqlite, and
	 * getLockFromDbName maps it to DbLock.USER.
	 */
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

	private static final String SQL_LIST_IDS_SEPARATOR = "','";

	/*
	 * Variables globales
	 */
	/**
	 * Chaine utilisée pour filtrer les élément par type, de type lieu.
	 */
	public static String GET_LIBELLE_TYPE_OBJET_LIEU = "lieu";
	/**
	 * Chaine utilisée pour filtrer les élément par type, de type événement.
	 */
	public static String GET_LIBELLE_TYPE_OBJET_EVENEMENT = "evenement";
	/**
	 * Chaine utilisée pour filtrer les élément par type, de type visite.
	 */
	public static String GET_LIBELLE_TYPE_OBJET_VISITE = "visite";
	/**
	 * Chaine utilisée pour filtrer les élément par type, de type étape.
	 */
	public static String GET_LIBELLE_TYPE_OBJET_ETAPE = "etape";

	/**
	 * Chemin des fichiers (cn, maj, ...)
	 */
	private static File externalDir = null;
	/**
	 * Like externalDir, each path is static. The first constructor call that finds it null sets
	 * it, and every later instance shares it. Each static getter returns null until one BDAccess
	 * has been built.
	 */
	private static File dbPath = null;
	private static File dbPubPath = null;
	private static File dbUserPath = null;
	private static File majFilePath = null;
	private static File cnInfoFilePath = null;

	// lock des ressources (accès à la base de donnée)
	public static boolean dbOpen = false;
	/**
	 * There is one flag per DbLock value: dbOpen for ALL, then MAIN, PUB and USER. aquireLock and
	 * releaseLock find these flags by field name through reflection, so a renamed field silently
	 * disables its lock. open, openDbPub and openDbUser also set dbOpen directly, and every close
	 * clears it.
	 */
	public static boolean dbMainOpen = false;
	public static boolean dbPubOpen = false;
	public static boolean dbUserOpen = false;
	/**
	 * NONE maps to neither a monitor nor a flag, so acquiring or releasing it does nothing.
	 * getLockFromDbName returns NONE for any name it does not recognise.
	 */
	public enum DbLock { NONE, ALL, MAIN, PUB, USER };
	/**
	 * Maps a thread id to the locks that thread currently holds. aquireLock reads it so a thread
	 * never waits on a flag it set itself, and releaseLock reads it so only the holder can clear a
	 * flag. It is guarded by its own monitor, and an entry is removed once its list is empty.
	 */
	private static final HashMap<Long,ArrayList<DbLock>> aquiredLocks = new HashMap<Long,ArrayList<DbLock>>();
	/**
	 * Each DbLock has its own monitor, so a thread waiting for one database does not block threads
	 * working on another.
	 */
	private static final Object dbLock = new Object();
	private static final Object dbMainLock = new Object();
	private static final Object dbUserLock = new Object();
	private static final Object dbPubLock = new Object();
	
	/**
	 * SQLite Database
	 * Three connections are held: main, ads and user. Favoris exists in both the main and the user
	 * database with different columns. In the main one it is id_objet, id_type_objet,
	 * id_objet_full and ordre_favoris; in the user one it is id_objet, id_utilisateur and ordre.
	 */
	private SQLiteDatabase db = null;
	/**
	 * Connection to cnpub.sqlite, kept between openDbPub and closeDbPub. getPublicites and
	 * getPublicitePourEspace read it.
	 */
	private SQLiteDatabase dbPub = null;
	/**
	 * Connection to cnuser.sqlite, kept between openDbUser and closeDbUser. The favourite, user
	 * and programme methods use it directly, so openDbUser must have run before they are called.
	 */
	private SQLiteDatabase dbUser = null;
	
	/**
	 * Indique si la connexion a la base est ouverte
	 */
	private boolean databaseOpen = false;
	/**
	 * These per-instance flags make a repeated openDbPub or openDbUser reuse the current
	 * connection. The matching close resets them to false.
	 */
	private boolean databasePubOpen = false;
	private boolean databaseUserOpen = false;
	private final Context ctx;
	
	/**
	 * When true, remplirListeProgrammesForQuery skips every programme whose isSystem() is true.
	 * This affects the lists built from it and the lookups by id or code.
	 */
	private boolean excludeSystemPrograms = true;
	
	/**
	 * Optional task polled inside long cursor loops. Once it reports isCancelled, those loops
	 * throw OperationCanceledException internally and discard what they had collected.
	 */
	private AsyncTask<?, ?, ?> attachedTask = null;

	/**
	 * Keeps only the application context, so an instance built from an activity does not hold on
	 * to that activity. On first use it picks the root directory and derives every file path from
	 * it.
	 */
	public BDAccess(Context ctx) {
		super();
		this.ctx = ctx.getApplicationContext();

		if (getExternalDir() == null) {
			// répertoire racine des fichiers du programme.
			File f = null;
			try {
				f = ctx.getExternalFilesDir(null);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// getExternalFilesDir returns null when shared storage is unavailable, and a thrown
			// exception also leaves f null. In both cases the internal files directory becomes the
			// root for every database file.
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
	 * Closes the three connections when the instance is collected. The lock releases inside each
	 * close act only on locks recorded for the current thread.
	 */
	@Override
	protected void finalize() throws Throwable {
		// On ferme les connexions BDs
		this.close();
		this.closeDbPub();
		this.closeDbUser();
		super.finalize();
	}

	/**
	 * Decides whether cn.sqlite must be rebuilt from the bundle and carries the user's favourites
	 * across a rebuild. It then makes sure the pub and user files exist and moves any favourites
	 * still in the main file to the user file. MAIN is held for the whole sequence.
	 */
	public void updateDataBaseIfNeeded()  {
		// Mise à jour ?
		boolean importFavoris = false;
		boolean updateOK;
		// Holding MAIN keeps other threads from opening cn.sqlite while it is deleted and
		// replaced.
		aquireLock( DbLock.MAIN );
		// An existing maj.xml means an earlier install, so favourites are saved first. The rebuild
		// runs when no FULL date is stored, or when the stored FULL date is earlier than the one
		// in the bundled maj.xml. It is skipped when the bundled file has no FULL date or the
		// stored date is the same or newer. With no maj.xml at all it always runs.
		if (getMajFilePath().exists()) {
			importFavoris = true;
			Date dateLastUpdate = UpdateManager.getLastUpdateDateForUpdateCodeAndId(
					ctx, UpdateManager.CNUpdateCode.FULL, "");
			
			if( dateLastUpdate != null ){
				InputStream bundleMajFile= ctx.getResources().openRawResource(R.raw.maj);
				Date dateLastUpdateBundle = UpdateManager.getLastUpdateDateForUpdateCodeAndId( 
						ctx, UpdateManager.CNUpdateCode.FULL, "", bundleMajFile);
				if( dateLastUpdateBundle!=null ){
					// Only a strictly earlier stored date triggers a rebuild, so equal dates keep
					// the current file.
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
			if (importFavoris) {
				// exporter les favoris vers un format intermédiaire (indépendant des versions)
				this.open();
				favoris = exportFavoris();
				this.close();
				aquireLock( DbLock.MAIN );
			}
			
			// on fait la mise à jour
			getDbPath().delete();
			
			// installer le fichier de maj du bundle s'il n'existe pas encore, puis le fusionner
			if (!getMajFilePath().exists()) {
				// On a first install there is no maj.xml yet, so the bundled one is copied before
				// the merge.
				installMajFile();
			}
			// Merging right after a fresh install merges the bundled file with itself. An older
			// maj.xml instead loses the keys the bundle controls and takes the bundle's values for
			// them.
			upgradeMajFile();
			// createDataBase unpacks only when cn.sqlite is missing, so it relies on the delete
			// above having removed the old file.
			createDataBase();
			
			// récupérer les favoris avec leur identifiants de la base interne
			if( importFavoris && favoris!=null ){
				// Favourites are written back with their old identifiers, and importFavoris then
				// removes rows whose object is no longer in the new Objets table. open and close
				// again release MAIN, which is taken back on the next line.
				this.open();
				importFavoris( favoris );
				this.close();
				aquireLock( DbLock.MAIN );
			}
		}
		
		// PUB and USER are each held only around their own file creation, nested inside MAIN. This
		// follows the MAIN-then-other order used by the query methods.
		aquireLock( DbLock.PUB );
		createDataBasePub();
		releaseLock( DbLock.PUB );
		
		aquireLock( DbLock.USER );
		createDataBaseUser();
		releaseLock( DbLock.USER );
		
		// Migrer les favoris de la BD cn.sqlite vers la BD cnuser.sqlite si nécessaire
		migrateFavoritesFromMainDatabaseToUserDatabaseIfNeeded();
		
		// MAIN is released last, after the favourites migration, which opens cn.sqlite on its own
		// connection.
		releaseLock( DbLock.MAIN );
	}
	
	/**
	 * Copies the bundled maj.xml over the external one in 1 KB chunks. An I/O error is printed,
	 * and any bytes already written stay in the file.
	 */
	public void installMajFile(){
		// ouvrir le fichier (raw)
		// copier dans le dossier externe à la place du fichier maj.xml
		try {
			InputStream is = ctx.getResources().openRawResource(R.raw.maj);
			OutputStream os = new BufferedOutputStream(new FileOutputStream(getMajFilePath()));
			byte[] bytes = new byte[1024];
			int count;
			// read returns -1 at end of stream and may return fewer bytes than the buffer holds,
			// so only count bytes are written each time.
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
			// The keys are copied to an array first, because removing from the Properties while
			// iterating its live key set would throw ConcurrentModificationException.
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
			// putAll overwrites matching keys, so the bundle's values win, while keys that exist
			// only in the external file survive the merge.
			majInfos.putAll(newMajInfos);
			FileOutputStream fos = new FileOutputStream(getMajFilePath());
			// storeToXML rewrites the whole file. Any failure in the method, including a missing
			// maj.xml, is printed and leaves the file as it was before the failing step.
			majInfos.storeToXML(fos, "");
			fos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Moves favourites that still sit in the main file's Favoris table into the user file, tagged
	 * with the current user id. It uses connections of its own rather than db or dbUser.
	 */
	public void migrateFavoritesFromMainDatabaseToUserDatabaseIfNeeded() {
		ArrayList<ContentValues> favorites = exportFavorisFromMainDatabase();
		// An empty main Favoris table means there is nothing to move, so the main file is not
		// touched.
		if (favorites.size() >= 1) {
			importFavorisFromMainDatabase(favorites);
			// Once copied they leave the main database, so the next start does not copy them again.
			SQLiteDatabase mainDB = SQLiteDatabase.openDatabase(getDbPath().getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			mainDB.delete("Favoris", null, null);
			mainDB.close();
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
			// Runs only when cn.sqlite is missing. It copies the raw resource cn to a temporary
			// zip, unpacks it into the external directory, then writes the raw resource cninfo as
			// cn.json.
			try {
				// On copie le ZIP à côté du dossier externe
				File externalDir = getExternalDir();
				File zipFile = new File(externalDir + "cn_tmp.zip");
				zipFile.createNewFile();
				
				// The resource id is looked up by name at run time, so the raw file has to keep
				// the name cn.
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
				// cn.json is written only in the same pass that unpacks a missing cn.sqlite, so
				// both always come from the same bundle.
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
			// Follows the same steps as createDataBase for the raw resource cnpub, without writing
			// an info file. Any exception is printed and ignored.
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
			// Follows the same steps as createDataBase for the raw resource cnuser. Any exception
			// is printed and ignored, so a failed unpack leaves no user file.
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
		// Matches the logical names exactly and with case, so "CN-Pub" gives the pub file and
		// "cn-pub" gives null. Unlike getLockFromDbName, file names such as cn.sqlite are not
		// accepted here.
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

	
	/**
	 * Returns the monitor that guards one database's flag. NONE gives null, which makes aquireLock
	 * and releaseLock skip all work.
	 */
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
	
	/**
	 * The returned text must match the name of one of the static boolean fields exactly, because
	 * callers resolve it with getDeclaredField.
	 */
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
	
	/**
	 * Matches case-insensitively on either the file name or the logical name, so "CN.SQLITE" and
	 * "cn" both give MAIN. Any other name gives NONE, which locks nothing.
	 */
	private static DbLock getLockFromDbName( String dbName ){
		return (
			dbName.equalsIgnoreCase( DB_NAME ) || dbName.equalsIgnoreCase( DB_DATABASENAME )? DbLock.MAIN:
				(dbName.equalsIgnoreCase( DB_PUB_NAME ) || dbName.equalsIgnoreCase( DB_PUB_DATABASENAME )? DbLock.PUB:
					(dbName.equalsIgnoreCase( DB_USER_NAME ) || dbName.equalsIgnoreCase( DB_USER_DATABASENAME )? DbLock.USER:
						(DbLock.NONE)))
		);
	}
	
	/**
	 * A thread id with no entry holds nothing. The read happens under the map's own monitor,
	 * separately from the per-database monitors.
	 */
	private static boolean holdsLock( Long tid, DbLock lock ){
		synchronized( aquiredLocks ){
			return aquiredLocks.containsKey(tid) && aquiredLocks.get(tid).contains(lock);
		}
	}

	/**
	 * Convenience form for callers that only know a database or file name. An unknown name
	 * resolves to NONE, so nothing is acquired.
	 */
	public static void aquireLock( String dbName ){
		aquireLock( getLockFromDbName(dbName) );
	}

	/**
	 * Blocks until the database's flag is false, then sets the flag and records the lock for this
	 * thread. Locks are not counted: acquiring a lock the thread already holds returns at once,
	 * and one releaseLock frees it no matter how many acquires came before.
	 */
	public static void aquireLock( DbLock lock ){
		Long tid = Thread.currentThread().getId();
		Log.d("LOCK", "aquiring lock "+lock+" for "+tid);
		// Without this check by thread id, a thread re-entering would wait forever on a flag it
		// set itself.
		if( holdsLock(tid, lock) ){
			PBLog.d("LOCK", "already aquired lock "+lock+" for "+tid);
		}else{
			Object oLock = getObjectLockFromDbLock( lock );
			String boolField = getFieldLockFromDbLock( lock );
			if( oLock!=null && boolField != null ){
				// wait() must be called while holding this monitor. wait() gives the monitor up,
				// so releaseLock can enter, clear the flag and notify.
				synchronized( oLock ){
					Field f = null;
					try {
						// le booléen statique indique si le verrou est pris
						f = BDAccess.class.getDeclaredField(boolField);
						// The flag is checked in a loop rather than once, because a woken thread
						// may find it already taken again by another waiter, and wait() can also
						// return spuriously.
						while( f.getBoolean(null) ){
							oLock.wait();
						}
						// The flag and the per-thread record are both updated while this monitor
						// is held, so another acquirer cannot slip in between them.
						f.setBoolean(null, true);
						synchronized( aquiredLocks ){
							if( !aquiredLocks.containsKey(tid) )
								aquiredLocks.put(tid, new ArrayList<DbLock>());
							aquiredLocks.get(tid).add(lock);
						}
						PBLog.d("LOCK", "aquired lock "+lock+" for "+tid);
					} catch (NoSuchFieldException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						// If the thread is interrupted, the flag is left to the thread holding it and
						// the lock is not recorded for this thread, so the caller continues without
						// holding it.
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
	
	/**
	 * Does nothing unless the calling thread has this lock recorded. A thread therefore cannot
	 * clear another thread's flag, and a second release by the holder is a no-op.
	 */
	public static void releaseLock( DbLock lock ){

		Long tid = Thread.currentThread().getId();
		if( holdsLock(tid, lock) ){
			Object oLock = getObjectLockFromDbLock( lock );
			String boolField = getFieldLockFromDbLock( lock );
			if( oLock!=null && boolField != null ){
				synchronized( oLock ){
					Log.d("LOCK", "releasing lock "+lock+" for "+tid);
					try {
						// notify wakes one waiter, and that waiter resumes only after this block
						// leaves the monitor. By then the flag is already false.
						oLock.notify();
						BDAccess.class.getDeclaredField(boolField).setBoolean(null, false);
						
						synchronized( aquiredLocks ){
							// Removes one occurrence of the lock and drops the thread's entry once
							// its list is empty, so the map only holds threads that currently hold
							// a lock.
							aquiredLocks.get(tid).remove(lock);
							if( aquiredLocks.get(tid).size()==0 )
								aquiredLocks.remove(tid);
						}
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
		// MAIN stays held after a successful open until close() releases it. If opening fails,
		// MAIN is released at once and getDb() returns null.
		aquireLock( DbLock.MAIN );
		// A second open on the same instance reuses the connection. databaseOpen is set before the
		// attempt and stays true after a failure, so open() tries again only after close() has
		// reset it.
		if (databaseOpen == false) {
			databaseOpen = true;
			dbOpen = true;
			// ouverture sans collateurs localisés
			try {
				// NO_LOCALIZED_COLLATORS opens the file without setting up Android's locale
				// collation. The flags also lack CREATE_IF_NECESSARY, so a missing file throws
				// here instead of creating an empty database.
				this.setDb (SQLiteDatabase.openDatabase( getDbPath().getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS));
			} catch ( SQLiteException e) {
				this.setDb ( null );
				e.printStackTrace();
				releaseLock( DbLock.MAIN );
			}
		}
	}
	
	/**
	 * Ouvrir la base
	 */
	public void openDbPub() {
		// Follows the same pattern as open() for the pub file under the PUB lock. It also sets the
		// shared dbOpen flag, which makes any later aquireLock(ALL) wait until a close clears that
		// flag.
		aquireLock( DbLock.PUB );
		if (databasePubOpen == false) {
			databasePubOpen = true;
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
		// Follows the same pattern as open() for the user file under the USER lock. Methods that
		// attach the user file to the main connection may close this connection first and clear
		// databaseUserOpen, so a later call here reopens it.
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
		// Closes the main connection if there is one, clears both flags and releases MAIN for this
		// thread. getDb() keeps returning the closed object until the next open.
		if (this.getDb() != null) {
			this.getDb().close();
		}
		databaseOpen = false;
		// Clears the shared dbOpen flag even if the pub or user connection is still open.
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
		// The dates are compared as text. This gives chronological order because both sides use
		// the zero-padded yyyy-MM-dd HH:mm:ss form, and Locale.US keeps the digits ASCII.
		String dateAujdhui = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		// Keeps rows whose publication window contains now: started and not yet ended, started
		// with no end, or with neither bound set. A row with only an end date is dropped. With
		// alias o and prefix AND the result starts with "AND ((o.date_deb_pub <= '…' AND
		// o.date_fin_pub > '…') OR …".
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
		// Built the same way as the publication filter on date_debut and date_fin, with a fourth
		// branch that also keeps rows starting now or later. Only periods that have already ended,
		// or that have an end but no start, are dropped.
		String dateAujdhui = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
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
		return this.getNombreObjetRubrique(idRubrique, false, null);
	}

	/**
	 * Recuperer le nombre d'objets dans une rubrique
	 * @param idRubrique
	 * @param excludeNonLocalized exclude non localized object in count
	 * @return
	 */
	public int getNombreObjetRubrique(Integer idRubrique, boolean excludeNonLocalized) {
		// The boolean is passed on as the geocode flag, which drops objects whose latitude and
		// longitude are both exactly 0.
		return this.getNombreObjetRubrique(idRubrique, excludeNonLocalized, null);
	}

	/**
	 * Counts distinct published objects with etape 0 in one category, or in every category when
	 * idRubrique is 0 or negative. A null id throws IllegalArgumentException, and the main
	 * connection must be open.
	 */
	public int getNombreObjetRubrique(Integer idRubrique,boolean geocode,String recherche_mc)
	{
		int ret = 0;
		
		if (idRubrique==null) throw new IllegalArgumentException("idRubrique must not to be null.");
		
		String dateAujdhui = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US).format(new Date());
		
		String requete = "SELECT COUNT(DISTINCT(lor.id_objet)) as count,lor.id_rub FROM lien_Objets_Rubriques lor JOIN Rubriques r ON lor.id_rub = r.id_rub";
		requete += " JOIN Objets o ON o.id_objet=lor.id_objet ";		
		// This text joins the ON clause of the inner join with Objets, so it still removes every
		// object at exactly (0, 0).
		if (geocode) requete += " AND NOT (o.lat_objet==o.lgt_objet AND o.lgt_objet == 0) ";
		requete += "LEFT JOIN Evenements e ON e.id_objet = o.id_objet WHERE o.etape=0 ";	
		// A non-positive id adds no category condition, so 0 counts over all categories.
		requete += idRubrique.intValue()>0 ? " AND lor.id_rub="+idRubrique.toString() : "";	
		requete += " AND ((o.date_deb_pub <= '"+dateAujdhui+"' AND o.date_fin_pub > '"+dateAujdhui+"')"; // les évènements ou objets en cours
		requete += 	" OR (o.date_deb_pub <= '"+dateAujdhui+"' AND o.date_fin_pub IS NULL)"; // les objets dont les évèmenements sont terminés mais qui ont une exposition en cours
		requete += 	" OR (o.date_deb_pub IS NULL AND o.date_fin_pub IS NULL)) ";// les lieux
		
		if (recherche_mc != null)
		{		
			// Words shorter than 3 characters are dropped, and each kept word must follow a comma
			// inside o.mc. For example, "chateau de fort" gives o.mc LIKE '%,chateau%' OR o.mc
			// LIKE '%,fort%', while "de" is ignored.
			ArrayList<String> mcList = extractWordsInSentence(recherche_mc, 3);
			if (mcList.size() > 0)
			{
				requete += " AND (";
				String orString = "";
				for (String mc : mcList)
				{
					// les apostrophes sont doublées pour rester dans la chaîne SQL
					requete += orString+" o.mc LIKE '%,"+mc.replace("'", "''")+"%'";
					orString = " OR ";					
				}
				requete += ")";	
			}		
		}
		
		// A COUNT with no GROUP BY returns exactly one row, so ret is the count itself, or 0 when
		// nothing matches.
		Cursor cur = getDb().rawQuery(requete, null);
		
		if (cur.moveToFirst())
		{
			ret = cur.getInt(0);
		}
		
		cur.close();
		
		return ret;
	}
	
	/**
	 * Recuperer les nombre d'objet pour chaque rubrique
	 */
	private void fillObjectsCountForListeRubrique(Map<Integer, Rubrique> listeRubrique)
	{
		// Sets nbObjets on each category in the map from a single query grouped by category. A
		// category with no counted objects keeps whatever count it already had. The main
		// connection must be open.
		String dateAujdhui = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US).format(new Date());
		// Today at midnight, used to keep display periods that start and end at that exact
		// instant.
		String dateAujdhuiZero = new SimpleDateFormat("yyyy-MM-dd 00:00:00",Locale.US).format(new Date());
		
		String[] colonnes = new String[2];
		colonnes[0] = "COUNT(DISTINCT(lor.id_objet)) as count";
		colonnes[1] = "lor.id_rub";

		String table = " lien_Objets_Rubriques lor LEFT JOIN Affichage_EVMT a ON lor.id_objet = a.id_objet JOIN Rubriques r ON lor.id_rub = r.id_rub JOIN Objets o ON o.id_objet=lor.id_objet ";
		// An object counts when it has no Affichage_EVMT row, when its category's tri_rub is
		// DDESC, when one of its display periods ends now or later, or when a period starts and
		// ends at today's midnight. It must also be published and linked with a positive category
		// id.
		String filtre = String.format(" %s AND (a.id_objet IS NULL OR r.tri_rub = 'DDESC' OR a.date_fin >= '%s' OR (a.date_fin = a.date_debut AND a.date_fin = '%s')) AND lor.id_rub>0 AND lor.id_objet !='' AND lor.rowid>0 ", getSQLDatePublicationFilterWithAlias("o",""), dateAujdhui, dateAujdhuiZero);
		String group_by = " lor.id_rub ";

		String tmpTableQuery ="";
		int currentUserId = 0;
		// Restriction filtering applies only when the CNUtilisateursActif resource flag is on.
		// Otherwise every published object counts.
		if (ResourceGetter.getBoolean(ctx, "CNUtilisateursActif"))
		{
			// Direct restrictions are Restrictions rows with type_element 3 matched on the object
			// id. A logged-in user keeps objects restricted to one of their programmes, listed in
			// lienProgUser, and anyone else keeps only unrestricted objects.
			table += String.format( " LEFT JOIN user.Restrictions res ON lor.id_objet = res.id_element AND res.type_element=%d ",3);
			if (UserManager.getInstance(ctx).isLoggedIn())
			{
				currentUserId = UserManager.getInstance(ctx).getCurrentUserId();
				// lienProgUser is a temporary table that is built below, after the user file is
				// attached, because its query reads the user file's tables.
				filtre += String.format(" AND (res.id_element IS NULL OR (lor.id_objet = res.id_element AND res.id_programme IN (SELECT id_programme FROM lienProgUser))) ");			
			}
			else
				filtre += " AND res.id_element IS NULL ";
			
			//on doit aussi tenir compte des objets qui sont dans une rubrique qui est interdite. Pour gerer cela, on peut utiliser une table temporaire, sinon creer une vue n'est pas possible car les tables venant de différentes bases de données n'est pas supporté.
			tmpTableQuery = String.format(Locale.US,"CREATE TEMPORARY TABLE IF NOT EXISTS res_objets AS SELECT lor.id_objet as id_element,%d as type_element,res.id_programme FROM main.lien_Objets_Rubriques lor JOIN user.Restrictions res ON res.type_element=%d AND lor.id_rub=res.id_element ",3,5);
			// Category restrictions are Restrictions rows with type_element 5 matched on category
			// ids. res_objets copies them onto every object of that category as if they were type
			// 3, and then filters them like direct restrictions.
			table += String.format(" LEFT JOIN res_objets res1 ON lor.id_objet = res1.id_element AND res1.type_element=%d ",3);
			if (UserManager.getInstance(ctx).isLoggedIn())
			{
				currentUserId = UserManager.getInstance(ctx).getCurrentUserId();
				filtre += String.format(" AND (res1.id_element IS NULL OR (lor.id_objet = res1.id_element AND res1.id_programme IN (SELECT id_programme FROM lienProgUser))) ");
			}
			else
				filtre += " AND res1.id_element IS NULL ";
		}
		
		// USER is taken before ATTACH and released in the outer finally, after the inner finally
		// has detached the file. The user alias is therefore never attached without the lock.
		aquireLock(DbLock.USER);
		try {
		getDb().execSQL(String.format("ATTACH DATABASE '%s' AS user",getDbUserPath().getAbsolutePath()));
		try {
		
		Log.d("BENCH",""+new Date().getTime());
		
		if (tmpTableQuery.length()>0)
		{
			//on doit la remplir aprèc avoir attaché la base de données user
			if (currentUserId>0)
			{
				// lienProgUser is dropped and rebuilt on each call, so it reflects the current
				// user's programmes at this moment.
				getDb().execSQL("DROP TABLE IF EXISTS temp.lienProgUser");
				getDb().execSQL("CREATE TEMPORARY TABLE lienProgUser AS "+getSQLProgrammeFilterForUtilisateur(currentUserId));
			}
			// IF NOT EXISTS keeps a res_objets table already present in this connection's
			// temporary schema. It is therefore built once per main connection and not refreshed
			// on later calls.
			getDb().execSQL(tmpTableQuery);	
		}
		
		// Grouped by category id: column 0 holds the distinct object count and column 1 the
		// category id.
		Cursor cur = getDb().query(table, colonnes, filtre, null, group_by, null, null);			

		
		if (cur.moveToFirst())
		{
			while (!cur.isAfterLast())
			{
				// An id_rub that is not a key of listeRubrique is skipped.
				Rubrique rubrique = listeRubrique.get(cur.getInt(1));
				if (rubrique != null)
					rubrique.setNbObjets(cur.getInt(0));
				cur.moveToNext();				
			}					
		}
		
		cur.close();

		Log.d("BENCH",""+new Date().getTime());

		} finally {
		getDb().execSQL("DETACH DATABASE user");
		}
		} finally {
		releaseLock(DbLock.USER);
		}

	}
	
	/**
	 * Vérifie si l'objet est bien inclus dans la rubrique demandée
	 * 
	 * @return Vrai si l'objet est bien inclu dans la rubrique false sinon.
	 */
	public boolean isObjectInRubrique(String idObjet,String idRubrique)
	{
		// Both ids are bound as arguments. Any query error is swallowed, and the method then
		// answers false.
		String requete = "SELECT COUNT(id_objet) as nb FROM lien_Objets_Rubriques WHERE id_objet=? AND id_rub=?";

		Cursor cur = null;
		int count = 0;
		try
		{
			cur = getDb().rawQuery(requete, new String[] { idObjet, idRubrique });
			if(cur.moveToFirst())
			{
				count = cur.getInt(0);
			}
			else
			{
				count = 0;
			}
			cur.close();
		}
		catch(Exception e)
		{
		}
		finally
		{
			if(cur != null && !cur.isClosed())
			{
				cur.close();
			}
		}
		
		return (count > 0) ? true : false;
		
	}
	
	/**
	 * Chooses the loader from the first four characters of the id and parses the number after the
	 * fifth. For example, "LIEU-0000000042" loads place 42. Any other prefix throws
	 * IllegalArgumentException, and a null id returns null.
	 */
	public Objet getObjetByID(String idObjet)
	{
		Objet objetLie = null;
		
		if (idObjet==null) return objetLie;

		// An id shorter than four characters throws StringIndexOutOfBoundsException here, before
		// the prefix check.
		String type = idObjet.substring(0, 4);
		if (type.equals("LIEU"))
			objetLie = getLieuByID(Integer.parseInt(idObjet.substring(5)));
		else if (type.equals("EVMT"))
			objetLie = getEvenementByID(Integer.parseInt(idObjet.substring(5)));
		else if (type.equals("VISI"))
			objetLie = getVisiteByID(Integer.parseInt(idObjet.substring(5)));
		else
			throw new IllegalArgumentException("idObjet n'est pas conforme (idObjet="+idObjet+").");
		
		if (objetLie!=null)
		{
			// Every loaded object is given a new, empty list of programme ids.
			List<String> listeIdsProgrammes = new ArrayList<String>();
			objetLie.setListeIdsProgrammes(listeIdsProgrammes);
		}
		
		return objetLie;
	}
	
	/**
	 * True when Objets has a row with exactly this id. A query error returns false.
	 */
	public boolean existeObjet(String idObjet)
	{
		String requete = "SELECT COUNT(*) FROM Objets WHERE id_objet = ?";
		Cursor cur = null;
		boolean resultat = false;
		try
		{
			cur = getDb().rawQuery(requete, new String[] { idObjet });
			cur.moveToFirst();
			resultat = (cur.getInt(0) != 0) ? true : false;
			cur.close();
		}
		catch(Exception e)
		{
			return resultat;
		}
		finally
		{
			if(cur != null && !cur.isClosed())
			{
				cur.close();
			}
			
		}
		return resultat;
		
	}
	
	/**
	 * Return null if task is cancelled before it ends.
	 */
	public List<String> getListIdsRestreints()
	{
		// Equivalent to getListIdsRestreints(false), so a list already cached by CnCore is
		// returned without querying.
		return this.getListIdsRestreints(false);
	}
	
	/**
	 * Returns the object ids the current user may not see. These are objects restricted directly
	 * or through a restricted category whose programme is not one of the user's active programmes;
	 * an anonymous user gets every restricted id. The list is empty when CNUtilisateursActif is
	 * off, and null when the attached task is cancelled during the read.
	 */
	public List<String> getListIdsRestreints(boolean forceRecalculate)
	{
		List<String> listeIdsRestreints = null;
		//on voit si on a pas déjà calculé les ids objets à bloquer
		try
		{
			// The cached list is read unless a recalculation is forced. A failure while reading it
			// is printed and the list is recomputed. The computed list is not written back to the
			// cache here.
			if (!forceRecalculate)
				listeIdsRestreints = CnCore.getInstance(ctx).getListeIdsRestreints();
			if (listeIdsRestreints!=null) return listeIdsRestreints;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		listeIdsRestreints = new ArrayList<String>();
		Date d0 = new Date();
		try
		{
			// With user support off, the empty list created above is returned as is.
			if (ResourceGetter.getBoolean(ctx, "CNUtilisateursActif"))
			{
				String sqlSelect = "SELECT DISTINCT(o.id_objet) AS id_objet FROM Objets o";
				String sqlFrom = "";
				String sqlWhere = "";
				
				//on récupère tous les objets qui sont restreints et qui n'ont pas de programmes parmi ceux de l'utilisateur
				int currentUserId = UserManager.getInstance(ctx).getCurrentUserId();
				sqlFrom += String.format(" LEFT JOIN user.Restrictions res ON o.id_objet = res.id_element AND res.type_element = %d ", 3);
				
				if (UserManager.getInstance(ctx).isLoggedIn())
				{
					// For a logged-in user, a direct restriction blocks the object when its
					// programme is not in the user's currently active programmes, as computed by
					// getSQLProgrammeFilterForUtilisateur.
					sqlWhere += String.format(" WHERE (res.id_element IS NOT NULL AND (o.id_objet = res.id_element AND res.id_programme NOT IN (%s))) ", getSQLProgrammeFilterForUtilisateur(currentUserId));
				}
				else
					sqlWhere += " WHERE res.id_element IS NOT NULL ";
								
				//on doit aussi tenir compte des objets qui sont dans une rubrique qui est interdite.
				//Pour gerer cela, on peut utiliser une table temporaire, sinon creer une vue n'est pas possible car les tables venant de différentes bases de données n'est pas supporté.
				String tmpTableQuery = String.format(Locale.US,"CREATE TEMPORARY TABLE IF NOT EXISTS res_objets AS SELECT lor.id_objet as id_element,%d as type_element,res.id_programme FROM main.lien_Objets_Rubriques lor JOIN user.Restrictions res ON res.type_element=%d AND lor.id_rub=res.id_element",3,5);
				// Category restrictions reach their objects through res_objets. That table joins
				// main.lien_Objets_Rubriques with the user file's Restrictions, so it can only be
				// created once the file is attached.
				sqlFrom += String.format(" LEFT JOIN res_objets res1 ON o.id_objet = res1.id_element AND res1.type_element=%d ",3);
				if (UserManager.getInstance(ctx).isLoggedIn())
				{
					sqlWhere += String.format(" OR (res1.id_element IS NOT NULL AND (o.id_objet = res1.id_element AND res1.id_programme NOT IN (%s))) ", getSQLProgrammeFilterForUtilisateur(currentUserId));
				}
				else
					sqlWhere += " OR res1.id_element IS NOT NULL";
				
				String sqlRestr = String.format("%s %s %s",sqlSelect,sqlFrom,sqlWhere);
				
				Cursor cursor  = null;
				
				// This method uses the db field directly, so the main connection must be open
				// before calling it.
				aquireLock(DbLock.USER);
				
				try
				{
					
					db.execSQL(String.format("ATTACH `%s` as user",getDbUserPath().getAbsolutePath()));

					if (tmpTableQuery!=null) db.execSQL(tmpTableQuery);
					
					cursor = db.rawQuery(sqlRestr, null);
					while (cursor.moveToNext())
					{
						//on annule la requete si la tache courant a été annulée
						if (this.getAttachedTask()!=null&&this.getAttachedTask().isCancelled()==true)
						{
							cursor.close();
							throw new OperationCanceledException();						
						}
						listeIdsRestreints.add(cursor.getString(0));				
					}
					
					cursor.close();
					

				}
				catch(OperationCanceledException e)
				{
					listeIdsRestreints = null;
					PBLog.d(this,"listeIdsRestreints cancelled");
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					if (cursor!=null)
						cursor.close();
					try {
					// DETACH runs even after a failed query, and the inner finally releases USER
					// even if DETACH itself throws.
					db.execSQL("DETACH user");				
					} finally {
					releaseLock(DbLock.USER);
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		Date d1 = new Date();
		Log.d("BENCH","getlistidsrestreints : "+(d1.getTime()-d0.getTime()));
		
		return listeIdsRestreints;
	}
	
	/**
	 * Loads one place by its numeric id, together with its categories, criteria, media flags,
	 * number of linked objects, opening state and any visit step it belongs to. Returns null when
	 * the place is missing or on any error.
	 */
	public Lieu getLieuByID(int idObjetLieu)
	{
		// Restricted ids are removed from both link directions, so the linked-object count only
		// includes objects this user may see.
		List<String> listIdsRestreints = getListIdsRestreints();
		String idsObjetsLiesRestreints = "";
		if (listIdsRestreints!=null&&!listIdsRestreints.isEmpty())
		{
			idsObjetsLiesRestreints = String.format(" AND loo.id_objet_lie NOT IN ('%s')", TextUtils.join("','", listIdsRestreints));
		}

		String idsObjetsRestreints = "";
		if (listIdsRestreints!=null&&!listIdsRestreints.isEmpty())
		{
			idsObjetsRestreints = String.format(" AND loo2.id_objet NOT IN ('%s')", TextUtils.join("','", listIdsRestreints));
		}
		// Builds the padded full id so a place's links to itself are not counted. For example, 42
		// gives LIEU-0000000042.
		String lieuAvecPadding = "LIEU-" + String.format("%1$010d", idObjetLieu);
		
		// Columns 13 and 14 concatenate category and criterion ids. Columns 15 to 18 count the
		// images, audio, videos and games of the place. Column 19 adds up the linked objects from
		// both link directions.
		String colonnes[] = new String[] { "l.id_objet", "l.libelle_objet", "l.description_resumee_objet", "l.description_detaillee_objet", "l.lat_objet", "l.lgt_objet", "l.cp_objet", "l.ville_objet", "l.vignette_objet", "l.email_objet_LIEU", "l.tel_objet_LIEU", "l.adresse_objet", "l.information_objet", "GROUP_CONCAT(DISTINCT(id_rub))", "GROUP_CONCAT(DISTINCT(id_critere))", "COUNT(DISTINCT(mi.id_multimedia))", "COUNT(DISTINCT(ma.id_multimedia))", "COUNT(DISTINCT(mv.id_multimedia))", "COUNT(DISTINCT(mj.id_multimedia))", "(COUNT(DISTINCT(o.id_objet))+COUNT(DISTINCT(o2.id_objet))) as nbO" };
		String table = 		// Lieux
							"Lieux l " +
							// Rubriques
							"LEFT JOIN lien_Objets_Rubriques lor ON l.id_objet = lor.id_objet " +
							// Criteres
							"LEFT JOIN lien_Objets_Criteres loc ON l.id_objet = loc.id_objet " +
							// Images
							"LEFT JOIN Multimedia mi ON l.id_objet = mi.id_objet AND mi.id_type_multimedia='I' " +
							// Fichiers Audio
							"LEFT JOIN Multimedia ma ON l.id_objet = ma.id_objet AND ma.id_type_multimedia='A' " +
							// Vidéos
							"LEFT JOIN Multimedia mv ON l.id_objet = mv.id_objet AND mv.id_type_multimedia='V' " +
							// Jeux
							"LEFT JOIN Multimedia mj ON l.id_objet = mj.id_objet AND mj.id_type_multimedia='J' " +
							// Liaison Lieu - Evenement
							"LEFT JOIN lien_Objets_Objets loo ON l.id_objet=loo.id_objet AND loo.id_objet_lie NOT LIKE 'LIEU-%' AND loo.id_objet_lie != '"+lieuAvecPadding+"' " +
							// Liaison Evenement - Lieu
							"LEFT JOIN lien_Objets_Objets loo2 ON l.id_objet=loo2.id_objet_lie AND loo2.id_objet NOT LIKE 'LIEU-%' AND loo2.id_objet != '"+lieuAvecPadding+"' " +
							// Evenements d'un Lieu
							"LEFT JOIN objets o ON o.id_objet = loo.id_objet_lie " + getSQLDatePublicationFilterWithAlias("o","AND") + " " + idsObjetsLiesRestreints + 
							// Evenements d'un Lieu
							"LEFT JOIN objets o2 ON o2.id_objet = loo2.id_objet " + getSQLDatePublicationFilterWithAlias("o2","AND") + " " + idsObjetsRestreints;
		
		Lieu l = null;
		// The place is selected by its numeric id column, not by the padded text id.
		String selection = "id_objet_LIEU = " + Integer.toString(idObjetLieu);
		Cursor cur = null;
		try
		{
			// The aggregate columns without a GROUP BY make this return one row whenever the query
			// succeeds, so the ordering and limit do not change the result.
			cur = getDb().query(table, colonnes, selection, null, null, null, "l.libelle_objet", "1");
			
			if (cur.moveToFirst())
			{
				String id = cur.getString(0);
				// An aggregate query returns a row even when no place matches, with a null id.
				// That case leaves l null.
				if (id != null)
				{
					String titre = cur.getString(1);
					String description_resumee = cur.getString(2);
					String description_detaillee = cur.getString(3);
					double lat = cur.getDouble(4);
					double lgt = cur.getDouble(5);
					String cp = cur.getString(6);
					String ville = cur.getString(7);
					byte[] vignette = cur.getBlob(8);
					double distance = 0.000;
					String email = cur.getString(9);
					String tel = cur.getString(10);
					String adresse = cur.getString(11);
					String informations = cur.getString(12);
					// This is the sum of published, non-place objects linked in either direction;
					// the join conditions also drop restricted ids.
					int evenementsLies = cur.getInt(19);
					// The opening state comes from a separate Horaires_LIEU query evaluated for
					// the current time.
					Lieu.OUVERTURE_LIEU ouvert = getLieuOuvert(id);
					l = new Lieu(id, titre, description_detaillee, description_resumee, "", distance, vignette, adresse, cp, ville,
						informations, lat, lgt, tel, email, evenementsLies, ouvert);
					
					
					String sListIdsRubrique = cur.getString(13);
					String[] sIdsRubrique;
					// GROUP_CONCAT returns ids such as "3,7", which become [3, 7]. A null or empty
					// value gives an empty list.
					if (sListIdsRubrique != null && !sListIdsRubrique.equals(""))
						sIdsRubrique = sListIdsRubrique.split(",");
					else
						sIdsRubrique = new String[0];
					
					Integer[] idsRubrique = new Integer[sIdsRubrique.length];
					for (int i = 0; i < sIdsRubrique.length; i++)
					{
						idsRubrique[i] = Integer.parseInt(sIdsRubrique[i]);
					}
					
					l.setIdsRubrique(Arrays.asList(idsRubrique));
					// Each media flag is true when the matching count column is above zero.
					l.setExistsDiapo(cur.getInt(15) > 0);
					l.setExistsAudio(cur.getInt(16) > 0);
					l.setExistsVideo(cur.getInt(17) > 0);
					l.setExistsJeu(cur.getInt(18) > 0);
					
					l.setListeCriteres(getCriteresForObjet(l));
					
					//on cherche si le lieu est inclu dans une visite
					HashMap<String,Object> hm = getVisiteIdForLieuId(id);
					// getVisiteIdForLieuId always puts both keys. When no visit matches, id_etape
					// is the Integer 0, so only the null id_objet rules that case out.
					String id_objet = (String)hm.get("id_objet");
					Object id_etape = hm.get("id_etape");
					if ( id_etape instanceof Integer && id_objet!=null)
					{
						l.setVisiteID(id_objet,(Integer)id_etape);
						l.setGameItineraryId(getItineraryGameIdForVisiteId(Objet.getNumIdFromId(id_objet)));
					}
				}
			}
			cur.close();
		}
		catch(Exception e)
		{
			// Any failure returns whatever was built so far, which may be null or a partly filled
			// place.
			return l;
		}
		finally
		{
			if(cur != null && !cur.isClosed())
			{
				cur.close();
			}
		}
		
		return l;
	}
		
	/**
	 * Returns the id of the visite's first game only if that game is a GameItinerary,
	 * otherwise 0.
	 */
	public int getItineraryGameIdForVisiteId(int id)
	{
		//on va chercher si la visite a un itineraire associé. La méthode retourne 0 si aucun itineraire n'existe.
		String sql = String.format(Locale.US, "SELECT id_multimedia FROM Multimedia m JOIN Visites v ON m.id_objet = v.id_objet WHERE v.id_visite=%d AND m.id_type_multimedia=?", id);
		// Takes the game row of the visit's object, or the first one if the visit has several.
		// id_multimedia stays 0 when the visit has no game.
		Cursor cur = getDb().rawQuery(sql, new String[] { Multimedia.Type.JEU.toString() });
		int id_multimedia = 0;
		if (cur.moveToFirst())
		{
			id_multimedia = cur.getInt(0);
		}
		cur.close();

		int ret = 0;

		if (id_multimedia > 0)
		{
			ArrayList<Game> listeJeux = new ArrayList<Game>();
			// Loads only that one game, including a row whose data is empty, to check whether its
			// concrete class is GameItinerary. A row with no data becomes a plain Game and gives
			// 0.
			remplirListeJeux(Objet.getIdFromTypeAndId(Objet.Type.VISITE, id), listeJeux, 1, true, String.valueOf(id_multimedia));			
			if (listeJeux.size() > 0 && listeJeux.get(0) instanceof GameItinerary)
			{
				ret = id_multimedia;
			}
		}
		
		return ret;
	}
	
	/**
	 * Retourne l'id de la visite et l'etape auxquelles est associé l'objet
	 */
	public HashMap<String,Object> getVisiteIdForLieuId(String idObjet)
	{
		// Returns the visit object id and step id for the first visit step that points at this
		// object. Only visits whose object is currently published count.
		String id_objet = null;
		Integer id_etape = 0;

		String sql = String.format(Locale.US, "SELECT v.id_objet,e.id_etape FROM Etapes e JOIN Visites v ON e.id_visite = v.id_visite JOIN Objets o ON o.id_objet=v.id_objet WHERE e.id_objet=? %s", getSQLDatePublicationFilterWithAlias("o","AND"));
		Cursor cur = getDb().rawQuery(sql, new String[] { idObjet });
		if (cur.moveToFirst())
		{
			id_objet = cur.getString(0);
			id_etape = cur.getInt(1);
		}
		cur.close();
		// The map always holds both keys. An id_objet of null with an id_etape of 0 means no visit
		// was found.
		HashMap<String, Object> ret = new HashMap<String, Object>(1);
		ret.put("id_objet", id_objet);
		ret.put("id_etape", id_etape);
		return ret;
	}

    /**
     * Loads one event by its numeric id, with its categories, display periods, media flags and a 0
     * or 1 flag for linked objects. Returns null when the event is missing or on any error.
     */
    public Evenement getEvenementByID(int idObjetEvenement) {
    	String evenementAvecPadding = "EVMT-" + String.format("%1$010d", idObjetEvenement);
    	
        String[] aTableCollonne = {"e.id_objet", "e.libelle_objet", "e.description_resumee_objet", "e.description_detaillee_objet", "e.lat_objet", "e.lgt_objet", "e.cp_objet", "e.ville_objet", "e.vignette_objet", "e.email_objet_EVMT", "e.tel_objet_EVMT", "e.information_objet", 
        							"GROUP_CONCAT(DISTINCT(id_rub))", "COUNT(DISTINCT(mi.id_multimedia))", "COUNT(DISTINCT(ma.id_multimedia))", "COUNT(DISTINCT(mv.id_multimedia))","(COUNT(DISTINCT(o.id_objet))+COUNT(DISTINCT(o2.id_objet))) as nbO"};
        
        String query = "Evenements e " +
        				"LEFT JOIN lien_Objets_Rubriques lor " +
        				"ON e.id_objet = lor.id_objet " +
        				"LEFT JOIN Multimedia mi " +
        				"ON e.id_objet = mi.id_objet " +
        				"AND mi.id_type_multimedia='I' " +
        				"LEFT JOIN Multimedia ma " +
        				"ON e.id_objet = ma.id_objet " +
        				"AND ma.id_type_multimedia='A' " +
        				"LEFT JOIN Multimedia mv " +
        				"ON e.id_objet = mv.id_objet AND mv.id_type_multimedia='V'" +
        		//Ajout des liens objets vers objets
        		    		"LEFT JOIN lien_Objets_Objets loo " +
            				"ON e.id_objet=loo.id_objet " +
            				"AND loo.id_objet_lie != '"+evenementAvecPadding+"' "+
            				
            				"LEFT JOIN lien_Objets_Objets loo2 " +
            				"ON e.id_objet=loo2.id_objet_lie " +
            				" AND loo2.id_objet != '"+evenementAvecPadding+"' "+
            				
            				"LEFT JOIN objets o " +
            				"ON o.id_objet = loo.id_objet_lie "+getSQLDatePublicationFilterWithAlias("o", "AND") +" "+
            				
            				"LEFT JOIN objets o2 " +
            				"ON o2.id_objet = loo2.id_objet "+getSQLDatePublicationFilterWithAlias("o2", "AND") +" "
        		;

        //Récupérer de la base
        Evenement e = null;
        
        String sFiltre = "id_objet_EVMT = " + Integer.toString(idObjetEvenement);
        Cursor cur = null;
        try {
        	cur = getDb().query(query, aTableCollonne, sFiltre, null, null, null, "e.libelle_objet", "1");
        
	        if (cur.moveToFirst())
	        {
				// Récupération des données
				String id   = cur.getString(0);
	            if(id!=null) {
		            String titre = cur.getString(1);
		            String description_resumee = cur.getString(2);
		            String description_detaillee = cur.getString(3);
		            double lat = cur.getDouble(4);
		            double lgt = cur.getDouble(5);
		            String cp = cur.getString(6);
		            String ville = cur.getString(7);
		            byte[] vignette = cur.getBlob(8);
		            double distance = 0;
		            String email = cur.getString(9);
		            String tel = cur.getString(10);
		            String information = cur.getString(11);
		           
		            // The linked-object count is reduced to 1 when any linked published object
		            // exists, and 0 otherwise. Places keep the full count instead.
		            int nombreObjetsLies = cur.getInt(16)>0 ? 1 : 0;
		            
		            e = new Evenement(id, titre, description_detaillee, description_resumee, "Evènements", distance, vignette, "", cp, ville, information, lat, lgt, tel, email, nombreObjetsLies);
		            
		            //Rubriques de l'objet
		    		String sListIdsRubrique  = cur.getString(12);
	        		String[] sIdsRubrique;
		            // When the event has no categories, GROUP_CONCAT returns null, which gives an
		            // empty list here.
		            if (sListIdsRubrique!=null) {
		            	sIdsRubrique = sListIdsRubrique.split(",");
		        	} else {
	        			sIdsRubrique = new String[0];
		        	}

	        		Integer[] idsRubrique = new Integer[sIdsRubrique.length];
	        		for(int i=0;i<sIdsRubrique.length;i++) {
	        			idsRubrique[i] = Integer.parseInt(sIdsRubrique[i]);
	        		}
	        		e.setIdsRubrique(Arrays.asList(idsRubrique));

		            // The periods are read from Affichage_EVMT and sorted by
		            // getPeriodesForEvenement.
		            e.setPeriodes(getPeriodesForEvenement(e));
		            e.setExistsDiapo(cur.getInt(13)>0);
		            e.setExistsAudio(cur.getInt(14)>0);
		            e.setExistsVideo(cur.getInt(15)>0);	
	            }
	            
	        }
	        cur.close();
        } catch(Exception ignored) {
		} finally {
        	if (cur!=null && !cur.isClosed()) {
			    cur.close();
			}
        }
		
        return e;
    }
    
       
    /**
     * Loads a visit by id_visite, with its trace, address, categories and media flags. Returns
     * null when the visit is missing or on any error.
     */
    public Visite getVisiteByID(int idObjetVisite) {
        String[] aTableCollonne = {"v.id_objet", "libelle_visite", "description_visite", "description_detaillee_visite", "information_visite", "vignette_visite", "email_visite", "tel_visite", "trace_objet_VISI", "adresse_objet", "lat_objet", "lgt_objet", "cp_objet", "ville_objet",
										"GROUP_CONCAT(DISTINCT(id_rub))", "COUNT(DISTINCT(mi.id_multimedia))", "COUNT(DISTINCT(ma.id_multimedia))", "COUNT(DISTINCT(mv.id_multimedia))"};

        String query = "Visites v "+
				        				"LEFT JOIN lien_Objets_Rubriques lor "+
						        			"ON v.id_objet = lor.id_objet "+
						        		"LEFT JOIN Multimedia mi "+
						        			"ON v.id_objet = mi.id_objet "+
						        			"AND mi.id_type_multimedia='I' "+
						        		"LEFT JOIN Multimedia ma "+
						        			"ON v.id_objet = ma.id_objet "+
						        			"AND ma.id_type_multimedia='A' "+
						        		"LEFT JOIN Multimedia mv "+
						        			"ON v.id_objet = mv.id_objet "+
						        			"AND mv.id_type_multimedia='V'"
						        			;
        		
        //Récupérer de la base
        Visite v = null;
        
        String sFiltre = "id_visite = " + Integer.toString(idObjetVisite);
        Cursor cur = null;
        try {
        	cur = getDb().query(query, aTableCollonne, sFiltre, null, null, null, "libelle_visite", "1");
	        
	        if (cur.moveToFirst())
	        {
				// Récupération des données
				String id   = cur.getString(0);
	            if(id!=null) {
		            String titre = cur.getString(1);
		            String description_resumee = cur.getString(2);
		            String description_detaillee = cur.getString(3);
		            String information = cur.getString(4);
		            byte[] vignette = cur.getBlob(5);
		            String email = cur.getString(6);
		            String tel = cur.getString(7);
		            byte[] blob = cur.getBlob(8);
		            String trace = null;
		            // The trace is stored as a blob and turned into text using the platform's
		            // default charset.
		            if(blob!=null){trace=new String(blob);}
		            String adresse = cur.getString(9);
		            double lat = cur.getDouble(10);
		            double lgt = cur.getDouble(11);
		            String cp = cur.getString(12);
		            String ville = cur.getString(13);
		            
		    		// The distance starts at 0. setPositionDistanceVisite fills in the visit's
		    		// position and distance later, relative to a reference point.
		    		v = new Visite(id, titre, description_detaillee, description_resumee, "", 0, vignette, adresse, cp, ville, information, lat, lgt, tel, email, trace);
		            
		            //Rubriques de l'objet
		    		String sListIdsRubrique  = cur.getString(14);
	        		String[] sIdsRubrique;
		            if (sListIdsRubrique!=null) {
		            	sIdsRubrique = sListIdsRubrique.split(",");
		        	} else {
	        			sIdsRubrique = new String[0];
		        	}

	        		Integer[] idsRubrique = new Integer[sIdsRubrique.length];
	        		for(int i=0;i<sIdsRubrique.length;i++) {
	        			idsRubrique[i] = Integer.parseInt(sIdsRubrique[i]);
	        		}
	        		v.setIdsRubrique(Arrays.asList(idsRubrique));

		            v.setExistsDiapo(cur.getInt(15)>0);
		            v.setExistsAudio(cur.getInt(16)>0);
		            v.setExistsVideo(cur.getInt(17)>0);	
		            
	            }
        	 }
	        
	        cur.close();
        } catch(Exception ignored) {
		} finally {
        	if (cur!=null && !cur.isClosed()) {
			    cur.close();
			}
        }

        return v;
    }

	/**
	 * COUNT always returns one row, so LIMIT 1 does not cap the count. The result is true when at
	 * least one media item of that type exists.
	 */
	private boolean existsMultimediaTypeForObjet(String idTypeMultimedia, Objet objet) {
		String sql = "SELECT COUNT(id_multimedia) FROM Multimedia WHERE id_objet=? AND id_type_multimedia=? LIMIT 1";
		Cursor cur = getDb().rawQuery(sql, new String[]{objet.getId(), idTypeMultimedia});

		boolean exists = false;
		if(cur.moveToFirst()) {
			exists = (cur.getInt(0)>0);
		}
		cur.close();

		return exists;
	}

	public boolean existsDiapoForObjet(Objet objet) {
		return this.existsMultimediaTypeForObjet(Multimedia.Type.IMAGE.toString(), objet);
	}

	public boolean existsAudioForObjet(Objet objet) {
		return this.existsMultimediaTypeForObjet(Multimedia.Type.AUDIO.toString(), objet);
	}

	public boolean existsVideoForObjet(Objet objet) {
		return this.existsMultimediaTypeForObjet(Multimedia.Type.VIDEO.toString(), objet);
	}

	/**
	 * True when at least one media row of that type exists for the object with no data. A query
	 * error gives false.
	 */
	private boolean isNullMultimediaTypeForObjet(String idTypeMultimedia, Objet objet) {
		String sql = "SELECT COUNT(id_multimedia) FROM Multimedia WHERE id_objet=? AND id_type_multimedia=? AND data_multimedia IS NULL LIMIT 1";

		boolean isNull = false;
		Cursor cur = null;
		try {
			cur = getDb().rawQuery(sql, new String[]{objet.getId(), idTypeMultimedia});

			if(cur.moveToFirst()) {
				isNull = (cur.getInt(0) > 0);
			}
			cur.close();
		} catch (Exception e) {
			return isNull;
		} finally {
			if(cur!=null && !cur.isClosed())
				cur.close();
		}

		return isNull;
	}

	public boolean isNullAudioForObjet(Objet objet) {
		return this.isNullMultimediaTypeForObjet(Multimedia.Type.AUDIO.toString(), objet);
	}

	public boolean isNullVideoForObjet(Objet objet) {
		return this.isNullMultimediaTypeForObjet(Multimedia.Type.VIDEO.toString(), objet);
	}

	/**
	 * Returns the id of one media item of that type, or 0 when there is none. It uses the db
	 * field, so the main connection must be open.
	 */
	private int getIdMultimediaForIdObjet(Multimedia.Type typeMultimedia, String idObjet) {
		String selectQuery = "SELECT id_multimedia FROM Multimedia WHERE id_objet=? AND id_type_multimedia=? LIMIT 1";
		int ret = 0;
		Cursor cursor = db.rawQuery(selectQuery, new String[]{idObjet, typeMultimedia.toString()});
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				ret = cursor.getInt(0);
			}
			cursor.close();
		}
		return ret;
	}

	/**
	 * Reads a blob in slices of 500000 bytes, so no single row has to fit a whole large media file
	 * into one cursor window.
	 */
	private byte[] getMultimediaDataForIdObjet(String idTypeMultimedia, String idObjet) throws Exception {
		int size = 0;
		Cursor cursor = null;
		try {
			String selectQuery = "SELECT LENGTH(data_multimedia) FROM Multimedia WHERE id_objet=? AND id_type_multimedia=? LIMIT 1";
			cursor = db.rawQuery(selectQuery, new String[]{idObjet, idTypeMultimedia});
			// A failure to read the length is swallowed, which leaves size at 0. The method then
			// returns an empty array.
			if(cursor != null && cursor.moveToFirst()) {
				size = cursor.getInt(0);
				cursor.close();
			}
			else {
				throw new Exception("failed to get data length");
			}
		}
		catch (Exception ignored) {
		}
		finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		byte [] full = new byte[0];

		// Lecture du blob par morceaux
		int begin = 0;
		int divisor = 500000;
		int i = 0;
		while( begin < size ) {
			try {
				// SUBSTR on a blob counts from 1, and a start of 0 yields one byte fewer. For a
				// 1200000-byte blob, the loop runs with begin at 0, 500000 and 1000000, reading
				// 499999, 500000 and 200001 bytes with no gap or overlap.
				String selectQuery = String.format("SELECT SUBSTR(data_multimedia,%d,%d) FROM Multimedia WHERE id_objet=? AND id_type_multimedia=? LIMIT 1", begin, divisor);
				cursor = db.rawQuery(selectQuery, new String[]{idObjet, idTypeMultimedia});
				if(cursor != null && cursor.moveToFirst()) {
					byte[] partial = cursor.getBlob(0);
					full = CommonUtils.concat(full, partial);
					cursor.close();
				}
				else {
					// Unlike the length read, a failed slice read is passed on to the caller as an
					// exception.
					throw new Exception("failed to get partial data");
				}
			}
			finally {
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			}
			i++;
			begin = i*divisor;
		}

		return full;
	}

	private byte[] getMultimediaTypeForObjet(String idTypeMultimedia, Objet objet) throws Exception {
		return this.getMultimediaDataForIdObjet(idTypeMultimedia, objet.getId());
	}

	public byte[] getAudioForObjet(Objet objet) throws Exception {
		return this.getMultimediaTypeForObjet(Multimedia.Type.AUDIO.toString(), objet);
	}

	public void remplirListeAudios(String idObjet, List<Audio> listeAudios)
	{
		this.remplirListeAudios(idObjet, listeAudios, 0);
	}

	public void remplirListeAudios(String idObjet, List<Audio> listeAudios, int limit)
	{
		this.remplirListeAudios(idObjet, listeAudios, limit, false);
	}

	public void remplirListeAudios(String idObjet, List<Audio> listeAudios, int limit, boolean withEmpties)
	{
		this.remplirListeAudios(idObjet, listeAudios, limit, withEmpties, false);
	}

	public void remplirListeAudios(String idObjet, List<Audio> listeAudios, int limit, boolean withEmpties, boolean withBlocked)
	{
		this.remplirListeAudios(idObjet, listeAudios, limit, withEmpties, withBlocked, null);
	}

	/**
	 * Appends the object's audio rows, optionally also those stored under the blocked-prefix id.
	 * It then sorts the whole list, including entries that were already in it.
	 */
	public void remplirListeAudios(String idObjet, List<Audio> listeAudios, int limit, boolean withEmpties, boolean withBlocked, String idMultimedia)
	{
		// Audios du POI
		String[] aTableCollonne = {"id_multimedia", "id_type_multimedia", "data_multimedia", "ordre_multimedia", "desc_lang_multimedia"};
		List<String> args = new ArrayList<String>();
		String sFiltre = "(id_objet=?";
		args.add(idObjet);
		if (withBlocked) {
			// Blocked media are stored under the object id with Multimedia.PREFIX_ID_OBJET_BLOCKED
			// in front, so both ids are matched here.
			sFiltre += " OR id_objet=?)";
			args.add(Multimedia.PREFIX_ID_OBJET_BLOCKED + idObjet);
		} else {
			sFiltre += ")";
		}
		sFiltre += " AND id_type_multimedia='"+Multimedia.Type.AUDIO.toString()+"'";
		if(!withEmpties) {
			sFiltre += " AND data_multimedia IS NOT NULL";
		}
		if (idMultimedia!=null) {
			sFiltre += " AND id_multimedia = ?";
			args.add(idMultimedia);
		}
		Cursor cur = null;
		try {
			cur = getDb().query("Multimedia" /* nom de la table  */,
					aTableCollonne                /* nom des colonnes */,
					sFiltre                     /* WHERE */,
					args.toArray(new String[0])			/*value of WHERE's '?'*/,
					null                  /* GROUP BY */,
					null                 /* HAVING */,
					null       /* ORDER BY */,
					null);
			int i = 0;
			if (cur.moveToFirst()) {
				while (!cur.isAfterLast()) {
					// Récupération des données
					i++;
					String resultId = cur.getString(0);
					byte[] resultData = cur.getBlob(2);
					int ordre = cur.getInt(3);
					String resultDescLang = cur.getString(4);
					listeAudios.add(new Audio(idObjet, resultId, resultData, resultDescLang, ordre, ""));

					// limit counts only the rows added by this call, and 0 means no limit.
					if (limit > 0 && limit == i) {
						break;
					}
					cur.moveToNext();
				}
			}
			cur.close();
		} catch(Exception ignored) {
		} finally {
			if (cur!=null && !cur.isClosed()) {
				cur.close();
			}
		}
		// The list is sorted even when the query failed and the error was swallowed.
		Collections.sort(listeAudios);
	}

    public int getNbAudiosForObjet(String idObjet) {
    	return this.getNbAudiosForObjet(idObjet, false);
    }

    public int getNbAudiosForObjet(String idObjet, boolean withEmpties) {
    	return this.getNbAudiosForObjet(idObjet, withEmpties,false);
    }

    /**
     * Adds two counts: rows under the plain id, then rows under the blocked-prefix id when
     * withBlocked is true. An error returns whatever was counted so far.
     */
    public int getNbAudiosForObjet(String idObjet, boolean withEmpties, boolean withBlocked) {
        String[] aTableCollonne = {"COUNT(id_multimedia)"};
        String sFiltre = "id_objet=? AND id_type_multimedia='A'" + (withEmpties?"":" AND data_multimedia IS NOT NULL");
        int nbDiapos  = 0;
        Cursor cur = null;
        try {
        	cur = getDb().query("Multimedia" /* nom de la table  */,
    						aTableCollonne                /* nom des colonnes */,
    						sFiltre                     /* WHERE */,   
    						new String[]{idObjet}			/*value of WHERE's '?'*/,
    						null                  /* GROUP BY */, 
    						null                 /* HAVING */, 
    						null       /* ORDER BY */,
    						null);
    		if (cur.moveToFirst()) {
    			nbDiapos = cur.getInt(0);
    		}
    		cur.close();
    		
    		// The second count uses the same filter text with the prefixed id bound in its place.
    		if(withBlocked) {
    			sFiltre = "id_objet=? AND id_type_multimedia='A'" + (withEmpties?"":" AND data_multimedia IS NOT NULL");
    			
    			cur = getDb().query("Multimedia" /* nom de la table  */,
    						aTableCollonne                /* nom des colonnes */,
    						sFiltre                     /* WHERE */,   
    						new String[]{Multimedia.PREFIX_ID_OBJET_BLOCKED + idObjet}			/*value of WHERE's '?'*/,
    						null                  /* GROUP BY */, 
    						null                 /* HAVING */, 
    						null       /* ORDER BY */,
    						null);
    			if (cur.moveToFirst()) {
    				nbDiapos += cur.getInt(0);
    			}
    			cur.close();
    		}
        } catch (Exception ignored) {
		} finally {
        	if (cur!=null && !cur.isClosed()) {
			    cur.close();
			}
        }
        return nbDiapos;
    }
    
	public void remplirListeVideos(String idObjet, List<Video> listeVideos)
	{
		this.remplirListeVideos(idObjet, listeVideos, 0);
	}

	public void remplirListeVideos(String idObjet, List<Video> listeVideos, int limit)
	{
		this.remplirListeVideos(idObjet, listeVideos, limit, false);
	}

	public void remplirListeVideos(String idObjet, List<Video> listeVideos, int limit, boolean withEmpties)
	{
		this.remplirListeVideos(idObjet, listeVideos, limit, withEmpties, false);
	}

	public void remplirListeVideos(String idObjet, List<Video> listeVideos, int limit, boolean withEmpties, boolean withBlocked)
	{
		this.remplirListeVideos(idObjet, listeVideos, limit, withEmpties, withBlocked, null);
	}

	/**
	 * Builds the same filter as the audio version for VIDEO. Here query errors are passed on to
	 * the caller instead of being swallowed.
	 */
	public void remplirListeVideos(String idObjet, List<Video> listeVideos, int limit, boolean withEmpties, boolean withBlocked, String idMultimedia)
	{
		String[] aTableCollonne = {"id_multimedia", "id_type_multimedia", "data_multimedia", "ordre_multimedia", "desc_lang_multimedia"};
		List<String> args = new ArrayList<String>();
		String sFiltre = "(id_objet=?";
		args.add(idObjet);
		if (withBlocked) {
			sFiltre += " OR id_objet=?)";
			args.add(Multimedia.PREFIX_ID_OBJET_BLOCKED + idObjet);
		} else {
			sFiltre += ")";
		}
		sFiltre += " AND id_type_multimedia='"+Multimedia.Type.VIDEO.toString()+"'";
		if(!withEmpties) {
			sFiltre += " AND data_multimedia IS NOT NULL";
		}
		if (idMultimedia!=null) {
			sFiltre += " AND id_multimedia = ?";
			args.add(idMultimedia);
		}

		Cursor cur = getDb().query("Multimedia" /* nom de la table  */,
				aTableCollonne                /* nom des colonnes */,
				sFiltre                     /* WHERE */,
				args.toArray(new String[0])			/*value of WHERE's '?'*/,
				null                  /* GROUP BY */,
				null                 /* HAVING */,
				null       /* ORDER BY */,
				null);
		int i = 0;
		if (cur.moveToFirst()) {
			while (!cur.isAfterLast()) {
				// Récupération des données
				i++;
				String resultId = cur.getString(0);
				byte[] resultData = cur.getBlob(2);
				int ordre = cur.getInt(3);
				String resultDescLang = cur.getString(4);
				listeVideos.add(new Video(idObjet, resultId, resultData, resultDescLang, ordre, ""));

				if (limit > 0 && limit == i) {
					break;
				}
				cur.moveToNext();
			}
		}
		cur.close();
		Collections.sort(listeVideos);
	}

    public int getNbVideosForObjet(String idObjet) {
    	return this.getNbVideosForObjet(idObjet, false);
    }

    public int getNbVideosForObjet(String idObjet, boolean withEmpties) {
    	return this.getNbVideosForObjet(idObjet, withEmpties,false);
    }

	/**
	 * Counts videos the same way as getNbAudiosForObjet, but without catching query errors.
	 */
	public int getNbVideosForObjet(String idObjet, boolean withEmpties , boolean withBlocked) {
        String[] aTableCollonne = {"COUNT(id_multimedia)"};
		String sFiltre = "id_objet=? AND id_type_multimedia='V'" + (withEmpties?"":" AND data_multimedia IS NOT NULL");
		int nbDiapos  = 0;
		
        Cursor cur = getDb().query("Multimedia" /* nom de la table  */,
						aTableCollonne                /* nom des colonnes */,
						sFiltre                     /* WHERE */,   
						new String[]{idObjet}			/*value of WHERE's '?'*/,
						null                  /* GROUP BY */, 
						null                 /* HAVING */, 
						null       /* ORDER BY */,
						null);
		if (cur.moveToFirst()) {
			nbDiapos = cur.getInt(0);
		}
		cur.close();
		if(withBlocked) {
			sFiltre = "id_objet=? AND id_type_multimedia='V'" + (withEmpties?"":" AND data_multimedia IS NOT NULL");
			
			 cur = getDb().query("Multimedia" /* nom de la table  */,
						aTableCollonne                /* nom des colonnes */,
						sFiltre                     /* WHERE */,   
						new String[]{Multimedia.PREFIX_ID_OBJET_BLOCKED + idObjet}			/*value of WHERE's '?'*/,
						null                  /* GROUP BY */, 
						null                 /* HAVING */, 
						null       /* ORDER BY */,
						null);
			if (cur.moveToFirst()) {
				nbDiapos += cur.getInt(0);
			}
			cur.close();
		}
        return nbDiapos;
    }

	public byte[] getVideoForObjet(Objet objet) throws Exception {
		return this.getMultimediaTypeForObjet(Multimedia.Type.VIDEO.toString(), objet);
	}

	public void remplirListeJeux(String idObjet, List<Game> listeJeux) {
		this.remplirListeJeux(idObjet, listeJeux, 0);
	}

    /**
     * Construit la liste des jeux pour l'objet de la bdd passé en paramètre, avec un maximum de maxJeux, et met le résultat dans la liste des jeux passée.
     *
     * @param idObjet
     * @param listeJeux
     * @param maxJeux
     */
    public void remplirListeJeux(String idObjet, List<Game> listeJeux, int maxJeux)
    {
        this.remplirListeJeux(idObjet, listeJeux, maxJeux, false);
    }

    /**
     * Construit la liste des jeux pour l'objet de la bdd passé en paramètre, avec un maximum de maxJeux, et met le résultat dans la liste des jeux passée.
     *
     * @param idObjet
     * @param listeJeux
     * @param maxJeux
     * @param allJeux
     *            Inclure les jeux avec data NULL
     */
    public void remplirListeJeux(String idObjet, List<Game> listeJeux, int maxJeux, boolean allJeux)
    {
        this.remplirListeJeux(idObjet, listeJeux, maxJeux, allJeux, null);
    }

    /**
     * Builds one Game per game row, choosing the subclass from the type stored inside the data. A
     * row with no data becomes a plain Game. The whole list is sorted at the end.
     */
    public void remplirListeJeux(String idObjet, List<Game> listeJeux, int maxJeux, boolean allJeux, String idMultimedia)
    {
        Game jeu = null;
        SQLiteDatabase db = this.getDb();
        String aTableCollonne[] =
        { "id_multimedia", "id_type_multimedia", "data_multimedia", "ordre_multimedia", "desc_lang_multimedia" };

        // sqlEscapeString wraps the value in single quotes and doubles any inner quote, so O'Neil
        // becomes 'O''Neil'.
        String sFiltre = "id_objet=" + DatabaseUtils.sqlEscapeString(String.valueOf(idObjet)) + " AND id_type_multimedia='" + Multimedia.Type.JEU.toString() + "'";
        if (!allJeux)
            sFiltre += " AND data_multimedia IS NOT NULL";
        if (idMultimedia != null)
            sFiltre += " AND id_multimedia = " + DatabaseUtils.sqlEscapeString(idMultimedia);

        Cursor cur = db.query("Multimedia", aTableCollonne, sFiltre, null, null, null, null, null);
        if (cur.moveToFirst()) {
            int nbJeu = 0;
            byte[] resultData;
            int ordre;
            String resultId, resultDescLang;
            while (cur.isAfterLast() == false) {
                nbJeu++;
                resultId = cur.getString(0);
                resultData = cur.getBlob(2);
                ordre = cur.getInt(3);
                resultDescLang = cur.getString(4);
                jeu = null;
                if (resultData != null)
                {
                    // Creation du jeu en fonction de son type
                    switch (Game.getTypeJeuFromPList(resultData))
                    {
                    case QCM:
                        jeu = new GameQCM(ctx, idObjet, resultId, resultData, resultDescLang, ordre, "");
                        break;
                    case ORDRE:
                        jeu = new GameOrderImages(ctx, idObjet, resultId, resultData, resultDescLang, ordre, "");
                        break;
                    case ERREURS:
                        jeu = new GameErrorsImages(ctx, idObjet, resultId, resultData, resultDescLang, ordre, "");
                        break;
                    case PUZZLE:
                        jeu = new GamePuzzle(ctx, idObjet, resultId, resultData, resultDescLang, ordre, "");
                        break;
                    case ITINERAIRE:
                    	jeu = new GameItinerary(ctx, idObjet, resultId, resultData, resultDescLang, ordre, "");
                    	break;
                    default:
                        break;
                    }
                }
                else
                    jeu = new Game(ctx, idObjet, resultId, resultData, resultDescLang, ordre, "");

                listeJeux.add(jeu);
                // maxJeux counts the games added by this call, and 0 means no limit.
                if (maxJeux > 0 && maxJeux == nbJeu) break;
                cur.moveToNext();
            }
        }
        cur.close();
        Collections.sort(listeJeux);
    }

    /**
     * Compte le nombre de jeux pour l'objet spécifié
     * 
     * @param idObjet
     * @return
     */
    public int getNbJeuxForObjet(String idObjet)
    {
        return this.getNbJeuxForObjet(idObjet, false);
    }
    
    /**
     * Compte le nombre de jeux pour l'objet spécifié
     * 
     * @param idObjet ID de l'objet à compter
     * @param allJeux Compter les jeux à data NULL
     * @return
     */
    public int getNbJeuxForObjet(String idObjet, boolean allJeux)
    {
        // COUNT returns one row. allJeux also counts game rows that have no data.
        SQLiteDatabase db = this.getDb();
        String aTableCollonne[] =
        { "COUNT(id_multimedia)" };


        String sFiltre = "id_objet=" + DatabaseUtils.sqlEscapeString(String.valueOf(idObjet)) + " AND id_type_multimedia='J'" + (allJeux ? "" : " AND data_multimedia IS NOT NULL");

        Cursor cur = db.query("Multimedia", aTableCollonne, sFiltre, null, null, null, null, null);
        int nbDiapos = 0;
        if (cur.moveToFirst()) {
            nbDiapos = cur.getInt(0);
        }
        cur.close();
        return nbDiapos;
    }
    
    public byte[] getJeuDataForObjet(Objet objetPere) throws Exception
    {
        return getMultimediaTypeForObjet(Multimedia.Type.JEU.toString(), objetPere);
    }
    
    public byte[] getJeuDataForIdObjet(String id) throws Exception 
    {
        return getMultimediaDataForIdObjet(Multimedia.Type.JEU.toString(), id);
    }
    
    public int getIdJeuForIdObjet(String id)
    {
        return getIdMultimediaForIdObjet(Multimedia.Type.JEU, id);
    }
    
    /**
     * Looks up a game by media id alone and takes the owning object id from the row. Returns null
     * when no row matches.
     */
    public Game getJeuById(String idJeu)
    {
        Game jeu = null;
        SQLiteDatabase db = this.getDb();
        String aTableCollonne[] =
        { "id_multimedia", "id_type_multimedia", "data_multimedia", "ordre_multimedia", "desc_lang_multimedia", "id_objet" };

        String sFiltre = "id_multimedia = " + DatabaseUtils.sqlEscapeString(String.valueOf(idJeu));

        Cursor cur = db.query("Multimedia", aTableCollonne, sFiltre, null, null, null, null, null);
        if (cur.moveToFirst()) {
            byte[] resultData;
            int ordre;
            String resultId, resultDescLang, idObjet;
            resultId = cur.getString(0);
            resultData = cur.getBlob(2);
            ordre = cur.getInt(3);
            resultDescLang = cur.getString(4);
            idObjet = cur.getString(5);
            // Creation du jeu en fonction de son type
            switch (Game.getTypeJeuFromPList(resultData))
            {
            case QCM:
                jeu = new GameQCM(ctx, idObjet, resultId, resultData, resultDescLang, ordre, "");
                break;
            case ORDRE:
                jeu = new GameOrderImages(ctx, idObjet, resultId, resultData, resultDescLang, ordre, "");
                break;
            case ERREURS:
                jeu = new GameErrorsImages(ctx, idObjet, resultId, resultData, resultDescLang, ordre, "");
                break;
            case PUZZLE:
                jeu = new GamePuzzle(ctx, idObjet, resultId, resultData, resultDescLang, ordre, "");
                break;
            case ITINERAIRE:
            	jeu = new GameItinerary(ctx, idObjet, resultId, resultData, resultDescLang, ordre, "");
            	break;
            default:
                break;
            }
        }
        cur.close();
        return jeu;
    }
    
    /**
     * Builds an offer from the first offer row of the object and calls init(ctx) on it before
     * returning. Returns null when there is none.
     */
    public OffreSpeciale getOffreSpeciale(String idObjet) 
    {
        OffreSpeciale offre = null;
        SQLiteDatabase db = this.getDb();
        String aTableCollonne[] =
        { "id_multimedia", "id_type_multimedia", "data_multimedia", "ordre_multimedia", "desc_lang_multimedia" };

        String sFiltre = "id_objet=" + DatabaseUtils.sqlEscapeString(String.valueOf(idObjet)) + " AND id_type_multimedia='" + Multimedia.Type.OFFRE.toString() + "'";

        Cursor cur = db.query("Multimedia", aTableCollonne, sFiltre, null, null, null, null, null);
        // moveToNext from the cursor's starting position moves to the first row, so this behaves
        // like moveToFirst.
        if (cur.moveToNext()) {
            byte[] resultData;
            int ordre;
            String resultId, resultDescLang;
            resultId = cur.getString(0);
            resultData = cur.getBlob(2);
            ordre = cur.getInt(3);
            resultDescLang = cur.getString(4);
            offre = new OffreSpeciale(idObjet, resultId, resultData, resultDescLang, ordre, null);
            offre.init(this.ctx);
        }
        cur.close();
        return offre;

    }
    
    /**
     * Returns the media id of the object's first offer, or null.
     */
    public String getOffreSpecialeID(String idObjet) 
    {
        String id = null;
        SQLiteDatabase db = this.getDb();
        String aTableCollonne[] =
        { "id_multimedia" };

        String sFiltre = "id_objet=" + DatabaseUtils.sqlEscapeString(String.valueOf(idObjet)) + " AND id_type_multimedia='" + Multimedia.Type.OFFRE.toString() + "'";

        Cursor cur = db.query("Multimedia", aTableCollonne, sFiltre, null, null, null, null, null);
        if (cur.moveToNext()) {
            id = cur.getString(0);
        }
        cur.close();
        return id;

    }
    
    // COUPONS
    
    /**
     * Compte le nombre de bons pour l'objet spécifié
     * 
     * @param idObjet
     * @return
     */
    public int getNbOffresForObjet(String idObjet)
    {
        return getNbOffresForObjet(idObjet, false);
    }
    
    /**
     * Compte le nombre de bons pour l'objet spécifié
     * 
     * @param idObjet ID de l'objet à compter
     * @param allOffres Compter les offres à data NULL
     * @return
     */
    public int getNbOffresForObjet(String idObjet, boolean allOffres)
    {
        SQLiteDatabase db = this.getDb();
        String aTableCollonne[] =
        { "COUNT(id_multimedia)" };


        String sFiltre = "id_objet=" + DatabaseUtils.sqlEscapeString(String.valueOf(idObjet)) + " AND id_type_multimedia='O'" + (allOffres ? "" : " AND data_multimedia IS NOT NULL");

        Cursor cur = db.query("Multimedia", aTableCollonne, sFiltre, null, null, null, null, null);
        int nbOffres = 0;
        if (cur.moveToFirst()) {
            nbOffres = cur.getInt(0);
        }
        cur.close();
        return nbOffres;
    }
    
    public Multimedia.Type getTypeMultimedia(String idMultimedia)
    {
    	Multimedia.Type result = null;
    	SQLiteDatabase db = this.getDb();
        String sql = "SELECT id_type_multimedia FROM Multimedia WHERE id_multimedia = ?";
        String[] filter = new String[]{ idMultimedia };
        Cursor cursor = db.rawQuery(sql, filter);
        if (cursor.moveToNext())
        {
        	String idType = cursor.getString(0);
        	result = getTypeMultimedia(idType);
        }
        cursor.close();
        return result;
    }

    /**
     * The first returned point gets the minimum longitude and latitude of the listed objects, and
     * the second point gets the maximum.
     */
    public ArrayList<GPSPoint> getMinAndMaxCoordinatesOfObjetsWithIDs(List<String> listeIdObjets)
    {
        GPSPoint coinOuestSup=new GPSPoint(91,181);
        GPSPoint coinEstInf=new GPSPoint(-91,-181);
        List<String> quotedIds = new ArrayList<String>(listeIdObjets.size());
        for (String idObjet : listeIdObjets)
            quotedIds.add(DatabaseUtils.sqlEscapeString(String.valueOf(idObjet)));
        String ids = TextUtils.join(",", quotedIds);
        // An empty list becomes IN (''), which keeps the SQL valid and matches no object.
        if (quotedIds.isEmpty())
            ids = "''";

        // Compute the map region
        String sql = String.format("SELECT "+
                                   "MIN(lgt_objet),MIN(lat_objet),"+
                                   "MAX(lgt_objet),MAX(lat_objet) "+
                                   "FROM Objets "+
                                   "WHERE id_objet IN (%s)", ids);
        SQLiteDatabase db = this.getDb();
        Cursor cur = db.rawQuery(sql, null);
        ArrayList<GPSPoint> retour = new ArrayList<GPSPoint>(2);

        // coordinates exist
        if (cur.moveToFirst()) {
            coinOuestSup.setLongitude(cur.getDouble(0));
            coinOuestSup.setLatitude(cur.getDouble(1));
            coinEstInf.setLongitude(cur.getDouble(2));
            coinEstInf.setLatitude(cur.getDouble(3));
        }
        cur.close();
        retour.add(coinOuestSup);
        retour.add(coinEstInf);
        return retour;
    }

    /**
     * Get the locations of objects whose IDs are specified in the idsObjet list
     * @param idsObjet
     * @param refPoint Reference point to compute itineraries position
     * @return
     */
    public HashMap<String, GPSPoint> getObjetsLocationFromIds(ArrayList<String> idsObjet, GPSPoint refPoint)
    {
        // Returns a map from id to position, or null when the list is empty or none of the ids is
        // found. The main connection must be open.
        HashMap<String, GPSPoint> retour = null;
        if (idsObjet.size()>0) {
            retour = new HashMap<String, GPSPoint>(idsObjet.size());
            List<String> quotedIds = new ArrayList<String>(idsObjet.size());
            for (String idObjet : idsObjet)
                quotedIds.add(DatabaseUtils.sqlEscapeString(String.valueOf(idObjet)));
            String ids = TextUtils.join(",", quotedIds);
            SQLiteDatabase db = this.getDb();
            Cursor cur = db.rawQuery("SELECT id_objet,lat_objet,lgt_objet FROM Objets WHERE id_objet IN ("+ids+")", null);
            if (cur.moveToFirst()) {
                while (!cur.isAfterLast()) {
                    String id = cur.getString(0);
                    double lat = cur.getDouble(1);
                    double lgt = cur.getDouble(2);
                    // A visit takes its position from setPositionDistanceVisite relative to
                    // refPoint. That is its nearest step when it has no stored coordinates.
                    if (id.indexOf("VISI") == 0) {
                        int idVisite = Integer.parseInt(id.substring("VISI-".length()));
                        Visite v = getVisiteByID(idVisite);
                        setPositionDistanceVisite(v, refPoint);
                        lat = v.getLatitude();
                        lgt = v.getLongitude();
                        
                        // Fall back to the coordinates of the first step's object
                        if ((lat == 0) || (lgt == 0)) {
                            ArrayList<Etape> etapes = new ArrayList<Etape>();
                            this.remplirListeEtapes(idVisite, etapes, 0., 0., false);
                            // The fallback uses the visit's first step in ordre_etape order and
                            // that step object's coordinates.
                            Objet o = getObjetByID(etapes.get(0).getIdObjet());
                            lat = o.getLatitude();
                            lgt = o.getLongitude();
                        }
                    }
                    retour.put(id, new GPSPoint(lat, lgt));
                    cur.moveToNext();
                }
            }
            else {
                retour = null;
            }
            cur.close();
        }
        return retour;
    }

    /**
     * Get the locations of objects whose IDs are specified in the idsObjet array
     * and sort them by distance ascending
     * @param idsObjet
     * @param refPoint Reference point to compute itineraries position
     * @return
     */
    public TreeMap<String, Integer> sortObjectIdsByDistance(ArrayList<String> idsObjet, GPSPoint refPoint) 
    {
        // Without a reference point, distances are measured from (0, 0).
        if (refPoint == null) refPoint = new GPSPoint(0., 0.);
        HashMap<String, GPSPoint> items = this.getObjetsLocationFromIds(idsObjet, refPoint);
        if (items == null) items = new HashMap<String, GPSPoint>();
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        // The comparator reads map, so every distance has to be in map before the putAll call
        // below.
        SortMapByValue<String, Integer> comparator = new SortMapByValue<String, Integer>(map);
        TreeMap<String, Integer> sortedMap = new TreeMap<String, Integer>(comparator);
        float[] result = { 0 };
        Integer distance;
        String key;
        GPSPoint point;
        Set<String> keys = items.keySet();
        Iterator<String> itr = keys.iterator();
        while(itr.hasNext()) {
            key = itr.next();
            point = items.get(key);
            Location.distanceBetween(refPoint.getLatitude(), refPoint.getLongitude(), point.getLatitude(), point.getLongitude(), result);
            // distanceBetween writes the distance in metres into result[0]. It is cut down to
            // whole metres here.
            distance = Float.valueOf(result[0]).intValue();
            // Des fois que boucle et valeur différente
            if (map.get(key) == null) 
                map.put(key, distance);
            else if (map.get(key) < distance)
                map.put(key, distance);
        }
        for (String idObjet : idsObjet) {
            // Ids that were not found in Objets get distance 0.
            if (!map.containsKey(idObjet))
                map.put(idObjet, 0);
        }
        sortedMap.putAll(map);
        return sortedMap;
    }
    
    public void remplirListeRubriques(List<Rubrique> listeRubriques)
    {
        this.remplirListeRubriques(listeRubriques, null);
    }

    /**
     * Returns the category with that id after the restriction filter. With a null id it returns
     * the last row read out of all visible categories. Returns null when the category is filtered
     * out or the task is cancelled.
     */
    public Rubrique getRubriqueById(Integer idRubrique)
    {
        Rubrique result = null;
        
        // Colonnes et tables de la requête
        String aTableCollonne[] = { "id_rub", "id_rub_pere", "numberOfChildren", "libelle_rub", "img_rub", "img_tous_rub", "epingle_rub", "tri_rub", "volatile_rub", "ordre_rub" };
        String tableList = "Rubriques r";
        String filtre = (idRubrique == null ? null : "id_rub=" + idRubrique.toString());
        
        // Si les utilisateurs sont actifs
        if (ResourceGetter.getBoolean(this.ctx, "CNUtilisateursActif"))
        {
            // Jointure sur les restrictions de la base utilisateurs
            tableList += String.format(" LEFT JOIN user.Restrictions res ON r.id_rub = res.id_element AND res.type_element = %d ", Integer.valueOf(5));
            // On récupère un filtre sur les programmes de l'utilisateur
            if (filtre == null)
                filtre = "";
            else 
                filtre += " AND ";
            if (UserManager.getInstance(this.ctx).isLoggedIn())
            {
                int idUtilisateur = UserManager.getInstance(this.ctx).getCurrentUserId();
                // La rubrique doit être autorisée par l'un des programmes
                filtre += String.format(" (res.id_element IS NULL OR (r.id_rub = res.id_element AND res.id_programme IN (%s)))", this.getSQLProgrammeFilterForUtilisateur(idUtilisateur));
            }
            else
            {
                // Non connecté
                filtre += " res.id_element IS NULL ";
            }
        }
        
        // A task that is already cancelled returns null before any lock is taken.
        if (this.getAttachedTask() != null && this.getAttachedTask().isCancelled())
        {
            return result;
        }
        // Takes MAIN then USER, the same order used by the other methods that take both, so two
        // such callers never each wait for the lock the other one holds.
        this.aquireLock(DbLock.MAIN);
        this.aquireLock(DbLock.USER);
        HashMap<Integer, Rubrique> mapRubrique = null;
        Cursor cur;
        try
        {
            // The user connection is closed before the same file is attached to the main
            // connection.
            if (this.getDbUser() != null)
            {
                // Close user database before attaching it
                if (this.getDbUser().isOpen())
                    this.getDbUser().close();
            }
            this.getDb().execSQL(String.format("ATTACH '%s' AS user", this.getDbUserPath().getAbsolutePath()));
            cur = this.getDb().query(tableList, aTableCollonne, filtre, null, null, null, null, null);
            // Returning here still runs the finally block, which detaches the file and releases
            // both locks.
            if (cur == null)
                return null;

            mapRubrique = new HashMap<Integer, Rubrique>(cur.getCount());
            int idColumn = cur.getColumnIndex("id_rub");
            int idPereColumn = cur.getColumnIndex("id_rub_pere");
            int libelleColumn = cur.getColumnIndex("libelle_rub");
            int imageColumn = cur.getColumnIndex("img_rub");
            int imageTousColumn = cur.getColumnIndex("img_tous_rub");
            int epingleColumn = cur.getColumnIndex("epingle_rub");
            int volatileColumn = cur.getColumnIndex("volatile_rub");
            int numberOfChildrenColumn = cur.getColumnIndex("numberOfChildren");
            int ordreColumn = cur.getColumnIndex("ordre_rub");
            int triColumn = cur.getColumnIndex("tri_rub");
            
            cur.moveToFirst();
            
            while (cur.isAfterLast() == false) 
            {
                if (this.getAttachedTask() != null && this.getAttachedTask().isCancelled())
                {
                    cur.close();
                    throw new OperationCanceledException();
                }
                
                String ID = cur.getString(idColumn);
                String IDPere = cur.getString(idPereColumn);
                if (IDPere == null)
                    IDPere = Integer.toString(0);
                String libelle = cur.getString(libelleColumn);
                byte[] image = cur.getBlob(imageColumn);
                byte[] imageTous = cur.getBlob(imageTousColumn);
                byte[] epingle = cur.getBlob(epingleColumn);
                boolean isChild, isVolatile;
                isChild = !IDPere.equalsIgnoreCase(Integer.toString(0));
                isVolatile = cur.getInt(volatileColumn) > 0;
                int numberOfChildren = cur.getInt(numberOfChildrenColumn);
                int nbObjets = 0;
                int ordre = cur.getInt(ordreColumn);
                Rubrique.Tri tri = Rubrique.getTriValueForString(cur.getString(triColumn));

                result = new Rubrique(ID, IDPere, libelle, image, imageTous, epingle, isChild, isVolatile, numberOfChildren, nbObjets, ordre, tri);
                mapRubrique.put(Integer.decode(ID), result);
                cur.moveToNext();
            }
            cur.close(); 
        }
        catch (OperationCanceledException e)
        {
            Log.d("CANCEL", "Operation cancelled");
            mapRubrique.clear();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // On détache la base de données utilisateur
            this.getDb().execSQL("DETACH DATABASE user");
            
            this.releaseLock(DbLock.USER);
            this.releaseLock(DbLock.MAIN);
        }
        
        // result is the last category built, or null when no row was read.
        return result;
    }

    /**
     * DATE_ASC and DATE_DESC send object searches to the event methods. DISTANCE is sorted in Java
     * after the query, and ORDRE_FAVORIS joins the user's favourites.
     */
    public enum SQLOrderBy {
        NONE, // Ne rien faire
        NAME, // Trier par libel
        DISTANCE, // Trier par distance à notre postition ( latitude_courante,longitude_courante)
        ORDRE_FAVORIS, // Trier selon l'ordre défini par l'utilisateurs
        DATE_ASC, // Trier par dates en ordre croissant
        DATE_DESC // Trier par dates en ordre décroissant
    }

	/**
	 * Appends the visible categories, either all of them or those with the given parent, each with
	 * its object count. It then sorts the whole list.
	 */
	public void remplirListeRubriques(List<Rubrique> liste, Integer idRubriqueParent) {
		String[] c = {"id_rub", "id_rub_pere", "numberOfChildren", "libelle_rub", "img_rub","img_tous_rub", "epingle_rub", "tri_rub", "volatile_rub", "ordre_rub"};
        String pubs = "Rubriques r";
		String where = null;
		String order = "ordre_rub";

		if (idRubriqueParent == null) {
			where = null;
		} else {
			where = "id_rub_pere=" + idRubriqueParent.toString();
		}

		// With user support on, categories restricted through Restrictions rows with type_element
		// 5 are hidden unless the logged-in user holds one of their active programmes.
		if (ResourceGetter.getBoolean(ctx, "CNUtilisateursActif")) {
	        pubs += String.format(" LEFT JOIN user.Restrictions res ON r.id_rub = res.id_element AND res.type_element = %d ", 5);

			// The parent condition and the restriction condition are joined with AND when both are
			// present.
			if (where == null) where = ""; else where += " AND ";
			if (UserManager.getInstance(ctx).isLoggedIn()) {
				int idUtilisateur = UserManager.getInstance(ctx).getCurrentUserId();
				where += String.format(" (res.id_element IS NULL OR (r.id_rub = res.id_element AND res.id_programme IN (%s)))", getSQLProgrammeFilterForUtilisateur(idUtilisateur));
			} else {
				where += " res.id_element IS NULL ";
			}
		}

		// Nothing is read when the attached task is already cancelled.
		if (getAttachedTask() == null || (getAttachedTask() != null && !getAttachedTask().isCancelled())) {
			aquireLock(DbLock.MAIN);
			aquireLock(DbLock.USER);

			Cursor cur = null;
            HashMap<Integer, Rubrique> mapRubrique = null;

			try {
				// The user connection is closed and marked closed before ATTACH, so a later
				// openDbUser reopens it instead of reusing a closed handle.
				if (getDbUser() != null && getDbUser().isOpen()) {
					getDbUser().close();
					databaseUserOpen = false;
				}
				getDb().execSQL(String.format("ATTACH '%s' AS user", getDbUserPath().getAbsolutePath()));

				cur = getDb().query(pubs, c, where, null, null, null, order, null);
				if (cur != null) {
					mapRubrique = new HashMap<Integer, Rubrique>(cur.getCount());

					int iID = cur.getColumnIndex("id_rub");
					int iIDPere = cur.getColumnIndex("id_rub_pere");
					int iLibelle = cur.getColumnIndex("libelle_rub");
					int iImage = cur.getColumnIndex("img_rub");
					int iImageTous = cur.getColumnIndex("img_tous_rub");
					int iEpingle = cur.getColumnIndex("epingle_rub");
					int iIsVolatile = cur.getColumnIndex("volatile_rub");
					int iNumberOfChildren = cur.getColumnIndex("numberOfChildren");
					int iOrdre = cur.getColumnIndex("ordre_rub");
					int iTri = cur.getColumnIndex("tri_rub");

					cur.moveToFirst();
					while (cur.isAfterLast() == false) {
						// if canceled, we empty the list
						if ((getAttachedTask() != null && getAttachedTask().isCancelled())) {
							cur.close();
							throw new OperationCanceledException();
						}

						String ID = cur.getString(iID);

						String IDPere = cur.getString(iIDPere);
						if (IDPere == null) {
							IDPere = Integer.toString(0);
						}

						String libelle = cur.getString(iLibelle);

						byte[] image = cur.getBlob(iImage);
						byte[] imageTous = cur.getBlob(iImageTous);
						byte[] epingle = cur.getBlob(iEpingle);

						boolean isChild = (IDPere.equalsIgnoreCase(Integer.toString(0)) == false);
						boolean isVolatile = cur.getInt(iIsVolatile) > 0;
						int numberOfChildren = cur.getInt(iNumberOfChildren);
						int nbObjets = 0;
						int ordre = cur.getInt(iOrdre);
						Rubrique.Tri tri = Rubrique.getTriValueForString(cur.getString(iTri));

                        Rubrique r = new Rubrique(ID, IDPere, libelle, image, imageTous, epingle, isChild, isVolatile, numberOfChildren, nbObjets, ordre, tri);
                        mapRubrique.put(Integer.decode(ID), r);

						cur.moveToNext();
					}

					cur.close();
				}
			} catch (OperationCanceledException oce) {
				Log.d("CANCEL", "Operation cancelled");
                // On cancel the map is emptied, so nothing is appended and no counts are computed
                // below.
                mapRubrique.clear();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				getDb().execSQL("DETACH DATABASE user");
				releaseLock(DbLock.USER);
				releaseLock(DbLock.MAIN);
			}

            if (mapRubrique != null) {
                // Counts run after the locks are released and the file is detached, because
                // fillObjectsCountForListeRubrique takes USER and attaches the user file itself.
                fillObjectsCountForListeRubrique(mapRubrique);
                liste.addAll(mapRubrique.values());
                Collections.sort(liste);
            }
		}
	}

	@SuppressLint("UseSparseArrays")
	public void remplirListeCritere(List<Critere> liste, Integer idCritereParent) {
		// A parent id filters affichage_critere, compared as quoted text.
		Cursor cur = getDb().query("Criteres", new String[]{"id_critere", "affichage_critere", "libelle_critere","picto_critere"}, idCritereParent == null ? null : "affichage_critere='" + idCritereParent.toString() + "'", null, null, null, null, null);

		if (cur != null) {
			// Keying the map by id keeps one Critere per id before the list is sorted.
			HashMap<Integer, Critere> mapCritere = new HashMap<Integer, Critere>(cur.getCount());

			int iID = cur.getColumnIndex("id_critere");
			int iIDPere = cur.getColumnIndex("affichage_critere");
			int iLibelle = cur.getColumnIndex("libelle_critere");
			int iImage = cur.getColumnIndex("picto_critere");

			cur.moveToFirst();
			while (cur.isAfterLast() == false) {
				int id = cur.getInt(iID);

				int idPere = cur.getInt(iIDPere);
				String libelle = cur.getString(iLibelle);
				byte[] image = cur.getBlob(iImage);

				Critere c = new Critere(id, idPere, libelle, image);
                mapCritere.put(id, c);
                cur.moveToNext();
			}

			cur.close();
            liste.addAll(mapCritere.values());
            Collections.sort(liste);
		}
	}

	/**
	 * Appends a category's informations in pos order, then by id, hiding restricted ones
	 * (type_element 2) as elsewhere. An error returns early, but the finally block still detaches
	 * and releases USER.
	 */
	public void remplirListeInformations(List<Information> liste, int idRubriqueParent) {
		String[] c = {"i.id_info", "titre_info", "texte_info", "picto_info", "pos"};
		String pubs = " Informations i JOIN lien_Rubriques_Informations lri ON i.id_info = lri.id_info ";
		String where = " id_rub=" + Integer.toString(idRubriqueParent) + " ";
		String order = " pos,i.id_info ";

		if (ResourceGetter.getBoolean(ctx, "CNUtilisateursActif")) {
			pubs += String.format(" LEFT JOIN user.Restrictions res ON i.id_info = res.id_element AND res.type_element=%d ", 2);

			if (UserManager.getInstance(ctx).isLoggedIn()) {
				int idUtilisateur = UserManager.getInstance(ctx).getCurrentUserId();
				where += String.format(" AND (res.id_element IS NULL OR (i.id_info = res.id_element AND res.id_programme IN (%s))) ", getSQLProgrammeFilterForUtilisateur(idUtilisateur));
			} else {
				where += " AND res.id_element IS NULL ";
			}
		}

		Cursor cur = null;

		aquireLock(DbLock.USER);

		try {
			getDb().execSQL(String.format("ATTACH '%s' AS user", getDbUserPath().getAbsolutePath()));

			cur = getDb().query(pubs, c, where, null, null, null, order, null);
			if (cur != null) {
				cur.moveToFirst();
				while (cur.isAfterLast() == false) {
					String ID = cur.getString(0);

					String libelle = cur.getString(1);
					String texte = cur.getString(2);
					byte[] image = cur.getBlob(3);
					int pos = cur.getInt(4);

					Information i = new Information(ID, libelle, image, texte, pos);
					liste.add(i);
					cur.moveToNext();
				}
				cur.close();
			}

		} catch (Exception e) {
			// Rows added before the error stay in the list.
			return;
		} finally {
			getDb().execSQL("DETACH DATABASE user");
			releaseLock(DbLock.USER);
		}
	}

	public int remplirListeObjets(List<Objet> liste, Integer idRubrique, double latitude_courante, double longitude_courante, boolean isGeolocalised) {
		return remplirListeObjets(liste, idRubrique, latitude_courante, longitude_courante, isGeolocalised, SQLOrderBy.DISTANCE, 0);
	}

	public int remplirListeObjets(List<Objet> liste, Integer idRubrique, double latitude_courante, double longitude_courante, boolean isGeolocalised, SQLOrderBy tri, int limit) {
		return remplirListeObjets(liste, idRubrique, latitude_courante, longitude_courante, isGeolocalised, tri, limit, null, null);
	}
    public int remplirListeObjets(List<Objet> liste, Integer idRubrique, double latitude_courante, double longitude_courante, boolean isGeolocalised, SQLOrderBy tri, int limit, ArrayList<String> excludeIds, String motscles) {
        return remplirListeObjets(liste, idRubrique, latitude_courante, longitude_courante, isGeolocalised, tri, limit, excludeIds, motscles, false);
    }
    public int remplirListeObjets(List<Objet> liste, Integer idRubrique, double latitude_courante, double longitude_courante, boolean isGeolocalised, SQLOrderBy tri, int limit, ArrayList<String> excludeIds, String motscles, boolean excludeNonLocalised) {
        return remplirListeObjets(liste, idRubrique, latitude_courante, longitude_courante, isGeolocalised, tri, limit, excludeIds, motscles, excludeNonLocalised, false, null);
    }
    public int remplirListeObjets(List<Objet> liste, Integer idRubrique, double latitude_courante, double longitude_courante, boolean isGeolocalised, SQLOrderBy tri, int limit, ArrayList<String> excludeIds, String motscles, boolean excludeNonLocalised, boolean excludeZone, String idEvenementLie) {
        return remplirListeObjets(liste, idRubrique, latitude_courante, longitude_courante, isGeolocalised, tri, limit, excludeIds, motscles, excludeNonLocalised, excludeZone, idEvenementLie, null);
    }
    public int remplirListeObjets(List<Objet> liste, Integer idRubrique, double latitude_courante, double longitude_courante, boolean isGeolocalised, SQLOrderBy tri, int limit, ArrayList<String> excludeIds, String motscles, boolean excludeNonLocalised, boolean excludeZone, String idEvenementLie, ArrayList<Critere> criteres) {
        return remplirListeObjets(liste, idRubrique, latitude_courante, longitude_courante, isGeolocalised, tri, limit, excludeIds, motscles, excludeNonLocalised, excludeZone, idEvenementLie, criteres, null);
    }
	/**
	 * Appends full objects for a search and returns the number of matching ids before the limit.
	 * Date orders hand the work to remplirListeEvenements and then return 0.
	 */
	@SuppressLint("UseSparseArrays")
	public int remplirListeObjets(List<Objet> liste, Integer idRubrique, double latitude_courante, double longitude_courante, boolean isGeolocalised, SQLOrderBy tri, int limit, ArrayList<String> excludeIds, String motscles, boolean excludeNonLocalised, boolean excludeZone, String idEvenementLie, ArrayList<Critere> criteres, Programme programme) {
		int totalCount = 0;

        // Filtrer sur la rubrique id RubriqueParent
        if (idRubrique == null) {
            idRubrique = 0;
        }

        if (excludeIds == null) {
            excludeIds = new ArrayList<String>(0);
        }

        // The event path ignores keywords, excluded ids, criteria and programme.
        if (tri == SQLOrderBy.DATE_ASC || tri == SQLOrderBy.DATE_DESC) {
            remplirListeEvenements(liste, idRubrique, latitude_courante, longitude_courante, isGeolocalised, tri, limit, null, null, null);

        } else {
            String[] c;
            String pubs = "Objets o JOIN lien_Objets_Rubriques lor ON o.id_objet = lor.id_objet";
            String where = " o.etape=0 " + getSQLDatePublicationFilterWithAlias("o", "AND");
            String having = "";
            String order = null;
            ArrayList<String> whereArgs = new ArrayList<String>();

            if (tri != SQLOrderBy.DISTANCE) {
                c = new String[]{"DISTINCT(o.id_objet)"};
            } else {
                c = new String[]{"DISTINCT(o.id_objet)", "lat_objet", "lgt_objet"};
            }

            // Zone exclusion drops objects that belong to any category whose name starts with #.
            if (idRubrique > 0) {
                where += " AND lor.id_rub = " + Integer.toString(idRubrique);
                if (excludeZone) {
                    where += " AND lor.id_objet NOT IN (SELECT id_objet FROM Rubriques r1 JOIN lien_Objets_Rubriques lor1 ON r1.id_rub=lor1.id_rub WHERE substr(r1.libelle_rub,1,1) == '#')";
                }
            }

            if (excludeIds.size() > 0) {
                // One ? is added per excluded id, and the ids are added to whereArgs in the same
                // order.
                String ids = TextUtils.join(",", Collections.nCopies(excludeIds.size(), "?"));
                where += " AND o.id_objet NOT IN (" + ids + ")";
                whereArgs.addAll(excludeIds);
            }

            if (excludeNonLocalised) {
                where += " AND NOT (o.lat_objet==o.lgt_objet AND o.lgt_objet == 0) ";
            }

            // Favourite order joins the user file's Favoris, so only the current user's favourites
            // are returned. The sort here is still by name.
            if (tri == SQLOrderBy.ORDRE_FAVORIS) {
                pubs += " JOIN user.Favoris f ON f.id_objet = o.id_objet ";

                int idUtilisateur = UserManager.getInstance(ctx).getCurrentUserId();
                where += String.format(" AND f.id_utilisateur = %d", idUtilisateur);
            }

            if (motscles != null) {
                // The keyword filter matches the same way as in getNombreObjetRubrique: each word
                // of at least 3 characters has to follow a comma in o.mc.
                ArrayList<String> mc = extractWordsInSentence(motscles, 3);
                if (mc.size() > 0) {
                    where += " AND (";
                    String or = "";
                    for (String mot : mc) {
                        where += or + " o.mc LIKE '%," + mot.replace("'", "''") + "%'";
                        or = " OR ";
                    }
                    where += ")";
                }
            }

            String tmpTableQuery = "";

            // Restricted ids are bound through placeholders like the excluded ids. A null list,
            // from a cancelled task, adds no condition.
            List<String> listIdsRestreints = getListIdsRestreints();
            if (listIdsRestreints != null && !listIdsRestreints.isEmpty()) {
                where += String.format(" AND o.id_objet NOT IN (%s)", TextUtils.join(",", Collections.nCopies(listIdsRestreints.size(), "?")));
                whereArgs.addAll(listIdsRestreints);
            }

            // A programme keeps only objects that carry a type 3 restriction for that programme
            // id.
            if (programme != null) {
                pubs += String.format(" JOIN user.Restrictions res_prog ON o.id_objet = res_prog.id_element AND res_prog.type_element = %d", 3);
                where += String.format(" AND res_prog.id_programme = %d", Integer.parseInt(programme.getId()));
            }

            if (criteres != null && criteres.size() > 0) {
                ArrayList<String> columnList = new ArrayList<String>(Arrays.asList(c));
                columnList.add("GROUP_CONCAT(DISTINCT(id_critere)) as ids_critere");
                c = columnList.toArray(new String[columnList.size()+1]);

                pubs += " JOIN lien_Objets_Criteres loc ON o.id_objet = loc.id_objet ";

                // Criteres regroupes par parent : OR au sein d'un groupe, AND entre les groupes
                HashMap<Integer, ArrayList<String>> sortedCriteresIDs = new HashMap<Integer, ArrayList<String>>();
                for (Critere c1 : criteres) {
                    if (c1.getIdPere() != 0) {
                        Integer idPere = c1.getIdPere();
                        if (!sortedCriteresIDs.keySet().contains(idPere)) {
                            sortedCriteresIDs.put(idPere, new ArrayList<String>());
                        }
                        // Criteria that share a parent are ORed and the groups are ANDed. For
                        // example, criteria 4 and 5 under parent 1 and 9 under parent 2 give
                        // HAVING (… LIKE '%,4,%' OR … LIKE '%,5,%') AND (… LIKE '%,9,%'). The
                        // commas added around ids_critere stop 4 from matching 14, and criteria
                        // whose parent is 0 are ignored.
                        sortedCriteresIDs.get(idPere).add(String.format(" ','||ids_critere||',' LIKE '%%,%s,%%' ", c1.getID()));
                    }
                }
                ArrayList<String> ors = new ArrayList<String>();
                for (ArrayList<String> criteresIDs : sortedCriteresIDs.values()) {
                    ors.add(TextUtils.join(" OR ", criteresIDs));
                }

                having += String.format("(%s)", TextUtils.join(") AND (", ors));
            }

            if (tri == SQLOrderBy.DISTANCE) {
                order = "";
            } else {
                // COLLATE NOCASE sorts names without regard to ASCII case.
                order = "o.libelle_objet COLLATE NOCASE ASC";
            }

            if (idEvenementLie != null) {
                pubs += " JOIN lien_Objets_Objets loo ON (loo.id_objet = o.id_objet OR loo.id_objet_lie = o.id_objet) ";
                where += " AND (loo.id_objet = ? OR loo.id_objet_lie = ?) ";
                // whereArgs has to follow the order of the placeholders in where: excluded ids,
                // then restricted ids, then the linked id twice.
                whereArgs.add(idEvenementLie);
                whereArgs.add(idEvenementLie);
            }

            String[] listIds = {};

            aquireLock(DbLock.USER);
            try {
                getDb().execSQL(String.format("ATTACH DATABASE '%s' AS user", getDbUserPath().getAbsolutePath()));
                if (tmpTableQuery.length() > 0) {
                    getDb().execSQL(tmpTableQuery);
                }

                // Grouping by object id folds the extra rows from category, criterion and link
                // joins into one row per object.
                Cursor cur = getDb().query(pubs, c, where, whereArgs.toArray(new String[whereArgs.size()]), "o.id_objet", having, order, null);
                cur.moveToFirst();

                listIds = new String[cur.getCount()];

                // Positions past limit are left null, except for DISTANCE, which needs every id
                // before sorting and cutting.
                while (cur.isAfterLast() == false && (cur.getPosition() < limit || limit == 0 || tri == SQLOrderBy.DISTANCE)) {
                    listIds[cur.getPosition()] = cur.getString(0);
                    cur.moveToNext();
                }

                // The full match count is the last row's position plus one. With no rows,
                // moveToLast leaves the position at -1, which gives 0.
                cur.moveToLast();
                totalCount = cur.getPosition() + 1;

                cur.close();

            } catch (Exception e) {
            } finally {
                // The catch above is empty, so a failed query leaves listIds empty and the method
                // returns 0.
                getDb().execSQL("DETACH DATABASE user");
                releaseLock(DbLock.USER);
            }

            TreeMap<String,Integer> hm = null;
            if (tri == SQLOrderBy.DISTANCE) {
                hm = sortObjectIdsByDistance(new ArrayList<String>(Arrays.asList(listIds)), new GPSPoint(latitude_courante, longitude_courante));

                if (hm != null) {
                    // listIds is cleared first, so any slot beyond the sorted map's size stays
                    // null and ends the loop below.
                    Arrays.fill(listIds, null);
                    hm.keySet().toArray(listIds);
                }
            }

            if (listIds != null) {
                // The loop stops at the first null slot, at the limit, or at the end of the array.
                for (int i = 0; (i < listIds.length && (i < limit || limit == 0) && listIds[i] != null); i++) {
                    // Calculer la distance
                    Objet o = getObjetByID(listIds[i]);
                    if (isGeolocalised) {
                        float[] results = {0};
                        if (hm == null) {
                            // Without a distance map, each distance is measured from the current
                            // point. A visit uses its nearest step.
                            if (o.getType() == Objet.Type.VISITE) {
                                setPositionDistanceVisite((Visite) o, new GPSPoint(latitude_courante, longitude_courante));
                            } else {
                                Location.distanceBetween(latitude_courante, longitude_courante, o.getLatitude(), o.getLongitude(), results);
                                o.setDistance(results[0]);
                            }
                        } else {
                            // The whole-metre distance computed in sortObjectIdsByDistance is
                            // reused here.
                            o.setDistance(hm.get(o.getId()));
                        }
                    }
                    liste.add(o);
                }
            }
        }

        return totalCount;
    }

	public int remplirListeIdsObjets(List<String> liste, Integer idRubrique, double latitude_courante, double longitude_courante, boolean isGeolocalised) {
		return remplirListeIdsObjets(liste, idRubrique, latitude_courante, longitude_courante, isGeolocalised, SQLOrderBy.DISTANCE, 0);
	}

	/**
	 * These are the keys of the parameter map read by remplirListeIdsObjets(List, HashMap). A key
	 * that is missing, or holds a value of the wrong type, falls back to a default.
	 */
	public enum SearchEngineParameterKey {
		ORDER, FROM_LOCATION, RUBRIQUE, KEYWORD, LIMIT, EXCLUDE_IDS, EXCLUDE_NON_LOCALIZED, EXCLUDE_ZONE, EXCLUDE_RUBRIQUE, LINKED_TO_ID_OBJET, CRITERES, PROGRAMME, WITH_MULTIMEDIA_TYPE
	}

	/**
	 * Add (or append) Object ids too matching location, keyword, category and place information.
	 * @param liste list of String to fill
	 * @param idRubrique id of the category field (pass 0 for all categories)
	 * @param latitude_courante current latitude to sort by distance
	 * @param longitude_courante current longitude to sort by distance
	 * @param isGeolocalised TRUE if latitude/longitude given, FALSE if not (sort by name/fav order)
	 * @param tri SQLOrderBy enum constant: sort order
	 * @param limit limit number of results
	 * @return number of results
	 */
	public int remplirListeIdsObjets(List<String> liste, Integer idRubrique, double latitude_courante, double longitude_courante, boolean isGeolocalised, SQLOrderBy tri, int limit) {
		return remplirListeIdsObjets(liste, idRubrique, latitude_courante, longitude_courante, isGeolocalised, tri, limit, null, null);
	}

	public int remplirListeIdsObjets(List<String> liste, Integer idRubrique, double latitude_courante, double longitude_courante, boolean isGeolocalised, SQLOrderBy tri, int limit, ArrayList<String> excludeIds, String motscles) {
		return remplirListeIdsObjets(liste, idRubrique, latitude_courante, longitude_courante, isGeolocalised, tri, limit, excludeIds, motscles, false);
	}

	public int remplirListeIdsObjets(List<String> liste, Integer idRubrique, double latitude_courante, double longitude_courante, boolean isGeolocalised, SQLOrderBy tri, int limit, ArrayList<String> excludeIds, String motscles, boolean excludeNonLocalised) {
		return remplirListeIdsObjets(liste, idRubrique, latitude_courante, longitude_courante, isGeolocalised, tri, limit, excludeIds, motscles, excludeNonLocalised, false, null);

	}

	public int remplirListeIdsObjets(List<String> liste, Integer idRubrique, double latitude_courante, double longitude_courante, boolean isGeolocalised, SQLOrderBy tri, int limit, ArrayList<String> excludeIds, String motscles, boolean excludeNonLocalised, boolean excludeZone, String idEvenementLie) {
		return remplirListeIdsObjets(liste, idRubrique, latitude_courante, longitude_courante, isGeolocalised, tri, limit, excludeIds, motscles, excludeNonLocalised, excludeZone, idEvenementLie, null);
	}

	public int remplirListeIdsObjets(List<String> liste, Integer idRubrique, double latitude_courante, double longitude_courante, boolean isGeolocalised, SQLOrderBy tri, int limit, ArrayList<String> excludeIds, String motscles, boolean excludeNonLocalised, boolean excludeZone, String idEvenementLie, ArrayList<Critere> criteres) {
		return remplirListeIdsObjets(liste, idRubrique, latitude_courante, longitude_courante, isGeolocalised, tri, limit, excludeIds, motscles, excludeNonLocalised, excludeZone, idEvenementLie, criteres, null);
	}

	public int remplirListeIdsObjets(List<String> liste, Integer idRubrique, double latitude_courante, double longitude_courante, boolean isGeolocalised, SQLOrderBy tri, int limit, ArrayList<String> excludeIds, String motscles, boolean excludeNonLocalised, boolean excludeZone, String idEvenementLie, ArrayList<Critere> criteres, Programme programme) {
		return remplirListeIdsObjets(liste, idRubrique, latitude_courante, longitude_courante, isGeolocalised, tri, limit, excludeIds, motscles, excludeNonLocalised, excludeZone, idEvenementLie, criteres, programme, 0);
	}

	/**
	 * Packs the positional arguments into the parameter map. WITH_MULTIMEDIA_TYPE is never set by
	 * this overload.
	 */
	public int remplirListeIdsObjets(List<String> liste, Integer idRubrique, double latitude_courante, double longitude_courante, boolean isGeolocalised, SQLOrderBy tri, int limit, ArrayList<String> excludeIds, String motscles, boolean excludeNonLocalised, boolean excludeZone, String idEvenementLie, ArrayList<Critere> criteres, Programme programme, Integer excludeRub) {

		HashMap<SearchEngineParameterKey, Object> params = new HashMap<SearchEngineParameterKey, Object>();
		params.put(SearchEngineParameterKey.RUBRIQUE, idRubrique);
		params.put(SearchEngineParameterKey.FROM_LOCATION, new GPSPoint(latitude_courante, longitude_courante));
		params.put(SearchEngineParameterKey.ORDER, tri);
		params.put(SearchEngineParameterKey.LIMIT, limit);
		params.put(SearchEngineParameterKey.EXCLUDE_IDS, excludeIds);
		params.put(SearchEngineParameterKey.KEYWORD, motscles);
		params.put(SearchEngineParameterKey.EXCLUDE_NON_LOCALIZED, excludeNonLocalised);
		params.put(SearchEngineParameterKey.EXCLUDE_ZONE, excludeZone);
		params.put(SearchEngineParameterKey.LINKED_TO_ID_OBJET, idEvenementLie);
		params.put(SearchEngineParameterKey.CRITERES, criteres);
		params.put(SearchEngineParameterKey.PROGRAMME, programme);
		params.put(SearchEngineParameterKey.EXCLUDE_RUBRIQUE, excludeRub);

		return remplirListeIdsObjets(liste, params);

	}

	/**
	 * Fills ids for a search described by params and returns the match count before the limit. For
	 * date orders it returns the event method's count instead.
	 */
	public int remplirListeIdsObjets(List<String> liste, HashMap<SearchEngineParameterKey, Object> params) {
		Object pIdRubrique = params.get(SearchEngineParameterKey.RUBRIQUE);
		Object pFromLocation = params.get(SearchEngineParameterKey.FROM_LOCATION);
		Object pOrder = params.get(SearchEngineParameterKey.ORDER);
		Object pLimit = params.get(SearchEngineParameterKey.LIMIT);
		Object pExcludeIds = params.get(SearchEngineParameterKey.EXCLUDE_IDS);
		Object pKeyword = params.get(SearchEngineParameterKey.KEYWORD);
		Object pExcludeNonLocalized = params.get(SearchEngineParameterKey.EXCLUDE_NON_LOCALIZED);
		Object pExcludeZone = params.get(SearchEngineParameterKey.EXCLUDE_ZONE);
		Object pLinkedToIdObjet = params.get(SearchEngineParameterKey.LINKED_TO_ID_OBJET);
		Object pCriteres = params.get(SearchEngineParameterKey.CRITERES);
		Object pProgramme = params.get(SearchEngineParameterKey.PROGRAMME);
		Object pExcludeRubrique = params.get(SearchEngineParameterKey.EXCLUDE_RUBRIQUE);
		Object pWithMultimediaType = params.get(SearchEngineParameterKey.WITH_MULTIMEDIA_TYPE);

		// Defaults when a value is missing or has the wrong type: category 0 means all, limit 0
		// means none, excludeRub 0 means none, and both boolean flags are false.
		Integer idRubrique = (pIdRubrique != null && pIdRubrique instanceof Integer) ? (Integer) pIdRubrique : 0;
		Double latitude_courante = (pFromLocation != null && pFromLocation instanceof GPSPoint) ? ((GPSPoint) pFromLocation).getLatitude() : 0.0;
		Double longitude_courante = (pFromLocation != null && pFromLocation instanceof GPSPoint) ? ((GPSPoint) pFromLocation).getLongitude() : 0.0;
		// Any non-null FROM_LOCATION marks the search as located, even a value that is not a
		// GPSPoint, whose coordinates then fall back to 0.
		Boolean isGeolocalised = (pFromLocation != null) ? true : false;
		pOrder = (pOrder != null && pOrder instanceof SQLOrderBy) ? (SQLOrderBy) pOrder : SQLOrderBy.NONE;
		Integer limit = (pLimit != null && pLimit instanceof Integer) ? (Integer) pLimit : 0;
		pExcludeIds = (pExcludeIds != null && pExcludeIds instanceof ArrayList<?>) ? (ArrayList<?>) pExcludeIds : null;
		pKeyword = (pKeyword != null && pKeyword instanceof String) ? (String) pKeyword : null;
		Boolean excludeNonLocalised = (pExcludeNonLocalized != null && pExcludeNonLocalized instanceof Boolean) ? (Boolean) pExcludeNonLocalized : false;
		Boolean excludeZone = (pExcludeZone != null && pExcludeZone instanceof Boolean) ? (Boolean) pExcludeZone : false;
		pLinkedToIdObjet = (pLinkedToIdObjet != null && pLinkedToIdObjet instanceof String) ? (String) pLinkedToIdObjet : null;
		pCriteres = (pCriteres != null && pCriteres instanceof ArrayList<?>) ? (ArrayList<?>) pCriteres : null;
		pProgramme = (pProgramme != null && pProgramme instanceof Programme) ? (Programme) pProgramme : null;
		Integer excludeRub = (pExcludeRubrique != null && pExcludeRubrique instanceof Integer) ? (Integer) pExcludeRubrique : 0;
		pWithMultimediaType = (pWithMultimediaType != null && pWithMultimediaType instanceof String) ? (String) pWithMultimediaType : null;

		ArrayList<String> excludeIds = null;
		if (pExcludeIds != null) {
			excludeIds = new ArrayList<String>();
			// Entries that are not String are dropped from the excluded ids, and those that are
			// not Critere are dropped from the criteria.
			for (Object excludeId : (ArrayList<?>) pExcludeIds) {
				if (excludeId instanceof String) {
					excludeIds.add((String) excludeId);
				}
			}
		}

		ArrayList<Critere> criteres = null;
		if (pCriteres != null) {
			criteres = new ArrayList<Critere>();
			for (Object critere : (ArrayList<?>) pCriteres) {
				if (critere instanceof Critere) {
					criteres.add((Critere) critere);
				}
			}
		}

		if (excludeIds == null) {
			excludeIds = new ArrayList<String>(0);
		}

		int i = 0;
		if (pOrder != SQLOrderBy.DATE_ASC && pOrder != SQLOrderBy.DATE_DESC) {

			String tables = "Objets o JOIN lien_Objets_Rubriques lor ON o.id_objet = lor.id_objet";

			String[] columns;
			if (pOrder != SQLOrderBy.DISTANCE) {
				columns = new String[] { "DISTINCT(o.id_objet)" };
			} else {
				columns = new String[] { "DISTINCT(o.id_objet)", "lat_objet", "lgt_objet" };
			}

			ArrayList<String> selectionArgs = new ArrayList<String>();
			String selection = " o.etape=0 " + BDAccess.getSQLDatePublicationFilterWithAlias("o", "AND");
			if (idRubrique > 0) {
				selection = selection + " AND lor.id_rub = " + Integer.toString(idRubrique);
				if (excludeZone) {
					selection = selection + " AND lor.id_objet NOT IN (SELECT id_objet FROM Rubriques r1 JOIN lien_Objets_Rubriques lor1 ON r1.id_rub=lor1.id_rub WHERE substr(r1.libelle_rub,1,1) == '#')";
				}
			}
			if (excludeIds.size() > 0) {
				String placeholders = TextUtils.join(",", Collections.nCopies(excludeIds.size(), "?"));
				selection = selection + " AND o.id_objet NOT IN (" + placeholders + ")";
				selectionArgs.addAll(excludeIds);
			}
			if (excludeNonLocalised) {
				selection = selection + " AND NOT (o.lat_objet==o.lgt_objet AND o.lgt_objet == 0) ";
			}
			// Drops every object that also belongs to category excludeRub.
			if (excludeRub > 0) {
				selection = selection + " AND o.id_objet NOT IN (SELECT id_objet FROM lien_Objets_Rubriques lor2 WHERE lor2.id_rub = " + excludeRub.toString() + ")";
			}
			if (pKeyword != null) {
				ArrayList<String> mc = extractWordsInSentence((String) pKeyword, 3);
				if (mc.size() > 0) {
					selection = selection + " AND (";
					String or = "";
					for (String mot : mc) {
						// quotes are doubled so the word stays inside the SQL string literal
						selection = selection + or + " o.mc LIKE '%," + mot.replace("'", "''") + "%'";
						or = " OR ";
					}
					selection = selection + ")";
				}
			}

			String tmpTableQuery = "";

			// Restrictions
			List<String> listIdsRestreints = getListIdsRestreints();
			// Restricted ids are written inline here, each in single quotes, for example
			// ('LIEU-0000000001','EVMT-0000000002').
			selection += (listIdsRestreints != null && !listIdsRestreints.isEmpty()) ? String.format(" AND o.id_objet NOT IN ('%s')", TextUtils.join("','", listIdsRestreints)) : "";

			// Programme search
			if (pProgramme != null) {
				tables += String.format(" JOIN user.Restrictions res_prog ON o.id_objet = res_prog.id_element AND res_prog.type_element = %d", 3);

				selection += String.format(" AND res_prog.id_programme = %d", Integer.parseInt(((Programme) pProgramme).getId()));
			}

			// Only with multimedia of a given type
			if (pWithMultimediaType != null) {
				// The join with Multimedia produces one row per matching media item, and GROUP BY
				// o.id_objet folds them back into one row per object.
				tables += " JOIN Multimedia m ON o.id_objet = m.id_objet ";
				selection += " AND m.id_type_multimedia = ?";
				selectionArgs.add((String) pWithMultimediaType);
			}

			String having = "";
			if (criteres != null && criteres.size() > 0) {

				ArrayList<String> lst = new ArrayList<String>(Arrays.asList(columns));
				lst.add("GROUP_CONCAT(DISTINCT(id_critere)) as ids_critere");
				columns = lst.toArray(new String[lst.size() + 1]);
				columns = columns;
				tables = tables + " JOIN lien_Objets_Criteres loc ON o.id_objet = loc.id_objet ";

				// criteria sharing the same parent are OR-ed, groups are AND-ed
				HashMap<Integer, ArrayList<String>> sortedCriteresIDs = new HashMap<Integer, ArrayList<String>>();
				for (Critere c : criteres) {
					if (c.getIdPere() != 0) {
						Integer idPere = c.getIdPere();
						if (!sortedCriteresIDs.keySet().contains(idPere)) {
							sortedCriteresIDs.put(idPere, new ArrayList<String>());
						}
						sortedCriteresIDs.get(idPere).add(String.format(" ','||ids_critere||',' LIKE '%%,%s,%%' ", c.getID()));
					}
				}

				ArrayList<String> ors = new ArrayList<String>();
				for (ArrayList<String> criteresIDs : sortedCriteresIDs.values()) {
					ors.add(TextUtils.join(" OR ", criteresIDs));
				}
				having += String.format("(%s)", TextUtils.join(") AND (", ors));
			}

			String order;
			if (pOrder == SQLOrderBy.DISTANCE) {
				order = "";
			} else {
				order = "o.libelle_objet COLLATE NOCASE ASC";
			}

			// Favourite order replaces the name order with the user's f.ordre and keeps only the
			// current user's favourites, whose id is bound as an argument.
			if (pOrder == SQLOrderBy.ORDRE_FAVORIS) {
				order = "f.ordre ASC";
				tables = tables + " JOIN user.Favoris f ON f.id_objet = o.id_objet";
				selection += " AND f.id_utilisateur = ?";
				selectionArgs.add(String.valueOf(UserManager.getInstance(ctx).getCurrentUserId()));
			}

			if (pLinkedToIdObjet != null) {
				tables = tables + " JOIN lien_Objets_Objets loo ON (loo.id_objet = o.id_objet OR loo.id_objet_lie = o.id_objet) ";
				selection = selection + " AND (loo.id_objet = ? OR loo.id_objet_lie = ?) ";
				// The bound arguments follow the order of the placeholders: excluded ids, media
				// type, user id, then the linked id twice.
				selectionArgs.add((String) pLinkedToIdObjet);
				selectionArgs.add((String) pLinkedToIdObjet);
			}

			// Takes MAIN then USER, the order used by getRubriqueById and remplirListeRubriques.
			aquireLock(DbLock.MAIN);
			aquireLock(DbLock.USER);
			String[] listIds = {};
			try {
				// PERFORMING SQL QUERY
				this.getDb().execSQL(String.format("ATTACH DATABASE '%s' AS user", getDbUserPath().getAbsolutePath()));

				if (tmpTableQuery.length() > 0) {
					this.getDb().execSQL(tmpTableQuery);
				}

				Cursor cur = this.getDb().query(tables, columns, selection, selectionArgs.toArray(new String[selectionArgs.size()]), "o.id_objet", having, order, null);

				// BENCHMARKING
				Date dateDebut = new Date();
				cur.moveToFirst();
				Date dateFin = new Date();
				Log.d("BENCH", "moveToFirst remplirListeIdsObjets : " + (dateFin.getTime() - dateDebut.getTime()) + " ms");

				// Only positions below the limit are filled, except for DISTANCE, which needs
				// every id before sorting.
				listIds = new String[cur.getCount()];
				while (!cur.isAfterLast() && (cur.getPosition() < limit || limit == 0 || pOrder == SQLOrderBy.DISTANCE)) {
					listIds[cur.getPosition()] = cur.getString(0);
					cur.moveToNext();
				}
				cur.moveToLast();
				i = cur.getPosition() + 1;
				cur.close();
			} catch (Exception e) {

			} finally {
				this.getDb().execSQL("DETACH DATABASE user");

				releaseLock(DbLock.USER);
				releaseLock(DbLock.MAIN);
			}
			// SORT BY DISTANCE WANTED => HASHMAP SORT
			if (pOrder == SQLOrderBy.DISTANCE) {
				// The sorted ids overwrite listIds, which is cleared first so unused slots stay
				// null.
				TreeMap<String, Integer> hm = sortObjectIdsByDistance(new ArrayList<String>(Arrays.asList(listIds)), new GPSPoint(latitude_courante, longitude_courante));
				if (hm != null) {
					Arrays.fill(listIds, null);
					hm.keySet().toArray(listIds);
				}
			}

			if (listIds != null) {
				for (int i1 = 0; i1 < listIds.length && (i1 < limit || limit == 0); i1++) {

					if (listIds[i1] != null) {
						liste.add(listIds[i1]);
					} else {
						break;
					}
				}
			}
		} else {
			// This returns the number of ids the event method added, because it applies the limit
			// in SQL.
			i = remplirListeIdsEvenements(liste, idRubrique, latitude_courante, longitude_courante, isGeolocalised, (SQLOrderBy) pOrder, limit, null, null, null);
		}

		return i;
	}

	/**
	 * Add (or append) Event ids too matching location, keyword, category and excluded ids information and event's time period.
	 * @param maBibliotheque list of String to fill
	 * @param idRubrique id of the category field (pass 0 for all categories)
	 * @param latitude_courante current latitude to sort by distance
	 * @param longitude_courante current longitude to sort by distance
	 * @param isGeolocalised TRUE if latitude/longitude given, FALSE if not (sort by name/fav order)
	 * @param tri SQLOrderBy enum constant: sort order
	 * @param limit limit number of results
	 * @param dateDebut date inferior limit to filter events
	 * @param dateFin date superior limit to filter events
	 * @param idObjetLie id of a linked object
	 * @return number of results
	 */
	public int remplirListeIdsEvenements(List<String> maBibliotheque, Integer idRubrique, double latitude_courante, double longitude_courante, boolean isGeolocalised, SQLOrderBy tri, int limit, Date dateDebut, Date dateFin, String idObjetLie) {
		return remplirListeIdsEvenements(maBibliotheque, idRubrique, latitude_courante, longitude_courante, isGeolocalised, tri, limit, dateDebut, dateFin, idObjetLie, null);
	}

  /**
   * Builds comma-separated escaped literals, so [a, b'c] gives 'a','b''c'. A null or empty list
   * gives '', so IN ('') matches nothing.
   */
  private static String joinQuoted(List<String> values) {
    if (values == null || values.isEmpty()) return "''";
    StringBuilder sb = new StringBuilder();
    for (String v : values) {
      if (sb.length() > 0) sb.append(',');
      sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(v)));
    }
    return sb.toString();
  }


  /**
   * Works in two passes. The first collects event ids from Affichage_EVMT inside the date window,
   * ordered by each event's earliest start. The second filters them through Objets by category,
   * publication, link, restriction and programme. Returns the number of ids added.
   */
  public int remplirListeIdsEvenements(List<String> maBibliotheque, Integer idRubrique, double latitude_courante, double longitude_courante, boolean isGeolocalised, SQLOrderBy tri, int limit, Date dateDebut, Date dateFin, String idObjetLie, Programme programme) {
    if (idRubrique == null) {idRubrique = 0;}

    ArrayList<String> idsObjetEVMT = new ArrayList<String>();
    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US );
    String  stringDateDebut =  null, stringDateFin = null;
    String wa;
    if(dateDebut != null) stringDateDebut = dateFormatter.format(dateDebut);
    if(dateFin != null) stringDateFin = dateFormatter.format(dateFin);
    String critereDateDebut = "", critereDateFin = "";
    // An event overlaps the window when it starts before dateFin and ends on or after dateDebut.
    if (stringDateFin != null) critereDateDebut = " date_debut < '" + stringDateFin + "' ";
    if(stringDateDebut != null) critereDateFin = " AND date_fin >= '" + stringDateDebut + "' ";

    /****************************************************************
     * Recherche des identifiants des evenements dans la plage de dates fournies
     ****************************************************************/

    String dateOrderString;
    if(tri == SQLOrderBy.DATE_DESC) dateOrderString = "DESC";
    else dateOrderString = "ASC";
    // With neither date set there is no WHERE, so every event with a display row is taken.
    if (stringDateDebut == null && stringDateFin == null) wa = "";
    else wa = "WHERE";

    // Each object is grouped on its own row, so an event with several periods is placed by its
    // earliest start.
    String sql = "SELECT id_objet,MIN(date_debut) as min_date_debut FROM Affichage_EVMT " + wa + " " + critereDateDebut + " " + critereDateFin + " GROUP BY id_objet ORDER BY min_date_debut " + dateOrderString;
    Cursor cur = getDb().rawQuery(sql, null);
    if (cur.moveToFirst())
    {
      while (!cur.isAfterLast())
      {
        idsObjetEVMT.add(cur.getString(0));
        cur.moveToNext();
      }
    }
    cur.close();

    /****************************************************************
     * Recherche des identifiants des évènements liés à une rubrique
     ****************************************************************/

    String stringIdsObjetEVMT = joinQuoted(idsObjetEVMT);

    String tables = "Objets o JOIN lien_Objets_Rubriques lor ON o.id_objet = lor.id_objet";
    String[] columns = new String[]{"DISTINCT(o.id_objet)"};
    String selection = " o.etape=0 AND o.id_objet IN (" + stringIdsObjetEVMT + ") " + getSQLDatePublicationFilterWithAlias("o", "AND");

    if (idRubrique > 0)
     selection += " AND lor.id_rub = " + Integer.toString(idRubrique);

    String order;
    if (tri == SQLOrderBy.DISTANCE) order = "";
    else order = "o.libelle_objet COLLATE NOCASE ASC"; //Tri des objets de l'ensemble des rubriques visibles

    // This joins the main file's Favoris on id_objet_full, not the user file. The ordering stays
    // by name.
    if (tri == SQLOrderBy.ORDRE_FAVORIS) {
      tables += " JOIN Favoris f ON f.id_objet_full = o.id_objet";
    }
    switch (tri) {
      case NAME:
        order = "o.libelle_objet ASC";
        break;
      case ORDRE_FAVORIS:
        order = "o.libelle_objet ASC";
        break;
      case DATE_ASC:
      case DATE_DESC:
        // Builds ORDER BY CASE o.id_objet WHEN 'first id' THEN 0 WHEN 'second id' THEN 1 … END, so
        // the results keep the date order from the first pass.
        if(idsObjetEVMT.size() > 0) {
          int i = 0;
          StringBuilder sb = new StringBuilder();
          sb.append(" CASE o.id_objet ");
          for (String idObjetEVMT: idsObjetEVMT) {
            sb.append(" WHEN ");
            sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(idObjetEVMT)));
            sb.append(" THEN ");
            sb.append(i);
            i++;
          }
          sb.append(" END ");
          order = sb.toString();
        }

        break;
    }

    /****************************************************************
     * Cas des évènements liés à un objet précis
     ****************************************************************/

    String[] selectionArgs = null;
    if (idObjetLie != null) {
      tables += " JOIN lien_Objets_Objets loo ON (loo.id_objet = o.id_objet OR loo.id_objet_lie = o.id_objet) ";
      selection += " AND (loo.id_objet = ? OR loo.id_objet_lie = ?) ";
      selectionArgs = new String[]{idObjetLie, idObjetLie};
    }

    /****************************************************************
     * Exclusion des objets restreints
     ****************************************************************/

    String tmpTableQuery = "";
    List<String> listIdsRestreints = getListIdsRestreints();
    // Restricted ids are written inline through joinQuoted. A null list, from a cancelled task,
    // adds no condition.
    selection += ((listIdsRestreints == null || listIdsRestreints.isEmpty())?"":String.format(" AND o.id_objet NOT IN (%s)", joinQuoted(listIdsRestreints)));

    /****************************************************************
     * Restriction des évènements au programme fourni
     ****************************************************************/

    if(programme != null) {
      // The programme filter needs the attached user file, which is why the query below runs only
      // after ATTACH.
      tables += String.format(" JOIN user.Restrictions res_prog ON o.id_objet = res_prog.id_element AND res_prog.type_element = %d", 3);
      selection += String.format(" AND res_prog.id_programme = %d", Integer.parseInt(programme.getId()));
    }

    /****************************************************************
     * Préparation pour obtention des Id via Cursor
     ****************************************************************/
    aquireLock(DbLock.USER);
    int result = 0;
    try {
      getDb().execSQL(String.format("ATTACH DATABASE '%s' AS user", getDbUserPath().getAbsolutePath()));

      if(tmpTableQuery.length() > 0) {
        getDb().execSQL(tmpTableQuery);
      }

      // The limit goes into the SQL LIMIT clause, and 0 means no limit.
      cur = getDb().query(tables, columns, selection, selectionArgs, null, null, order, limit > 0 ? Integer.toString(limit) : null);

      if (cur.moveToFirst()) {
        String[] listIds = new String[cur.getCount()];
        while (!cur.isAfterLast()) {
          listIds[cur.getPosition()] = cur.getString(0);
          cur.moveToNext();
        }

        if (tri == SQLOrderBy.DISTANCE) {
          ArrayList<String> listIDS = new ArrayList<>(Arrays.asList(listIds));
          TreeMap<String, Integer> hm = sortObjectIdsByDistance(listIDS, new GPSPoint(latitude_courante, longitude_courante));
          if (hm != null) {
            Arrays.fill(listIds, null);
            hm.keySet().toArray(listIds);
          }
        }

        if (listIds != null) {
          for (String s: listIds) {
            maBibliotheque.add(s);
          }
          result = listIds.length;
        }
      }
      cur.close();
    } catch (Exception e) {
      // An error returns the count so far, and the finally block still detaches the file and
      // releases USER.
      return result;
    } finally {
      getDb().execSQL("DETACH DATABASE user");
      releaseLock(DbLock.USER);
    }
    return result;
  }



  /**
   * Selects events in the same two passes as remplirListeIdsEvenements, without the programme
   * filter. It then loads each object and sets its distance when a position is given.
   */
  public void remplirListeEvenements(List<Objet> maBibliotheque, Integer idRubrique, double latitude_courante, double longitude_courante, boolean isGeolocalised, SQLOrderBy tri, int limit, Date dateDebut, Date dateFin, String idObjetLie) {
    if (idRubrique == null) {idRubrique = 0;}

    ArrayList<String> idsObjetEVMT = new ArrayList<String>();
    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US );
    String  stringDateDebut =  null, stringDateFin = null;
    String wa;
    if(dateDebut != null) stringDateDebut = dateFormatter.format(dateDebut);
    if(dateFin != null) stringDateFin = dateFormatter.format(dateFin);
    String critereDateDebut = "", critereDateFin = "";
    if (stringDateFin != null) critereDateDebut = " date_debut < '" + stringDateFin + "' ";
    if(stringDateDebut != null) critereDateFin = " AND date_fin >= '" + stringDateDebut + "' ";

    /****************************************************************
     * Recherche des identifiants des evenements dans la plage de dates fournies
     ****************************************************************/

    String dateOrderString;
    if(tri == SQLOrderBy.DATE_DESC) dateOrderString = "DESC";
    else dateOrderString = "ASC";
    if (stringDateDebut == null && stringDateFin == null) wa = "";
    else wa = "WHERE";

    // A date window is expressed the same way as in remplirListeIdsEvenements: start before
    // dateFin and end on or after dateDebut.
    String sql = "SELECT id_objet,MIN(date_debut) as min_date_debut FROM Affichage_EVMT " + wa + " " + critereDateDebut + " " + critereDateFin + " GROUP BY id_objet ORDER BY min_date_debut " + dateOrderString;
    Cursor cur = getDb().rawQuery(sql, null);
    if (cur.moveToFirst())
    {
      while (!cur.isAfterLast())
      {
        idsObjetEVMT.add(cur.getString(0));
        cur.moveToNext();
      }
    }
    cur.close();

    /****************************************************************
     * Recherche des identifiants des évènements liés à une rubrique
     ****************************************************************/

    String stringIdsObjetEVMT = joinQuoted(idsObjetEVMT);

    String tables = "Objets o JOIN lien_Objets_Rubriques lor ON o.id_objet = lor.id_objet";
    String[] columns = new String[]{"DISTINCT(o.id_objet)"};
    String selection = " o.etape=0 AND o.id_objet IN (" + stringIdsObjetEVMT + ") " + getSQLDatePublicationFilterWithAlias("o", "AND");

    if (idRubrique > 0)
      selection += " AND lor.id_rub = " + Integer.toString(idRubrique);

    String order;
    if (tri == SQLOrderBy.DISTANCE) order = "";
    else order = "o.libelle_objet COLLATE NOCASE ASC"; //Tri des objets de l'ensemble des rubriques visibles

    if (tri == SQLOrderBy.ORDRE_FAVORIS) {
      tables += " JOIN Favoris f ON f.id_objet_full = o.id_objet";
    }
    switch (tri) {
      case NAME:
        order = "o.libelle_objet ASC";
        break;
      case ORDRE_FAVORIS:
        order = "o.libelle_objet ASC";
        break;
      case DATE_ASC:
      case DATE_DESC:
        if(idsObjetEVMT.size() > 0) {
          int i = 0;
          StringBuilder sb = new StringBuilder();
          sb.append(" CASE o.id_objet ");
          for (String idObjetEVMT: idsObjetEVMT) {
            sb.append(" WHEN ");
            sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(idObjetEVMT)));
            sb.append(" THEN ");
            sb.append(i);
            i++;
          }
          sb.append(" END ");
          order = sb.toString();
        }

        break;
    }

    /****************************************************************
     * Cas des évènements liés à un objet précis
     ****************************************************************/

    String[] selectionArgs = null;
    if (idObjetLie != null) {
      tables += " JOIN lien_Objets_Objets loo ON (loo.id_objet = o.id_objet OR loo.id_objet_lie = o.id_objet) ";
      selection += " AND (loo.id_objet = ? OR loo.id_objet_lie = ?) ";
      selectionArgs = new String[]{idObjetLie, idObjetLie};
    }

    /****************************************************************
     * Exclusion des objets restreints
     ****************************************************************/

    String tmpTableQuery = "";
    List<String> listIdsRestreints = getListIdsRestreints();
    selection += ((listIdsRestreints == null || listIdsRestreints.isEmpty())?"":String.format(" AND o.id_objet NOT IN (%s)", joinQuoted(listIdsRestreints)));

    /****************************************************************
     * Préparation pour obtention des Id via Cursor
     ****************************************************************/
    aquireLock(DbLock.USER);
    try {
    getDb().execSQL(String.format("ATTACH DATABASE '%s' AS user", getDbUserPath().getAbsolutePath()));
    try {

    if(tmpTableQuery.length() > 0) {
      getDb().execSQL(tmpTableQuery);
    }

    cur = getDb().query(tables, columns, selection, selectionArgs, null, null, order,limit>0?Integer.toString(limit):null);

    if (cur.moveToFirst()) {

      String [] listIds = new String[cur.getCount()];

      while (!cur.isAfterLast())
      {
        listIds[cur.getPosition()] = cur.getString(0);
        cur.moveToNext();
      }

      Objet o;
      for (int i = 0; i<listIds.length; i++) {
        // Every id comes from Objets, so each one is loaded through getObjetByID with its type
        // prefix.
        o = getObjetByID(listIds[i]);
        if (isGeolocalised) {
          float [] r = new float[1];
          r[0] = 0;
          Location.distanceBetween(latitude_courante, longitude_courante, o.getLatitude(), o.getLongitude(), r);
          o.setDistance(r[0]);
        }
        maBibliotheque.add(o);
      }
      // Only DISTANCE or NAME with a position re-sorts the whole list by the objects' natural
      // order. Date orders keep the SQL order.
      if (isGeolocalised && (tri == SQLOrderBy.DISTANCE || tri == SQLOrderBy.NAME)) {
        Collections.sort(maBibliotheque);
      }

    }
    cur.close();
    } finally {
    getDb().execSQL("DETACH DATABASE user");
    }
    } finally {
    releaseLock(DbLock.USER);
    }
  }

  /**
   * Clears the list, then loads each step's object in ordre_etape order and replaces its label
   * with the step label.
   */
  public void remplirListeObjetsEtapes(int idVisite, List<Objet> listeObjets, double lat_courante, double lgt_courante, boolean isGeolocalised) {
    String sFiltre = "id_visite='" + idVisite + "'";
    String[] aTableCollonne = new String[]{"id_objet","libelle_etape"};
    Cursor cur = getDb().query("Etapes", aTableCollonne, sFiltre, null, null, null, "ordre_etape");
    listeObjets.clear();
    if (cur.moveToFirst())
    {
      while (!cur.isAfterLast())
      {
        String idObjet = cur.getString(0);
        String libelleEtape = cur.getString(1);

        Objet o = getObjetByID(idObjet);
        // The object is loaded fresh for each step, so renaming it does not affect other lists.
        o.setLibelle(libelleEtape);
        listeObjets.add(o);
        cur.moveToNext();
      }
    }
    cur.close();
  }

  /**
   * Clears the list and fills it with the visit's steps in ordre_etape order.
   */
  public void remplirListeEtapes(int idVisite, List<Etape> listeEtapes) {
    String sFiltre = "id_visite='" + idVisite + "'";
    String[] aTableCollonne = new String[]{"id_etape","libelle_etape", "ordre_etape", "id_objet"};
    Cursor cur = getDb().query("Etapes", aTableCollonne, sFiltre, null, null, null, "ordre_etape");
    listeEtapes.clear();
    if (cur.moveToFirst())
    {
      while (!cur.isAfterLast())
      {
        int id_etape = cur.getInt(0);
        String titre = cur.getString(1);
        int ordre = cur.getInt(2);
        String id_objet = cur.getString(3);

        listeEtapes.add(new Etape(idVisite, id_etape, titre, ordre, id_objet));
        cur.moveToNext();
      }
    }
    cur.close();
  }

  /**
   * The position arguments are ignored, and the steps are returned in stored order.
   */
  public void remplirListeEtapes(int idVisite, List<Etape> listeEtapes, double lat_courante, double lgt_courante, boolean isGeolocalised) {
    remplirListeEtapes(idVisite, listeEtapes);
  }

  /**
   * Returns null when the visit has no step with that id.
   */
  public Etape getEtapeById(int idVisite, int idEtape) {
    String sFiltre = "id_visite=" + idVisite + " AND id_etape=" + idEtape;
    String[] aTableCollonne = new String[]{"id_etape","libelle_etape", "ordre_etape", "id_objet"};
    Cursor cur = getDb().query("Etapes", aTableCollonne, sFiltre, null, null, null, "ordre_etape");
    Etape e = null;
    if (cur.moveToFirst())
    {
      int id_etape = cur.getInt(0);
      String titre = cur.getString(1);
      int ordre = cur.getInt(2);
      String id_objet = cur.getString(3);

      e = new Etape(idVisite, id_etape, titre, ordre, id_objet);
    }
    cur.close();
    return e;
  }

  /**
   * Picks a leaf category, one with no children, that has a parent. It looks first under the
   * object's root category, and falls back to any leaf when none is found there. The highest
   * ordre_rub wins, and the result is 0 when there is no leaf.
   */
  public Integer getRubriquePrincipaleIDForObjet(Objet objet) {
    String sql;
    String[] args;
    // equals(0) compares against an Integer, so this branch runs when the root id is the number 0.
    if(objet.getIdRubriqueRacine().equals(0)) {
      sql = "SELECT r.id_rub FROM lien_Objets_Rubriques lor JOIN Rubriques r ON lor.id_rub = r.id_rub WHERE lor.id_objet=? AND r.id_rub_pere>0 AND numberOfChildren=0 ORDER BY r.ordre_rub DESC LIMIT 1";
      args = new String[]{String.valueOf(objet.getId())};
    } else {
      sql = "SELECT r.id_rub FROM lien_Objets_Rubriques lor JOIN Rubriques r ON lor.id_rub = r.id_rub WHERE lor.id_objet=? AND r.id_rub_pere=? AND numberOfChildren=0 ORDER BY r.ordre_rub DESC LIMIT 1";
      args = new String[]{String.valueOf(objet.getId()), ""+objet.getIdRubriqueRacine()};
    }

    int ID = 0;

    Cursor cur = getDb().rawQuery(sql, args);
    if (cur.moveToFirst())
    {
      ID = cur.getInt(0);
    }
    cur.close();

    // When the scoped search found nothing, the search is repeated without the root constraint.
    if(!objet.getIdRubriqueRacine().equals("") && ID == 0) {
      sql = "SELECT r.id_rub FROM lien_Objets_Rubriques lor JOIN Rubriques r ON lor.id_rub = r.id_rub WHERE lor.id_objet=? AND r.id_rub_pere>0 AND numberOfChildren=0 ORDER BY r.ordre_rub DESC LIMIT 1";

      cur = getDb().rawQuery(sql, new String[]{String.valueOf(objet.getId())});
      if (cur.moveToFirst())
      {
        ID = cur.getInt(0);
      }
      cur.close();
    }

    return ID;
  }

  /**
   * Returns the top-level category with the highest ordre_rub among the object's categories, or 0.
   */
  public Integer getRubriqueRacineIDForObjet(Objet objet) {
    String sql = "SELECT r.id_rub FROM lien_Objets_Rubriques lor JOIN Rubriques r ON lor.id_rub = r.id_rub WHERE lor.id_objet=? AND r.id_rub_pere=0 ORDER BY r.ordre_rub DESC LIMIT 1";
    int ID = 0;

    Cursor cur = getDb().rawQuery(sql, new String[]{String.valueOf(objet.getId())});
    if (cur.moveToFirst())
    {
      ID = cur.getInt(0);
    }
    cur.close();

    return ID;
  }

  /**
   * Every id starts at 0, so ids with no top-level category are still in the map. The query then
   * overwrites the others with one root category per object.
   */
  public HashMap<String, Integer> getRubriqueRacineIdsForIdsObjets(ArrayList<String> idsObjet) {
    String ids, sep = ",";
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    HashMap<String, Integer> retour = new HashMap<>(idsObjet.size());

    for(String id_objet : idsObjet) {
      if(!first) {
        sb.append(sep);
      }
      first = false;
      sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(id_objet)));
      retour.put(id_objet, 0);
    }
    // An empty list gives IN (''), which keeps the SQL valid and leaves the map empty.
    ids = first ? "''" : sb.toString();

    String sql = "SELECT lor.id_objet,r.id_rub FROM lien_Objets_Rubriques lor JOIN Rubriques r ON lor.id_rub = r.id_rub WHERE lor.id_objet IN (" + ids + ") AND r.id_rub_pere=0 GROUP BY lor.id_objet ORDER BY r.ordre_rub DESC ";

    Cursor cur = getDb().rawQuery(sql, null);
    if (cur.moveToFirst())
    {
      while (!cur.isAfterLast())
      {
        retour.put(cur.getString(0), cur.getInt(1));
        cur.moveToNext();
      }
    }
    cur.close();

    return retour;
  }



  /**
   * Returns the object's criteria in the order given by loc.ordre_critere.
   */
  public ArrayList<Critere> getCriteresForObjet(Objet objet) {
    String sql = "SELECT c.id_critere,c.libelle_critere,c.picto_critere,c.affichage_critere " +
            "FROM Criteres c JOIN lien_Objets_Criteres loc ON c.id_critere=loc.id_critere " +
            "WHERE loc.id_objet = ? ORDER BY loc.ordre_critere";

    return getListeCritere(sql, new String[]{String.valueOf(objet.getId())});
  }

  /**
   * Returns null when no criterion has this id.
   */
  public Critere getCritereByID(String ID) {
    String sql = "SELECT c.id_critere,c.libelle_critere,c.picto_critere,c.affichage_critere " +
            "FROM Criteres c WHERE c.id_critere = ?";
    ArrayList<Critere> listeCritere = getListeCritere(sql, new String[]{ID});
    return listeCritere.size() > 0 ? listeCritere.get(0) : null;
  }

  /**
   * Adds one ? per id. An empty list gives IN (0) with no arguments.
   */
  public ArrayList<Critere> getCritereByID(ArrayList<String> IDs) {
    StringBuilder sb = new StringBuilder();
    String v = ",";
    boolean first = true;
    for(String s : IDs) {
      if(!first) {
        sb.append(v);
      }
      sb.append("?");
      first = false;
    }
    String critereIDs = sb.toString();
    if(critereIDs.length() == 0) {
      critereIDs = "0";
    }

    String sql = "SELECT c.id_critere,c.libelle_critere,c.picto_critere,c.affichage_critere " +
            "FROM Criteres c WHERE c.id_critere IN (" + critereIDs + ")";
    return getListeCritere(sql, IDs.toArray(new String[0]));
  }

  private ArrayList<Critere> getListeCritere(String sql) {
    return getListeCritere(sql, null);
  }

  /**
   * Each Critere is built as id, parent (from affichage_critere), label and picture, taken from
   * the fixed column order of the callers' SELECT.
   */
  private ArrayList<Critere> getListeCritere(String sql, String[] selectionArgs) {
    ArrayList<Critere> criteres = new ArrayList<Critere>();

    Cursor cur = getDb().rawQuery(sql, selectionArgs);
    if (cur.moveToFirst())
    {
      while (!cur.isAfterLast())
      {
        criteres.add(new Critere(cur.getInt(0), cur.getInt(3), cur.getString(1), cur.getBlob(2)));
        cur.moveToNext();
      }
    }
    cur.close();

    return criteres;
  }

  public ArrayList<Periode> getPeriodesForEvenement(Evenement evenement){
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    String sql = "SELECT date_debut,date_fin FROM Affichage_EVMT " +
    	"WHERE id_objet = ? ";

    ArrayList<Periode> periodes = new ArrayList<Periode>();

    Cursor cur = getDb().rawQuery(sql, new String[]{String.valueOf(evenement.getId())});
    if (cur.moveToFirst())
    {
      while (!cur.isAfterLast())
      {
        try {
          // A period whose dates fail to parse is printed and skipped, and the other periods still
          // load.
          periodes.add(new Periode(df.parse(cur.getString(0)), df.parse(cur.getString(1))));
        } catch (ParseException e) {
          e.printStackTrace();
        }
        cur.moveToNext();
      }
    }
    cur.close();

    // The periods are sorted with Periode's natural order.
    Collections.sort(periodes);

    return periodes;
  }

    /**
     * Cette méthode permet de définir des données liées à la position des visites.
     * Cela ne fonctionne que pour les visites contenant des étapes.Ainsi cette méthode permet d'initialiser l'objet Visite pour le
     * transformer en Visite géolocalisée.
     *
     * @param v La {@link Visite} à modifier.
     * @param currentLocation La position de référence.
     */
    public void setPositionDistanceVisite(Visite v, GPSPoint currentLocation) {
        // With a reference point, a visit that already has non-zero coordinates only gets its
        // distance set; otherwise it takes the position and distance of its nearest step. Without
        // a reference point it takes the first step's position and distance 0. Nothing changes
        // when the visit has no steps.
        boolean isGeolocalised = false;

        double latPos = 0.0d;
        double lgtPos = 0.0d;

        if(currentLocation!=null) {
            isGeolocalised = true;
            latPos = currentLocation.getLatitude();
            lgtPos = currentLocation.getLongitude();
        }

        // Sans position de référence, on prend la position de l'étape 1
        String sql =  "SELECT o.lat_objet,o.lgt_objet FROM Objets o JOIN Etapes e ON e.id_objet = o.id_objet WHERE e.id_visite = "
                + v.getNumId()
                +(isGeolocalised?"":" ORDER BY e.ordre_etape");
        // The visit's numeric id is written straight into the SQL, and the steps are ordered only
        // when no reference point is given.
        Cursor cur = getDb().rawQuery(sql, null);

        if(cur.moveToFirst()) {
            if(isGeolocalised) {
                // calcul du point d'arrêt le plus pres !
                float results[] = {0};
                // The minimum starts at Float.MAX_VALUE, so the first step always becomes the
                // nearest.
                Float distanceMin = Float.MAX_VALUE;
                GPSPoint lastEtapePosition = new GPSPoint(0d,0d);

                // A visit with its own non-zero coordinates keeps them, and only its distance to
                // the reference point is set.
                if(v.getLatitude()!=0 && v.getLongitude()!=0) {
                    double latObj = v.getLatitude();
                    double lgtObj = v.getLongitude();
                    Location.distanceBetween(latPos, lgtPos, latObj, lgtObj, results);
                    v.setDistance((double)results[0]);

                } else {

                    // On enregistre la position de l'étape la plus proche
                    while (!cur.isAfterLast()) {
                        // Calcul de la distance entre la position passée en parametre et l'objet geolisalisé
                        results[0] = 0;
                        double latObj = cur.getDouble(0);
                        double lgtObj = cur.getDouble(1);
                        Location.distanceBetween(latPos, lgtPos, latObj, lgtObj, results);

                        // Only a strictly smaller distance replaces the current nearest step, so
                        // the first of two equally distant steps is kept.
                        if (Float.valueOf(results[0]).compareTo(distanceMin) < 0) {
                            distanceMin = results[0];
                            lastEtapePosition.setLatitude(latObj);
                            lastEtapePosition.setLongitude(lgtObj);
                        }
                        cur.moveToNext();

                    }
                    v.setDistance((double)distanceMin);
                    v.setLatitude(lastEtapePosition.getLatitude());
                    v.setLongitude(lastEtapePosition.getLongitude());
                }
            } else {
                // With no reference point, the first step in ordre_etape order gives the visit's
                // position.
                v.setDistance(0);
                v.setLatitude(cur.getDouble(0));
                v.setLongitude(cur.getDouble(1));
            }
        }
        cur.close();
    }

    /**
     * Cette méthode permet de définir le libelle d'un objet en fonction de son Id.
     *
     * @param id L'id de l'objet.
     * @param type Le type de l'objet.
     * @return Le libellé de l'objet, ou une chaîne vide s'il n'est pas trouvé.
     */
    public String getLibelleObjetFromId(String id, String type) {

    	// Picks the table and the label column from an exact match on the type string. An unknown
    	// type reads libelle_objet from Objets. Returns "" when no row has the id.
    	String libelle = "";

	    String[] aTableCollonne = null;
        String sFiltre = "";
        String objet = "";
        String colonne = "";
        // contentEquals is case-sensitive, so "Lieu" falls through to the Objets default.
        if (type.contentEquals(GET_LIBELLE_TYPE_OBJET_LIEU)) {
            aTableCollonne = new String[]{
                    "libelle_objet"
            };
            sFiltre = "id_objet=?";
            objet = "Lieux";
            colonne = "libelle_objet";
        } else
        if (type.contentEquals(GET_LIBELLE_TYPE_OBJET_EVENEMENT)) {
            aTableCollonne = new String[]{
                    "libelle_objet"
            };
            sFiltre = "id_objet=?";
            objet = "Evenements";
            colonne = "libelle_objet";
        } else
        if (type.contentEquals(GET_LIBELLE_TYPE_OBJET_VISITE)) {
            aTableCollonne = new String[]{
                    "libelle_visite"
            };
            sFiltre = "id_objet=?";
            objet = "Visites";
            colonne = "libelle_visite";
        } else
        if (type.contentEquals(GET_LIBELLE_TYPE_OBJET_ETAPE)) {
            aTableCollonne = new String[]{
                    "libelle_etape"
            };
            sFiltre = "id_objet=?";
            objet = "Etapes";
            colonne = "libelle_etape";
        } else
        {
            aTableCollonne = new String[]{
                    "libelle_objet"
            };
            sFiltre = "id_objet=?";
            objet = "Objets";
            colonne = "libelle_objet";
        }

        Cursor objCursor = getDb().query(objet, aTableCollonne,
                sFiltre, new String[]{id}, null, null, null, null);

        // Only one column is selected, so the index found here is 0 whenever the column exists.
        int iPostEmail = objCursor.getColumnIndex(colonne);
        if(objCursor.moveToFirst()) {
            libelle = objCursor.getString(iPostEmail);
        }
       
        objCursor.close();

        return libelle;
    }

    /**
     * Cette méthode permet d'obtenir la liste des données multimédia pour un type d'objet spécifique (lieu, événement, visite, étape).
     *
     * @param idObjet L'id de l'objet où sont relier les données multimédia.
     * @return Liste de données multimédia en fonction de leurs types.
     */
    public HashMap<Multimedia.Type, ArrayList<Integer>> getIdsMultimedia(String idObjet) {
        return getIdsMultimedia(idObjet, false);
    }

    /**
     * Cette méthode permet d'obtenir la liste des données multimédia pour un type d'objet spécifique (lieu, événement, visite, étape).
     *
     * @param idObjet L'id de l'objet où sont relier les données multimédia.
     * @param includeBlockedContent Est-ce que les élèments multimedia non autorisé doivent être inclus.
     * @return Liste de données multimédia en fonction de leurs types.
     */
    public HashMap<Multimedia.Type, ArrayList<Integer>> getIdsMultimedia(String idObjet, boolean includeBlockedContent) {
    	// Groups media ids by Multimedia.Type. Codes unknown to valueOfByCode are skipped, and a
    	// type with no media has no key at all.
    	HashMap<Multimedia.Type, ArrayList<Integer>> idsMultimedia = new HashMap<Multimedia.Type, ArrayList<Integer>>(3);

        String[] aTableCollonne = null;
        String sFiltre = "";

        aTableCollonne = new String[]{"id_multimedia", "id_type_multimedia"};
        // With includeBlockedContent, rows stored under the blocked-prefix id are included too,
        // with that id bound as the second argument.
        sFiltre = " (id_objet=? "
                + (includeBlockedContent?" OR id_objet=?":"")
                +") ";
        String[] args = includeBlockedContent
                ? new String[]{idObjet, Multimedia.PREFIX_ID_OBJET_BLOCKED + idObjet}
                : new String[]{idObjet};

        Cursor cur = getDb().query("Multimedia", aTableCollonne,
                sFiltre, args, null, null, null, null);
        if (cur.moveToFirst()) {
            while (!cur.isAfterLast()) {
            	  int resultId = cur.getInt(0);
            	  String resultIdType = cur.getString(1);
            	  Multimedia.Type type = Multimedia.Type.valueOfByCode(resultIdType);
            	  if (type!=null) {
            		  if (!idsMultimedia.containsKey(type)) {
            			  idsMultimedia.put(type, new ArrayList<Integer>());
            		  }
            		  idsMultimedia.get(type).add(resultId);
            	  }
                cur.moveToNext();
            }
        }

        cur.close();

        return idsMultimedia;
    }

    /**
     * Cette methode permet de remplir la liste des images d'un objet triés par ordre.
     *
     * @param idObjet
     * @param listeImages
     */
    public void remplirListeDiapos(String idObjet, List<Image> listeImages) {
    	remplirListeDiapos(idObjet, listeImages, 0);
    }

    /**
     * Cette methode permet de remplir la liste des images d'un objet triés par ordre.
     *
     * @param idObjet
     * @param listeImages
     * @param limit
     */
    public void remplirListeDiapos(String idObjet, List<Image> listeImages, int limit) {
    	remplirListeDiapos(idObjet, listeImages, limit, false);
    }

    /**
     * Cette methode permet de remplir la liste des images d'un objet triés par ordre.
     *
     * @param idObjet
     * @param listeImages
     * @param limit
     * @param withBlocked
     */
    public void remplirListeDiapos(String idObjet, List<Image> listeImages, int limit, boolean withBlocked) {
        // Appends the object's images that have data, in ordre_multimedia order, and then sorts
        // the whole list, including entries already in it.
        String[] aTableCollonne = null;
        String sFiltre = "";

        aTableCollonne = new String[]{
                "id_multimedia", "id_type_multimedia", "data_multimedia", "ordre_multimedia", "desc_lang_multimedia"};
        sFiltre = "(id_objet=?";
        // The OR is closed inside its parentheses, so the type and data conditions apply to both
        // ids.
        sFiltre += (withBlocked?" OR id_objet=?)":")");
        sFiltre += " AND id_type_multimedia=? AND data_multimedia IS NOT NULL";
        String[] args = withBlocked
                ? new String[]{idObjet, Multimedia.PREFIX_ID_OBJET_BLOCKED + idObjet, Multimedia.Type.IMAGE.toString()}
                : new String[]{idObjet, Multimedia.Type.IMAGE.toString()};
        String orderBy = "ordre_multimedia ASC";

        Cursor cur = getDb().query("Multimedia", aTableCollonne,
                sFiltre, args, null, null, orderBy, null);

        if (cur.moveToFirst()) {
        	int i = 0;
            while (!cur.isAfterLast()) {
            	i++;

            	  String resultId = cur.getString(0);
            	  byte[] resultData = cur.getBlob(2);
            	  int ordre = cur.getInt(3);
            	  String resultDescLang = cur.getString(4);
                Image image = new Image(ctx, idObjet, resultId, resultData, resultDescLang, ordre, "");
                listeImages.add(image);

                // limit counts the images added by this call, and 0 means no limit.
                if (limit>0) {
                	if (limit==i) {
                		break;
                	}
                }

                cur.moveToNext();
            }

        }

        cur.close();

        Collections.sort(listeImages);
    }

    /**
     * Cette méthode permet d'obtenir le nombre de multimédia associé à un objet.
     *
     * @param idObjet L'id de l'objet.
     * @return Le nombre (entier) d'éléments multimédia.
     */
    public int getNbDiaposForObjet(String idObjet) {
    	return getNbDiaposForObjet(idObjet, false);
    }

    /**
     * Cette méthode permet d'obtenir le nombre de multimédia associé à un objet.
     *
     * @param idObjet L'id de l'objet.
     * @param withEmpties Doit-on inclure les images vides.
     * @return nbDiapos Le nombre (entier) d'éléments multimédia.
     */
    public int getNbDiaposForObjet(String idObjet, boolean withEmpties) {
    	return getNbDiaposForObjet(idObjet, withEmpties, false);
    }
    /**
     * Cette méthode permet d'obtenir le nombre de multimédia associé à un objet.
     *
     * @param idObjet L'id de l'objet.
     * @param withEmpties Doit-on inclure les images vides.
     * @param withBlocked Doit-on inclure les images non autorisé.
     * @return nbDiapos Le nombre (entier) d'éléments multimédia.
     */
    public int getNbDiaposForObjet(String idObjet, boolean withEmpties, boolean withBlocked) {
    	// Counts images under the plain id, and adds the blocked-prefix count when withBlocked is
    	// true.
    	int nbDiapos = 0;

        String[] aTableCollonne = null;
        String sFiltre = "";

        aTableCollonne = new String[]{
                "COUNT(id_multimedia)"};
        sFiltre = "id_objet=? AND id_type_multimedia='I'" + (withEmpties?"":" AND data_multimedia IS NOT NULL");

        Cursor cur = getDb().query("Multimedia", aTableCollonne,
                sFiltre, new String[]{idObjet}, null, null, null, null);

        if (cur.moveToFirst()) {
        	nbDiapos = cur.getInt(0);
        }

        cur.close();

        // On compte le nombre de contenus sous permissions.
        if(withBlocked) {
            // The filter text is the same, and only the bound id changes to the prefixed one.
            sFiltre = "id_objet=? AND id_type_multimedia='I'" + (withEmpties?"":" AND data_multimedia IS NOT NULL");

            cur = getDb().query("Multimedia", aTableCollonne,
                    sFiltre, new String[]{Multimedia.PREFIX_ID_OBJET_BLOCKED + idObjet}, null, null, null, null);

            if (cur.moveToFirst()) {
                nbDiapos += cur.getInt(0);
            }

            cur.close();
        }

        return nbDiapos;
    }

    /**
     * Cette méthode permet de retourner une liste des Id des objets favoris.
     *
     * @return Les Id des objets favoris de l'utilisateur courant.
     */
    public String[] getIdObjetFavoris() {
        // Uses the current user id from UserManager.
        return getIdObjetFavoris(UserManager.getInstance(ctx).getCurrentUserId());
    }

    /**
     * Cette méthode de surcharge de {@link BDAccess#getIdObjetFavoris()} permets de retourner une liste des Id des objets favoris
     * pour un utilisateur spécifié.
     *
     * @return Les Id des objets favoris de l'utilisateur.
     */
    public String[] getIdObjetFavoris(int idUtilisateur) {

        ArrayList<String> result = new ArrayList<String>();

        // Reads the user connection, which must have been opened with openDbUser.
        String sql = "SELECT id_objet FROM Favoris WHERE id_utilisateur = " + idUtilisateur;
        Cursor cursor = getDbUser().rawQuery(sql, null);

        while (cursor.moveToNext()) {
            result.add(cursor.getString(0));
        }

        cursor.close();

        return result.toArray(new String[result.size()]);
    }

    /**
     * Cette methode permet de determiner si un objet est un objet favoris ou non.
     *
     * @param idObjet L'ID de l'objet
     * @return Est-ce un objet favoris ou non
     */
    public boolean existeFavoris(String idObjet) {
        String[] aTableCollonne = null;
        String sFiltre = "";

        aTableCollonne = new String[]{
                "id_objet"};
        sFiltre = "id_objet=?";

        // When CNUtilisateursActif is off, the check uses user id 0.
        int idUtilisateur = 0;

        if (ResourceGetter.getBoolean(ctx, "CNUtilisateursActif")) {
            idUtilisateur = UserManager.getInstance(ctx).getCurrentUserId();
        }

        sFiltre += " AND id_utilisateur = " + idUtilisateur;

        Cursor cur = getDbUser().query("Favoris", aTableCollonne,
                sFiltre, new String[]{idObjet}, null, null, null, null);

        boolean isFavoris = cur.moveToFirst();

        cur.close();

        return isFavoris;
    }

    /**
     * Cette méthode permet d'ajouter l'id d'un objet à la liste des favoris.
     *
     * @param idObjet Id de l'objet à ajouter au favoris
     */
    public void ajouterFavoris(String idObjet) {
        // The new favourite goes after every existing one: its ordre is MAX(ordre)+1 over all
        // users' rows, so a largest value of 3 gives 4.
        int ordre_favoris = 0;

        SQLiteDatabase db = getDbUser();

        String sql = "SELECT MAX(ordre)+1 FROM Favoris";

        Cursor cur = db.rawQuery(sql, null);

        if (cur.moveToFirst()) {
            ordre_favoris = cur.getInt(0);
        }

        cur.close();

        int idUtilisateur = UserManager.getInstance(ctx).getCurrentUserId();

        ContentValues values = new ContentValues();

        values.put("id_objet", idObjet);
        values.put("id_utilisateur", idUtilisateur);
        values.put("ordre", ordre_favoris);

        // The insert result is not checked, and a failed insert leaves no row.
        db.insert("Favoris", null, values);
    }

    /**
     * Cette méthode permet d'effacer l'id d'un objet dans les favoris de l'utilisateur courant.
     *
     * @param idObjet L'id de l'objet dans la table "objets".
     */
    public void deleteObjetFromFavoris(String idObjet) {
        // Only the current user's row for this object is deleted.
        int idUtilisateur = UserManager.getInstance(ctx).getCurrentUserId();
        String where = "id_objet=? AND id_utilisateur=" + idUtilisateur;
        getDbUser().delete("Favoris", where, new String[]{idObjet});
    }

    /**
	 * Cette methode permet de changer l'utilisateur associé aux enregistrements de la table Favoris.
     *
     * @param previousUserId Id de l'utilisateur à éliminer des Favoris
     * @param newUserId Id de l'utilisateur qui vas remplacer l'id précédent
     */
    public void changeUserOfFavoris(int previousUserId, int newUserId) {
        // Moves every favourite of one user id to another in the user file. Both ids are integers
        // written into the SQL.
        String sql = "UPDATE Favoris SET id_utilisateur = "+ newUserId +" WHERE id_utilisateur = "+ previousUserId;
        getDbUser().execSQL(sql);
    }

    /**
     * Cette méthode permet de copier les favoris de la base de donnée principal.
     *
     * @return Liste des Favoris à copier.
     */
    private ArrayList<HashMap<String, String>> exportFavoris() {

        ArrayList<HashMap<String, String>> favoris;

        favoris = new ArrayList<HashMap<String, String>>();

        String[] colonnes = {"id_objet", "id_type_objet", "id_objet_full", "ordre_favoris"};
        String condition = "";

        Cursor cur = getDb().query("Favoris", colonnes,
                condition, null, null, null, null, null);

        if (cur.moveToFirst()) {
            while (!cur.isAfterLast()) {
                HashMap<String, String> fav = new HashMap<String, String>(4);
                fav.put("id_objet", cur.getString(0));
                fav.put("id_type_objet", cur.getString(1));
                fav.put("id_objet_full", cur.getString(2));
                fav.put("ordre_favoris", cur.getString(3));
                favoris.add(fav);
                cur.moveToNext();
            }
        }

        cur.close();

        // Returns null rather than an empty list when there are no favourites, which
        // updateDataBaseIfNeeded checks before importing.
        if (favoris.size() <= 0) {
            favoris = null;
        }

        return favoris;
    }

    /**
     * Cette méthode permet de copier les favoris depuis la base de données principal.
     *
     * @return Liste de Favoris à copier.
     */
    private ArrayList<ContentValues> exportFavorisFromMainDatabase() {

        // Opens cn.sqlite read-only on a connection of its own, separate from db and not covered
        // by the MAIN lock.
        SQLiteDatabase mainDB = SQLiteDatabase.openDatabase(getDbPath().getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);

        ArrayList<ContentValues> result = new ArrayList<ContentValues>();

        String[] colonnes = {"id_objet_full", "ordre_favoris"};
        String condition = "";

        Cursor cur = mainDB.query("Favoris", colonnes,
                condition, null, null, null, null, null);

        while (cur.moveToNext()) {
            ContentValues cv = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cur, cv);

            // Mise a jour du nom de champ full pour s'integrer dans le table existante
            String idObjet = cv.getAsString("id_objet_full");
            cv.put("id_objet", idObjet);
            cv.remove("id_objet_full");

            // Mise a jour du nom de champ order_favoris pour s'integrer dans le table existante
            Integer ordre = cv.getAsInteger("ordre_favoris");
            // cursorRowToContentValues stores each column by its name, and here the names are
            // changed to the user file's columns. For example, {id_objet_full: LIEU-…,
            // ordre_favoris: 2} becomes {id_objet: LIEU-…, ordre: 2, id_utilisateur: current id},
            // and a missing order becomes 0.
            if (ordre == null) ordre = 0;
            cv.put("ordre", ordre);
            cv.remove("ordre_favoris");

            // Definition de l'utilisateur courant
            cv.put("id_utilisateur", UserManager.getInstance(ctx).getCurrentUserId());

            // Ajout du ContentValues à la liste des lignes à copier
            result.add(cv);
        }
        cur.close();

        mainDB.close();

        return result;
    }

    /**
     * Cette méthode permet d'importer les favoris depuis les données en parametre.
     *
     * @param favoris Liste de favoris à importer.
     */
    private void importFavoris(ArrayList<HashMap<String, String>> favoris) {
        // Writes into the main connection, which must be open. This is how updateDataBaseIfNeeded
        // calls it.
        SQLiteDatabase db = getDb();

        ContentValues values = new ContentValues();

        for (HashMap<String, String> fav : favoris) {
            values.put("id_objet", fav.get("id_objet"));
            values.put("id_type_objet", fav.get("id_type_objet"));
            values.put("id_objet_full", fav.get("id_objet_full"));
            values.put("ordre_favoris", fav.get("ordre_favoris"));
            db.insert("Favoris", null, values);
            // values is cleared after each insert, so one row's keys can never carry over into the
            // next.
            values.clear();
        }

        // On supprime les favoris dont l'objet n'existe plus :
        db.execSQL("DELETE FROM Favoris WHERE id_objet_full NOT IN (SELECT id_objet FROM Objets)");
    }

    /**
     * Cette méthode permet d'importer des données depuis une base de donnée principal.
     *
     * @param favoris Liste de favoris à importer.
     */
    private void importFavorisFromMainDatabase(ArrayList<ContentValues> favoris) {

        // Opens cnuser.sqlite read-write on a connection of its own, separate from dbUser.
        SQLiteDatabase favDB = SQLiteDatabase.openDatabase(getDbUserPath().getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READWRITE);

        for (ContentValues cv : favoris) {
            favDB.insert("Favoris", null, cv);
        }

        favDB.close();
    }

    protected SQLiteDatabase getDb() {
        return db;
    }
    protected void setDb(SQLiteDatabase db) {
        this.db = db;
    }
    protected SQLiteDatabase getDbPub() {
        return dbPub;
    }
    protected void setDbPub(SQLiteDatabase dbPub) {
        this.dbPub = dbPub;
    }
    protected SQLiteDatabase getDbUser() {
        return dbUser;
    }
    protected void setDbUser(SQLiteDatabase dbUser) {
        this.dbUser = dbUser;
    }

    /**
     * Cette methode obtien la liste des publicites stocker dans la bd
     *
     * @return La liste des publicités.
     */
    public ArrayList<Publicite> getPublicites() {

        // Builds one Publicite per Pubs row from the pub connection, which must be open. A row
        // that fails to build is printed and skipped.
        ArrayList<Publicite> resultat = new ArrayList<Publicite>();

        String sql = "SELECT id_pub, json_pub, url_action, json_action FROM Pubs";
        Cursor c = getDbPub().rawQuery(sql, null);
        c.moveToFirst();
        while (!c.isAfterLast()) {

            int id_pub = c.getInt(0);
            String json_pub = c.getString(1);
            String url_action = c.getString(2);
            String json_action = c.getString(3);

            try {
                // creerPublicite receives the app resources together with the four stored columns.
                Publicite pub = Publicite.creerPublicite(ctx.getResources(), id_pub, json_pub, url_action, json_action);
                resultat.add(pub);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            c.moveToNext();
        }

        c.close();

        return resultat;
    }

    /**
     * Cette methode permet d'avoir une publicite pour un espace donné
     *
     * @param espace
     */
    public Publicite getPublicitePourEspace(String espace) {
        // Picks one random ad whose display window contains now for the given space, with the same
        // restriction filtering as elsewhere (type_element 4). Returns null when the pub
        // connection is missing, when nothing fits, or on an error.
        Publicite resultat = null;
        SQLiteDatabase db = getDbPub();
        if (db == null) {
            resultat = null;
        } else {

            String dateAuj = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());

            String[] columns = {"p.*"};
            String tables = " Affichage a JOIN Pubs p ON a.id_pub = p.id_pub ";
            String selection = " a.date_fin >= ? AND a.date_debut < ? AND a.espace=? ";
            String[] selectionArgs = {dateAuj, dateAuj, espace};
            // ORDER BY RANDOM() with LIMIT 1 returns one matching ad chosen at random on each
            // call.
            String orderby = " RANDOM() ";
            String limit = " 1 ";

            if (ResourceGetter.getBoolean(ctx, "CNUtilisateursActif")) {

                // Cas d'une CN avec utilisateurs actifs on fait un LEFT JOIN des restriction
                tables += String.format(" LEFT JOIN user.Restrictions res ON p.id_pub = res.id_element AND res.type_element=%d ", Integer.valueOf(4));

                // Si l'utilisateur est connecté, on filtre les publicités.
                if (UserManager.getInstance(ctx).isLoggedIn()) {
                    int idUtilisateur = UserManager.getInstance(ctx).getCurrentUserId();
                    selection += String.format(" AND (res.id_element IS NULL OR (p.id_pub = res.id_element AND res.id_programme IN (%s))) ", getSQLProgrammeFilterForUtilisateur(idUtilisateur));
                } else {
                    // Sinon , on prend seulement les publicités sans restriction
                    selection += " AND res.id_element IS NULL ";
                }
            }


            // On obtient une publicité aléatoire qui nous convient
            aquireLock(DbLock.USER);
            try {
                // On attache la base de données utilisateur
                db.execSQL(String.format("ATTACH DATABASE '%s' AS user", getDbUserPath().getAbsolutePath()));

                // The column order relies on p.* listing id_pub, json_pub, url_action and
                // json_action first. The user file is attached to the pub connection here, not to
                // the main one.
                Cursor c = db.query(tables, columns, selection, selectionArgs, null, null, orderby, limit);
                if (!c.moveToFirst()) {
                    c.close();
                    resultat = null;
                } else {
                    int id_pub = c.getInt(0);
                    String json_pub = c.getString(1);
                    String url_action = c.getString(2);
                    String json_action = c.getString(3);

                    resultat = Publicite.creerPublicite(ctx.getResources(), id_pub, json_pub, url_action, json_action);
                    c.close();
                }

            } catch (Exception e) {
            } finally {
                // On dettache la base de données utilisateur quelque soit le résultat.
                db.execSQL("DETACH DATABASE user");
                releaseLock(DbLock.USER);
            }
        }

        return resultat;
    }

    /**
     * Découpe une phrase en mots (les apostrophes servant de séparateur) et ne garde que ceux d'une longueur minimale.
     */
    protected ArrayList<String> extractWordsInSentence(String sentence, int minLength) {

        // Replaces apostrophes with spaces, splits on whitespace and keeps words of at least
        // minLength characters. For example, "l'abbaye du roi" with 3 gives [abbaye, roi].
        ArrayList<String> resultat = new ArrayList<String>();

        String s = sentence.replace("'", " ");

        StringTokenizer st = new StringTokenizer(s);

        while (st.hasMoreTokens()) {
            String mot = st.nextToken();
            if (mot.length() >= minLength) {
                resultat.add(mot);
            }
        }
        return resultat;
    }

    //// Gestion des occurences ////
    public void remplirListeOccurences(String idObjet, List<Occurence> listeOccurences) {
        // Uses now as the reference date.
        remplirListeOccurences(idObjet, listeOccurences, new Date());
    }

    public void remplirListeOccurences(String idObjet, List<Occurence> listeOccurences, Date dateRef) {
        // Création de la date dans deux semaines
        Calendar calendar = Calendar.getInstance();
        // The window runs from dateRef to 14 days later. A schedule counts when it starts before
        // the window ends and ends after dateRef.
        calendar.setTime(dateRef);
        calendar.add(Calendar.DAY_OF_YEAR, 14);
        Date dateDeuxSemaines = calendar.getTime();

        String dateRefString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(dateRef);
        String dateDeuxSemainesString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(dateDeuxSemaines);

        String sql = "SELECT DISTINCT(o.id_occurence),libelle_occurence";
        sql += " FROM Occurences o JOIN Horaires_LIEU h ON o.id_occurence = h.id_occurence";
        sql += " WHERE o.libelle_occurence!=''";
        sql += " AND h.id_objet = ?";
        sql += " AND date_debut < ?";
        sql += " AND date_fin > ?";
        // Les prochaines dates sont placées en premier dans la liste
        sql += " ORDER BY ferme ASC, date_debut ASC,date_fin DESC";
        // Rows with lower ferme values come first, then earlier starts, then later ends. The query
        // uses the db field, so the main connection must be open.
        Cursor c = db.rawQuery(sql, new String[]{idObjet, dateDeuxSemainesString, dateRefString});

        c.moveToFirst();
        while (!c.isAfterLast()) {
            int id = c.getInt(0);
            String libelle = c.getString(1);
            Occurence o = new Occurence(id, libelle);
            listeOccurences.add(o);
            c.moveToNext();
        }

        c.close();
    }

    public Lieu.OUVERTURE_LIEU getLieuOuvert(String idLieu) {
    	return getLieuOuvert(idLieu, new Date());
    }

    public Lieu.OUVERTURE_LIEU getLieuOuvert(String idLieu, Date dateRef) {
        // Returns FERME when a closing schedule covers dateRef, otherwise OUVERT when an opening
        // one does, otherwise INCONNU. When both kinds of schedule cover the date, the closing one
        // wins.
        boolean ferme = false;
        Cursor c = null;
        String dateRefString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(dateRef);
        String basesql = "SELECT COUNT(*)";
        basesql += " FROM Horaires_LIEU h";
        basesql += " WHERE h.id_objet = ?";
        basesql += " AND date_debut < ?";
        basesql += " AND date_fin > ?";
        // %d is filled with 1 for the closing query and with 0 for the opening one. The id and
        // dates stay bound arguments.
        basesql += " AND ferme = %d";

        String[] args = new String[]{idLieu, dateRefString, dateRefString};
        String sql = String.format(Locale.US, basesql, 1);

        c = db.rawQuery(sql, args);
        c.moveToNext();
        ferme = c.getInt(0) != 0;
        c.close();
        Lieu.OUVERTURE_LIEU lieu;

        // The second query runs only when no closing row was found.
        if (ferme) {
            lieu = Lieu.OUVERTURE_LIEU.FERME;
        } else {
            boolean ouvert = false;
            sql = String.format(Locale.US, basesql, 0);
            c = db.rawQuery(sql, args);
            c.moveToNext();
            ouvert = c.getInt(0) != 0;
            c.close();
            lieu = ouvert ? Lieu.OUVERTURE_LIEU.OUVERT : Lieu.OUVERTURE_LIEU.INCONNU;
        }

        return lieu;
    }

    /**
     * Donne le détail et le comptage de médias verrouillés
     * @param idObjet
     */
    public HashMap<Multimedia.Type,Integer> getLockedMultimediasCountForIdObjet(String idObjet) {
        // Counts the media stored under the blocked-prefix id, grouped by type code.
        String sql = "SELECT COUNT(id_multimedia) as nb, id_type_multimedia FROM Multimedia WHERE id_objet = ? GROUP BY id_type_multimedia";
        String idObjetBloque = String.format("%s%s", Multimedia.PREFIX_ID_OBJET_BLOCKED, idObjet);
        HashMap<Multimedia.Type,Integer> result = new HashMap<>(Multimedia.Type.values().length);
        // On crée la liste de tous les types avec des cases à 0
        for (Multimedia.Type t : Multimedia.Type.values()) {
            // Every type starts at 0, so a type with no blocked media still has an entry. Two
            // blocked images would give IMAGE=2.
            result.put(t, 0);
        }

        Cursor cursor = db.rawQuery(sql, new String[]{idObjetBloque});
        while (cursor.moveToNext()) {
            int count = cursor.getInt(0);
            String id = cursor.getString(1);
            result.put(Multimedia.Type.valueOfByCode(id), count);
        }

        cursor.close();

        return result;
    }

    public boolean saveUtilisateur(Utilisateur utilisateur) {
        // Updates each existing value row of the user inside one transaction. Nothing is inserted,
        // so a value without a matching row is not stored.
        Charset charset = Charset.forName("UTF-8");
        boolean result = true;
        try {
            dbUser.beginTransaction();

            for (UtilisateurValue value: utilisateur.getValues()) {
                ContentValues cv = new ContentValues();
                String where = String.format(Locale.US, "id_utilisateur = %d AND id_valeur = %d", value.getIdUtilisateur(), value.getIdValeur());

                switch (value.getType()) {
                    case PBTypeCivilite:
                        // On ne prend que le premier charactère -_-'
                        ByteBuffer encoded = charset.encode(value.getValeur() + "");
                        // For PBTypeCivilite only the first UTF-8 byte is stored, so the value 2
                        // becomes the single byte of the digit '2'. loadUtilisateur parses that
                        // back with Integer.parseInt.
                        cv.put("valeur", new byte[]{encoded.array()[0]});
                        dbUser.update("Utilisateur", cv, where, null);
                        break;
                    default:
                        // Every other value is stored as the bytes of its text in the platform's
                        // default charset.
                        cv.put("valeur", (value.getValeur() + "").getBytes());
                        dbUser.update("Utilisateur", cv, where, null);
                        break;
                }
            }

            dbUser.setTransactionSuccessful();
            dbUser.endTransaction();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // endTransaction without setTransactionSuccessful rolls back every update made in this
            // call.
            dbUser.endTransaction();
            result = false;
        }

        return result;
    }

    public Utilisateur loadUtilisateur(String email) {
        // Loads the user who owns the first value that matches the given text.
        Utilisateur result = null;
        // LIKE treats % and _ in the argument as wildcards, and it ignores case for ASCII letters.
        String sql = "SELECT id_utilisateur FROM utilisateur WHERE valeur LIKE ?";
        Cursor cursor = dbUser.rawQuery(sql, new String[]{String.valueOf(email)});
        if (cursor.moveToNext()) {
            result = loadUtilisateur(cursor.getInt(0));
        }

        cursor.close();

        return result;
    }

    public Utilisateur loadUtilisateur(int id) {
        // Always returns a Utilisateur. An unknown id gives one with no values and an empty email.
        Utilisateur result = new Utilisateur("", new ArrayList<UtilisateurValue>());
        String sql = "SELECT id_valeur, id_utilisateur, nom_valeur, ordre_valeur, type_valeur, valeur FROM utilisateur WHERE id_utilisateur = " + id + " ORDER BY ordre_valeur";
        Cursor cursor = dbUser.rawQuery(sql, null);

        Charset charset = Charset.forName("UTF-8");

        while (cursor.moveToNext()) {
            int idValeur = cursor.getInt(0);
            int idUtilisateur = cursor.getInt(1);
            String nomValeur = cursor.getString(2);
            int ordreValeur = cursor.getInt(3);
            int typeValeur = cursor.getInt(4);
            final UtilisateurValue.PBTypeChamp tc = UtilisateurValue.getPBTypeChampFromInt(typeValeur);
            byte[] blob = cursor.getBlob(5);

            ByteBuffer bb = blob != null ? ByteBuffer.wrap(blob) : null;
            Object o;

            switch (tc) {
                case PBTypeCivilite:
                    // A civility value is decoded as UTF-8 and parsed as an int, so the byte '2'
                    // gives 2.
                    o = bb == null ? null : Integer.parseInt(charset.decode(bb).toString());
                    break;
                default:

                    o = bb == null ? null : charset.decode(bb).toString();
                    break;
            }

            UtilisateurValue value = new UtilisateurValue(idValeur, idUtilisateur, nomValeur, ordreValeur, tc, o);
            result.getValues().add(value);

            // The email field is filled from the value named email, turned into text.
            if (nomValeur.equals("email")) {
                result.emailUtilisateur = o + "";
            }
        }

        cursor.close();
        return result;
    }

    public int getAnonymousFavouritesCount() {
        // Counts favourites stored under user id 0.
        int result = 0;

        String sql = "SELECT COUNT(rowid) FROM Favoris WHERE id_utilisateur = 0";
        Cursor cursor = dbUser.rawQuery(sql, null);
        cursor.moveToNext();
        result = cursor.getInt(0);
        cursor.close();

        return result;
    }

    public void migrateFavoritesToUser(int id) {
        // Moves favourites of user id 0 to the given user, skipping objects that user already has,
        // then deletes the remaining id-0 rows. Both statements are committed together. For
        // example, id 0 having A and B while the user has B leaves the user with A and B and no
        // id-0 rows.
        dbUser.beginTransaction();

        // D'abord on copie les anonymes dont l'objet est pas déjà celui de l'user
        String sql = "UPDATE Favoris SET id_utilisateur = " + id;
        // Excludes objects the user already has, so none of them ends up with two rows after the
        // move.
        sql += " WHERE id_utilisateur = 0 AND id_objet NOT IN (SELECT id_objet FROM Favoris WHERE id_utilisateur = " + id + ")";
        dbUser.execSQL(sql);

        // Puis on efface le reste
        sql = "DELETE FROM Favoris WHERE id_utilisateur = 0";
        dbUser.execSQL(sql);

        dbUser.setTransactionSuccessful();
        dbUser.endTransaction();
    }

    protected void remplirListeProgrammesForQuery(String sql, List<Programme> list) {
        remplirListeProgrammesForQuery(sql, null, list);
    }

    private void remplirListeProgrammesForQuery(String sql, String[] selectionArgs, List<Programme> list) {

        // Reads columns by name, so any query passed in must return id_programme, libelle,
        // description, description_detaillee, code_programme, image, date_debut and date_fin.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        Cursor cursor =  dbUser.rawQuery(sql, selectionArgs);

        while (cursor.moveToNext()) {
            // getColumnIndex returns -1 for a missing column, so every name listed above must be
            // present.
            String id = cursor.getString(cursor.getColumnIndex("id_programme"));
            String libelle = cursor.getString(cursor.getColumnIndex("libelle"));
            String description = cursor.getString(cursor.getColumnIndex("description"));
            String descriptionDetaillee = cursor.getString(cursor.getColumnIndex("description_detaillee"));
            String code = cursor.getString(cursor.getColumnIndex("code_programme"));

            byte[] img = cursor.getBlob(cursor.getColumnIndex("image"));

            final String debut = cursor.getString(cursor.getColumnIndex("date_debut"));
            final String fin = cursor.getString(cursor.getColumnIndex("date_fin"));

            Date dateDebut = null;
            Date dateFin = null;

            try {
                // If parsing the start date fails, the end date is not parsed either and stays
                // null.
                dateDebut = debut != null ? df.parse(debut) : null;
                dateFin = fin != null ? df.parse(fin) : null;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            Programme programme = new Programme(id, libelle, img, description, descriptionDetaillee, dateDebut, dateFin, code);
            // System programmes are dropped here when excludeSystemPrograms is true, which also
            // affects the lookups by id and by code.
            if (excludeSystemPrograms() && programme.isSystem()) {
                continue;
            }
            list.add(programme);

        }
        cursor.close();
    }

    public void remplirListeProgrammesForUser(List<Programme> list, Utilisateur user) {

        // A null user adds nothing.
        if (user == null) {
            return;
        }

        String sql = "SELECT * FROM Programmes p JOIN lien_Programmes_Utilisateur lpu ON p.id_programme = lpu.id_programme";
        // The user id is taken from the user's first value.
        sql = String.format(Locale.US, sql + " WHERE lpu.id_utilisateur = %d", user.getValueAt(0).getIdUtilisateur());

        remplirListeProgrammesForQuery(sql, list);
    }

    /**
     * Ajoute seulement les fiches non ajoutées dans une liste de résultats
     * @param liste contient déjà des objets et va se faire compléter
     */
    public void remplirListeObjetsCarteListe(List<Objet> liste, List<String> ids) {

        // Ids already in the list are skipped, so this call only appends objects that are missing.
        ArrayList<String> idsToIgnore = new ArrayList<>(); //  contient les ids que la liste contient déjà
        for (Objet o : liste) {
            idsToIgnore.add(o.getId());
        }

        Objet o;
        for (String id : ids) {
            if (!idsToIgnore.contains(id)) {
                // Ids that load as null are skipped, while an id with an unknown prefix throws
                // from getObjetByID.
                o = getObjetByID(id);
                if (o != null) {
                    liste.add(o);
                }
            }

        }
    }

    public void remplirListeProgrammes(List<Programme> list) {
        // Lists every programme, except system ones when excludeSystemPrograms is true.
        String sql = "SELECT * FROM Programmes";

        remplirListeProgrammesForQuery(sql, list);
    }

    public Programme getProgrammeByID(String id) {
        ArrayList<Programme> list = new ArrayList<>();
        // Returns null when no programme matches, or when the only match is a hidden system
        // programme.
        String sql = "SELECT * FROM Programmes WHERE id_programme = ?";
        remplirListeProgrammesForQuery(sql, new String[]{String.valueOf(id)}, list);
        return list.size() < 1 ? null : list.get(0);
    }

    public Programme getProgrammeByCode(String code) {
        ArrayList<Programme> list = new ArrayList<>();
        // Lookup by code, with the same null rule as lookup by id.
        String sql = "SELECT * FROM Programmes WHERE code_programme = ?";
        remplirListeProgrammesForQuery(sql, new String[]{String.valueOf(code)}, list);
        return list.size() < 1 ? null : list.get(0);
    }

    public void deleteProgrammeForUser(Programme programme, Utilisateur user) {

        // Does nothing when either argument is null.
        if (programme == null || user == null) {
            return;
        }

        // Removes one link between a programme and a user. The user id, taken from the first
        // value, is formatted into the SQL, and the programme id is bound.
        String sql = "DELETE FROM lien_Programmes_Utilisateur WHERE id_programme = ? AND id_utilisateur = %d";
        sql = String.format(Locale.US, sql, user.getValueAt(0).getIdUtilisateur());

        dbUser.execSQL(sql, new Object[]{String.valueOf(programme.getId())});
    }

    protected String getSQLProgrammeFilterForUtilisateur(int idUtilisateur) {
        // Returns a subquery listing the user's programme ids that are valid now.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String dateAuj = df.format(new Date());
        // A programme qualifies when either its own window or its validity window contains now.
        // Each window accepts an open end, no bounds at all, or both bounds equal to a fixed
        // zero-filled text. A set end bound must also compare below a fixed far-off text.
        return String.format(Locale.US,
                "SELECT lpu.id_programme FROM lien_Programmes_Utilisateur lpu JOIN Programmes p ON lpu.id_programme=p.id_programme WHERE id_utilisateur=%1$d" +
                        " AND (((date_debut <= '%2$s' AND date_fin IS NOT NULL AND date_fin < '2100-01-01 00:00:00' AND date_fin > '%2$s') OR" +
                        " (date_debut <= '%2$s' AND date_fin IS NULL) OR" +
                        " (date_debut IS NULL AND date_fin IS NULL) OR" +
                        " (date_debut='0000-00-00 00:00:00' AND date_fin='0000-00-00 00:00:00'))" +
                        " OR" +
                        " ((date_debut_validite <= '%2$s' AND date_fin_validite IS NOT NULL AND date_fin_validite < '2100-01-01 00:00:00' AND date_fin_validite > '%2$s') OR" +
                        " (date_debut_validite <= '%2$s' AND date_fin_validite IS NULL) OR" +
                        " (date_debut_validite IS NULL AND date_fin_validite IS NULL) OR" +
                        " (date_debut_validite='0000-00-00 00:00:00' AND date_fin_validite='0000-00-00 00:00:00')))",
                idUtilisateur,
                dateAuj);
    }

    public void remplirListeIdsObjetsForProgramme(List<String> liste, Programme programme) {
        if (programme == null)
            return;

        // Holds MAIN while cn.sqlite is attached to the user connection as princ. The user
        // connection must be open.
        aquireLock(DbLock.MAIN);
        try {
            // The join with princ.objets keeps only restricted objects that still exist in the
            // main file.
            getDbUser().execSQL(String.format("ATTACH '%s' AS princ", getDbPath().getAbsolutePath()));
            String sql = String.format(Locale.US, "SELECT id_element FROM Restrictions JOIN princ.objets o ON o.id_objet = id_element WHERE id_programme = ? AND type_element = %d", UserManager.CnUserRestriction.OBJET.getValue());
            Cursor cur = getDbUser().rawQuery(sql, new String[]{String.valueOf(programme.getId())});
            String tmp = "";
            while (cur.moveToNext()) {
                tmp = cur.getString(0);
                liste.add(tmp);
            }

            cur.close();
        } catch(Exception ex) {
            // Les erreurs sont ignorées, la liste reste telle quelle
        } finally {
            // DETACH runs even after an error, and MAIN is released afterwards.
            getDbUser().execSQL("DETACH DATABASE princ");
            releaseLock(DbLock.MAIN);
        }
    }

    public void remplirListeIdsProgrammesForObjet(List<String> liste, Objet objet) {
        String sql;
        Cursor cur;

        // Only a logged-in user gets results: the programmes of that user that restrict this
        // object through type 3, one row per programme.
        if (UserManager.getInstance(ctx).isLoggedIn()) {
            sql = "SELECT r.id_programme FROM Restrictions r JOIN lien_Programmes_Utilisateur lpu ON r.id_programme = lpu.id_programme WHERE r.id_element = ? AND r.type_element = %d AND lpu.id_utilisateur = %d GROUP BY r.id_programme";
            sql = String.format(Locale.US, sql, 3, UserManager.getInstance(ctx).getCurrentUserId());
            cur = getDbUser().rawQuery(sql, new String[]{String.valueOf(objet.getId())});
            while (cur.moveToNext()) {
                liste.add(cur.getString(0));
            }

            cur.close();
        }
    }

    public boolean excludeSystemPrograms() {
        return excludeSystemPrograms;
    }

    public void setExcludeSystemPrograms(boolean excludeSystemPrograms) {
        this.excludeSystemPrograms = excludeSystemPrograms;
    }

    public AsyncTask<?, ?, ?> getAttachedTask() {
        // Read by the list builders between rows to stop early when the task is cancelled.
        return attachedTask;
    }

    public void setAttachedTask(AsyncTask<?, ?, ?> attachedTask) {
        this.attachedTask = attachedTask;
    }
}

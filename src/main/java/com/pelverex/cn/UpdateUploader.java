package com.pelverex.cn;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fenlador.commons.Base64;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Classe dédiée à l'upload des différences de la BD Utilisateurs sur le Cn Cloud
 */
public class UpdateUploader {
	
	/** Date de référence de la BD Utilisateurs locale actuelle, permettant d'identifier la base de référence et l'UpdateCode, à utiliser pour la génération d'une diff si besoin. */
	protected Date dateReference = null;
	
	/** Contexte de l'appli. */
	protected Context context = null;
	
	/**
	 * Constructeur standard.
	 * @param context Contexte d'appel.
	 */
	public UpdateUploader(Context context) {
		this.context = context;
	}
	
	/**
	 * Fait une copie de la version locale de la BD Utilisateurs : lors d'un prochain checkout et envoi vers le Cloud,
	 * on pourra ainsi chercher les différences entre les deux.
	 * @param updateCode Update code de la BD.
	 * @param id ID de la BD.
	 * @return <code>true</code> si la copie s'est bien passée.
	 */
	public boolean checkInForUpdateCode(UpdateManager.CNUpdateCode updateCode, String id) {
		boolean result = false;
		
		if (updateCode == UpdateManager.CNUpdateCode.UTILISATEUR) {
			
			/* On met de côté la date du dernier update. */
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
			// This date names the reference copy. checkOutForUpdateCode rebuilds the same file
			// name from this field, so both methods must run on the same instance and use the same
			// format.
			dateReference = UpdateManager.getLastUpdateDateForUpdateCodeAndId(context, UpdateManager.CNUpdateCode.UTILISATEUR, UserManager.getInstance(context).getLoggedUser().emailUtilisateur);
			if (dateReference == null) dateReference = new Date(0); // no U_ pack integrated yet: the copy still needs a name
			
			/* On fait une copie de la base locale dans le dossier commun où les bases de différences sont stockées. */
			File destDir = new File(context.getFilesDir(), "diffs/");
			// The name is a 14-digit timestamp followed by "_base_CN-User.sqlite". The "_base_"
			// part keeps it distinct from the diff files written at check-out.
			File destFile = new File(destDir, String.format("%s_base_CN-User.sqlite", df.format(dateReference)));
			
			boolean dirOk = destDir.exists();
			// mkdir creates only the last level. Its parent is the app files directory.
			if(!dirOk)
				dirOk = destDir.mkdir();
			
			if(dirOk) {
				File sourceFile = BDAccess.getDbUserPath();
				try {
					// result stays false if the copy throws, so callers only see true when the
					// reference copy exists.
					FileUtilities.copyFile(sourceFile, destFile);
					result = true;
				} catch (Exception ex) {
					ex.printStackTrace();
					Log.e("UpdateUploader", "Erreur à la copie de la base de diffs");
				}
			} else {
				Log.e("UpdateUploader", "Erreur à la création du dossier de diffs");
			}
			
		}
		
		return result;
	}
	
	/**
	 * Calcule les différences entre la copie de référence de la BD Utilisateurs et la version actuelle,
	 * puis envoie un zip de ces différences.
	 * Au préalable, il aura fallu avoir utilisé {@link #checkInForUpdateCode(UpdateManager.CNUpdateCode, String)} pour enregistrer une copie de la BD
	 * ainsi que sa date.
	 * @param updateCode Update code de la BD.
	 * @param id ID de la BD.
	 * @return <code>true</code> si la diff a été calculée et émise avec succès.
	 */
	public boolean checkOutForUpdateCode(UpdateManager.CNUpdateCode updateCode, String id) {
		boolean result = false;
			
		if (updateCode == UpdateManager.CNUpdateCode.UTILISATEUR) {
			
			/* On cherche la base de référence créée au check-in. */
			File refDir = new File(context.getFilesDir(), "diffs/");
			
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
			// Precondition: checkInForUpdateCode must have set dateReference on this object,
			// because that date is what locates the reference copy made then.
			File refFile = new File(refDir, String.format("%s_base_CN-User.sqlite", df.format(dateReference)));
			
			/* On cherche la BD Utilisateurs nouvellement MAJ'ée. */
			File otherFile = BDAccess.getDbUserPath();
			
			/* On calcule les différences. */
			HashMap<String, DatabaseUtilities.TableDiff> diffs = DatabaseUtilities.computeDifferencesBetweenDatabases(refFile, otherFile);
			
			/* On regarde s'il y a la moindre différence. */
			boolean diffFound = false;
			// A diff exists only if at least one table has added, deleted or modified rows. An
			// empty map counts as no diff.
			for(DatabaseUtilities.TableDiff diff : diffs.values()) {
				if(diff.added.size() > 0 || diff.deleted.size() > 0 || diff.modified.size() > 0) {
					diffFound = true;
					break;
				}
			}
			
			/* On crée la base de diff vite fait bien fait. */
			File diffFile = new File(refDir, String.format("%s_CN-User.sqlite", df.format(new Date())));
			if(diffFound) DatabaseUtilities.fillEmptyDB(refFile, diffFile, diffs);

			/* S'il y a un diff, alors on supprime les favoris de l'utilisateur 0 */
			if(updateCode == UpdateManager.CNUpdateCode.UTILISATEUR && diffFound) {
				// This runs under the same condition as fillEmptyDB above, so it only opens the
				// diff database that was just filled.
				SQLiteDatabase cnx = SQLiteDatabase.openDatabase(diffFile.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				cnx.execSQL("DELETE FROM Favoris WHERE id_utilisateur=0");
				cnx.close();
			}
			
			/* On supprime la base de référence. On en a plus besoin ! */
			boolean ok = refFile.delete();
			if(!ok)
				Log.e("UpdateUploader", "Erreur lors de la suppression de la base de référence");
			
			// This sends the whole diffs folder, including diff files kept from earlier failed
			// sends. It is called even when this check-out produced no diff.
			result = sendModifications();
		}
		
		return result;
	}
	
	/**
	 * Zips every file of the diffs folder and posts it with the last update timestamp. Returns
	 * true only when connected, logged in, at least one file is present and the server answers
	 * 200. On failure the files are kept for a later call.
	 */
	public boolean sendModifications() {
		boolean sent = false;
		if(CnCore.getInstance(context).isConnected() && UserManager.getInstance(context).isLoggedIn()) {
			/* Dans tous les cas, qu'il y ait une ou plusieurs différences (ce qui n'est pas censé arriver), ici,
			 * on zip tous les fichiers du répertoire de diffs et on les envoit au cloud.
			 */
			
			File diffDir = new File(context.getFilesDir(), "diffs/");
			
			if(diffDir.exists()) {
				
				/* On cherche la liste de bases de diffs. */
				File[] diffFiles = diffDir.listFiles();
				
				// listFiles returns null when the folder cannot be read as a directory.
				if(diffFiles == null) {
					Log.e("UpdateUploader", "Erreur lors de la recherche de différences");
				} else if(diffFiles.length > 0) {
					
					File zipFile = new File(context.getFilesDir(), "diffs.zip");
					boolean ok = true;
					
					try {
						// Any earlier zip is discarded first. The result of delete is not checked,
						// since the file may not exist.
						zipFile.delete();
						zipFile.createNewFile();
						ZipTools.zip(zipFile, diffFiles);
					} catch (Exception ex) {
						ex.printStackTrace();
						ok = false;
					}
					
					if(ok) {	
						try {
							// ts is the last update time of the user database in milliseconds,
							// sent as a multipart field.
							Date lastUpdate = UpdateManager.getLastUpdateDateForUpdateCodeAndId(context, UpdateManager.CNUpdateCode.UTILISATEUR, UserManager.getInstance(context).loginEmail);
							if (lastUpdate == null) lastUpdate = new Date(0); // no U_ pack integrated yet, as at check-in
							long ts = lastUpdate.getTime();
							
							List<NameValuePair> postParams = new ArrayList<NameValuePair>();
							postParams.add(new BasicNameValuePair("ts", ts+""));
							
							List<File> files = new ArrayList<File>();
							files.add(zipFile);
							
							List<NameValuePair> headersIn = new ArrayList<NameValuePair>();
							String CNCredentials = ResourceGetter.getString(context, "CNCredentials");
							if(CNCredentials != null && CNCredentials.length() > 0)
								headersIn.add(new BasicNameValuePair("Authorization", "basic " + Base64.encodeBytes(CNCredentials.getBytes())));
							
							headersIn.add(new BasicNameValuePair("Cookie", UserManager.getInstance(context).sessionCookie));
							
							/* Envoi du fichier. */
							String url = UserManager.getInstance(context).loginURL;
							HashMap<String, Object> postDataMap = new HashMap<String, Object>();
							HashMap<String, String> contentTypeMap = new HashMap<String, String>();
							
							postDataMap.put(zipFile.getName(), zipFile);
							contentTypeMap.put(zipFile.getName(), "application/octet-stream");
							
							postDataMap.put("ts", ts+"");
							
							String boundary = "0xKhTmLbOuNdArY";
							byte[] data = WebUtil.getDataForPostWithMap(postDataMap, contentTypeMap, boundary);
							
							List<NameValuePair> headersOut = new ArrayList<NameValuePair>();
							WebUtil.doHttpMultipartPost(url, data, headersIn, headersOut, boundary);
							
							// A non-numeric result code throws NumberFormatException. It is caught
							// below and treated like a non-200 answer.
							int rc = Integer.parseInt(WebUtil.getValueFromHeaders("CONNECTION_RESULT_CODE", headersOut));
							
							Log.i("UpdateUploader", "Uploading the diff file : server returned " + rc);
							
							if(rc != 200)
								throw new Exception("Bad return code from the server while uploading the diff file : " + rc);
							
							// The zip is deleted only after a 200. Otherwise it stays and is
							// recreated at the next call.
							zipFile.delete();
							
						} catch (Exception ex) {
							ok = false;
							ex.printStackTrace();
							Log.e("UpdateUploader", "Erreur à l'envoi du zip de différences : " + ex);
						}
					}
					
					/* C'est tout bon ? On MAJ et on efface les fichiers de sauvegarde. */
					if(ok) {
						/* On oublie pas de merger la BD Utilisateurs locale. */
						UpdateManager.getInstance(context).launchUpdateProcessWithUpdateCodeAndIdOnContext(UpdateManager.CNUpdateCode.UTILISATEUR, UserManager.getInstance(context).loginEmail, UserManager.getInstance(context), true);
						
						for(File diffFile : diffFiles)
							diffFile.delete();
						// delete on a directory succeeds only once it is empty.
						boolean ok2 = diffDir.delete();
						if(!ok2)
							Log.e("UpdateUploader", "Erreur lors de la suppression des fichiers de différences");
						sent = true;
					}
				}
			} else {
				// No diffs folder means nothing was checked in, or a previous send already cleared
				// it.
				Log.i("UpdateUploader", "Aucune différence à envoyer");
			}
		}
		
		return sent;
	}
	
}
